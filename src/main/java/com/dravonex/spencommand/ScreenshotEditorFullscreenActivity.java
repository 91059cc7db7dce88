package com.dravonex.spencommand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonex.spencommand.ocr.LanguageManager;
import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Full-screen editor for a captured screenshot: the image at its own size from the top left, a
 * crop border whose margins are the crop (drag an edge to move it), a canvas to draw on, and the
 * Discard, Save, Share and Send-to-scrapbook buttons with the smooth-outlines option. Its
 * listeners are the ScreenshotEditorFullscreenActivity$N classes. This class holds no anonymous
 * classes, so no binary name clashes with them.
 */
public class ScreenshotEditorFullscreenActivity extends Activity implements View.OnTouchListener {

	/**
	 * Set while the bitmap must outlive this editor: a rotation hands it on to the editor made
	 * next (onRetainNonConfigurationInstance), so neither discard nor close recycles it.
	 */
	static boolean keepBitmapOnExit = false;

	Bitmap mBitmap = null;
	boolean bitmapLoaded = false;
	// Applies applyEffect (smooth outlines) on save; mirrors PrefsStore.editorOptionChecked.
	boolean effectEnabled = false;
	PopupWindow popupWindow = null;
	// The drawing canvas over the image; null without a pen session to draw with.
	CanvasInterface editorView = null;

	// The screenshot file the editor was opened on.
	private String savePath = null;
	private RelativeLayout frame = null;
	private ImageView border = null;
	private ViewGroup controls = null;
	// Crop edges under the finger while it drags, and its last raw position.
	private final ArrayList<Handle> cropHandles = new ArrayList<Handle>();
	private final PointF lastTouch = new PointF();

	/**
	 * One edge of a frame: side 0 left, 1 top, 2 right, 3 bottom (-1 none) and the area that
	 * catches touches for it.
	 */
	static class Handle {
		int side;
		Rect bounds;

		Handle(int side, Rect bounds) {
			this.side = side;
			this.bounds = bounds;
		}
	}

	/**
	 * A text found in the screenshot, shown over the image: a tap copies it or shows it (as
	 * PrefsStore.textClickMode says), a long press opens it in the popup.
	 */
	static final class ClipboardFloating {
		final ScreenshotEditorFullscreenActivity activity;
		final String text;
		final TextView view;

		ClipboardFloating(ScreenshotEditorFullscreenActivity activity, String text) {
			this.activity = activity;
			this.text = text;
			final float density = activity.getResources().getDisplayMetrics().density;
			final int pad = (int) (6 * density);
			view = new TextView(activity);
			view.setText(text);
			view.setMaxLines(3);
			view.setEllipsize(TextUtils.TruncateAt.END);
			view.setTextColor(Color.WHITE);
			view.setBackgroundColor(0xCC000000);
			view.setPadding(pad, pad, pad, pad);
			// the popup finds the item from its view
			view.setTag(this);
			view.setOnClickListener(new ScreenshotEditorFullscreenActivity$ClipboardFloating$1(this, text));
			view.setOnLongClickListener(new ScreenshotEditorFullscreenActivity$ClipboardFloating$2(this));
			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(2 * pad, 2 * pad, 2 * pad, 0);
			activity.frame.addView(view, lp);
		}
	}

	/**
	 * Reads the text in the screenshot (OCR) off the main thread, then shows it as a text item.
	 */
	static final class TextRecognition extends AsyncTask<Bitmap, Void, String> {
		private final ScreenshotEditorFullscreenActivity activity;

		TextRecognition(ScreenshotEditorFullscreenActivity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(Bitmap... bitmaps) {
			// the copy is recycled by recognizeText
			return LanguageManager.recognizeText(null, bitmaps[0], true);
		}

		@Override
		protected void onPostExecute(String text) {
			if (text != null && !text.isEmpty() && !activity.isFinishing() && activity.frame != null) {
				new ClipboardFloating(activity, text);
			}
		}
	}

	/**
	 * Opens the editor on the PNG file at path (a screenshot the service captured and saved).
	 */
	static void open(Context context, String path) {
		final Intent intent = new Intent(context, ScreenshotEditorFullscreenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(ResBaseAPI.V("qT4:vWx8Lk"), path);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screenshot_editor);
		savePath = getIntent().getStringExtra(ResBaseAPI.V("qT4:vWx8Lk"));

		// After a rotation the bitmap comes from the editor before; otherwise from the file.
		final Object kept = getLastNonConfigurationInstance();
		keepBitmapOnExit = false;
		if (kept instanceof Bitmap && !((Bitmap) kept).isRecycled()) {
			mBitmap = (Bitmap) kept;
		} else if (savePath != null) {
			mBitmap = BitmapFactory.decodeFile(savePath);
		}
		if (mBitmap == null) {
			backgroundSpenPoller.showToast(getString(R.string.general_fileNotFound, savePath), Toast.LENGTH_LONG);
			cleanup();
			finish();
			return;
		}
		bitmapLoaded = true;

		// The frame has the image's size, so the border margins are image pixels (the crop).
		frame = (RelativeLayout) findViewById(R.id.fullscreen_content);
		final ViewGroup.LayoutParams frameParams = frame.getLayoutParams();
		frameParams.width = mBitmap.getWidth();
		frameParams.height = mBitmap.getHeight();
		frame.setLayoutParams(frameParams);
		final ImageView image = (ImageView) findViewById(R.id.fullscreen_content_imageView);
		image.setImageBitmap(mBitmap);

		// The canvas shows the image too, so what it exports is the edited screenshot. It needs
		// the pen session's state (pressure range); without one the image is only cropped.
		if (SpenCommandApplication.getInstance().touchState != null) {
			final ImageViewWithSPen canvas = new ImageViewWithSPen(this);
			canvas.setScaleType(ImageView.ScaleType.MATRIX);
			canvas.setBitmap2(mBitmap, true);
			frame.addView(canvas, 1, new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			image.setVisibility(View.GONE);
			editorView = canvas;
		}

		border = (ImageView) findViewById(R.id.fullscreen_content_imageViewBorder);
		DisplayUtils.setViewBackgroundColor(border, Color.TRANSPARENT, Color.YELLOW, 2, 0, 0);
		border.setOnTouchListener(this);

		controls = (ViewGroup) findViewById(R.id.fullscreen_content_controls);
		findViewById(R.id.fullscreen_content_buttonDiscard)
				.setOnClickListener(new ScreenshotEditorFullscreenActivity$10(this));
		findViewById(R.id.fullscreen_content_buttonSave)
				.setOnClickListener(new ScreenshotEditorFullscreenActivity$11(this, this, savePath));
		findViewById(R.id.fullscreen_content_buttonShare)
				.setOnClickListener(new ScreenshotEditorFullscreenActivity$12(this, savePath));
		final TextView scrapbook = (TextView) findViewById(R.id.fullscreen_content_buttonScrapbook);
		scrapbook.setText(getString(R.string.scrapbook_sendTo, getString(R.string.scrapbook_title)));
		scrapbook.setOnClickListener(new ScreenshotEditorFullscreenActivity$13(this));

		// The box shows the stored choice before its listener is set, so that is not saved again.
		final CheckBox option = (CheckBox) findViewById(R.id.fullscreen_content_checkBoxSmoothOutlines);
		effectEnabled = PrefsStore.editorOptionChecked;
		option.setChecked(effectEnabled);
		option.setOnCheckedChangeListener(new ScreenshotEditorFullscreenActivity$4(this));

		if (PrefsStore.ocrEnabled) {
			new TextRecognition(this).execute(mBitmap.copy(Bitmap.Config.ARGB_8888, false));
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The editor made after the rotation takes the bitmap, so this one keeps it on exit.
		keepBitmapOnExit = bitmapLoaded;
		return bitmapLoaded ? mBitmap : null;
	}

	@Override
	protected void onDestroy() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		// Closed some other way than discard or save (back, task removed): let go here.
		if (bitmapLoaded && !keepBitmapOnExit) {
			cleanup();
		}
		super.onDestroy();
	}

	/**
	 * The image as it stands: the canvas's drawing over it once something was drawn, else the
	 * screenshot itself; null once the bitmap is gone.
	 */
	Bitmap getCurrentBitmap() {
		if (!bitmapLoaded || mBitmap == null || mBitmap.isRecycled()) {
			return null;
		}
		if (editorView != null && editorView.getUndoRedoIndex() >= 0) {
			return editorView.getBitmap();
		}
		return mBitmap;
	}

	/**
	 * Before the editor closes: lets go of the service's shared screenshot, then frees the bitmap
	 * unless keepBitmapOnExit asks to keep it (as the discard prompt does).
	 */
	void cleanup() {
		if (backgroundSpenPoller.sharedInstance != null) {
			backgroundSpenPoller.sharedInstance.release(true);
			if (backgroundSpenPoller.sharedInstance.refCount <= 0) {
				backgroundSpenPoller.sharedInstance = null;
			}
		}
		if (!keepBitmapOnExit) {
			// The views drop the bitmap first, so no draw meets it recycled.
			dropImage();
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			mBitmap = null;
			bitmapLoaded = false;
		}
	}

	private void dropImage() {
		final ImageView image = (ImageView) findViewById(R.id.fullscreen_content_imageView);
		if (image != null) {
			image.setImageDrawable(null);
		}
		if (editorView != null) {
			editorView.setBitmap2(null, true);
		}
	}

	/**
	 * The discard prompt recycles mBitmap before it calls finish: the views let go of it here, so
	 * a draw before the window goes does not meet the recycled bitmap.
	 */
	@Override
	public void finish() {
		if (mBitmap == null || mBitmap.isRecycled()) {
			dropImage();
		}
		super.finish();
	}

	/**
	 * Enables or disables the buttons, the option box and the crop border; the control whose id
	 * is exceptId (0: none) is left as it is.
	 */
	void setControlsEnabled(boolean enabled, int exceptId) {
		if (controls != null) {
			setEnabledRecursive(controls, enabled, exceptId);
		}
		if (border != null && border.getId() != exceptId) {
			border.setEnabled(enabled);
		}
	}

	private static void setEnabledRecursive(View view, boolean enabled, int exceptId) {
		if (view.getId() == exceptId && exceptId != 0) {
			return;
		}
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setEnabledRecursive(group.getChildAt(i), enabled, exceptId);
			}
		}
	}

	/**
	 * Yes on the scrapbook prompt: stores the current image in the scrapbook (
	 * ScreenshotEditorFullscreenActivity$2 locks the editor, writes the PNG and closes).
	 */
	void sendToScrapbook() {
		new ScreenshotEditorFullscreenActivity$2(this).execute(new Bitmap[]{getCurrentBitmap()});
	}

	/**
	 * Long press on a text item: shows its whole text in a popup over it. A tap on the item's
	 * place does what a tap on the item does; a tap elsewhere closes the popup
	 * (ScreenshotEditorFullscreenActivity$3).
	 */
	void showPopup(View anchor) {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		final ClipboardFloating item = findTextItem(anchor);
		if (item == null) {
			return;
		}
		final float density = getResources().getDisplayMetrics().density;
		final int pad = (int) (10 * density);
		final TextView content = new TextView(this);
		content.setText(item.text);
		content.setTextColor(Color.WHITE);
		content.setBackgroundColor(0xEE202020);
		content.setPadding(pad, pad, pad, pad);
		content.setMaxWidth(Math.max(anchor.getWidth(), frame.getWidth() - 4 * pad));

		popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(new ScreenshotEditorFullscreenActivity$3(this, anchor));
		popupWindow.showAsDropDown(anchor, 0, -anchor.getHeight());
		// The interceptor clicks the popup's root view, so the item's tap action sits there.
		content.getRootView().setOnClickListener(
				new ScreenshotEditorFullscreenActivity$ClipboardFloating$1(item, item.text));
	}

	private ClipboardFloating findTextItem(View anchor) {
		final Object tag = anchor.getTag();
		return (tag instanceof ClipboardFloating) ? (ClipboardFloating) tag : null;
	}

	/**
	 * The popup was closed by a cancel or an outside touch: it is dropped, and the next long press
	 * builds a new one.
	 */
	void onPopupDismissed() {
		popupWindow = null;
	}

	/**
	 * Crop border: a touch within reach of an edge drags that edge (two at a corner); any other
	 * touch goes on to the canvas below.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!v.isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				final int reach = (int) (24 * getResources().getDisplayMetrics().density);
				final int w = v.getWidth(), h = v.getHeight();
				final Handle[] edges = {
						new Handle(0, new Rect(0, 0, reach, h)),
						new Handle(1, new Rect(0, 0, w, reach)),
						new Handle(2, new Rect(w - reach, 0, w, h)),
						new Handle(3, new Rect(0, h - reach, w, h))};
				cropHandles.clear();
				for (Handle edge : edges) {
					if (edge.bounds.contains((int) event.getX(), (int) event.getY())) {
						cropHandles.add(edge);
					}
				}
				lastTouch.set(event.getRawX(), event.getRawY());
				return !cropHandles.isEmpty();
			}
			case MotionEvent.ACTION_MOVE: {
				if (cropHandles.isEmpty()) {
					return false;
				}
				final int dx = (int) (event.getRawX() - lastTouch.x);
				final int dy = (int) (event.getRawY() - lastTouch.y);
				lastTouch.offset(dx, dy);
				moveCropEdges(v, dx, dy);
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				final boolean dragging = !cropHandles.isEmpty();
				cropHandles.clear();
				return dragging;
			}
			default:
				return !cropHandles.isEmpty();
		}
	}

	// Moves the dragged edges, keeping the border inside the image and at least 48 dp each way.
	private void moveCropEdges(View v, int dx, int dy) {
		final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		final int minSize = (int) (48 * getResources().getDisplayMetrics().density);
		final int width = mBitmap.getWidth(), height = mBitmap.getHeight();
		for (Handle edge : cropHandles) {
			switch (edge.side) {
				case 0:
					mlp.leftMargin = clamp(mlp.leftMargin + dx, 0, width - mlp.rightMargin - minSize);
					break;
				case 1:
					mlp.topMargin = clamp(mlp.topMargin + dy, 0, height - mlp.bottomMargin - minSize);
					break;
				case 2:
					mlp.rightMargin = clamp(mlp.rightMargin - dx, 0, width - mlp.leftMargin - minSize);
					break;
				case 3:
					mlp.bottomMargin = clamp(mlp.bottomMargin - dy, 0, height - mlp.topMargin - minSize);
					break;
			}
		}
		v.setLayoutParams(mlp);
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(value, Math.max(min, max)));
	}

	/**
	 * Smooth outlines (screenshotResizer_smoothOutlines): writes into dst the w x h top-left part
	 * of src with every pixel blended with its neighbours (3x3, weights 1-2-1), which softens hard
	 * edges. False when either bitmap is missing, recycled or too small, or dst is immutable.
	 */
	static boolean applyEffect(Bitmap src, Bitmap dst, int w, int h) {
		if (src == null || dst == null || src.isRecycled() || dst.isRecycled() || !dst.isMutable()
				|| w <= 0 || h <= 0 || w > src.getWidth() || h > src.getHeight()
				|| w > dst.getWidth() || h > dst.getHeight()) {
			return false;
		}
		final int[] in = new int[w * h];
		final int[] out = new int[w * h];
		src.getPixels(in, 0, w, 0, 0, w, h);
		final int[] weights = {1, 2, 1, 2, 4, 2, 1, 2, 1};
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, r = 0, g = 0, b = 0, k = 0;
				for (int dy = -1; dy <= 1; dy++) {
					final int yy = Math.max(0, Math.min(h - 1, y + dy));
					for (int dx = -1; dx <= 1; dx++) {
						final int xx = Math.max(0, Math.min(w - 1, x + dx));
						final int c = in[yy * w + xx];
						final int weight = weights[k++];
						a += weight * (c >>> 24);
						r += weight * ((c >> 16) & 0xff);
						g += weight * ((c >> 8) & 0xff);
						b += weight * (c & 0xff);
					}
				}
				out[y * w + x] = ((a >> 4) << 24) | ((r >> 4) << 16) | ((g >> 4) << 8) | (b >> 4);
			}
		}
		dst.setPixels(out, 0, w, 0, 0, w, h);
		return true;
	}

	/**
	 * Writes the bitmap to file as PNG, making its folder if needed. The file written, or null
	 * (nothing is left behind on failure).
	 */
	static File saveBitmap(Bitmap bitmap, File file) {
		if (bitmap == null || bitmap.isRecycled() || file == null) {
			return null;
		}
		final File folder = file.getAbsoluteFile().getParentFile();
		if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
			return null;
		}
		boolean written = false;
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			written = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					written = false;
				}
			}
		}
		if (!written) {
			file.delete();
			return null;
		}
		return file;
	}

	/**
	 * saveBitmap for a path: the absolute path written, or null.
	 */
	static String saveBitmapToPath(Bitmap bitmap, String path) {
		final File file = (path != null) ? saveBitmap(bitmap, new File(path)) : null;
		return (file != null) ? file.getAbsolutePath() : null;
	}

	/**
	 * Copies source to target (replacing it); true when target then holds all of source.
	 */
	static boolean copyFile(File source, File target) {
		if (source == null || target == null || !source.isFile()) {
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			final byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// the length check below tells
			}
		}
		return target.isFile() && target.length() == source.length();
	}
}
