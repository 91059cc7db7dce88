package com.dravonex.spencommand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that walks the folder tree: a tap on a sub-folder (or "..") opens it, "select this
 * folder" hands the folder shown to every listener in selectListeners.list.
 */
final class FolderBrowser {

	interface FolderListener {
		public void onFolderChosen(File folder);
	}

	static final class Listeners {
		final List<FolderListener> list = new ArrayList<FolderListener>();

		void fireFolderChosen(File folder) {
			for (FolderListener listener : new ArrayList<FolderListener>(list)) {
				listener.onFolderChosen(folder);
			}
		}
	}

	private static final String PARENT = "..";

	final Listeners selectListeners = new Listeners();
	private final Activity activity;
	private File currentFolder;

	/**
	 * A start folder that does not exist is replaced by its nearest existing parent.
	 */
	FolderBrowser(Activity activity, File start) {
		this.activity = activity;
		File folder = start;
		while (folder != null && !folder.isDirectory()) {
			folder = folder.getParentFile();
		}
		currentFolder = (folder != null) ? folder : new File("/");
	}

	/**
	 * Names of the sub-folders, sorted, with ".." first where there is a parent.
	 */
	private String[] listEntries() {
		final List<String> names = new ArrayList<String>();
		final File[] children = currentFolder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					names.add(child.getName());
				}
			}
		}
		final String[] sorted = names.toArray(new String[0]);
		Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		if (currentFolder.getParentFile() == null) {
			return sorted;
		}
		final String[] entries = new String[sorted.length + 1];
		entries[0] = PARENT;
		System.arraycopy(sorted, 0, entries, 1, sorted.length);
		return entries;
	}

	void showDialog() {
		final String[] entries = listEntries();
		new AlertDialog.Builder(activity)
				.setTitle(currentFolder.getAbsolutePath())
				.setItems(entries, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// the list closes on a tap, so the next folder gets a dialog of its own
						if (PARENT.equals(entries[which])) {
							currentFolder = currentFolder.getParentFile();
						} else {
							currentFolder = new File(currentFolder, entries[which]);
						}
						showDialog();
					}
				})
				.setPositiveButton(R.string.fileDialog_selectThisFolder, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectListeners.fireFolderChosen(currentFolder);
					}
				})
				.setNegativeButton(R.string.fileDialog_cancelSelection, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.show();
	}
}
