/*
 * Window-flag variant of the system UI helper, which SystemUiHelper.create returns below API 11.
 * setup lets the window lay out over the whole screen and hide makes it fullscreen, each gated by
 * a bit of the inherited flags.
 */
package com.dravonex.spencommand.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Legacy system UI helper.
 *
 */
public class LegacySystemUiHelper extends SystemUiHelper
{

    private boolean visible = true;

    /**
     * Instantiates a new legacy system UI helper.
     *
     * @param activity the activity
     * @param view the view
     */
    protected LegacySystemUiHelper(final Activity activity, final View view)
    {
        super(activity, view);
    }

    @Override
    public void hide()
    {
        // Bit 0x02 gates this; the base constructor sets flags to 0x06, so it is set.
        if ((flags & 0x02) != 0)
        {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        visible = false;
    }

    @Override
    public void setup()
    {
        // Runs while bit 0x01 is clear, which holds for the base value 0x06.
        if ((flags & 0x01) == 0)
        {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
}
