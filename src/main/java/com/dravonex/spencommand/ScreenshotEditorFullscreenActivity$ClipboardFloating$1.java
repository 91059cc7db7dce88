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
		// Only textClickMode 1 copies; any other value shows the text as a toast instead.
		if (PrefsStore.textClickMode != 1) {
			backgroundSpenPoller.showToast(text, 1);
		} else {
			ScreenshotEditorFullscreenActivity.ClipboardFloating.copyToClipboard(v.getContext(), text);
		}
	}
}
