/*
 * Save-button handler: it opens a FolderBrowser dialog that starts at the last used save folder,
 * or at external storage when none is stored. The chosen folder goes to $11$1, which does the
 * saving and reads savePath and activity through this object.
 */
package com.dravonex.spencommand;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;

import java.io.File;

final class ScreenshotEditorFullscreenActivity$11 implements View.OnClickListener {
	final ScreenshotEditorFullscreenActivity activity;

	final String savePath;

	final Activity parent;

	ScreenshotEditorFullscreenActivity$11(
			ScreenshotEditorFullscreenActivity screeneditor,
			Activity paramActivity, String paramString) {
		activity = screeneditor;
		parent = paramActivity;
		savePath = paramString;
	}

	@Override
	public final void onClick(View v) {
		v.performHapticFeedback(1);
		Context context = v.getContext();
		File start = null;
		// An empty lastSaveFolder means no folder is stored yet; a stored path is not checked for
		// existence here.
		if (!PrefsStore.lastSaveFolder.isEmpty()) {
			start = new File(PrefsStore.lastSaveFolder);
		}
		if (start == null) {
			start = Environment.getExternalStorageDirectory();
		}
		FolderBrowser fb = new FolderBrowser(parent, start);
		FolderBrowser.FolderListener fl = new ScreenshotEditorFullscreenActivity$11$1(
                ScreenshotEditorFullscreenActivity$11.this, context);
		fb.selectListeners.list.add(fl);
		fb.showDialog();
	}
}
