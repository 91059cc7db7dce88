/*
 * Static helpers for the app, sharing state through static fields. refreshDisplayInfo fills two
 * shared DisplayInfo objects under displayLock, and the scaling, background and bitmap-fitting
 * helpers read them. Other groups of helpers cover bitmaps, icons and popup animations, file, URI
 * and media-store access, permission messages and nested orientation locks. checkForUpdate sends
 * one Volley request guarded by updateChecking; the reply either starts UpdateDownloadThread or
 * ends the check, directly or through scheduleUpdateCheck, which stores the next check time in
 * PrefsStore. formatDateTime's pattern fallback needs initDatePatterns to have run first.
 */
package com.dravonex.spencommand;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravonex.spencommand.util.AppController;
import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every field here is process-wide; the volatile fields and the two
 * lock objects are what coordinate callers on different threads.
 */
final public class DisplayUtils {



    /**
     * Set to true by scheduleUpdateCheck each time a check ends with a scheduled follow-up;
     * nothing in this class clears it.
     */
    static volatile boolean scheduledFlag = false;

    /**
     * Miscellaneous fields
     */

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Nesting depth of lockOrientation calls, read and written only under orientationLock;
     * unlockOrientation releases the orientation when it reaches zero and clamps it there.
     */
    private static int orientationLockCount = 0;

    /**
     * Stops checkForUpdate from starting a second request while one is in flight; every path that
     * ends a check clears it (in background mode through scheduleUpdateCheck), a download when
     * it ends.
     */
    static volatile boolean updateChecking = false;


    // Date patterns for Date/Time formatting
    private static String datePatternMode1 = null;
    /**
     * These stay null, like datePatternMode1, until initDatePatterns sets all six at once;
     * formatDateTime reads them only when it has no DateFormat to use.
     */
    private static String datePatternMode3 = null;
    private static String datePatternMode4 = null;
    private static String datePatternDefault = null;
    private static String timePatternDefault = null;
    private static String timePatternAlternate = null;

    /**
     * Permission entries and locks
     */

    private static final class PermissionEntry {

        /**
         * Full manifest permission name, matched by exact string equality in checkPermission.
         */
        final String permission;
        /**
         * Set once checkPermission has shown its message for this permission; with check mode 2 a
         * set flag suppresses further messages for the rest of the process.
         */
        boolean requested = false;

        PermissionEntry(@NonNull String permission) {
            this.permission = permission;
        }
    }

    /**
     * Serializes refreshDisplayInfo; readers such as scaleDimen and decodeSampledBitmap read the
     * DisplayInfo fields without taking it.
     */
    private static final Object displayLock = new Object();
    /**
     * Guards orientationLockCount so that paired lock and unlock calls from different threads
     * count correctly.
     */
    private static final Object orientationLock = new Object();
    /**
     * Only permissions listed here keep a requested flag; checkPermission shows a message for any
     * other missing permission on every call with a positive mode.
     */
    private static volatile PermissionEntry[] requiredPermissions = {
            new PermissionEntry(Manifest.permission.GET_ACCOUNTS),
            new PermissionEntry(Manifest.permission.READ_EXTERNAL_STORAGE),
            new PermissionEntry(Manifest.permission.ACCESS_COARSE_LOCATION)
    };


    /**
     * Full physical display, filled by getRealMetrics and getRealSize; its density converts dp
     * values in scaleDimen, scaleWithFactor and the stroke width in setViewBackgroundColor.
     */
    public static volatile DisplayInfo realDisplayInfo = new DisplayInfo();
    /**
     * Area available to the app, filled by getMetrics and getSize; decodeSampledBitmap fits images
     * to its size, so it needs a refresh first or the target size is 0.
     */
    public static volatile DisplayInfo displayInfo = new DisplayInfo();

    /**
     * Display information
     */

    public static final class DisplayInfo {

        /**
         * Density starts at 1.0 so that dp conversions return unscaled values until
         * refreshDisplayInfo runs.
         */
        public final android.util.DisplayMetrics metrics;
        /**
         * Width and height in pixels; 0 by 0 until the first refresh.
         */
        final android.graphics.Point size;
        /**
         * A Configuration.ORIENTATION_* value taken from the resources, not from the display.
         */
        int orientation;
        /**
         * A Surface.ROTATION_* value from Display.getRotation.
         */
        int rotation;

        /**
         * Defaults give a neutral state: scaleDimen(10) returns 10 while density is 1.0.
         */
        DisplayInfo() {
            metrics = new android.util.DisplayMetrics();
            metrics.density = 1.0f;
            size = new android.graphics.Point();
            size.set(0, 0);
            rotation = 0;
            orientation = 0;
        }
    }




    /**
     * Static utilities
     */

    static String readFileText(@NonNull String path) {
        // Reads the whole file into one string; any failure, such as a missing file or a read
        // error, returns null instead of throwing.
        try {
            StringBuilder text = new StringBuilder(1000);
            BufferedReader br = new BufferedReader(new FileReader(path));
            char[] buf = new char[1024];
            int numRead = 0;
            // read returns -1 at end of file; numRead is the count for this chunk, so only that
            // prefix of buf is appended.
            while ((numRead = br.read(buf)) != -1) {
                text.append(String.valueOf(buf, 0, numRead));
            }
            br.close();
            return text.toString();
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Returns null for a null context or when no account qualifies, and an empty array when
     * GET_ACCOUNTS is missing, so callers must handle both.
     */
    static String[] getAccountNames(@Nullable Context context) {

        if (context == null)
            return null;

        // Mode 1 shows the not-granted message on every call, since GET_ACCOUNTS is in
        // requiredPermissions but mode 1 ignores its flag.
        if (!checkPermission(context, Manifest.permission.GET_ACCOUNTS, 1))
            return new String[]{};

        ArrayList<String> emails = null;
        String[] accounts = null;
        // A null type asks AccountManager for accounts of every type.
        Account[] list = AccountManager.get(context).getAccountsByType(null);

        emails = new ArrayList<>(list.length);

        if (list.length > 0) {

            for (Account acct : list) {

                if (acct.name.contains("@") && acct.name.contains(".")) {

                    if (!containsIgnoreCase(emails, acct.name)) {

                        emails.add(acct.name);
                    }
                }
            }

            // With no qualifying names accounts stays null rather than becoming an empty array.
            if (emails.size() > 0) {

                accounts = new String[emails.size()];
                emails.toArray(accounts);
            }
        }

        return accounts;
    }

    /**
     * Returns the application label of the package whose name equals the process name of pid; when
     * the pid is not found, or a lookup throws (a process name that is not a package name, for
     * instance), the result is "".
     */
    @NonNull
    static String getProcessName(@NonNull Context context, int pid) {

        ActivityManager manager = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        String name = "";
        PackageManager manager_ = context.getPackageManager();

        // Each lookup sits in its own try so that one failing entry does not stop the scan.
        for (ActivityManager.RunningAppProcessInfo processInformation : manager.getRunningAppProcesses()) {
            try {
                if (processInformation.pid == pid) {
                    name = manager_.getApplicationLabel(manager_.getApplicationInfo(processInformation.processName, PackageManager.GET_META_DATA)).toString();
                    break;
                }
            } catch (Exception ignored) {
            }
        }

        return name;
    }

    /**
     * Compares fully qualified class names against every running service; a SecurityException from
     * the query is treated as not running.
     */
    static boolean isServiceRunning(@NonNull Context context, @NonNull Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);

        try {

            // Integer.MAX_VALUE asks for all running services rather than a capped number.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

                if (serviceClass.getName().equals(service.service.getClassName()))
                    return true;
            }
        } catch (SecurityException e) {
        }

        return false;
    }

    /**
     * Linear scan with equalsIgnoreCase; used by getAccountNames to drop duplicate names.
     */
    private static boolean containsIgnoreCase(@NonNull ArrayList<String> list, @NonNull String search) {

        for (String str : list) {

            if (str.equalsIgnoreCase(search))
                return true;
        }

        return false;
    }

    /**
     * Fills both DisplayInfo objects and AppConfig.internalDimensionPx in one locked step, so
     * concurrent refreshes do not interleave their writes.
     */
    public static void refreshDisplayInfo(@NonNull Context context) {

        synchronized (displayLock) {

            android.view.Display disp = ((android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Without a display both objects keep their previous values.
            if (disp == null)
                return;

            // The public volatile fields can be reassigned to null from outside, so they are
            // recreated before being written.
            if (realDisplayInfo == null)
                realDisplayInfo = new DisplayInfo();

            if (displayInfo == null)
                displayInfo = new DisplayInfo();

            // Rotation comes from the display, orientation from the current configuration;
            // getOrientationType uses the same two sources.
            displayInfo.rotation = disp.getRotation();
            displayInfo.orientation = context.getResources().getConfiguration().orientation;
            realDisplayInfo.rotation = disp.getRotation();
            realDisplayInfo.orientation = context.getResources().getConfiguration().orientation;

            // The real metrics include areas the plain metrics leave out, such as system bars, so
            // the two objects can differ in size.
            disp.getRealMetrics(realDisplayInfo.metrics);
            disp.getRealSize(realDisplayInfo.size);
            disp.getMetrics(displayInfo.metrics);
            disp.getSize(displayInfo.size);

            // Cache a system dimension resolved via reflection
            AppConfig.internalDimensionPx = getInternalDimensionPixelSize(context);
        }
    }

    /**
     * Loads a class by name, reads a public field of a new instance as a resource id and resolves
     * it to pixels; any failure along the way returns 0.
     */
    private static int getInternalDimensionPixelSize(@NonNull Context context) {

        int result = 0;
        int resourceId = 0;

        try {

            Class<?> c = Class.forName(ResBaseAPI.V("D2FH;*;l?"));
            Object obj = c.newInstance();
            Field field = c.getField(ResBaseAPI.V("yA%6JcKUVK"));
            // Parsing through toString accepts any field value whose text is an integer.
            resourceId = Integer.parseInt(field.get(obj).toString());
            result = context.getResources().getDimensionPixelSize(resourceId);

        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Sizes below 1024 print as whole bytes, for example "512 B"; negative sizes also take this
     * branch.
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        double size1 = (double) size;
        // z is the power of 1024 below size: 1536 gives log(1536)/log(1024) = 1.06, so z = 1, unit
        // 'K' and "1.5 KB"; 1048576 gives z = 2 and "1.0 MB"; the largest long gives z = 6, 'E'.
        int z = (int) (Math.log(size1) / Math.log(1024));
        String unit = new StringBuilder().append("" + "KMGTPE".charAt(z - 1)).toString();
        return String.format(Locale.ENGLISH, "%.1f %sB", size1 / Math.pow(1024, z), unit);
    }

    /**
     * Decodes only the bounds, so no pixel memory is allocated; returns {width, height}, or null
     * when the stream cannot be opened or decoding throws.
     */
    static int[] getImageSize(@NonNull Context context, @NonNull Uri uri) {

        int[] imageDimens = new int[2];
        InputStream stream1 = null;

        try {
            stream1 = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeStream(stream1, null, options);
            // BitmapFactory sets both out fields to -1 when the data cannot be decoded, so callers
            // can receive {-1, -1} as well as null.
            imageDimens[0] = options.outWidth;
            imageDimens[1] = options.outHeight;
            return imageDimens;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (stream1 != null)
                    stream1.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the unsigned 32-bit checksum of the UTF-8 bytes as a decimal string, in the range 0
     * to 4294967295, because getValue returns a long.
     */
    static String crc32Of(@NonNull String input) throws UnsupportedEncodingException {

        java.util.zip.CRC32 crc = new java.util.zip.CRC32();

        crc.update(input.getBytes("UTF-8"));
        return String.valueOf(crc.getValue());
    }

    /**
     * Updated system apps count as system here, so only apps with neither flag return true.
     */
    static boolean isNotSystemApp(@NonNull ApplicationInfo info) {

        return ((info.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) == 0);
    }

    /**
     * Maps a URI to a filesystem path: document URIs by provider authority, other content URIs
     * through the _data column, file URIs to their path, and anything else to null.
     */
    static String getFilePathFromUri(Context context, Uri uri) {
        // DocumentsContract exists from API 19; older devices go straight to the scheme checks.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                String docId = DocumentsContract.getDocumentId(uri);
                // The document id splits into a volume type and a path relative to that volume.
                String[] split = docId.split(ResBaseAPI.V("fd?nd)FX"));
                if (split.length > 1) {
                    String type = split[0];
                    // The primary volume maps to the external storage directory; other volumes map
                    // to /storage/<type>/<path>.
                    if ("primary".equalsIgnoreCase(type)) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                    return "/storage/" + type + "/" + split[1];
                }
                // An id without a second part has no path to build.
                return null;
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                String id = DocumentsContract.getDocumentId(uri);
                try {
                    // Download document ids must be numeric; a non-numeric id raises
                    // NumberFormatException and the result is null.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse(ResBaseAPI.V("ZrO*,=:g")), Long.valueOf(id));

                    return queryDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(ResBaseAPI.V("v(?C0jDLp"));
                // Types other than image, video and audio leave contentUri null for the query
                // below.
                String type = split[0];
                Uri contentUri = null;

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // split[1] is the row id in the chosen media table.
                return queryDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Returns false for null, empty, missing paths and directories.
     */
    static boolean isValidFile(@Nullable String file) {

        if (file == null || file.isEmpty())
            return false;

        File file_ = new File(file);

        return (file_.exists() && file_.isFile());
    }

    /**
     * Parses "{package/class}" text such as "ComponentInfo{com.app/.Main}" into {"com.app",
     * "com.app.Main"}; other shapes return null.
     */
    static String[] parseComponent(String component) {
        int openBracketIndex = component.indexOf("{") + 1;
        int closeBracketIndex = component.lastIndexOf("}");
        String[] result = null;
        // indexOf gives -1 without '{', so the start becomes 0 and the text up to the last '}' is
        // used; without '}' the result is null.
        if (openBracketIndex >= 0 && closeBracketIndex >= 0) {
            result = component.substring(openBracketIndex, closeBracketIndex).split("/");
            // Exactly one '/' must separate package and class, and the class part must be
            // non-empty.
            if (result.length != 2) {
                result = null;
            } else if (result[1].isEmpty()) {
                result = null;
            } else {
                // Expand a class name relative to the package
                if (result[1].length() > 0 && result[1].charAt(0) == '.') {
                    // A leading '.' marks a class relative to the package: "com.app" + ".Main"
                    // becomes "com.app.Main".
                    result[1] = result[0] + result[1];
                }
            }
        }
        return result;
    }

    /**
     * Reads the first four bytes as a big-endian int, so the array needs at least four elements:
     * {0x01, 0x02, 0x03, 0x04} gives 0x01020304 = 16909060.
     */
    static int bytesToInt(@NonNull byte[] b) {

        // The & 0xff masks stop sign extension, so byte 0xFF contributes 255 rather than -1; b[0]
        // needs no mask because shifting it by 24 pushes its extended bits out.
        return (b[0] << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    /**
     * Returns the first index of an equal element, -1 for an empty array and -2 when a non-empty
     * array lacks the value, so callers can tell the two misses apart; elements must be non-null.
     */
    static int indexOfString(@NonNull String[] array, @NonNull String value) {

        if (array.length == 0)
            return -1;

        for (int i = 0; i < array.length; i++) {

            if (array[i].equals(value)) {

                return i;
            }
        }

        // Checking for a negative result treats both miss codes alike.
        return -2;
    }

    /**
     * Scales in two steps: width and height are multiplied by factor and truncated, then
     * multiplied by factor_ and rounded; 100x50 with 0.5 and 1.5 gives 50x25, then 75x38.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float factor, float factor_) {

        if (bitmap == null)
            return null;

        int width, height;

        width = (int) (bitmap.getWidth() * factor);
        height = (int) (bitmap.getHeight() * factor);

        // A size that ends at 0 makes createScaledBitmap throw, so tiny factors need care.
        return Bitmap.createScaledBitmap(bitmap, scaleValue(width, factor_), scaleValue(height, factor_), true);
    }

    /**
     * Adds 0.5 before truncating, which rounds non-negative results half up: 25 * 1.5 = 37.5
     * becomes 38.
     */
    private static int scaleValue(int w, float factor) {

        return (int) (((float) w) * factor * 1.0f + 0.5f);
    }

    /**
     * Returns 2 when rotation and configuration disagree, as on a device whose natural orientation
     * is landscape, and 1 otherwise.
     */
    static int getOrientationType(@NonNull Context context) {

        int retVal = 1;

        int rotation = ((android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        android.content.res.Configuration config = context.getResources().getConfiguration();

        // Example: rotation 0 with a landscape configuration means the unrotated display is
        // already landscape, so the result is 2.
        if (((rotation == android.view.Surface.ROTATION_0 || rotation == android.view.Surface.ROTATION_180) && config.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == android.view.Surface.ROTATION_90 || rotation == android.view.Surface.ROTATION_270) && config.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)) {

            retVal = 2;
        }

        return retVal;
    }

    /**
     * Renders at the drawable's intrinsic size; drawables without one report -1, which makes
     * createBitmap throw.
     */
    static Bitmap drawableToBitmap(Drawable img) {

        if (img == null)
            return null;

        // ARGB_8888 keeps transparency from the drawable.
        Bitmap bitmap = Bitmap.createBitmap(img.getIntrinsicWidth(), img.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        img.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        img.draw(canvas);

        return bitmap;
    }

    /**
     * Removes the update file written by UpdateDownloadThread, using the same name and base
     * folder; passing false for both flags creates no folder or marker file.
     */
    static boolean deleteUpdateFile() {

        File file = getStorageFile(ResBaseAPI.V("v_Ich)62w0"), "", false, false);

        if (file != null && file.exists())
            return file.delete();

        return false;
    }

    /**
     * Scans all installed applications for an exact package-name match; null or empty names return
     * false without a query.
     */
    static boolean isPackageInstalled(@NonNull Context context, @Nullable String packageName) {

        if (context == null || packageName == null)
            return false;

        if (packageName.isEmpty())
            return false;

        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {

            if (info.packageName.equals(packageName))
                return true;
        }

        return false;
    }

    /**
     * Starts one update check; showErrors true means the user asked, so results are shown as
     * toasts and the flag is cleared directly, while false means a background check whose outcome
     * schedules the next one.
     */
    static void checkForUpdate(@NonNull final Context context, final boolean showErrors) {

        // Returns at once while an earlier check or its download is still running.
        if (updateChecking)
            return;

        updateChecking = true;

        // versionName is appended after a fixed prefix so the server sees the installed version;
        // without package info the suffix is empty. Method 0 on the request is Volley's GET.
        PackageInfo pInfo = null;
        String version = "";

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = ResBaseAPI.V("A3e_SQy2") + pInfo.versionName;
        } catch (Exception ignored) {
        }

        // The server's address: the host setting spencommand.update.url, else the code's own
        StringRequest request = new StringRequest(0, System.getProperty("spencommand.update.url", ResBaseAPI.V("em#CmAT0GC?oD1")) + version,

                new Response.Listener<String>() {

                    // Runs on the Volley delivery thread; every branch below either starts the
                    // download thread, schedules a follow-up, or clears updateChecking.
                    @Override
                    public void onResponse(String response) {

                        JSONObject retVal = null;

                        try {
                            retVal = new JSONObject(response);

                            // getBoolean, getString and getInt throw JSONException for missing or
                            // mistyped keys, which the catch below turns into an error result.
                            boolean failed = retVal.getBoolean(ResBaseAPI.V("VfzJuz5enwF"));

                            boolean retry = false;

                            if (!failed) {

                                // The download address arrives Base64-encoded and is decoded to
                                // UTF-8 text below.
                                String b64Url = retVal.getString(ResBaseAPI.V("J*hTB0nw6"));

                                // Expected file size in bytes; the download thread compares it
                                // with the bytes it receives.
                                int size = retVal.getInt(ResBaseAPI.V("Uu,OB"));

                                if (b64Url != null) {
                                    byte[] url = Base64.decode(b64Url, Base64.DEFAULT);

                                    String url_ = new String(url, "UTF-8");

                                    // An address that is empty or lacks the expected marker text
                                    // is read as no newer version being available.
                                    if (!url_.isEmpty() && url_.contains(ResBaseAPI.V("3X%#Ew2XlX"))) {

                                        // A size of 0 or less does not start a download; a
                                        // background check then retries after 21600000 ms, which
                                        // is 6 hours.
                                        if (context != null && !url_.isEmpty() && size > 0) {
                                            NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

                                            mBuilder.setContentTitle(context.getString(R.string.update_app_download, context.getString(R.string.app_name)))
                                                    .setContentText(context.getString(R.string.update_downloading))
                                                    .setSmallIcon(android.R.drawable.stat_sys_download);
                                            // The download thread takes over from here and
                                            // clears updateChecking when it ends.
                                            new UpdateDownloadThread(size, showErrors, url_, mBuilder, mNotifyManager, context).start();

                                        } else if (!showErrors)
                                            scheduleUpdateCheck(21600000L);
                                        else
                                            updateChecking = false;
                                    } else {

                                        // User-started checks show the up-to-date message;
                                        // background checks wait 172800000 ms, 48 hours, before
                                        // the next check.
                                        if (showErrors) {

                                            backgroundSpenPoller.showToast(context.getString(R.string.update_already_updated), android.widget.Toast.LENGTH_LONG);
                                            updateChecking = false;
                                        } else
                                            scheduleUpdateCheck(172800000L);
                                    }

                                } else {

                                    // Reached only if getString yields null; marks the check for
                                    // the one-hour retry below.
                                    retry = true;

                                    if (showErrors)
                                        backgroundSpenPoller.showToast(context.getString(R.string.general_errorParser), android.widget.Toast.LENGTH_LONG);
                                }
                            } else {

                                // The server reported failure; treated like a malformed reply.
                                retry = true;

                                if (showErrors)
                                    backgroundSpenPoller.showToast(context.getString(R.string.general_errorServer), android.widget.Toast.LENGTH_LONG);
                            }

                            // Background retries wait 3600000 ms, one hour; scheduleUpdateCheck
                            // also clears updateChecking, so each branch releases the guard once.
                            if (retry && !showErrors)
                                scheduleUpdateCheck(3600000L);
                            else if (retry)
                                updateChecking = false;

                        } catch (JSONException | UnsupportedEncodingException e) {

                            // Bad JSON or bad encoding: a toast for user checks, a one-hour retry
                            // for background ones.
                            if (showErrors) {

                                backgroundSpenPoller.showToast(context.getString(R.string.general_error), android.widget.Toast.LENGTH_LONG);
                                updateChecking = false;
                            } else
                                scheduleUpdateCheck(3600000L);
                        }
                    }
                }, new Response.ErrorListener() {

            // Volley reports transport failures here; each error type picks a toast and a delay
            // before the next background check.
            @Override
            public void onErrorResponse(VolleyError error) {

                // 3600000 * 360 ms is 360 hours (15 days), which still fits an int at
                // 1,296,000,000.
                int delay = 3600000 * 360;

                // Timeouts retry sooner, after 10 hours, since they are the most likely to be
                // temporary.
                if (error instanceof TimeoutError) {

                    if (showErrors)
                        backgroundSpenPoller.showToast(context.getString(R.string.general_errorTimeout), android.widget.Toast.LENGTH_LONG);
                    delay = 3600000 * 10;
                } else if (error instanceof NoConnectionError) {

                    if (showErrors)
                        backgroundSpenPoller.showToast(context.getString(R.string.general_errorConnection), android.widget.Toast.LENGTH_LONG);
                    delay = 3600000 * 360;
                } else if (error instanceof AuthFailureError) {

                    if (showErrors)
                        backgroundSpenPoller.showToast(context.getString(R.string.general_errorAuthentication), android.widget.Toast.LENGTH_LONG);
                    delay = 3600000 * 360;
                } else if (error instanceof ServerError) {

                    if (showErrors)
                        backgroundSpenPoller.showToast(context.getString(R.string.general_errorServer), android.widget.Toast.LENGTH_LONG);
                    delay = 3600000 * 360;
                } else if (error instanceof NetworkError) {

                    if (showErrors)
                        backgroundSpenPoller.showToast(context.getString(R.string.general_errorNetwork), android.widget.Toast.LENGTH_LONG);
                    delay = 3600000 * 360;
                } else if (error instanceof ParseError) {

                    if (showErrors)
                        backgroundSpenPoller.showToast(context.getString(R.string.general_errorParser), android.widget.Toast.LENGTH_LONG);
                    delay = 3600000 * 360;
                } else {

                    if (showErrors)
                        backgroundSpenPoller.showToast(context.getString(R.string.general_error), android.widget.Toast.LENGTH_LONG);
                    delay = 3600000 * 360;
                }

                // Same rule as in onResponse: background checks end by scheduling, user checks by
                // clearing the guard.
                if (!showErrors)
                    scheduleUpdateCheck(delay);
                else
                    updateChecking = false;
            }
        });

        // 30 s timeout with 0 retries, so a slow server fails once and the error listener decides
        // when to try again.
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                1.0f));

        // Caching is off so each check reaches the server instead of reusing an earlier reply.
        request.setShouldCache(false);
        // Queued on the shared Volley queue from AppController; the listeners run later, after
        // this method returns.
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Ends the running check. The next check time is based on elapsedRealtime,
     * which counts from boot and is not moved by clock changes. A delay of 0 or less stores 0.
     */
    static void scheduleUpdateCheck(long delay) {

        // Clearing the guard first lets the next checkForUpdate call proceed.
        updateChecking = false;
        scheduledFlag = true;

        if (delay > 0) {

            // Example: delay 3600000 at elapsedRealtime 1,000,000 stores 4,600,000.
            PrefsStore.nextCheckTime = android.os.SystemClock.elapsedRealtime() + delay;
        } else {

            PrefsStore.nextCheckTime = 0;
        }
    }

    /**
     * Always creates the folder; the marker file is created only when autocreate is true.
     */
    static File getStorageFileAuto(@NonNull String fileName, @NonNull String folderName, boolean autocreate) {

        return getStorageFile(fileName, folderName, true, autocreate);
    }

    /**
     * Builds a File under a base directory chosen from two environment variables in order, then
     * external storage if mounted, plus a fixed subfolder; null names return null, and nothing but
     * folders and the optional marker file is created.
     */
    public static File getStorageFile(String fileName, String folderName, boolean autocreateFolder, boolean autocreateMarkerFile) {

        if (fileName == null || folderName == null)
            return null;

        // The separator text is used both to trim the base path and to prefix folder names.
        final String separator = ResBaseAPI.V("NOMBp6Qf?fPr");
        String path = System.getenv(ResBaseAPI.V("=b=uVsX:2v)dZ"));

        if (path == null) {

            path = System.getenv(ResBaseAPI.V("!*8LXOX:6kS"));
        }

        if (path == null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        // Trailing separators are removed so the fixed subfolder appended below starts cleanly.
        while (path.endsWith(separator)) {

            path = path.substring(0, path.length() - 1);
        }

        path += ResBaseAPI.V("dMe7PLHWAwxdS");

        // An empty folderName stays empty, so the result sits directly in the base folder; a
        // missing leading separator is added.
        if (!folderName.isEmpty() && !folderName.startsWith(separator))
            folderName = separator + folderName;

        File folder = new File(path + folderName);

        // Folder and marker creation happen only on request; failures of mkdirs and createNewFile
        // are ignored.
        if (autocreateFolder) {

            if (!folder.exists())
                folder.mkdirs();

            File markerFile = new File(path + folderName, ResBaseAPI.V("1mZ;rD(!4yO"));

            // The marker is created only when it is missing and autocreateMarkerFile is true.
            if (!markerFile.exists() && autocreateMarkerFile) {

                try {
                    markerFile.createNewFile();
                } catch (IOException ignored) {
                }
            }
        }

        // Only a File object is returned; with fileName "" it names the folder itself, which
        // UpdateDownloadThread uses to create the folder.
        return new File(path + folderName, fileName);
    }

    /**
     * Returns the _data value of the first row, or null when the query yields no cursor or no
     * rows; the cursor is closed in every case.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;

        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks the
                // column; that exception reaches the caller.
                int columnIndex = cursor.getColumnIndexOrThrow(column);

                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns null when the path is not a directory or cannot be read, and an empty array for an
     * empty directory.
     */
    static File[] listFiles2(@NonNull String folder) {

        File stroke = new File(folder);

        return stroke.listFiles();
    }

    /**
     * Formats a timestamp as "date - time"; PrefsStore.dateFormat and PrefsStore.timeFormat choose
     * between the system formats, the passed formats and the fixed patterns.
     */
    static String formatDateTime(Context context, DateFormat mDateFormat, DateFormat mTimeFormat, long datetime) {

        String date = "";
        String time = "";

        // Mode 0 replaces any passed date format with the system long date format.
        if (PrefsStore.dateFormat == 0)
            mDateFormat = android.text.format.DateFormat.getLongDateFormat(context);

        // Mode 0 replaces any passed time format with the medium time style of the default locale.
        if (PrefsStore.timeFormat == 0)
            mTimeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());

        // A non-null format wins over the patterns, so the patterns apply only when the caller
        // passed null and the mode is not 0.
        if (mDateFormat != null) {

            date = mDateFormat.format(datetime);
        } else {

            // Modes 1, 3 and 4 have their own patterns; mode 2 and any other value use the default
            // pattern.
            String pattern = DisplayUtils.datePatternDefault;

            if (PrefsStore.dateFormat == 1)
                pattern = DisplayUtils.datePatternMode1;
            else if (PrefsStore.dateFormat == 3)
                pattern = DisplayUtils.datePatternMode3;
            else if (PrefsStore.dateFormat == 4)
                pattern = DisplayUtils.datePatternMode4;

            date = android.text.format.DateFormat.format(pattern, datetime).toString();
        }

        if (mTimeFormat != null) {

            time = mTimeFormat.format(datetime);
        } else {

            String pattern;

            // Time modes other than 0 and 2 use the alternate pattern; 0 never gets here because
            // it always sets mTimeFormat.
            if (PrefsStore.timeFormat != 0 && PrefsStore.timeFormat != 2)
                pattern = DisplayUtils.timePatternAlternate;
            else
                pattern = DisplayUtils.timePatternDefault;

            time = android.text.format.DateFormat.format(pattern, datetime).toString();
        }

        return date + " - " + time;
    }


    /**
     * Sets all six patterns on first call; later calls see datePatternMode1 set and return, so
     * calling it again is harmless.
     */
    static void initDatePatterns() {

        if (datePatternMode1 != null)
            return;

        datePatternMode1 = ResBaseAPI.V("cxVq)!Q_-7%");
        datePatternMode3 = ResBaseAPI.V("Yz1JVYRwa_I");
        datePatternMode4 = ResBaseAPI.V("nGj9EgLMy%");
        datePatternDefault = ResBaseAPI.V("6-n2_8MNuaJx");
        timePatternDefault = ResBaseAPI.V("4Wz=F)(uQz8");
        timePatternAlternate = ResBaseAPI.V("yu:4;UW)Mp*");
    }

    /**
     * Replaces the text after the last dot: ("photo.old.jpg", "png") gives "photo.old.png",
     * ("readme", ".png") gives "readme.png", and an empty newExt removes the extension, so
     * ("a.jpg", "") gives "a".
     */
    static String replaceLastSegment(@NonNull String fileName, @NonNull String newExt) {

        if (fileName == null || newExt == null)
            return null;

        String newFileName = "";

        // The lookahead splits only at a dot followed by non-dot characters to the end, so at most
        // two parts result; ".bashrc" splits into "" and "bashrc".
        String[] str = fileName.trim().split("\\.(?=[^\\.]+$)");
        if (str.length == 1) {
            newFileName += fileName;
        } else if (str.length > 1) {
            for (int i = 0; i < str.length - 1; i++) {
                newFileName += str[i];
            }
        }

        // A leading dot on newExt is dropped so the result never has two dots in a row from this
        // step.
        if (!newExt.isEmpty()) {
            newExt = newExt.trim();
            char firstChar = newExt.charAt(0);
            if (firstChar == '.')
                newExt = newExt.substring(1);

            newFileName += ("." + newExt);
        }

        return newFileName;
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request:
     * 4000x3000 with 1000x1000 gives 2 (2000/2 = 1000 is not above 1000), so the decode comes out
     * 2000x1500.
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Images already within the requested size keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Halves red, green and blue and drops alpha, since Color.rgb yields an opaque color:
     * 0xFF804020 becomes 0xFF402010.
     */
    public static int darkenColor(int color) {
        int redPart = Color.red(color);
        int bluePart = Color.blue(color);

        // Compound assignment narrows the float result back to int, truncating: 255 becomes 127.
        redPart *= 0.5f;
        bluePart *= 0.5f;

        return Color.rgb(redPart, (int) (Color.green(color) * 0.5f), bluePart);
    }

    /**
     * Returns a blurred copy at a quarter of the width and height, for example 270x480 from
     * 1080x1920; a radius of 0 or less returns the input unchanged.
     */
    @Nullable
    static Bitmap blurBitmap(@NonNull Context context, Bitmap image) {
        if (PrefsStore.sampleCount <= 0)
            return image;

        // Integer division runs first, so 1081 / 4 is 270; shrinking before blurring makes the
        // same radius cover more of the picture.
        int width = Math.round(image.getWidth() / 4);
        int height = Math.round(image.getHeight() / 4);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        RenderScript rs = RenderScript.create(context);

        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);

        // ScriptIntrinsicBlur accepts radii above 0 and up to 25; values outside that range make
        // setRadius throw.
        theIntrinsic.setRadius(PrefsStore.sampleCount);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);

        // Only the scaled copy is recycled; the caller's bitmap is not touched.
        inputBitmap.recycle();
        rs.destroy();
        return outputBitmap;
    }

    /**
     * densityDpi / 160 is the dp scale: 10 dp at 480 dpi gives 30 px.
     */
    static int dpToPx(@NonNull Context context, float dp) {
        return Math.round(dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Decodes an image near the requested size, then scales it to fit the app display width
     * (landscape or square) or height (portrait); any failure returns null.
     */
    static Bitmap decodeSampledBitmap(@NonNull Context context, @NonNull Uri imgUri, int reqWidth, int reqHeight) {
        InputStream stream = null;
        Bitmap bitmap = null;

        try {
            stream = context.getContentResolver().openInputStream(imgUri);

            if (stream == null)
                return null;

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the bounds to choose the sample size.
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeStream(stream, null, options);

            int width = options.outWidth;
            int height = options.outHeight;

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(width, height, reqWidth, reqHeight);

            options.inJustDecodeBounds = false;
            options.inDither = false;
            // The bounds pass consumed the stream, so a fresh one is opened for the real decode.
            stream.close();
            stream = context.getContentResolver().openInputStream(imgUri);

            Bitmap scaledBitmap = BitmapFactory.decodeStream(stream, null, options);

            if (scaledBitmap != null) {

                // Example: 4000x3000 gives ratio 1.33; on a display 1080 wide the result is
                // 1080x810.
                float ratio = (width * 1.0f) / (height * 1.0f);

                // Fit to the display width or height depending on the aspect ratio
                if (ratio >= 1.0f) {

                    bitmap = Bitmap.createScaledBitmap(scaledBitmap, displayInfo.size.x, (int) (displayInfo.size.x / ratio), true);
                } else {

                    bitmap = Bitmap.createScaledBitmap(scaledBitmap, (int) (displayInfo.size.y * ratio), displayInfo.size.y, true);
                }

                // createScaledBitmap hands back the same bitmap when the size is already right
                if (bitmap != scaledBitmap) {
                    scaledBitmap.recycle();
                }
                scaledBitmap = null;
            }
        } catch (Exception e) {

            // Any failure, including a 0 display size from an unrefreshed displayInfo, returns
            // null; the finally block still closes the stream.
            return null;
        } finally {

            if (stream != null) {

                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }

        // Still null when the second decode returns no bitmap.
        return bitmap;
    }

    // Masks every frame of the animation with the square-cropped icon
    static AnimationDrawable buildPopupAnimation(@NonNull Context context, int animation, @NonNull Bitmap bgIcon) {

        // A resource id of 0 means no animation.
        if (animation == 0)
            return null;

        AnimationDrawable source = null;
        AnimationDrawable target = new AnimationDrawable();

        // The resource must be an AnimationDrawable; other drawable types make the cast throw.
        source = (android.graphics.drawable.AnimationDrawable) context.getResources().getDrawable(animation);

        if (source == null)
            return null;

        // Stopped so the source is not running while its frames are read.
        source.stop();
        target.setBounds(source.getBounds());
        // The result plays once per start call.
        target.setOneShot(true);

        android.graphics.drawable.BitmapDrawable frameSrc, frameTrg;
        Bitmap bitmap = null, icon = null;
        Canvas temp = new Canvas();
        android.graphics.Paint filter = null;

        for (int i = 0; i < source.getNumberOfFrames(); i++) {

            android.graphics.drawable.Drawable frameDrawable = source.getFrame(i);

            // Frames that are not bitmaps are skipped, so the result can have fewer frames than
            // the source.
            if (frameDrawable == null || !(frameDrawable instanceof android.graphics.drawable.BitmapDrawable))
                continue;

            frameSrc = (android.graphics.drawable.BitmapDrawable) frameDrawable;

            if ((bitmap = frameSrc.getBitmap()) == null)
                continue;

            // The masking paint is built once, on the first usable frame, and reused for the rest.
            if (filter == null) {
                android.graphics.drawable.Drawable maskDrawable = context.getResources().getDrawable(R.drawable.popup_gimp_18);
                // Without the mask drawable this frame is skipped and the build is tried again on
                // the next one.
                if (maskDrawable == null)
                    continue;
                // Crops the icon to its top-left square: a 120x80 icon becomes 80x80, then it is
                // scaled to the mask's intrinsic width on both sides.
                bgIcon = Bitmap.createBitmap(bgIcon, 0, 0, Math.min(bgIcon.getWidth(), bgIcon.getHeight()), Math.min(bgIcon.getWidth(), bgIcon.getHeight()));
                icon = Bitmap.createScaledBitmap(bgIcon, maskDrawable.getIntrinsicWidth(), maskDrawable.getIntrinsicWidth(), true);
                if (icon == null)
                    return null;
                filter = new android.graphics.Paint();
                // SRC_IN keeps the icon only where the frame already has pixels, so the frame's
                // shape acts as the mask; CLAMP repeats edge pixels beyond the icon.
                filter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                filter.setShader(new BitmapShader(icon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            }

            // A mutable ARGB_8888 copy is needed to draw on; the source frame is left unchanged.
            bitmap = frameSrc.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            temp.setBitmap(bitmap);
            temp.drawBitmap(frameSrc.getBitmap(), 0, 0, null);
            // Covers the whole frame with the icon-shaded paint, so the icon shows through the
            // frame's alpha.
            temp.drawRect(0, 0, frameSrc.getBitmap().getWidth(), frameSrc.getBitmap().getHeight(), filter);
            frameTrg = new BitmapDrawable(context.getResources(), bitmap);
            // Every frame lasts 20 ms, whatever durations the source used.
            target.addFrame(frameTrg, 20);
        }

        return target;
    }

    /**
     * Stops the animation and recycles each frame bitmap, after which it cannot be drawn; frames
     * from buildPopupAnimation are copies made by copy(), so recycling them touches no other
     * drawable.
     */
    static void recycleAnimationFrames(@Nullable AnimationDrawable animation) {

        if (animation == null)
            return;

        animation.stop();

        for (int i = 0; i < animation.getNumberOfFrames(); i++) {

            Drawable frame = animation.getFrame(i);

            if (frame != null && frame instanceof BitmapDrawable) {

                Bitmap frameBitmap = ((BitmapDrawable) frame).getBitmap();

                if (frameBitmap != null)
                    frameBitmap.recycle();
            }
        }
    }

    // Draws a translucent circle with a diagonal line over the icon
    @Nullable
    static Bitmap addCircleBadge(@NonNull Bitmap icon) {

        // Returns a new bitmap; the input is only drawn from.
        if (icon == null)
            return null;

        Paint strokePaint = new android.graphics.Paint();

        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        // The badge is drawn at 35 % opacity: 255 * 0.35 = 89.25 rounds to 89.
        strokePaint.setAlpha(Math.round(255.f * .35f));
        strokePaint.setFilterBitmap(true);

        Bitmap mutableBitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(icon, 0f, 0f, null);

        int bmpWidth = icon.getWidth();
        int bmpHeight = icon.getHeight();

        // Icons under 10 px on either side come back as a plain copy without a badge.
        if (bmpWidth < 10 || bmpHeight < 10)
            return mutableBitmap;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(0xFFFF0000);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);

        Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas bmpCanvas = new Canvas(bmp);
        bmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Example for 100x100: radius = 49.75, stroke = 9.95, circle radius = floor(49.75 - 19.9)
        // = 29, offset = 27.36.
        float radius = ((float) Math.min(bmpWidth, bmpHeight) - 0.5f) / 2f;
        paint.setStrokeWidth(radius * 0.2f);

        float circleRadius = (float) Math.floor(radius - paint.getStrokeWidth() * 2f);
        bmpCanvas.drawCircle((float) bmpWidth / 2f, (float) bmpHeight / 2f, circleRadius, paint);
        float offset = radius * .55f;
        // The line runs from (27.61, 27.61) to (72.39, 72.39) in the 100x100 example, a diagonal
        // inside the circle.
        bmpCanvas.drawLine(((float) bmpWidth / 2f) - radius + offset, ((float) bmpHeight / 2f) - radius + offset, ((float) bmpWidth) - (((float) bmpWidth / 2f) - radius + offset), ((float) bmpHeight) - (((float) bmpHeight / 2f) - radius + offset), paint);

        if (bmp != null)
            canvas.drawBitmap(bmp, 0f, 0f, strokePaint);

        return mutableBitmap;
    }

    static void placeholder() {

    }

    /**
     * Shortcut ids 50 to 53 have their own icons; any other id gets the add-application icon.
     */
    static int getToolIcon(int shortcutId) {

        switch (shortcutId) {
            case 50:
                return R.drawable.ic_postit;
            case 51:
                return R.drawable.ic_magnifier;
            case 52:
                return R.drawable.ic_clipboard2;
            case 53:
                return R.drawable.ic_scrapbook;
            default:
                return R.drawable.ic_add_application;
        }
    }

    /**
     * Returns 0 for ids without a title, so callers must check before passing the result to
     * getString.
     */
    static int getToolTitle(int shortcutId) {

        switch (shortcutId) {
            case 50:
                return R.string.postIT_name;
            case 51:
                return R.string.magnifier_title;
            case 52:
                return R.string.clipboardManager_name;
            case 53:
                return R.string.scrapbook_title;
        }

        return 0;
    }


    /**
     * Stroke width 0 means no stroke is drawn, so swipeColor does not appear on the view.
     */
    static boolean setViewBackground(@NonNull View v, int color, int swipeColor) {
        return setViewBackgroundColor(v, color, swipeColor, 0, 0, 0);
    }

    /**
     * A 1 dp stroke, solid since dash width and gap are 0.
     */
    static boolean setViewBackgroundWithStroke(@NonNull View v, int color, int strokeColor) {
        return setViewBackgroundColor(v, color, strokeColor, 1, 0, 0);
    }

    // Colors the view background and sets the inverted color on its texts
    static boolean setViewBackgroundColor(@NonNull View v, int color, int strokeColor, int strokeWidth, int dashWidth, int dashGap) {

        // Recolors an existing background in place, or installs a new GradientDrawable if there is
        // none; stateful drawables and other drawable types are left alone and the result is
        // false.
        if (v == null)
            return false;

        Drawable drawable = v.getBackground();
        boolean success = false;

        try {

            if (drawable != null) {

                // Only shape, gradient and color drawables are handled; a BitmapDrawable
                // background, for example, returns false.
                if (drawable instanceof ShapeDrawable) {

                    ShapeDrawable coloredDrawable = (ShapeDrawable) drawable;

                    // Stateful drawables are skipped so their state colors are not replaced by one
                    // flat color.
                    if (!coloredDrawable.isStateful()) {

                        coloredDrawable.getPaint().setColor(color);
                        success = true;
                    }
                } else if (drawable instanceof GradientDrawable) {

                    GradientDrawable coloredDrawable = (GradientDrawable) drawable;

                    if (!coloredDrawable.isStateful()) {

                        coloredDrawable.setColor(color);

                        // -1 means no stroke; as a color it is opaque white (0xFFFFFFFF), which
                        // therefore cannot be used as a stroke color here.
                        if (strokeColor != -1 && strokeWidth > 0) {

                            // strokeWidth is in dp and truncated to pixels: 1 dp at density 2.75
                            // gives 2 px.
                            coloredDrawable.setStroke((int) ((strokeWidth) * realDisplayInfo.metrics.density), strokeColor, dashWidth, dashGap);
                        }

                        success = true;
                    }
                } else if (drawable instanceof ColorDrawable) {

                    ColorDrawable coloredDrawable = (ColorDrawable) drawable;

                    if (!coloredDrawable.isStateful()) {

                        coloredDrawable.setColor(color);
                        success = true;
                    }
                }
            } else {

                // Without a background a gradient drawable is created so the color can still be
                // applied.
                GradientDrawable coloredDrawable = new GradientDrawable();

                coloredDrawable.setColor(color);
                if (strokeColor != -1 && strokeWidth > 0) {

                    coloredDrawable.setStroke((int) ((strokeWidth) * realDisplayInfo.metrics.density), strokeColor, dashWidth, dashGap);
                }
                success = true;
                v.setBackground(coloredDrawable);
            }

        } catch (Exception ignored) {
        }

        if (success) {

            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            // Inverts red, green and blue and keeps alpha: 0xFF336699 becomes 0xFFCC9966; every
            // TextView under v receives it.
            setTextColorRecursive(v, Color.argb(Color.alpha(color), 255 - red, 255 - green, 255 - blue));
            return true;
        }

        return false;
    }

    /**
     * Walks the view tree depth-first and sets the color on each TextView it finds.
     */
    private static void setTextColorRecursive(@Nullable View v, int textColor) {

        if (v == null)
            return;

        if (v instanceof ViewGroup) {
            ViewGroup vv = (ViewGroup) v;

            for (int i = 0; i < vv.getChildCount(); i++) {

                View v_ = vv.getChildAt(i);

                // Each child has its own try so one failing child does not stop the rest.
                try {

                    setTextColorRecursive(v_, textColor);
                } catch (Exception e) {

                    // Do nothing
                }
            }
        } else if (v instanceof TextView) {

            ((TextView) v).setTextColor(textColor);
        }
    }

    /**
     * Converts dp to pixels with the real display density and rounds: 16 at density 3.0 gives 48.
     */
    static int scaleDimen(int val) {

        return scaleValue(val, (realDisplayInfo != null ? realDisplayInfo.metrics.density : 1.0f));
    }

    /**
     * Optionally multiplies by PrefsStore.scaleFactor: 48 at density 2.0 with factor 1.25 gives 96
     * * 1.25 + 0.5 = 120.5, truncated to 120.
     */
    static int scaleWithFactor(int val, boolean factor) {

        return (int) ((realDisplayInfo != null ? val * realDisplayInfo.metrics.density : val) * (factor ? PrefsStore.scaleFactor : 1.0f) + 0.5f);
    }

    /**
     * Deletes media-store rows of the external files table whose data path equals the file's
     * absolute path; true only if at least one row was removed.
     */
    static boolean deleteMediaFile(@NonNull Context context, @NonNull File fileToDelete) {

        try {
            if (context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + "=?", new String[]{fileToDelete.getAbsolutePath()}) > 0)
                return true;
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Adds an images row with the absolute path as title and data and a fixed MIME type, then asks
     * the media scanner to scan the returned URI; true when the insert returned a URI.
     */
    static boolean scanMediaFile(@NonNull Context context, @NonNull File fileToScan) {
        Uri result = null;
        try {
            ContentValues mCV = new ContentValues(3);
            mCV.put(MediaStore.Images.Media.TITLE, fileToScan.getAbsolutePath());
            mCV.put(MediaStore.Images.Media.MIME_TYPE, ResBaseAPI.V("e0k=G3sQU"));
            mCV.put(MediaStore.MediaColumns.DATA, fileToScan.getAbsolutePath());
            result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mCV);

            // The broadcast is sent only for a successful insert.
            if (result != null)
                context.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
        } catch (Exception e) {
            result = null;
        }

        return (result != null);
    }

    /**
     * I/O Memory utilities
     */

    // Reads a stream into a buffer; the leading bytes can be split off into tempMagic
    static final class StreamCopier extends Thread {

        /**
         * Closed by run whenever it gets past the buffer check.
         */
        private final InputStream inputStream;
        /**
         * Size of the read array; the first chunk must hold at least tempMagic.length bytes for
         * the header to be split off.
         */
        private final int chunkSize;

        /**
         * Filled in place with the stream's first bytes; the caller keeps its reference and reads
         * it after the thread ends.
         */
        byte[] tempMagic = null;
        /**
         * Receives the remaining bytes; its position advances with each put, and the caller should
         * read it only after the thread finishes, as ByteBuffer is not thread-safe.
         */
        ByteBuffer tempBuffer = null;

        private boolean hasMagic = false;

        StreamCopier(@NonNull InputStream stream, @NonNull ByteBuffer buffer, int chunkSize, byte[] tempMagic, boolean hasMagic) {
            this.inputStream = stream;
            this.chunkSize = chunkSize;
            this.tempMagic = tempMagic;
            this.tempBuffer = buffer;
            this.hasMagic = hasMagic;
        }

        /**
         * Copies the stream into tempBuffer until the stream ends or the buffer fills; any
         * exception ends the copy quietly, leaving what was written so far.
         */
        @Override
        public final void run() {

            // A null buffer returns at once, before the stream-closing finally is reached.
            if (tempBuffer == null)
                return;

            try {
                byte[] bytes = new byte[chunkSize];
                int bytesRead = 0;
                int sum = 0;

                // With a header array, the first chunk is split: example header length 4, first
                // read 10 bytes, so 4 bytes go to tempMagic and 6 to the buffer.
                if (tempMagic != null && tempMagic.length > 0) {

                    while ((bytesRead = inputStream.read(bytes)) != -1) {

                        // If the first read returns fewer bytes than the header length, sum
                        // becomes non-zero and tempMagic stays unfilled.
                        if (sum == 0 && bytesRead >= tempMagic.length) {

                            if (tempMagic != null)
                                java.lang.System.arraycopy(bytes, sum, tempMagic, 0, tempMagic.length);
                            // bytesRead is reduced so sum below counts only bytes placed in the
                            // buffer.
                            bytesRead -= tempMagic.length;

                            tempBuffer.put(bytes, tempMagic.length, bytesRead);
                        } else if (bytesRead > 0) {

                            // Chunks that fit are stored whole; the first one that does not fit
                            // fills the remaining space and ends the loop, dropping its surplus.
                            if (bytesRead <= tempBuffer.remaining()) {

                                tempBuffer.put(bytes, 0, bytesRead);
                            } else {

                                // A full buffer has nothing remaining, so later chunks are read
                                // and dropped until the stream ends.
                                if (tempBuffer.hasRemaining()) {

                                    tempBuffer.put(bytes, 0, tempBuffer.remaining());
                                    tempBuffer.remaining();

                                    break;
                                }
                            }
                        }

                        sum += bytesRead;
                    }
                } else {

                    // Without a header array, a chunk larger than the space left makes put throw
                    // BufferOverflowException and write nothing, so that whole chunk is lost and
                    // the copy stops.
                    while ((bytesRead = inputStream.read(bytes)) != -1) {

                        if (bytesRead > 0) {

                            tempBuffer.put(bytes, 0, bytesRead);
                        }
                    }
                }
            } catch (ReadOnlyBufferException e) {
            } catch (IndexOutOfBoundsException e) {
            } catch (BufferOverflowException e) {
            } catch (IllegalArgumentException e) {
            } catch (IOException e) {
            } catch (Exception e) {
            } finally {
                // Runs on success and on every caught exception, so the input stream is released
                // either way.
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Checks that the input is an existing file and the output an existing directory, then copies
     * with forceOverwrite true, which deletes the source after a full copy.
     */
    static File copyFileIfValid(@NonNull File inputFile, @NonNull File outputFolder) {

        if (!inputFile.exists() || !outputFolder.exists() || !inputFile.isFile() || !outputFolder.isDirectory()) {

            return null;
        }

        // The source is removed only when every byte was transferred.
        return copyFileToDir(inputFile, outputFolder, true);
    }

    /**
     * Copies sourceFile into outputFolder under the same name; returns the new file when its
     * length matches the source, the source itself when it already lies in that folder, and null
     * on any failure.
     */
    static File copyFileToDir(@NonNull File sourceFile, @NonNull File outputFolder, boolean forceOverwrite) {

        if (!sourceFile.exists() || !outputFolder.exists() || sourceFile.isDirectory() || !outputFolder.isDirectory()) {

            return null;
        }

        if (!sourceFile.isFile())
            return null;

        // Same folder: no copy and no deletion, the source is returned unchanged.
        if (sourceFile.getParentFile().equals(outputFolder))
            return sourceFile;

        // An existing file of that name is truncated and overwritten by FileOutputStream.
        File newFile = new File(outputFolder, sourceFile.getName());
        long size = sourceFile.length();

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        long channelSize = 0;

        try {
            // The output channel is opened first; if opening the input fails, the finally block
            // still closes it.
            outChannel = new java.io.FileOutputStream(newFile).getChannel();
            inChannel = new java.io.FileInputStream(sourceFile).getChannel();

            channelSize = inChannel.size();
            long transferred = 0;
            while (transferred < channelSize) {
                // transferTo can move fewer bytes than asked, so the loop continues from the new
                // offset; a count of 0 or less stops it instead of spinning.
                long count = inChannel.transferTo(transferred, channelSize - transferred, outChannel);
                if (count <= 0)
                    break;
                transferred += count;
            }
            inChannel.close();

            // forceOverwrite here controls deletion of the source, which turns the copy into a
            // move.
            if (forceOverwrite && transferred == channelSize)
                sourceFile.delete();
        } catch (IOException e) {

            return null;
        } finally {

            if (inChannel != null)
                try {
                    inChannel.close();
                } catch (IOException ignored) {
                }

            if (outChannel != null)
                try {
                    outChannel.close();
                } catch (IOException ignored) {
                }
        }

        // Compares against the length taken before copying, so a short copy returns null.
        if (newFile.exists() && newFile.isFile()) {

            if (newFile.length() == size)
                return newFile;
        }

        return null;
    }

    // checkMode > 0 shows a message when the permission is missing; 2 shows it only once
    static boolean checkPermission(@NonNull Context context, @NonNull String permission, int checkMode) {

        // Returns true below API 23, where permissions are granted at install, and for an empty
        // name; otherwise a missing grant returns false, with a toast when checkMode is positive.
        if (Build.VERSION.SDK_INT >= 23 && !permission.isEmpty() && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {

            PermissionEntry entry = null;

            // Looks up the shared entry whose requested flag records earlier messages for this
            // permission.
            if (DisplayUtils.requiredPermissions != null && DisplayUtils.requiredPermissions.length > 0) {

                for (PermissionEntry item : DisplayUtils.requiredPermissions) {

                    if (item.permission.equals(permission)) {

                        entry = item;
                        break;
                    }
                }
            }

            if (checkMode > 0) {

                if (entry != null) {

                    // Mode 2 with an earlier message returns false silently.
                    if (entry.requested && checkMode == 2) {

                        entry.requested = true;
                        return false;
                    }

                    // Marked before the message so that later mode-2 calls stay silent.
                    entry.requested = true;
                }

                // The last dot-separated part is shown: "android.permission.GET_ACCOUNTS" becomes
                // "GET_ACCOUNTS", passed twice as format arguments.
                final String[] permissionName = permission.split("\\.");

                if (permissionName == null)
                    return false;

                if (permissionName.length <= 0)
                    return false;

                backgroundSpenPoller.showToast(context.getString(R.string.general_permissionNotGranted, permissionName[permissionName.length - 1], permissionName[permissionName.length - 1]), Toast.LENGTH_LONG);
            }

            // A missing permission returns false in every mode; mode 0 only skips the message.
            return false;
        }

        return true;
    }

    /**
     * Each call must be paired with one unlockOrientation; osDefault true pins the activity to its
     * current portrait or landscape orientation.
     */
    static void lockOrientation(@NonNull Activity activity, boolean osDefault) {

        synchronized (orientationLock) {

            // The count grows even with osDefault false, which leaves the requested orientation as
            // it is.
            orientationLockCount++;

            // Only plain portrait and landscape are used, so a reverse orientation is pinned to
            // its plain form.
            if (osDefault) {

                if (activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {

                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {

                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        }
    }

    /**
     * Only the unlock that brings the count to zero returns the activity to sensor orientation:
     * after two locks the first unlock leaves it locked.
     */
    static void unlockOrientation(@NonNull Activity activity) {

        synchronized (orientationLock) {

            orientationLockCount--;

            // Extra unlocks reset the count to 0 so a later lock starts a new pair.
            if (orientationLockCount <= 0) {

                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                orientationLockCount = 0;
            }
        }
    }

    /**
     * Parses the text as a URI and loads it through the content resolver.
     */
    static Drawable loadDrawableFromString(@NonNull Context context, @NonNull String iconUri) {

        return loadDrawableFromUri(context, Uri.parse(iconUri));
    }

    /**
     * Loads an icon from an activity and package spec with grayscale allowed.
     */
    static Drawable loadIcon(@NonNull Context context, @NonNull String icon) {

        return loadIconFromSpec(context, icon, true);
    }

    /**
     * Decodes an image file into a 48 dp square drawable; missing paths, directories and
     * undecodable files return null.
     */
    @Nullable
    static Drawable loadDrawableFromFile(@NonNull Context context, @Nullable String icon) {

        if (icon == null || icon.isEmpty())
            return null;

        File iconFile = new File(icon);

        if (!iconFile.exists())
            return null;

        if (!iconFile.isFile())
            return null;

        // decodeFile returns null for undecodable data, and buildRounded passes null through.
        return (buildRounded(context, BitmapFactory.decodeFile(iconFile.getAbsolutePath()), 48));
    }

    /**
     * Throws NameNotFoundException for an unknown package; bitmap icons are returned as they are,
     * vector icons are rasterized on API 21 and later, and below API 21 any icon is returned
     * unchanged.
     */
    static Drawable getAppIcon(@NonNull Context context, String packageName) throws PackageManager.NameNotFoundException {

        if (packageName == null || packageName.isEmpty()) {

            return null;
        }

        Drawable icon = context.getPackageManager().getApplicationIcon(packageName);

        if (icon == null)
            return null;

        // Bitmap icons need no conversion.
        if (icon instanceof BitmapDrawable) {

            return icon;
        } else {

            // On API 21 and later a drawable that is neither bitmap nor vector returns null.
            if (Build.VERSION.SDK_INT > 20) {

                // Rasterize vector icons
                if (icon instanceof VectorDrawable) {

                    Bitmap bm = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bm);
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    icon.draw(canvas);
                    return new BitmapDrawable(context.getResources(), bm);
                }
            } else {

                return icon;
            }
        }

        // Reached only by non-bitmap, non-vector icons on API 21 and later.
        return null;
    }

    // Crops the bitmap to a square and scales it to the given size in dp
    static Drawable buildRounded(@NonNull Context context, @Nullable Bitmap bitmap, int size) {

        // Crops the top-left square and scales it to size dp without the user scale factor:
        // 200x100 becomes 100x100, then 144x144 at density 3 with size 48.
        if (bitmap == null)
            return null;

        // scaleWithFactor with false applies density only, so size is treated as dp.
        int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap squared = Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, 0, 0, min, min), scaleWithFactor(size, false), scaleWithFactor(size, false), true);

        return new BitmapDrawable(context.getResources(), squared);
    }

    /**
     * The drawable must be a BitmapDrawable; any other type makes the cast throw, which
     * loadActivityIcon catches.
     */
    static Drawable resizeIconDrawable(@NonNull Context context, Drawable drawable) {

        if (drawable == null)
            return null;

        // 48 dp matches the size loadDrawableFromFile uses.
        Drawable resized = buildRounded(context, ((BitmapDrawable) drawable).getBitmap(), 48);

        return resized;
    }

    /**
     * Returns null for a null URI, a stream that cannot be opened or data that cannot be decoded;
     * the URI text is passed as the drawable's source name.
     */
    static Drawable loadDrawableFromUri(@NonNull Context context, @Nullable Uri drawableUri) {

        Drawable icon = null;
        InputStream stream = null;

        try {
            // Exceptions are swallowed here; the finally block still closes the stream.
            stream = context.getContentResolver().openInputStream(drawableUri);

            if (stream != null)
                icon = Drawable.createFromStream(stream, drawableUri.toString());
        } catch (Exception e) {
        } finally {

            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        return icon;
    }

    /**
     * The spec must split into exactly two parts, activity name first and package second; any
     * other count, or a package that is not installed, returns null.
     */
    static Drawable loadIconFromSpec(@NonNull Context context, @NonNull String spec, boolean grayscale) {

        String[] uriComponents = spec.split(ResBaseAPI.V("xg3Wi!3"));

        if (uriComponents == null || uriComponents.length != 2)
            return null;

        final String activity = uriComponents[0], packageName = uriComponents[1];

        // Checked first so that loadActivityIcon only sees installed packages.
        if (!isPackageInstalled(context, packageName))
            return null;

        return loadActivityIcon(context, packageName, activity, grayscale);
    }

    /**
     * Finds the activity by exact class name among the package's declared activities, loads its
     * icon, resizes it to 48 dp and, when grayscale is requested and PrefsStore.useCustomIcon is
     * set, desaturates it; any exception returns null.
     */
    static Drawable loadActivityIcon(@NonNull Context context, @NonNull String packageName, @NonNull String activityName, boolean grayscale) {

        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        ActivityInfo[] activities = null;

        try {
            // GET_ACTIVITIES fills packageInfo.activities; without it the array would be null.
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            if (packageInfo != null) {
                activities = packageInfo.activities;

                if (activities != null) {
                    for (ActivityInfo activity : activities) {
                        if (activityName.equals(activity.name)) {

                            // loadIcon falls back to the application icon when the activity
                            // declares none.
                            Drawable icon = activity.loadIcon(pm);

                            icon = resizeIconDrawable(context, icon);

                            // Both conditions must hold; otherwise the resized color icon is
                            // returned.
                            if ((PrefsStore.useCustomIcon) && grayscale) {

                                return applyGrayscale(icon);
                            }

                            return icon;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // Reached when the activity is not found or any step throws.
        return null;
    }

    /**
     * Loads the activity icon with no resizing or color filter.
     */
    static Drawable getActivityIcon(@NonNull ActivityInfo activity, @NonNull PackageManager pm) {

        Drawable icon = null;

        icon = activity.loadIcon(pm);

        return icon;
    }

    /**
     * Sets a saturation matrix on the drawable itself and returns the same object; null passes
     * through.
     */
    static Drawable applyGrayscale(Drawable drawable) {

        if (drawable == null)
            return null;

        ColorMatrix matrix = new ColorMatrix();

        // Saturation 0 gives full gray and 1 leaves colors unchanged; the value comes from
        // PrefsStore.touchThreshold.
        matrix.setSaturation(PrefsStore.touchThreshold);

        ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(matrix);

        // The filter changes the given drawable in place; icons from resizeIconDrawable are new
        // objects each time.
        drawable.setColorFilter(grayscaleFilter);

        return drawable;
    }

    /**
     * Identifies a type from the first bytes of the stream and leaves its position where it was;
     * streams without mark support return null without reading.
     */
    static String guessContentTypeFromStream(@NonNull InputStream stream) throws IOException {

        if (!stream.markSupported())
            return null;

        // Read the leading bytes and restore the stream position

        stream.mark(12);

        // read returns 0 to 255, or -1 at end of stream, so short streams simply fail the
        // comparisons and hex values compare as unsigned bytes; 11 reads stay within the mark
        // limit of 12.
        int b0 = stream.read();
        int b1 = stream.read();
        int b2 = stream.read();
        int b3 = stream.read();
        int b4 = stream.read();
        int b5 = stream.read();
        int b6 = stream.read();
        int b7 = stream.read();
        int b8 = stream.read();
        int b9 = stream.read();
        int b10 = stream.read();

        // Returns the stream to the mark so the caller can read it from the start.
        stream.reset();

        if (b0 == 0xCA && b1 == 0xFE && b2 == 0xBA && b3 == 0xBE) {

            // Java class file
            return "application/java-vm";
        } else if (b0 == 0xAC && b1 == 0xED) {

            // Java serialization stream
            return "application/x-java-serialized-object";
        } else if (b0 == 0x3C) {

            // '<' followed by '!' or by html, body or head in all lower or all upper case counts
            // as HTML; mixed case such as "Html" does not.
            if (b1 == '!'
                    || (b1 == 'h' && b2 == 't' && b3 == 'm' && b4 == 'l')
                    || (b1 == 'b' && b2 == 'o' && b3 == 'd' && b4 == 'y')
                    || (b1 == 'H' && b2 == 'T' && b3 == 'M' && b4 == 'L')
                    || (b1 == 'B' && b2 == 'O' && b3 == 'D' && b4 == 'Y')
                    || (b1 == 'h' && b2 == 'e' && b3 == 'a' && b4 == 'd')
                    || (b1 == 'H' && b2 == 'E' && b3 == 'A' && b4 == 'D')
                    ) {
                return "text/html";
            } else if (b1 == '?' && b2 == 'x' && b3 == 'm' && b4 == 'l'
                    && b5 == 0x20) { // "<?xml "
                return "application/xml";
            }

        } else if (b0 == 0xFE && b1 == 0xFF && b2 == 0x00 && b3 == 0x3C
                && b4 == 0x00 && b5 == 0x3F && b6 == 0x00 && b7 == 0x78) {
            // UTF-16BE BOM (FE FF) + "<?x"
            return "application/xml";
        } else if (b0 == 0xFF && b1 == 0xFE && b2 == 0x3C && b3 == 0x00
                && b4 == 0x3F && b5 == 0x00 && b6 == 0x78 && b7 == 0x00) {
            // UTF-16LE BOM (FF FE) + "<?x"
            return "application/xml";
        } else if (b0 == 'G' && b1 == 'I' && b2 == 'F' && b3 == '8') {

            return "image/gif";
        } else if (b0 == '#' && b1 == 'd' && b2 == 'e' && b3 == 'f') {

            return "image/x-bitmap";
        } else if (b0 == '!' && b1 == ' ' && b2 == 'X' && b3 == 'P'
                && b4 == 'M' && b5 == '2') {

            return "image/x-pixmap";
        } else if (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G'
                && b4 == 0x0D && b5 == 0x0A && b6 == 0x1A && b7 == 0x0A) {

            return "image/png";
        } else if (b0 == 0xFF && b1 == 0xD8 && b2 == 0xFF) {

            // FF D8 FF with E0, or E1 followed by "Exif" and a zero byte at offsets 6 to 10, give
            // image/jpeg; EE gives image/jpg; any other fourth byte falls through to null.
            if (b3 == 0xE0)
                return "image/jpeg";
            else if ((b3 == 0xE1) && (b6 == 'E') && (b7 == 'x')
                    && (b8 == 'i') && (b9 == 'f') && (b10 == 0))
                return "image/jpeg";
            else if (b3 == 0xEE)
                return "image/jpg";
        } else if (b0 == '.' && b1 == 's' && b2 == 'n' && b3 == 'd') {
            return "audio/basic";
        } else if (b0 == 'd' && b1 == 'n' && b2 == 's' && b3 == '.') {
            return "audio/basic";
        } else if (b0 == 'R' && b1 == 'I' && b2 == 'F' && b3 == 'F') {
            // Any RIFF container is reported as audio/x-wav without checking the form type.
            return "audio/x-wav";
        } else {
            return null;
        }

        // Reached when the '<' or JPEG branches match none of their sub-cases.
        return null;
    }

    /**
     * PrefsStore.shortcutCount 4, 5 and 8 select their own backgrounds; every other value uses the
     * default one, which is also the mask buildPopupAnimation loads.
     */
    static int getPopupBackgroundId() {

        int id = 0;

        switch (PrefsStore.shortcutCount) {

            case 4:
                id = R.drawable.popup_gimp_13_90;
                break;
            case 5:
                id = R.drawable.popup_gimp_14_esag;
                break;
            case 8:
                id = R.drawable.popup_gimp_14_round;
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            default:
                id = R.drawable.popup_gimp_18;
                break;
        }

        return id;
    }

    /**
     * Returns {open, close} animation ids with the same mapping from shortcutCount as
     * getPopupBackgroundId.
     */
    static int[] getPopupAnimationIds() {

        int[] id = {0, 0};

        switch (PrefsStore.shortcutCount) {

            case 4:
                id[0] = R.drawable.popup_animation_open_90;
                id[1] = R.drawable.popup_animation_close_90;
                break;
            case 5:
                id[0] = R.drawable.popup_animation_open_esag;
                id[1] = R.drawable.popup_animation_close_esag;
                break;
            case 8:
                id[0] = R.drawable.popup_animation_open_round;
                id[1] = R.drawable.popup_animation_close_round;
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            default:
                id[0] = R.drawable.popup_animation_open;
                id[1] = R.drawable.popup_animation_close;
                break;
        }

        return id;
    }

    /**
     * Schedules the caller's launching intent to start again after delay ms; the activity itself
     * is not finished here.
     */
    static void scheduleRestart(@Nullable Activity callerActivity, long delay) {

        if (callerActivity == null)
            return;

        android.content.Intent mStartActivity = callerActivity.getIntent();
        // The intent is copied so the activity's own intent is not touched; FLAG_CANCEL_CURRENT
        // replaces any earlier pending intent with request code 0.
        PendingIntent mPendingIntent = PendingIntent.getActivity(callerActivity.getBaseContext(), 0, new android.content.Intent(mStartActivity), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) callerActivity.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time, so changing the clock moves the restart, and it does not wake
        // a sleeping device.
        alarmManager.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + delay, mPendingIntent);
    }


    // Adds flag 0x40 to a flags field of the layout params, looked up by reflection
    static void setHiddenFlag(android.view.WindowManager.LayoutParams params) {

        // Looks up the field by name and ORs in 0x40, keeping all other bits; any failure leaves
        // the params unchanged.
        try {
            Field flagsField = params.getClass().getField(ResBaseAPI.V("V1sAPQ%u"));

            // The field value is unboxed as an Integer, so the field must hold an int.
            flagsField.set(params, ((Integer) flagsField.get(params)) | 0x00000040);
        } catch (Exception ignored) {
        }
    }

    /**
     * Whether the device is locked with a PIN, pattern or password; API 23 and later use
     * isDeviceSecure, earlier ones isKeyguardSecure.
     */
    @TargetApi(23)
    static boolean isDeviceSecure(@NonNull Context context) {

        // TargetApi only silences the lint check; this version test is what keeps the call off
        // older devices.
        if (Build.VERSION.SDK_INT >= 23)
            return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();

        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
    }

    /**
     * Multiplies before dividing so integer truncation happens once: 250 and 30 give 75, 7 and 10
     * give 0; value * percent must fit an int.
     */
    static int percentOf(int value, int percent) {

        return value * percent / 100;
    }
}
