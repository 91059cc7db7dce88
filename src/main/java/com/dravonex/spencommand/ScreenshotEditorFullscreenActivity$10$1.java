/*
 * Handles the yes button of the discard dialog: it releases the shared poller instance, frees the
 * loaded screenshot unless keepBitmapOnExit is set, and closes the editor.
 */
package com.dravonex.spencommand;

import android.content.DialogInterface;

/**
 * Confirms discarding the screenshot and closes the editor.
 */
final class ScreenshotEditorFullscreenActivity$10$1
		implements DialogInterface.OnClickListener {
	final ScreenshotEditorFullscreenActivity$10 owner;

	ScreenshotEditorFullscreenActivity$10$1(
			ScreenshotEditorFullscreenActivity$10 screenshoteditorfullscreenactivity$10) {
		owner = screenshoteditorfullscreenactivity$10;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		if (backgroundSpenPoller.sharedInstance != null) {
			// release the shared instance and drop it once nothing references it
			backgroundSpenPoller.sharedInstance.release(true);
			if (backgroundSpenPoller.sharedInstance.refCount <= 0) {
				backgroundSpenPoller.sharedInstance = null;
			}
		}

		// When keepBitmapOnExit is set, the bitmap and the bitmapLoaded flag are left untouched.
		// Otherwise the bitmap is recycled only if it is not already recycled, and the reference
		// is cleared either way.
		if (!ScreenshotEditorFullscreenActivity.keepBitmapOnExit) {
			if (owner.activity.mBitmap != null) {
				if (!owner.activity.mBitmap.isRecycled()) {
					owner.activity.mBitmap.recycle();
				}
				owner.activity.mBitmap = null;
			}

			owner.activity.bitmapLoaded = false;
		}

		owner.activity.finish();
	}
}
