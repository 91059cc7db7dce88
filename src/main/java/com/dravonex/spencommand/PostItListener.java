package com.dravonex.spencommand;

/**
 * Told by a PostItManager what happens to its note, so the owner can set up the note's controls.
 */
interface PostItListener {
	// Asked after each finished draw: false stops drawing until the note is minimized.
	public boolean isDrawable();

	// The stored drawing was loaded (true) or could not be (false).
	public void onLoaded(boolean result);

	// The note's views were just bound.
	public void onBind(PostItManager.PostItViews views);

	// Before minimizing and maximizing: the listener records the controls' wanted states,
	// which PostItManager then applies.
	public void onMinimize(PostItManager.PostItViews views);

	public void onMaximize(PostItManager.PostItViews views);
}
