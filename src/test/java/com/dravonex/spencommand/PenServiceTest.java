package com.dravonex.spencommand;

import static com.dravonex.spencommand.PenDevice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The pen service from the app's start: the host's input devices and a pen event stream written
 * to the device file the HostInput stand-in reads, and what the app does with them.
 */
@RunWith(RobolectricTestRunner.class)
public class PenServiceTest {

    private static final int SW = 15;
    private final Application app = RuntimeEnvironment.getApplication();
    private PenDevice pen;
    private StartChain chain;
    private backgroundSpenPoller service;

    private void start() throws Exception {
        pen = PenDevice.install();
        chain = StartChain.run();
        service = (backgroundSpenPoller) chain.service;
    }

    @After
    public void stop() {
        if (service != null) service.onDestroy();
        MainActivity.state = 0;
        // The settings live on in PrefsStore's static store: put back what the tests turned on
        PrefsStore.touchscreenControlAvailable = PrefsStore.swipeDownGesture = PrefsStore.blackMemoOption = false;
        PrefsStore.imeSwitchEnabled = PrefsStore.openPopupOnSpenRemoved = false;
        PrefsStore.spenPollingEnabled = true;
        PrefsStore.selectedShortcut = null;
        PrefsStore.alarmSoundUri = PrefsStore.secondAlarmSoundUri = "";
        PrefsStore.saveAll(app, false);
    }

    /** Writes events to the pen's device and lets the poll thread and the main thread take them. */
    private void feed(int... events) throws Exception {
        pen.write(events);
        Thread.sleep(150);
        StartChain.idle();
    }

    /** Waits, letting the app's time pass too, until the condition holds. */
    private static void until(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Plays the system's part: hands the intents the app started to the running service. */
    private void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (backgroundSpenPoller.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 2);
        StartChain.idle();
    }

    /** Opens a section of the main screen's drawer: 1 status, 3 settings. */
    private <T> T section(int position) {
        final ListView list = (ListView) chain.main.findViewById(R.id.navigation_drawer);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        StartChain.idle();
        return (T) chain.main.getFragmentManager().findFragmentById(R.id.container);
    }

    /** A tap on a settings row. */
    private static void click(fragment_settings settings, String key) {
        ReflectionHelpers.callInstanceMethod(settings.findPreference(key), "onClick");
    }

    private List<String> toasts() {
        final List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts())
            texts.add(String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(toast), "text")));
        return texts;
    }

    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    private AppList quickMenu() {
        return ReflectionHelpers.getField(service, "popup");
    }

    private SpenCommandApplication.TouchState touchState() {
        return SpenCommandApplication.getInstance().touchState;
    }

    /** The pen hovers at raw (x, y). */
    private void hover(int x, int y) throws Exception {
        feed(EV_KEY, BTN_TOOL_PEN, 1, EV_ABS, 0, x, EV_ABS, 1, y, EV_SYN, 0, 0);
    }

    @Test
    public void devicesAreDetectedAndShownOnTheStatusAndSettingsPages() throws Exception {
        start();
        final fragment_settings.ParcelableDeviceList list = MainActivity.deviceList;
        assertEquals("sec_e-pen", list.deviceName);
        assertEquals("sec_touchscreen", list.touchscreenDevice);
        assertEquals("gpio-keys", list.keypadDevice);
        assertEquals(4095, list.pressureLevels);
        assertEquals(255, list.distanceLevels);
        assertEquals(126, list.tiltLevels);

        // The status page (behind the licence) lists what was found
        MainActivity.state = 74326;
        final SpenStatusFragment status = (SpenStatusFragment) chain.main.getFragmentManager().findFragmentById(R.id.container);
        status.refreshItems();
        List<String> shown = texts(status.getView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.fragmentMain_compatibleDeviceWithSPen)));
        assertTrue(shown.contains(app.getString(R.string.fragmentMain_pressureLevels, "4096")));
        assertTrue(shown.contains(app.getString(R.string.fragmentMain_distanceLevels)));
        assertTrue(shown.contains(app.getString(R.string.fragmentMain_tiltLevels)));

        // The settings page offers the pen and polling for it
        final fragment_settings settings = section(3);
        final android.preference.ListPreference device = (android.preference.ListPreference) settings.findPreference("D0Dzw73JVOZkY");
        assertEquals("sec_e-pen", device.getValue());
        assertTrue(settings.findPreference("ruQtZ2S5IB%VV").isEnabled());

        // A host without a pen: detected again, the pages say so
        Files.write(new File(System.getProperty("spencommand.input.dir"), "devices").toPath(),
                "N: Name=\"sec_touchscreen\"\nH: Handlers=event2\nB: ABS=3\n".getBytes("UTF-8"));
        service.onStartCommand(new Intent(app.getPackageName() + "BNOYfm!be6"), 0, 2);
        assertEquals("", MainActivity.deviceList.deviceName);
        assertEquals("", MainActivity.deviceList.keypadDevice);
        shown = texts(this.<SpenStatusFragment>section(1).getView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.fragmentMain_spenDeviceNotFound) + " (#1)"));
    }

    @Test
    public void theShippedProfileBecomesTheDevicesEventCodes() throws Exception {
        start();
        NDKClass.NdkHandle handle = ReflectionHelpers.getField(service, "penHandle");
        assertEquals("sec_e-pen", handle.config.name);
        // Each code of the entry has its place in the parser's code table
        for (xmlReader.XMLCode code : handle.config.definition.codes)
            assertTrue(code.index >= 0);
        final CursorSession session = ReflectionHelpers.getField(service, "cursorSession");
        final xmlReader.XMLCode hoverIn = session.getEventCode(CursorSession.EventType.SCREEN_HOVER_IN);
        assertEquals(EV_KEY + " " + BTN_TOOL_PEN + " 1", hoverIn.kind + " " + hoverIn.param + " " + hoverIn.value);
        final xmlReader.XMLCode pressure = session.getEventCode(CursorSession.EventType.MOVE_PRESSURE);
        assertEquals(EV_ABS + " 24", pressure.kind + " " + pressure.param);
        // Inserted and removed are the wake-up code (the pen switch) with its value and the inverse
        final xmlReader.XMLCode inserted = session.getEventCode(CursorSession.EventType.INSERTED);
        final xmlReader.XMLCode removed = session.getEventCode(CursorSession.EventType.REMOVED);
        assertEquals(EV_SW + " " + SW + " 1", inserted.kind + " " + inserted.param + " " + inserted.value);
        assertEquals(EV_SW + " " + SW + " 0", removed.kind + " " + removed.param + " " + removed.value);

        // A pen the list does not name gets the default entry
        Files.write(new File(System.getProperty("spencommand.input.dir"), "devices").toPath(),
                "N: Name=\"Wacom stylus\"\nH: Handlers=event1\nB: ABS=3\n".getBytes("UTF-8"));
        service.onStartCommand(new Intent(app.getPackageName() + "BNOYfm!be6"), 0, 2);
        service.onStartCommand(new Intent(app.getPackageName() + "V9g2f:!8_!"), 0, 3);
        service.onStartCommand(new Intent(app.getPackageName() + "CL0Wkf81LRs"), 0, 4);
        handle = ReflectionHelpers.getField(service, "penHandle");
        assertEquals("*", handle.config.name);
        assertEquals("Wacom stylus", handle.name);
    }

    @Test
    public void pollingFollowsTheSettingsAndTracksThePen() throws Exception {
        start();
        assertTrue(touchState().isRunning);
        assertEquals(4095, touchState().toolType);
        hover(5440, 8640);
        final android.util.DisplayMetrics screen = new android.util.DisplayMetrics();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(screen);
        until("the pen's position", () -> touchState().lastX == screen.widthPixels * 5440 / 10880
                && touchState().lastY == screen.heightPixels * 8640 / 17280);
        feed(EV_KEY, BTN_TOUCH, 1, EV_ABS, 24, 2000, EV_SYN, 0, 0);
        until("the pressure", () -> touchState().touchState == 2000);

        // S Pen polling off, then on, from the settings
        final fragment_settings settings = section(3);
        click(settings, "ruQtZ2S5IB%VV");
        deliver();
        assertFalse(touchState().isRunning);
        feed(EV_ABS, 24, 1000, EV_SYN, 0, 0);
        assertEquals(2000, touchState().touchState);
        click(settings, "ruQtZ2S5IB%VV");
        deliver();
        assertTrue(touchState().isRunning);
        feed(EV_ABS, 24, 700, EV_SYN, 0, 0);
        until("the pressure", () -> touchState().touchState == 700);

        // The device goes away: polling ends
        assertTrue(pen.pen.delete());
        until("polling to stop", () -> !touchState().isRunning);
    }

    @Test
    public void removalActionsRunAndInsertionUndoesThem() throws Exception {
        start();
        final Uri inserting = Uri.parse("content://media/internal/audio/media/1");
        final Uri removing = Uri.parse("content://media/internal/audio/media/2");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, inserting), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, removing), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The settings: quick menu on removal, the two sounds (the pickers' answers) with repeats
        final fragment_settings settings = section(3);
        click(settings, "knm1hQ_YZ88wI");
        settings.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, inserting));
        settings.onActivityResult(0, android.app.Activity.RESULT_OK, new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, removing));
        final Preference repeats = settings.findPreference("g2k2hx%ypoxcF");
        repeats.getOnPreferenceChangeListener().onPreferenceChange(repeats, "3");
        PrefsStore.imeSwitchEnabled = true;
        PrefsStore.primaryInputMethod = "com.example.keyboard/.Keyboard";
        PrefsStore.secondaryInputMethod = "com.example.pen/.Handwriting";

        feed(EV_SW, SW, 0, EV_SYN, 0, 0);
        until("the quick menu", () -> quickMenu().state == 3);
        assertTrue(toasts().contains(app.getString(R.string.backgroundSPenPoller_spenRemoved)));
        assertEquals(PrefsStore.secondaryInputMethod, Settings.Secure.getString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));
        final MediaPlayer alarm = ReflectionHelpers.getField(service, "alarmPlayer");
        assertEquals(DataSource.toDataSource(app, removing), shadowOf(alarm).getDataSource());
        // Three times in a row
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(alarm.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(ReflectionHelpers.getField(service, "alarmPlayer"));

        feed(EV_SW, SW, 1, EV_SYN, 0, 0);
        until("the quick menu to close", () -> quickMenu().state == 2);
        assertEquals(PrefsStore.primaryInputMethod, Settings.Secure.getString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));
        final MediaPlayer sound = ReflectionHelpers.getField(service, "alarmPlayer");
        assertEquals(DataSource.toDataSource(app, inserting), shadowOf(sound).getDataSource());

        // Screen off: the black memo, a post-it on a woken screen, instead of the quick menu
        click(settings, "Zs5JLq-xpN6Vf");
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        feed(EV_SW, SW, 0, EV_SYN, 0, 0);
        until("the black memo", () -> postIts() == 1);
        assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(quickMenu().state != 3);
        feed(EV_SW, SW, 1, EV_SYN, 0, 0);
        until("the screen to be let go", () -> !org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());

        // Screen on, no quick menu: the removal shortcut (here the scrapbook tool) starts
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(true);
        click(settings, "knm1hQ_YZ88wI");
        PrefsStore.selectedShortcut = new AppList.MenuItem2("scrapbook", null, "53", (short) 0);
        feed(EV_SW, SW, 0, EV_SYN, 0, 0);
        until("the shortcut", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ScrapbookActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static int postIts() {
        int count = 0;
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews())
            if (window.findViewById(R.id.imageView_PostIT_panel) != null) count++;
        return count;
    }

    @Test
    public void gesturesGoToTheOverlayAndTheButtonWhileHoveringOpensTheQuickMenuAtThePen() throws Exception {
        start();
        // Button held while the pen touches: the gesture overlay takes the pen's points
        hover(5440, 8640);
        feed(EV_KEY, BTN_STYLUS, 1, EV_SYN, 0, 0, EV_KEY, BTN_TOUCH, 1, EV_SYN, 0, 0);
        until("the gesture overlay", () -> SpenCommandOverlay.state == 3);
        feed(EV_ABS, 1, 9640, EV_SYN, 0, 0, EV_ABS, 1, 10640, EV_SYN, 0, 0);
        final Object overlay = ReflectionHelpers.getStaticField(SpenCommandOverlay.class, "instance");
        until("the overlay to follow the pen", () -> touchState().lastY > 280 && ReflectionHelpers.<android.graphics.Point>getField(
                ReflectionHelpers.getField(overlay, "tracker"), "lastPos").equals(touchState().lastX, touchState().lastY));
        feed(EV_KEY, BTN_TOUCH, 0, EV_SYN, 0, 0, EV_KEY, BTN_STYLUS, 0, EV_SYN, 0, 0);
        until("the overlay to close", () -> SpenCommandOverlay.state == 4);
        assertEquals("a gesture opens no quick menu", 0, quickMenu().state);

        // Press and release while hovering: the quick menu, centred on the pen
        hover(6500, 6000);
        feed(EV_KEY, BTN_STYLUS, 1, EV_SYN, 0, 0, EV_KEY, BTN_STYLUS, 0, EV_SYN, 0, 0);
        until("the quick menu", () -> quickMenu().state == 3);
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) quickMenu().popupView.getLayoutParams();
        assertEquals(touchState().lastX - params.width / 2, params.x);
        assertEquals(touchState().lastY - params.height / 2, params.y);
    }

    @Test
    public void theSettingsEnableTheAutomationBroadcasts() throws Exception {
        start();
        final fragment_settings settings = section(3);
        for (String row : new String[] {"sendintent_stylus_removed", "sendintent_stylus_inscreen", "sendintent_stylus_doublepress",
                "sendintent_stylus_keymenu", "sendintent_stylus_keywakeup"})
            click(settings, row);
        final String pkg = app.getPackageName();
        hover(5440, 4000);

        // The menu key, a double press, the pen out of the screen and removed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        feed(EV_KEY, 139, 1, EV_SYN, 0, 0, EV_KEY, BTN_STYLUS, 1, EV_SYN, 0, 0, EV_KEY, BTN_STYLUS, 0, EV_SYN, 0, 0, EV_KEY, BTN_STYLUS, 1, EV_SYN, 0, 0);
        feed(EV_KEY, BTN_TOOL_PEN, 0, EV_SYN, 0, 0, EV_SW, SW, 0, EV_SYN, 0, 0);
        until("the removal's broadcast", () -> broadcasts().contains(pkg + ".STYLUS_REMOVED"));
        final List<String> sent = broadcasts();
        for (String event : new String[] {"STYLUS_INSCREEN", "STYLUS_DOUBLEPRESS", "STYLUS_KEYMENU"})
            assertTrue(event + " in " + sent, sent.contains(pkg + "." + event));
        // The pen back: the switch is the profile's wake-up code
        feed(EV_SW, SW, 1, EV_SYN, 0, 0);
        until("the wake-up's broadcast", () -> broadcasts().contains(pkg + ".STYLUS_KEYWAKEUP"));
        // Events whose rows are off send nothing
        assertFalse(broadcasts().toString(), broadcasts().contains(pkg + ".STYLUS_OUTSCREEN")
                || broadcasts().contains(pkg + ".STYLUS_TOUCHSCREEN") || broadcasts().contains(pkg + ".STYLUS_INSERTED"));
    }

    private List<String> broadcasts() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void theQuickMenusTouchscreenToggleLocksTheTouchscreen() throws Exception {
        start();
        click(section(3), "U4NDUJop9rjxhX");
        final File grab = new File(pen.touchscreen.getPath() + ".grab");
        hover(5440, 8640);
        for (boolean lock : new boolean[] {true, false}) {
            feed(EV_KEY, BTN_STYLUS, 1, EV_SYN, 0, 0, EV_KEY, BTN_STYLUS, 0, EV_SYN, 0, 0);
            until("the quick menu", () -> quickMenu().state == 3);
            final ToggleButton toggle = (ToggleButton) quickMenu().popupView.findViewById(R.id.toggleButtonTouchscreen);
            assertTrue(toggle.isEnabled());
            assertEquals(lock, toggle.isChecked());
            toggle.performClick();
            deliver();
            assertEquals(lock, grab.exists());
            assertTrue(toasts().contains(app.getString(lock ? R.string.backgroundSPenPoller_touchscreenDisabled : R.string.backgroundSPenPoller_touchscreenEnabled)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // The touchscreen can't be had
        assertTrue(pen.touchscreen.delete());
        service.onStartCommand(new Intent(app.getPackageName() + "KU%62LHbST_"), 0, 5);
        StartChain.idle();
        assertTrue(toasts().contains(app.getString(R.string.backgroundSPenPoller_unableLockTouchscreen)));
    }
}
