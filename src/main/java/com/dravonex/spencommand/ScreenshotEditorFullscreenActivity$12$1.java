/*
 * Background task that writes the current bitmap to a share file and then launches
 * ShareScreenshotActivity for it. onPreExecute copies savePath from the owner and shows a
 * preparing toast. doInBackground saves the first bitmap under that path with its suffix swapped.
 * onPostExecute clears the path and either starts the share or toasts error #2.
 */
package com.dravonex.spencommand;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.File;

final class ScreenshotEditorFullscreenActivity$12$1 extends
		AsyncTask {
	private String sharePath;

	final View anchorView;
	final ScreenshotEditorFullscreenActivity$12 owner;

	ScreenshotEditorFullscreenActivity$12$1(
			final ScreenshotEditorFullscreenActivity$12 screenshoteditorfullscreenactivity$12,
			final View vw) {
		owner = screenshoteditorfullscreenactivity$12;
		anchorView = vw;
		sharePath = null;
	}

	/**
	 * Returns null for a null bitmap or when saving throws, and onPostExecute reports that as
	 * error #2; sharePath has to be set already, which onPreExecute does on the UI thread.
	 */
	private String saveBitmapForSharing(Bitmap... bitmaps) {
		Bitmap bitmap = bitmaps[0];

		if (bitmap == null) {
			return null;
		}

		try {
			return ScreenshotEditorFullscreenActivity.saveBitmapToPath(bitmap,
					sharePath.replace("." + ResBaseAPI.V("38rm*6q=5w"),
							"." + ResBaseAPI.V("o.V#b%X)")));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected final Object doInBackground(final Object[] objArr) {
		// The cast is necessary because passing "objArr" wouldn't compile.
		return this.saveBitmapForSharing((Bitmap[]) objArr);
	}

	@Override
	protected final void onPostExecute(final Object obj) {
		String sharefile = (String) obj;
		sharePath = null;
		// A share that fails to start falls through without a toast; the error toast covers only a
		// null saved path.
		if (sharefile != null) {
			if (ShareScreenshotActivity.shareFile(anchorView.getContext(),
					owner.activity.getString(R.string.screenshotResizer_shareScreenshot),
					new File(sharefile))) {
				return;
			}
		} else {
			backgroundSpenPoller.showToast(owner.activity
					.getString(R.string.screenshotResizer_unableToSaveAsPNG)
					+ " (#2)", 0);
		}
	}

	@Override
	protected final void onPreExecute() {
		sharePath = owner.savePath;
		backgroundSpenPoller.showToast(owner.activity
				.getString(R.string.screenshotResizer_preparingImageForSharing),
				0);
	}
}
