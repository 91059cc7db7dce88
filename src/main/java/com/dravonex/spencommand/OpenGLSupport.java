package com.dravonex.spencommand;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

/**
 * OpenGL ES support of the device (the magnifier needs 2.0).
 */
final class OpenGLSupport {

    /**
     * @return TRUE when the device supports OpenGL ES 2.0 or newer
     */
    static boolean isGLES2Supported(final Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        final ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // The major version is in the upper 16 bits: 0x20000 is 2.0.
        return info != null && info.reqGlEsVersion >= 0x20000;
    }
}
