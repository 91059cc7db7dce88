/*
 * View-flag variant of the system UI helper, which create returns from API 11. The constructor
 * builds showFlags, hideFlags and toggleMask from the inherited flags bits. hide applies hideFlags
 * to the view, and setup registers the listener that reacts to the system's visibility changes.
 * When the reported bits overlap toggleMask the listener marks the UI hidden; otherwise it
 * reapplies showFlags and marks it visible.
 */
package com.dravonex.spencommand.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Modern system UI helper.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class ModernSystemUiHelper extends LegacySystemUiHelper
{

    private boolean visible = true;

    private View.OnSystemUiVisibilityChangeListener visibilityListener = new View.OnSystemUiVisibilityChangeListener()
    {
        @Override
        public final void onSystemUiVisibilityChange(final int visibility)
        {
            // Any overlap with toggleMask counts as hidden; with flags 0x06 the mask holds
            // HIDE_NAVIGATION as well as IMMERSIVE_STICKY.
            if ((visibility & toggleMask) != 0)
            {
                // Below API 16 the action bar and the window fullscreen flag are switched directly
                // as well.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    activity.getActionBar().hide();
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                visible = false;
            }
            else
            {
                // Reapplying showFlags keeps the layout flags chosen in the constructor in force
                // while the bars are shown.
                view.setSystemUiVisibility(showFlags);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    activity.getActionBar().show();
                    activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                visible = true;
            }
        }
    };

    /**
     * All three start from IMMERSIVE_STICKY and only gain bits in the constructor.
     */
    private int showFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private int hideFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private int toggleMask = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Instantiates a new modern system UI helper.
     *
     * @param activity the activity
     * @param view the view
     */
    protected ModernSystemUiHelper(final Activity activity, final View view)
    {
        super(activity, view);

        if ((flags & 0x02) != 0)
        {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        // Mask 0x06 matches bit 0x02 or 0x04, so with the base value both this block and the one
        // above run.
        if ((flags & 0x06) != 0)
        {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            toggleMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    @Override
    public final void hide()
    {
        view.setSystemUiVisibility(hideFlags);
    }

    @Override
    public final void setup()
    {
        view.setOnSystemUiVisibilityChangeListener(visibilityListener);
    }
}
