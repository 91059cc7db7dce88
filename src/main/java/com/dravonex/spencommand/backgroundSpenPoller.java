package com.dravonex.spencommand;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravonex.spencommand.util.AppController;
import com.dravonex.spencommand.xpen.Hint;
import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's background service. It reads the S Pen digitizer through NDKClass on its own thread,
 * keeps the pen state in SpenCommandApplication.TouchState and turns the events into the app's
 * actions: the quick menu, the gesture overlay, the cursor, the canvas point feed and the pen
 * removal actions. The static members are the entry points the rest of the app calls; the ones
 * that need the running service do nothing while it is not running.
 */
public class backgroundSpenPoller extends Service {

    /**
     * Main-thread handler: callers of the static helpers are worker threads and Volley callbacks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the root commands in order, away from the main thread.
     */
    private static final ExecutorService rootExecutor = Executors.newSingleThreadExecutor();
    private static volatile backgroundSpenPoller instance = null;

    /**
     * The lists the settings edit. Other files named them keepScreenOnApps/shortcutList2,
     * keepScreenOnAppsAlt/shortcutList3 and secondaryShortcuts/shortcutList1. primaryApps are the
     * keep-screen-on apps (list type 2), secondaryApps the apps that disable the pen actions
     * (list type 3), quickShortcuts the secondary shortcuts (list type 1). PrefsStore.loadAll
     * fills quickShortcuts with its defaults while it is null.
     */
    static ArrayList<AppList.MenuItem2> primaryApps = new ArrayList<>();
    static ArrayList<AppList.MenuItem2> secondaryApps = new ArrayList<>();
    static ArrayList<AppList.MenuItem2> quickShortcuts = null;

    /**
     * The last captured screenshot while the screenshot editor has it open; null otherwise.
     */
    static volatile SharedCapture sharedInstance = null;
    /**
     * Set by the gesture overlay: 15000 while a stroke that may end in a screenshot is drawn, -1
     * otherwise. A capture waits at most this long for the overlay to leave the screen.
     */
    static volatile int mWaitingScreenshotEnd = -1;
    /**
     * The extra names of the Xposed module's broadcasts; broadcastsReceiver creates it on
     * XPEN_STARTED.
     */
    static volatile ExtraKeys extraKeys = null;
    /**
     * What the Xposed module reported at its start; null until it did.
     */
    private static volatile XPenConfiguration xpenConfiguration = null;

    // Quick menu, removal shortcut and action codes of the built-in tools
    private static final int TOOL_POSTIT = 50;
    private static final int TOOL_MAGNIFIER = 51;
    private static final int TOOL_CLIPBOARD = 52;
    private static final int TOOL_SCRAPBOOK = 53;
    // What a capture is for: the gesture screenshot (editor), a post-it layer, the quick menu
    // background. The post-it and background codes are the extras their senders put.
    private static final int CAPTURE_EDITOR = 0;
    private static final int CAPTURE_POSTIT = 1;
    private static final int CAPTURE_QUICKMENU_BACKGROUND = 2;
    // MainActivity.errorCode values for the refused licence answers
    private static final int ERROR_LICENCE_NOT_FOUND = 404;
    private static final int ERROR_PAYMENT_REJECTED = 402;
    private static final int NOTICE_NOTIFICATION_ID = 8;
    private static final long UPDATE_CHECK_INTERVAL = 60_000L;
    private static final long DOUBLE_PRESS_TIME = 400L;
    // Xposed module values (xpen/Main XPEN_SUPERCLASS_* and XPEN_CURSORTYPE_*)
    private static final int SUPERCLASS_EDITTEXT = 3;
    private static final int CURSOR_DEFAULT = 0;
    private static final int CURSOR_ACTIVE = 1;
    private static final int CURSOR_SCROLLUP = 2;
    private static final int CURSOR_SCROLLDOWN = 3;
    private static final int CURSOR_EDITTEXT = 4;

    private AppList popup = null;
    private CursorSession cursorSession = null;
    private NDKClass.NdkHandle penHandle = null;
    private Thread pollThread = null;
    private volatile boolean polling = false;

    // Detected devices
    private String penDeviceName = null;
    private String penDevicePath = null;
    private NDKClass.ProfileConfig penProfile = null;

    // Pen state, written by the poll thread
    private boolean hovering = false;
    private boolean touching = false;
    private boolean buttonDown = false;
    private boolean buttonUsed = false;
    private boolean gestureMode = false;
    private boolean penRemoved = false;
    private long lastButtonPress = 0;
    private int screenX = 0;
    private int screenY = 0;
    private boolean positionChanged = false;
    private boolean distanceChanged = false;
    private boolean cursorPaused = false;
    // A cursor image replaces the drawn cursor, whose setting the image turns off
    private volatile boolean cursorImageSet = false;

    // Canvas stroke started by ImageViewWithSPen / SurfaceViewWithSPen
    private volatile boolean canvasStroke = false;
    private volatile int[] canvasOffset = {0, 0};

    // Quick menu options pushed by the settings (updatePopupOption)
    private boolean removalPopup = false;

    // Removal actions
    private MediaPlayer alarmPlayer = null;
    private PowerManager.WakeLock screenWakeLock = null;
    private PowerManager.WakeLock keepOnWakeLock = null;

    // App monitor
    private boolean appMonitorRepeat = false;
    private boolean penActionsPaused = false;
    private boolean gesturesPaused = false;
    private long nextAppCheck = 0;
    private static volatile String lastForegroundPackage = null;

    // Magnifier
    private ImageView magnifierView = null;
    private Bitmap magnifierSource = null;
    private int magnifierStep = 0;
    private int magnifierX = 0;
    private int magnifierY = 0;

    // Xposed hint and autoscroll
    private Hint hint = null;
    private boolean autoscrolling = false;

    // Gesture capture
    private volatile boolean overlayShown = false;

    // Icon pack currently applied to the shortcuts
    private static volatile IconPackImporterActivity.IconPackImporterXML_Trees iconPackTrees = null;

    // The open settings screen, for its shortcut and icon pack rows
    private Activity resumedActivity = null;
    private Application.ActivityLifecycleCallbacks activityCallbacks = null;

    /**
     * The screenshot the service captured, shared with the screenshot editor that shows it. Each
     * holder calls release once; the file and the bitmap go when the last one did.
     */
    static final class SharedCapture {
        Bitmap bitmap;
        final File file;
        int refCount = 1;

        SharedCapture(Bitmap bitmap, File file) {
            this.bitmap = bitmap;
            this.file = file;
        }

        /**
         * keepBitmap leaves the bitmap to the caller (the editor recycles its own copy).
         */
        synchronized void release(boolean keepBitmap) {
            refCount--;
            if (refCount > 0) {
                return;
            }
            if (!keepBitmap && bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * The extra names xpen/Main puts on its broadcasts, matched to what broadcastsReceiver reads
     * from each: XPEN_STARTED "cfgHint"; XPEN_SETCURSORSHAPE "enabled", "hasAvailableText",
     * "isTextSelection", "height", "Sclass"; XPEN_SHOW_HINT "cursorTypeIndex", "xy", "hashC",
     * "classN", "enabled", "Sclass", "vId", "vRect", "clickListener", "texts", "srcVId",
     * "srcPkg", "srcPkgVersion"; XPEN_AUTOSCROLL_START "scrollUp".
     */
    static final class ExtraKeys {
        volatile boolean ready = false;
        String extraStartParams;
        String extraCursorShapeOn;
        String extraCursorShape;
        String extraCursorOption;
        String extraCursorOffset;
        String extraCursorReset;
        String extraHintPosition;
        String extraHintLines;
        String extraHintGravity;
        String extraHintType;
        String extraHintBounds;
        String extraHintText;
        String extraHintTextColor;
        String extraHintBackgroundColor;
        String extraHintTitle;
        String extraHintDismissable;
        String extraHintDuration;
        String extraAutoscrollUp;

        void init() {
            // XPEN_STARTED
            extraStartParams = "cfgHint";
            // XPEN_SETCURSORSHAPE; "Sclass" and "enabled" are read from XPEN_SHOW_HINT too
            extraCursorShapeOn = "hasAvailableText";
            extraCursorShape = "Sclass";
            extraCursorOption = "enabled";
            extraCursorOffset = "height";
            extraCursorReset = "isTextSelection";
            // XPEN_SHOW_HINT
            extraHintPosition = "xy";
            extraHintLines = "texts";
            extraHintGravity = "vId";
            extraHintType = "hashC";
            extraHintBounds = "vRect";
            extraHintText = "classN";
            extraHintTextColor = "srcVId";
            extraHintBackgroundColor = "srcPkgVersion";
            extraHintTitle = "srcPkg";
            extraHintDismissable = "clickListener";
            extraHintDuration = "cursorTypeIndex";
            // XPEN_AUTOSCROLL_START
            extraAutoscrollUp = "scrollUp";
            ready = true;
        }
    }

    /**
     * A licence request from the status page: the Google account that identifies the buyer, the
     * request code (-1 new purchase, 0 re-check), whether the page shows its waiting message,
     * the product code, whether it is a PayPal purchase and whether the page wants the answer.
     */
    static final class Pendingment implements Parcelable {
        final String account;
        final int requestCode;
        final boolean waitingShown;
        final int productCode;
        final boolean purchase;
        final boolean replyWanted;

        Pendingment(String account, int requestCode, boolean waitingShown, int productCode, boolean purchase, boolean replyWanted) {
            this.account = account;
            this.requestCode = requestCode;
            this.waitingShown = waitingShown;
            this.productCode = productCode;
            this.purchase = purchase;
            this.replyWanted = replyWanted;
        }

        Pendingment(Parcel parcel) {
            this.account = parcel.readString();
            this.requestCode = parcel.readInt();
            this.waitingShown = parcel.readInt() == 1;
            this.productCode = parcel.readInt();
            this.purchase = parcel.readInt() == 1;
            this.replyWanted = parcel.readInt() == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Same order as the Parcel constructor reads.
            parcel.writeString(account);
            parcel.writeInt(requestCode);
            parcel.writeInt(waitingShown ? 1 : 0);
            parcel.writeInt(productCode);
            parcel.writeInt(purchase ? 1 : 0);
            parcel.writeInt(replyWanted ? 1 : 0);
        }

        public static final Parcelable.Creator<Pendingment> CREATOR = new Parcelable.Creator<Pendingment>() {
            @Override
            public Pendingment createFromParcel(Parcel parcel) {
                return new Pendingment(parcel);
            }

            @Override
            public Pendingment[] newArray(int size) {
                return new Pendingment[size];
            }
        };
    }

    /**
     * The Xposed module's settings as its XPEN_STARTED "cfgHint" array carries them: hint text
     * size limit, hint delay, autoscroll start delay and autoscroll band height.
     */
    static final class XPenConfiguration implements Parcelable {
        private final int maxTextLength;
        private final int hintsDelay;
        private final int autoscrollDelay;
        private final int autoscrollArea;

        XPenConfiguration(int[] cfgHint) {
            maxTextLength = cfgHint.length > 0 ? cfgHint[0] : 0;
            hintsDelay = cfgHint.length > 1 ? cfgHint[1] : 0;
            autoscrollDelay = cfgHint.length > 2 ? cfgHint[2] : 0;
            autoscrollArea = cfgHint.length > 3 ? cfgHint[3] : 0;
        }

        XPenConfiguration(Parcel parcel) {
            maxTextLength = parcel.readInt();
            hintsDelay = parcel.readInt();
            autoscrollDelay = parcel.readInt();
            autoscrollArea = parcel.readInt();
        }

        int getMaxTextLength() {
            return maxTextLength;
        }

        int getHintsDelay() {
            return hintsDelay;
        }

        int getAutoscrollDelay() {
            return autoscrollDelay;
        }

        int getAutoscrollArea() {
            return autoscrollArea;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(maxTextLength);
            parcel.writeInt(hintsDelay);
            parcel.writeInt(autoscrollDelay);
            parcel.writeInt(autoscrollArea);
        }

        public static final Parcelable.Creator<XPenConfiguration> CREATOR = new Parcelable.Creator<XPenConfiguration>() {
            @Override
            public XPenConfiguration createFromParcel(Parcel parcel) {
                return new XPenConfiguration(parcel);
            }

            @Override
            public XPenConfiguration[] newArray(int size) {
                return new XPenConfiguration[size];
            }
        };
    }

    // ---------------------------------------------------------------------------------------
    // Main-thread helpers

    private static Context anyContext() {
        backgroundSpenPoller service = instance;
        if (service != null) {
            return service;
        }
        return AppController.getAppContext();
    }

    /**
     * Shows a toast from any thread. duration is Toast.LENGTH_SHORT (0) or LENGTH_LONG (1).
     * Returns whether the toast was queued.
     */
    public static boolean showToast(final String msg, final int duration) {
        final Context context = anyContext();
        if (context == null || msg == null) {
            return false;
        }
        return mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A message from a part of the app that has no screen of its own; shown as a toast.
     */
    static boolean showMessage(String msg, int duration) {
        return showToast(msg, duration);
    }

    /**
     * A notice that must outlive a toast (settings problems found while loading): a notification.
     */
    static void showNotice(final String msg) {
        final Context context = anyContext();
        if (context == null || msg == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(msg)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setAutoCancel(true);
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.notify(NOTICE_NOTIFICATION_ID, builder.build());
                }
            }
        });
    }

    static boolean post(Runnable runnable) {
        return mainHandler.post(runnable);
    }

    public static boolean postDelayed(Runnable runnable, long delayMs) {
        return mainHandler.postDelayed(runnable, delayMs);
    }

    // ---------------------------------------------------------------------------------------
    // Service life cycle

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        showToast(getString(R.string.backgroundSPenPoller_serviceStarted), Toast.LENGTH_SHORT);
        DisplayUtils.refreshDisplayInfo(this);
        PrefsStore.loadAll(this);
        loadIconPack();
        SpenCommandApplication app = SpenCommandApplication.getInstance();
        if (app.touchState == null) {
            app.touchState = app.new TouchState();
        }
        popup = new AppList();
        popup.touchscreenEnabled = true;
        updatePopupOption(0, PrefsStore.bubbleAnimations);
        // The menu's animations, or its blurred background (the cached copy where there is one)
        refreshQuickMenu(true, false);
        trackActivities();
        // Lets the Xposed module announce itself (its hook on this method sends XPEN_STARTED).
        XPen.stopSendStartedIntent(this);
        detectDevices();
        if (PrefsStore.spenPollingEnabled) {
            startPolling();
        }
        PostItManager.restoreSaved(this);
        if (PrefsStore.clipboardManagerEnabled) {
            ClipboardFloating.start(this);
        }
        if (!SpenCommandApplication.getInstance().touchState.isRunning && appMonitorWanted()) {
            startAppMonitor(true, 2000);
        }
        mainHandler.postDelayed(updateCheckTask, UPDATE_CHECK_INTERVAL);
        answerLicenceRequest(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            handleAction(intent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The open post-its keep what was drawn on them
        PostItManager.saveAll();
        stopPolling();
        stopAppMonitor();
        mainHandler.removeCallbacks(updateCheckTask);
        closeMagnifier();
        stopAlarm();
        hideHint(0, true);
        if (popup != null) {
            popup.hide(this, 1);
        }
        if (activityCallbacks != null) {
            getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
            activityCallbacks = null;
        }
        if (screenWakeLock != null && screenWakeLock.isHeld()) {
            screenWakeLock.release();
        }
        instance = null;
        super.onDestroy();
    }

    /**
     * Each action is the package name plus the literal its sender uses; the two licence actions
     * are sent without the package name.
     */
    private void handleAction(Intent intent) {
        final String action = intent.getAction();
        final String pkg = getPackageName();
        if (action.equals(pkg + ResBaseAPI.V("CL0Wkf81LRs"))) {
            // S Pen polling on
            startPolling();
        } else if (action.equals(pkg + ResBaseAPI.V("V9g2f:!8_!"))) {
            stopPolling();
        } else if (action.equals(pkg + ResBaseAPI.V("dp79xSEx8zO"))) {
            // Quick menu touchscreen toggle
            setTouchscreenEnabled(true);
        } else if (action.equals(pkg + ResBaseAPI.V("KU%62LHbST_"))) {
            setTouchscreenEnabled(false);
        } else if (action.equals(pkg + ResBaseAPI.V("BNOYfm!be6"))) {
            // Device A enabled or disabled: detect again so the device lists follow
            detectDevices();
        } else if (action.equals(pkg + ResBaseAPI.V(":eafFoh=Nk"))) {
            // The quick menu has no background image: capture one
            captureFor(intent.getIntExtra(ResBaseAPI.V("reaGZx-?"), CAPTURE_QUICKMENU_BACKGROUND), null);
        } else if (action.equals(pkg + ResBaseAPI.V("Hixcg05)Y)"))) {
            // Post-it "take a screenshot and import it"
            captureFor(intent.getIntExtra(ResBaseAPI.V("G)j*5QK"), CAPTURE_POSTIT), null);
        } else if (action.equals(pkg + ResBaseAPI.V(",i5yN2AeR"))) {
            // A canvas stroke starts (0, with the canvas's screen offset) or ends (1)
            if (intent.getIntExtra(ResBaseAPI.V("cQMwQag6C*"), 1) == 0) {
                int[] offset = intent.getIntArrayExtra(ResBaseAPI.V("Ew5Givwob!"));
                canvasOffset = offset != null && offset.length >= 2 ? offset : new int[] {0, 0};
                canvasStroke = true;
            } else {
                canvasStroke = false;
            }
        } else if (action.equals(pkg + ResBaseAPI.V("aVX3h,vPlY=5"))) {
            // Cursor image offset bars
            applyCursorSettings();
        } else if (action.equals(pkg + ResBaseAPI.V("uoEg:8SQ%4Me"))) {
            // Start (false) and end (the polling setting) of an offset drag
            setCursorPreview(!intent.getBooleanExtra(ResBaseAPI.V("m:=NTQWKj8o"), false));
        } else if (action.equals(pkg + ResBaseAPI.V("Y51:nQQkb76"))
                || action.equals(pkg + ResBaseAPI.V("26p16Y%*fB"))
                || action.equals(pkg + ResBaseAPI.V("5g4s:C9!aqU0"))
                || action.equals(pkg + ResBaseAPI.V("c7FqVNFOuCE"))
                || action.equals(pkg + ResBaseAPI.V(")tsVo?,gNyU"))
                || action.equals(pkg + ResBaseAPI.V("E2wPs8LzzT"))
                || action.equals(pkg + ResBaseAPI.V("FDH.oALmh"))
                || action.equals(pkg + ResBaseAPI.V("V2h5k!AM!_"))) {
            // Cursor size, border, colour, extra, image removed, scale, opacity, image set: the
            // values are already saved, the running cursor takes them again; with neither the
            // drawn cursor nor an image left (the image removed) it is hidden
            applyCursorSettings();
            if (!PrefsStore.wasEnabled && !cursorImageSet) {
                showCursor(false);
            }
        } else if (action.equals(pkg + ResBaseAPI.V("f5h99jfOv,#"))) {
            // Drawn cursor on
            showCursor(hovering);
        } else if (action.equals(pkg + ResBaseAPI.V("rjsBZ(7MBK)"))) {
            showCursor(false);
        } else if (action.equals(pkg + ResBaseAPI.V("D9rkd-mLdHjK"))) {
            // Cursor overlay option
            PrefsStore.cursorOverlayOption = intent.getBooleanExtra(ResBaseAPI.V("_G3-K_GU"), PrefsStore.cursorOverlayOption);
            applyCursorSettings();
        } else if (action.equals(pkg + ResBaseAPI.V("du=nO5L6*x!5"))) {
            openIconPackImporter();
        } else if (action.equals(ResBaseAPI.V("KcnoX?ggR0ga*"))) {
            answerLicenceRequest((Pendingment) intent.getParcelableExtra(ResBaseAPI.V(";CyLUGP?0")));
        } else if (action.equals(ResBaseAPI.V("H)JD#X#fPVW"))) {
            answerLicenceRequest((Pendingment) intent.getParcelableExtra(ResBaseAPI.V("atVKaH!")));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Device detection

    /**
     * Finds the pen, touchscreen and keypad among the input devices the host lists and publishes
     * them in MainActivity.deviceList. The pen is the device named by the settings, else the
     * first whose name says pen, stylus or digitizer; its profile comes from the profile list
     * that ships with the app.
     */
    private void detectDevices() {
        final List<String[]> devices = NDKClass.listInputDevices();
        penDeviceName = null;
        penDevicePath = null;
        penProfile = null;
        String touchscreenDevicePath = null;
        String touchscreenName = null;
        String keypadName = null;
        final ArrayList<String> labels = new ArrayList<>();
        final ArrayList<String> values = new ArrayList<>();
        final ArrayList<Integer> ids = new ArrayList<>();
        final StringBuilder report = new StringBuilder();
        if (devices != null) {
            for (String[] device : devices) {
                if (device == null || device.length < 2 || device[0] == null) {
                    continue;
                }
                final String name = device[0];
                final String lower = name.toLowerCase();
                report.append(name).append(" ").append(device[1]).append("\n");
                final boolean isPen = (PrefsStore.spenDeviceName != null && name.equals(PrefsStore.spenDeviceName))
                        || lower.contains("pen") || lower.contains("stylus") || lower.contains("digitizer");
                if (isPen) {
                    if (penDeviceName == null || name.equals(PrefsStore.spenDeviceName)) {
                        penDeviceName = name;
                        penDevicePath = device[1];
                    }
                    // Column 1: pen devices
                    labels.add(name);
                    values.add(name);
                    ids.add(1);
                    continue;
                }
                if (touchscreenDevicePath == null && lower.contains("touch")) {
                    touchscreenDevicePath = device[1];
                    touchscreenName = name;
                } else if (keypadName == null && (lower.contains("key") || lower.contains("gpio"))) {
                    keypadName = name;
                }
                // Columns 2 and 3: the other devices, candidates for devices A and B; column 0
                // lists every device
                labels.add(name);
                values.add(name);
                ids.add(2);
                labels.add(name);
                values.add(name);
                ids.add(3);
                labels.add(name);
                values.add(device[1]);
                ids.add(0);
            }
        }
        if (touchscreenDevicePath != null && (PrefsStore.lastValue == null || PrefsStore.lastValue.equals("-1")
                || PrefsStore.lastValue.isEmpty())) {
            PrefsStore.lastValue = touchscreenDevicePath;
        }
        final fragment_settings.ParcelableDeviceList list = new fragment_settings.ParcelableDeviceList();
        if (penDeviceName != null) {
            penProfile = NDKClass.loadProfile(this, penDeviceName);
            list.deviceName = penDeviceName;
            // The capabilities come from the device's axis ranges
            final NDKClass.NdkHandle probe = NDKClass.open(penDevicePath, penDeviceName, penProfile);
            if (probe != null) {
                if (probe.axisRanges != null) {
                    for (NDKClass.AxisRange range : probe.axisRanges) {
                        if (range.type == 24) {
                            list.pressureLevels = range.max - range.min;
                        } else if (range.type == 25) {
                            list.distanceLevels = range.max - range.min;
                        } else if (range.type == 26 || range.type == 27) {
                            list.tiltLevels = Math.max(list.tiltLevels, range.max - range.min);
                        }
                    }
                }
                probe.release();
            }
        }
        list.labels = labels.toArray(new String[labels.size()]);
        list.values = values.toArray(new String[values.size()]);
        list.ids = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            list.ids[i] = ids.get(i);
        }
        list.deviceIdA = PrefsStore.deviceAName != null ? PrefsStore.deviceAName : "";
        list.deviceIdB = PrefsStore.deviceBName != null ? PrefsStore.deviceBName : "";
        list.touchscreenDevice = touchscreenName != null ? touchscreenName : "";
        list.keypadDevice = keypadName != null ? keypadName : "";
        list.extraText = report.toString();
        // Options behind the licence stay disabled until the app is licensed
        list.restricted = MainActivity.state != 74326;
        list.xpenConfiguration = xpenConfiguration;
        list.secondaryFlag = xpenConfiguration != null;
        list.xposedInstalled = xpenConfiguration != null
                || DisplayUtils.isPackageInstalled(this, "de.robv.android.xposed.installer");
        list.iconPackTrees = iconPackTrees;
        synchronized (MainActivity.deviceListLock) {
            MainActivity.deviceList = list;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Polling

    private void startPolling() {
        if (pollThread != null) {
            return;
        }
        if (penDevicePath == null) {
            detectDevices();
            if (penDevicePath == null) {
                return;
            }
        }
        final NDKClass.NdkHandle handle = NDKClass.open(penDevicePath, penDeviceName, penProfile);
        if (handle == null) {
            return;
        }
        handle.prepare();
        // No grab: the system keeps getting the pen's events too
        if (handle.start(false, true, true, true) != 0) {
            handle.release();
            return;
        }
        penHandle = handle;
        cursorSession = new CursorSession(this);
        cursorSession.setProfile(handle);
        applyCursorSettings();
        final SpenCommandApplication.TouchState state = SpenCommandApplication.getInstance().touchState;
        state.toolType = cursorSession.getToolType();
        state.isRunning = true;
        hovering = false;
        touching = false;
        buttonDown = false;
        gestureMode = false;
        polling = true;
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                pollLoop(handle);
            }
        }, "backgroundSpenPoller");
        pollThread.start();
    }

    private void stopPolling() {
        polling = false;
        final Thread thread = pollThread;
        pollThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (penHandle != null) {
            penHandle.stop();
            penHandle = null;
        }
        if (cursorSession != null) {
            // Hides the cursor and releases the profile's handle
            cursorSession.reset();
            cursorSession = null;
        }
        final SpenCommandApplication.TouchState state = SpenCommandApplication.getInstance().touchState;
        if (state != null) {
            state.isRunning = false;
        }
        // The poll loop checked the app in front; without it the app monitor does
        if (appMonitorWanted()) {
            startAppMonitor(true, PrefsStore.appCheckInterval);
        }
    }

    /**
     * Runs on the poll thread until polling is stopped or the device can't be read any more.
     */
    private void pollLoop(final NDKClass.NdkHandle handle) {
        while (polling) {
            final int index = handle.poll(250);
            if (index == -2) {
                if (polling) {
                    // The device went away
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (penHandle == handle) {
                                stopPolling();
                            }
                        }
                    });
                }
                return;
            }
            if (index >= 0) {
                onPenEvent(CursorSession.EventType.fromCode(index), handle.lastValue);
            }
            if (appMonitorWanted() && SystemClock.elapsedRealtime() >= nextAppCheck) {
                nextAppCheck = SystemClock.elapsedRealtime() + PrefsStore.appCheckInterval;
                mainHandler.post(appCheckTask);
            }
        }
    }

    /**
     * One event from the pen device, on the poll thread.
     */
    private void onPenEvent(CursorSession.EventType type, int value) {
        final CursorSession session = cursorSession;
        if (type == null || session == null) {
            return;
        }
        switch (type) {
            case SYNC:
                onSync(session);
                break;
            case MOVE_X:
                positionChanged |= session.moveX(value);
                break;
            case MOVE_Y:
                positionChanged |= session.moveY(value);
                break;
            case MOVE_PRESSURE:
                SpenCommandApplication.getInstance().touchState.touchState = value;
                break;
            case MOVE_DISTANCE:
                // The cursor controller keeps the hover distance in its rotationAngle field
                session.setRotationAngle(value);
                distanceChanged = true;
                break;
            case SCREEN_HOVER_IN:
                hovering = true;
                showCursor(true);
                sendEvent(this, "stylus_inscreen");
                break;
            case SCREEN_HOVER_OUT:
                hovering = false;
                showCursor(false);
                sendEvent(this, "stylus_outscreen");
                break;
            case SCREEN_TOUCHED_YES:
                touching = true;
                onTouch(true);
                sendEvent(this, "stylus_touchscreen");
                break;
            case SCREEN_TOUCHED_NO:
                touching = false;
                onTouch(false);
                sendEvent(this, "stylus_raisescreen");
                break;
            case BUTTON_PRESSED_YES:
                onButton(true);
                break;
            case BUTTON_PRESSED_NO:
                onButton(false);
                break;
            case INSERTED:
                onInserted();
                break;
            case REMOVED:
                onRemoved();
                break;
            case BUTTON_KEYWAKEUP: {
                // The inserted and removed codes are the wake-up key with its value and the
                // inverted one
                final xmlReader.XMLCode inserted = session.getEventCode(CursorSession.EventType.INSERTED);
                final xmlReader.XMLCode removed = session.getEventCode(CursorSession.EventType.REMOVED);
                if (inserted != null && value == inserted.value) {
                    onInserted();
                } else if (removed != null && value == removed.value) {
                    onRemoved();
                }
                sendEvent(this, "stylus_keywakeup");
                break;
            }
            case BUTTON_KEYMENU:
                sendEvent(this, "stylus_keymenu");
                break;
            case BUTTON_KEYBACK:
                sendEvent(this, "stylus_keyback");
                break;
            default:
                break;
        }
    }

    private boolean hasAxes(CursorSession session) {
        return session.cursor != null && session.cursor.xBounds != null && session.cursor.yBounds != null;
    }

    /**
     * End of one input frame: the new position goes to the cursor, the canvas, the gesture
     * overlay and the magnifier.
     */
    private void onSync(final CursorSession session) {
        if ((positionChanged || distanceChanged) && hovering && hasAxes(session) && (PrefsStore.wasEnabled || cursorImageSet) && !cursorPaused) {
            // Pushes the position, then the hover distance, to the cursor service: on the main
            // thread, where the overlay the hover in asked for is attached first
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    session.isInsideGrid();
                    session.isInRange();
                }
            });
        }
        distanceChanged = false;
        if (!positionChanged || !hasAxes(session)) {
            return;
        }
        positionChanged = false;
        screenX = session.getX();
        screenY = session.getY();
        SpenCommandApplication.getInstance().touchState.setPosition(screenX, screenY);
        if (touching) {
            if (gestureMode) {
                handToOverlay(MotionEvent.ACTION_MOVE, screenX, screenY);
            } else if (canvasStroke) {
                feedCanvas(screenX, screenY);
            }
        }
        if (magnifierView != null) {
            final int x = screenX;
            final int y = screenY;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    moveMagnifier(x, y);
                }
            });
        }
    }

    /**
     * Pen points for a canvas that draws from the service's feed: the hardware image view and
     * the surface views. The software image view takes its own touch events.
     */
    private void feedCanvas(int x, int y) {
        final int pressure = SpenCommandApplication.getInstance().touchState.touchState;
        final int[] offset = canvasOffset;
        final int cx = x - offset[0];
        final int cy = y - offset[1];
        final AppConfig.RenderMode mode = PrefsStore.renderModeConfig;
        if (mode == AppConfig.RenderMode.SURFACEVIEW || mode == AppConfig.RenderMode.TEXTUREVIEW) {
            try {
                SurfaceViewWithSPen.postPoint(cx, cy, pressure);
            } catch (NullPointerException e) {
                // No surface canvas holds the pen any more
                canvasStroke = false;
            }
        } else if (mode != AppConfig.RenderMode.SOFTWARE) {
            ImageViewWithSPen.addPointsFromArray(new int[] {cx, cy, pressure}, 1, 3);
        }
    }

    private void onTouch(boolean down) {
        if (down) {
            if (buttonDown && !gestureMode && !gesturesPaused && !penActionsPaused) {
                // Button held while the pen touches: a gesture
                gestureMode = true;
                buttonUsed = true;
                final int x = screenX;
                final int y = screenY;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        overlayShown = true;
                        overlayWaitUntil = SystemClock.uptimeMillis() + 1000;
                        SpenCommandOverlay.show(backgroundSpenPoller.this, x, y, CAPTURE_EDITOR);
                    }
                });
            }
            if (gestureMode) {
                handToOverlay(MotionEvent.ACTION_DOWN, screenX, screenY);
            }
        } else {
            if (gestureMode) {
                handToOverlay(MotionEvent.ACTION_UP, screenX, screenY);
                gestureMode = false;
            }
            if (canvasStroke) {
                final AppConfig.RenderMode mode = PrefsStore.renderModeConfig;
                if (mode == AppConfig.RenderMode.SURFACEVIEW || mode == AppConfig.RenderMode.TEXTUREVIEW) {
                    // The surface canvas ends its stroke only on this call
                    SurfaceViewWithSPen.flushPending();
                    canvasStroke = false;
                }
            }
        }
    }

    /**
     * Hands a pen point to the gesture overlay the way the system hands it a touch: to the
     * window under the point, which is the full-screen overlay. Points wait, in order, until the
     * overlay is on screen (at most a second).
     */
    private void handToOverlay(int action, int x, int y) {
        synchronized (overlayPoints) {
            overlayPoints.add(new int[] {action, x, y});
        }
        mainHandler.post(overlayFeed);
    }

    private final ArrayDeque<int[]> overlayPoints = new ArrayDeque<>();
    private long overlayWaitUntil = 0;

    private final Runnable overlayFeed = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(this);
            while (true) {
                final int[] point;
                synchronized (overlayPoints) {
                    if (overlayPoints.isEmpty()) {
                        return;
                    }
                    if (SpenCommandOverlay.state != 3) {
                        if (overlayShown && SystemClock.uptimeMillis() < overlayWaitUntil) {
                            mainHandler.postDelayed(this, 16);
                        } else {
                            overlayPoints.clear();
                        }
                        return;
                    }
                    point = overlayPoints.poll();
                }
                HostScreen.touch(point[0], point[1], point[2]);
            }
        }
    };

    private void onButton(boolean pressed) {
        if (pressed) {
            buttonDown = true;
            buttonUsed = false;
            final long now = SystemClock.elapsedRealtime();
            if (now - lastButtonPress < DOUBLE_PRESS_TIME) {
                sendEvent(this, "stylus_doublepress");
            }
            lastButtonPress = now;
            return;
        }
        buttonDown = false;
        // A press and release while hovering, without a gesture, opens the quick menu at the pen
        if (!buttonUsed && hovering && !touching && !penActionsPaused) {
            scheduleShow(screenX, screenY, 0);
        }
        buttonUsed = false;
    }

    // ---------------------------------------------------------------------------------------
    // Pen removed and inserted

    private void onRemoved() {
        if (penRemoved) {
            return;
        }
        penRemoved = true;
        sendEvent(this, "stylus_removed");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showToast(getString(R.string.backgroundSPenPoller_spenRemoved), Toast.LENGTH_SHORT);
                final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                final boolean screenOn = pm == null || pm.isInteractive();
                if (!screenOn && PrefsStore.blackMemoOption) {
                    openBlackMemo(pm);
                } else if (PrefsStore.openPopupOnSpenRemoved) {
                    removalPopup = true;
                    DisplayUtils.refreshDisplayInfo(backgroundSpenPoller.this);
                    scheduleShow(DisplayUtils.displayInfo.size.x / 2, DisplayUtils.displayInfo.size.y / 2, 0);
                } else if (PrefsStore.selectedShortcut != null && !PrefsStore.selectedShortcut.target.isEmpty()) {
                    launchTarget(PrefsStore.selectedShortcut.target);
                }
                playAlarm(PrefsStore.secondAlarmSoundUri, PrefsStore.secondAlarmSoundRepeat);
                if (PrefsStore.imeSwitchEnabled) {
                    switchInputMethod(PrefsStore.secondaryInputMethod);
                }
            }
        });
    }

    /**
     * Undoes what the removal started, then plays the first sound (the settings' inserting sound).
     */
    private void onInserted() {
        if (!penRemoved) {
            return;
        }
        penRemoved = false;
        sendEvent(this, "stylus_inserted");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopAlarm();
                if (removalPopup) {
                    removalPopup = false;
                    scheduleHide(0, 0);
                }
                if (screenWakeLock != null && screenWakeLock.isHeld()) {
                    screenWakeLock.release();
                }
                if (PrefsStore.imeSwitchEnabled) {
                    switchInputMethod(PrefsStore.primaryInputMethod);
                }
                playAlarm(PrefsStore.alarmSoundUri, PrefsStore.alarmSoundRepeat);
            }
        });
    }

    /**
     * Screen off and pen removed: wakes the screen and opens a note to write on. On a locked
     * screen only when the settings allow it there, which they do only with a secure lock.
     */
    private void openBlackMemo(PowerManager pm) {
        final KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        final boolean locked = km != null && km.isKeyguardLocked();
        if (locked && !(PrefsStore.blackMemoOnLockscreen && DisplayUtils.isDeviceSecure(this))) {
            return;
        }
        if (pm != null) {
            if (screenWakeLock == null) {
                screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "spencommand:blackmemo");
            }
            if (!screenWakeLock.isHeld()) {
                screenWakeLock.acquire(10 * 60 * 1000L);
            }
        }
        showPostIt((int) (12.0f * DisplayUtils.displayInfo.metrics.density), (int) (PostItNote.baseSize * 1.5f));
    }

    /**
     * Plays a sound the settings chose, repeats times in a row.
     */
    private void playAlarm(String uri, final int repeats) {
        stopAlarm();
        if (uri == null || uri.isEmpty() || repeats <= 0) {
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            player.setDataSource(this, Uri.parse(uri));
            player.prepare();
        } catch (IOException | RuntimeException e) {
            player.release();
            return;
        }
        final int[] played = {0};
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                played[0]++;
                if (played[0] < repeats && alarmPlayer == mp) {
                    mp.seekTo(0);
                    mp.start();
                } else if (alarmPlayer == mp) {
                    stopAlarm();
                }
            }
        });
        alarmPlayer = player;
        player.start();
    }

    private void stopAlarm() {
        final MediaPlayer player = alarmPlayer;
        alarmPlayer = null;
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
    }

    /**
     * Makes the input method with that id the default one. Writing the secure setting needs
     * system rights; without them the app asks for root the way it does elsewhere.
     */
    private void switchInputMethod(final String id) {
        if (id == null || id.isEmpty()) {
            return;
        }
        try {
            Settings.Secure.putString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, id);
        } catch (SecurityException e) {
            rootExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    runAsRoot("ime set " + id);
                }
            });
        }
    }

    private static boolean runAsRoot(String command) {
        try {
            final Process process = new ProcessBuilder(System.getProperty("spencommand.su", "su"), "-c", command).redirectErrorStream(true).start();
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Starts what a shortcut names: a built-in tool (50-53), an activity (class and package
     * joined as the app chooser stores them) or an app.
     */
    private void launchTarget(String target) {
        if (TextUtils.isDigitsOnly(target)) {
            switch (Integer.valueOf(target)) {
                case TOOL_POSTIT:
                    showPostIt((int) (12.0f * DisplayUtils.displayInfo.metrics.density), (int) (PostItNote.baseSize * 1.5f));
                    break;
                case TOOL_MAGNIFIER:
                    showMagnifier(this);
                    break;
                case TOOL_CLIPBOARD:
                    showClipboardManager();
                    break;
                case TOOL_SCRAPBOOK:
                    showScrapbook();
                    break;
            }
            return;
        }
        Intent intent = null;
        if (target.contains(ResBaseAPI.V("xg3Wi!3"))) {
            final String[] parts = target.split(ResBaseAPI.V("xg3Wi!3"));
            if (parts.length == 2) {
                intent = new Intent();
                intent.setComponent(new ComponentName(parts[1], parts[0]));
            }
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(target);
        }
        if (intent == null) {
            showToast(getString(R.string.popupCommander_unableToLaunchApplication), Toast.LENGTH_LONG);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            showToast(getString(R.string.popupCommander_unableToLaunchApplication), Toast.LENGTH_LONG);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Touchscreen lock

    /**
     * Releases (enabled) or grabs the touchscreen input device so finger touches stop or come
     * back.
     */
    private void setTouchscreenEnabled(boolean enabled) {
        final String device = PrefsStore.lastValue;
        if (device == null || device.isEmpty() || device.equals("-1") || !NDKClass.setDeviceEnabled(device, enabled)) {
            showToast(getString(R.string.backgroundSPenPoller_unableLockTouchscreen), Toast.LENGTH_LONG);
            return;
        }
        if (popup != null) {
            popup.touchscreenEnabled = enabled;
        }
        showToast(getString(enabled ? R.string.backgroundSPenPoller_touchscreenEnabled
                : R.string.backgroundSPenPoller_touchscreenDisabled), Toast.LENGTH_SHORT);
    }

    // ---------------------------------------------------------------------------------------
    // Cursor

    /**
     * Gives the running cursor the saved cursor settings.
     */
    private void applyCursorSettings() {
        final CursorSession session = cursorSession;
        if (session == null) {
            return;
        }
        session.setDimension(PrefsStore.cursorSize);
        session.applyColor(PrefsStore.cursorColor);
        cursorImageSet = DisplayUtils.isValidFile(PrefsStore.cursorImageUri);
        session.setImage(cursorImageSet ? PrefsStore.cursorImageUri : null);
        session.setImageScale(PrefsStore.cursorScale);
        // Opacity in percent; the cursor view turns it into an alpha
        session.setImageAlpha(PrefsStore.alphaLevel);
        session.setOffset(PrefsStore.cursorOffsetX, PrefsStore.cursorOffsetY);
        session.setAutoHide(PrefsStore.cursorExtraEnabled);
        session.setShowDistance(PrefsStore.cursorOverlayOption);
        session.setThreshold(PrefsStore.posA);
    }

    private void showCursor(final boolean show) {
        final CursorSession session = cursorSession;
        if (session == null || (show && !PrefsStore.wasEnabled && !cursorImageSet)) {
            return;
        }
        if (show) {
            if (!session.isServiceReady()) {
                // The first show since the cursor service was bound: it takes the saved settings
                applyCursorSettings();
            }
            // Attaches the cursor overlay (on the main thread)
            session.refreshDisplay();
        }
        // Then shows or hides it there, in order with the position pushes
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                session.setCursorVisible(show);
            }
        });
    }

    /**
     * While the cursor offset bars are dragged the pen does not move the cursor, and the cursor
     * stays shown at the screen centre so the offset can be seen.
     */
    private void setCursorPreview(boolean preview) {
        cursorPaused = preview;
        final CursorSession session = cursorSession;
        if (session == null) {
            return;
        }
        session.setPaused(preview);
        if (preview) {
            DisplayUtils.refreshDisplayInfo(this);
            session.refreshDisplay();
            // After the overlay's attach, which runs on the main thread
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CursorController.setVisible(true);
                    if (CursorController.service != null) {
                        try {
                            CursorController.service.isInside(DisplayUtils.displayInfo.size.x / 2, DisplayUtils.displayInfo.size.y / 2);
                        } catch (android.os.RemoteException e) {
                            return;
                        }
                    }
                }
            });
        } else if (!hovering) {
            session.setCursorVisible(false);
        }
    }

    /**
     * The Xposed module's cursor shape: a text caret of the given height over edit texts and
     * selectable text, the active shape over enabled views with text, else the default.
     */
    static void setCursorShape(boolean hasText, int superClass, boolean enabled, int height, boolean textSelection) {
        final backgroundSpenPoller service = instance;
        if (service == null || service.cursorSession == null || service.autoscrolling) {
            return;
        }
        int shape = CURSOR_DEFAULT;
        if (superClass == SUPERCLASS_EDITTEXT || textSelection) {
            shape = CURSOR_EDITTEXT;
        } else if (enabled && hasText) {
            shape = CURSOR_ACTIVE;
        }
        service.cursorSession.setRange(shape, height);
    }

    static void startAutoscroll(boolean up) {
        final backgroundSpenPoller service = instance;
        if (service == null) {
            return;
        }
        service.autoscrolling = true;
        if (service.cursorSession != null) {
            service.cursorSession.setRange(up ? CURSOR_SCROLLUP : CURSOR_SCROLLDOWN, 0);
        }
    }

    static void stopAutoscroll() {
        final backgroundSpenPoller service = instance;
        if (service == null) {
            return;
        }
        service.autoscrolling = false;
        if (service.cursorSession != null) {
            service.cursorSession.setRange(CURSOR_DEFAULT, 0);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Quick menu

    static void scheduleShow(final int x, final int y, int delayMs) {
        final backgroundSpenPoller service = instance;
        if (service == null || service.popup == null) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                service.popup.show(service, x, y);
            }
        }, delayMs);
    }

    static void scheduleHide(final int fallbackMode, int delayMs) {
        final backgroundSpenPoller service = instance;
        if (service == null || service.popup == null) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                service.popup.hide(service, fallbackMode);
            }
        }, delayMs);
    }

    static void scheduleRelease(int delayMs, final int mode, final boolean forceUnload) {
        final backgroundSpenPoller service = instance;
        if (service == null || service.popup == null) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                service.popup.release(service, mode, forceUnload);
            }
        }, delayMs);
    }

    /**
     * The popup is on screen: state 3 is the only state hide() acts in.
     */
    static void onPopupShown() {
        final backgroundSpenPoller service = instance;
        if (service != null && service.popup != null) {
            service.popup.state = 3;
        }
    }

    /**
     * Lays the quick menu out again from the settings and reloads its background.
     */
    static void refreshQuickMenu(boolean fallbackMode, boolean forceReload) {
        final backgroundSpenPoller service = instance;
        if (service == null || service.popup == null) {
            return;
        }
        service.popup.computeLayout();
        AppList.loadBackground(service, fallbackMode, forceReload);
    }

    /**
     * After delayMs closes the quick menu if it is open (unloading its images) and lays it out
     * again, so its next show uses the new settings. Only popup 0, the quick menu, exists.
     */
    static boolean reloadPopup(int popupIndex, int delayMs) {
        final backgroundSpenPoller service = instance;
        if (popupIndex != 0 || service == null || service.popup == null) {
            return false;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (service.popup.popupView != null) {
                    service.popup.hide(service, 1);
                }
                service.popup.computeLayout();
            }
        }, delayMs);
        return true;
    }

    /**
     * Releases the quick menu built for the given type (the type it had before a change).
     */
    static void resetPopup(int popupIndex, final int type, final boolean forceUnload) {
        final backgroundSpenPoller service = instance;
        if (popupIndex != 0 || service == null || service.popup == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (service.popup.popupView != null && service.popup.popupView.isAttachedToWindow()) {
                    ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).removeView(service.popup.popupView);
                }
                service.popup.release(service, type, forceUnload);
                if (forceUnload) {
                    AppList.customBackground = null;
                }
            }
        });
    }

    /**
     * Option 0: the menu's animations. It leaves the menu its handler: without one AppList skips
     * the fly-in that makes the shortcut buttons visible (they start transparent), and the
     * settings turn this option off for the blurred menu, whose buttons only the fly-in places on
     * the arc. Option 1: the open menu was opened by the pen removal and closes when the pen goes
     * back.
     */
    static void updatePopupOption(int option, boolean enabled) {
        final backgroundSpenPoller service = instance;
        if (service == null || service.popup == null) {
            return;
        }
        if (option == 1) {
            service.removalPopup = enabled;
        }
    }

    private static ArrayList<AppList.MenuItem2> listFor(int listType) {
        switch (listType) {
            case 0:
                return AppList.menuItems;
            case 1:
                return quickShortcuts;
            case 2:
                return primaryApps;
            case 3:
                return secondaryApps;
        }
        return null;
    }

    /**
     * Reloads the icons of one shortcut list (0 quick menu, 1 secondary shortcuts, 2 and 3 the
     * app lists, 4 the removal shortcut): the icon pack's icon where it has one, else the app's or
     * the tool's own; grey when the settings ask for it.
     */
    static void refreshShortcutIcons(int listType, boolean grayscale) {
        final Context context = anyContext();
        if (context == null) {
            return;
        }
        final ArrayList<AppList.MenuItem2> items;
        if (listType == 4) {
            items = new ArrayList<>();
            if (PrefsStore.selectedShortcut != null) {
                items.add(PrefsStore.selectedShortcut);
            }
        } else {
            items = listFor(listType);
        }
        if (items == null) {
            return;
        }
        for (AppList.MenuItem2 item : items) {
            item.icon = loadShortcutIcon(context, item.target, grayscale);
        }
    }

    private static Drawable loadShortcutIcon(Context context, String target, boolean grayscale) {
        Drawable icon = null;
        if (target == null || target.isEmpty()) {
            icon = context.getResources().getDrawable(R.drawable.ic_add_application);
        } else if (TextUtils.isDigitsOnly(target)) {
            icon = DisplayUtils.resizeIconDrawable(context,
                    context.getResources().getDrawable(DisplayUtils.getToolIcon(Integer.valueOf(target))));
        } else {
            icon = IconPackImporterActivity.findIconDrawable(context, iconPackTrees, target);
            if (icon == null) {
                try {
                    if (target.contains(ResBaseAPI.V("xg3Wi!3"))) {
                        final String[] parts = target.split(ResBaseAPI.V("xg3Wi!3"));
                        if (parts.length == 2) {
                            icon = context.getPackageManager().getActivityIcon(new ComponentName(parts[1], parts[0]));
                        }
                    } else {
                        icon = context.getPackageManager().getApplicationIcon(target);
                    }
                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    icon = context.getResources().getDrawable(R.drawable.ic_add_application);
                }
                if (icon != null) {
                    icon = DisplayUtils.resizeIconDrawable(context, icon);
                }
            }
        }
        return grayscale && icon != null ? DisplayUtils.applyGrayscale(icon) : icon;
    }

    /**
     * A shortcut list changed: an open settings screen shows the new shortcuts (the quick menu
     * binds its list on each show).
     */
    static void reloadShortcuts(final int listType, int delayMs) {
        final backgroundSpenPoller service = instance;
        if (service == null) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final fragment_settings settings = service.openSettings();
                if (settings != null) {
                    synchronized (MainActivity.deviceListLock) {
                        settings.refreshShortcuts(listType, MainActivity.deviceList);
                    }
                }
            }
        }, delayMs);
    }

    /**
     * Icon refresh for the two shortcut lists that show icons: 0 the quick menu, 1 the secondary
     * shortcuts.
     */
    static void refreshIcon(int listType, boolean grayscale) {
        refreshShortcutIcons(listType, grayscale);
        reloadShortcuts(listType, 0);
    }

    /**
     * Apps were installed or removed: shortcuts to apps that are gone become empty slots, and the
     * lists are shown again (with their icons reloaded when refreshIcons is set).
     */
    static void onPackagesChanged(boolean refreshIcons) {
        final Context context = anyContext();
        if (context == null) {
            return;
        }
        for (int listType = 0; listType <= 3; listType++) {
            final ArrayList<AppList.MenuItem2> items = listFor(listType);
            if (items == null) {
                continue;
            }
            for (int i = items.size() - 1; i >= 0; i--) {
                final AppList.MenuItem2 item = items.get(i);
                final String pkg = packageOf(item.target);
                if (pkg == null || DisplayUtils.isPackageInstalled(context, pkg)) {
                    continue;
                }
                if (listType >= 2) {
                    items.remove(i);
                } else {
                    item.mName = context.getString(R.string.settings_shortcut) + " n." + item.actionCode;
                    item.target = "";
                }
            }
            if (refreshIcons) {
                refreshShortcutIcons(listType, PrefsStore.useCustomIcon);
            }
            reloadShortcuts(listType, 0);
        }
        PrefsStore.saveAll(context, true);
    }

    /**
     * The package a shortcut target names, or null for empty and tool targets.
     */
    private static String packageOf(String target) {
        if (target == null || target.isEmpty() || TextUtils.isDigitsOnly(target)) {
            return null;
        }
        if (target.contains(ResBaseAPI.V("xg3Wi!3"))) {
            final String[] parts = target.split(ResBaseAPI.V("xg3Wi!3"));
            return parts.length == 2 ? parts[1] : null;
        }
        return target;
    }

    // ---------------------------------------------------------------------------------------
    // The open settings screen

    private void trackActivities() {
        activityCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumedActivity == activity) {
                    resumedActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Only the resumed activity is of interest
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Only the resumed activity is of interest
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Only the resumed activity is of interest
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                // Nothing is kept across instances
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (resumedActivity == activity) {
                    resumedActivity = null;
                }
            }
        };
        getApplication().registerActivityLifecycleCallbacks(activityCallbacks);
    }

    /**
     * The settings screen when it is the one on screen, else null.
     */
    private fragment_settings openSettings() {
        final Activity activity = resumedActivity;
        if (activity == null) {
            return null;
        }
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof fragment_settings && fragment.isAdded()) {
                return (fragment_settings) fragment;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Gestures and screen capture

    /**
     * A tap drawn on the gesture overlay: delivered to the window under it once the overlay is
     * gone, after delayMs.
     */
    static void sendTap(final int x, final int y, int delayMs) {
        whenOverlayGone(new Runnable() {
            @Override
            public void run() {
                HostScreen.tap(x, y);
            }
        }, delayMs, SystemClock.elapsedRealtime() + delayMs + 1000);
    }

    /**
     * Runs work on the main thread after delayMs, once the gesture overlay has left the screen
     * (the window manager removes it a moment after it asked), or at the deadline.
     */
    private static void whenOverlayGone(final Runnable work, long delayMs, final long deadline) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final backgroundSpenPoller service = instance;
                if (service != null && service.overlayShown && SystemClock.elapsedRealtime() < deadline) {
                    mainHandler.postDelayed(this, 50);
                    return;
                }
                work.run();
            }
        }, delayMs);
    }

    /**
     * A gesture that asks for a screenshot: the bounds (all zero for the whole screen) of the
     * stroke, drawn at the given screen orientation, for the overlay's command type (0 the
     * screenshot editor, 1 a post-it layer, 2 the quick menu background). The capture waits for
     * the overlay to leave the screen, up to mWaitingScreenshotEnd while the overlay set it, else
     * up to timeoutMs.
     */
    static void sendGesture(double length, double distance, int left, int top, int right, int bottom,
                            int orientation, int commandType, long timeoutMs) {
        final backgroundSpenPoller service = instance;
        if (service == null || length < 0 && distance < 0) {
            return;
        }
        android.graphics.Rect bounds = new android.graphics.Rect(left, top, right, bottom);
        DisplayUtils.refreshDisplayInfo(service);
        if (orientation != DisplayUtils.displayInfo.orientation && !bounds.isEmpty()) {
            // The screen turned since the stroke: its bounds turn with it
            bounds = new android.graphics.Rect(top, left, bottom, right);
        }
        // While the overlay says a screenshot stroke is on, the capture may wait that long
        final long wait = mWaitingScreenshotEnd > 0 ? mWaitingScreenshotEnd : timeoutMs;
        service.captureWhenOverlayGone(commandType, bounds, SystemClock.elapsedRealtime() + wait);
    }

    private void captureWhenOverlayGone(final int target, final android.graphics.Rect bounds, final long deadline) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (overlayShown && SystemClock.elapsedRealtime() < deadline) {
                    mainHandler.postDelayed(this, 50);
                    return;
                }
                captureFor(target, bounds);
            }
        });
    }

    /**
     * Captures the screen (cropped to bounds when given) for the screenshot editor, a post-it
     * layer or the quick menu background.
     */
    private void captureFor(final int target, final android.graphics.Rect bounds) {
        if (target == CAPTURE_EDITOR && sharedInstance != null) {
            showToast(getString(R.string.popupCommander_previousScreenshotIsOpened), Toast.LENGTH_LONG);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap screen = HostScreen.capture(backgroundSpenPoller.this);
                if (target == CAPTURE_POSTIT) {
                    // The post-its were hidden for the capture
                    PostItManager.setAllVisible(true);
                }
                if (screen == null) {
                    showToast(getString(R.string.screenshotResizer_unableToSaveAsPNG), Toast.LENGTH_LONG);
                    return;
                }
                if (bounds != null && !bounds.isEmpty()) {
                    final android.graphics.Rect crop = new android.graphics.Rect(bounds);
                    if (crop.intersect(0, 0, screen.getWidth(), screen.getHeight()) && !crop.isEmpty()) {
                        final Bitmap cropped = Bitmap.createBitmap(screen, crop.left, crop.top, crop.width(), crop.height());
                        if (cropped != screen) {
                            screen.recycle();
                        }
                        screen = cropped;
                    }
                }
                onCaptured(target, screen);
            }
        });
    }

    private void onCaptured(int target, Bitmap screen) {
        switch (target) {
            case CAPTURE_POSTIT:
                PostItManager.applyCapturedBitmap(screen);
                break;
            case CAPTURE_QUICKMENU_BACKGROUND:
                // The blurred screen becomes the menu's background until the menu closes again
                AppList.customBackground = new BitmapDrawable(getResources(), DisplayUtils.blurBitmap(this, screen));
                if (popup != null) {
                    // show() left state 1 while it waited for the image
                    popup.release(this, PrefsStore.modeIndex, false);
                    scheduleShow(screenX, screenY, 0);
                }
                break;
            default: {
                final File file = new File(getCacheDir(), "screenshot_" + System.currentTimeMillis() + ".png");
                if (ScreenshotEditorFullscreenActivity.saveBitmap(screen, file) == null) {
                    showToast(getString(R.string.screenshotResizer_unableToSaveAsPNG), Toast.LENGTH_LONG);
                    return;
                }
                sharedInstance = new SharedCapture(screen, file);
                PrefsStore.statsCaptures++;
                sendEvent(this, "gestures_screenshottaken");
                ScreenshotEditorFullscreenActivity.open(this, file.getAbsolutePath());
                break;
            }
        }
    }

    /**
     * Swipe down on the gesture overlay: the back action, to the window below the overlay.
     */
    static void performSwipeDownAction() {
        whenOverlayGone(new Runnable() {
            @Override
            public void run() {
                HostScreen.back();
            }
        }, 0, SystemClock.elapsedRealtime() + 1000);
    }

    /**
     * The overlay's stroke ended: after delayMs the overlay finishes, which reads the stroke as a
     * tap, a gesture or a swipe when save is set.
     */
    static void onStrokeEnd(final boolean immediate, final boolean save, int delayMs) {
        final Context context = anyContext();
        if (context == null) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SpenCommandOverlay.finish(context, immediate, save);
            }
        }, delayMs);
    }

    /**
     * The overlay left the screen; a capture waiting for that may go.
     */
    static void onOverlayDetached() {
        final backgroundSpenPoller service = instance;
        if (service != null) {
            service.overlayShown = false;
        }
        SpenCommandOverlay.markDone();
        mWaitingScreenshotEnd = -1;
    }

    static void setGesturePathEffect(int effect) {
        PrefsStore.gesturePathEffect = effect;
        SpenCommandOverlay.updateDashEffect();
    }

    /**
     * Sends an automation broadcast other apps can listen for.
     */
    static void triggerEvent(Context context, String action) {
        if (context == null || action == null || action.isEmpty()) {
            return;
        }
        context.sendBroadcast(new Intent(action));
    }

    /**
     * The automation broadcast of a pen or gesture event, when its settings_sendintent_* option
     * (a check box of the settings screen, key "sendintent_" + event) is on. The action is the
     * package name, a dot and the event in capitals.
     */
    private static void sendEvent(Context context, String event) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sendintent_" + event, false)) {
            triggerEvent(context, context.getPackageName() + "." + event.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * The editor saved the screenshot: the capture's temporary file is no longer needed.
     */
    static void onScreenshotSaved(Context context, File saved) {
        final SharedCapture capture = sharedInstance;
        if (capture != null) {
            capture.release(true);
            if (capture.refCount <= 0) {
                sharedInstance = null;
            }
        }
        if (saved != null) {
            showToast(context.getString(R.string.screenshotResizer_imageSaved) + ": " + saved.getName(), Toast.LENGTH_SHORT);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Tools of the quick menu

    /**
     * Opens a new post-it note with the given margins from the screen's top-left corner.
     */
    static void showPostIt(final int marginX, final int marginY) {
        final Context context = anyContext();
        if (context == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DisplayUtils.refreshDisplayInfo(context);
                final PostItManager note = new PostItManager(context, newNoteListener);
                if (note.createWindow(marginX, marginY)) {
                    note.addToWindow(note.layoutParams, marginX, marginY, View.VISIBLE);
                }
            }
        });
    }

    /**
     * A new note stays drawable; everything else is as for the notes restored from storage.
     */
    private static final PostItListener newNoteListener = new PostItListener() {
        @Override
        public boolean isDrawable() {
            return true;
        }

        @Override
        public void onLoaded(boolean result) {
            PostItManager.defaultListener.onLoaded(result);
        }

        @Override
        public void onBind(PostItManager.PostItViews views) {
            PostItManager.defaultListener.onBind(views);
        }

        @Override
        public void onMinimize(PostItManager.PostItViews views) {
            PostItManager.defaultListener.onMinimize(views);
        }

        @Override
        public void onMaximize(PostItManager.PostItViews views) {
            PostItManager.defaultListener.onMaximize(views);
        }
    };

    static void showClipboardManager() {
        final Context context = anyContext();
        if (context == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ClipboardFloating.restoreOrShow(context);
            }
        });
    }

    static void showScrapbook() {
        final Context context = anyContext();
        if (context == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ScrapbookActivity.show(context);
            }
        });
    }

    /**
     * The post-its are paused by the app monitor and one was asked for: says so.
     */
    static void showDisabledWarning() {
        final Context context = anyContext();
        if (context != null) {
            showToast(context.getString(R.string.postIT_temporarilyDisabled), Toast.LENGTH_LONG);
        }
    }

    /**
     * A touch on a post-it that lies under another one: it comes to the front and takes the touch.
     */
    static boolean handleOverlayTouch(View view) {
        if (view == null || !(view.getTag() instanceof PostItManager.PostIt)) {
            return false;
        }
        return PostItManager.bringToFront(view.getContext(), (PostItManager.PostIt) view.getTag());
    }

    // ---------------------------------------------------------------------------------------
    // Magnifier

    /**
     * Opens the magnifier at the pen: the captured screen, zoomed. A tap steps the zoom from the
     * minimum to the maximum level, a long press closes it.
     */
    static void showMagnifier(final Context context) {
        final backgroundSpenPoller service = instance;
        if (service == null || !PrefsStore.magnifierEnabled) {
            return;
        }
        // Lets the quick menu leave the screen before the capture
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                service.openMagnifier(context);
            }
        }, 400);
    }

    private void openMagnifier(Context context) {
        closeMagnifier();
        magnifierSource = HostScreen.capture(this);
        if (magnifierSource == null) {
            return;
        }
        DisplayUtils.refreshDisplayInfo(this);
        magnifierStep = 0;
        final ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                magnifierStep = (magnifierStep + 1) % Math.max(2, PrefsStore.magnifierZoomSteps);
                renderMagnifier();
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                closeMagnifier();
                return true;
            }
        });
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.setTitle(getString(R.string.magnifier_title));
        magnifierView = view;
        magnifierX = screenX > 0 ? screenX : DisplayUtils.displayInfo.size.x / 2;
        magnifierY = screenY > 0 ? screenY : DisplayUtils.displayInfo.size.y / 2;
        layoutMagnifier(params);
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
        renderMagnifier();
    }

    private int magnifierWidth() {
        return DisplayUtils.displayInfo.size.x;
    }

    private int magnifierHeight() {
        return Math.max(1, DisplayUtils.displayInfo.size.y * PrefsStore.magnifierSizePercent / 100);
    }

    /**
     * Above the pen, or below it when there is no room above.
     */
    private void layoutMagnifier(WindowManager.LayoutParams params) {
        params.width = magnifierWidth();
        params.height = magnifierHeight();
        params.x = 0;
        final int gap = (int) (20 * DisplayUtils.displayInfo.metrics.density);
        params.y = magnifierY - params.height - gap >= 0 ? magnifierY - params.height - gap : magnifierY + gap;
    }

    private float magnifierZoom() {
        final int steps = Math.max(2, PrefsStore.magnifierZoomSteps);
        return PrefsStore.ocrZoom + (PrefsStore.ocrMaxZoom - PrefsStore.ocrZoom) * magnifierStep / (steps - 1);
    }

    /**
     * Draws the part of the captured screen around the pen at the current zoom, filtered as the
     * settings say (0 nearest, 1 linear, the order of magnifierFilterTypes).
     */
    private void renderMagnifier() {
        final ImageView view = magnifierView;
        final Bitmap source = magnifierSource;
        if (view == null || source == null || source.isRecycled()) {
            return;
        }
        final float zoom = Math.max(1f, magnifierZoom());
        final int w = magnifierWidth();
        final int h = magnifierHeight();
        final int srcW = Math.max(1, Math.min(source.getWidth(), Math.round(w / zoom)));
        final int srcH = Math.max(1, Math.min(source.getHeight(), Math.round(h / zoom)));
        final int left = Math.max(0, Math.min(source.getWidth() - srcW, magnifierX - srcW / 2));
        final int top = Math.max(0, Math.min(source.getHeight() - srcH, magnifierY - srcH / 2));
        final Matrix matrix = new Matrix();
        matrix.setScale((float) w / srcW, (float) h / srcH);
        view.setImageBitmap(Bitmap.createBitmap(source, left, top, srcW, srcH, matrix, PrefsStore.magnifierFilter == 1));
    }

    private void moveMagnifier(int x, int y) {
        if (magnifierView == null) {
            return;
        }
        magnifierX = x;
        magnifierY = y;
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) magnifierView.getLayoutParams();
        if (params != null && magnifierView.isAttachedToWindow()) {
            layoutMagnifier(params);
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(magnifierView, params);
        }
        renderMagnifier();
    }

    private void closeMagnifier() {
        final ImageView view = magnifierView;
        magnifierView = null;
        if (view != null && view.isAttachedToWindow()) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(view);
        }
        if (magnifierSource != null) {
            magnifierSource.recycle();
            magnifierSource = null;
        }
    }

    /**
     * Turning the magnifier off closes an open one.
     */
    static boolean setMagnifierEnabled(boolean enabled) {
        final backgroundSpenPoller service = instance;
        if (!enabled && service != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.closeMagnifier();
                }
            });
        }
        return true;
    }

    /**
     * The size percentage or the zoom steps changed (both already saved): an open magnifier takes
     * them. Values below 1 are refused.
     */
    static boolean applyMagnifierSize(int value) {
        if (value < 1) {
            return false;
        }
        final backgroundSpenPoller service = instance;
        if (service != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.magnifierView != null) {
                        service.magnifierStep = Math.min(service.magnifierStep, Math.max(2, PrefsStore.magnifierZoomSteps) - 1);
                        service.moveMagnifier(service.magnifierX, service.magnifierY);
                    }
                }
            });
        }
        return true;
    }

    /**
     * 0 nearest, 1 linear; other values are refused.
     */
    static boolean setMagnifierFilter(int filter) {
        if (filter != 0 && filter != 1) {
            return false;
        }
        final backgroundSpenPoller service = instance;
        if (service != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.renderMagnifier();
                }
            });
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // App monitor: keep the screen on for some apps, pause the pen actions for others

    private boolean appMonitorWanted() {
        return PrefsStore.disabledByAppEnabled || PrefsStore.gesturesDisabledByApp
                || (primaryApps != null && !primaryApps.isEmpty());
    }

    private final Runnable appCheckTask = new Runnable() {
        @Override
        public void run() {
            checkForegroundApp();
        }
    };

    private final Runnable appMonitorTask = new Runnable() {
        @Override
        public void run() {
            checkForegroundApp();
            if (appMonitorRepeat) {
                mainHandler.postDelayed(this, PrefsStore.appCheckInterval);
            }
        }
    };

    /**
     * Checks the foreground app after delayMs, and every appCheckInterval after that when repeat
     * is set.
     */
    static void startAppMonitor(boolean repeat, int delayMs) {
        final backgroundSpenPoller service = instance;
        if (service == null) {
            return;
        }
        service.appMonitorRepeat = repeat;
        mainHandler.removeCallbacks(service.appMonitorTask);
        mainHandler.postDelayed(service.appMonitorTask, delayMs);
    }

    /**
     * Stops the checks and undoes what they set.
     */
    static void stopAppMonitor() {
        final backgroundSpenPoller service = instance;
        if (service == null) {
            return;
        }
        service.appMonitorRepeat = false;
        mainHandler.removeCallbacks(service.appMonitorTask);
        service.setKeepScreenOn(false);
        service.setPenActionsPaused(false, false);
    }

    private void checkForegroundApp() {
        final String pkg = foregroundPackage(this);
        setKeepScreenOn(pkg != null && listContains(primaryApps, pkg));
        final boolean listed = pkg != null && listContains(secondaryApps, pkg);
        setPenActionsPaused(listed && PrefsStore.disabledByAppEnabled, listed && PrefsStore.gesturesDisabledByApp);
    }

    private static boolean listContains(ArrayList<AppList.MenuItem2> list, String pkg) {
        if (list == null) {
            return false;
        }
        for (AppList.MenuItem2 item : list) {
            if (pkg.equals(item.target)) {
                return true;
            }
        }
        return false;
    }

    private void setKeepScreenOn(boolean keepOn) {
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return;
        }
        if (keepOn) {
            if (keepOnWakeLock == null) {
                keepOnWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "spencommand:keepscreenon");
            }
            if (!keepOnWakeLock.isHeld()) {
                keepOnWakeLock.acquire();
            }
        } else if (keepOnWakeLock != null && keepOnWakeLock.isHeld()) {
            keepOnWakeLock.release();
        }
    }

    /**
     * While a listed app is in front the pen actions (quick menu, gestures, post-its) or only the
     * gestures are paused.
     */
    private void setPenActionsPaused(boolean all, boolean gestures) {
        if (all != penActionsPaused) {
            PostItManager.setTemporarilyDisabled(all, all);
            PostItManager.setAllVisible(!all);
        }
        penActionsPaused = all;
        gesturesPaused = gestures;
    }

    /**
     * The package of the app in front, from the usage statistics of the last two minutes (the
     * checks come at most a minute apart); with no app brought to the front since, the last one
     * found.
     */
    private static String foregroundPackage(Context context) {
        final UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            return null;
        }
        final long now = System.currentTimeMillis();
        final UsageEvents events = usm.queryEvents(now - 120_000L, now);
        if (events == null) {
            return lastForegroundPackage;
        }
        final UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                lastForegroundPackage = event.getPackageName();
            }
        }
        return lastForegroundPackage;
    }

    /**
     * The process of the app in front, or null when it can't be told.
     */
    static ActivityManager.RunningAppProcessInfo getForegroundProcess(Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        final List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        final String pkg = foregroundPackage(context);
        ActivityManager.RunningAppProcessInfo foreground = null;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (pkg != null && process.pkgList != null) {
                for (String p : process.pkgList) {
                    if (pkg.equals(p)) {
                        return process;
                    }
                }
            }
            if (foreground == null && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && !context.getPackageName().equals(process.processName)) {
                foreground = process;
            }
        }
        return foreground;
    }

    /**
     * The sound picked for the first (pen removed) or second (pen inserted) alert.
     */
    static void setAlarmSound(boolean first, String uri, String title) {
        if (first) {
            PrefsStore.alarmSoundUri = uri;
            PrefsStore.alarmSoundTitle = title;
        } else {
            PrefsStore.secondAlarmSoundUri = uri;
            PrefsStore.secondAlarmSoundTitle = title;
        }
        final Context context = anyContext();
        if (context != null) {
            PrefsStore.saveAll(context, true);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Xposed module

    /**
     * The module is active: its settings go to the device list the settings and status pages
     * show.
     */
    static void onXpenStarted(int[] cfgHint) {
        if (cfgHint == null) {
            return;
        }
        xpenConfiguration = new XPenConfiguration(cfgHint);
        synchronized (MainActivity.deviceListLock) {
            if (MainActivity.deviceList != null) {
                MainActivity.deviceList.xpenConfiguration = xpenConfiguration;
                MainActivity.deviceList.secondaryFlag = true;
                MainActivity.deviceList.xposedInstalled = true;
            }
        }
    }

    /**
     * Shows the module's hint above or below the hovered view. A positive duration hides it
     * after that many milliseconds.
     */
    static void showHint(final Hint.ShowHintStructure structure, final int duration) {
        final backgroundSpenPoller service = instance;
        if (service == null || structure == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mainHandler.removeCallbacks(service.hideHintTask);
                if (service.hint == null) {
                    service.hint = new Hint(service);
                }
                service.hint.show(structure.size[0], structure.size[1], structure);
                if (duration > 0) {
                    mainHandler.postDelayed(service.hideHintTask, duration);
                }
            }
        });
    }

    private final Runnable hideHintTask = new Runnable() {
        @Override
        public void run() {
            if (hint != null) {
                hint.hide();
            }
        }
    };

    /**
     * Hides the hint after delayMs; cancelPending drops a timed hide already waiting.
     */
    static void hideHint(int delayMs, boolean cancelPending) {
        final backgroundSpenPoller service = instance;
        if (service == null) {
            return;
        }
        if (cancelPending) {
            mainHandler.removeCallbacks(service.hideHintTask);
        }
        mainHandler.postDelayed(service.hideHintTask, delayMs);
    }

    /**
     * Text chosen for translation in another app: the translator window shows it.
     */
    static void translateText(String text) {
        final Context context = anyContext();
        if (context == null || text == null) {
            return;
        }
        final Intent intent = new Intent(context, TranslatorActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------------------------------
    // Icon packs

    private static File iconPackFile(Context context) {
        return new File(context.getFilesDir(), "iconpack.trees");
    }

    /**
     * Opens the icon pack importer with the trees of the pack in use.
     */
    private void openIconPackImporter() {
        final Intent intent = new Intent(this, IconPackImporterActivity.class);
        intent.putExtra(ResBaseAPI.V("OP6jcTD4"), iconPackTrees);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The loader extracted a pack: its icons are now matched with the installed apps.
     */
    static void onIconsImported(IconPackImporterActivity.IconPackImporterXMLReader.IconPackImporterXML_Importer importer, boolean showProgress) {
        final Context context = anyContext();
        if (context == null || importer == null) {
            return;
        }
        new IconPackImporterActivity.IconPackAssociationThread(context.getResources().getXml(R.xml.icon_pack_importer),
                importer, context, showProgress).start();
    }

    /**
     * A new import begins: the shortcuts stop using the old pack's files while they are replaced.
     */
    static void prepareIconImport() {
        iconPackTrees = null;
        broadcastsReceiver.watchedPackage = null;
    }

    /**
     * Stores the pack's trees (null removes the pack) and applies them: the shortcut icons, the
     * watched package and the settings row. Returns whether the store worked.
     */
    static boolean saveIconPack(IconPackImporterActivity.IconPackImporterXML_Trees trees, boolean showProgress) {
        final Context context = anyContext();
        if (context == null) {
            return false;
        }
        final File file = iconPackFile(context);
        if (trees == null) {
            if (file.exists() && !file.delete()) {
                return false;
            }
        } else {
            final Parcel parcel = Parcel.obtain();
            try {
                trees.writeToParcel(parcel, 0);
                final FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                return false;
            } finally {
                parcel.recycle();
            }
        }
        iconPackTrees = trees;
        broadcastsReceiver.watchedPackage = trees == null ? null
                : IconPackImporterActivity.getTreeValue(trees, IconPackImporterActivity.IconPackImporterXMLReader.InfoType.INFO_PACKAGENAME);
        synchronized (MainActivity.deviceListLock) {
            if (MainActivity.deviceList != null) {
                MainActivity.deviceList.iconPackTrees = trees;
            }
        }
        if (showProgress) {
            IconPackImporterActivity.dismissImportNotification(context);
        }
        final backgroundSpenPoller service = instance;
        if (service != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final fragment_settings settings = service.openSettings();
                    if (settings != null) {
                        settings.updateIconPackSummary(iconPackTrees);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Reads back the pack stored by saveIconPack.
     */
    private void loadIconPack() {
        final File file = iconPackFile(this);
        if (!file.exists()) {
            return;
        }
        final byte[] data = new byte[(int) file.length()];
        try {
            final FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < data.length) {
                    final int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return;
        }
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            iconPackTrees = IconPackImporterActivity.IconPackImporterXML_Trees.CREATOR.createFromParcel(parcel);
            broadcastsReceiver.watchedPackage = IconPackImporterActivity.getTreeValue(iconPackTrees,
                    IconPackImporterActivity.IconPackImporterXMLReader.InfoType.INFO_PACKAGENAME);
        } catch (RuntimeException e) {
            iconPackTrees = null;
        } finally {
            parcel.recycle();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Licence

    /**
     * Answers a licence request from the status page (null: the check at start). The licence
     * server's address is hidden and none is reachable here, so every answer is a refusal:
     * nothing here grants a licence, MainActivity.state is left as it is.
     */
    private void answerLicenceRequest(Pendingment request) {
        if (MainActivity.state == 74326) {
            return;
        }
        final boolean purchase = request != null && request.purchase;
        MainActivity.errorCode = purchase ? ERROR_PAYMENT_REJECTED : ERROR_LICENCE_NOT_FOUND;
        if (request == null || !request.replyWanted) {
            return;
        }
        final String message = purchase ? getString(R.string.mainActivity_errorPayPalPaymentRejected)
                : getString(R.string.backgroundSPenPoller_licenseNotFound) + ": "
                        + getString(R.string.mainActivity_errorLicenseNotFoundForEmail) + " " + request.account;
        // The non-modal message ends the page's waiting state and shows the answer
        SpenStatusFragment.sendActionBroadcast(this, false, message);
    }

    // ---------------------------------------------------------------------------------------
    // Update check

    /**
     * Runs the background update check when PrefsStore.nextCheckTime has come; the check itself
     * schedules the next one.
     */
    private final Runnable updateCheckTask = new Runnable() {
        @Override
        public void run() {
            if (SystemClock.elapsedRealtime() >= PrefsStore.nextCheckTime) {
                DisplayUtils.checkForUpdate(backgroundSpenPoller.this, false);
            }
            mainHandler.postDelayed(this, UPDATE_CHECK_INTERVAL);
        }
    };
}
