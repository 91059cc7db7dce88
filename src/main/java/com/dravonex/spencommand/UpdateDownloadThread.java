/*
 * Downloads the update announced by checkForUpdate on its own thread into the storage base folder,
 * showing progress in notification 3. The file is opened with ACTION_VIEW only when the byte count
 * equals the announced size and hasOwnSignature accepts it. In background mode (showErrors false)
 * each outcome schedules the next check through scheduleUpdateCheck. The size check, the normal
 * path and the IOException or NullPointerException handler each end by clearing updateChecking,
 * which lets checkForUpdate start again.
 */
package com.dravonex.spencommand;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * All inputs are final fields set once by the constructor before start, so run reads them without
 * locking.
 */
final class UpdateDownloadThread extends Thread {

    /**
     * False for background checks, the only mode in which follow-up checks are scheduled; toasts
     * here are shown in both modes.
     */
    final boolean showErrors;
    /**
     * Announced byte count, used both as the progress maximum and to verify the finished download.
     */
    final int size;
    final String url;
    final NotificationManager notificationManager;
    final NotificationCompat.Builder builder;
    /**
     * Used for strings, system services and startActivity; it need not be an Activity, which is
     * why the view intent gets FLAG_ACTIVITY_NEW_TASK.
     */
    final Context context;

    UpdateDownloadThread(int size, boolean showErrors, String url, NotificationCompat.Builder builder, NotificationManager notificationManager, Context context) {

        this.size = size;
        this.showErrors = showErrors;
        this.url = url;
        this.builder = builder;
        this.notificationManager = notificationManager;
        this.context = context;
    }

    @Override
    public void run() {

        // No usable size: background mode retries after 18,000,000 ms, which is 5 hours.
        if (size <= 0) {

            if (!showErrors)
                DisplayUtils.scheduleUpdateCheck(1000 * 60 * 60 * 5);

            DisplayUtils.updateChecking = false;
            return;
        }

        // Removes any earlier download before the new one is written.
        DisplayUtils.deleteUpdateFile();

        FileOutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            URL url_ = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) url_.openConnection();
            connection.setRequestMethod(ResBaseAPI.V("qoO?xfq"));
            connection.setDoOutput(true);
            connection.connect();

            // Empty file and folder names give the storage base folder, created here if missing.
            File file = DisplayUtils.getStorageFile("", "", false, false);

            if (file != null && !file.exists())
                file.mkdirs();

            // Same name that deleteUpdateFile removes; FileOutputStream truncates any existing
            // file.
            file = new File(file, ResBaseAPI.V("v_Ich)62w0"));
            outputStream = new FileOutputStream(file);

            inputStream = connection.getInputStream();

            byte[] buffer = new byte[4096];
            int bufferLength;
            int downloaded = 0;

            // Copies in 4 KB chunks; downloaded is an int, so files must stay under 2 GB.
            while ((bufferLength = inputStream.read(buffer)) != -1) {

                outputStream.write(buffer, 0, bufferLength);
                downloaded += bufferLength;
                // Each chunk updates the same notification id 3 with bytes so far against the
                // announced size.
                builder.setProgress(size, downloaded, false);
                notificationManager.notify(3, builder.build());
            }

            // Both streams close before verification so the file on disk is complete.
            outputStream.close();
            inputStream.close();

            // setProgress(0, 0, false) removes the progress bar from the finished notification.
            builder.setContentText(context.getString(R.string.update_download_completed)).setSmallIcon(android.R.drawable.stat_sys_download_done).setProgress(0, 0, false);
            notificationManager.notify(3, builder.build());
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for PrefsStore.fontSize milliseconds when a vibrator service exists.
            if (v != null)
                v.vibrate(PrefsStore.fontSize);

            // Open the downloaded file only when its size matches the announced one
            // and it is signed with the same certificates as this package
            if (downloaded == size && hasOwnSignature(file)) {

                // Rebuilds the path without creating folders; it names the file just written.
                File file_ = DisplayUtils.getStorageFile(ResBaseAPI.V("v_Ich)62w0"), "", false, false);

                if (file_ != null) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file_), ResBaseAPI.V("wNuNB)gLiRx"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

                // After a successful download a background check waits 172,800,000 ms, 48 hours.
                if (!showErrors)
                    DisplayUtils.scheduleUpdateCheck(1000 * 60 * 60 * 48);
            } else {

                // Size or signature mismatch: background mode retries after 300,000 ms, five
                // minutes, and the file stays on disk until the next deleteUpdateFile.
                if (!showErrors)
                    DisplayUtils.scheduleUpdateCheck(1000 * 60 * 5);

                backgroundSpenPoller.showToast(context.getString(R.string.update_downloaded_corrupted, context.getString(R.string.app_name)), Toast.LENGTH_LONG);
            }

        } catch (IOException | NullPointerException e) {

            // I/O failures and null results both end here with a toast in either mode.
            backgroundSpenPoller.showToast(context.getString(R.string.update_general_error, context.getString(R.string.app_name)), Toast.LENGTH_LONG);

            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ignored) {
            }

            if (!showErrors)
                DisplayUtils.scheduleUpdateCheck(1000 * 60 * 60);

            // The partial file is removed so it is not left behind for the next attempt.
            DisplayUtils.deleteUpdateFile();
        }

        // The check ends with its download
        DisplayUtils.updateChecking = false;
    }

    /**
     * Accepts the archive only if its package name is this app's and its signature set equals this
     * app's; containsAll in both directions ignores order, so own {A} against archive {A, B}
     * fails. Any exception returns false.
     */
    private boolean hasOwnSignature(File file) {

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);

            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName))
                return false;

            PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            if (own == null || own.signatures == null || own.signatures.length == 0)
                return false;

            List<Signature> ownList = Arrays.asList(own.signatures);
            List<Signature> archiveList = Arrays.asList(archive.signatures);

            return ownList.containsAll(archiveList) && archiveList.containsAll(ownList);
        } catch (Exception e) {
            return false;
        }
    }
}
