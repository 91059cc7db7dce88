package com.dravonex.spencommand;

import static com.dravonex.spencommand.PenDevice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * The magnifier (the quick menu's tool and its settings), the app monitor (keep screen on,
 * disable by app) and the black memo, from the app's start with the host's pen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagnifierMonitorMemoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PenDevice pen;
    private backgroundSpenPoller service;
    private MainActivity main;
    private fragment_settings settings;

    /** Starts the app with the host's pen and opens Settings; licensed when the test says so. */
    private void start(boolean licensed) throws Exception {
        pen = PenDevice.install();
        if (licensed) MainActivity.state = 74326;
        final StartChain chain = StartChain.run();
        service = (backgroundSpenPoller) chain.service;
        main = chain.main;
        openSettings();
    }

    private void openSettings() {
        final ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(drawer.getChildAt(3), 3, drawer.getItemIdAtPosition(3));
        StartChain.idle();
        settings = (fragment_settings) main.getFragmentManager().findFragmentById(R.id.container);
    }

    @After
    public void stop() {
        if (service != null) service.onDestroy();
        MainActivity.state = 0;
        PrefsStore.magnifierEnabled = PrefsStore.disabledByAppEnabled = PrefsStore.gesturesDisabledByApp = false;
        PrefsStore.blackMemoOption = PrefsStore.blackMemoOnLockscreen = false;
        PrefsStore.appCheckInterval = 10000;
        PrefsStore.spenPollingEnabled = true;
        PrefsStore.selectedShortcut = null;
        backgroundSpenPoller.primaryApps.clear();
        backgroundSpenPoller.secondaryApps.clear();
        PrefsStore.saveAll(app, false);
    }

    private Preference row(String key) {
        return settings.findPreference(key);
    }

    /** A value typed or picked on a settings row. */
    private void change(String key, Object value) {
        final Preference row = row(key);
        assertTrue(key, row.getOnPreferenceChangeListener().onPreferenceChange(row, value));
        StartChain.idle();
    }

    private void click(String key) {
        ReflectionHelpers.callInstanceMethod(row(key), "onClick");
        StartChain.idle();
    }

    /** Writes pen events to the device and lets the poll thread and the main thread take them. */
    private void feed(int... events) throws Exception {
        pen.write(events);
        Thread.sleep(150);
        StartChain.idle();
    }

    private void pressButton() throws Exception {
        feed(EV_KEY, BTN_STYLUS, 1, EV_SYN, 0, 0, EV_KEY, BTN_STYLUS, 0, EV_SYN, 0, 0);
        pass(600);
    }

    /** Lets ms of the app's time pass, the poll thread seeing the clock move. */
    private static void pass(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(400);
        StartChain.idle();
    }

    private static View topWindow() {
        final List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return windows.get(windows.size() - 1);
    }

    /** Black and grey pixels across the middle row of the magnifier's picture. */
    private static int[] blackAndGrey(ImageView magnifier) {
        final Bitmap shown = ((BitmapDrawable) magnifier.getDrawable()).getBitmap();
        final int[] count = new int[2];
        for (int x = 0; x < shown.getWidth(); x++) {
            final int red = Color.red(shown.getPixel(x, shown.getHeight() / 2));
            if (red < 255) count[red == 0 ? 0 : 1]++;
        }
        return count;
    }

    @Test
    public void magnifierShowsTheScreenAtThePenZoomedInStepsSizedAndFilteredAsSet() throws Exception {
        start(false);
        // Without OpenGL ES 2 the magnifier's settings are off and say why
        final String screen = "=zcYmbaM1oQ-!X";
        assertFalse(row(screen).isEnabled());
        assertEquals(app.getString(R.string.magnifier_opengl2notSupported), row(screen).getSummary());
        final ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        openSettings();
        assertTrue(row(screen).isEnabled());
        // On, zoom 2 to 4 in 3 steps, 20 % of the screen's height, nearest filter
        click(")V%Ur?!HFlsfet");
        change("TbHdBm-gozOLl", "2");
        change("D8)kvk.7I_4=EV3", "4");
        change("C!OyIn49pFnRr", "3");
        change("fOEc3XtIWAaZq", "20");
        change("0NfSv3T5XzaEl", "0");

        // On screen (320 x 470): white, a black 10 px square at (160, 300); the pen hovers there
        final Bitmap picture = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int x = 155; x < 165; x++) for (int y = 295; y < 305; y++) picture.setPixel(x, y, Color.BLACK);
        final ImageView page = new ImageView(app);
        page.setImageBitmap(picture);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(320, 470, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, 0);
        lp.gravity = Gravity.TOP | Gravity.START;
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).addView(page, lp);
        feed(EV_KEY, BTN_TOOL_PEN, 1, EV_ABS, 0, 5440, EV_ABS, 1, 11030, EV_SYN, 0, 0);
        // The quick menu's magnifier tool
        AppList.menuItems.get(0).target = "51";
        pressButton();
        AppList.menuItems.get(0).button.performClick();
        pass(600);
        final ImageView magnifier = (ImageView) topWindow();
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) magnifier.getLayoutParams();
        assertEquals(app.getString(R.string.magnifier_title), params.getTitle().toString());
        assertEquals(320, params.width);
        assertEquals(94, params.height);
        assertTrue("above the pen", params.y + params.height < 299 && params.y > 150);
        // The square, centred, at each zoom level a tap steps to, then back to the first
        for (int zoom : new int[] {2, 3, 4, 2}) {
            final int[] shown = blackAndGrey(magnifier);
            assertEquals(10 * zoom, shown[0], 1);
            assertEquals(0, shown[1]);
            assertEquals(Color.BLACK, ((BitmapDrawable) magnifier.getDrawable()).getBitmap().getPixel(160, 47));
            magnifier.performClick();
        }
        // The linear filter smooths the square's edges; the size follows the setting
        change("0NfSv3T5XzaEl", "1");
        assertTrue(blackAndGrey(magnifier)[1] > 0);
        change("fOEc3XtIWAaZq", "33");
        assertEquals(155, magnifier.getLayoutParams().height);
        // A long press closes it
        magnifier.performLongClick();
        StartChain.idle();
        assertFalse(magnifier.isAttachedToWindow());
    }

    private void installApp(String pkg, String label) {
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new BitmapDrawable(null, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }

    /** The app list row's add button, then the app in the chooser. */
    private void addApp(String key, String label) {
        row(key).getView(null, new FrameLayout(main)).findViewById(R.id.button_powerManagement_addApp).performClick();
        StartChain.idle();
        final ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                StartChain.idle();
                return;
            }
        throw new AssertionError("no " + label + " in the chooser");
    }

    /** The app comes to the front: the usage statistics' event. */
    private void toFront(String pkg) {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(pkg, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    private boolean keptOn() {
        final PowerManager.WakeLock lock = ReflectionHelpers.getField(service, "keepOnWakeLock");
        return lock != null && lock.isHeld();
    }

    @Test
    public void theScreenStaysOnWhileAKeepScreenOnAppIsInFront() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        installApp("com.example.reader", "Reader");
        start(true);
        change("e)k7(Wi4wP_H", "30000");
        addApp("F_lE(!qHQK8dD", "Reader");
        pass(0);
        assertFalse(keptOn());
        // Seen at the next check, appCheckInterval after the last
        toFront("com.example.reader");
        pass(10000);
        assertFalse(keptOn());
        pass(20000);
        assertTrue(keptOn());
        // No other app came to the front since: still on
        ShadowUsageStatsManager.reset();
        pass(30000);
        assertTrue(keptOn());
        toFront("com.example.other");
        pass(30000);
        assertFalse(keptOn());
        // S Pen polling off: the app monitor checks instead of the poll loop
        click("ruQtZ2S5IB%VV");
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            service.onStartCommand(intent, 0, 2);
        assertFalse(SpenCommandApplication.getInstance().touchState.isRunning);
        toFront("com.example.reader");
        pass(30000);
        assertTrue(keptOn());
    }

    private AppList menu() {
        return ReflectionHelpers.getField(service, "popup");
    }

    @Test
    public void listedAppsInFrontPauseThePenActionsOrTheGestures() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        installApp("com.example.game", "Game");
        start(true);
        // Disable by app: the usage access advice, and the app in its list
        click("FR6X1=opk,f9s");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        addApp("WFZ,a41*?NggZ", "Game");
        toFront("com.example.game");
        pass(10000);
        // No quick menu, no gestures, and a post-it (the removal shortcut's tool) says why
        feed(EV_KEY, BTN_TOOL_PEN, 1, EV_ABS, 0, 5000, EV_ABS, 1, 8000, EV_SYN, 0, 0);
        pressButton();
        assertEquals(0, menu().state);
        feed(EV_KEY, BTN_STYLUS, 1, EV_SYN, 0, 0, EV_KEY, BTN_TOUCH, 1, EV_SYN, 0, 0);
        pass(300);
        assertEquals(0, SpenCommandOverlay.state);
        feed(EV_KEY, BTN_TOUCH, 0, EV_SYN, 0, 0, EV_KEY, BTN_STYLUS, 0, EV_SYN, 0, 0);
        PrefsStore.selectedShortcut = new AppList.MenuItem2("post-it", null, "50", (short) 0);
        final int windows = WindowManagerGlobal.getInstance().getWindowViews().size();
        feed(EV_SW, SW_PEN_INSERTED, 0, EV_SYN, 0, 0);
        pass(300);
        assertEquals(app.getString(R.string.postIT_temporarilyDisabled), ShadowToast.getTextOfLatestToast());
        assertEquals(windows, WindowManagerGlobal.getInstance().getWindowViews().size());
        feed(EV_SW, SW_PEN_INSERTED, 1, EV_SYN, 0, 0);
        // Another app in front: the pen's actions come back
        toFront("com.example.other");
        pass(10000);
        pressButton();
        assertEquals(3, menu().state);

        // Gestures disabled by app: the game stops only the gestures
        click("FR6X1=opk,f9s");
        click("FYxkrdY0McwPx");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        toFront("com.example.game");
        pass(10000);
        feed(EV_KEY, BTN_STYLUS, 1, EV_SYN, 0, 0, EV_KEY, BTN_TOUCH, 1, EV_SYN, 0, 0);
        pass(300);
        assertEquals(0, SpenCommandOverlay.state);
        feed(EV_KEY, BTN_TOUCH, 0, EV_SYN, 0, 0, EV_KEY, BTN_STYLUS, 0, EV_SYN, 0, 0);
        menu().hide(app, 1);
        pressButton();
        assertEquals(3, menu().state);
    }

    private static int memos() {
        int count = 0;
        for (View window : WindowManagerGlobal.getInstance().getWindowViews())
            if (window.getTag() instanceof PostItManager.PostIt) count++;
        return count;
    }

    /** The pen comes out with the screen off and the keyguard locked, and goes back. */
    private int memosOnRemoval() throws Exception {
        final int before = memos();
        feed(EV_SW, SW_PEN_INSERTED, 0, EV_SYN, 0, 0);
        pass(300);
        feed(EV_SW, SW_PEN_INSERTED, 1, EV_SYN, 0, 0);
        return memos() - before;
    }

    @Test
    public void blackMemoOpensOnTheLockScreenOnlyWithASecureLockAndTheOption() throws Exception {
        start(true);
        // No secure lock: the lock-screen row is off and says why
        final String lockScreen = "dkTcNpCr#)ob2qw";
        assertFalse(row(lockScreen).isEnabled());
        assertEquals(app.getString(R.string.blackMemo_disabledByKeyguardIsNotEnabled), row(lockScreen).getSummary());
        final KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsDeviceSecure(true);
        openSettings();
        assertTrue(row(lockScreen).isEnabled());
        // Open on stylus removal, on the lock screen
        click("Zs5JLq-xpN6Vf");
        click(lockScreen);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        shadowOf(keyguard).setKeyguardLocked(true);
        assertEquals(1, memosOnRemoval());
        // Not on the lock screen without the option, nor without a secure lock
        click(lockScreen);
        assertEquals(0, memosOnRemoval());
        click(lockScreen);
        shadowOf(keyguard).setIsDeviceSecure(false);
        assertEquals(0, memosOnRemoval());
    }
}
