package com.dravonex.spencommand;

import static com.dravonex.spencommand.PenDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dravonex.spencommand.util.RelativeLayoutInterceptHoverEvents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

/**
 * The floating clipboard manager from its start: the settings' check box, a copy in another app
 * (the host's clipboard), the window's arrows, swipes, pin, text formats, editing and deleting,
 * and the quick menu's clipboard tool.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipboardTest {

    // The clip types the clipboard manager takes, as the app names them: text with its HTML, and
    // plain text (another app's copy carries them in its clip description)
    static final String HTML = "EkDUlAXD?cS", PLAIN = "byw7Ab;B";

    static final int TEXT = R.id.textView_clipboardFloating_text, TITLE = R.id.textView_clipboardFloating_title,
            INFO = R.id.textView_clipboardFloating_info, PREV = R.id.imageView_clipboardFloating_prevIcon, DELETE = R.id.imageView_clipboardFloating_delete;
    private Application app;
    private String copied, chars;
    private ClipboardManager clipboard;
    private PenDevice pen;
    private StartChain chain;
    private fragment_settings settings;

    @Before
    public void start() throws Exception {
        newProcess();
        app = RuntimeEnvironment.getApplication();
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        copied = app.getString(R.string.clipboardManager_copied);
        chars = app.getString(R.string.clipboardManager_characters);
        pen = PenDevice.install();
        chain = StartChain.run();
        settings = settings(chain);
    }

    /** A new process: the settings store and shortcut lists load again, the clipboard manager is new. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(PrefsStore.class, "prefs", null);
        ReflectionHelpers.setStaticField(PrefsStore.class, "shortcutPrefs", null);
        AppList.menuItems = null;
        backgroundSpenPoller.quickShortcuts = null;
        ClipboardFloating.release(RuntimeEnvironment.getApplication());
        for (String field : new String[] {"pinned", "editing"}) ReflectionHelpers.setStaticField(ClipboardFloating.class, field, false);
        ReflectionHelpers.setStaticField(ClipboardFloating.class, "lastClipHash", 0);
    }

    /** The drawer's settings section. */
    static fragment_settings settings(final StartChain chain) {
        final android.widget.ListView drawer = chain.main.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(drawer.getChildAt(3), 3, drawer.getItemIdAtPosition(3));
        StartChain.idle();
        return (fragment_settings) chain.main.getFragmentManager().findFragmentById(R.id.container);
    }

    @After
    public void stop() {
        chain.service.onDestroy();
        ClipboardFloating.release(app);
    }

    /** A tap on a settings row. */
    static void tap(final fragment_settings settings, final String key) {
        ReflectionHelpers.callInstanceMethod(settings.findPreference(key), "onClick");
        StartChain.idle();
    }

    private void tap(final String key) {
        tap(settings, key);
    }

    /** Another app copies text (with its HTML, if given). */
    private void copy(final String text, final String html) {
        clipboard.setPrimaryClip(new ClipData(new ClipDescription("notes", new String[] {html != null ? HTML : PLAIN}), new ClipData.Item(text, html)));
        StartChain.idle();
    }

    /** The clipboard manager's window on screen, or null. */
    static View window() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews())
            if (view instanceof RelativeLayoutInterceptHoverEvents) return view;
        return null;
    }

    static String text(final int id) {
        final TextView view = window().findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    static boolean shown(final int id) {
        return window().findViewById(id).isShown();
    }

    /** Lets ms milliseconds pass, frame by frame. */
    private void frames(final int ms) {
        StartChain.frames(chain.main, ms);
    }

    /** A touch on a view of the window: down, held for ms, then up, moved by dx. */
    private void press(final int id, final int ms, final int dx) {
        final View window = window(), view = window.findViewById(id);
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        final int x = at[0] + view.getWidth() / 2, y = at[1] + view.getHeight() / 2;
        final long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        frames(ms);
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        StartChain.idle();
    }

    private static void hover(final View view) {
        final long now = SystemClock.uptimeMillis();
        final MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_ENTER, 5, 5, 0);
        event.setSource(InputDevice.SOURCE_STYLUS);
        view.dispatchGenericMotionEvent(event);
    }

    private String clip() {
        final ClipData data = clipboard.getPrimaryClip();
        return data == null || data.getItemCount() == 0 || data.getItemAt(0).getText() == null ? null : data.getItemAt(0).getText().toString();
    }

    static void idle(final Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** How long since the time given the window stays fully shown (to a frame); it is gone after a 1 s fade. */
    private static long shownFor(final long since) {
        final View window = window();
        long shown = since;
        while (window.getAlpha() == 1f && shown - since < 60000) {
            shown = SystemClock.uptimeMillis();
            idle(Duration.ofMillis(16));
        }
        idle(Duration.ofMillis(1200));
        assertFalse(window.isAttachedToWindow());
        return shown - since;
    }

    /** Writes what the screen shows to target/clipboard/name.png. */
    private static void picture(final String name) throws Exception {
        final File dir = new File(System.getProperty("build.dir", "target"), "clipboard");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            HostScreen.capture(RuntimeEnvironment.getApplication()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void settingsCheckBoxStartsAndReleasesTheClipboardManager() throws Exception {
        copy("Before", null);
        assertNull(window());
        tap("KjG55))Xv33J77");
        assertTrue(PrefsStore.prefs.getBoolean("Fm:m54Azb:BEo", false));
        copy("Hello world", null);
        assertEquals("Hello world", text(TEXT));
        // The clip found at the start is the older one
        assertEquals("(2/2) " + copied, text(TITLE));
        tap("KjG55))Xv33J77");
        assertNull(window());
        copy("Not watched", null);
        assertNull(window());
        // On again: a copy shows and fades as before
        tap("KjG55))Xv33J77");
        copy("Once more", null);
        assertEquals("Once more", text(TEXT));
        frames(6000);
        assertNull(window());
    }

    /** Notes (another app) is in front: its process runs and it came to the foreground. */
    private void notesInFront() {
        final PackageInfo info = new PackageInfo();
        info.packageName = "org.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).installPackage(info);
        final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(info.packageName, 4242, new String[] {info.packageName});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(info.packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @Test
    public void copyShowsTheTextCutToTheMaximumWithItsAppThenFades() throws Exception {
        tap("KjG55))Xv33J77");
        final EditTextPreference max = (EditTextPreference) settings.findPreference("F8tx4AXxzaLr");
        assertTrue(max.getOnPreferenceChangeListener().onPreferenceChange(max, "20"));
        assertEquals(100, PrefsStore.prefs.getInt("3_9!7xZ0G5)", 0));
        notesInFront();
        final StringBuilder text = new StringBuilder();
        while (text.length() < 150) text.append("Copy ").append(text.length()).append(' ');
        final long copyTime = SystemClock.uptimeMillis();
        copy(text.toString(), null);
        picture("1-copied");
        assertEquals("(1/1) " + copied + " " + app.getString(R.string.clipboardManager_from) + ": Notes",
                text(TITLE));
        assertEquals(text.substring(0, 99) + " [...]", text(TEXT));
        assertEquals(chars + ": " + text.length(), text(INFO));
        // 2.5 s and 20 ms a character, at most the capture interval (4 s); then a 1 s fade
        assertEquals(4000, shownFor(copyTime), 32);
        // A short text: 2.5 s + 20 ms a character
        final long copiedAgain = SystemClock.uptimeMillis();
        copy("Short", null);
        assertEquals(2600, shownFor(copiedAgain), 32);
    }

    @Test
    public void arrowsAndSwipesBrowseOlderClipsPinKeepsTheWindowAndTheFormatPicksTextOrStyle() throws Exception {
        tap("KjG55))Xv33J77");
        copy("First", null);
        copy("Big house", "<b>Big</b> house");
        copy("Third", null);
        assertEquals("(3/3) " + copied, text(TITLE));
        assertTrue(shown(PREV));
        assertFalse(shown(R.id.imageView_clipboardFloating_nextIcon));
        // The left arrow: the older clip, in its style; its size counts the markup
        press(PREV, 50, 0);
        assertEquals("(2/3) " + copied, text(TITLE));
        assertEquals("Big house", text(TEXT));
        final RadioButton rich = window().findViewById(R.id.radioButton_clipboardFloating_richtext);
        final RadioButton plain = window().findViewById(R.id.radioButton_clipboardFloating_simpletext);
        assertTrue(rich.isChecked() && rich.isEnabled());
        assertEquals(app.getString(R.string.clipboardManager_characters) + ": 9+7", text(INFO));
        frames(400);
        picture("2-rich");
        // Text only: the plain size; the text can be edited again
        plain.performClick();
        assertEquals(app.getString(R.string.clipboardManager_characters) + ": 9", text(INFO));
        assertTrue(window().findViewById(TEXT).isLongClickable());
        rich.performClick();
        assertEquals(app.getString(R.string.clipboardManager_characters) + ": 9+7", text(INFO));
        // A finger swipe to the right goes back, one to the left forward; a short one does not
        final int swipe = (int) (80 * app.getResources().getDisplayMetrics().density);
        press(TEXT, 50, swipe);
        assertEquals("First", text(TEXT));
        assertFalse(shown(PREV));
        press(TEXT, 50, -swipe);
        press(TEXT, 50, -swipe);
        assertEquals("Third", text(TEXT));
        press(TEXT, 50, swipe / 2);
        assertEquals("Third", text(TEXT));
        // Pinned it stays
        press(R.id.toggleButton_clipboardFloating_expand, 50, 0);
        idle(Duration.ofSeconds(60));
        assertEquals(1f, window().getAlpha(), 0f);
        // Unpinned, the next touch counts 30 s again
        press(R.id.toggleButton_clipboardFloating_expand, 50, 0);
        idle(Duration.ofSeconds(60));
        final long touched = SystemClock.uptimeMillis();
        press(TEXT, 50, 0);
        assertEquals(30050, shownFor(touched), 32);
        // A clip whose description lists its styled text second: its one item is taken
        clipboard.setPrimaryClip(new ClipData(new ClipDescription("notes", new String[] {"image/png", HTML}), new ClipData.Item("Fourth", "<i>Fourth</i>")));
        StartChain.idle();
        assertEquals("Fourth", text(TEXT));
    }

    @Test
    public void longPressEditsAClipHoverAndTapDeletesOneAndLongPressClearsAll() throws Exception {
        tap("KjG55))Xv33J77");
        copy("Alpha", null);
        copy("Beta", null);
        copy("Gamma", null);
        // A long press on the text opens the edit box with the clip and its size
        press(TEXT, 700, 0);
        final EditText edit = window().findViewById(R.id.editText_clipboardFloating_text);
        assertEquals("Gamma", text(R.id.editText_clipboardFloating_text));
        assertFalse(shown(TEXT) || shown(R.id.relativeLayout_clipboardFloating_tools));
        edit.setText("Gamma ray");
        assertEquals(app.getString(R.string.clipboardManager_characters) + ": 9", text(R.id.textView_clipboardFloating_editingCharCount));
        picture("3-editing");
        // Cancel keeps the clip, save changes it
        press(R.id.button_clipboardFloating_cancel, 50, 0);
        assertEquals("Gamma", text(TEXT));
        press(TEXT, 700, 0);
        edit.setText("Gamma ray");
        press(R.id.button_clipboardFloating_save, 50, 0);
        assertEquals("Gamma ray", text(TEXT));
        assertTrue(shown(R.id.relativeLayout_clipboardFloating_tools) && !shown(R.id.editText_clipboardFloating_text));
        // A tap on delete without the pen hovering it first does nothing
        press(PREV, 50, 0);
        press(DELETE, 50, 0);
        assertEquals("(2/3) " + copied, text(TITLE));
        // Hover, then tap: Beta goes; the clip in its place (the edited one) is now the newest
        // and on the clipboard
        hover(window().findViewById(DELETE));
        press(DELETE, 50, 0);
        assertEquals("(2/2) " + copied, text(TITLE));
        assertEquals("Gamma ray", text(TEXT));
        assertEquals("Gamma ray", clip());
        press(PREV, 50, 0);
        assertEquals("Alpha", text(TEXT));
        // Hover, then a long press: all gone, the clipboard empty, the window fades
        hover(window().findViewById(DELETE));
        press(DELETE, 700, 0);
        assertEquals(app.getString(R.string.clipboardManager_historyCleared), ShadowToast.getTextOfLatestToast());
        assertNull(clip());
        idle(Duration.ofMillis(2200));
        assertNull(window());
        backgroundSpenPoller.showClipboardManager();
        StartChain.idle();
        assertEquals(app.getString(R.string.clipboardManager_clipboardEmpty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickMenuClipboardToolShowsTheHistoryAgainAndACopyOfAClipAlreadyThereIsRefused() throws Exception {
        tap("KjG55))Xv33J77");
        copy("Alpha", null);
        copy("Beta", null);
        idle(Duration.ofSeconds(10));
        assertNull(window());
        // The clipboard tool on the quick menu's first button; the pen button opens the menu
        AppList.menuItems.get(0).target = "52";
        final AppList menu = ReflectionHelpers.getField(chain.service, "popup");
        pen.write(EV_KEY, BTN_TOOL_PEN, 1, EV_ABS, 0, 5000, EV_ABS, 1, 8000, EV_SYN, 0, 0,
                EV_KEY, BTN_STYLUS, 1, EV_SYN, 0, 0, EV_KEY, BTN_STYLUS, 0, EV_SYN, 0, 0);
        for (int i = 0; i < 2000 && menu.state != 3; i++) {
            Thread.sleep(5);
            idle(Duration.ofMillis(20));
        }
        assertEquals(3, menu.state);
        final long opened = SystemClock.uptimeMillis();
        AppList.menuItems.get(0).button.performClick();
        StartChain.idle();
        assertEquals("(2/2) " + copied, text(TITLE));
        assertEquals("Beta", text(TEXT));
        picture("4-quick-menu");
        assertEquals(30000, shownFor(opened), 32);
        // The screenshot editor's text item (as OCR found it) copies on a tap, but not a text the
        // history holds
        final File screenshot = new File(app.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ScreenshotEditorFullscreenActivity.open(app, screenshot.getPath());
        final ScreenshotEditorFullscreenActivity editor = Robolectric.buildActivity(ScreenshotEditorFullscreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        PrefsStore.ocrDetectedTextAction = 1;
        new ScreenshotEditorFullscreenActivity.ClipboardFloating(editor, "Alpha").view.performClick();
        StartChain.idle();
        assertEquals(app.getString(R.string.clipboardManager_dataAlreadyCopied, 1, 2), ShadowToast.getTextOfLatestToast());
        assertEquals("Beta", clip());
        new ScreenshotEditorFullscreenActivity.ClipboardFloating(editor, "Gamma").view.performClick();
        assertEquals("Gamma", clip());
    }
}
