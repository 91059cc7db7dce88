package com.dravonex.spencommand.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * System UI helper.
 *
 */
public abstract class SystemUiHelper
{
    /**
     * A shared callback with no methods, so callback has a non-null default.
     */
    private static UiCallback defaultCallback = new UiCallback()
    {
    };
    protected UiCallback callback = defaultCallback;

    protected Activity activity;

    /**
     * Level bits checked by the subclasses.
     */
    protected int flags;

    protected View view;

    /**
     * Instantiates a new system UI helper.
     *
     * @param activity the activity
     * @param view     the view to be used as reference for systemUI flags
     */
    protected SystemUiHelper(final Activity activity, final View view)
    {
        this.activity = activity;
        this.view = view;
        // 0x06 sets bits 0x02 and 0x04 and leaves 0x01 clear. Both hide branches in the subclasses
        // therefore apply, and LegacySystemUiHelper.setup() applies its layout flags.
        flags = 0x06;
    }

    /**
     * Creates the appropriate instance for the current SDK version.
     *
     * @param activity needed as context to alter the UI
     * @param view     a view to use as reference for UI alterations
     * @return the system UI helper
     */
    public static SystemUiHelper create(final Activity activity, final View view)
    {
        // Level 11 is Honeycomb, the level ModernSystemUiHelper is annotated for.
        return Build.VERSION.SDK_INT >= 11 ? new ModernSystemUiHelper(activity, view)
                : new LegacySystemUiHelper(activity, view);
    }

    /**
     * Implements hiding the system UI.
     */
    public abstract void hide();

    /**
     * Implements setting up the system UI hiding mechanism.
     */
    public abstract void setup();

    /**
     * Callback interface.
     */
    public interface UiCallback
    {
    }
}
