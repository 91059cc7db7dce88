/*
 * Asks for confirmation before the edited screenshot is discarded. A click gives haptic feedback
 * and builds a non-cancelable yes/no dialog. Its yes handler ($10$1) tears down and finishes the
 * activity, and its no handler ($10$2) just dismisses the dialog. The dialog is shown above other
 * apps only when overlay drawing is allowed.
 */
package com.dravonex.spencommand;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

/**
 * 
 *         <p>
 *         The type DiscardClickListener.
 */
final class ScreenshotEditorFullscreenActivity$10 implements View.OnClickListener {
	final ScreenshotEditorFullscreenActivity activity;

	ScreenshotEditorFullscreenActivity$10(
			ScreenshotEditorFullscreenActivity screeneditor) {
		activity = screeneditor;
	}

	@Override
	@TargetApi(23)
	public final void onClick(View v) {
		v.performHapticFeedback(1);
		DialogInterface.OnClickListener dialogBoxListener = new ScreenshotEditorFullscreenActivity$10$1(
                ScreenshotEditorFullscreenActivity$10.this);
		DialogInterface.OnClickListener noListener = new ScreenshotEditorFullscreenActivity$10$2(
                ScreenshotEditorFullscreenActivity$10.this);
		AlertDialog box = (new AlertDialog.Builder(v.getContext()))
				.setMessage(R.string.screenshotResizer_askDiscardScreenshot)
				.setCancelable(false).setNegativeButton(R.string.general_no, noListener)
				.setPositiveButton(R.string.general_yes, dialogBoxListener)
				.create();
		Window win = box.getWindow();
		// If the window is null, or API 23+ lacks overlay permission, the dialog is created but
		// never shown, so the click has no visible effect beyond the haptic feedback.
		if (win != null) {
			// shown as a system alert window, only where overlays are allowed
			if (((Build.VERSION.SDK_INT >= 23) && Settings
					.canDrawOverlays(activity))
					|| (Build.VERSION.SDK_INT < 23)) {
				win.setType(2003);
				box.show();
			}
		}
	}
}
