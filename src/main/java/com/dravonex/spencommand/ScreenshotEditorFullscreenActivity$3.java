package com.dravonex.spencommand;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for the activity's popup window; it decides by where a touch ends relative to the
 * anchor view.
 */
final class ScreenshotEditorFullscreenActivity$3 implements View.OnTouchListener {
	final ScreenshotEditorFullscreenActivity activity;
	final View anchorView;

	ScreenshotEditorFullscreenActivity$3(
			ScreenshotEditorFullscreenActivity screeneditor, View vw) {
		activity = screeneditor;
		this.anchorView = vw;
	}

	@Override
	public final boolean onTouch(final View v, final MotionEvent event) {
		switch (event.getAction()) {
			// Cancel (3) and outside touches (4) dismiss the popup, call onPopupDismissed and
			// return false, so the event is not consumed.
			case 3:
			case 4:
				activity.popupWindow.dismiss();
				activity.onPopupDismissed();
				return false;
			case 1:// up
				// Example: an anchor at screen position (100, 200) with size 50x40 gives bounds
				// 100..150 by 200..240. A release at raw (120, 220) performs a click; one at (300,
				// 220) dismisses without calling onPopupDismissed.
				Rect clicked = new Rect();
				int[] anchorXY = {0, 0};

				anchorView.getLocationOnScreen(anchorXY);
				clicked.set(
						anchorXY[0],
						anchorXY[1],
						anchorXY[0] + anchorView.getWidth(),
						anchorXY[1] + anchorView.getHeight());
				if (clicked.contains((int) event.getRawX(), (int) event.getRawY())) {
					v.performClick();
				} else {
					activity.popupWindow.dismiss();
				}
				return true;
			default:
				return false;
		}
	}
}
