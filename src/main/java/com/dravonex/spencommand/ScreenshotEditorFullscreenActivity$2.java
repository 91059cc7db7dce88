/*
 * Background task that saves a bitmap as a PNG in the scrapbook folder and reports the result.
 * onPreExecute toasts a preparing message and locks the editor view and controls. doInBackground
 * writes the file. onPostExecute either toasts success, cleans up and finishes the activity, or
 * unlocks editing and shows a long error toast.
 */
package com.dravonex.spencommand;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.File;

final class ScreenshotEditorFullscreenActivity$2 extends AsyncTask {
	final ScreenshotEditorFullscreenActivity activity;

	ScreenshotEditorFullscreenActivity$2(
			ScreenshotEditorFullscreenActivity screeneditor) {
		super();
		activity = screeneditor;
	}

	/**
	 * Returns null for missing, null or recycled input. It returns false when the folder lookup,
	 * the write or the existence check fails, or when anything throws. It returns true only after
	 * the file exists and has been passed to the media scanner.
	 */
	private Boolean saveToScrapbook(Bitmap... bitmaps) {
		File storageDir;
		File scrapbookImage;
		Bitmap bitmap;

		try {
			if ((bitmaps == null) || (bitmaps.length <= 0)) {
				return null;
			}

			bitmap = bitmaps[0];

			if (bitmap == null) {
				return null;
			}

			if (bitmap.isRecycled()) {
				// bitmap was already recycled so bail
				return null;
			}

			storageDir = DisplayUtils
					.getStorageFile("", ResBaseAPI.V("May3y15rfHB"), true, false);
			if (null != storageDir) {
				// Files are named by the current time in milliseconds plus .png, so two saves in
				// the same millisecond map to the same name.
				scrapbookImage = new File(storageDir,
						System.currentTimeMillis() + ".png");
				scrapbookImage = ScreenshotEditorFullscreenActivity.saveBitmap(bitmap, scrapbookImage);
				if (scrapbookImage != null) {
					if (scrapbookImage.exists()) {
						DisplayUtils.scanMediaFile(activity, scrapbookImage);
						return true;
					}
				}
			}
		} catch (Exception e) {
			// do nothing
		}

		return false;
	}

	@Override
	protected final Object doInBackground(final Object[] objArr) {
		// The cast is necessary because passing "objArr" wouldn't compile.
		return this.saveToScrapbook((Bitmap[]) objArr);
	}

	@Override
	protected final void onPostExecute(final Object obj) {
		Boolean b = (Boolean) obj;

		// Null and false both count as failure.
		if (b != null && b) {
			// success
			backgroundSpenPoller.showToast(
					activity.getString(R.string.scrapbook_sendToScrapbookDone), 0);
			activity.cleanup();

			activity.finish();
		} else {// error
			activity.editorView.setEnabled(true);
			activity.setControlsEnabled(true, 0);
			backgroundSpenPoller.showToast(
					activity.getString(R.string.scrapbook_sendToScrapbookUnableToSaveImageAsPNG),
					1);
		}
	}

	@Override
	protected final void onPreExecute() {
		backgroundSpenPoller.showToast(
				activity.getString(R.string.general_preparing), 0);
		// editing is locked while the image is being saved
		activity.editorView.setEnabled(false);
		activity.setControlsEnabled(false, 0);
	}
}
