package com.dravonex.spencommand;

import static com.dravonex.spencommand.PenDevice.BTN_TOOL_PEN;
import static com.dravonex.spencommand.PenDevice.EV_ABS;
import static com.dravonex.spencommand.PenDevice.EV_KEY;
import static com.dravonex.spencommand.PenDevice.EV_SYN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dravonex.spencommand.cursorProc.CursorRemoteService;
import com.dravonex.spencommand.cursorProc.CursorView;
import com.dravonex.spencommand.xpen.Hint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * The Xposed module (xpen/Main) from the example's start (XposedHost): the framework loads it into
 * the app and into another app, whose views the pen hovers and touches. The screen is
 * Robolectric's default, 320x470 px at density 1; the other app's content starts at y 56.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XposedTest {

    private static final String PKG = "com.dravonex.spencommand";
    private XposedHost host;
    private PenDevice pen;
    private fragment_settings settings;

    /** The app with the pen listed and the cursor service for its bind, the module loaded. */
    private void start(final boolean moduleInApp) throws Throwable {
        pen = PenDevice.install();
        CursorController.service = null;
        ReflectionHelpers.setStaticField(CursorView.class, "cursorShape", 0);
        final Intent bind = new Intent("xqrZKH;vRisBg").setPackage(PKG).setClassName(PKG, CursorRemoteService.class.getName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PKG, CursorRemoteService.class.getName()), Robolectric.buildService(CursorRemoteService.class, bind).create().get().onBind(bind));
        host = XposedHost.start(moduleInApp);
    }

    @After
    public void stop() {
        if (host != null && host.chain.service != null) host.chain.service.onDestroy();
        CursorController.service = null;
    }

    /** Drawer → Settings. */
    private fragment_settings settings() {
        host.chain.main.onNavigationDrawerItemSelected(3);
        StartChain.idle();
        return settings = (fragment_settings) host.chain.main.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Clicks the settings row and hands the service what it started. */
    private void click(final Preference row) {
        row.performClick(settings.getPreferenceScreen());
        StartChain.idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (backgroundSpenPoller.class.getName().equals(intent.getComponent().getClassName())) host.chain.service.onStartCommand(intent, 0, 2);
        StartChain.idle();
    }

    /** Settings → show cursor, then the pen hovers over the digitizer's middle. */
    private void showCursor() throws Exception {
        click(settings().findPreference("mx4J-WtlZ9NMk"));
        pen.write(EV_KEY, BTN_TOOL_PEN, 1, EV_ABS, 0, 5440, EV_ABS, 1, 8640, EV_SYN, 0, 0, EV_ABS, 24, 7);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && SpenCommandApplication.getInstance().touchState.touchState != 7; )
            Thread.sleep(10);
        StartChain.idle();
    }

    private static int shape() throws Exception {
        return CursorController.service.getCursorShapeIndex();
    }

    private static Hint.HintText hint() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews())
            if (view instanceof Hint.HintText) return (Hint.HintText) view;
        return null;
    }

    private static Rect bounds(final View view) {
        final Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    private TextView text(final ViewGroup parent, final String text) {
        final TextView view = new TextView(host.otherApp);
        view.setText(text);
        parent.addView(view);
        return view;
    }

    @Test
    public void handshakeGivesTheSettingsTheModulesConfiguration() throws Throwable {
        start(true);
        final Preference xposed = settings().findPreference("2T-TTCpmY5*hWh");
        assertTrue(xposed.isEnabled());
        final String info = settings.findPreference("FJ#qVfCF:ZWnh=c").getTitle().toString();
        for (String part : new String[] {"max length of text: 8192", "show hints after: 1000", "start autoscroll after: 700", "autoscroll interactive area: 40"})
            assertTrue(info, info.contains(part));
    }

    @Test
    public void broadcastsBeforeTheHandshakeAreIgnored() throws Throwable {
        start(false);
        showCursor();
        final LinearLayout screen = new LinearLayout(host.otherApp);
        text(screen, "Meeting at noon").setContentDescription("Reminder");
        host.otherApp.setContentView(screen);
        host.hover(20, 60, false, 1500);
        assertNull(hint());
        assertEquals(0, shape());
        assertFalse(settings().findPreference("2T-TTCpmY5*hWh").isEnabled());
        assertEquals(host.chain.main.getString(R.string.settings_xposedModule_notInstalled), settings.findPreference("2T-TTCpmY5*hWh").getSummary());
    }

    /** Picks the colour on the settings row's wheel and presses OK. */
    private void colour(final String key, final int colour) {
        final ColorDialogPreference row = (ColorDialogPreference) settings.findPreference(key);
        row.performClick(settings.getPreferenceScreen());
        final ViewGroup content = (ViewGroup) row.getDialog().findViewById(android.R.id.custom);
        ((ColorDialogPreference.ColorWheelView) content.getChildAt(0)).setColor(colour);
        ((AlertDialog) row.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartChain.idle();
    }

    @Test
    public void hoverHintAboveOrBelowTheView() throws Throwable {
        start(true);
        // The hint's text, background and border colours
        settings();
        colour("7ztyEIQU2jDP", 0xFF0000FF);
        colour("tI*xXu?-B(0!kD", 0xFFFFFF00);
        colour("Q4jndNGIORp,", 0xFFFF0000);
        final LinearLayout screen = new LinearLayout(host.otherApp);
        screen.setOrientation(LinearLayout.VERTICAL);
        final TextView top = text(screen, "Meeting at noon");
        top.setContentDescription("Reminder");
        screen.addView(new View(host.otherApp), new LinearLayout.LayoutParams(1, 250));
        final TextView low = text(screen, "Call the office");
        low.setTag("Work");
        final TextView plain = text(screen, "Plain text");
        host.otherApp.setContentView(screen);
        StartChain.idle();

        // A second's dwell: the hint with the view's description, below the view at the top
        host.hover(40, bounds(top).centerY(), false, 700);
        assertNull(hint());
        host.hover(40, bounds(top).centerY(), false, 700);
        Hint.HintText hint = hint();
        assertNotNull(hint);
        assertEquals("Reminder", ((TextView) hint.getChildAt(0)).getText().toString());
        assertEquals(0xFF0000FF, ((TextView) hint.getChildAt(0)).getCurrentTextColor());
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) hint.getLayoutParams();
        assertEquals(bounds(top).bottom + 5, at.y);
        final Bitmap drawn = Bitmap.createBitmap(hint.getWidth(), hint.getHeight(), Bitmap.Config.ARGB_8888);
        hint.draw(new Canvas(drawn));
        assertEquals(0xFFFFFF00, drawn.getPixel(3, hint.getHeight() / 2));
        assertEquals(0xFFFF0000, drawn.getPixel(hint.getWidth() / 2, 0));
        // The pen leaves the view: the hint goes
        host.hover(40, 200, false, 100);
        assertNull(hint());
        // The low view's tag, above it
        host.hover(40, bounds(low).bottom - 5, false, 1500);
        hint = hint();
        assertEquals("Work", ((TextView) hint.getChildAt(0)).getText().toString());
        at = (WindowManager.LayoutParams) hint.getLayoutParams();
        assertEquals(bounds(low).top - hint.getMeasuredHeight() - 5, at.y);
        // A text with nothing but its text: no hint
        host.hover(40, bounds(plain).centerY(), false, 1500);
        assertNull(hint());
        host.hoverExit();
        assertNull(hint());
    }

    @Test
    public void cursorShapeOverTextAndEditText() throws Throwable {
        start(true);
        showCursor();
        final LinearLayout screen = new LinearLayout(host.otherApp);
        screen.setOrientation(LinearLayout.VERTICAL);
        final TextView described = text(screen, "Meeting at noon");
        described.setContentDescription("Reminder");
        final EditText edit = new EditText(host.otherApp);
        edit.setTextSize(40);
        screen.addView(edit);
        final TextView label = text(screen, "Notes");
        host.otherApp.setContentView(screen);
        StartChain.idle();
        // Text with something to show as a hint: the active dot
        host.hover(20, bounds(described).centerY(), false, 400);
        assertEquals(1, shape());
        // An edit text: the caret, as high as its text area
        host.hover(20, bounds(edit).centerY(), false, 400);
        assertEquals(4, shape());
        assertEquals(edit.getHeight() - edit.getTotalPaddingTop() - edit.getTotalPaddingBottom(), ((Bitmap) ReflectionHelpers.getStaticField(CursorView.class, "scaledEditTextImage")).getHeight());
        // Plain text: the default ring
        host.hover(20, bounds(label).centerY(), false, 400);
        assertEquals(0, shape());
    }

    @Test
    public void autoscrollInTheBandsOfAScrollView() throws Throwable {
        start(true);
        showCursor();
        final ScrollView scroll = new ScrollView(host.otherApp);
        final LinearLayout notes = new LinearLayout(host.otherApp);
        notes.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 40; i++) text(notes, "Note " + i).setContentDescription("Written today");
        scroll.addView(notes);
        host.otherApp.setContentView(scroll);
        StartChain.idle();
        final Rect box = bounds(scroll);

        // The bottom band: after 0.7 s it scrolls down, the cursor shows the down arrow
        host.hover(100, box.centerY(), false, 300);
        host.hover(100, box.bottom - 10, false, 600);
        assertEquals(0, scroll.getScrollY());
        host.hover(100, box.bottom - 10, false, 600);
        final int down = scroll.getScrollY();
        assertTrue(down > 0);
        assertEquals(3, shape());
        // The top band: up, the up arrow
        host.hover(100, box.top + 10, false, 1000);
        assertTrue(scroll.getScrollY() < down);
        assertEquals(2, shape());
        // Out of the bands: autoscroll ends, the note under the pen sets the shape again
        final int stopped = scroll.getScrollY();
        host.hover(100, box.centerY(), false, 500);
        assertEquals(stopped, scroll.getScrollY());
        assertEquals(1, shape());
    }

    @Test
    public void stylusSelectionIsTranslated() throws Throwable {
        start(true);
        final LinearLayout screen = new LinearLayout(host.otherApp);
        final TextView note = text(screen, "Hello world, the house is big.");
        note.setTextSize(40);
        host.otherApp.setContentView(screen);
        StartChain.idle();
        final int y = bounds(note).top + 25;

        // Side button held over the text, then drawn over "Hello world, the"
        host.hover(10, y, true, 100);
        host.touch(MotionEvent.ACTION_DOWN, 10, y, true);
        for (int x = 50; x <= 250; x += 50) host.touch(MotionEvent.ACTION_MOVE, x, y, true);
        host.touch(MotionEvent.ACTION_UP, 250, y, false);
        assertEquals("Hello world, the", note.getText().subSequence(note.getSelectionStart(), note.getSelectionEnd()).toString());

        // The selection menu's "Translate" item: the translator gets the text
        View item = null;
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            final ArrayList<View> found = new ArrayList<>();
            window.findViewsWithText(found, "Translate", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) item = (View) found.get(0).getParent();
        }
        item.performClick();
        StartChain.idle();
        final Intent translator = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TranslatorActivity.class.getName(), translator.getComponent().getClassName());
        assertEquals("Hello world, the", translator.getStringExtra(Intent.EXTRA_TEXT));
        // The text view as it was
        assertFalse(note.isTextSelectable());
        assertEquals(-1, note.getSelectionStart());
    }
}
