package com.dravonex.spencommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.tesseract.android.ResBaseAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

/**
 * The screenshot editor on a screenshot the service captured (as the gesture overlay asks it),
 * sharing, the scrapbook and the text items, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotEditorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ScreenshotEditorFullscreenActivity> controller;

    @Before
    public void noScreenshotOpen() {
        // what an earlier test in this process left open
        backgroundSpenPoller.sharedInstance = null;
    }

    /** The app started; the user allowed it to draw over other apps (the prompts are system alerts). */
    private StartChain start() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        return StartChain.run();
    }

    /** The gesture overlay's screenshot command: the service captures the screen and opens the editor on it. */
    private ScreenshotEditorFullscreenActivity capture(StartChain chain) {
        backgroundSpenPoller.sendGesture(100, 10, 0, 0, 0, 0, 0, 0, 100);
        StartChain.frames(chain.main, 100);
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenshotEditorFullscreenActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ScreenshotEditorFullscreenActivity.class, intent).setup();
        StartChain.frames(controller.get(), 100);
        return controller.get();
    }

    @Test
    public void opensTheCapturedScreenWithCropBorderAndCanvas() throws Exception {
        final StartChain chain = start();
        final Bitmap screen = window(chain.main);
        final ScreenshotEditorFullscreenActivity editor = capture(chain);
        assertTrue(editor.bitmapLoaded);
        assertTrue(backgroundSpenPoller.sharedInstance.file.isFile());
        // The canvas shows the screenshot at its own size under the crop border
        final ImageViewWithSPen canvas = (ImageViewWithSPen) editor.editorView;
        assertTrue(canvas.isShown() && canvas.getWidth() == screen.getWidth());
        final View border = editor.findViewById(R.id.fullscreen_content_imageViewBorder);
        assertTrue(border.isShown() && border.getWidth() == screen.getWidth() && border.getHeight() == screen.getHeight());
        final Bitmap shown = window(editor);
        for (int y = 10; y < screen.getHeight() / 2; y += 20)
            assertEquals("row " + y, screen.getPixel(screen.getWidth() / 2, y), shown.getPixel(screen.getWidth() / 2, y));
        assertEquals(Color.YELLOW, shown.getPixel(0, screen.getHeight() / 2));
    }

    @Test
    public void cropDrawAndSaveStopAtTheTimestampPattern() throws Exception {
        final StartChain chain = start();
        PrefsStore.renderModeConfig = AppConfig.RenderMode.SOFTWARE; // finger strokes draw
        final ScreenshotEditorFullscreenActivity editor = capture(chain);
        final Bitmap screen = editor.mBitmap.copy(Bitmap.Config.ARGB_8888, false);
        final int w = screen.getWidth(), h = screen.getHeight();
        // Crop: the top left corner dragged 40 px right and 30 px down
        final View border = editor.findViewById(R.id.fullscreen_content_imageViewBorder);
        touch(border, MotionEvent.ACTION_DOWN, 2, 2);
        touch(border, MotionEvent.ACTION_MOVE, 42, 32);
        touch(border, MotionEvent.ACTION_UP, 42, 32);
        final ViewGroup.MarginLayoutParams crop = (ViewGroup.MarginLayoutParams) border.getLayoutParams();
        assertEquals(40, crop.leftMargin);
        assertEquals(30, crop.topMargin);
        // Draw: a stroke inside the border goes to the canvas
        final View frame = editor.findViewById(R.id.fullscreen_content);
        touch(frame, MotionEvent.ACTION_DOWN, 100, 100);
        touch(frame, MotionEvent.ACTION_MOVE, 200, 100);
        touch(frame, MotionEvent.ACTION_UP, 200, 100);
        assertEquals(0, editor.editorView.getUndoRedoIndex());
        // The smooth outlines option is stored at once
        ((CheckBox) editor.findViewById(R.id.fullscreen_content_checkBoxSmoothOutlines)).performClick();
        assertTrue(PrefsStore.editorOptionChecked && editor.effectEnabled);

        // Save: the folder browser, at external storage while no folder was kept
        final File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        editor.findViewById(R.id.fullscreen_content_buttonSave).performClick();
        AlertDialog browser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), shadowOf(browser).getTitle().toString());
        shadowOf(browser).clickOnItem(java.util.Arrays.asList(shadowOf(browser).getItems()).indexOf("Pictures"));
        final AlertDialog folder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(pictures.getAbsolutePath(), shadowOf(folder).getTitle().toString());
        // Choosing it writes the cropped, smoothed drawing and keeps the folder; then the file name
        // stops it: its timestamp pattern, the hidden literal V("KExzTBIU"), is no date pattern.
        final IllegalArgumentException blocked = assertThrows(IllegalArgumentException.class, () -> {
            folder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            StartChain.idle();
        });
        assertTrue(blocked.getMessage(), blocked.getMessage().contains("pattern"));
        assertEquals(pictures.getAbsolutePath(), PrefsStore.lastSaveFolder);
        final Bitmap written = BitmapFactory.decodeFile(backgroundSpenPoller.sharedInstance.file.getPath());
        assertEquals(w - 40, written.getWidth());
        assertEquals(h - 30, written.getHeight());
        assertNotEquals(screen.getPixel(150, 100), written.getPixel(110, 70)); // the stroke
        // Smoothed: the first row of a colour over another one takes some of the next
        int y = 32;
        while (screen.getPixel(160, y) != screen.getPixel(160, y - 1) || screen.getPixel(160, y) == screen.getPixel(160, y + 1)) y++;
        assertNotEquals(screen.getPixel(160, y), written.getPixel(120, y - 30));
        assertFalse(editor.isFinishing());
        // Save again: the browser opens at the folder kept
        editor.findViewById(R.id.fullscreen_content_buttonSave).performClick();
        assertEquals(pictures.getAbsolutePath(), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void sharesTheImageThroughTheFileProvider() throws Exception {
        final ScreenshotEditorFullscreenActivity editor = capture(start());
        editor.findViewById(R.id.fullscreen_content_buttonShare).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        final Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareScreenshotActivity.class.getName(), share.getComponent().getClassName());
        final Activity sharing = Robolectric.buildActivity(ShareScreenshotActivity.class, share).setup().get();
        final Intent chooser = shadowOf(sharing).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(editor.getString(R.string.screenshotResizer_shareScreenshot), chooser.getStringExtra(Intent.EXTRA_TITLE));
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(ShareScreenshotActivity.class.getName(), uri.getAuthority());
        // The receiving app reads the image through the provider
        final Bitmap shared;
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            shared = BitmapFactory.decodeStream(in);
        }
        assertTrue(shared.sameAs(editor.mBitmap));
        assertTrue(sharing.isFinishing());
        // Opened again in a new process, where no share has been started yet
        final java.lang.reflect.Field action = ShareScreenshotActivity.class.getDeclaredField("shareAction");
        action.setAccessible(true);
        action.set(null, null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(Robolectric.buildActivity(ShareScreenshotActivity.class, share).setup().get()).getNextStartedActivity().getAction());
        // The file gone before the share screen opened: toast #1, nothing offered
        backgroundSpenPoller.sharedInstance.file.delete();
        final Activity failed = Robolectric.buildActivity(ShareScreenshotActivity.class, share).setup().get();
        assertNull(shadowOf(failed).getNextStartedActivity());
        assertEquals(editor.getString(R.string.screenshotResizer_unableToSaveAsPNG) + " (#1)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsTheImageToTheScrapbook() throws Exception {
        final ScreenshotEditorFullscreenActivity editor = capture(start());
        final Bitmap image = editor.mBitmap.copy(Bitmap.Config.ARGB_8888, false);
        final File capture = backgroundSpenPoller.sharedInstance.file;
        editor.findViewById(R.id.fullscreen_content_buttonScrapbook).performClick();
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.scrapbook_sendThisImageToYourScrapbook, editor.getString(R.string.scrapbook_title)),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(editor::isFinishing);
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.scrapbook_sendToScrapbookDone), ShadowToast.getTextOfLatestToast());
        final File[] stored = scrapbook().listFiles();
        assertEquals(1, stored.length);
        assertTrue(stored[0].getName().endsWith(".png"));
        assertTrue(BitmapFactory.decodeFile(stored[0].getPath()).sameAs(image));
        // The capture is let go
        assertNull(backgroundSpenPoller.sharedInstance);
        assertFalse(capture.exists());
    }

    @Test
    public void discardFreesTheScreenshotThatARotationKept() throws Exception {
        final ScreenshotEditorFullscreenActivity first = capture(start());
        final Bitmap bitmap = first.mBitmap;
        final File capture = backgroundSpenPoller.sharedInstance.file;
        // A rotation hands the bitmap on to the next editor, unrecycled
        controller.recreate();
        final ScreenshotEditorFullscreenActivity editor = controller.get();
        assertNotEquals(first, editor);
        assertSame(bitmap, editor.mBitmap);
        assertFalse(bitmap.isRecycled());
        assertNotNull(backgroundSpenPoller.sharedInstance);
        // No keeps it
        editor.findViewById(R.id.fullscreen_content_buttonDiscard).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.screenshotResizer_askDiscardScreenshot), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StartChain.idle();
        assertFalse(confirm.isShowing() || editor.isFinishing() || bitmap.isRecycled());
        // Yes frees it
        editor.findViewById(R.id.fullscreen_content_buttonDiscard).performClick();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartChain.idle();
        assertTrue(editor.isFinishing() && bitmap.isRecycled() && !editor.bitmapLoaded);
        assertNull(backgroundSpenPoller.sharedInstance);
        assertFalse(capture.exists());
    }

    @Test
    public void textItemsCopyOrShowTheirTextAndOpenThePopup() throws Exception {
        final StartChain chain = start();
        // OCR on with the English data installed, as the OCR settings leave it
        PrefsStore.ocrEnabled = true;
        PrefsStore.appPathId = "eng";
        for (File version : new File("/usr/share/tesseract-ocr").listFiles())
            if (new File(version, "tessdata/eng.traineddata").isFile()) PrefsStore.ocrDirPath = version.getPath();
        final ScreenshotEditorFullscreenActivity editor = capture(chain);
        final ViewGroup frame = (ViewGroup) editor.findViewById(R.id.fullscreen_content);
        waitFor(() -> frame.getChildAt(frame.getChildCount() - 1) instanceof TextView);
        final TextView item = (TextView) frame.getChildAt(frame.getChildCount() - 1);
        final String text = item.getText().toString();
        assertTrue(text, text.contains("Licence"));
        // A tap shows the text (detected-text action "none")
        PrefsStore.ocrDetectedTextAction = 0;
        item.performClick();
        StartChain.idle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // or copies it (action "copy to clipboard")
        PrefsStore.ocrDetectedTextAction = 1;
        item.performClick();
        final ClipboardManager clipboard = (ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A long press shows the whole text in the popup; a touch outside closes it
        assertTrue(item.performLongClick());
        assertTrue(editor.popupWindow.isShowing());
        assertEquals(text, ((TextView) editor.popupWindow.getContentView()).getText().toString());
        final View popup = editor.popupWindow.getContentView().getRootView();
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertNull(editor.popupWindow);
        assertFalse(popup.isAttachedToWindow());
    }

    @Test
    public void scrapbookListsItsImagesNewestFirstAndShowsOneWhole() throws Exception {
        start();
        // Two screen-size images in the scrapbook, as send to scrapbook stores them
        DisplayUtils.refreshDisplayInfo(app);
        final File older = png(scrapbook(), "1.png", Color.RED), newer = png(scrapbook(), "2.png", Color.BLUE);
        older.setLastModified(newer.lastModified() - 60000);
        // The quick menu's scrapbook tool
        backgroundSpenPoller.showScrapbook();
        StartChain.idle();
        final Intent intent = shadowOf(app).getNextStartedActivity();
        final ScrapbookActivity scrapbook = Robolectric.buildActivity(ScrapbookActivity.class, intent).setup().get();
        StartChain.frames(scrapbook, 100);
        final GridView grid = (GridView) scrapbook.findViewById(R.id.gridView_scrapbook);
        assertEquals(2, grid.getChildCount());
        assertEquals(Color.BLUE, pixelAt(grid.getChildAt(0)));
        assertTrue(grid.getChildAt(1) instanceof com.dravonex.spencommand.util.ImageViewTopCrop);
        // A tap shows the older one whole, pinch to zoom; back returns to the list
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        StartChain.frames(scrapbook, 100);
        final ImageView image = (ImageView) scrapbook.findViewById(R.id.imageView_scrapbook_image);
        assertTrue(image.isShown() && !grid.isShown());
        assertEquals(Color.RED, pixelAt(image));
        final Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        scrapbook.onBackPressed();
        assertTrue(grid.isShown() && !image.isShown() && shown.isRecycled());
    }

    private static File scrapbook() {
        return DisplayUtils.getStorageFile("", ResBaseAPI.V("May3y15rfHB"), true, false);
    }

    private static File png(File folder, String name, int color) throws Exception {
        final Bitmap bitmap = Bitmap.createBitmap(DisplayUtils.displayInfo.size.x, DisplayUtils.displayInfo.size.y, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        final File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Bitmap window(Activity activity) {
        final View decor = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The pixel drawn at the middle of the view, in its window. */
    private static int pixelAt(View view) {
        int x = view.getWidth() / 2, y = view.getHeight() / 2;
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        return window((Activity) view.getContext()).getPixel(x, y);
    }

    private static void touch(View view, int action, int x, int y) {
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Lets background tasks (AsyncTask) finish and post their results. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            StartChain.idle();
        }
    }
}
