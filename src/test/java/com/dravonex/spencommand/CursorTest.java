package com.dravonex.spencommand;

import static com.dravonex.spencommand.PenDevice.BTN_TOOL_PEN;
import static com.dravonex.spencommand.PenDevice.EV_ABS;
import static com.dravonex.spencommand.PenDevice.EV_KEY;
import static com.dravonex.spencommand.PenDevice.EV_SYN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.dravonex.spencommand.cursorProc.CursorRemoteService;
import com.dravonex.spencommand.cursorProc.CursorView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * The hover cursor: the service binds the cursor service, the pen's hover events move the cursor
 * overlay, the Xposed module's broadcasts set its shape and the settings its appearance. The
 * screen is Robolectric's default, 320x470 px at density 1; the pen's axes are 0..10879 (x) and
 * 0..17279 (y).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CursorTest {

    private static final String PKG = "com.dravonex.spencommand";
    private PenDevice pen;
    private StartChain chain;
    private IBinder binder;
    private fragment_settings settings;
    private int token = 0;

    /**
     * Starts the app with the pen listed (fuzz: the pen axes' fuzz); the system creates the cursor
     * service for a bind to it by the action the code gives.
     */
    private void start(final int fuzz) throws Exception {
        pen = PenDevice.install();
        Files.write(new File(pen.pen.getPath() + ".abs").toPath(), ("0 0 10879 " + fuzz + "\n1 0 17279 " + fuzz + "\n25 0 255\n").getBytes("UTF-8"));
        newProcess();
        binder = cursorService();
        chain = StartChain.run();
    }

    /** A new process: no binding, settings read from their file, the default cursor shape. */
    private static void newProcess() {
        CursorController.service = null;
        ReflectionHelpers.setStaticField(PrefsStore.class, "prefs", null);
        ReflectionHelpers.setStaticField(PrefsStore.class, "shortcutPrefs", null);
        ReflectionHelpers.setStaticField(CursorView.class, "cursorShape", 0);
    }

    /** The system's part: a new cursor service (process) for the next bind by the code's intent. */
    private static IBinder cursorService() {
        final Intent bind = new Intent("xqrZKH;vRisBg").setPackage(PKG).setClassName(PKG, CursorRemoteService.class.getName());
        final IBinder binder = Robolectric.buildService(CursorRemoteService.class, bind).create().get().onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(PKG, CursorRemoteService.class.getName()), binder);
        return binder;
    }

    /** The cursor service's process dies, then S Pen polling is turned off and on. */
    private void restartAfterCursorServiceDied() {
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections())
            connection.onServiceDisconnected(new ComponentName(PKG, CursorRemoteService.class.getName()));
        assertNull(CursorController.service);
        chain.service.onStartCommand(new Intent(PKG + "V9g2f:!8_!"), 0, 2);
        chain.service.onStartCommand(new Intent(PKG + "CL0Wkf81LRs"), 0, 3);
        StartChain.idle();
    }

    @After
    public void stop() {
        if (chain != null && chain.service != null) chain.service.onDestroy();
        newProcess();
    }

    /** Hands the service the intents the app started for it, as the system does. */
    private void deliver() {
        StartChain.idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && backgroundSpenPoller.class.getName().equals(intent.getComponent().getClassName())) {
                chain.service.onStartCommand(intent, 0, 2);
                StartChain.idle();
            }
        }
    }

    /** Writes pen events (type, code, value ...) and lets the service read them. */
    private void pen(final int... events) throws Exception {
        // A pressure reading after them tells when the service has read them all
        pen.write(events);
        pen.write(EV_ABS, 24, ++token);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && SpenCommandApplication.getInstance().touchState.touchState != token; )
            Thread.sleep(10);
        StartChain.idle();
    }

    private void hover(final int x, final int y) throws Exception {
        pen(EV_KEY, BTN_TOOL_PEN, 1, EV_ABS, 0, x, EV_ABS, 1, y, EV_SYN, 0, 0);
    }

    /** Drawer → Settings. */
    private void openSettings() {
        chain.main.onNavigationDrawerItemSelected(3);
        StartChain.idle();
        settings = (fragment_settings) chain.main.getFragmentManager().findFragmentById(R.id.container);
    }

    private void click(final String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        deliver();
    }

    /** Opens the row's dialog, types the text and presses OK. */
    private void type(final String key, final String text) {
        final EditTextPreference row = (EditTextPreference) settings.findPreference(key);
        row.performClick(settings.getPreferenceScreen());
        row.getEditText().setText(text);
        ok(row);
    }

    private void ok(final DialogPreference row) {
        ((AlertDialog) row.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliver();
    }

    private static CursorView cursor() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews())
            if (view instanceof CursorView) return (CursorView) view;
        return null;
    }

    /** The cursor overlay window as drawn now. */
    private static Bitmap overlay() {
        final CursorView view = cursor();
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The box of the pixels drawn, empty when none. */
    private static Rect drawn(final Bitmap bitmap) {
        final Rect box = new Rect();
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) != 0) box.union(new Rect(x, y, x + 1, y + 1));
        return box;
    }

    private static Rect drawn() {
        return drawn(overlay());
    }

    @Test
    public void bindsTheCursorServiceAndSaysWhenItCannot() throws Exception {
        start(0);
        // The controller holds the binder the system handed over for the code's bind intent
        assertSame(binder, CursorController.service);
        openSettings();
        click("mx4J-WtlZ9NMk");      // show cursor
        type("HMcrQ)z#QwR:y", "5");  // size

        // A new cursor service after the old one died: bound again, it shows the saved size
        final IBinder second = cursorService();
        restartAfterCursorServiceDied();
        assertSame(second, CursorController.service);
        hover(5440, 8640);
        assertRing(drawn(), 160, 235, 5.5f);

        // Died again, and now the bind is refused
        shadowOf(RuntimeEnvironment.getApplication()).setThrowInBindService(new SecurityException("not allowed"));
        restartAfterCursorServiceDied();
        assertEquals("Unable to bind service: " + chain.main.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
        assertNull(CursorController.service);
    }

    @Test
    public void followsThePenOnEachRotation() throws Exception {
        start(40);
        openSettings();
        click("mx4J-WtlZ9NMk");      // show cursor
        click("C2ceJWLaV,e3i");      // show the distance
        // Hover in at the middle, 100 of 255 above the screen, all in one frame: the cursor with
        // its distance ring (35 px at the top of the range)
        pen(EV_KEY, BTN_TOOL_PEN, 1, EV_ABS, 0, 5440, EV_ABS, 1, 8640, EV_ABS, 25, 100, EV_SYN, 0, 0);
        assertRing(drawn(), 160, 235, 100 * 35 / 255f);
        // The pen rises: the ring grows
        pen(EV_ABS, 25, 200, EV_SYN, 0, 0);
        assertRing(drawn(), 160, 235, 200 * 35 / 255f);
        // Moves within the axes' fuzz (40) are dropped, larger ones followed
        pen(EV_ABS, 0, 5470, EV_SYN, 0, 0);
        assertRing(drawn(), 160, 235, 200 * 35 / 255f);
        pen(EV_ABS, 0, 5780, EV_ABS, 1, 12960, EV_SYN, 0, 0);
        assertRing(drawn(), 170, 352, 200 * 35 / 255f);
        // Hover out: nothing drawn
        pen(EV_KEY, BTN_TOOL_PEN, 0, EV_SYN, 0, 0);
        assertTrue(drawn().isEmpty());

        // The same spot of the digitizer on the rotated screen: 1 and 3 landscape (470x320)
        final android.view.Display display = chain.main.getWindowManager().getDefaultDisplay();
        final int[][] rotations = {
                // rotation, raw x, raw y, screen x, screen y
                {1, 2720, 4320, 117, 240}, {2, 8160, 12960, 80, 118}, {3, 2720, 4320, 352, 80}};
        for (int[] r : rotations) {
            RuntimeEnvironment.setQualifiers(r[0] == 2 ? "+port" : "+land");
            shadowOf(display).setRotation(r[0]);
            hover(r[1], r[2]);
            assertTrue(cursor().getShowCursor());
            assertEquals(r[3], cursor().cursorX, 1);
            assertEquals(r[4], cursor().cursorY, 1);
            pen(EV_KEY, BTN_TOOL_PEN, 0, EV_SYN, 0, 0);
            assertFalse(cursor().getShowCursor());
        }
    }

    /** A broadcast of the Xposed module to the app's receiver. */
    private void xposed(final String action, final Object... extras) {
        final Intent intent = new Intent(PKG + "." + action).setComponent(new ComponentName(PKG, PKG + ".broadcastsReceiver"));
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            else if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (int[]) extras[i + 1]);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        StartChain.idle();
    }

    @Test
    public void shapesFromTheXposedModule() throws Exception {
        start(0);
        openSettings();
        click("mx4J-WtlZ9NMk");
        hover(5440, 8640);
        assertRing(drawn(), 160, 235, 3f);
        assertEquals(0, overlay().getPixel(160, 235));
        // The module starts in an app, then the pen hovers over its views
        xposed("XPEN_STARTED", "cfgHint", new int[] {250, 1000, 700, 40});
        // An enabled text view with text: the filled dot
        xposed("XPEN_SETCURSORSHAPE", "enabled", true, "hasAvailableText", true, "isTextSelection", false, "Sclass", 0, "height", 38);
        assertEquals(1, CursorController.service.getCursorShapeIndex());
        assertRing(drawn(), 160, 235, 3f);
        assertEquals(0xFFFFFFFF, overlay().getPixel(160, 235));
        // Edit texts 90 and 300 px high: the text caret of that height, at most 126 px
        xposed("XPEN_SETCURSORSHAPE", "enabled", true, "hasAvailableText", false, "isTextSelection", false, "Sclass", 3, "height", 90);
        assertEquals(4, CursorController.service.getCursorShapeIndex());
        final Rect caret = drawn();
        xposed("XPEN_SETCURSORSHAPE", "enabled", true, "hasAvailableText", false, "isTextSelection", false, "Sclass", 3, "height", 300);
        final Rect tallCaret = drawn();
        assertTrue(caret.height() <= 90 && caret.height() > 70);
        assertEquals(126f / 90, tallCaret.height() / (float) caret.height(), 0.03);
        assertEquals(235, tallCaret.exactCenterY(), 4);
        // Autoscroll up, then down: the arrows; the views under the pen don't change them
        xposed("XPEN_AUTOSCROLL_START", "scrollUp", true);
        final Bitmap up = overlay();
        xposed("XPEN_SETCURSORSHAPE", "enabled", true, "hasAvailableText", true, "isTextSelection", false, "Sclass", 0, "height", 38);
        assertEquals(2, CursorController.service.getCursorShapeIndex());
        xposed("XPEN_AUTOSCROLL_START", "scrollUp", false);
        assertEquals(3, CursorController.service.getCursorShapeIndex());
        assertFalse(up.sameAs(overlay()));
        assertEquals(40, drawn(up).width(), 10);
        // Autoscroll ends: the default ring
        xposed("XPEN_AUTOSCROLL_END");
        assertEquals(0, CursorController.service.getCursorShapeIndex());
        assertRing(drawn(), 160, 235, 3f);
        // S Pen polling off takes the overlay away; the module can still ask for the shape and the position
        xposed("XPEN_SETCURSORSHAPE", "enabled", true, "hasAvailableText", true, "isTextSelection", false, "Sclass", 0, "height", 38);
        chain.service.onStartCommand(new Intent(PKG + "V9g2f:!8_!"), 0, 2);
        StartChain.idle();
        assertNull(cursor());
        assertEquals(1, CursorController.service.getCursorShapeIndex());
        assertEquals(0, CursorController.service.getX());
    }

    @Test
    public void appearanceFromTheSettings() throws Exception {
        start(0);
        openSettings();
        click("mx4J-WtlZ9NMk");
        pen(EV_KEY, BTN_TOOL_PEN, 1, EV_ABS, 0, 5460, EV_ABS, 1, 8640, EV_SYN, 0, 0);
        // Size 8: at most 5, a ring of 5.5 px
        type("HMcrQ)z#QwR:y", "8");
        assertRing(drawn(), 160, 235, 5.5f);
        // Colour: red picked on the wheel
        final ColorDialogPreference colour = (ColorDialogPreference) settings.findPreference("t12pIU9!kFrvfN");
        colour.performClick(settings.getPreferenceScreen());
        ((ColorDialogPreference.ColorWheelView) find(colour.getDialog().getWindow().getDecorView(), ColorDialogPreference.ColorWheelView.class)).setColor(0xFFFF0000);
        ok(colour);
        assertEquals(java.util.Collections.singleton(0xFF0000), colours(overlay()));
        // Granularity (the border width row) 30: moves of up to 30 are dropped; -1: the axes'
        // own fuzz (0) again
        type("K9VXDd)7S)vb.", "30");
        pen(EV_ABS, 0, 5489, EV_SYN, 0, 0);
        assertEquals(160, cursor().cursorX);
        type("K9VXDd)7S)vb.", "-1");
        pen(EV_ABS, 0, 5490, EV_SYN, 0, 0);
        assertEquals(161, cursor().cursorX);
        // Coordinates beside the cursor, then not
        click("5Q0d:3Pd.DPZo");
        assertTrue(drawn().right > 161 + 30);
        click("5Q0d:3Pd.DPZo");
        assertRing(drawn(), 161, 235, 5.5f);

        // Cursor image: one over 600x600 px is refused, a 20x10 one replaces the ring
        click("B?qZECrYocJ?");
        pick(png(700, 700));
        assertEquals("Cursor image too big", ShadowToast.getTextOfLatestToast());
        assertRing(drawn(), 161, 235, 5.5f);
        click("B?qZECrYocJ?");
        pick(png(20, 10));
        assertEquals(new Rect(161, 235, 181, 245), drawn());
        assertEquals(0xFF00FF00, overlay().getPixel(170, 240));
        // Scale 200 %, opacity 50 %
        type("Fx!DujnRYcp0", "200");
        type("Rps=Q1f-.Z7", "50");
        assertEquals(new Rect(161, 235, 201, 255), drawn());
        assertEquals(0x7F00FF00, overlay().getPixel(170, 240));
        // The image follows the pen
        pen(EV_KEY, BTN_TOOL_PEN, 0, EV_SYN, 0, 0);
        hover(2720, 4320);
        assertEquals(new Rect(80, 117, 120, 137), drawn());

        // The offset bars dragged to the middle while the pen is away: the cursor shows at the
        // screen's centre with the offset as it is dragged (half the image's width to the left,
        // then half its height up), hides when the bar is let go and keeps the offset
        pen(EV_KEY, BTN_TOOL_PEN, 0, EV_SYN, 0, 0);
        final View row = settings.findPreference("yy*p4*w0-59Dd").getView(null, new android.widget.FrameLayout(chain.main));
        row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 320, row.getMeasuredHeight());
        final int[] bars = {R.id.seekBar_settings_cursor_offsetX, R.id.seekBar_settings_cursor_offsetY};
        final Rect[] shown = {new Rect(140, 235, 180, 255), new Rect(140, 225, 180, 245)};
        for (int i = 0; i < 2; i++) {
            final android.widget.SeekBar bar = (android.widget.SeekBar) row.findViewById(bars[i]);
            final int x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2;
            drag(bar, MotionEvent.ACTION_DOWN, x);
            assertEquals(shown[i], drawn());
            drag(bar, MotionEvent.ACTION_UP, x);
            StartChain.idle();
            assertFalse(cursor().getShowCursor());
        }
        hover(3400, 5400);
        assertEquals(new Rect(80, 136, 120, 156), drawn());
        // The image removed while the pen hovers: the drawn cursor is off, so none stays
        click("B?qZECrYocJ?");
        hover(2720, 4320);
        assertTrue(drawn().isEmpty());
    }

    private void drag(final View bar, final int action, final int x) {
        final long now = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2, 0));
        deliver();
    }

    /** The system's file chooser returns the file. */
    private void pick(final File file) {
        final ShadowActivity.IntentForResult chooser = shadowOf(chain.main).getNextStartedActivityForResult();
        shadowOf(chain.main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        deliver();
    }

    private static File png(final int width, final int height) throws Exception {
        final File file = File.createTempFile("cursor", ".png");
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF00FF00);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static View find(final View view, final Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static Set<Integer> colours(final Bitmap bitmap) {
        final Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) != 0) colours.add(bitmap.getPixel(x, y) & 0xFFFFFF);
        return colours;
    }

    /** A ring (or dot) of that radius around (x, y), give or take the stroke and antialiasing. */
    private static void assertRing(final Rect box, final int x, final int y, final float radius) {
        assertEquals(box.toString(), x, box.exactCenterX(), 1);
        assertEquals(box.toString(), y, box.exactCenterY(), 1);
        assertEquals(box.toString(), 2 * radius + 2, box.width(), 2);
    }
}
