/*
 * Downloads an OCR language archive on its own thread and shows byte progress in notification 4.
 * When the received byte count equals the expected size, it unpacks the archive into the language
 * folder through LanguageManager.extractZipArchive. A successful install rescans languages into
 * PrefsStore.appPathId, clears PreferenceOCRLanguage.downloadingLanguage and sends a broadcast
 * scoped to the app's package. Network or file errors and size mismatches end in a toast, and a
 * failed extraction ends in an error notification. The temporary archive is removed through
 * LanguageManager.deleteTempDownload before the download starts and again after it ends.
 */
package com.dravonex.spencommand.ocr;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dravonex.spencommand.PrefsStore;
import com.dravonex.spencommand.R;
import com.dravonex.spencommand.DisplayUtils;
import com.dravonex.spencommand.backgroundSpenPoller;
import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Every stage updates the same notification, id 4, through the given builder, so each new title
 * and icon replaces the previous one.
 */
final class LanguageDownloadThread extends Thread {
	
	/**
	 * Expected archive size in bytes; it scales the progress bar and must equal the received count
	 * before installation starts.
	 */
	final int totalBytes;
	final String languageFile;
	final NotificationCompat.Builder builder;
	final NotificationManager notificationManager;
	final Context context;
	final String languageName;
	
	LanguageDownloadThread(int totalBytes, String languageFile, NotificationCompat.Builder builder,
			NotificationManager notificationManager, Context context, String languageName) {
		this.totalBytes = totalBytes;
		this.languageFile = languageFile;
		this.builder = builder;
		this.notificationManager = notificationManager;
		this.context = context;
		this.languageName = languageName;
	}
	
	@Override
	public void run() {
		// A non-positive size returns at once, before any file, notification or
		// PreferenceOCRLanguage.downloadingLanguage is touched.
		if (totalBytes <= 0) return;
		int totalDownloadedBytes = 0;
		
		//delete temporal file if exists
		LanguageManager.deleteTempDownload();
		FileOutputStream fileOutput = null;
		InputStream inputStream = null;
		// This is the same name that LanguageManager.deleteTempDownload passes to
		// DisplayUtils.getStorageFile.
		String fileName = ResBaseAPI.V("vz#0CUVWXh:");
		
		try {
			// The spencommand.ocr.url system property can override the base address; two fixed
			// parts and then the language file name are appended to it.
			URL url = new URL(System.getProperty("spencommand.ocr.url", ResBaseAPI.V("vf20eVdg1AP")) + ResBaseAPI.V("IB0QHX(h8") + ResBaseAPI.V("4C9RDx?LQ") + languageFile); 
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(ResBaseAPI.V("3tk!8cW"));
            urlConnection.setDoOutput(false);
            urlConnection.connect();
            
            //save file to storage
            File file = DisplayUtils.getStorageFile("", "", false, false);
            // A missing folder is created; a null folder throws IOException below, so the catch
            // block shows the error toast.
            if (file != null && !file.exists()) file.mkdirs();
	            
			if (file == null) throw new IOException();
            File outputFile = new File(file, fileName);
            fileOutput = new FileOutputStream(outputFile);

            inputStream = urlConnection.getInputStream();

            byte[] buffer = new byte[4096];
            int bufferLength = 0;

            // Each chunk of up to 4096 bytes is written, then the running total redraws the bar;
            // e.g. with totalBytes 10000, two full reads show 8192 of 10000.
            while ((bufferLength = inputStream.read(buffer)) != -1) {
            	fileOutput.write(buffer, 0, bufferLength);
            	
            	totalDownloadedBytes += bufferLength;
                builder.setProgress(totalBytes, totalDownloadedBytes, false);
                notificationManager.notify(4, builder.build());
            }
            
            // The streams are closed before extraction so the archive on disk is complete when it
            // is read.
            fileOutput.close();
            inputStream.close();
            
            builder.setContentTitle(context.getString(R.string.ocr_languageFileDownloaded))
            .setContentText(context.getString(R.string.update_download_completed))
            .setSmallIcon(android.R.drawable.stat_sys_download_done).setProgress(0, 0, false);
			notificationManager.notify(4, builder.build());
			
			Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for PrefsStore.fontSize milliseconds once the stream ends, whether or not
			// the size matches.
			if (vibrator != null) vibrator.vibrate(PrefsStore.fontSize);
            
            //installation
            if (totalDownloadedBytes == totalBytes) {
            	builder.setContentTitle(context.getString(R.string.ocr_languageInstalling))
                .setContentText(context.getString(R.string.general_waiting))
                .setSmallIcon(android.R.drawable.stat_sys_download_done);
    			notificationManager.notify(4, builder.build());
            	
            	if (LanguageManager.extractZipArchive(file.getAbsolutePath(), fileName)) {
            		builder.setContentTitle(context.getString(R.string.ocr_languageInstalled))
                    .setContentText(context.getString(R.string.ocr_languageFileInstalled, languageName))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done);
        			notificationManager.notify(4, builder.build());
        			
        			// Rescans so that PrefsStore.appPathId includes the new language before the
        			// broadcast goes out.
        			LanguageManager.scanInstalledLanguages(PrefsStore.ocrDirPath);
        			
        			// Only the success notification is removed, five seconds later; the error
        			// notification stays visible.
        			backgroundSpenPoller.postDelayed(new Runnable() {
						@Override
						public void run() {
							notificationManager.cancel(4);
						}
        				
        			}, 5000);//delay 5 seconds
            	} else {
            		builder.setContentTitle(context.getString(R.string.ocr_languageInstallationError))
                    .setContentText(context.getString(R.string.ocr_languageFileInstallationError, languageName))
                    .setSmallIcon(android.R.drawable.ic_dialog_alert);
        			notificationManager.notify(4, builder.build());
            	}
            	
            	// Cleared before the broadcast so that receivers see no download in progress.
            	PreferenceOCRLanguage.downloadingLanguage = null;
            	
            	Intent i = new Intent(context.getApplicationContext().getPackageName() +
            			ResBaseAPI.V("H3FspsW5oA"));
    			// setPackage limits delivery to receivers in this app's own package.
    			i.setPackage(context.getApplicationContext().getPackageName());
    			context.getApplicationContext().sendBroadcast(i);
            } else {
            	backgroundSpenPoller.showToast(context.getString(R.string.ocr_languageFileInstallationError, languageName), Toast.LENGTH_LONG);
            }
		} catch (IOException e) {
			// An IOException from connecting, reading or writing lands here; any stream the
			// failure left open is closed, and errors while closing are ignored.
			backgroundSpenPoller.showToast(context.getString(R.string.ocr_languageInstallationError), Toast.LENGTH_LONG);
			
			try {
				if (fileOutput != null) fileOutput.close();
				if (inputStream != null) inputStream.close();
			} catch (IOException e2) {
				// closing failures are ignored
			}
		}
		
		// a failed download frees the lock too
		PreferenceOCRLanguage.downloadingLanguage = null;
		//delete temporal file if exists
		LanguageManager.deleteTempDownload();
	}
}
