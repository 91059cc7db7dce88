package com.dravonex.spencommand;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dravonex.spencommand.cursorProc.CursorView;
import com.dravonex.spencommand.ocr.LanguageManager;
import com.dravonex.spencommand.util.AesHexCipher;
import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PrefsStore {
    static volatile int savedMode;
    static volatile boolean showOverlay;
    static volatile boolean keepAlive;
    static volatile boolean autoStart;
    private static volatile String activeAppsCsv = "";
    static volatile int timeoutMs = 10_000;
    static volatile int lastId = -1;
    static volatile boolean debugMode;
    static volatile boolean enableSound = true;
    static volatile long nextCheckTime;
    static volatile int windowId = -1;
    static volatile float scaleFactor = 1f;
    static volatile boolean vibrate = true;
    static volatile float alpha = 1f;
    static volatile int angleA = 180;
    static volatile int angleB = 180;
    static volatile int shortcutCount = 6;
    static volatile int minSpeed = 25;
    static volatile int holdDelayMs = 2500;
    static volatile int animationDurationMs = 500;
    static volatile int minDragDistance = 150;
    static volatile float scaleX = 1f;
    static volatile float offsetX;
    static volatile int sampleCount = 15;
    static volatile boolean useCustomIcon = true;
    static volatile float touchThreshold = 0.4f;
    static volatile String prefixText = "";
    static volatile String suffixText = "";
    static volatile int opacityLevel = 10;
    static volatile String headerText = "";
    static volatile String footerText = "";
    static volatile int gridSize = 10;
    static volatile int backgroundColor = 0xFF444444;
    static volatile float zoomFactor = 1.2f;
    static volatile float maxZoom = 4f;
    static volatile int cursorMode = 1;
    static volatile int maskBits = 1023;
    static volatile boolean allowTilt = true;
    static volatile int iconSizeDp = 36;
    static volatile float pixelRatio = 2.6f;
    static volatile int posA = -1;
    static volatile int posB = -1;
    static volatile boolean wasEnabled;
    static volatile int shortcutIndex = -1;
    static volatile String appPackage = "";
    static volatile int lastPage = -1;
    static volatile boolean useDefaults = true;
    static volatile int modeIndex;
    static volatile boolean hideStatusIcon;
    static volatile boolean bubbleAnimations = true;
    static volatile boolean lockToPortrait;
    public static volatile int fontSize = 35;
    static volatile boolean showAppLabels;
    static volatile boolean hoverPreview;
    static volatile boolean penDetachAction;
    static volatile boolean penAttachAction;
    static volatile boolean buttonClickAction;
    static volatile boolean doubleClickAction;
    static volatile boolean longPressAction;
    static volatile boolean airViewEnabled;
    static volatile boolean showSpeedMeter;
    static volatile boolean audioTrigger;
    static volatile boolean floatingButton;
    static volatile boolean darkTheme;
    static volatile boolean swipeLeftGesture;
    static volatile boolean swipeRightGesture;
    static volatile boolean swipeUpGesture;
    static volatile boolean swipeDownGesture;
    static volatile String lastValue = "";
    static volatile int hoverSensitivity = 1;
    static volatile boolean activityTracking;
    static volatile String imagePath = "";
    static volatile String textValue = "";
    static volatile int textPosition;
    static volatile float dimAlpha = 0.85f;
    private static volatile float iconScale = 1f;
    static volatile int hoverDelay = 15;
    static volatile boolean hoverFeedback = true;
    static volatile int bufferSize = 32768;
    static volatile boolean silentCapture;
    static volatile String captureFolder = "";
    static volatile boolean capturePreview = true;
    static volatile int statsCaptures;
    static volatile int statsOcrRuns;
    static volatile int statsShortcuts;
    static volatile int statsGestures;
    static volatile boolean autoCapture = true;
    static volatile boolean captureSound = true;
    static volatile boolean pasteAfterCapture = true;
    private static volatile float menuScale = 1f;
    static volatile boolean selectedShortcutMissing;
    private static volatile int pollDelayMs = 20;
    static volatile boolean compressImages = true;
    static volatile int maxBytes = 1050000;
    static volatile boolean useMediaProjection = true;
    static volatile boolean showCursor = true;
    static volatile boolean cursorTrail = true;
    static volatile String cursorImageUri = "";
    static volatile float cursorScale = 1f;
    static volatile int cursorOffsetX;
    static volatile int cursorOffsetY;
    static volatile int alphaLevel = 100;
    static volatile boolean clipboardCopy = true;
    static volatile String clickAction = "";
    static volatile boolean saveToGallery = true;
    static volatile String longClickAction = "";
    static volatile boolean rawSensorLog;
    static volatile boolean hideSpeed;
    static volatile boolean hideMeter;
    static volatile boolean silentMode;
    static volatile float strokeWidth = 4f;
    static volatile float strokeWidthAlt = 2f;
    static volatile int trailColor = 0xFFCCCCCC;
    static volatile int highlightColor = 0xFF0000FF;
    static volatile float textSize = 15f;
    static volatile int captureTimeoutMs = 1200;
    static volatile int clickTimeoutMs = 300;
    static volatile int doubleClickTimeoutMs = 333;
    static volatile int rotationAngle = 270;
    static volatile boolean showPreview;
    private static volatile String secondaryAppsCsv = "";
    static volatile int ocrPageMode;
    // Shared preference instances
    static SharedPreferences prefs;
    private static SharedPreferences shortcutPrefs;
    private static boolean initialized;
    static volatile int captureIntervalMs = 4000;
    static volatile int captureDelayMs = 150;
    public static volatile String ocrDirPath;
    public static volatile String appPathId;
    static volatile boolean ocrAutoDetect = true;
    static volatile int screenshotMethod = 1;
    static volatile boolean ocrCopyText = true;
    static volatile float ocrZoom = 1.2f;
    static volatile float ocrMaxZoom = 4f;
    static volatile int ocrOffset;
    static volatile int ocrThreshold = 33;
    static volatile boolean ocrShowResult = true;
    static volatile String ocrLanguages;
    static volatile boolean ocrEnhance;
    static volatile int ocrEngineMode = 1;
    static volatile boolean ocrTrimLines = true;
    public static volatile int ocrRegionX;
    public static volatile int ocrRegionY;
    public static volatile int ocrRegionWidth;
    public static volatile int retryCount = 10;
    static volatile boolean ocrUseDictionary = true;
    static volatile boolean ocrKeepImage = true;
    @SuppressLint("StaticFieldLeak")
    static volatile AppList.MenuItem2 selectedShortcut;
    static volatile int pointerAcceleration = 2;
    static volatile float pointerSpeed = 1.25f;
    static volatile int launchCount;
    private static final Object mSyncObj = new Object();
    static volatile AppConfig.RenderMode renderModeConfig = AppConfig.RenderMode.SURFACEVIEW;
    static volatile AppConfig.RenderMode renderModeActive = AppConfig.RenderMode.SOFTWARE;

    private static boolean writeEncryptedFile(SharedPreferences sp, String fileName) {
        if (sp == null || fileName == null || fileName.isEmpty()) return false;
        File f = DisplayUtils.getStorageFile(fileName + ResBaseAPI.V("dLqGH_RZBB"), "", true, false);
        BufferedWriter wr = null;
        if (f == null) return false;
        boolean isSuccess = false;
        try {
            IvParameterSpec ivP = new IvParameterSpec(ResBaseAPI.V("5rW=7qyrW5").getBytes());
            SecretKeySpec sKey = new SecretKeySpec(ResBaseAPI.V("Vm-mb6cN").getBytes(), ResBaseAPI.V("QJzxKqp?uAZ"));
            AesHexCipher cipher = new AesHexCipher(ivP,sKey);
            String finalText = "";
            wr  = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "utf-8"));
            Map<String, ?> allPrefs = sp.getAll();
            String separator = ResBaseAPI.V("AC5DNuYcr");
            for (Map.Entry<String, ?> a : allPrefs.entrySet()) {
                String key = a.getKey();
                if ( key == null || key.isEmpty() || key.equals(ResBaseAPI.V("0FkhjEUwgYE")))
                    continue;

                // these keys are exported with a placeholder value instead of their content
                if (key.equals(ResBaseAPI.V("u.xu.tW3_4")) || key.equals(ResBaseAPI.V("N7edVtY")) || key.equals(ResBaseAPI.V("0PIfsq(3U")) )
                    finalText += key +
                            separator + a.getValue().getClass().getSimpleName().toLowerCase(Locale.ENGLISH) +
                            separator  + "-1" +
                            '\n';
                else
                finalText += key +
                        separator + a.getValue().getClass().getSimpleName().toLowerCase(Locale.ENGLISH) +
                        separator  + String.valueOf(a.getValue()) +
                        '\n';
            }

            wr.write(AesHexCipher.toHex(cipher.encrypt(finalText)));
            wr.newLine();
            isSuccess = true;
        } catch (Exception ex) {
        } finally {
            try {
                if (wr != null) wr.close();
            } catch (Exception ex) {
            }
        }
        return isSuccess;
    }

    @SuppressLint("CommitPrefEdits")
    private static void readEncryptedFile(SharedPreferences sp, String fileName) {
        if (sp == null || fileName == null || fileName.isEmpty()) return;
        File f = DisplayUtils.getStorageFile(fileName + ResBaseAPI.V("tgkcNDmoqT7"), "", false, false);

        if (f == null || !f.exists() || !f.isFile()) return;
        BufferedReader br = null;

        try {
            AesHexCipher cipher;
            IvParameterSpec ivP = new IvParameterSpec(ResBaseAPI.V("5rW=7qyrW5").getBytes());
            SecretKeySpec sKey = new SecretKeySpec(ResBaseAPI.V("Vm-mb6cN").getBytes(), ResBaseAPI.V("QJzxKqp?uAZ"));
            cipher = new AesHexCipher(ivP, sKey);
            String temp = null;
            String[] result = null;
            br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
            temp = br.readLine();
            String data = new String(cipher.decrypt(temp));

            result = data.split("\n");
            SharedPreferences.Editor Sf = sp.edit();

            if (Sf == null || result == null) return;

            String typeString = ResBaseAPI.V("KBFk)8piYw");
            String typeInt = ResBaseAPI.V("P?KoF3y((E");
            String typeFloat = ResBaseAPI.V("QAua7UVz16O");
            String typeBoolean = ResBaseAPI.V("!nVWxgMfx");
            String typeLong = ResBaseAPI.V("e%8IWRgVdc");
            String separator = ResBaseAPI.V("5J26-M!t,b");

            for (String value : result) {
                String[] prefValue = null;
                if (value == null || value.isEmpty() || !value.contains(separator)) {
                     prefValue = null;
                 } else {
                    // line format: key, type and value joined by the separator
                    String substring = "";
                    int index = -1;
                    prefValue = new String[3];
                    prefValue[0] = value.trim();
                    index = prefValue[0].indexOf(separator);
                    substring = prefValue[0].substring(index + 1);
                    prefValue[0] = prefValue[0].substring(0, index);
                    index = substring.indexOf(separator);
                    prefValue[1] = substring.substring(0, index);
                    prefValue[2] = substring.substring(index + 1);
                }
                if (prefValue != null && prefValue.length == 3) {
                    if (typeString.equals(prefValue[1])) {
                        Sf.putString(prefValue[0], prefValue[2]);
                    } else if (typeInt.equals(prefValue[1])) {
                        Sf.putInt(prefValue[0], Integer.valueOf(prefValue[2]));
                    } else if (typeFloat.equals(prefValue[1])) {
                        Sf.putFloat(prefValue[0], Float.valueOf(prefValue[2]));
                    } else if (typeBoolean.equals(prefValue[1])) {
                        Sf.putBoolean(prefValue[0], Boolean.valueOf(prefValue[2]));
                    } else if (typeLong.equals(prefValue[1])) {
                        Sf.putLong(prefValue[0], Long.valueOf(prefValue[2]));
                    }
                }
            }
            Sf.commit();
        } catch (Exception ex) {
        } finally {
            try {
                if (br != null) br.close();
            } catch (Exception ex) {
            }
        }
    }

    static boolean ensureReady() {
        if (!initialized) {
            boolean readyFlag = AppConfig.readyFlag;
        }
        initialized = true;
        return Bootstrap.verify();
    }
    static boolean saveAll(Context ctx, boolean exportBackup) {
        synchronized (mSyncObj) {
            initPrefs(ctx);

            SharedPreferences.Editor ed = prefs.edit();

            String lv;

            lv = ResBaseAPI.V("VocyYnrbh?W");
            ed.putInt(lv, savedMode);

            lv = ResBaseAPI.V("-epWVmYhf");
            ed.putBoolean(lv, keepAlive);

            lv = ResBaseAPI.V("Nvgo)VK,S*T");
            ed.putInt(lv, cursorMode);

            lv = ResBaseAPI.V("H71_YHSOIr!");
            ed.putFloat(lv, pointerSpeed);

            lv = ResBaseAPI.V("eZ5CYeD2");
            ed.putInt(lv, rotationAngle);

            lv = ResBaseAPI.V("JSNI?5SJGlLi");
            ed.putInt(lv, shortcutCount);

            lv = ResBaseAPI.V("ncPTbIBc");
            ed.putInt(lv, pollDelayMs);

            lv = ResBaseAPI.V("LLioAxWk");
            ed.putBoolean(lv, useMediaProjection);

            lv = ResBaseAPI.V("X4bJCvh0*");
            ed.putBoolean(lv, autoStart);

            lv = ResBaseAPI.V("RX(DMg%m");
            ed.putInt(lv, renderModeActive.value);

            lv = ResBaseAPI.V("d_!odqDAf");
            ed.putInt(lv, timeoutMs);

            lv = ResBaseAPI.V("h,JRt2:zY");
            ed.putLong(lv, nextCheckTime);

            lv = ResBaseAPI.V("5k!-8ca2xm_?,");
            ed.putInt(lv, windowId);

            lv = ResBaseAPI.V("mVU6gne676");
            ed.putFloat(lv, scaleFactor);

            lv = ResBaseAPI.V("#Ws63rIYe");
            ed.putInt(lv, maskBits);

            lv = ResBaseAPI.V("hUH8sk0A3UA");
            ed.putInt(lv, captureIntervalMs);

            lv = ResBaseAPI.V("uwZxi1)e7");
            ed.putBoolean(lv, vibrate);

            lv = ResBaseAPI.V("VdPI_;fBd*Rs");
            ed.putFloat(lv, alpha);

            lv = ResBaseAPI.V("pus19Lp;z");
            ed.putBoolean(lv, showOverlay);

            lv = ResBaseAPI.V("ZYr%6-;9N");
            ed.putInt(lv, angleA);

            lv = ResBaseAPI.V("UMBLQVTr4");
            ed.putBoolean(lv, swipeUpGesture);

            lv = ResBaseAPI.V("y*m5WB%8");
            ed.putInt(lv, angleB);

            lv = ResBaseAPI.V("VWjugIvHAL");
            ed.putString(lv, appPackage);

            lv = ResBaseAPI.V("cxrYw3T:S.d");
            ed.putInt(lv, lastPage);

            lv = ResBaseAPI.V("hmSmGtZ,pbo");
            ed.putBoolean(lv, hoverPreview);

            lv = ResBaseAPI.V("Tl3Be7G6i");
            ed.putInt(lv, screenshotMethod);

            lv = ResBaseAPI.V("Lw;aL3E#PQz");
            ed.putBoolean(lv, penDetachAction);

            lv = ResBaseAPI.V("uCh7kbZ9");
            ed.putBoolean(lv, penAttachAction);

            lv = ResBaseAPI.V("et;RRBxZI");
            ed.putBoolean(lv, buttonClickAction);

            lv = ResBaseAPI.V("vwX41UEO");
            ed.putBoolean(lv, doubleClickAction);

            lv = ResBaseAPI.V("BzjgXhKD90");
            ed.putInt(lv, lastId);

            lv = ResBaseAPI.V("RaAdlQL=Y");
            ed.putBoolean(lv, debugMode);

            lv = ResBaseAPI.V("T8;YEO-*");
            ed.putBoolean(lv, enableSound);

            lv = ResBaseAPI.V("mAW92)cM7C");
            ed.putBoolean(lv, longPressAction);

            lv = ResBaseAPI.V("zg.McTX1%");
            ed.putFloat(lv, zoomFactor);

            lv = ResBaseAPI.V("a!Ak4Wo:_");
            ed.putString(lv, clickAction);

            lv = ResBaseAPI.V("3?L!JAP%jv");
            ed.putBoolean(lv, airViewEnabled);

            lv = ResBaseAPI.V("Ysn?6AjX_b");
            ed.putBoolean(lv, compressImages);

            lv = ResBaseAPI.V("M!.EKO4Qe");
            ed.putInt(lv, maxBytes);

            lv = ResBaseAPI.V("HS;oEgk1523");
            ed.putBoolean(lv, swipeDownGesture);

            lv = ResBaseAPI.V("KLAHM:w:7");
            ed.putBoolean(lv, clipboardCopy);

            lv = ResBaseAPI.V("A*NI2b5D6*R");
            ed.putBoolean(lv, hideMeter);

            lv = ResBaseAPI.V("5rWPznSEA");
            ed.putBoolean(lv, swipeLeftGesture);

            lv = ResBaseAPI.V("RH3K7Ha,S");
            ed.putBoolean(lv, swipeRightGesture);

            lv = ResBaseAPI.V("EM_Gsg_9HLe");
            ed.putBoolean(lv, silentMode);

            lv = ResBaseAPI.V("Oyojw7-sSJ7");
            ed.putString(lv, lastValue);

            lv = ResBaseAPI.V("zU*99UhmV");
            ed.putBoolean(lv, saveToGallery);

            lv = ResBaseAPI.V("*wszk8=oE.8");
            ed.putBoolean(lv, showSpeedMeter);

            lv = ResBaseAPI.V("y1RHF9!U2NX)TUP");
            ed.putInt(lv, ocrThreshold);

            lv = ResBaseAPI.V("hSCV1VOBheJ");
            ed.putString(lv, longClickAction);

            lv = ResBaseAPI.V("n,2ntgLB");
            ed.putBoolean(lv, rawSensorLog);

            lv = ResBaseAPI.V("T=-szy,5RJ0");
            ed.putFloat(lv, maxZoom);

            lv = ResBaseAPI.V("sn(BJI3D");
            ed.putBoolean(lv, hideSpeed);

            lv = ResBaseAPI.V("kaTWZcq6t");
            ed.putInt(lv, minSpeed);

            lv = ResBaseAPI.V("P463XuO");
            ed.putInt(lv, holdDelayMs);

            lv = ResBaseAPI.V("AUpD_civ__");
            ed.putFloat(lv, scaleX);

            lv = ResBaseAPI.V("bKESyhYL8");
            ed.putFloat(lv, offsetX);

            lv = ResBaseAPI.V("Ch9O:iEY(dX");
            ed.putBoolean(lv, audioTrigger);

            lv = ResBaseAPI.V("GY(q?TGB-");
            ed.putInt(lv, sampleCount);

            lv = ResBaseAPI.V("4E:pj4LgM");
            ed.putBoolean(lv, useCustomIcon);

            lv = ResBaseAPI.V("H5sXqVcHz%");
            ed.putBoolean(lv, ocrShowResult);

            lv = ResBaseAPI.V("F#=aK9_zm");
            ed.putFloat(lv, touchThreshold);

            lv = ResBaseAPI.V("A09ZIf!rm");
            ed.putString(lv, prefixText);

            lv = ResBaseAPI.V("Mm_TTFR,D");
            ed.putBoolean(lv, floatingButton);

            lv = ResBaseAPI.V("l3TUlHk?-");
            ed.putString(lv, appPathId);

            lv = ResBaseAPI.V("VoViO8dCU");
            ed.putBoolean(lv, darkTheme);

            lv = ResBaseAPI.V("m2hnre4*S");
            ed.putString(lv, suffixText);

            lv = ResBaseAPI.V("7;UXzfx)-VH=G");
            ed.putInt(lv, ocrPageMode);

            lv = ResBaseAPI.V("Cpsi7H!_Aj");
            ed.putInt(lv, opacityLevel);

            lv = ResBaseAPI.V("CU%K-FOIAW");
            ed.putString(lv, headerText);

            lv = ResBaseAPI.V("G0rEsdIVFYQ");
            ed.putInt(lv, pointerAcceleration);

            lv = ResBaseAPI.V("dWfF9p0i");
            ed.putString(lv, footerText);

            lv = ResBaseAPI.V("FtRaD9JLI0");
            ed.putInt(lv, backgroundColor);

            lv = ResBaseAPI.V("47kS(rLD2X");
            ed.putBoolean(lv, allowTilt);

            lv = ResBaseAPI.V("_v#513KY)");
            ed.putBoolean(lv, ocrKeepImage);

            lv = ResBaseAPI.V("y%dg-dcK=");
            ed.putFloat(lv, pixelRatio);

            lv = ResBaseAPI.V("woHZ#kluX");
            ed.putInt(lv, posB);

            lv = ResBaseAPI.V(")Fv)pfFgXfp6z");
            ed.putInt(lv, ocrOffset);

            lv = ResBaseAPI.V("Z5eN(a8xN");
            ed.putFloat(lv, cursorScale);

            lv = ResBaseAPI.V("0BwgXYksx");
            ed.putInt(lv, cursorOffsetX);

            lv = ResBaseAPI.V("GuleNHhmZa");
            ed.putInt(lv, gridSize);

            lv = ResBaseAPI.V("9O7C*DR;53");
            ed.putInt(lv, captureDelayMs);

            lv = ResBaseAPI.V("DJ#*Ai5b(S");
            ed.putString(lv, ocrDirPath);

            lv = ResBaseAPI.V("JHe;a,dv");
            ed.putBoolean(lv, ocrAutoDetect);

            lv = ResBaseAPI.V("G01Y.vSb5E");
            ed.putBoolean(lv, autoCapture);

            lv = ResBaseAPI.V("!1NXPCVnNQ6");
            ed.putInt(lv, ocrRegionWidth);

            lv = ResBaseAPI.V("#SfPmtM();-");
            ed.putInt(lv, ocrEngineMode);

            lv = ResBaseAPI.V("KW3shc8:BSG");
            ed.putFloat(lv, strokeWidth);

            lv = ResBaseAPI.V("E-3FYj0xe");
            ed.putFloat(lv, strokeWidthAlt);

            lv = ResBaseAPI.V("zm58OvIfwx");
            ed.putInt(lv, trailColor);

            lv = ResBaseAPI.V("FLSI-MQeG");
            ed.putInt(lv, posA);

            lv = ResBaseAPI.V("B=hxOU63s");
            ed.putInt(lv, highlightColor);

            lv = ResBaseAPI.V("WH,!fd=.");
            ed.putFloat(lv, textSize);

            lv = ResBaseAPI.V("MMw?*.OKp;");
            ed.putInt(lv, captureTimeoutMs);

            lv = ResBaseAPI.V("Rgd#kSh!");
            ed.putInt(lv, cursorOffsetY);

            lv = ResBaseAPI.V("KH36QV)qr(");
            ed.putInt(lv, alphaLevel);

            lv = ResBaseAPI.V("QvLUkiO*Z");
            ed.putString(lv, captureFolder);

            lv = ResBaseAPI.V("8KE2OYe%Xsz");
            ed.putBoolean(lv, showPreview);

            lv = ResBaseAPI.V("BBxD8E3X)");
            ed.putInt(lv, hoverSensitivity);

            lv = ResBaseAPI.V("0?O!,W_lp5o");
            ed.putBoolean(lv, activityTracking);

            lv = ResBaseAPI.V("pc7G*iSBy%n");
            ed.putString(lv, imagePath);

            lv = ResBaseAPI.V("7yKatCwQv");
            ed.putBoolean(lv, wasEnabled);

            lv = ResBaseAPI.V("cy=uY#zud3QhO");
            ed.putInt(lv, statsOcrRuns);

            lv = ResBaseAPI.V("8QrjGzZTA");
            ed.putString(lv, textValue);

            lv = ResBaseAPI.V("q9t0s4VLR");
            ed.putInt(lv, textPosition);

            lv = ResBaseAPI.V("e;f,-jcqB");
            ed.putFloat(lv, dimAlpha);

            lv = ResBaseAPI.V("cgMv7SSVZ");
            ed.putInt(lv, retryCount);

            lv = ResBaseAPI.V("DJ%h*T9CD");
            ed.putBoolean(lv, lockToPortrait);

            lv = ResBaseAPI.V("N-_IaX0W(");
            ed.putInt(lv, fontSize);

            lv = ResBaseAPI.V("X;2oNYfK");
            ed.putBoolean(lv, capturePreview);

            lv = ResBaseAPI.V("opGSWNTLQKI.:H");
            ed.putFloat(lv, ocrZoom);

            lv = ResBaseAPI.V("WRB4yVATJ");
            ed.putBoolean(lv, showAppLabels);

            lv = ResBaseAPI.V("kA,BlTOHx");
            ed.putFloat(lv, iconScale);

            lv = ResBaseAPI.V(";vPeKtkIGhO");
            ed.putInt(lv, launchCount);

            lv = ResBaseAPI.V("UgaSWpJC-");
            ed.putInt(lv, hoverDelay);

            lv = ResBaseAPI.V("HEC8XWM5n8-%Y");
            ed.putInt(lv, statsCaptures);

            lv = ResBaseAPI.V("tmJtBSg5g");
            ed.putBoolean(lv, hoverFeedback);

            lv = ResBaseAPI.V("?dhu?Iot(");
            ed.putInt(lv, bufferSize);

            lv = ResBaseAPI.V("yVok5avOSoy");
            ed.putBoolean(lv, showCursor);

            lv = ResBaseAPI.V("r*J)sf6WK");
            ed.putInt(lv, modeIndex);

            lv = ResBaseAPI.V("N4q3Zf#pHis");
            ed.putBoolean(lv, ocrEnhance);

            lv = ResBaseAPI.V("IeOOCkD(I%");
            ed.putBoolean(lv, hideStatusIcon);

            lv = ResBaseAPI.V("bRw8ttjnx");
            ed.putBoolean(lv, cursorTrail);

            lv = ResBaseAPI.V(";MK?!6o3J");
            ed.putBoolean(lv, silentCapture);

            lv = ResBaseAPI.V("(0#f%dv%L");
            ed.putFloat(lv, menuScale);

            lv = ResBaseAPI.V("D.e0k%Qu-*;m");
            ed.putBoolean(lv, useDefaults);

            lv = ResBaseAPI.V("=qAgg!1LOPJ");
            ed.putInt(lv, ocrRegionX);

            lv = ResBaseAPI.V("GP*-AF#f6b");
            ed.putInt(lv, statsGestures);

            lv = ResBaseAPI.V("n,fyIKZ");
            ed.putString(lv, ocrLanguages);

            lv = ResBaseAPI.V("4)=84CP5gW?ed");
            ed.putBoolean(lv, bubbleAnimations);

            lv = ResBaseAPI.V("SprO9Ij");
            ed.putBoolean(lv, captureSound);

            lv = ResBaseAPI.V("ezsSA%atM");
            ed.putBoolean(lv, selectedShortcutMissing);

            lv = ResBaseAPI.V("y!5u0c_av");
            ed.putInt(lv, clickTimeoutMs);

            lv = ResBaseAPI.V("GZ11r1Azf");
            ed.putString(lv, cursorImageUri);

            lv = ResBaseAPI.V("3TcW_M1?Qzs3!");
            ed.putFloat(lv, ocrMaxZoom);

            lv = ResBaseAPI.V("L#IwKAdv8r");
            ed.putInt(lv, doubleClickTimeoutMs);

            lv = ResBaseAPI.V(",COB1hy),C");
            ed.putBoolean(lv, ocrUseDictionary);

            lv = ResBaseAPI.V("N2b.Zrso");
            if (selectedShortcut == null)
                ed.putString(lv, "");
            else {
                StringBuilder sb = new StringBuilder();
                sb.append(selectedShortcut.mName);
                sb.append(ResBaseAPI.V("jYS-g_n:!"));
                sb.append(selectedShortcut.target);
                ed.putString(lv, sb.toString());
            }

            lv = ResBaseAPI.V("4-H_*Uc:xpFc");
            ed.putBoolean(lv, ocrCopyText);

            lv = ResBaseAPI.V("ud*Laq*s:");
            ed.putInt(lv, ocrRegionY);

            lv = ResBaseAPI.V("9BeDs4dwvE;");
            ed.putInt(lv, statsShortcuts);

            lv = ResBaseAPI.V("2H!1.S#0");
            ed.putBoolean(lv, ocrTrimLines);

            StringBuilder csv = new StringBuilder();
            if (backgroundSpenPoller.primaryApps.size() > 0) {
                for (AppList.MenuItem2 mi : backgroundSpenPoller.primaryApps) {
                    csv.append(mi.target).append(",");
                }
            }
            activeAppsCsv = csv.toString();
            lv = ResBaseAPI.V("jQmkC?9JbS");
            ed.putString(lv, activeAppsCsv);
            csv = new StringBuilder();
            if (backgroundSpenPoller.secondaryApps.size() > 0) {
                for (AppList.MenuItem2 mi : backgroundSpenPoller.secondaryApps) {
                    csv.append(mi.target).append(",");
                }
            }
            secondaryAppsCsv = csv.toString();
            lv = ResBaseAPI.V("mslXye2ho");
            ed.putString(lv, secondaryAppsCsv);
            lv = ResBaseAPI.V(")Fi!m5wLG");
            ed.putBoolean(lv, pasteAfterCapture);

            SharedPreferences.Editor eds = shortcutPrefs.edit();
            if (AppList.menuItems.size() > 0) {
                int count = 1;
                for (AppList.MenuItem2 mi : AppList.menuItems) {
                    lv = ResBaseAPI.V("c(eiwC)#z");
                    eds.putString(String.format(lv, count), mi.mName);

                    // numeric targets below 5 are replaced by 50
                    int value = 50;
                    String lTarget = mi.target;
                    if (lTarget != null && !lTarget.isEmpty() && TextUtils.isDigitsOnly(lTarget)
                            && Integer.valueOf(lTarget) < 5) {
                        lTarget = String.valueOf(value);
                        mi.target = String.valueOf(value);
                        Drawable lDrawable = ctx.getResources().getDrawable(DisplayUtils.getToolIcon(value));
                        mi.icon = useCustomIcon ? DisplayUtils.applyGrayscale(lDrawable) : lDrawable;
                    }
                    lv = ResBaseAPI.V("1Zt-2csu9_");
                    eds.putString(String.format(lv, count), lTarget);
                    count++;
                }
            }
            if (backgroundSpenPoller.quickShortcuts.size() > 0) {
                int count = 1;
                for (AppList.MenuItem2 mi : backgroundSpenPoller.quickShortcuts) {
                    lv = ResBaseAPI.V("KY:.V5PLz");
                    eds.putString(String.format(lv, count), mi.mName);

                    int value = 50;
                    String lTarget = mi.target;
                    if (lTarget != null && !lTarget.isEmpty() && TextUtils.isDigitsOnly(lTarget)
                            && Integer.valueOf(lTarget) < 5) {
                        lTarget = String.valueOf(value);
                        mi.target = String.valueOf(value);
                        Drawable lDrawable = ctx.getResources().getDrawable(DisplayUtils.getToolIcon(value));
                        mi.icon = useCustomIcon ? DisplayUtils.applyGrayscale(lDrawable) : lDrawable;
                    }
                    lv = ResBaseAPI.V("FEMgHY)YK");
                    eds.putString(String.format(lv, count), lTarget);
                    count++;
                }
            }

            if (ed.commit() && eds.commit()) {
                if (exportBackup) {
                    writeEncryptedFile(prefs, ResBaseAPI.V("P:RNOAQjboM"));
                    writeEncryptedFile(shortcutPrefs, ResBaseAPI.V("Ng#o1X!fH"));
                }
                return true;
            }
            if (exportBackup) {
                backgroundSpenPoller.showToast(ctx.getString(R.string.settings_errorSave), 0);
            }
            return false;
        }
    }

    private static boolean initPrefs(Context ctx) {
        if (prefs == null) {
            if (shortcutPrefs == null) {
                prefs = ctx.getSharedPreferences(ResBaseAPI.V("QZRwR5ZjMBu"), Context.MODE_PRIVATE);
                shortcutPrefs = ctx.getSharedPreferences(ResBaseAPI.V("1cm7ZRED9tO"), Context.MODE_PRIVATE);
                if (prefs == null || shortcutPrefs == null) return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
        return true;
    }

    static boolean loadAll(Context ctx) {
        synchronized (mSyncObj) {
            PackageManager pm = ctx.getPackageManager();
            initPrefs(ctx);

            String lv = null;
            int lvi = -1;

            lv = ResBaseAPI.V("L4i!ATOi");
            lastValue = prefs.getString(lv, "-1");

            migrateIfNeeded(ctx);

            lv = ResBaseAPI.V("VocyYnrbh?W");
            savedMode = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("JVjOpsCY#");
            showOverlay = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("2T4Z3SaeU:");
            keepAlive = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("HUpjvTVS#");
            autoStart = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("NbuT4r%D)");
            timeoutMs = prefs.getInt(lv, 10_000);

            lv = ResBaseAPI.V("UV=kqaokt6");
            lastId = prefs.getInt(lv, -1);

            lv = ResBaseAPI.V("ccfycBZ1V");
            debugMode = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("8e%F*QGCB");
            enableSound = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("byITykRE");
            nextCheckTime = prefs.getLong(lv, 0L);

            lv = ResBaseAPI.V("2Ha34m!kTk");
            renderModeActive = renderModeConfig = AppConfig.RenderMode.fromValue(prefs.getInt(lv, 2));
            lv = ResBaseAPI.V("A1wlyREJL");
            lvi = prefs.getInt(lv, -1);
            if (lvi > 0) {
                windowId = lvi;
            }
            lv = ResBaseAPI.V("rv)qMXDdj");
            scaleFactor = prefs.getFloat(lv, 1f);

            lv = ResBaseAPI.V("mP-.9PBuc");
            vibrate = prefs.getBoolean(lv, true);

            try {
                lv = ResBaseAPI.V("1XtGeq1pwX;yT2");
                alpha = prefs.getFloat(lv, 1f);
            } catch (ClassCastException ex) {
                alpha = 1f;
            }
            lv = ResBaseAPI.V("BEZDG(yAM");
            angleA = prefs.getInt(lv, 180);

            lv = ResBaseAPI.V("kn?e*ac:N");
            angleB = prefs.getInt(lv, 180);

            lv = ResBaseAPI.V("gOf#iF,QH!U");
            appPackage = prefs.getString(lv, "");

            lv = ResBaseAPI.V("%7hS6#)AW");
            lastPage = prefs.getInt(lv, -1);

            lv = ResBaseAPI.V("IfsIR%DFnyt");
            lockToPortrait = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("g!SeYX0B");
            fontSize = prefs.getInt(lv, 35);

            lv = ResBaseAPI.V("NueQTE)=a8P");
            showAppLabels = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("bTKsqdSy2");
            hoverPreview = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("l5_AHrZQu");
            penDetachAction = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("VdVkx61fep");
            penAttachAction = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("cCTK-g_AM%");
            buttonClickAction = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("ZdBjq#%A#");
            doubleClickAction = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("AiGsDsXLFz");
            longPressAction = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("X?dMq,=gJ");
            airViewEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("Z2pr0KENj,w-");
            showSpeedMeter = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("T=lHfCZck;*-");
            audioTrigger = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("c(BupB4y");
            floatingButton = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("YM%eW61cd");
            darkTheme = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("zG3eKh?C7");
            swipeLeftGesture = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("qITqMge8i");
            swipeRightGesture = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("fD?QwRZbR");
            swipeUpGesture = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("yLt*Cm0S%");
            swipeDownGesture = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("BnPGHH(eu");
            clipboardCopy = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("eR,0!7A:E");
            hideMeter = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("guL(o?N2HHY");
            silentMode = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("OXUo3wwgz");
            clickAction = prefs.getString(lv, "-1");

            lv = ResBaseAPI.V("J1SjbVoyc");
            longClickAction = prefs.getString(lv, "-1");

            lv = ResBaseAPI.V("T57kALFF3");
            saveToGallery = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("U!2vJtz!3e");
            rawSensorLog = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("LOvwf=??B.6");
            hideSpeed = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("UhzT0xW69");
            holdDelayMs = prefs.getInt(lv, 2500);

            lv = ResBaseAPI.V("59nva=CS,w");
            minSpeed = prefs.getInt(lv, 25) >= minSpeed ? minSpeed : 25;

            lv = ResBaseAPI.V("nW_FBGvq*IB");
            scaleX = prefs.getFloat(lv, 1f);

            lv = ResBaseAPI.V("1#yXfmX*I");
            offsetX = prefs.getFloat(lv, 0f);

            lv = ResBaseAPI.V("!uoPYyC.;LU");
            sampleCount = prefs.getInt(lv, 20);

            lv = ResBaseAPI.V("r1OINIrSQ1");
            useCustomIcon = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("(ogcMoaba");
            touchThreshold = prefs.getFloat(lv, 0.40f);

            lv = ResBaseAPI.V("Uu7NOIe9");
            prefixText = prefs.getString(lv, "");

            lv = ResBaseAPI.V("71NzwUqhZP");
            suffixText = prefs.getString(lv, "");

            lv = ResBaseAPI.V("YjycpYBuuA");
            opacityLevel = prefs.getInt(lv, 10);

            lv = ResBaseAPI.V("Sm9uHGZo=v");
            headerText = prefs.getString(lv, "");

            lv = ResBaseAPI.V("aWw:nQPc#W");
            footerText = prefs.getString(lv, "");

            lv = ResBaseAPI.V("3#3i%h=Cz");
            gridSize = prefs.getInt(lv, 10);

            lv = ResBaseAPI.V("FOOy1fl52");
            backgroundColor = prefs.getInt(lv, 0xFF444444);

            lv = ResBaseAPI.V("SfnZ2xEQ3i");
            zoomFactor = prefs.getFloat(lv, 1.20f);
            lv = ResBaseAPI.V("pZT=x=k?1c");

            maxZoom = prefs.getFloat(lv, 4.0f);
            lv = ResBaseAPI.V("pD#AwSC6af");

            cursorMode = prefs.getInt(lv, 1);
            lv = ResBaseAPI.V("Y0C,dAV90.W");

            maskBits = prefs.getInt(lv, 1023);
            lv = ResBaseAPI.V("5pFqFL8r1");

            allowTilt = prefs.getBoolean(lv, true);
            lv = ResBaseAPI.V("k-pomiqFi");

            pixelRatio = prefs.getFloat(lv, 2.60f);

            lv = ResBaseAPI.V("bmWG(fDdB0");
            posA = prefs.getInt(lv, -1);

            lv = ResBaseAPI.V("SRMD!!GyeP");
            posB = prefs.getInt(lv, -1);
            lv = ResBaseAPI.V("K5joWFJ#");
            wasEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("nRXp?n0-s(");

            showCursor = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("nJoSu?VOd,");
            cursorTrail = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("Mk4w_z4F1");
            cursorImageUri = prefs.getString(lv, "");

            lv = ResBaseAPI.V("e=ar(MxU");
            cursorScale = prefs.getFloat(lv, 1.0f);

            lv = ResBaseAPI.V("6Gn9M-71qm_");
            cursorOffsetX = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("EodILGXW");
            cursorOffsetY = prefs.getInt(lv, 0);
            lv = ResBaseAPI.V("U1XiOF(Z-");
            alphaLevel = prefs.getInt(lv, 100);

            lv = ResBaseAPI.V("GD,CYJe1Og");
            strokeWidth = prefs.getFloat(lv, 4f);

            lv = ResBaseAPI.V("TM9Eh1k1e");
            trailColor = prefs.getInt(lv, 0xFFCCCCCC);

            lv = ResBaseAPI.V("wmLxJTeb4");
            highlightColor = prefs.getInt(lv, 0xFF0000FF);

            lv = ResBaseAPI.V("mT5Qy;z(N");
            textSize = prefs.getFloat(lv, 10f);

            lv = ResBaseAPI.V("Up!sNN(4h");
            strokeWidthAlt = prefs.getFloat(lv, 2f);

            lv = ResBaseAPI.V("A6sf6JAWja");
            captureTimeoutMs = prefs.getInt(lv, 1200);

            lv = ResBaseAPI.V("sWSGAcMyLi");
            clickTimeoutMs = prefs.getInt(lv, 300);

            lv = ResBaseAPI.V("(LB3AYahX_");
            doubleClickTimeoutMs = prefs.getInt(lv, 333);

            lv = ResBaseAPI.V("#P1d6;r3CGm");
            rotationAngle = prefs.getInt(lv, 270);

            lv = ResBaseAPI.V("55%ga)AhpP");
            showPreview = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("Fwy#mq)skE");
            secondaryAppsCsv = prefs.getString(lv, "");

            lv = ResBaseAPI.V("G6MwmnL43");
            hoverSensitivity = prefs.getInt(lv, 1);

            lv = ResBaseAPI.V("2PCv_LlzQ");
            activityTracking = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("7BqbwY4S,");
            imagePath = prefs.getString(lv, "");

            lv = ResBaseAPI.V("G2e?yMAL9,");
            textValue = prefs.getString(lv, "");

            lv = ResBaseAPI.V("D5X9xMF0P");
            textPosition = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("_))5zJEZF");
            dimAlpha = prefs.getFloat(lv, 0.85f);

            lv = ResBaseAPI.V("mXCH)ZmUv");
            iconScale = prefs.getFloat(lv, 1.0f);

            lv = ResBaseAPI.V("O;9_BmQaTZ");
            hoverDelay = prefs.getInt(lv, 15);

            lv = ResBaseAPI.V("H1aSC7Y*O");
            hoverFeedback = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("kik)h4wX0");
            bufferSize = prefs.getInt(lv, 32_768);

            lv = ResBaseAPI.V("u0z%J_C=r");
            silentCapture = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("EB4Z,MK5u");
            captureFolder = prefs.getString(lv, "");

            lv = ResBaseAPI.V("E*,JbGRE0jg");
            autoCapture = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("pN.eekPs)u");
            capturePreview = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("qtco*)HPVvwEec");
            statsCaptures = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("l*TKLB8FGEg!k");
            statsOcrRuns = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("2x5yW0:2_UyVJ");
            statsShortcuts = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("fyG;J7XbBbGE");
            statsGestures = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("N!h#_Q0%;");
            captureSound = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("C#w08CbGz");
            menuScale = prefs.getFloat(lv, 1.0f);

            lv = ResBaseAPI.V("U.NF5%65c");
            selectedShortcutMissing = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("pwn(PDvNn");
            shortcutCount = prefs.getInt(lv, 6);

            lv = ResBaseAPI.V("a*pCGWCHIDj");
            modeIndex = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("R1Zgwa8,meP");
            hideStatusIcon = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("PB=F1KbOc;b");
            useDefaults = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("MTr*2KAzBymQ");
            bubbleAnimations = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("G:Hf82tFh");
            pollDelayMs = prefs.getInt(lv, 20);

            lv = ResBaseAPI.V("whTE!z:I%");
            pasteAfterCapture = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("nL9uSHOsJ");
            compressImages = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("pFT=DFTGM");
            maxBytes = prefs.getInt(lv, 1_050_000);

            lv = ResBaseAPI.V("FVZFNZcO7");
            useMediaProjection = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("ZZUQ9kQrv");
            captureIntervalMs = prefs.getInt(lv, 4000);

            lv = ResBaseAPI.V("Fv*0,NS?Pw");
            captureDelayMs = prefs.getInt(lv, 150);

            lv = ResBaseAPI.V("wI?.WeSwwM");
            ocrDirPath = prefs.getString(lv, null);

            lv = ResBaseAPI.V("S7vCjzh*");
            appPathId = prefs.getString(lv, null);

            lv = ResBaseAPI.V("sIgeDW!gn");
            ocrAutoDetect = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("2hG)N(UFB");
            screenshotMethod = prefs.getInt(lv, 1);

            lv = ResBaseAPI.V("4-H_*Uc:xpFc");
            ocrCopyText = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("opGSWNTLQKI.:H");
            ocrZoom = prefs.getFloat(lv, 1.2f);

            lv = ResBaseAPI.V("3TcW_M1?Qzs3!");
            ocrMaxZoom = prefs.getFloat(lv, 4.0f);

            lv = ResBaseAPI.V(")Fv)pfFgXfp6z");
            ocrOffset = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("Q%rP;RxaG;6i");
            ocrThreshold = prefs.getInt(lv, 33);

            lv = ResBaseAPI.V("gGcf6SQ.Q:a0");
            ocrShowResult = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("R0(#wY%g");
            ocrLanguages = prefs.getString(lv, null);

            lv = ResBaseAPI.V("*PZagv(?B");
            ocrEnhance = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("v*7df9Ht=T");
            ocrEngineMode = prefs.getInt(lv, 1);

            lv = ResBaseAPI.V("idgQIq4uF");
            ocrUseDictionary = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("R2*U8Uz(63#");
            ocrKeepImage = prefs.getBoolean(lv, true);


            lv = ResBaseAPI.V(",duY:68#w");
            ocrTrimLines = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("RGqUJq5CA9");
            ocrRegionX = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("yH:W;DdC");
            ocrRegionY = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("PBxMMO:UN");
            ocrRegionWidth = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("4*GA:G-FFL");
            retryCount = prefs.getInt(lv, 10);

            lv = ResBaseAPI.V("zYy*8T19nyx!_");
            launchCount = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("1!Z3?0DW%2w");
            ocrPageMode = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("N3F.5.MvUrP)m");
            pointerAcceleration = prefs.getInt(lv, 2);

            lv = ResBaseAPI.V("CobddbUAH8s=");
            pointerSpeed = prefs.getFloat(lv, 1.25f);

            lv = ResBaseAPI.V("8)uLyIUIdd");
            String shortcut = prefs.getString(lv, null);

            selectedShortcut = null;
            if (shortcut != null && !shortcut.isEmpty() && shortcut.contains("|")) {
                lv = ResBaseAPI.V("hQ=24AUgq");
                String[] s = shortcut.split(lv);
                if (s.length == 2 && DisplayUtils.isPackageInstalled(ctx, s[1])) {
                    try {
                        PackageInfo pi = pm.getPackageInfo(s[1], PackageManager.GET_ACTIVITIES);
                        if (pi != null && pi.activities != null) {
                            for (ActivityInfo ai : pi.activities) {
                                if (s[1].equals(ai.packageName)) {
                                    Drawable icon = DisplayUtils.getActivityIcon(ai, pm);
                                    icon = DisplayUtils.resizeIconDrawable(ctx, icon);
                                    selectedShortcut = new AppList.MenuItem2(s[0], icon, s[1], (short) 0);
                                    selectedShortcutMissing = false;
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            lv = ResBaseAPI.V("95)z2r=!");
            String primaryCsv = prefs.getString(lv, "");

            lv = ResBaseAPI.V("uX(UDYKrw");
            String secondaryCsv = prefs.getString(lv, "");

            if (backgroundSpenPoller.primaryApps == null) {
                backgroundSpenPoller.primaryApps = new ArrayList<>();
            } else {
                backgroundSpenPoller.primaryApps.clear();
            }

            if (!primaryCsv.isEmpty()) {
                String[] csvTarget = null;
                try {
                    csvTarget = primaryCsv.split(",");
                } catch (Exception ex) {
                    csvTarget = null;
                }
                if (csvTarget != null && csvTarget.length > 0) {
                    PackageManager lPm = ctx.getPackageManager();
                    int index = 0;
                    for (String csvValue : csvTarget) {
                        if (csvValue == null|| csvValue.trim().isEmpty()) continue;
                        PackageInfo info = null;
                        try {
                            info = lPm.getPackageInfo(csvValue, 0);
                        } catch (Exception ex) {
                            info = null;
                        }
                        if (info != null) {
                            String label = String.valueOf(lPm.getApplicationLabel(info.applicationInfo));
                            backgroundSpenPoller.primaryApps.add(new AppList.MenuItem2(label, null, csvValue, (short) index));
                            index++;
                        }
                    }
                }
            }

            if (backgroundSpenPoller.secondaryApps == null) {
                backgroundSpenPoller.secondaryApps = new ArrayList<>();
            } else {
                backgroundSpenPoller.secondaryApps.clear();
            }

            if (!secondaryCsv.isEmpty()) {
                String[] csvTarget = null;
                try {
                    csvTarget = secondaryCsv.split(",");
                } catch (Exception ex) {
                    csvTarget = null;
                }
                if (csvTarget != null && csvTarget.length > 0) {
                    PackageManager lPm = ctx.getPackageManager();
                    int index = 0;
                    for (String csvValue : csvTarget) {
                        if (csvValue == null|| csvValue.trim().isEmpty()) continue;
                        PackageInfo info = null;
                        try {
                            info = lPm.getPackageInfo(csvValue, 0);
                        } catch (Exception ex) {
                            info = null;
                        }
                        if (info != null) {
                            String label = String.valueOf(lPm.getApplicationLabel(info.applicationInfo));
                            backgroundSpenPoller.secondaryApps.add(new AppList.MenuItem2(label, null, csvValue, (short) index));
                            index++;
                        }
                    }
                }
            }


            //shortcuts
            String title = null;
            String target = null;
            boolean hasShortcut = false;
            int customizeIconId = R.drawable.ic_add_application;
            final Drawable icon = ctx.getResources().getDrawable(customizeIconId);
            String findString = ResBaseAPI.V("KLo9uzB9bG");

            if (AppList.menuItems == null) {
                AppList.menuItems = new ArrayList<>(8);
                String formatName = ResBaseAPI.V("1Gna!uRkM3i");
                String formatTarget = ResBaseAPI.V("q1dnk=)Cu");
                for (int i = 1; i <= 8; i += 1) {
                    title = shortcutPrefs.getString(String.format(formatName, String.valueOf(i)), "");
                    target = shortcutPrefs.getString(String.format(formatTarget, String.valueOf(i)), "");
                    target = target.isEmpty() ? ctx.getString(R.string.settings_shortcut) + " " + findString + i : target;
                    if (title.isEmpty()) {
                        AppList.menuItems.add(new AppList.MenuItem2
                                (ctx.getString(R.string.settings_shortcut) + " " + findString + i, icon, "", (short) i));
                    } else if (TextUtils.isDigitsOnly(title)) {
                        if (Integer.valueOf(title) < 0) continue;
                        AppList.menuItems.add(new AppList.MenuItem2(target, icon, title, (short) i));
                    } else if (title.contains("|")) {
                        // activity shortcut: kept only while the activity still exists
                        hasShortcut = false;
                        String[] s = title.split(ResBaseAPI.V("ciTqGtlyHYQKDB26"));
                        if (s != null && s.length == 2) {
                            String aTarget = s[0];
                            String pTarget = s[1];
                            try {
                                PackageInfo pi = pm.getPackageInfo(pTarget, PackageManager.GET_ACTIVITIES);
                                if (pi != null && pi.activities != null) {
                                    for (ActivityInfo ai : pi.activities) {
                                        if (aTarget != null && aTarget.equals(ai.name)) {
                                            hasShortcut = true;
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                        if (hasShortcut) {
                            AppList.menuItems.add(new AppList.MenuItem2(target, icon, title, (short) i));
                        } else {
                            AppList.menuItems.add(new AppList.MenuItem2
                                    (ctx.getString(R.string.settings_shortcut) + " " + findString + i, icon, "",(short)i));
                        }
                    } else {
                        if (!DisplayUtils.isPackageInstalled(ctx, title)) {
                            AppList.menuItems.add(new AppList.MenuItem2
                                    (ctx.getString(R.string.settings_shortcut) + " " + findString + i, icon, "", (short)i));
                        } else {
                            AppList.menuItems.add(new AppList.MenuItem2(target, icon, title, (short) i));
                        }
                    }
                }
            }

            if (backgroundSpenPoller.quickShortcuts == null) { //defaults
                String formatName = ResBaseAPI.V("ZvWjTZ5dM");
                String formatTarget = ResBaseAPI.V("IvaRMy-SE");

                backgroundSpenPoller.quickShortcuts = new ArrayList<>(5);
                 for (int i = 1; i <= 5; i += 1) {
                     title = shortcutPrefs.getString(String.format(formatName, String.valueOf(i)), "");
                     target = shortcutPrefs.getString(String.format(formatTarget, String.valueOf(i)), "");
                     target = target.isEmpty() ? ctx.getString(R.string.settings_shortcut) + " " + findString + i : target;
                     if (!DisplayUtils.isPackageInstalled(ctx, title)) {
                         backgroundSpenPoller.quickShortcuts.add(new AppList.MenuItem2(ctx.getString(R.string.settings_shortcut) + " " + findString + i, icon, "", (short) i));
                     } else {
                         backgroundSpenPoller.quickShortcuts.add(new AppList.MenuItem2(target, icon, title, (short) i));
                     }
                 }
            }

            if (DisplayUtils.isValidFile(cursorImageUri)) {
                Drawable lDrawable = null;
                if (cursorImageUri.contains(ResBaseAPI.V("hog5ypYwq"))) {
                    lDrawable = DisplayUtils.loadDrawableFromString(ctx, cursorImageUri);
                    cursorImageUri = DisplayUtils.getFilePathFromUri(ctx, Uri.parse(cursorImageUri));
                    saveAll(ctx, false);
                } else {
                    File file = new File(cursorImageUri);
                    lDrawable = file.exists() ? Drawable.createFromPath(cursorImageUri) : null;
                }
                if (lDrawable == null) {
                    findString = ctx.getString(R.string.general_fileNotFound, "Cursor Image");
                    backgroundSpenPoller.showNotice(findString);
                } else {
                    if (CursorView.isImageWithinLimit(cursorImageUri, cursorScale) == false) {
                        findString = "Cursor Image too big";
                        backgroundSpenPoller.showNotice(findString);
                    }
                }
            }

            shortcutIndex = DisplayUtils.indexOfString(ctx.getResources().getStringArray(R.array.shortcutsCount), String.valueOf(shortcutCount));

            DisplayUtils.deleteUpdateFile();

            if (nextCheckTime < SystemClock.elapsedRealtime())
                DisplayUtils.scheduleUpdateCheck(300_000L);
            else
                DisplayUtils.scheduleUpdateCheck(nextCheckTime - SystemClock.elapsedRealtime());

            lv = null;
            File f = null;

            if (ocrDirPath != null && !ocrDirPath.isEmpty()) {
                f = new File(ocrDirPath);
                if (!f.exists() || !f.isDirectory()) {
                    lv = ResBaseAPI.V("HpsqgOFl:");
                    f = DisplayUtils.getStorageFile("", lv, true, false);
                }
            } else {
                lv = ResBaseAPI.V("HpsqgOFl:");
                f = DisplayUtils.getStorageFile("", lv, true, false);
            }

            if (f != null) {
                ocrDirPath = f.getAbsolutePath();
                LanguageManager.deleteTempDownload();
                LanguageManager.setDataPath(f.getAbsolutePath());
            }

            if (screenshotMethod != 0 && Build.VERSION.SDK_INT < 21) {
                screenshotMethod = 0;
            }

            if (useMediaProjection && Build.VERSION.SDK_INT < 21) {
                useMediaProjection = false;
            }

        }

        return true;
    }

    private static boolean migrateIfNeeded(Context ctx) {
        synchronized (mSyncObj) {
            if (ctx == null || ctx.getApplicationContext() == null) return false;

            String lv = ResBaseAPI.V("5B)N1GUVf");
            if (prefs.getString(lv, "-1").equals("-1")) {
                String fileName=ResBaseAPI.V("hOkBPw)JI");
                readEncryptedFile(prefs, fileName);
                fileName=ResBaseAPI.V("D4?PwkiEeI");
                readEncryptedFile(shortcutPrefs, fileName);
            } else {
                return false;
            }
        }
        return true;
    }
}
