/*
 * Negative-button handler of the discard dialog; it only dismisses the dialog, so the editor and
 * its bitmap stay as they were.
 */
package com.dravonex.spencommand;

import android.content.DialogInterface;

final class ScreenshotEditorFullscreenActivity$10$2
		implements DialogInterface.OnClickListener {
	final ScreenshotEditorFullscreenActivity$10 owner;

	ScreenshotEditorFullscreenActivity$10$2(
			ScreenshotEditorFullscreenActivity$10 screenshoteditorfullscreenactivity$10) {
		owner = screenshoteditorfullscreenactivity$10;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
