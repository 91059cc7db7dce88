/*
 * Long-press handler that toggles a floating window between its own geometry and the area given by
 * the anchor view's margins, but only while no resize overlay is showing. The pressed view's tag
 * holds the saved geometry: if present, it is restored and the tag cleared; if absent, the current
 * geometry is saved and the window resized.
 */
package com.dravonex.spencommand;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

final class BorderResizer$6 implements View.OnLongClickListener {
    final BorderResizer resizer;
    final View frame;
    final View anchor;
    
    BorderResizer$6(BorderResizer borderResizer, View frame, View anchor) {
        resizer = borderResizer;
        this.frame = frame;
        this.anchor = anchor;
    }
    
    @Override
    public final boolean onLongClick(View view) {
        if (frame != null && resizer.borderView == null) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) frame.getLayoutParams();
            WindowManager windowManager = (WindowManager) view.getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            if (view.getTag() != null) {
                // The Rect is used as storage, not as corners: left and top hold x and y, right
                // and bottom hold width and height, as written in the else branch.
                Rect rect = (Rect) view.getTag();
                if (rect != null) {
                    lp.width = rect.right;
                    lp.height = rect.bottom;
                    lp.x = rect.left;
                    lp.y = rect.top;
                    DisplayUtils.setHiddenFlag(lp);
                    windowManager.updateViewLayout(frame, lp);
                }
                // Clearing the tag makes the next long press save and resize again.
                view.setTag(null);
                return true;
            } else {
                if (lp != null) {
                    // Saves the current geometry, then sizes the window to anchor's margins,
                    // shifted down by AppConfig.internalDimensionPx, without notifying the listener.
                    view.setTag(new Rect(lp.x, lp.y, lp.width,
                            lp.height));
                    resizer.resizeContent(anchor, false,
                            AppConfig.internalDimensionPx);
                    return true;
                }
            }
        }
        // False leaves the long press unconsumed when there is no frame, an overlay is open, or
        // the frame has no layout params.
        return false;
    }
}
