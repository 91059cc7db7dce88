/*
 * Keeps the app's settings in static volatile fields and moves them between those fields and two
 * private SharedPreferences stores: one for general settings, one for numbered shortcut slots.
 * loadAll opens both stores and, when a marker key is missing, first imports encrypted backup
 * files into them. It then copies each stored value into its field with a default and rebuilds the
 * shortcut and app lists held by AppList and backgroundSpenPoller. saveAll writes the fields back
 * under the same lock and can also export each store as a single hex line of encrypted key, type
 * and value records. loadAll, saveAll and the import step all synchronize on one shared monitor,
 * and saveAll expects the lists that loadAll creates to already exist.
 */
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

/**
 * Every setting lives in a static field, so there is one process-wide copy. loadAll fills the
 * fields from storage and saveAll writes them back, so any field that must survive a restart needs
 * both a read in loadAll and a write in saveAll under the same key and type.
 */
public final class PrefsStore {
    /**
     * Each field below is volatile, so a single read or write is seen by other threads. A
     * read-modify-write sequence is not atomic, though, and only loadAll and saveAll hold mSyncObj
     * while they touch these fields.
     */
    static volatile int savedMode;
    static volatile boolean showOverlay;
    static volatile boolean keepAlive;
    static volatile boolean autoStart;
    /**
     * Rebuilt by saveAll from backgroundSpenPoller.primaryApps as package targets, each followed
     * by a comma, for example "p1,p2,". loadAll reads the stored text into a local variable rather
     * than into this field.
     */
    private static volatile String activeAppsCsv = "";
    static volatile int timeoutMs = 10_000;
    static volatile int lastId = -1;
    static volatile boolean debugMode;
    static volatile boolean enableSound = true;
    /**
     * Target time on the SystemClock.elapsedRealtime scale. At the end of loadAll it is compared
     * with the current elapsed time to choose the delay passed to
     * DisplayUtils.scheduleUpdateCheck.
     */
    static volatile long nextCheckTime;
    /**
     * loadAll replaces this only when the stored value is greater than zero. A stored zero or
     * negative value leaves the current value, -1 by default, in place.
     */
    static volatile int windowId = -1;
    static volatile float scaleFactor = 1f;
    static volatile boolean vibrate = true;
    static volatile float alpha = 1f;
    static volatile int angleA = 180;
    static volatile int angleB = 180;
    /**
     * At the end of loadAll its decimal text is looked up in the shortcutsCount string array, and
     * the result is stored in shortcutIndex.
     */
    static volatile int shortcutCount = 6;
    static volatile int minSpeed = 25;
    static volatile int holdDelayMs = 2500;
    static volatile int animationDurationMs = 500;
    static volatile int minDragDistance = 150;
    static volatile float scaleX = 1f;
    static volatile float offsetX;
    static volatile int sampleCount = 15;
    /**
     * When true, the replacement tool icons that saveAll assigns to menu items pass through
     * DisplayUtils.applyGrayscale first.
     */
    static volatile boolean useCustomIcon = true;
    static volatile float touchThreshold = 0.4f;
    static volatile String prefixText = "";
    static volatile String suffixText = "";
    static volatile int opacityLevel = 10;
    static volatile String headerText = "";
    static volatile String footerText = "";
    static volatile int gridSize = 10;
    /**
     * Color values in this class are ARGB ints; the leading FF in 0xFF444444 is full opacity.
     */
    static volatile int backgroundColor = 0xFF444444;
    static volatile float zoomFactor = 1.2f;
    static volatile float maxZoom = 4f;
    static volatile int cursorMode = 1;
    /**
     * 1023 is 2^10 - 1, so the default has the ten lowest bits set and every higher bit clear.
     */
    static volatile int maskBits = 1023;
    static volatile boolean allowTilt = true;
    static volatile int iconSizeDp = 36;
    static volatile float pixelRatio = 2.6f;
    static volatile int posA = -1;
    static volatile int posB = -1;
    static volatile boolean wasEnabled;
    /**
     * Not persisted. It is derived from shortcutCount on every loadAll.
     */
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
    /**
     * Persisted as is. loadAll clears it only when it succeeds in rebuilding the saved selected
     * shortcut, so a failed rebuild keeps the stored value.
     */
    static volatile boolean selectedShortcutMissing;
    private static volatile int pollDelayMs = 20;
    static volatile boolean compressImages = true;
    static volatile int maxBytes = 1050000;
    static volatile boolean useMediaProjection = true;
    static volatile boolean showCursor = true;
    static volatile boolean cursorTrail = true;
    /**
     * Holds either a file path or a URI string. loadAll tells them apart by a fixed marker,
     * converts a URI to a file path and saves it back, so later loads take the path branch.
     */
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
    /**
     * Counterpart of activeAppsCsv for backgroundSpenPoller.secondaryApps, using the same
     * trailing-comma format. loadAll also copies the stored text into this field.
     */
    private static volatile String secondaryAppsCsv = "";
    static volatile int ocrPageMode;
    // Shared preference instances
    static SharedPreferences prefs;
    /**
     * Second store. It holds the numbered name and target keys for the AppList.menuItems slots and
     * the backgroundSpenPoller.quickShortcuts slots, and initPrefs creates it in the same step as
     * prefs.
     */
    private static SharedPreferences shortcutPrefs;
    /**
     * Set to true by the first ensureReady call and never reset.
     */
    private static boolean initialized;
    static volatile int captureIntervalMs = 4000;
    static volatile int captureDelayMs = 150;
    /**
     * Starts null. loadAll reads it with a null default and then replaces it with the absolute
     * path of an existing directory whenever one can be found or provided.
     */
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
    /**
     * Null until loadAll runs. Its key is absent when null was last saved, because putString with
     * a null value removes the key.
     */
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
    /**
     * A menu item holding a Drawable is kept in a static field, which is why the lint warning is
     * suppressed. saveAll stores only its name and target, joined by a fixed separator, and
     * loadAll rebuilds the icon from the installed package.
     */
    @SuppressLint("StaticFieldLeak")
    static volatile AppList.MenuItem2 selectedShortcut;
    static volatile int pointerAcceleration = 2;
    static volatile float pointerSpeed = 1.25f;
    static volatile int launchCount;
    /**
     * Monitor shared by saveAll, loadAll and migrateIfNeeded. Java monitors are reentrant, so
     * loadAll can call migrateIfNeeded and saveAll while it already holds this lock without
     * deadlocking.
     */
    private static final Object mSyncObj = new Object();
    /**
     * loadAll sets both render mode fields from the same stored int. saveAll persists only
     * renderModeActive, so a value placed only in renderModeConfig is not written back.
     */
    static volatile AppConfig.RenderMode renderModeConfig = AppConfig.RenderMode.SURFACEVIEW;
    static volatile AppConfig.RenderMode renderModeActive = AppConfig.RenderMode.SOFTWARE;
    static volatile boolean spenPollingEnabled = true;
    static volatile boolean firstSpenOption;
    static volatile boolean secondSpenOption;
    static volatile boolean thirdSpenOption;
    static volatile boolean fourthSpenOption;
    static volatile boolean fifthSpenOption;
    static volatile boolean sixthSpenOption;
    static volatile boolean seventhSpenOption;
    static volatile boolean eighthSpenOption;
    static volatile boolean ninthSpenOption;
    static volatile boolean tenthSpenOption;
    static volatile boolean eleventhSpenOption;
    static volatile boolean twelfthSpenOption;
    static volatile boolean thirteenthSpenOption;
    static volatile boolean fourteenthSpenOption;
    static volatile boolean fifteenthSpenOption;
    static volatile boolean sixteenthSpenOption;
    static volatile boolean seventeenthSpenOption;
    static volatile String spenDeviceName = "";
    static volatile boolean touchscreenControlAvailable;
    static volatile String alarmSoundUri = "";
    static volatile String alarmSoundTitle = "";
    static volatile int alarmSoundRepeat = 1;
    static volatile String secondAlarmSoundUri = "";
    static volatile String secondAlarmSoundTitle = "";
    static volatile int secondAlarmSoundRepeat = 1;
    static volatile boolean deviceAEnabled;
    static volatile String deviceAName = "";
    static volatile boolean deviceAExtraOption;
    static volatile boolean deviceAExtraOptionSet;
    static volatile boolean deviceBEnabled;
    static volatile String deviceBName = "";
    static volatile boolean combinedDevicesOption;
    static volatile boolean devicesExtraOption;
    static volatile boolean popupEnabled = true;
    static volatile boolean popupDraggable = true;
    static volatile boolean quickMenuFeedback = true;
    static volatile boolean quickMenuCloseOnAction = true;
    static volatile boolean quickMenuAutoClose;
    static volatile boolean compactAppChooser;
    static volatile float cursorSize = 2.5f;
    static volatile int cursorColor = 0xFFFFFFFF;
    static volatile boolean cursorOverlayOption;
    static volatile boolean cursorExtraEnabled;
    static volatile int touchRadius = 10;
    static volatile int gesturePathEffect;
    static volatile int gestureTimeout = 2000;
    static volatile boolean gestureFeedback = true;
    static volatile boolean gestureHintsHidden;
    static volatile boolean actionCenterEnabled;
    static volatile boolean screenshotAutoRotation = true;
    static volatile int rotation0Adjustment;
    static volatile int rotation90Adjustment;
    static volatile int rotation180Adjustment;
    static volatile int rotation270Adjustment;
    static volatile boolean screenshotConfirm;
    static volatile boolean imeSwitchEnabled;
    static volatile String primaryInputMethod = "";
    static volatile String secondaryInputMethod = "";
    static volatile boolean openPopupOnSpenRemoved;
    static volatile boolean popupOnSpenRemovedOption;
    static volatile int multiDeviceMode;
    static volatile boolean extraDetectionEnabled;
    static volatile boolean blackMemoOnLockscreen;
    static volatile boolean blackMemoOption;
    static volatile boolean disabledByAppEnabled;
    static volatile boolean gesturesDisabledByApp;
    static volatile int appCheckInterval = 10000;
    static volatile boolean clipboardManagerEnabled;
    static volatile int clipboardMaxChars = 500;
    static volatile boolean ocrEnabled;
    static volatile int ocrDetectedTextAction;
    static volatile int ocrTimeout = 5000;
    static volatile boolean magnifierEnabled;
    static volatile int magnifierSizePercent = 25;
    static volatile int magnifierFilter;
    static volatile int magnifierZoomSteps = 4;
    static volatile boolean translatorEnabled;
    static volatile boolean translatorInClipboard;
    static volatile int translatorWindowPosition;
    static volatile boolean aspectOption;
    public static volatile int aspectPrimaryColor;
    public static volatile int aspectSecondaryColor;
    public static volatile int aspectTertiaryColor;
    public static volatile int aspectPadding = 5;
    static volatile int dateFormat;
    static volatile int timeFormat;
    static volatile boolean hideIfFullscreen;
    static volatile String lastSaveFolder = "";
    static volatile boolean saveEventEnabled;
    static volatile boolean editorOptionChecked;

    /**
     * Exports every entry of sp to a storage file named fileName plus a fixed suffix, as one
     * hex-encoded line of encrypted text. Returns true only after that line has been written. It
     * returns false on a null store, a null or empty name, a null file handle, or any exception;
     * exceptions are swallowed and nothing is reported.
     */
    private static boolean writeEncryptedFile(SharedPreferences sp, String fileName) {
        if (sp == null || fileName == null || fileName.isEmpty()) return false;
        // Passes true as the third argument, where readEncryptedFile passes false for the same
        // name and suffix. A null result ends the export with false before any stream is opened.
        File f = DisplayUtils.getStorageFile(fileName + ResBaseAPI.V("dLqGH_RZBB"), "", true, false);
        BufferedWriter wr = null;
        if (f == null) return false;
        boolean isSuccess = false;
        try {
            // readEncryptedFile builds the same IV and key from the same sources. A file written
            // here can be read back only while both stay byte-for-byte identical, including the
            // platform default charset used by getBytes.
            IvParameterSpec ivP = new IvParameterSpec(ResBaseAPI.V("5rW=7qyrW5").getBytes());
            SecretKeySpec sKey = new SecretKeySpec(ResBaseAPI.V("Vm-mb6cN").getBytes(), ResBaseAPI.V("QJzxKqp?uAZ"));
            AesHexCipher cipher = new AesHexCipher(ivP,sKey);
            // All records are gathered into one string so the whole store is encrypted in a single
            // call and written as a single line.
            String finalText = "";
            wr  = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "utf-8"));
            // getAll returns the entries as currently held by the store, so values already
            // committed by saveAll are included.
            Map<String, ?> allPrefs = sp.getAll();
            // This separator joins the three parts of each record. readEncryptedFile must split on
            // the same value, and a key or string value that contains it will not parse back into
            // the same three parts.
            String separator = ResBaseAPI.V("AC5DNuYcr");
            // Each record is key, separator, type tag, separator, value and a newline. The tag is
            // the lowercase simple class name of the stored value, so an Integer 7 under key k
            // gives k, sep, "integer", sep, "7". readEncryptedFile compares the tag with its own
            // five type names.
            for (Map.Entry<String, ?> a : allPrefs.entrySet()) {
                String key = a.getKey();
                // Null or empty keys and one fixed key are left out of the export entirely, so an
                // import never restores that key.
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

            // Encrypts the whole text, hex-encodes the bytes and writes them as the file's only
            // line. readEncryptedFile reads back just that first line.
            wr.write(AesHexCipher.toHex(cipher.encrypt(finalText)));
            wr.newLine();
            // Success is recorded only after the write returns. A later failure while closing the
            // writer is swallowed and does not change the true result.
            isSuccess = true;
        } catch (Exception ex) {
        } finally {
            try {
                // Closing in finally releases the file even when encryption or writing threw. The
                // close also flushes the buffered line to the file.
                if (wr != null) wr.close();
            } catch (Exception ex) {
            }
        }
        return isSuccess;
    }

    /**
     * Restores the records written by writeEncryptedFile into sp. It decrypts the file's first
     * line, splits it into lines, stores each record with the put method named by its type tag and
     * commits once at the end. Any exception, such as a bad number or a line with a single
     * separator, abandons the import before the commit, so sp keeps its previous contents.
     */
    @SuppressLint("CommitPrefEdits")
    private static void readEncryptedFile(SharedPreferences sp, String fileName) {
        if (sp == null || fileName == null || fileName.isEmpty()) return;
        // The file must already exist as a regular file, otherwise the method returns without
        // touching sp. Unlike the export, the third argument here is false.
        File f = DisplayUtils.getStorageFile(fileName + ResBaseAPI.V("dLqGH_RZBB"), "", false, false);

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
            // Only the first line is read, which matches the single line writeEncryptedFile
            // produces.
            temp = br.readLine();
            String data = new String(cipher.decrypt(temp));

            // Records are separated by newlines. split drops the trailing empty string after the
            // final newline, so the last record is not followed by an empty entry.
            result = data.split("\n");
            SharedPreferences.Editor Sf = sp.edit();

            // The editor is created once and collects every restored value. Nothing reaches the
            // store until the commit after the loop.
            if (Sf == null || result == null) return;

            // Type names that each record's tag is compared with. A record whose tag matches none
            // of the five is skipped without error.
            String typeString = ResBaseAPI.V("KBFk)8piYw");
            String typeInt = ResBaseAPI.V("P?KoF3y((E");
            String typeFloat = ResBaseAPI.V("QAua7UVz16O");
            String typeBoolean = ResBaseAPI.V("!nVWxgMfx");
            String typeLong = ResBaseAPI.V("e%8IWRgVdc");
            String separator = ResBaseAPI.V("AC5DNuYcr");

            for (String value : result) {
                String[] prefValue = null;
                // Empty lines and lines without the separator produce no record and are skipped.
                if (value == null || value.isEmpty() || !value.contains(separator)) {
                     prefValue = null;
                 } else {
                    // line format: key, type and value joined by the separator
                    String substring = "";
                    int index = -1;
                    prefValue = new String[3];
                    // Trimming removes whitespace at both ends of the line. Leading spaces of a
                    // key and trailing spaces of a string value therefore do not survive the round
                    // trip.
                    prefValue[0] = value.trim();
                    // The key is the text before the first separator. The remainder starts one
                    // character after the position where that separator begins, and it is cut
                    // again at its next separator into the type tag and the value.
                    index = prefValue[0].indexOf(separator);
                    substring = prefValue[0].substring(index + 1);
                    prefValue[0] = prefValue[0].substring(0, index);
                    // If the remainder holds no further separator, indexOf returns -1 and
                    // substring(0, -1) throws, which ends the whole import through the outer
                    // catch.
                    index = substring.indexOf(separator);
                    prefValue[1] = substring.substring(0, index);
                    prefValue[2] = substring.substring(index + 1);
                }
                if (prefValue != null && prefValue.length == 3) {
                    // Only the first separator in the remainder splits tag from value, so a string
                    // value may itself contain the separator.
                    if (typeString.equals(prefValue[1])) {
                        Sf.putString(prefValue[0], prefValue[2]);
                    } else if (typeInt.equals(prefValue[1])) {
                        // Integer.valueOf throws NumberFormatException for text that is not a
                        // valid int, for example a number beyond int range, and that abandons the
                        // import. The float, boolean and long branches parse the same way;
                        // Boolean.valueOf never throws and yields false for anything other than
                        // "true" in any case.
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
            // commit writes synchronously, and this is the only point at which the restored values
            // reach the store.
            Sf.commit();
        } catch (Exception ex) {
        } finally {
            try {
                if (br != null) br.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Marks the store as initialized and returns the result of Bootstrap.verify().
     * Bootstrap.verify() runs on every call, not only the first.
     */
    static boolean ensureReady() {
        if (!initialized) {
            boolean readyFlag = AppConfig.readyFlag;
        }
        initialized = true;
        return Bootstrap.verify();
    }
    /**
     * Writes each setting field into prefs and the shortcut slots into shortcutPrefs, then commits
     * both stores; with exportBackup set it also writes both encrypted backup files. Returns true
     * when both commits succeed, even if the export fails, and false otherwise. It reads
     * backgroundSpenPoller.primaryApps, secondaryApps, quickShortcuts and AppList.menuItems
     * without null checks, so those lists must already exist, which loadAll ensures.
     */
    static boolean saveAll(Context ctx, boolean exportBackup) {
        synchronized (mSyncObj) {
            // Opens both stores if needed. Every put below goes to the prefs editor until the
            // shortcut section switches to shortcutPrefs.
            initPrefs(ctx);

            SharedPreferences.Editor ed = prefs.edit();

            // lv is reused for each key. Each key string must equal the one loadAll reads for the
            // same field, or that field silently loads its default after a restart.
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

            lv = ResBaseAPI.V("gMv#8HBEne");
            ed.putBoolean(lv, autoStart);

            lv = ResBaseAPI.V("RX(DMg%m");
            // Stores the int value of the active render mode. loadAll maps it back with
            // RenderMode.fromValue and uses 2 when the key is absent.
            ed.putInt(lv, renderModeActive.value);

            lv = ResBaseAPI.V("d_!odqDAf");
            ed.putInt(lv, timeoutMs);

            lv = ResBaseAPI.V("h,JRt2:zY");
            // Written as a long. A key must be read back with the getter of the type it was
            // written with, because SharedPreferences getters throw ClassCastException on a type
            // mismatch.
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

            // alpha is the one value whose read in loadAll catches ClassCastException and falls
            // back to 1f; every other read expects the exact type written here.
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
            // appPathId may be null. putString with a null value removes the key, so loadAll then
            // gets its null default back.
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
            // The same null rule applies to ocrDirPath: a null value removes the key rather than
            // storing a string.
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
            // ocrLanguages also starts null, so its key is removed rather than written until a
            // language string is assigned.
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
            // With no selection an empty string is stored. loadAll treats an empty value, or one
            // without the separator, as no selection.
            if (selectedShortcut == null)
                ed.putString(lv, "");
            else {
                StringBuilder sb = new StringBuilder();
                sb.append(selectedShortcut.mName);
                // This separator must match the one loadAll splits on. A name that contains it
                // splits into more than two parts on load, and the selection is then dropped.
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

            lv = ResBaseAPI.V("S38=:RM)");
            ed.putBoolean(lv, spenPollingEnabled);

            lv = ResBaseAPI.V("mGcUwM!zol2!");
            ed.putBoolean(lv, firstSpenOption);

            lv = ResBaseAPI.V("6i*BtKA*7");
            ed.putBoolean(lv, secondSpenOption);

            lv = ResBaseAPI.V("EppbEyG.J");
            ed.putBoolean(lv, thirdSpenOption);

            lv = ResBaseAPI.V("Q:H#i2L;");
            ed.putBoolean(lv, fourthSpenOption);

            lv = ResBaseAPI.V("fUkC:#2C");
            ed.putBoolean(lv, fifthSpenOption);

            lv = ResBaseAPI.V("g?:m6boV)g");
            ed.putBoolean(lv, sixthSpenOption);

            lv = ResBaseAPI.V("CkY(c(6?vv2");
            ed.putBoolean(lv, seventhSpenOption);

            lv = ResBaseAPI.V("e000#xwJ");
            ed.putBoolean(lv, eighthSpenOption);

            lv = ResBaseAPI.V("uw-d!1VP_");
            ed.putBoolean(lv, ninthSpenOption);

            lv = ResBaseAPI.V("C?6m84VWof");
            ed.putBoolean(lv, tenthSpenOption);

            lv = ResBaseAPI.V("1fX;Q*RkvRS");
            ed.putBoolean(lv, eleventhSpenOption);

            lv = ResBaseAPI.V("H_5dQ)iiIoRE");
            ed.putBoolean(lv, twelfthSpenOption);

            lv = ResBaseAPI.V("rX*0RS,=");
            ed.putBoolean(lv, thirteenthSpenOption);

            lv = ResBaseAPI.V("LqJXArzP:J");
            ed.putBoolean(lv, fourteenthSpenOption);

            lv = ResBaseAPI.V("B-(izW*6hBoi");
            ed.putBoolean(lv, fifteenthSpenOption);

            lv = ResBaseAPI.V("C,,qh,aY");
            ed.putBoolean(lv, sixteenthSpenOption);

            lv = ResBaseAPI.V("lkEJ0=n:42FsZ");
            ed.putBoolean(lv, seventeenthSpenOption);

            lv = ResBaseAPI.V("FQIs*RQyciD");
            ed.putString(lv, spenDeviceName);

            lv = ResBaseAPI.V("1qiYc2,2h?");
            ed.putBoolean(lv, touchscreenControlAvailable);

            lv = ResBaseAPI.V("alarma");
            ed.putString(lv, alarmSoundUri);

            lv = ResBaseAPI.V("M7j:E8fV9csev");
            ed.putString(lv, alarmSoundTitle);

            lv = ResBaseAPI.V("zl!lg7Z_-c");
            ed.putInt(lv, alarmSoundRepeat);

            lv = ResBaseAPI.V("4O?Y0-bbb?x");
            ed.putString(lv, secondAlarmSoundUri);

            lv = ResBaseAPI.V("mG56xKcb.M:_");
            ed.putString(lv, secondAlarmSoundTitle);

            lv = ResBaseAPI.V("4WuQ=S)9#D");
            ed.putInt(lv, secondAlarmSoundRepeat);

            lv = ResBaseAPI.V("9zF)g52(:");
            ed.putBoolean(lv, deviceAEnabled);

            lv = ResBaseAPI.V("W0bw1h9fa2#");
            ed.putString(lv, deviceAName);

            lv = ResBaseAPI.V("bO8mhk;uqOTZ");
            ed.putBoolean(lv, deviceAExtraOption);

            lv = ResBaseAPI.V("9?K_WOycA");
            ed.putBoolean(lv, deviceAExtraOptionSet);

            lv = ResBaseAPI.V("x)Stq8Y0l");
            ed.putBoolean(lv, deviceBEnabled);

            lv = ResBaseAPI.V("g:ZLb(Z8h!Z9");
            ed.putString(lv, deviceBName);

            lv = ResBaseAPI.V("9adMsnA*tG");
            ed.putBoolean(lv, combinedDevicesOption);

            lv = ResBaseAPI.V("UsHFb9Jw;p");
            ed.putBoolean(lv, devicesExtraOption);

            lv = ResBaseAPI.V("PAK*H1JjXhe");
            ed.putBoolean(lv, popupEnabled);

            lv = ResBaseAPI.V("VrahuZ,ko?15");
            ed.putBoolean(lv, popupDraggable);

            lv = ResBaseAPI.V("tr6=r(RVOs0");
            ed.putBoolean(lv, quickMenuFeedback);

            lv = ResBaseAPI.V("e5PN#HMu?5d=");
            ed.putBoolean(lv, quickMenuCloseOnAction);

            lv = ResBaseAPI.V("mPKX;pAii");
            ed.putBoolean(lv, quickMenuAutoClose);

            lv = ResBaseAPI.V("3JjBeOwy?7foz");
            ed.putBoolean(lv, compactAppChooser);

            lv = ResBaseAPI.V("z)OiG2-8DEh");
            ed.putFloat(lv, cursorSize);

            lv = ResBaseAPI.V("u,F5tlYeSY*JB");
            ed.putInt(lv, cursorColor);

            lv = ResBaseAPI.V("l:35l,L6mL");
            ed.putBoolean(lv, cursorOverlayOption);

            lv = ResBaseAPI.V("Rb2yK9!Yu");
            ed.putBoolean(lv, cursorExtraEnabled);

            lv = ResBaseAPI.V("Lu69CI8Ip)b=");
            ed.putInt(lv, touchRadius);

            lv = ResBaseAPI.V("o_4Gz,Bc!");
            ed.putInt(lv, gesturePathEffect);

            lv = ResBaseAPI.V("Tnq*I-hB");
            ed.putInt(lv, gestureTimeout);

            lv = ResBaseAPI.V("J4PGdM?=");
            ed.putBoolean(lv, gestureFeedback);

            lv = ResBaseAPI.V("oC0U3i(rL45O");
            ed.putBoolean(lv, gestureHintsHidden);

            lv = ResBaseAPI.V("q;bS2X-gm3K.f");
            ed.putBoolean(lv, actionCenterEnabled);

            lv = ResBaseAPI.V("UcolVZ=oS2)nb");
            ed.putBoolean(lv, screenshotAutoRotation);

            lv = ResBaseAPI.V("9LOd,a2.");
            ed.putInt(lv, rotation0Adjustment);

            lv = ResBaseAPI.V("29=b.)FAx4");
            ed.putInt(lv, rotation90Adjustment);

            lv = ResBaseAPI.V("p#d)dmCG.");
            ed.putInt(lv, rotation180Adjustment);

            lv = ResBaseAPI.V("DlbNk(eo8S");
            ed.putInt(lv, rotation270Adjustment);

            lv = ResBaseAPI.V("HIQF=*jf)");
            ed.putBoolean(lv, screenshotConfirm);

            lv = ResBaseAPI.V("cNZj!x6CG,S_");
            ed.putBoolean(lv, imeSwitchEnabled);

            lv = ResBaseAPI.V("c4Y0b?:;S");
            ed.putString(lv, primaryInputMethod);

            lv = ResBaseAPI.V("Wi3lmWVGv)g");
            ed.putString(lv, secondaryInputMethod);

            lv = ResBaseAPI.V("r14HV!(r");
            ed.putBoolean(lv, openPopupOnSpenRemoved);

            lv = ResBaseAPI.V("7j3Wftc.sF");
            ed.putBoolean(lv, popupOnSpenRemovedOption);

            lv = ResBaseAPI.V("vJshRmgoQ0*Rd");
            ed.putInt(lv, multiDeviceMode);

            lv = ResBaseAPI.V("VJA_4CH!q");
            ed.putBoolean(lv, extraDetectionEnabled);

            lv = ResBaseAPI.V("mBhr?4lNT!D");
            ed.putBoolean(lv, blackMemoOnLockscreen);

            lv = ResBaseAPI.V("Ft6?YmL9OZ");
            ed.putBoolean(lv, blackMemoOption);

            lv = ResBaseAPI.V("sJvbiwVeq(FCZ");
            ed.putBoolean(lv, disabledByAppEnabled);

            lv = ResBaseAPI.V("Hd9ZNl:wEJV");
            ed.putBoolean(lv, gesturesDisabledByApp);

            lv = ResBaseAPI.V("Y,TIimAo)Y");
            ed.putInt(lv, appCheckInterval);

            lv = ResBaseAPI.V("Fm:m54Azb:BEo");
            ed.putBoolean(lv, clipboardManagerEnabled);

            lv = ResBaseAPI.V("3_9!7xZ0G5)");
            ed.putInt(lv, clipboardMaxChars);

            lv = ResBaseAPI.V("RiMwz;O-G");
            ed.putBoolean(lv, ocrEnabled);

            lv = ResBaseAPI.V("VNc!#tWKIPJv");
            ed.putInt(lv, ocrDetectedTextAction);

            lv = ResBaseAPI.V("7Y!yvEJ:9");
            ed.putInt(lv, ocrTimeout);

            lv = ResBaseAPI.V("ElfG#ucqY!zSV");
            ed.putBoolean(lv, magnifierEnabled);

            lv = ResBaseAPI.V("UW8Io70Q47o-A");
            ed.putInt(lv, magnifierSizePercent);

            lv = ResBaseAPI.V("NFkl!o-XB");
            ed.putInt(lv, magnifierFilter);

            lv = ResBaseAPI.V("kQ2.BEzF7Fn*7");
            ed.putInt(lv, magnifierZoomSteps);

            lv = ResBaseAPI.V("yVsyW7*h");
            ed.putBoolean(lv, translatorEnabled);

            lv = ResBaseAPI.V("DQZYy;;EEk");
            ed.putBoolean(lv, translatorInClipboard);

            lv = ResBaseAPI.V("5cVI)QXWb");
            ed.putInt(lv, translatorWindowPosition);

            lv = ResBaseAPI.V("FxP_Q,T7r3T");
            ed.putBoolean(lv, aspectOption);

            lv = ResBaseAPI.V("X#I#dpTq1!Gu");
            ed.putInt(lv, aspectPrimaryColor);

            lv = ResBaseAPI.V("MUZDKr;3");
            ed.putInt(lv, aspectSecondaryColor);

            lv = ResBaseAPI.V("cTU-ZMX38?DMX");
            ed.putInt(lv, aspectTertiaryColor);

            lv = ResBaseAPI.V("vQb;9.Dk*Q");
            ed.putInt(lv, aspectPadding);

            lv = ResBaseAPI.V("jO.Ds(tJ");
            ed.putInt(lv, dateFormat);

            lv = ResBaseAPI.V("gf_L;zHKAFp");
            ed.putInt(lv, timeFormat);

            lv = ResBaseAPI.V("lrUE##,8gG");
            ed.putBoolean(lv, hideIfFullscreen);

            lv = ResBaseAPI.V("uVoBmn1eP.9K");
            ed.putString(lv, lastSaveFolder);

            lv = ResBaseAPI.V("Oogc*;*9dFO");
            ed.putBoolean(lv, saveEventEnabled);

            lv = ResBaseAPI.V("GLjoqDjaLS,MY");
            ed.putBoolean(lv, editorOptionChecked);

            // Builds the comma list of primary app targets that loadAll resolves back into
            // MenuItem2 entries through the package manager.
            StringBuilder csv = new StringBuilder();
            if (backgroundSpenPoller.primaryApps.size() > 0) {
                for (AppList.MenuItem2 mi : backgroundSpenPoller.primaryApps) {
                    csv.append(mi.target).append(",");
                }
            }
            // Each target is followed by a comma, so two apps give "p1,p2,". String.split in
            // loadAll drops the trailing empty piece, and blank pieces are skipped there as well.
            activeAppsCsv = csv.toString();
            lv = ResBaseAPI.V("jQmkC?9JbS");
            ed.putString(lv, activeAppsCsv);
            csv = new StringBuilder();
            // Same format as the primary list. Its entries are restored into
            // backgroundSpenPoller.secondaryApps.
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

            // Shortcut slots go into the second store through their own editor, which is committed
            // separately below.
            SharedPreferences.Editor eds = shortcutPrefs.edit();
            if (AppList.menuItems.size() > 0) {
                // Slots are numbered from 1 and written in list order. loadAll reads slots 1 to 8
                // for the menu and 1 to 5 for the quick shortcuts, so items beyond those counts
                // are written but never read back.
                int count = 1;
                for (AppList.MenuItem2 mi : AppList.menuItems) {
                    lv = ResBaseAPI.V("c(eiwC)#z");
                    // The display name goes under the key built from this format and the target
                    // under the other format. loadAll reads the name key into its local named
                    // target and the target key into its local named title.
                    eds.putString(String.format(lv, count), mi.mName);

                    // numeric targets below 5 are replaced by 50
                    int value = 50;
                    // Numeric targets below 5 are rewritten both in the saved value and in the
                    // live item. For example, "3" becomes "50", and the item's icon becomes the
                    // tool icon for 50, grayscaled when useCustomIcon is set. "12" or a package
                    // name stays unchanged. A digit string beyond int range makes Integer.valueOf
                    // throw out of saveAll, which releases the lock.
                    String lTarget = mi.target;
                    if (lTarget != null && !lTarget.isEmpty() && TextUtils.isDigitsOnly(lTarget)
                            && Integer.valueOf(lTarget) < 5) {
                        lTarget = String.valueOf(value);
                        mi.target = String.valueOf(value);
                        // The icon is looked up from the resource id that DisplayUtils.getToolIcon
                        // returns for the replacement value, using the caller's context.
                        Drawable lDrawable = ctx.getResources().getDrawable(DisplayUtils.getToolIcon(value));
                        mi.icon = useCustomIcon ? DisplayUtils.applyGrayscale(lDrawable) : lDrawable;
                    }
                    lv = ResBaseAPI.V("1Zt-2csu9_");
                    eds.putString(String.format(lv, count), lTarget);
                    count++;
                }
            }
            // Quick shortcuts follow the same rewrite rule. Their name and target keys come from a
            // second pair of formats that loadAll reads back the same way, with the target key
            // going into its title local.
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

            // Because of &&, shortcutPrefs is not committed when the prefs commit fails. commit
            // returns false when writing the store to disk fails.
            if (ed.commit() && eds.commit()) {
                if (exportBackup) {
                    // The single | evaluates both calls, so the shortcut store is exported even
                    // when the general store's export fails. One toast covers a failure of either.
                    if (!writeEncryptedFile(prefs, ResBaseAPI.V("P:RNOAQjboM"))
                            | !writeEncryptedFile(shortcutPrefs, ResBaseAPI.V("Ng#o1X!fH")))
                        backgroundSpenPoller.showToast(ctx.getString(R.string.settings_errorSave), 0);
                }
                // Reaching here means both commits succeeded. A failed backup export is reported
                // only through the toast, not through the return value.
                return true;
            }
            // A failed commit shows a toast only when an export was requested. Silent saves, such
            // as the one loadAll makes, report failure only through the false return.
            if (exportBackup) {
                backgroundSpenPoller.showToast(ctx.getString(R.string.settings_errorSave), 0);
            }
            return false;
        }
    }

    /**
     * Opens both private stores on first use; later calls return true without reopening them. Both
     * are created together only when both fields are null. It returns false only when
     * getSharedPreferences gives null for either store.
     */
    private static boolean initPrefs(Context ctx) {
        if (prefs == null) {
            if (shortcutPrefs == null) {
                prefs = ctx.getSharedPreferences(ResBaseAPI.V("ZXPp!LcQN0"), Context.MODE_PRIVATE);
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

    /**
     * Fills each setting field from prefs, using a per-field default when a key is absent, after
     * first importing backup files if the marker key is missing. It then rebuilds the selected
     * shortcut and the two app lists, builds the menu and quick shortcut lists if they are null,
     * checks the cursor image, schedules the update check and resolves the OCR data folder. Holds
     * mSyncObj throughout and returns true whenever it completes.
     */
    static boolean loadAll(Context ctx) {
        synchronized (mSyncObj) {
            // Later used to read activities and icons for the selected shortcut and to check that
            // activity shortcuts still exist.
            PackageManager pm = ctx.getPackageManager();
            initPrefs(ctx);

            String lv = null;
            int lvi = -1;

            // Read before migrateIfNeeded, so this one field reflects the store before any import.
            // Every read after the migration sees the imported values.
            lv = ResBaseAPI.V("Oyojw7-sSJ7");
            lastValue = prefs.getString(lv, "-1");

            // Must run before the field reads below, so that values restored from a backup are the
            // ones loaded into the fields.
            migrateIfNeeded(ctx);

            lv = ResBaseAPI.V("VocyYnrbh?W");
            savedMode = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("pus19Lp;z");
            showOverlay = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("-epWVmYhf");
            keepAlive = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("gMv#8HBEne");
            autoStart = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("d_!odqDAf");
            timeoutMs = prefs.getInt(lv, 10_000);

            lv = ResBaseAPI.V("BzjgXhKD90");
            lastId = prefs.getInt(lv, -1);

            lv = ResBaseAPI.V("RaAdlQL=Y");
            debugMode = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("T8;YEO-*");
            enableSound = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("h,JRt2:zY");
            nextCheckTime = prefs.getLong(lv, 0L);

            lv = ResBaseAPI.V("RX(DMg%m");
            // Both render mode fields receive the same mapped value; 2 is used when the key is
            // absent.
            renderModeActive = renderModeConfig = AppConfig.RenderMode.fromValue(prefs.getInt(lv, 2));
            lv = ResBaseAPI.V("5k!-8ca2xm_?,");
            // A stored value of 0 or less, including the -1 default, keeps the current windowId
            // instead of overwriting it.
            lvi = prefs.getInt(lv, -1);
            if (lvi > 0) {
                windowId = lvi;
            }
            lv = ResBaseAPI.V("mVU6gne676");
            scaleFactor = prefs.getFloat(lv, 1f);

            lv = ResBaseAPI.V("uwZxi1)e7");
            vibrate = prefs.getBoolean(lv, true);

            // getFloat throws ClassCastException when the key holds another type. In that case the
            // field falls back to 1f instead of aborting the load.
            try {
                lv = ResBaseAPI.V("VdPI_;fBd*Rs");
                alpha = prefs.getFloat(lv, 1f);
            } catch (ClassCastException ex) {
                alpha = 1f;
            }
            lv = ResBaseAPI.V("ZYr%6-;9N");
            angleA = prefs.getInt(lv, 180);

            lv = ResBaseAPI.V("y*m5WB%8");
            angleB = prefs.getInt(lv, 180);

            lv = ResBaseAPI.V("VWjugIvHAL");
            appPackage = prefs.getString(lv, "");

            lv = ResBaseAPI.V("cxrYw3T:S.d");
            lastPage = prefs.getInt(lv, -1);

            lv = ResBaseAPI.V("DJ%h*T9CD");
            lockToPortrait = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("N-_IaX0W(");
            fontSize = prefs.getInt(lv, 35);

            lv = ResBaseAPI.V("WRB4yVATJ");
            showAppLabels = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("hmSmGtZ,pbo");
            hoverPreview = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("Lw;aL3E#PQz");
            penDetachAction = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("uCh7kbZ9");
            penAttachAction = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("et;RRBxZI");
            buttonClickAction = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("vwX41UEO");
            doubleClickAction = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("mAW92)cM7C");
            longPressAction = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("3?L!JAP%jv");
            airViewEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("*wszk8=oE.8");
            showSpeedMeter = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("Ch9O:iEY(dX");
            audioTrigger = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("Mm_TTFR,D");
            floatingButton = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("VoViO8dCU");
            darkTheme = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("5rWPznSEA");
            swipeLeftGesture = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("RH3K7Ha,S");
            swipeRightGesture = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("UMBLQVTr4");
            swipeUpGesture = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("HS;oEgk1523");
            swipeDownGesture = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("KLAHM:w:7");
            clipboardCopy = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("A*NI2b5D6*R");
            hideMeter = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("EM_Gsg_9HLe");
            silentMode = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("a!Ak4Wo:_");
            clickAction = prefs.getString(lv, "-1");

            lv = ResBaseAPI.V("hSCV1VOBheJ");
            longClickAction = prefs.getString(lv, "-1");

            lv = ResBaseAPI.V("zU*99UhmV");
            saveToGallery = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("n,2ntgLB");
            rawSensorLog = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("sn(BJI3D");
            hideSpeed = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("P463XuO");
            holdDelayMs = prefs.getInt(lv, 2500);

            lv = ResBaseAPI.V("kaTWZcq6t");
            minSpeed = prefs.getInt(lv, 25);

            lv = ResBaseAPI.V("AUpD_civ__");
            scaleX = prefs.getFloat(lv, 1f);

            lv = ResBaseAPI.V("bKESyhYL8");
            offsetX = prefs.getFloat(lv, 0f);

            lv = ResBaseAPI.V("GY(q?TGB-");
            sampleCount = prefs.getInt(lv, 20);

            lv = ResBaseAPI.V("4E:pj4LgM");
            useCustomIcon = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("F#=aK9_zm");
            touchThreshold = prefs.getFloat(lv, 0.40f);

            lv = ResBaseAPI.V("A09ZIf!rm");
            prefixText = prefs.getString(lv, "");

            lv = ResBaseAPI.V("m2hnre4*S");
            suffixText = prefs.getString(lv, "");

            lv = ResBaseAPI.V("Cpsi7H!_Aj");
            opacityLevel = prefs.getInt(lv, 10);

            lv = ResBaseAPI.V("CU%K-FOIAW");
            headerText = prefs.getString(lv, "");

            lv = ResBaseAPI.V("dWfF9p0i");
            footerText = prefs.getString(lv, "");

            lv = ResBaseAPI.V("GuleNHhmZa");
            gridSize = prefs.getInt(lv, 10);

            lv = ResBaseAPI.V("FtRaD9JLI0");
            backgroundColor = prefs.getInt(lv, 0xFF444444);

            lv = ResBaseAPI.V("zg.McTX1%");
            zoomFactor = prefs.getFloat(lv, 1.20f);
            lv = ResBaseAPI.V("T=-szy,5RJ0");

            maxZoom = prefs.getFloat(lv, 4.0f);
            lv = ResBaseAPI.V("Nvgo)VK,S*T");

            cursorMode = prefs.getInt(lv, 1);
            lv = ResBaseAPI.V("#Ws63rIYe");

            maskBits = prefs.getInt(lv, 1023);
            lv = ResBaseAPI.V("47kS(rLD2X");

            allowTilt = prefs.getBoolean(lv, true);
            lv = ResBaseAPI.V("y%dg-dcK=");

            pixelRatio = prefs.getFloat(lv, 2.60f);

            lv = ResBaseAPI.V("FLSI-MQeG");
            posA = prefs.getInt(lv, -1);

            lv = ResBaseAPI.V("woHZ#kluX");
            posB = prefs.getInt(lv, -1);
            lv = ResBaseAPI.V("7yKatCwQv");
            wasEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("yVok5avOSoy");

            showCursor = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("bRw8ttjnx");
            cursorTrail = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("GZ11r1Azf");
            cursorImageUri = prefs.getString(lv, "");

            lv = ResBaseAPI.V("Z5eN(a8xN");
            cursorScale = prefs.getFloat(lv, 1.0f);

            lv = ResBaseAPI.V("0BwgXYksx");
            cursorOffsetX = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("Rgd#kSh!");
            cursorOffsetY = prefs.getInt(lv, 0);
            lv = ResBaseAPI.V("KH36QV)qr(");
            alphaLevel = prefs.getInt(lv, 100);

            lv = ResBaseAPI.V("KW3shc8:BSG");
            strokeWidth = prefs.getFloat(lv, 4f);

            lv = ResBaseAPI.V("zm58OvIfwx");
            trailColor = prefs.getInt(lv, 0xFFCCCCCC);

            lv = ResBaseAPI.V("B=hxOU63s");
            highlightColor = prefs.getInt(lv, 0xFF0000FF);

            lv = ResBaseAPI.V("WH,!fd=.");
            textSize = prefs.getFloat(lv, 10f);

            lv = ResBaseAPI.V("E-3FYj0xe");
            strokeWidthAlt = prefs.getFloat(lv, 2f);

            lv = ResBaseAPI.V("MMw?*.OKp;");
            captureTimeoutMs = prefs.getInt(lv, 1200);

            lv = ResBaseAPI.V("y!5u0c_av");
            clickTimeoutMs = prefs.getInt(lv, 300);

            lv = ResBaseAPI.V("L#IwKAdv8r");
            doubleClickTimeoutMs = prefs.getInt(lv, 333);

            lv = ResBaseAPI.V("eZ5CYeD2");
            rotationAngle = prefs.getInt(lv, 270);

            lv = ResBaseAPI.V("8KE2OYe%Xsz");
            showPreview = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("mslXye2ho");
            secondaryAppsCsv = prefs.getString(lv, "");

            lv = ResBaseAPI.V("BBxD8E3X)");
            hoverSensitivity = prefs.getInt(lv, 1);

            lv = ResBaseAPI.V("0?O!,W_lp5o");
            activityTracking = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("pc7G*iSBy%n");
            imagePath = prefs.getString(lv, "");

            lv = ResBaseAPI.V("8QrjGzZTA");
            textValue = prefs.getString(lv, "");

            lv = ResBaseAPI.V("q9t0s4VLR");
            textPosition = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("e;f,-jcqB");
            dimAlpha = prefs.getFloat(lv, 0.85f);

            lv = ResBaseAPI.V("kA,BlTOHx");
            iconScale = prefs.getFloat(lv, 1.0f);

            lv = ResBaseAPI.V("UgaSWpJC-");
            hoverDelay = prefs.getInt(lv, 15);

            lv = ResBaseAPI.V("tmJtBSg5g");
            hoverFeedback = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("?dhu?Iot(");
            bufferSize = prefs.getInt(lv, 32_768);

            lv = ResBaseAPI.V(";MK?!6o3J");
            silentCapture = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("QvLUkiO*Z");
            captureFolder = prefs.getString(lv, "");

            lv = ResBaseAPI.V("G01Y.vSb5E");
            autoCapture = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("X;2oNYfK");
            capturePreview = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("HEC8XWM5n8-%Y");
            statsCaptures = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("cy=uY#zud3QhO");
            statsOcrRuns = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("9BeDs4dwvE;");
            statsShortcuts = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("GP*-AF#f6b");
            statsGestures = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("SprO9Ij");
            captureSound = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("(0#f%dv%L");
            menuScale = prefs.getFloat(lv, 1.0f);

            lv = ResBaseAPI.V("ezsSA%atM");
            selectedShortcutMissing = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("JSNI?5SJGlLi");
            shortcutCount = prefs.getInt(lv, 6);

            lv = ResBaseAPI.V("r*J)sf6WK");
            modeIndex = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("IeOOCkD(I%");
            hideStatusIcon = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("D.e0k%Qu-*;m");
            useDefaults = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("4)=84CP5gW?ed");
            bubbleAnimations = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("ncPTbIBc");
            pollDelayMs = prefs.getInt(lv, 20);

            lv = ResBaseAPI.V(")Fi!m5wLG");
            pasteAfterCapture = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("Ysn?6AjX_b");
            compressImages = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("M!.EKO4Qe");
            maxBytes = prefs.getInt(lv, 1_050_000);

            lv = ResBaseAPI.V("LLioAxWk");
            useMediaProjection = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("hUH8sk0A3UA");
            captureIntervalMs = prefs.getInt(lv, 4000);

            lv = ResBaseAPI.V("9O7C*DR;53");
            captureDelayMs = prefs.getInt(lv, 150);

            lv = ResBaseAPI.V("DJ#*Ai5b(S");
            // A null default keeps a missing folder distinguishable from an empty one. The value
            // is checked near the end of this method and replaced when the directory does not
            // exist.
            ocrDirPath = prefs.getString(lv, null);

            lv = ResBaseAPI.V("l3TUlHk?-");
            // appPathId also keeps null when its key is absent, matching the removal that a null
            // value causes in saveAll.
            appPathId = prefs.getString(lv, null);

            lv = ResBaseAPI.V("JHe;a,dv");
            ocrAutoDetect = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("Tl3Be7G6i");
            screenshotMethod = prefs.getInt(lv, 1);

            lv = ResBaseAPI.V("4-H_*Uc:xpFc");
            ocrCopyText = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("opGSWNTLQKI.:H");
            ocrZoom = prefs.getFloat(lv, 1.2f);

            lv = ResBaseAPI.V("3TcW_M1?Qzs3!");
            ocrMaxZoom = prefs.getFloat(lv, 4.0f);

            lv = ResBaseAPI.V(")Fv)pfFgXfp6z");
            ocrOffset = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("y1RHF9!U2NX)TUP");
            ocrThreshold = prefs.getInt(lv, 33);

            lv = ResBaseAPI.V("H5sXqVcHz%");
            ocrShowResult = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("n,fyIKZ");
            // ocrLanguages stays null when its key is absent, matching the removal that a null
            // value causes in saveAll.
            ocrLanguages = prefs.getString(lv, null);

            lv = ResBaseAPI.V("N4q3Zf#pHis");
            ocrEnhance = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("#SfPmtM();-");
            ocrEngineMode = prefs.getInt(lv, 1);

            lv = ResBaseAPI.V(",COB1hy),C");
            ocrUseDictionary = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("_v#513KY)");
            ocrKeepImage = prefs.getBoolean(lv, true);


            lv = ResBaseAPI.V("2H!1.S#0");
            ocrTrimLines = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("=qAgg!1LOPJ");
            ocrRegionX = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("ud*Laq*s:");
            ocrRegionY = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("!1NXPCVnNQ6");
            ocrRegionWidth = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("cgMv7SSVZ");
            retryCount = prefs.getInt(lv, 10);

            lv = ResBaseAPI.V(";vPeKtkIGhO");
            launchCount = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("7;UXzfx)-VH=G");
            ocrPageMode = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("G0rEsdIVFYQ");
            pointerAcceleration = prefs.getInt(lv, 2);

            lv = ResBaseAPI.V("H71_YHSOIr!");
            pointerSpeed = prefs.getFloat(lv, 1.25f);

            lv = ResBaseAPI.V("S38=:RM)");
            spenPollingEnabled = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("mGcUwM!zol2!");
            firstSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("6i*BtKA*7");
            secondSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("EppbEyG.J");
            thirdSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("Q:H#i2L;");
            fourthSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("fUkC:#2C");
            fifthSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("g?:m6boV)g");
            sixthSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("CkY(c(6?vv2");
            seventhSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("e000#xwJ");
            eighthSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("uw-d!1VP_");
            ninthSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("C?6m84VWof");
            tenthSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("1fX;Q*RkvRS");
            eleventhSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("H_5dQ)iiIoRE");
            twelfthSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("rX*0RS,=");
            thirteenthSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("LqJXArzP:J");
            fourteenthSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("B-(izW*6hBoi");
            fifteenthSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("C,,qh,aY");
            sixteenthSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("lkEJ0=n:42FsZ");
            seventeenthSpenOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("FQIs*RQyciD");
            spenDeviceName = prefs.getString(lv, "");

            lv = ResBaseAPI.V("1qiYc2,2h?");
            touchscreenControlAvailable = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("alarma");
            alarmSoundUri = prefs.getString(lv, "");

            lv = ResBaseAPI.V("M7j:E8fV9csev");
            alarmSoundTitle = prefs.getString(lv, "");

            lv = ResBaseAPI.V("zl!lg7Z_-c");
            alarmSoundRepeat = prefs.getInt(lv, 1);

            lv = ResBaseAPI.V("4O?Y0-bbb?x");
            secondAlarmSoundUri = prefs.getString(lv, "");

            lv = ResBaseAPI.V("mG56xKcb.M:_");
            secondAlarmSoundTitle = prefs.getString(lv, "");

            lv = ResBaseAPI.V("4WuQ=S)9#D");
            secondAlarmSoundRepeat = prefs.getInt(lv, 1);

            lv = ResBaseAPI.V("9zF)g52(:");
            deviceAEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("W0bw1h9fa2#");
            deviceAName = prefs.getString(lv, "");

            lv = ResBaseAPI.V("bO8mhk;uqOTZ");
            deviceAExtraOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("9?K_WOycA");
            deviceAExtraOptionSet = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("x)Stq8Y0l");
            deviceBEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("g:ZLb(Z8h!Z9");
            deviceBName = prefs.getString(lv, "");

            lv = ResBaseAPI.V("9adMsnA*tG");
            combinedDevicesOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("UsHFb9Jw;p");
            devicesExtraOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("PAK*H1JjXhe");
            popupEnabled = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("VrahuZ,ko?15");
            popupDraggable = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("tr6=r(RVOs0");
            quickMenuFeedback = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("e5PN#HMu?5d=");
            quickMenuCloseOnAction = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("mPKX;pAii");
            quickMenuAutoClose = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("3JjBeOwy?7foz");
            compactAppChooser = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("z)OiG2-8DEh");
            cursorSize = prefs.getFloat(lv, 2.5f);

            lv = ResBaseAPI.V("u,F5tlYeSY*JB");
            cursorColor = prefs.getInt(lv, 0xFFFFFFFF);

            lv = ResBaseAPI.V("l:35l,L6mL");
            cursorOverlayOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("Rb2yK9!Yu");
            cursorExtraEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("Lu69CI8Ip)b=");
            touchRadius = prefs.getInt(lv, 10);

            lv = ResBaseAPI.V("o_4Gz,Bc!");
            gesturePathEffect = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("Tnq*I-hB");
            gestureTimeout = prefs.getInt(lv, 2000);

            lv = ResBaseAPI.V("J4PGdM?=");
            gestureFeedback = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("oC0U3i(rL45O");
            gestureHintsHidden = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("q;bS2X-gm3K.f");
            actionCenterEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("UcolVZ=oS2)nb");
            screenshotAutoRotation = prefs.getBoolean(lv, true);

            lv = ResBaseAPI.V("9LOd,a2.");
            rotation0Adjustment = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("29=b.)FAx4");
            rotation90Adjustment = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("p#d)dmCG.");
            rotation180Adjustment = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("DlbNk(eo8S");
            rotation270Adjustment = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("HIQF=*jf)");
            screenshotConfirm = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("cNZj!x6CG,S_");
            imeSwitchEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("c4Y0b?:;S");
            primaryInputMethod = prefs.getString(lv, "");

            lv = ResBaseAPI.V("Wi3lmWVGv)g");
            secondaryInputMethod = prefs.getString(lv, "");

            lv = ResBaseAPI.V("r14HV!(r");
            openPopupOnSpenRemoved = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("7j3Wftc.sF");
            popupOnSpenRemovedOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("vJshRmgoQ0*Rd");
            multiDeviceMode = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("VJA_4CH!q");
            extraDetectionEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("mBhr?4lNT!D");
            blackMemoOnLockscreen = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("Ft6?YmL9OZ");
            blackMemoOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("sJvbiwVeq(FCZ");
            disabledByAppEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("Hd9ZNl:wEJV");
            gesturesDisabledByApp = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("Y,TIimAo)Y");
            appCheckInterval = prefs.getInt(lv, 10000);

            lv = ResBaseAPI.V("Fm:m54Azb:BEo");
            clipboardManagerEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("3_9!7xZ0G5)");
            clipboardMaxChars = prefs.getInt(lv, 500);

            lv = ResBaseAPI.V("RiMwz;O-G");
            ocrEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("VNc!#tWKIPJv");
            ocrDetectedTextAction = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("7Y!yvEJ:9");
            ocrTimeout = prefs.getInt(lv, 5000);

            lv = ResBaseAPI.V("ElfG#ucqY!zSV");
            magnifierEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("UW8Io70Q47o-A");
            magnifierSizePercent = prefs.getInt(lv, 25);

            lv = ResBaseAPI.V("NFkl!o-XB");
            magnifierFilter = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("kQ2.BEzF7Fn*7");
            magnifierZoomSteps = prefs.getInt(lv, 4);

            lv = ResBaseAPI.V("yVsyW7*h");
            translatorEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("DQZYy;;EEk");
            translatorInClipboard = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("5cVI)QXWb");
            translatorWindowPosition = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("FxP_Q,T7r3T");
            aspectOption = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("X#I#dpTq1!Gu");
            aspectPrimaryColor = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("MUZDKr;3");
            aspectSecondaryColor = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("cTU-ZMX38?DMX");
            aspectTertiaryColor = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("vQb;9.Dk*Q");
            aspectPadding = prefs.getInt(lv, 5);

            lv = ResBaseAPI.V("jO.Ds(tJ");
            dateFormat = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("gf_L;zHKAFp");
            timeFormat = prefs.getInt(lv, 0);

            lv = ResBaseAPI.V("lrUE##,8gG");
            hideIfFullscreen = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("uVoBmn1eP.9K");
            lastSaveFolder = prefs.getString(lv, "");

            lv = ResBaseAPI.V("Oogc*;*9dFO");
            saveEventEnabled = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("GLjoqDjaLS,MY");
            editorOptionChecked = prefs.getBoolean(lv, false);

            lv = ResBaseAPI.V("N2b.Zrso");
            // Read with a null default. The value is expected to hold a name and a package joined
            // by the separator that saveAll uses.
            String shortcut = prefs.getString(lv, null);

            // Cleared first, so a missing, malformed or uninstalled entry leaves no selection, not
            // the one from a previous load.
            selectedShortcut = null;
            if (shortcut != null && !shortcut.isEmpty() && shortcut.contains(ResBaseAPI.V("jYS-g_n:!"))) {
                lv = ResBaseAPI.V("jYS-g_n:!");
                // String.split treats the separator as a regular expression. Exactly two parts are
                // needed; for example name + sep + pkg gives the label and the package that must
                // be installed.
                String[] s = shortcut.split(lv);
                if (s.length == 2 && DisplayUtils.isPackageInstalled(ctx, s[1])) {
                    try {
                        // GET_ACTIVITIES fills pi.activities. A package without activities leaves
                        // the selection null.
                        PackageInfo pi = pm.getPackageInfo(s[1], PackageManager.GET_ACTIVITIES);
                        if (pi != null && pi.activities != null) {
                            for (ActivityInfo ai : pi.activities) {
                                // The first activity whose packageName equals the stored package
                                // provides the icon. That icon is resized through DisplayUtils
                                // before the item is built.
                                if (s[1].equals(ai.packageName)) {
                                    Drawable icon = DisplayUtils.getActivityIcon(ai, pm);
                                    icon = DisplayUtils.resizeIconDrawable(ctx, icon);
                                    // The item uses the stored name as label, the package as
                                    // target and 0 as its short index.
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

            lv = ResBaseAPI.V("jQmkC?9JbS");
            // Both lists are read before either is rebuilt. An empty string, the default, yields
            // an empty list.
            String primaryCsv = prefs.getString(lv, "");

            lv = ResBaseAPI.V("mslXye2ho");
            String secondaryCsv = prefs.getString(lv, "");

            // An existing list is cleared in place rather than replaced, so any other holder of
            // the same list object sees the reloaded contents.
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
                        // Blank pieces, such as the one between two adjacent commas, are skipped
                        // without using up an index.
                        if (csvValue == null|| csvValue.trim().isEmpty()) continue;
                        PackageInfo info = null;
                        try {
                            // getPackageInfo throws for a package that is not installed. Such
                            // targets are dropped from the list.
                            info = lPm.getPackageInfo(csvValue, 0);
                        } catch (Exception ex) {
                            info = null;
                        }
                        if (info != null) {
                            String label = String.valueOf(lPm.getApplicationLabel(info.applicationInfo));
                            // The index counts only kept entries. For example, "a,b,c," with b not
                            // installed gives a at index 0 and c at index 1. Entries carry the
                            // application label and a null icon.
                            backgroundSpenPoller.primaryApps.add(new AppList.MenuItem2(label, null, csvValue, (short) index));
                            index++;
                        }
                    }
                }
            }

            // The secondary list is handled the same way: it is cleared in place or created, and
            // then filled only with installed packages.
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
                            // Secondary entries also get the application label, a null icon and an
                            // index that counts only the packages that were kept.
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
            // One drawable instance is shared by every menu and quick shortcut item built below.
            int customizeIconId = R.drawable.ic_add_application;
            final Drawable icon = ctx.getResources().getDrawable(customizeIconId);
            // Used in the placeholder labels, which read settings_shortcut, a space, this text and
            // the slot number. Further down, the same variable is reused for notice messages.
            String findString = ResBaseAPI.V("KLo9uzB9bG");

            // The menu list is built only when it is null. On later loadAll calls the list already
            // in memory is kept, and the slots are not read again.
            if (AppList.menuItems == null) {
                AppList.menuItems = new ArrayList<>(8);
                String formatName = ResBaseAPI.V("1Zt-2csu9_");
                String formatTarget = ResBaseAPI.V("c(eiwC)#z");
                // Eight menu slots are read, numbered 1 to 8 to match the count that saveAll uses
                // in its keys.
                for (int i = 1; i <= 8; i += 1) {
                    // title receives the value that saveAll wrote as the target, and target
                    // receives the saved display name. An empty name falls back to the placeholder
                    // label.
                    title = shortcutPrefs.getString(String.format(formatName, String.valueOf(i)), "");
                    target = shortcutPrefs.getString(String.format(formatTarget, String.valueOf(i)), "");
                    target = target.isEmpty() ? ctx.getString(R.string.settings_shortcut) + " " + findString + i : target;
                    // An empty stored target gives a placeholder item with an empty target.
                    if (title.isEmpty()) {
                        AppList.menuItems.add(new AppList.MenuItem2
                                (ctx.getString(R.string.settings_shortcut) + " " + findString + i, icon, "", (short) i));
                    } else if (TextUtils.isDigitsOnly(title)) {
                        if (Integer.valueOf(title) < 0) continue;
                        // A digit-only target, such as the "50" that saveAll substitutes, is kept
                        // without any installation check.
                        AppList.menuItems.add(new AppList.MenuItem2(target, icon, title, (short) i));
                    } else if (title.contains(ResBaseAPI.V("xg3Wi!3"))) {
                        // activity shortcut: kept only while the activity still exists
                        hasShortcut = false;
                        // This form holds an activity class name and a package. The item is kept
                        // only if that package still declares an activity with exactly that name.
                        String[] s = title.split(ResBaseAPI.V("xg3Wi!3"));
                        if (s != null && s.length == 2) {
                            String aTarget = s[0];
                            String pTarget = s[1];
                            try {
                                PackageInfo pi = pm.getPackageInfo(pTarget, PackageManager.GET_ACTIVITIES);
                                if (pi != null && pi.activities != null) {
                                    for (ActivityInfo ai : pi.activities) {
                                        // ActivityInfo.name is compared with the first part of the
                                        // stored target. Any failure while reading the package
                                        // leaves hasShortcut false.
                                        if (aTarget != null && aTarget.equals(ai.name)) {
                                            hasShortcut = true;
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                        // A missing activity turns the slot into a placeholder with an empty
                        // target, so the same slot number stays occupied.
                        if (hasShortcut) {
                            AppList.menuItems.add(new AppList.MenuItem2(target, icon, title, (short) i));
                        } else {
                            AppList.menuItems.add(new AppList.MenuItem2
                                    (ctx.getString(R.string.settings_shortcut) + " " + findString + i, icon, "",(short)i));
                        }
                    } else {
                        // Any other target is treated as a package name, and the item is kept only
                        // while that package is installed.
                        if (!DisplayUtils.isPackageInstalled(ctx, title)) {
                            AppList.menuItems.add(new AppList.MenuItem2
                                    (ctx.getString(R.string.settings_shortcut) + " " + findString + i, icon, "", (short)i));
                        } else {
                            AppList.menuItems.add(new AppList.MenuItem2(target, icon, title, (short) i));
                        }
                    }
                }
            }

            // The five quick shortcut slots are built only when that list is null. Every slot is
            // checked as a package name, and a missing one becomes a numbered placeholder.
            if (backgroundSpenPoller.quickShortcuts == null) { //defaults
                String formatName = ResBaseAPI.V("FEMgHY)YK");
                String formatTarget = ResBaseAPI.V("KY:.V5PLz");

                backgroundSpenPoller.quickShortcuts = new ArrayList<>(5);
                 for (int i = 1; i <= 5; i += 1) {
                     // title receives the target that saveAll wrote under this format, and target
                     // receives the saved display name.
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

            // The cursor image is checked only when DisplayUtils.isValidFile accepts the stored
            // value.
            if (DisplayUtils.isValidFile(cursorImageUri)) {
                Drawable lDrawable = null;
                // A value with this marker is loaded as a URI and converted to a file path. The
                // path is then saved through saveAll(ctx, false), which reenters mSyncObj. Because
                // every field and list has been loaded by this point, that save writes back the
                // values just read plus the new path.
                if (cursorImageUri.contains(ResBaseAPI.V("hog5ypYwq"))) {
                    lDrawable = DisplayUtils.loadDrawableFromString(ctx, cursorImageUri);
                    cursorImageUri = DisplayUtils.getFilePathFromUri(ctx, Uri.parse(cursorImageUri));
                    saveAll(ctx, false);
                } else {
                    File file = new File(cursorImageUri);
                    // Drawable.createFromPath returns null when the file cannot be decoded. A
                    // missing file also leads to the not-found notice.
                    lDrawable = file.exists() ? Drawable.createFromPath(cursorImageUri) : null;
                }
                if (lDrawable == null) {
                    findString = ctx.getString(R.string.general_fileNotFound, "Cursor Image");
                    backgroundSpenPoller.showNotice(findString);
                } else {
                    // An image that loaded but fails the size check for the current cursorScale
                    // only produces a notice; the stored value is kept.
                    if (CursorView.isImageWithinLimit(cursorImageUri, cursorScale) == false) {
                        findString = "Cursor Image too big";
                        backgroundSpenPoller.showNotice(findString);
                    }
                }
            }

            // Maps the current shortcutCount to its position in the shortcutsCount array resource.
            shortcutIndex = DisplayUtils.indexOfString(ctx.getResources().getStringArray(R.array.shortcutsCount), String.valueOf(shortcutCount));

            DisplayUtils.deleteUpdateFile();

            // A time already in the past schedules the check in 300,000 ms, which is five minutes.
            // Otherwise it schedules the remaining time; for example, a next check at 1,000,000
            // and a current time of 400,000 gives 600,000 ms.
            if (nextCheckTime < SystemClock.elapsedRealtime())
                DisplayUtils.scheduleUpdateCheck(300_000L);
            else
                DisplayUtils.scheduleUpdateCheck(nextCheckTime - SystemClock.elapsedRealtime());

            lv = null;
            File f = null;

            // A stored OCR folder is kept only if it still exists as a directory. Otherwise, as
            // when no path is stored, a storage folder with a fixed name is requested instead.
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

            // When no folder could be found or provided, ocrDirPath keeps the value read from
            // storage, possibly null, and LanguageManager is not updated.
            if (f != null) {
                ocrDirPath = f.getAbsolutePath();
                LanguageManager.deleteTempDownload();
                // The resolved folder becomes the data path for LanguageManager. Any temporary
                // download left from an earlier run is deleted before that.
                LanguageManager.setDataPath(f.getAbsolutePath());
            }

            // MediaProjection arrived in API level 21. Below that level the screenshot method is
            // forced to 0 and media projection is switched off, whatever the stored values say.
            if (screenshotMethod != 0 && Build.VERSION.SDK_INT < 21) {
                screenshotMethod = 0;
            }

            if (useMediaProjection && Build.VERSION.SDK_INT < 21) {
                useMediaProjection = false;
            }

        }

        return true;
    }

    /**
     * Imports both encrypted backup files when the marker key is absent or holds "-1", and returns
     * true only in that case. It returns false when ctx or its application context is null, or
     * when the marker holds any other value. Nothing here writes the marker key, so the import
     * repeats on every call until some stored data sets it. prefs must already be open.
     */
    private static boolean migrateIfNeeded(Context ctx) {
        synchronized (mSyncObj) {
            if (ctx == null || ctx.getApplicationContext() == null) return false;

            String lv = ResBaseAPI.V("5B)N1GUVf");
            // getString returns the "-1" default when the key is absent, so a missing key and an
            // explicit "-1" are treated the same.
            if (prefs.getString(lv, "-1").equals("-1")) {
                String fileName=ResBaseAPI.V("P:RNOAQjboM");
                // The general store's backup file uses the same name that saveAll passes to
                // writeEncryptedFile, and the shortcut store's file below does too, so each store
                // reads back its own export.
                readEncryptedFile(prefs, fileName);
                fileName=ResBaseAPI.V("Ng#o1X!fH");
                readEncryptedFile(shortcutPrefs, fileName);
            } else {
                return false;
            }
        }
        return true;
    }
}
