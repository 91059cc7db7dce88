package com.dravonex.spencommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Post-it notes from the quick menu's post-it tool (backgroundSpenPoller.showPostIt), drawn on
 * with the pen: by touch in the software drawing type, through the service's point feed from the
 * pen device in the surface types.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostSurface.class)
public class PostItTest {

    private PenDevice pen;
    private StartChain chain;

    @Before
    public void start() throws Exception {
        newProcess();
        pen = PenDevice.install();
        chain = StartChain.run();
        services();
        // The user let the app draw over other apps
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stop() {
        chain.service.onDestroy();
        newProcess();
    }

    /** The post-its and the settings are kept in static fields; a new app process starts without them. */
    static void newProcess() {
        for (String field : new String[] {"settingsPopup", "settingsView", "addObjectsPopup", "addObjectsView", "currentPostIt"})
            ReflectionHelpers.setStaticField(PostItManager.class, field, null);
        ReflectionHelpers.setStaticField(PostItManager.class, "postIts", new ArrayList<>());
        ReflectionHelpers.setStaticField(PrefsStore.class, "prefs", null);
        ReflectionHelpers.setStaticField(PrefsStore.class, "shortcutPrefs", null);
    }

    @Test
    public void aNoteOpensWithTheCanvasOfTheDrawingType() {
        for (AppConfig.RenderMode mode : AppConfig.RenderMode.values()) {
            final PostItManager.PostIt note = note(mode);
            final View window = note.owner.view;
            assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) window.getLayoutParams()).type);
            assertTrue(window.isShown() && window.getWidth() > 300 && window.getHeight() > 300);
            // Software and hardware types draw on the image view, the surface and texture types on the surface view
            assertEquals(mode.name(), mode == AppConfig.RenderMode.SURFACEVIEW || mode == AppConfig.RenderMode.TEXTUREVIEW,
                    note.views.canvas instanceof SurfaceViewWithSPen);
            assertTrue(((View) note.views.canvas).isShown());
            // Its colour: the paper and the header take the colour pair of the note
            assertEquals(PostItManager.getBackgroundColor(note.colorIndex), ((ColorDrawable) background(note)).getColor());
            assertNotNull(window.findViewById(R.id.button_PostIT_penColor).getBackground());
            tapMinimize(note);
        }
    }

    @Test
    public void thePenDrawsWithPressureUndoRedoAndEraser() throws Exception {
        for (AppConfig.RenderMode mode : new AppConfig.RenderMode[] {AppConfig.RenderMode.SOFTWARE, AppConfig.RenderMode.SURFACEVIEW}) {
            final PostItManager.PostIt note = note(mode);
            final CanvasInterface canvas = note.views.canvas;
            final Bitmap blank = pixels(canvas).copy(Bitmap.Config.ARGB_8888, false);
            stroke(note, 60, 1);
            stroke(note, 200, 4000);
            assertEquals(mode.name(), 2, canvas.getPathArraySize());
            final int light = inked(canvas, blank, 30, 90), heavy = inked(canvas, blank, 170, 230);
            assertTrue(mode + ": " + light + " < " + heavy, light > 300 && heavy > light * 6 / 5);
            // Undo takes the last stroke away, redo brings it back, the eraser clears all
            note.owner.view.findViewById(R.id.button_PostIT_undo).performClick();
            assertEquals(0, inked(canvas, blank, 170, 230));
            assertTrue(inked(canvas, blank, 30, 90) > light / 2);
            note.owner.view.findViewById(R.id.button_PostIT_redo).performClick();
            assertTrue(inked(canvas, blank, 170, 230) > heavy / 2);
            note.owner.view.findViewById(R.id.button_PostIT_eraser).performClick();
            assertEquals(0, canvas.getPathArraySize());
            assertEquals(0, inked(canvas, blank, 30, 230));
            tapMinimize(note);
        }
        // A stroke buffer of 100 floats: the second stroke is recorded as far as it fits, a third is not taken
        PrefsStore.maxBytes = 100;
        for (AppConfig.RenderMode mode : new AppConfig.RenderMode[] {AppConfig.RenderMode.SOFTWARE, AppConfig.RenderMode.SURFACEVIEW}) {
            final PostItManager.PostIt note = note(mode);
            final Bitmap blank = pixels(note.views.canvas).copy(Bitmap.Config.ARGB_8888, false);
            stroke(note, 60, 1);
            stroke(note, 200, 1);
            stroke(note, 130, 1);
            assertEquals(mode.name(), 2, note.views.canvas.getPathArraySize());
            assertEquals(0, inked(note.views.canvas, blank, 110, 150));
            tapMinimize(note);
        }
    }

    @Test
    public void thePenEditorSetsAndSavesThePen() throws Exception {
        for (AppConfig.RenderMode mode : new AppConfig.RenderMode[] {AppConfig.RenderMode.SOFTWARE, AppConfig.RenderMode.SURFACEVIEW}) {
            final PostItManager.PostIt note = note(mode);
            note.owner.view.findViewById(R.id.button_PostIT_penColor).performClick();
            StartChain.idle();
            final View editor = top();
            assertNotNull(editor.findViewById(R.id.imageView_penEditor_preview));
            // The colour wheel: a drag to its right edge picks red for the pen
            final View wheel = ((ViewGroup) editor.findViewById(R.id.linearLayout_penEditor_color)).getChildAt(0);
            drag(wheel, wheel.getWidth() / 2f, wheel.getWidth() - 5);
            assertEquals(Color.RED, PrefsStore.backgroundColor);
            // The surface canvas keeps the width and size ranges in the settings
            final ViewGroup ranges = editor.findViewById(R.id.linearLayout_penEditor_pressureRange);
            final RangeSeekBar<Integer> sizes = (RangeSeekBar<Integer>) ranges.getChildAt(1);
            final float from = thumb(sizes, sizes.getSelectedMaxValue());
            drag(sizes, from, from + 200);
            if (mode == AppConfig.RenderMode.SURFACEVIEW) {
                final int max = sizes.getSelectedMaxValue();
                assertTrue(max > 1023);
                PrefsStore.maskBits = 0;
                PrefsStore.loadAll(chain.service);
                assertEquals(max, PrefsStore.maskBits);
            }
            // The next stroke has the chosen colour
            editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
            stroke(note, 100, 4000);
            final Bitmap drawn = pixels(note.views.canvas);
            boolean red = false;
            for (int x = 0; x < drawn.getWidth(); x++)
                red |= Color.red(drawn.getPixel(x, 100)) - Color.green(drawn.getPixel(x, 100)) > 100;
            assertTrue(mode.name(), red);
            tapMinimize(note);
        }
    }

    @Test
    public void minimizeSavesTheDrawingAsPngAndTheLayout() throws Exception {
        final PostItManager.PostIt note = note(AppConfig.RenderMode.SOFTWARE);
        stroke(note, 100, 3000);
        final View window = note.owner.view;
        tapMinimize(note);
        // The window shrinks to the maximize button
        assertTrue(note.minimized);
        assertTrue(window.findViewById(R.id.button_PostIT_minimize2).isShown());
        assertFalse(((View) note.views.canvas).isShown());
        assertTrue(window.getLayoutParams().width < 100);
        waitFor(() -> picture(note.id) != null);
        final Bitmap png = picture(note.id);
        // The stroke's row against a blank one
        int strokePixels = 0;
        for (int x = 0; x < png.getWidth(); x++)
            strokePixels += differs(png.getPixel(x, 100), png.getPixel(x, 60)) ? 1 : 0;
        assertTrue(strokePixels > 300);
        boolean layout = false;
        for (File file : files(note.id))
            layout |= new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(note.id);
        assertTrue(layout);
    }

    @Test
    public void theResizeToggleMovesAndResizesTheNote() throws Exception {
        final PostItManager.PostIt note = note(AppConfig.RenderMode.SOFTWARE);
        final View window = note.owner.view;
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        final View toggle = window.findViewById(R.id.button_PostIT_buttonResize);
        toggle.performClick();
        StartChain.idle();
        final View frame = top();
        assertNotEquals(window, frame);
        // The right edge drags the width, the top edge moves the note
        final int width = params.width, x = params.x, y = params.y;
        finger(frame, x + width - 2, y + 300, x + width - 102, y + 300);
        assertEquals(width - 100, params.width, 3);
        assertEquals(params.width, note.size.x);
        finger(frame, x + 200, y + 2, x + 260, y + 82);
        assertEquals(x + 60, params.x, 3);
        assertEquals(y + 80, params.y, 3);
        assertEquals(params.x, note.position.x);
        // A tap outside ends it and saves the note
        finger(frame, 5, 1275, 5, 1275);
        assertFalse(frame.isAttachedToWindow());
        assertFalse(files(note.id).isEmpty());
        // A long click fills the screen with the note, the next one puts it back
        toggle.performLongClick();
        assertTrue(params.width > 700 && params.height > 1200);
        toggle.performLongClick();
        assertEquals(width - 100, params.width, 3);
    }

    @Test
    public void theSettingsAndAddObjectsPopups() throws Exception {
        final PostItManager.PostIt note = note(AppConfig.RenderMode.SOFTWARE);
        final View window = note.owner.view;
        stroke(note, 100, 2000);
        // A screenshot comes in as a layer; remove objects takes it away (before anything was stored too)
        importScreenshot(note);
        final View remove = window.findViewById(R.id.button_PostIT_removeObjects);
        assertTrue(remove.isShown());
        remove.performClick();
        assertEquals(0, note.views.canvas.getBitmapLayersArrayListSize());
        assertFalse(remove.isShown());
        importScreenshot(note);

        window.findViewById(R.id.button_PostIT_settings).performClick();
        final View settings = top();
        final int color = note.colorIndex;
        settings.findViewById(R.id.popup_postIT_checkboxNextBackgroundColor).performClick();
        assertEquals(color + 1, note.colorIndex);
        assertEquals(PostItManager.getBackgroundColor(color + 1), ((ColorDrawable) background(note)).getColor());
        settings.findViewById(R.id.popup_postIT_checkboxShowVerticalLines).performClick();
        settings.findViewById(R.id.popup_postIT_checkboxShowHorizontalLines).performClick();
        assertTrue(note.views.canvas.getShowVerticalLines() && note.views.canvas.getShowHorizontalLines() && note.showHorizontalLines);
        // Hidden while a full-screen app shows (not one moved in the last 1.5 s)
        settings.findViewById(R.id.popup_postIT_checkboxHideIfFullscreenDetected).performClick();
        Thread.sleep(1600);
        window.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.GONE, window.getVisibility());
        window.dispatchSystemUiVisibilityChanged(0);
        assertEquals(View.VISIBLE, window.getVisibility());
        settings.findViewById(R.id.popup_postIT_checkboxSaveAsPicture).performClick();
        PostItManager.settingsPopup.dismiss();

        // Each change stored the note with its layer's picture; remove objects deletes that too
        assertEquals(1, files(note.id + "_0").size());
        remove.performClick();
        assertEquals(0, note.views.canvas.getBitmapLayersArrayListSize());
        assertTrue(files(note.id + "_0").isEmpty());

        // Save as picture: the minimized note's picture goes to the pictures too, for the gallery
        tapMinimize(note);
        final ShadowContentResolver media = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        waitFor(() -> pictures(note.id).size() == 2 && media.getInsertStatements().stream().anyMatch(s -> s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                && pictures(note.id).stream().anyMatch(f -> f.getAbsolutePath().equals(s.getContentValues().getAsString(MediaStore.MediaColumns.DATA)))));

        // Send to scrapbook: another note is stored as a picture and leaves the screen
        final PostItManager.PostIt other = note(AppConfig.RenderMode.SOFTWARE);
        final String id = other.id;
        stroke(other, 100, 2000);
        final View otherWindow = other.owner.view;
        otherWindow.findViewById(R.id.button_PostIT_settings).performClick();
        top().findViewById(R.id.popup_postIT_checkboxSendToScrapbook).performClick();
        StartChain.idle();
        assertFalse(otherWindow.isAttachedToWindow());
        waitFor(() -> pictures(id).size() == 1);
    }

    @Test
    public void saveAllWhenTheServiceStopsAndDelete() throws Exception {
        final PostItManager.PostIt note = note(AppConfig.RenderMode.SOFTWARE);
        final String id = note.id;
        final View window = note.owner.view;
        stroke(note, 100, 2000);
        window.findViewById(R.id.button_PostIT_settings).performClick();
        top().findViewById(R.id.popup_postIT_checkboxNextBackgroundColor).performClick();
        PostItManager.settingsPopup.dismiss();
        // The service stops: the open note keeps its drawing (picture and strokes) besides its layout
        chain.service.onDestroy();
        waitFor(() -> files(id).size() == 3 && picture(id) != null);
        // A long click on its button asks; yes deletes the note with its files
        window.findViewById(R.id.button_PostIT_minimize).performLongClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartChain.idle();
        assertFalse(window.isAttachedToWindow());
        assertTrue(files(id).isEmpty());
    }

    // ---------------------------------------------------------------------------------------

    /** A new note from the quick menu's post-it tool, in that drawing type. */
    private PostItManager.PostIt note(AppConfig.RenderMode mode) {
        PrefsStore.renderModeConfig = mode;
        backgroundSpenPoller.showPostIt(24, 100);
        StartChain.idle();
        HostSurface.update();
        return (PostItManager.PostIt) top().getTag();
    }

    /** Add objects, take a screenshot: it comes without the note, as the note's layer, with no guide lines over it. */
    private void importScreenshot(PostItManager.PostIt note) throws InterruptedException {
        final View window = note.owner.view;
        // A note moved in the last 1.5 s is not hidden
        Thread.sleep(Math.max(0, 1600 - (System.currentTimeMillis() - note.lastMoveTime)));
        window.findViewById(R.id.button_PostIT_addObjects).performClick();
        top().findViewById(R.id.popup_postIT_checkboxTakeAndImportScreenshot).performClick();
        assertEquals(View.GONE, window.getVisibility());
        services();
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals(1, note.views.canvas.getBitmapLayersArrayListSize());
        final Bitmap layer = note.views.canvas.getBitmapLayersArrayList().get(0).mBitmap;
        assertEquals(720, layer.getWidth());
        assertNotEquals(PostItManager.getBackgroundColor(note.colorIndex), layer.getPixel(300, 500));
        assertFalse(note.views.canvas.getShowHorizontalLines() || note.showHorizontalLines);
    }

    private static View top() {
        StartChain.idle();
        final ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return windows.get(windows.size() - 1);
    }

    private static android.graphics.drawable.Drawable background(PostItManager.PostIt note) {
        return note.owner.view.findViewById(R.id.imageView_PostIT_background).getBackground();
    }

    private void tapMinimize(PostItManager.PostIt note) {
        final int[] at = new int[2];
        note.owner.view.findViewById(R.id.button_PostIT_minimize).getLocationOnScreen(at);
        HostScreen.tap(at[0] + 10, at[1] + 10);
        StartChain.idle();
        HostSurface.update();
    }

    /**
     * A pen stroke across the canvas at height y with that pressure: the system's touch events to
     * the window under the pen, and the pen device's events the service reads.
     */
    private void stroke(PostItManager.PostIt note, int y, int pressure) throws Exception {
        final int[] at = new int[2];
        ((View) note.views.canvas).getLocationOnScreen(at);
        final int x0 = at[0] + 40, y0 = at[1] + y;
        penAt(x0, y0, pressure);
        HostScreen.touch(MotionEvent.ACTION_DOWN, x0, y0);
        services();
        pen.write(PenDevice.EV_KEY, PenDevice.BTN_TOUCH, 1);
        for (int i = 1; i <= 20; i++) {
            penAt(x0 + i * 20, y0, pressure);
            HostScreen.touch(MotionEvent.ACTION_MOVE, x0 + i * 20, y0);
        }
        pen.write(PenDevice.EV_KEY, PenDevice.BTN_TOUCH, 0, PenDevice.EV_SYN, 0, 0);
        penAt(x0 + 400, y0, pressure + 1);
        HostScreen.touch(MotionEvent.ACTION_UP, x0 + 400, y0);
        services();
    }

    /** The pen device reports the pen there; returns when the service has read it. */
    private void penAt(int x, int y, int pressure) throws Exception {
        pen.write(PenDevice.EV_ABS, 0, x * 10880 / 720 + 1, PenDevice.EV_ABS, 1, y * 17280 / 1280 + 1,
                PenDevice.EV_ABS, 24, pressure, PenDevice.EV_SYN, 0, 0);
        waitFor(() -> SpenCommandApplication.getInstance().touchState.touchState == pressure);
    }

    private void services() {
        services(chain.service);
    }

    /** Hands what the app started to the running service, as the system does. */
    static void services(android.app.Service service) {
        StartChain.idle();
        android.content.Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (backgroundSpenPoller.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 1);
        StartChain.idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            StartChain.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Bitmap pixels(CanvasInterface canvas) {
        StartChain.idle();
        return canvas instanceof SurfaceView ? HostSurface.pixels((SurfaceView) canvas) : canvas.exportBitmap(false);
    }

    /** The pixels of the canvas between two heights that the pen changed since blank. */
    static int inked(CanvasInterface canvas, Bitmap blank, int top, int bottom) {
        final Bitmap bitmap = pixels(canvas);
        int count = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                count += differs(bitmap.getPixel(x, y), blank.getPixel(x, y)) ? 1 : 0;
        return count;
    }

    /** Two pixels look different (seen over white). */
    private static boolean differs(int a, int b) {
        int sum = 0;
        for (int shift = 0; shift < 24; shift += 8)
            sum += Math.abs(overWhite(a, shift) - overWhite(b, shift));
        return sum > 0x60;
    }

    private static int overWhite(int c, int shift) {
        return (((c >> shift) & 0xff) * Color.alpha(c) + 255 * (255 - Color.alpha(c))) / 255;
    }

    private static void finger(View view, float x0, float y0, float x1, float y1) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, x1, y1, 0));
        StartChain.idle();
    }

    private static void drag(View view, float x0, float x1) {
        finger(view, x0, view.getHeight() / 2f, x1, view.getHeight() / 2f);
    }

    /** Where a value's thumb sits on a range bar (14 dp padding at both ends). */
    private static float thumb(RangeSeekBar<Integer> bar, int value) {
        final float padding = 14 * bar.getResources().getDisplayMetrics().density;
        return padding + (value - 1f) / (SpenCommandApplication.getInstance().touchState.toolType - 1f) * (bar.getWidth() - 2 * padding);
    }

    /** The files the app keeps for a note. */
    private static List<File> files(String id) {
        try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(Environment.getExternalStorageDirectory().getParentFile().toPath())) {
            return walk.map(java.nio.file.Path::toFile).filter(f -> f.isFile() && f.getName().startsWith(id + ".")).collect(Collectors.toList());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static List<File> pictures(String id) {
        return files(id).stream().filter(f -> BitmapFactory.decodeFile(f.getPath()) != null).collect(Collectors.toList());
    }

    private static Bitmap picture(String id) {
        final List<File> found = pictures(id);
        return found.isEmpty() ? null : BitmapFactory.decodeFile(found.get(0).getPath());
    }
}
