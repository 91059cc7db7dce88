package com.dravonex.spencommand;

import static com.dravonex.spencommand.PenDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The quick menu (AppList) as the service opens it on a pen button click, its settings, its
 * shortcuts and the app chooser.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowScriptIntrinsicBlur.class)
public class QuickMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PenDevice pen;
    private StartChain chain;
    private backgroundSpenPoller service;
    private AppList menu;

    @Before
    public void start() throws Exception {
        newProcess();
        // The device has an accelerometer; the user allowed the app to draw over other apps
        shadowOf((SensorManager) app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowSettings.setCanDrawOverlays(true);
        pen = PenDevice.install();
        chain = StartChain.run();
        service = (backgroundSpenPoller) chain.service;
        menu = ReflectionHelpers.getField(service, "popup");
    }

    /** A new process (before and after each test): no settings, shortcut lists, background or licence in memory. */
    @After
    public void newProcess() {
        if (service != null) service.onDestroy(); // its poll thread ends with the process
        shadowOf(app).clearStartedServices();
        ReflectionHelpers.setStaticField(PrefsStore.class, "prefs", null);
        ReflectionHelpers.setStaticField(PrefsStore.class, "shortcutPrefs", null);
        AppList.menuItems = null;
        backgroundSpenPoller.quickShortcuts = null;
        AppList.customBackground = null;
        MainActivity.state = 0;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void standardMenuOpensAtThePenWithTheSettingsAndClosesOnAnOutsideTouch() throws Exception {
        // The text colour row's wheel: green, kept for the next start
        final fragment_settings before = settings();
        final ColorDialogPreference colour = (ColorDialogPreference) before.findPreference("KaWp)qKvty#Bec");
        colour.performClick(before.getPreferenceScreen());
        ((ColorDialogPreference.ColorWheelView) ((ViewGroup) colour.getDialog().findViewById(android.R.id.custom)).getChildAt(0)).setColor(0xFF00FF00);
        ((AlertDialog) colour.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(100);
        newProcess();
        start();
        final fragment_settings settings = settings();
        change(settings, "V2FuYG35:%sfG", "150"); // scale
        change(settings, "AauoKg9Jgbt3rW", "25"); // transparency
        change(settings, "gdqTU16s8:kl", "40"); // dim
        clickPen(3000, 12000);
        final View view = menu.popupView;
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        final float density = app.getResources().getDisplayMetrics().density;
        final int size = Math.round(180 * density * 1.5f);
        final SpenCommandApplication.TouchState pen = SpenCommandApplication.getInstance().touchState;
        assertEquals(size, params.width);
        assertEquals(Math.max(0, pen.lastX - size / 2), params.x);
        assertEquals(pen.lastY - size / 2, params.y);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        assertEquals(0.75f, params.alpha, 0.001f);
        assertEquals(0.4f, params.dimAmount, 0.001f);
        // Six shortcuts (the default): the six-button layout, buttons scaled and bound
        assertNull(view.findViewById(R.id.buttonPopupTest7));
        final Button first = view.findViewById(R.id.buttonPopupTest1);
        assertEquals(Math.round(36 * density * 1.5f), first.getLayoutParams().width);
        assertNotNull(AppList.menuItems.get(5).button);
        assertTrue(((AnimationDrawable) view.findViewById(R.id.imageViewPopup).getBackground()).isRunning());
        pass(600);
        assertEquals(1f, first.getAlpha(), 0f);

        // Hovering a shortcut names it, in the colour set
        final TextView label = view.findViewById(R.id.textViewDynText);
        assertEquals(0xFF00FF00, label.getCurrentTextColor());
        final TextView unscaled = android.view.LayoutInflater.from(service).inflate(R.layout.activity_popup, null).findViewById(R.id.textViewDynText);
        assertEquals(unscaled.getTextSize() * 1.5f, label.getTextSize(), 0.5f);
        hover(view, first, MotionEvent.ACTION_HOVER_ENTER);
        assertEquals(AppList.menuItems.get(0).mName, label.getText().toString());
        hover(view, first, MotionEvent.ACTION_HOVER_EXIT);
        assertEquals(" ", label.getText().toString());

        // A finger drags the menu by 20 px
        final int x = params.x, y = params.y;
        HostScreen.touch(MotionEvent.ACTION_DOWN, x + 100, y + 100);
        HostScreen.touch(MotionEvent.ACTION_MOVE, x + 120, y + 110);
        HostScreen.touch(MotionEvent.ACTION_UP, x + 120, y + 110);
        assertTrue(params.x > x && params.y > y);

        // The window is focusable and touch-modal, so the system gives it the touches outside it too
        final int[] at = new int[2];
        view.getLocationOnScreen(at);
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -at[0] + 5, -at[1] + 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, -at[0] + 5, -at[1] + 5, 0));
        waitFor(() -> menu.state == 4);
        assertFalse(WindowManagerGlobal.getInstance().getWindowViews().contains(view));

        // Four shortcuts: the four-button layout with its own animation
        change(settings, "CSh1Ht2v-cyws", "4");
        clickPen(3000, 12000);
        assertNotNull(menu.popupView.findViewById(R.id.buttonPopupTest4));
        assertNull(menu.popupView.findViewById(R.id.buttonPopupTest5));
        assertNull(AppList.menuItems.get(4).button);
        final AnimationDrawable opening = (AnimationDrawable) menu.popupView.findViewById(R.id.imageViewPopup).getBackground();
        assertTrue(((BitmapDrawable) opening.getFrame(3)).getBitmap().sameAs(
                ((BitmapDrawable) app.getResources().getDrawable(R.drawable.popup_gimp_13_90)).getBitmap()));
    }

    @Test
    public void blurredMenuShowsTheBlurredImageWithItsShortcutsOnTheArc() throws Exception {
        final fragment_settings settings = settings();
        change(settings, "4hR(a#c6oZ", "1"); // the blurred menu
        change(settings, "QE0pc4v,#U4gb#9", "120"); // icon scale
        change(settings, "vG)#)N*a)jz*", "8"); // blur radius

        // No image yet: the menu asks the service for a screen capture and opens over its blur
        pen.write(EV_KEY, BTN_TOOL_PEN, 1, EV_ABS, 0, 5000, EV_ABS, 1, 8000, EV_SYN, 0, 0,
                EV_KEY, BTN_STYLUS, 1, EV_SYN, 0, 0, EV_KEY, BTN_STYLUS, 0, EV_SYN, 0, 0);
        waitFor(() -> menu.state == 1);
        final Intent capture = startedService(":eafFoh=Nk");
        assertEquals(2, capture.getIntExtra("reaGZx-?", 0));
        service.onStartCommand(capture, 0, 2);
        waitFor(() -> menu.state == 3);
        assertSame(AppList.customBackground, ((android.widget.ImageView) menu.popupView.findViewById(R.id.imageView_popupNote5_bkg)).getDrawable());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / 4, ((BitmapDrawable) AppList.customBackground).getBitmap().getWidth());
        // A click on the background closes it
        menu.popupView.findViewById(R.id.imageView_popupNote5_bkg).performClick();
        waitFor(() -> menu.state == 4);

        // An image picked in the settings: red and blue halves, blurred where they meet
        final File image = new File(app.getCacheDir(), "background.png");
        final Bitmap halves = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        new android.graphics.Canvas(halves) {{ clipRect(200, 0, 400, 400); drawColor(Color.BLUE); }};
        try (FileOutputStream out = new FileOutputStream(image)) {
            halves.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        settings.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        StartChain.idle();
        assertTrue(new File(app.getFilesDir(), "QuickMenuBackground.png").isFile());
        final Bitmap blurred = ((BitmapDrawable) AppList.customBackground).getBitmap();
        assertEquals(100, blurred.getWidth());
        final int edge = blurred.getPixel(49, 50);
        assertTrue(Color.red(edge) > 60 && Color.blue(edge) > 60);
        assertEquals(Color.RED, blurred.getPixel(5, 50));

        clickPen(5000, 8000);
        final RelativeLayout arc = menu.popupView.findViewById(R.id.relativeLayer_popupNote5_circularMenuContainer);
        pass(1000);
        final float density = app.getResources().getDisplayMetrics().density;
        final int radius = ReflectionHelpers.getField(menu, "menuRadius");
        final int buttonSize = (int) (45 * 1.2f);
        for (int i = 0; i < 6; i++) {
            final Button button = AppList.menuItems.get(i).button;
            assertSame(arc, button.getParent());
            assertEquals((int) (buttonSize * density), button.getLayoutParams().width);
            assertEquals(1f, button.getAlpha(), 0f);
            // On the arc around the anchor: radius from the translation
            final double dx = button.getTranslationX() - (-25 + 20 * 6 / 8) * density, dy = button.getTranslationY() + 10;
            assertEquals(radius, Math.hypot(dx, dy), 2);
            assertTrue(button.getTag() instanceof TextView); // the label
        }

        // The type picked again resets the open menu and unloads the image; the next menu loads it again
        change(settings, "4hR(a#c6oZ", "1");
        clickPen(5000, 8000);
        assertNotNull(AppList.customBackground);
        assertSame(AppList.customBackground, ((android.widget.ImageView) menu.popupView.findViewById(R.id.imageView_popupNote5_bkg)).getDrawable());

        // The screen turns: the shortcuts move to the new right edge
        RuntimeEnvironment.setQualifiers("+land");
        final SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {9.8f, 0, 0}).build());
        pass(300);
        final RelativeLayout.LayoutParams placed = (RelativeLayout.LayoutParams) AppList.menuItems.get(0).button.getLayoutParams();
        assertEquals(DisplayUtils.realDisplayInfo.size.x - (int) (buttonSize * density), placed.leftMargin);
        assertTrue(DisplayUtils.realDisplayInfo.size.x > DisplayUtils.realDisplayInfo.size.y);
    }

    @Test
    public void shortcutClicksLaunchAppsActivitiesAndToolsThenCloseTheMenu() throws Exception {
        installApp("org.example.notes", "Notes");
        change(settings(), "CSh1Ht2v-cyws", "8");
        PrefsStore.magnifierEnabled = true;
        PrefsStore.clipboardManagerEnabled = true;
        final String[] targets = {"org.example.notes", "com.dravonex.spencommand.launcherActivity" + "xg3Wi!3" + app.getPackageName(),
                "org.example.gone", "50", "51", "52", "53"};
        for (int slot = 0; slot < targets.length; slot++) AppList.menuItems.get(slot).target = targets[slot];
        final int windows = WindowManagerGlobal.getInstance().getWindowViews().size();

        // An app: its launch intent
        tapShortcut(0);
        assertEquals("org.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // An activity: started by its class in its package
        tapShortcut(1);
        assertEquals(new ComponentName(app, launcherActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
        // An app that is gone: says so
        tapShortcut(2);
        assertEquals(app.getString(R.string.popupCommander_unableToLaunchApplication), ShadowToast.getTextOfLatestToast());
        // The tools: a post-it window, the magnifier, the clipboard manager (empty), the scrapbook
        tapShortcut(3);
        assertTrue(topWindow().getTag() instanceof PostItManager.PostIt);
        tapShortcut(4);
        pass(500);
        assertEquals(app.getString(R.string.magnifier_title), ((WindowManager.LayoutParams) topWindow().getLayoutParams()).getTitle().toString());
        tapShortcut(5);
        assertEquals(app.getString(R.string.clipboardManager_clipboardEmpty), ShadowToast.getTextOfLatestToast());
        tapShortcut(6);
        assertEquals(ScrapbookActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(windows + 2, WindowManagerGlobal.getInstance().getWindowViews().size());
    }

    @Test
    public void appChooserStoresThePickInTheListItsTypeNames() throws Exception {
        installApp("org.example.notes", "Notes");
        // Licensed (the removal shortcut's row is behind the licence); the service lists the devices again
        MainActivity.state = 74326;
        service.onStartCommand(new Intent(app.getPackageName() + "BNOYfm!be6"), 0, 3);
        final fragment_settings settings = settings();

        // An empty slot of the menu opens the chooser: installed apps, then Notes
        clickPen(5000, 8000);
        pass(600);
        AppList.menuItems.get(0).button.performClick();
        assertEquals(3, choose(R.string.popupCommander_applicationChooserInstalledApps)); // no "remove" for an empty slot
        choose("Notes");
        waitFor(() -> menu.state == 4);
        final AppList.MenuItem2 first = AppList.menuItems.get(0);
        assertEquals("org.example.notes", first.target);
        assertEquals("Notes", first.mName);
        assertTrue(first.icon instanceof BitmapDrawable); // the app's icon, refreshed
        assertEquals("Notes", settings.findPreference("pJ?;oWbFORvp;1").getTitle().toString()); // the settings show it

        // Slot 2 from the settings: the apps with their activities, Notes, its exported activity
        clickRow(settings, "pJ?;oWbFORvp;2");
        choose(R.string.popupCommander_applicationChooserSystemActivities);
        choose("Notes");
        assertEquals("..", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
        choose("org.example.notes.Main");
        final String activity = "org.example.notes.Main" + "xg3Wi!3" + "org.example.notes";
        assertEquals(activity, AppList.menuItems.get(1).target);
        // Slot 3: a built-in tool
        clickRow(settings, "pJ?;oWbFORvp;3");
        choose(R.string.settings_builtinAppsTitle);
        choose("53"); // the scrapbook
        assertEquals("53", AppList.menuItems.get(2).target);
        // Slot 1 again: "remove current" empties it
        clickRow(settings, "pJ?;oWbFORvp;1");
        choose(R.string.popupCommander_removeCurrent);
        assertEquals("", AppList.menuItems.get(0).target);
        assertEquals(app.getString(R.string.settings_shortcut) + " n.1", AppList.menuItems.get(0).mName);

        // The secondary shortcuts (list type 1) and the removal shortcut (4)
        clickRow(settings, "bKW=ncPiLjpUv1");
        choose(R.string.popupCommander_applicationChooserInstalledApps);
        choose("Notes");
        assertEquals("org.example.notes", backgroundSpenPoller.quickShortcuts.get(0).target);
        clickRow(settings, "I,shU2.K7yHN0");
        choose(R.string.popupCommander_applicationChooserInstalledApps);
        choose("Notes");
        assertEquals("org.example.notes", PrefsStore.selectedShortcut.target);
        // The keep-screen-on list (2): its add button appends
        settings.findPreference("F_lE(!qHQK8dD").getView(null, new android.widget.FrameLayout(chain.main))
                .findViewById(R.id.button_powerManagement_addApp).performClick();
        choose("Notes");
        assertEquals("org.example.notes", backgroundSpenPoller.primaryApps.get(backgroundSpenPoller.primaryApps.size() - 1).target);
    }

    private void clickRow(fragment_settings settings, String key) {
        final Preference row = settings.findPreference(key);
        assertTrue(key, row.isEnabled());
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        StartChain.idle();
    }

    private int choose(int text) {
        return choose(app.getString(text));
    }

    /** Picks the row with this text (or target) in the chooser on screen; returns how many rows it had. */
    private static int choose(String text) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        final android.widget.ListAdapter rows = dialog.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i).toString().equals(text) || ((AppList.MenuItem2) rows.getItem(i)).target.equals(text)) {
                shadowOf(dialog).clickOnItem(i);
                StartChain.idle();
                return rows.getCount();
            }
        }
        throw new AssertionError(text + " is not offered");
    }

    /** Opens the menu with the pen, taps a shortcut with a finger and waits for the menu to close. */
    private void tapShortcut(int slot) throws Exception {
        clickPen(5000, 8000);
        pass(600);
        final View button = AppList.menuItems.get(slot).button;
        final int[] at = new int[2];
        button.getLocationOnScreen(at);
        assertTrue(HostScreen.tap(at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 2));
        waitFor(() -> menu.state == 4);
    }

    private static View topWindow() {
        final java.util.ArrayList<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        return views.get(views.size() - 1);
    }

    private void installApp(String name, String label) {
        final PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        final ActivityInfo main = new ActivityInfo();
        main.name = name + ".Main";
        main.packageName = name;
        main.exported = true;
        main.nonLocalizedLabel = label;
        main.icon = android.R.drawable.ic_menu_edit;
        main.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(main);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(name, main.name), launcher);
        shadowOf(app.getPackageManager()).setApplicationIcon(name, new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }

    private fragment_settings settings() {
        final ListView list = chain.main.findViewById(R.id.navigation_drawer);
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        pass(500);
        return (fragment_settings) chain.main.getFragmentManager().findFragmentById(R.id.container);
    }

    /** A settings row takes a new value, as its dialog or check box hands it on. */
    private void change(fragment_settings settings, String key, Object value) {
        final Preference row = settings.findPreference(key);
        assertTrue(key, row.getOnPreferenceChangeListener().onPreferenceChange(row, value));
        pass(600);
    }

    /** The pen hovers at raw (x, y) and clicks its side button; returns once the menu is on screen. */
    private void clickPen(int x, int y) throws Exception {
        pen.write(EV_KEY, BTN_TOOL_PEN, 1, EV_ABS, 0, x, EV_ABS, 1, y, EV_SYN, 0, 0,
                EV_KEY, BTN_STYLUS, 1, EV_SYN, 0, 0, EV_KEY, BTN_STYLUS, 0, EV_SYN, 0, 0);
        waitFor(() -> menu.state == 3);
    }

    /** The last intent the app started the service with whose action ends so; null if none. */
    private Intent startedService(String action) {
        Intent found = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getAction() != null && intent.getAction().equals(app.getPackageName() + action)) found = intent;
        return found;
    }

    /** Lets ms milliseconds pass on the main thread. */
    private static void pass(int ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(5);
            StartChain.idle();
            pass(50);
        }
        assertTrue(condition.call());
    }

    /** The pen hovers over a view of the window, as the system hands the window such events. */
    private static void hover(View window, View view, int action) {
        final long now = SystemClock.uptimeMillis();
        final MotionEvent event = MotionEvent.obtain(now, now, action, view.getLeft() + 5, view.getTop() + 5, 0);
        event.setSource(android.view.InputDevice.SOURCE_STYLUS);
        window.dispatchGenericMotionEvent(event);
    }
}
