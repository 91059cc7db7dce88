/*
 * Click handler that, when the clicked view carries no saved geometry tag, opens the resize
 * overlay with all edges active and applies its layout with notification.
 */
package com.dravonex.spencommand;

import android.view.View;

final class BorderResizer$5 implements View.OnClickListener {
    final BorderResizer resizer;
    
    BorderResizer$5(BorderResizer borderResizer) {
        resizer = borderResizer;
    }
    
    @Override
    public final void onClick(View view) {
        if (view.getTag() == null) {
            resizer.showBorder(resizer.mContext, view, true, true, true);
            resizer.resizeContent(resizer.resizeHandle, true, 0);
        }
    }
}
