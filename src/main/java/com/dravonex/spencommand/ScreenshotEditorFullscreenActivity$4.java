/*
 * Checkbox listener that turns the effect on or off: it stores the state in PrefsStore and in the
 * activity's effectEnabled field, which the save code reads, then persists the preferences.
 */
package com.dravonex.spencommand;

import android.widget.CompoundButton;

final class ScreenshotEditorFullscreenActivity$4
		implements CompoundButton.OnCheckedChangeListener {
	final ScreenshotEditorFullscreenActivity activity;

	ScreenshotEditorFullscreenActivity$4(
			ScreenshotEditorFullscreenActivity screeneditor) {
		activity = screeneditor;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
	                                   boolean isChecked) {
		PrefsStore.editorOptionChecked = isChecked;
		activity.effectEnabled = isChecked;
		PrefsStore.saveAll(buttonView.getContext(), true);
	}
}
