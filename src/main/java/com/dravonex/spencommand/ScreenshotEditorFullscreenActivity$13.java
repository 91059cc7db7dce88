/*
 * Scrapbook-button handler: after haptic feedback it asks in a non-cancelable yes/no dialog
 * whether to send the image to the scrapbook. Yes goes to $13$1 and no goes to $13$2. The message
 * depends on the editor's undo/redo position. The dialog is shown over other apps only when
 * overlay drawing is allowed.
 */
package com.dravonex.spencommand;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

final class ScreenshotEditorFullscreenActivity$13 implements View.OnClickListener {
	final ScreenshotEditorFullscreenActivity activity;

	ScreenshotEditorFullscreenActivity$13(
			ScreenshotEditorFullscreenActivity screeneditor) {
		activity = screeneditor;
	}

	@Override
	@TargetApi(23)
	public final void onClick(View v) {
		v.performHapticFeedback(1);

		// Without an editor view the click does nothing, and no dialog is built.
		if (activity.editorView == null) {
			return;
		}

		String msg;
		// An index of 0 or below gives the plain send prompt; any higher index uses the message
		// warning that all changes will be committed as a PNG file.
		if (activity.editorView.getUndoRedoIndex() <= 0) {
			msg = activity.getString(
					R.string.scrapbook_sendThisImageToYourScrapbook,
					activity.getString(R.string.scrapbook_title));
		} else {
			msg = activity.getString(R.string.scrapbook_sendingToScrapbookWillCommitAllChangesAsPNGFile);
		}

		DialogInterface.OnClickListener dialogBoxListener = new ScreenshotEditorFullscreenActivity$13$1(ScreenshotEditorFullscreenActivity$13.this);
		DialogInterface.OnClickListener noListener = new ScreenshotEditorFullscreenActivity$13$2(ScreenshotEditorFullscreenActivity$13.this);
		AlertDialog box = (new AlertDialog.Builder(v.getContext()))
				.setMessage(msg).setCancelable(false)
				.setNegativeButton(R.string.general_no, noListener)
				.setPositiveButton(R.string.general_yes, dialogBoxListener)
				.create();
		Window win = box.getWindow();
		// A null window, or API 23+ without overlay permission, leaves the dialog unshown.
		if (win != null) {
			if (((Build.VERSION.SDK_INT >= 23) && Settings
					.canDrawOverlays(activity))
					|| (Build.VERSION.SDK_INT < 23)) {
				win.setType(2003);
				box.show();
			}
		}
	}
}
