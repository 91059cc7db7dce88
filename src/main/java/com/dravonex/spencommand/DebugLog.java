package com.dravonex.spencommand;

import android.util.Log;

/**
 * The app's debug log (android.util.Log under the app's tag).
 */
final class DebugLog {

    private static final String TAG = "SpenCommand";

    /**
     * Logs a warning.
     */
    static void w(final String message) {
        Log.w(TAG, message);
    }
}
