/*
 * Switches the tagged history entry to plain text when the simple-text radio is checked,
 * refreshing the info text and re-attaching the edit long-press.
 */
package com.dravonex.spencommand;

import android.widget.CompoundButton;
import android.widget.TextView;

final class PlainTextToggleListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking does nothing; the rich-text radio's listener covers the other direction.
        if ( isChecked ) {
            ClipboardFloating.ClipItem item = (ClipboardFloating.ClipItem)buttonView.getTag();
            if ( item != null ) {
                item.format = 0;
                TextView mainText = ClipboardFloating.floatingView.findViewById(R.id.textView_clipboardFloating_text);
                if ( mainText != null ) {
                    ClipboardFloating.updateInfoText(item, false);
                    mainText.setOnLongClickListener(ClipboardFloating.createEditLongClick(item));
                }
            }
        }
    }
}
