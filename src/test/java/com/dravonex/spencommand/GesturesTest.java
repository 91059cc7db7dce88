package com.dravonex.spencommand;

import static com.dravonex.spencommand.PenDevice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.googlecode.tesseract.android.ResBaseAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The gestures: the pen's side button held while the pen touches the screen opens the gesture
 * overlay (pen events from the host's input device, through the service); the stroke drawn on it
 * becomes a tap, a screenshot, a swipe broadcast or the back action.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GesturesTest {
    private PenDevice pen;
    private StartChain chain;
    private Application app;
    private int marker = 0;

    @Before
    public void start() throws Exception {
        pen = PenDevice.install();
        chain = StartChain.run();
        app = chain.main.getApplication();
        SpenCommandApplication.getInstance().touchState.touchState = 0;
        send(EV_KEY, BTN_TOOL_PEN, 1);
    }

    @After
    public void stop() {
        // Nothing of a failed test stays for the next: the overlay, the capture, the service
        SpenCommandOverlay.finish(app, true, false);
        backgroundSpenPoller.sharedInstance = null;
        if (chain != null) chain.service.onDestroy();
    }

    /** Writes pen events, waits until the service has read them, then runs what they posted. */
    private void send(int... events) throws Exception {
        pen.write(events);
        // A pressure value as a marker: once the service holds it, it has read all before
        pen.write(EV_ABS, 24, ++marker, EV_SYN, 0, 0);
        final long end = System.currentTimeMillis() + 10000;
        while (SpenCommandApplication.getInstance().touchState.touchState != marker) {
            assertTrue("pen events not read", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
        StartChain.idle();
    }

    /** The pen at screen point (x, y) of the 720x1280 screen (raw axes 0..10879, 0..17279). */
    private void moveTo(int ms, int x, int y) throws Exception {
        send(EV_ABS, 0, (x * 10880 + 719) / 720, EV_ABS, 1, (y * 17280 + 1279) / 1280, EV_SYN, 0, 0);
        pass(ms);
    }

    /** Side button held, pen down at the first point, through the others, 80 ms apart. */
    private void penDown(int... xy) throws Exception {
        moveTo(0, xy[0], xy[1]);
        send(EV_KEY, BTN_STYLUS, 1, EV_SYN, 0, 0);
        send(EV_KEY, BTN_TOUCH, 1, EV_SYN, 0, 0);
        pass(80);
        for (int i = 2; i < xy.length; i += 2) moveTo(80, xy[i], xy[i + 1]);
    }

    private void penUp() throws Exception {
        send(EV_KEY, BTN_TOUCH, 0, EV_SYN, 0, 0);
        send(EV_KEY, BTN_STYLUS, 0, EV_SYN, 0, 0);
        pass(500);
    }

    private static void pass(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static View overlay() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews())
            if (view instanceof SpenCommandOverlay) return view;
        return null;
    }

    private void openSection(int position) {
        final ListView list = (ListView) chain.main.findViewById(R.id.navigation_drawer);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        StartChain.frames(chain.main, 500);
    }

    /** Whether the ring colour crosses x = 100 at y (within a pixel; its edges are smoothed). */
    private static boolean ring(Bitmap screen, int y) {
        for (int dy = -1; dy <= 1; dy++) if (screen.getPixel(100, y + dy) == Color.GREEN) return true;
        return false;
    }

    /** A value chosen in a settings row's dialog. */
    private static boolean change(Preference preference, String value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private List<String> broadcasts() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) actions.add(intent.getAction());
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    /** The colour dialog opened on a colour and confirmed. */
    private void pickColour(final ColorDialogPreference preference, final int colour) {
        preference.setColor(colour);
        preference.onPrepareDialogBuilder(new android.app.AlertDialog.Builder(chain.main));
        preference.onClick(null, DialogInterface.BUTTON_POSITIVE);
    }

    /** The screenshot editor the service opened, with the captured image. */
    private ActivityController<ScreenshotEditorFullscreenActivity> editor() {
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screenshot editor opened", intent);
        assertEquals(ScreenshotEditorFullscreenActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ScreenshotEditorFullscreenActivity.class, intent).setup();
    }

    @Test
    public void overlayDrawsTheStrokeAsSetAndClosesWhenDoneOrDetached() throws Exception {
        // The gestures settings: path colour, ring colour, width 3 (6 px here), dashed path
        openSection(3);
        final fragment_settings settings = (fragment_settings) chain.main.getFragmentManager().findFragmentById(R.id.container);
        pickColour((ColorDialogPreference) settings.findPreference("Ztv;Q25NOsar0f"), Color.MAGENTA);
        pickColour((ColorDialogPreference) settings.findPreference("N8LNauG2)LDykeA"), Color.GREEN);
        final Preference width = settings.findPreference("vbgrY0zmXAFjH"), effect = settings.findPreference(",W#0NNUq8k8Tq");
        assertTrue(change(width, "3") && change(effect, "1"));
        // Back to the status page for the strokes
        openSection(1);

        for (int dashed = 1; dashed >= 0; dashed--) {
            penDown(100, 600, 200, 600, 300, 600, 400, 600);
            final View view = overlay();
            assertNotNull("no gesture overlay", view);
            assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ((WindowManager.LayoutParams) view.getLayoutParams()).type);
            assertTrue(view.getWidth() == 720 && view.getHeight() == 1280);
            final Bitmap screen = HostScreen.capture(app);
            // The touch-radius ring (10 dp) around the down point
            assertTrue(ring(screen, 580) && ring(screen, 620) && !ring(screen, 600));
            // The path: 6 px wide, dashed 18 px on and 12 off, or solid
            int on = 0;
            for (int x = 100; x < 340; x++) if (screen.getPixel(x, 600) == Color.MAGENTA) on++;
            // Round caps make each dash 24 px and each gap 6
            assertEquals(dashed == 1 ? 180 : 240, on, 8);
            assertTrue(screen.getPixel(110, 602) == Color.MAGENTA && screen.getPixel(110, 605) != Color.MAGENTA);
            penUp();
            assertNull("the overlay stays after the stroke", overlay());
            assertEquals(4, SpenCommandOverlay.state);
            // The path effect row calls this with its new value
            backgroundSpenPoller.setGesturePathEffect(0);
        }

        // Removed by the system while the pen is down: the overlay is done; the next stroke opens
        // a new one
        penDown(100, 600, 200, 650);
        final View view = overlay();
        ((WindowManager) app.getSystemService(Application.WINDOW_SERVICE)).removeViewImmediate(view);
        assertEquals(4, SpenCommandOverlay.state);
        assertEquals(-1, backgroundSpenPoller.mWaitingScreenshotEnd);
        penUp();
        penDown(100, 600);
        assertTrue(overlay() != null && overlay() != view);
        penUp();
    }

    @Test
    public void penTapReachesTheViewUnderIt() throws Exception {
        // The drawer is open; a pen tap on its "gestures" item opens that section
        chain.main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        StartChain.frames(chain.main, 1000);
        final int[] at = new int[2];
        ((ListView) chain.main.findViewById(R.id.navigation_drawer)).getChildAt(2).getLocationOnScreen(at);
        penDown(at[0] + 50, at[1] + 20, at[0] + 52, at[1] + 21);
        penUp();
        StartChain.frames(chain.main, 500);
        assertTrue(chain.main.getFragmentManager().findFragmentById(R.id.container) instanceof GesturesFragment);
    }

    @Test
    public void strokesTakeCroppedAndFullScreenshots() throws Exception {
        // A diagonal from corner to corner, a closed loop, and a hold inside the touch radius
        // longer than the hold delay (2.5 s): the editor opens on that part of the screen
        final int[][] strokes = {
                {100, 300, 130, 340, 160, 381, 190, 420, 220, 461, 250, 500},
                {300, 300, 350, 301, 400, 350, 350, 400, 300, 350, 302, 302},
                {300, 300, 301, 302, 302, 301}};
        final int[][] crops = {{100, 300, 150, 200}, {300, 300, 100, 100}, {0, 0, 720, 1280}};
        for (int i = 0; i < strokes.length; i++) {
            penDown(strokes[i]);
            assertEquals(15000, backgroundSpenPoller.mWaitingScreenshotEnd);
            if (i == 2) {
                pass(2500);
                moveTo(100, 301, 301);
                assertNull("the overlay stays after the hold", overlay());
            }
            penUp();
            assertEquals(-1, backgroundSpenPoller.mWaitingScreenshotEnd);
            // What the screen shows there, without the overlay and its stroke
            final int[] c = crops[i];
            final Bitmap expected = Bitmap.createBitmap(HostScreen.capture(app), c[0], c[1], c[2], c[3]);
            final ActivityController<ScreenshotEditorFullscreenActivity> editor = editor();
            final Bitmap shot = editor.get().mBitmap;
            assertTrue("screenshot " + i, shot.sameAs(expected));
            editor.pause().stop().destroy();
            assertNull(backgroundSpenPoller.sharedInstance);
        }
        // A still press shorter than the hold delay takes none
        penDown(300, 300, 301, 301);
        pass(1000);
        penUp();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void swipesSendTheirBroadcastsWhereEnabledAndSwipeDownGoesBack() throws Exception {
        PrefsStore.swipeUpGesture = PrefsStore.swipeRightGesture = PrefsStore.swipeDownGesture = true;
        PrefsStore.swipeLeftGesture = false;
        PrefsStore.actionCenterEnabled = true;
        broadcasts();
        final int[][] swipes = {{300, 600, 300, 500, 300, 400, 300, 300}, {100, 600, 200, 600, 300, 600, 400, 600},
                {400, 600, 300, 600, 200, 600, 100, 600}};
        final String[] actions = {"7XvlsMr62gX", "mcr4E99CL", null};
        for (int i = 0; i < swipes.length; i++) {
            penDown(swipes[i]);
            penUp();
            final List<String> sent = broadcasts();
            assertEquals(sent.toString(), actions[i] == null ? 0 : 1, sent.size());
            if (actions[i] != null) assertEquals(ResBaseAPI.V(actions[i]), sent.get(0));
            assertFalse(chain.main.isFinishing());
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        // Down: the broadcast and the back action on the screen below
        penDown(300, 300, 301, 400, 300, 500, 302, 600);
        penUp();
        assertEquals(ResBaseAPI.V("2aMDW4Gavk"), broadcasts().get(0));
        assertTrue(chain.main.isFinishing());
    }

    @Test
    public void screenshotTakenBroadcastFollowsTheCaptureWhenSet() throws Exception {
        final String action = app.getPackageName() + ".GESTURES_SCREENSHOTTAKEN";
        for (boolean set : new boolean[] {false, true}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sendintent_gestures_screenshottaken", set).commit();
            broadcasts();
            penDown(100, 300, 130, 340, 160, 381, 190, 420, 220, 461, 250, 500);
            assertFalse(broadcasts().contains(action));
            penUp();
            assertEquals(set, broadcasts().contains(action));
            editor().pause().stop().destroy();
        }
    }
}
