/*
 * Click handler for detected text: when ocrDetectedTextAction equals 1 it copies the text to the
 * clipboard, and for any other value it shows the text as a toast with duration 1.
 */
package com.dravonex.spencommand;

import android.view.View;

final class ScreenshotEditorFullscreenActivity$ClipboardFloating$1
		implements View.OnClickListener {
	final ScreenshotEditorFullscreenActivity.ClipboardFloating owner;

	final String text;

	ScreenshotEditorFullscreenActivity$ClipboardFloating$1(
			ScreenshotEditorFullscreenActivity.ClipboardFloating toast,
			String paramString) {
		owner = toast;
		text = paramString;
	}

	@Override
	public final void onClick(View v) {
		if (PrefsStore.ocrDetectedTextAction != 1) {
			backgroundSpenPoller.showToast(text, 1);
		} else {
			ClipboardFloating.copyToClipboard(v.getContext(), text);
		}
	}
}
