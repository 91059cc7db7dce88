package com.dravonex.spencommand;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Arrays;

/**
 * Builds the parts of the "unknown device" mail that the status page sends to the programmer.
 */
final class ReportHelper {

    /**
     * @return the device's make, model, Android version, screen and the app's version, one per line
     */
    static String describeDevice(final Context context) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Manufacturer: ").append(Build.MANUFACTURER).append('\n');
        sb.append("Brand: ").append(Build.BRAND).append('\n');
        sb.append("Model: ").append(Build.MODEL).append('\n');
        sb.append("Device: ").append(Build.DEVICE).append('\n');
        sb.append("Product: ").append(Build.PRODUCT).append('\n');
        sb.append("Hardware: ").append(Build.HARDWARE).append('\n');
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        if (context != null) {
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            sb.append("Screen: ").append(metrics.widthPixels).append('x').append(metrics.heightPixels)
                    .append(", ").append(metrics.densityDpi).append(" dpi\n");
            try {
                final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                sb.append("App: ").append(pInfo.versionName).append(" (").append(pInfo.versionCode).append(")\n");
            } catch (Exception ex) {
                // No app version line
            }
        }
        return sb.toString();
    }

    /**
     * @param data the detected input devices, one per line
     * @return the same lines, numbered, without the empty ones
     */
    static String formatDeviceData(final String data) {
        final StringBuilder sb = new StringBuilder();
        if (data == null) return "";
        int n = 0;
        for (String line : data.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            sb.append(++n).append(". ").append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * @return the system's kernel, build and processor data, one per line
     */
    static String collectSystemInfo() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Kernel: ").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version")).append('\n');
        sb.append("Architecture: ").append(System.getProperty("os.arch")).append('\n');
        sb.append("ABIs: ").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
        sb.append("Board: ").append(Build.BOARD).append('\n');
        sb.append("Build: ").append(Build.DISPLAY).append('\n');
        sb.append("Fingerprint: ").append(Build.FINGERPRINT).append('\n');
        sb.append("VM: ").append(System.getProperty("java.vm.name")).append(' ').append(System.getProperty("java.vm.version")).append('\n');
        return sb.toString();
    }
}
