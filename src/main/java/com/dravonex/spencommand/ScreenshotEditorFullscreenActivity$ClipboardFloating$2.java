/*
 * Long-click handler that opens the owner activity's popup anchored at the pressed view and
 * returns true, consuming the long click so no normal click follows.
 */
package com.dravonex.spencommand;

import android.view.View;

final class ScreenshotEditorFullscreenActivity$ClipboardFloating$2
		implements View.OnLongClickListener {
	final ScreenshotEditorFullscreenActivity.ClipboardFloating owner;

	ScreenshotEditorFullscreenActivity$ClipboardFloating$2(
			ScreenshotEditorFullscreenActivity.ClipboardFloating toast) {
		owner = toast;
	}

	@Override
	public final boolean onLongClick(View v) {
		owner.activity.showPopup(v);
		return true;
	}
}
