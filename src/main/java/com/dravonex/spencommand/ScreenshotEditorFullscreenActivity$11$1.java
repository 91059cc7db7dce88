/*
 * Saves the edited screenshot into the folder the user picked. It takes the working bitmap and
 * crops it by the border view's margins when any are set. When effectEnabled is true, it runs
 * applyEffect into a fresh ARGB_8888 bitmap. It writes the result to a temporary path derived from
 * savePath, then copies that file into the chosen folder under a time-stamped name. On a
 * successful copy it registers the file with the media scanner, cleans up, notifies
 * backgroundSpenPoller and finishes the activity; otherwise it shows a toast.
 */
package com.dravonex.spencommand;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class ScreenshotEditorFullscreenActivity$11$1
		implements FolderBrowser.FolderListener {
	final ScreenshotEditorFullscreenActivity$11 owner;

	final Context context;

	ScreenshotEditorFullscreenActivity$11$1(
			ScreenshotEditorFullscreenActivity$11 screenshoteditorfullscreenactivity$11,
			Context context) {
		owner = screenshoteditorfullscreenactivity$11;
		this.context = context;
	}

	@Override
	public final void onFolderChosen(File folder) {
		ImageView vw = (ImageView) owner.activity
				.findViewById(R.id.fullscreen_content_imageViewBorder);

		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) vw.getLayoutParams();

		Bitmap currBitmap;
		// The editor's bitmap is used only when it has an undo/redo index of 0 or more; otherwise,
		// or without an editor view, the original mBitmap is saved.
		if (owner.activity.editorView != null) {
			if (owner.activity.editorView.getUndoRedoIndex() >= 0) {
				currBitmap = owner.activity.editorView.getBitmap();
			} else {
				currBitmap = owner.activity.mBitmap;
			}
		} else {
			currBitmap = owner.activity.mBitmap;
		}

		// the border margins describe the crop area
		if (mlp.leftMargin + mlp.topMargin + mlp.rightMargin
				+ mlp.bottomMargin > 0) {
			// The Rect first holds the four raw margins, not coordinates; the lines below clamp
			// negative margins to 0 and then turn right and bottom into a width and a height.
			Rect dstRect = new Rect(mlp.leftMargin, mlp.topMargin,
					mlp.rightMargin, mlp.bottomMargin);
			if (mlp.leftMargin < 0) {
				dstRect.left = 0;
			}
			if (mlp.topMargin < 0) {
				dstRect.top = 0;
			}
			if (mlp.rightMargin < 0) {
				dstRect.right = 0;
			}
			if (mlp.bottomMargin < 0) {
				dstRect.bottom = 0;
			}
			// Example: margins 10, 20, 30, 40 on a 1080x1920 mBitmap give x=10, y=20, width
			// 1080-10-30=1040 and height 1920-20-40=1860.
			dstRect.right = owner.activity.mBitmap.getWidth() - dstRect.left - dstRect.right;
			dstRect.bottom = owner.activity.mBitmap.getHeight() - dstRect.top - dstRect.bottom;

			Bitmap tmpCroppedBitmap = android.graphics.Bitmap.createBitmap(
					currBitmap, dstRect.left, dstRect.top, dstRect.right,
					dstRect.bottom);

			if (owner.activity.effectEnabled) {
				Bitmap newBitmap = android.graphics.Bitmap.createBitmap(
						tmpCroppedBitmap.getWidth(),
						tmpCroppedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				if (!ScreenshotEditorFullscreenActivity.applyEffect(tmpCroppedBitmap, newBitmap,
						tmpCroppedBitmap.getWidth(),
						tmpCroppedBitmap.getHeight())) {
					// When applyEffect reports failure, the output is filled with opaque black
					// (0xFF000000), so a failed effect saves a solid black image rather than a
					// transparent one.
					newBitmap.eraseColor(-16777216);
				}
				currBitmap = newBitmap;
			} else {
				currBitmap = tmpCroppedBitmap;
			}
		} else if (owner.activity.effectEnabled) {
			// Without crop margins the effect still applies, to the whole image at mBitmap's size.
			Bitmap newBitmap = android.graphics.Bitmap.createBitmap(
					owner.activity.mBitmap.getWidth(),
					owner.activity.mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			if (!ScreenshotEditorFullscreenActivity.applyEffect(currBitmap, newBitmap,
					owner.activity.mBitmap.getWidth(),
					owner.activity.mBitmap.getHeight())) {
				newBitmap.eraseColor(-16777216);
			}
			currBitmap = newBitmap;
		}

		// The temporary copy goes to savePath with one dotted suffix swapped for another, both
		// from ResBaseAPI.V; the same second suffix also ends the final file name.
		String savedPath = ScreenshotEditorFullscreenActivity.saveBitmapToPath(currBitmap,
				owner.savePath.replace("." + ResBaseAPI.V("VfbnqujT"),
						"." + ResBaseAPI.V("Zn,u*,_6")));

		// clean up
		if (currBitmap != owner.activity.mBitmap
				&& currBitmap != null && !currBitmap.isRecycled()) {
			// Any bitmap other than mBitmap (the cropped copy, the effect output or the editor's
			// bitmap) is recycled right after writing, so currBitmap cannot be drawn from past
			// this point.
			currBitmap.recycle();
			currBitmap = null;
		}

		// save the preference
		String ts = folder.getAbsolutePath();
		// The last-folder preference is written only when it changed, and before the copy, so it
		// is stored even if the copy then fails.
		if (!PrefsStore.lastSaveFolder.equals(ts)) {
			PrefsStore.lastSaveFolder = ts;
			PrefsStore.saveAll(context, false);
		}

		File saveFile = new File(savedPath);
		// Locale.ENGLISH keeps the time stamp independent of the device language; the name is
		// Screenshot_ followed by the current time in the ResBaseAPI.V pattern.
		File saveFinalFile = new File(folder.getAbsolutePath() + "/"
				+ "Screenshot_"
				+ (new SimpleDateFormat(ResBaseAPI.V("KExzTBIU"), Locale.ENGLISH))
				.format(new Date())
				+ "." + ResBaseAPI.V("Zn,u*,_6"));
		// The temporary file is copied, not moved, into the chosen folder; scanning, cleanup, the
		// saved notification and finish run only when copyFile returns true.
		if (ScreenshotEditorFullscreenActivity.copyFile(saveFile, saveFinalFile)) {
			DisplayUtils.scanMediaFile(context, saveFinalFile);

			owner.activity.cleanup();
			backgroundSpenPoller.onScreenshotSaved(context, saveFinalFile);

			if (PrefsStore.saveEventEnabled) {
				backgroundSpenPoller.triggerEvent(context, ResBaseAPI.V("jvkkzR=V8d"));
			}
			owner.activity.finish();
		} else {
			// On failure only a short toast (duration 0) is shown and the activity stays open.
			backgroundSpenPoller.showToast(owner.activity.getResources()
					.getString(R.string.screenshotResizer_unableToSavePNG),
					0);
		}
	}
}
