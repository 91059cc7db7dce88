/*
 * Yes handler of the send-to-scrapbook dialog; it calls the activity's sendToScrapbook, and the
 * AlertDialog button itself closes the dialog.
 */
package com.dravonex.spencommand;

import android.content.DialogInterface;

final class ScreenshotEditorFullscreenActivity$13$1
		implements DialogInterface.OnClickListener {
	final ScreenshotEditorFullscreenActivity$13 owner;

	ScreenshotEditorFullscreenActivity$13$1(
			ScreenshotEditorFullscreenActivity$13 onclicklistener) {
		owner = onclicklistener;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.activity.sendToScrapbook();
	}
}
