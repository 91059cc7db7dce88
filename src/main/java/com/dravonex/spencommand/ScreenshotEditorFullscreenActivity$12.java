/*
 * Share-button handler: it takes the activity's current bitmap and, if there is one, saves and
 * shares it off the UI thread through $12$1; savePath is kept here for that task to read.
 */
package com.dravonex.spencommand;

import android.graphics.Bitmap;
import android.view.View;

final class ScreenshotEditorFullscreenActivity$12 implements View.OnClickListener {
	final ScreenshotEditorFullscreenActivity activity;
	final String savePath;

	ScreenshotEditorFullscreenActivity$12(
			ScreenshotEditorFullscreenActivity screeneditor, String paramString) {
		activity = screeneditor;
		this.savePath = paramString;
	}

	@Override
	public final void onClick(View v) {
		Bitmap currBitmap = null;

		// get current working bitmap (if we have one)
		currBitmap = activity.getCurrentBitmap();

		// With no current bitmap nothing is saved or shared, and error #1 is toasted instead.
		if (currBitmap == null) {
			backgroundSpenPoller.showToast(activity
					.getString(R.string.screenshotResizer_unableToSaveAsPNG)
					+ " (#1)", 0);
			return;
		}

		new ScreenshotEditorFullscreenActivity$12$1(
				ScreenshotEditorFullscreenActivity$12.this, v)
				.execute(new Bitmap[]{currBitmap});
	}
}
