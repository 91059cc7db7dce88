package com.dravonex.spencommand;

import android.content.res.Resources;

/**
 * Sizes shared by the post-it notes.
 */
final class PostItNote {
	/**
	 * Height of a minimized note in px (42 dp, as PostItManager.minimize sizes it). The quick
	 * menu's post-it tool opens a new note 1.5 times this below the top of the screen.
	 */
	static final int baseSize = (int) (42.0f * Resources.getSystem().getDisplayMetrics().density);
}
