/*
 * Manages the OCR languages stored on the device and runs text recognition. scanInstalledLanguages
 * turns the files in the language folder into a '+'-joined code list in PrefsStore.appPathId,
 * which cleanOcrDirectory, markInstalledLanguages and recognizeText then read. extractZipArchive
 * and deleteTempDownload serve the download thread. recognizeText drives the Tesseract and
 * Leptonica native API directly and frees each native object once. PrefsStore.appPathId reflects
 * the folder only after a scan, so a scan must come before the methods that read it.
 */
package com.dravonex.spencommand.ocr;

import android.graphics.Bitmap;

import com.dravonex.spencommand.PrefsStore;
import com.dravonex.spencommand.DisplayUtils;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.tesseract.android.ResBaseAPI;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class LanguageManager {

	/**
	 * Set by the first recognizeText call that sees a non-empty language list and never reset, so
	 * later calls skip that check.
	 */
	private static boolean ocrReady = false;
	
	/**
	 * Builds PrefsStore.appPathId from the language folder, creating the folder if it is missing;
	 * e.g. files eng.X and deu.X, with X matching the extension string case-insensitively, give
	 * "eng+deu" in listFiles order, and no matching file gives null.
	 */
	public static void scanInstalledLanguages (String ocrDirPath) {
		File languageDir = new File(ocrDirPath, ResBaseAPI.V("AVYz!dV1xl"));
		if (!languageDir.exists()) languageDir.mkdirs();
		
		List<String> langList = new ArrayList<String>();
		String[] filePartArray;
		File[] files = languageDir.listFiles();
		
		String extension = ResBaseAPI.V("=KtOs6qjWF");
		String copy = "";
		
		if (files != null) {
			for (File file : files) {
				// split into base name and last extension
				filePartArray = file.getName().split("\\.(?=[^\\.]+$)");
				
				if (filePartArray != null && filePartArray.length == 2) {
					if (filePartArray[1].equalsIgnoreCase(extension)) {
						langList.add(filePartArray[0]);
					}
				}
			}
		}
		
		Iterator<String> it = langList.iterator();
        while (it.hasNext()) {
            copy += it.next() + "+";
        }
		
        if (!copy.isEmpty()) {
        	// Every code is followed by '+', so the last character is cut to drop the trailing
        	// separator.
        	PrefsStore.appPathId = (copy.charAt(copy.length() - 1) == '+' ? copy.substring(0, copy.length() - 1) : copy);
         } else {
        	PrefsStore.appPathId = null;
        }
	}
	
	/**
	 * Takes ocrDirPath as the folder of the OCR data: creates its language folder if needed and
	 * rebuilds PrefsStore.appPathId from the languages found there.
	 */
	public static void setDataPath(String ocrDirPath) {
		if (ocrDirPath == null || ocrDirPath.isEmpty()) return;
		scanInstalledLanguages(ocrDirPath);
	}
	
	/**
	 * Deletes the files in the language folder of ocrDirPath that belong to no language in
	 * PrefsStore.appPathId (a file belongs to a code when its name starts with the code plus ".").
	 */
	public static void cleanOcrDirectory(String ocrDirPath) {
		File languageDir = new File(ocrDirPath, ResBaseAPI.V("AVYz!dV1xl"));
		File[] files = languageDir.listFiles();
		if (files == null) return;
		
		// A null or empty list leaves codes empty, so every file in the folder is deleted.
		String[] codes = (PrefsStore.appPathId != null && !PrefsStore.appPathId.isEmpty()) ? PrefsStore.appPathId.split("\\+") : new String[0];
		for (File file : files) {
			// Subfolders are kept.
			if (!file.isFile()) continue;
			boolean installed = false;
			for (String code : codes) {
				// Matching the code plus "." keeps "eng.X" for code eng but not "engx.X".
				if (file.getName().startsWith(code + ".")) {
					installed = true;
					break;
				}
			}
			if (!installed) file.delete();
		}
	}
	
	/**
	 * Returns the trimmed recognized text, or null when no language is installed or any step
	 * throws; the bitmap is recycled afterwards only when recycleBitmap is set.
	 */
	public static String recognizeText(TessBaseAPI.ProgressNotifier progressNotifier, Bitmap bitmap, boolean recycleBitmap) {
		String result = null;
		TessBaseAPI baseApi = null;
		
		try {
			boolean match = true;
			if (!ocrReady) {
				// A null appPathId throws here; the exception is caught below and null is
				// returned.
				if (PrefsStore.appPathId.isEmpty()) {
					match = false;
				} else {
					ocrReady = true;
				}
			}
			
			if (match) {
				if (progressNotifier != null) {
					baseApi = new TessBaseAPI(progressNotifier);
				} else {
					baseApi = new TessBaseAPI();
				}
				
				// native calls are refused once the API or the image has been released
				if (baseApi.mRecycled) throw new IllegalStateException();
				baseApi.nativeSetDebug(baseApi.mNativeData, false);
				baseApi.d(PrefsStore.ocrDirPath, PrefsStore.appPathId);
				if (baseApi.mRecycled) throw new IllegalStateException();
				baseApi.nativeSetPageSegMode(baseApi.mNativeData, 3);
				if (baseApi.mRecycled) throw new IllegalStateException();
				
				Pix pix = ReadFile.readBitmap(bitmap);
				if (pix == null) throw new RuntimeException("Failed to read bitmap");
				
				long nativeData = baseApi.mNativeData;
				if (pix.mRecycled) throw new IllegalStateException();
				baseApi.nativeSetImagePix(nativeData, pix.mNativePix);
				
				// The Pix is freed right after it is handed to the API and flagged as recycled, so
				// it is never destroyed twice.
				if (!pix.mRecycled) {
					Pix.nativeDestroy(pix.mNativePix);
					pix.mRecycled = true;
				}
				
				if (baseApi.mRecycled) throw new IllegalStateException();
				String text = baseApi.nativeGetUTF8Text(baseApi.mNativeData);
				String trimmed = text != null ? text.trim() : null;
				
				// The API is ended as soon as the text is read and then flagged, so the finally
				// block does not end it again.
				if (!baseApi.mRecycled) {
					baseApi.nativeEnd(baseApi.mNativeData);
					baseApi.mRecycled = true;
				}
				
				result = trimmed;
			}
		} catch (Exception e) {
			// recognition failed, null is returned
		} finally {
			// Ends the native API when an exception skipped the normal end above.
			if (baseApi != null && !baseApi.mRecycled) {
				baseApi.nativeEnd(baseApi.mNativeData);
				baseApi.mRecycled = true;
			}
			// This runs on every path, so a bitmap the caller asked to recycle is released even
			// when recognition fails.
			if (recycleBitmap) bitmap.recycle();
			System.gc();
		}
		
		return result;
	}
	
	/**
	 * Unpacks dir/fileName into a language folder under dir and returns true once all entries are
	 * written; it returns false without creating anything when that folder is missing or is not a
	 * directory.
	 */
	static boolean extractZipArchive(String dir, String fileName) {
		File f = new File(dir + ResBaseAPI.V("NOMBp6Qf?fPr") + ResBaseAPI.V("HpsqgOFl:") + "/" + ResBaseAPI.V("AVYz!dV1xl"));
		boolean result = false;
		ZipInputStream zin = null;
		FileOutputStream fout = null;
		
		if (f.exists()) {
			if (!f.isDirectory()) return false;
			
			try {
				FileInputStream fin = new FileInputStream(dir + "/" + fileName);
		        zin = new ZipInputStream(new BufferedInputStream(fin));
		        ZipEntry ze = null;
		        byte[] buffer = new byte[1024];
		        int count;
		        String fn;
		        
		        while ((ze = zin.getNextEntry()) != null) {
		        	fn = ze.getName();
		            
		            // Directory entries are skipped; e.g. an entry named ../a resolves outside f
		            // and is passed over, and the separator appended in the check also stops a
		            // sibling folder that shares f's name as a prefix.
		            if (!ze.isDirectory()) {
		            	// skip entries that would be written outside the target directory
		            	if (!new File(f, fn).getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator)) continue;
		            	
		                // Entries are written under the target path as named; an entry in a
		                // subfolder needs that subfolder to exist, otherwise the write throws and
		                // false is returned.
		                fout = new FileOutputStream(f.getAbsolutePath() + "/" + fn);

			            while ((count = zin.read(buffer)) != -1) {
			                fout.write(buffer, 0, count);
			            }
			            
			            fout.close();
			            zin.closeEntry();
		            }
		         }
		         
		        zin.close();
		        result = true;
			} catch (IOException e) {
				// extraction failed, false is returned
			} finally {
				// Closes the streams left open when an IOException stopped extraction.
				try { if (fout != null) fout.close(); } catch (IOException e) { }
				try { if (zin != null) zin.close(); } catch (IOException e) { }
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true only when the temporary archive existed and was deleted.
	 */
	public static boolean deleteTempDownload() {
		File f = DisplayUtils.getStorageFile(ResBaseAPI.V("vz#0CUVWXh:"), "", false, false);
		if (f != null && f.exists()) return f.delete();
		return false;
	}
	
	/**
	 * Marks each entry whose code appears in PrefsStore.appPathId as STATUS_INSTALLED; a
	 * non-matching entry becomes STATUS_AVAILABLE only while its status is 0, so an installed mark
	 * from an earlier code is kept. E.g. "eng+deu" with entries eng and fra marks eng as installed
	 * and leaves fra as it was. A null or empty list changes nothing.
	 */
	public static void markInstalledLanguages(ArrayList<LanguageInfo> languageInfoArray) {
		if (PrefsStore.appPathId != null) {
			if (PrefsStore.appPathId.isEmpty()) return;
			
			String[] array = PrefsStore.appPathId.split("\\+");
			if (array == null || array.length <= 0) return;
			
			for (String code : array) {
				for (LanguageInfo info : languageInfoArray) {
					int status;
					
					if (info.code.equals(code)) {
						status = LanguageInfo.STATUS_INSTALLED;
					} else {
						if (info.status != 0) continue;
						status = LanguageInfo.STATUS_AVAILABLE;
					}
					
					info.status = status;
				}
			}
		}
	}
	
	/**
	 * One item of the language list: display name, code, the raw "name-code" key and the parsed
	 * size; each new item starts as STATUS_AVAILABLE.
	 */
	static final class LanguageInfo {
		
		public static final int STATUS_AVAILABLE = 1;
		public static final int STATUS_INSTALLED = 2;
		
		String name = null;
		String code = null;
		String key = null;
		int size = -1;
		int status = -1;
		
		LanguageInfo(String name, String code, String key, int size) {
			this.name = name;
			this.code = code;
			this.key = key;
			this.size = size;
			this.status = STATUS_AVAILABLE;
		}
	}
	
	/**
	 * Receives the parsed list, or null when the response held no usable list.
	 */
	interface LanguageListCallback {
		public void onLanguagesParsed(ArrayList<LanguageInfo> data);
	}
}
