package com.dravonex.spencommand;

/**
 * Callbacks of the post-it actions that finish later (loading the stored note, showing it
 * maximized, saving it).
 */
final class PostItActions {
	interface LoadCallback {
		// id is the post-it's id; result is false when nothing could be loaded.
		public void onLoadFinished(String id, boolean result);
	}

	interface ShowCallback {
		// success is true when the maximized note had to load its drawing again.
		public void onShown(boolean success);
	}

	interface ResultCallback {
		// 1 stored, 0 empty note removed, -1 content not saved, -2 layout not stored,
		// -3 no canvas or not minimized, -99 no window.
		public void onResult(int result);
	}
}
