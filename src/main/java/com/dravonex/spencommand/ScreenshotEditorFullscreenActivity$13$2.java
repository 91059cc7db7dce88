/*
 * No handler of the send-to-scrapbook dialog; it only dismisses the dialog, so the image is not
 * sent and editing goes on.
 */
package com.dravonex.spencommand;

import android.content.DialogInterface;

final class ScreenshotEditorFullscreenActivity$13$2
		implements DialogInterface.OnClickListener {
	final ScreenshotEditorFullscreenActivity$13 paramScreenshotEditorFullscreenActivity$13;

	ScreenshotEditorFullscreenActivity$13$2(
			ScreenshotEditorFullscreenActivity$13 screenshoteditorfullscreenactivity$13) {
		paramScreenshotEditorFullscreenActivity$13 = screenshoteditorfullscreenactivity$13;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
