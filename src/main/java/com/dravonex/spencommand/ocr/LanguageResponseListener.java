/*
 * Parses the server's language list response into LanguageInfo entries, marks the installed ones
 * through LanguageManager.markInstalledLanguages and hands the list to a LanguageListCallback. The
 * JSON must carry a false error flag, a matching version and a comma-separated list. Each rejected
 * stage shows a toast and then calls back with null. A JSONException shows a toast without a
 * callback, and any other exception is dropped silently.
 */
package com.dravonex.spencommand.ocr;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Response;
import com.dravonex.spencommand.R;
import com.dravonex.spencommand.backgroundSpenPoller;
import com.dravonex.spencommand.ocr.LanguageManager.LanguageInfo;
import com.dravonex.spencommand.ocr.LanguageManager.LanguageListCallback;
import com.googlecode.tesseract.android.ResBaseAPI;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class LanguageResponseListener implements Response.Listener {
	
	final Context context;
	final LanguageListCallback callback;
	/**
	 * Always true, as set by the constructor, so every error toast is shown.
	 */
	final boolean showErrors;
	
	LanguageResponseListener(LanguageListCallback callback, Context context) {
		this.callback = callback;
		this.showErrors = true;
		this.context = context;
	}

	@Override
	public void onResponse(Object response) {
		String id, version, list, item;
		
		try {
			id = ResBaseAPI.V("S1zG=Sc9P;");
			// A response that is not a String throws ClassCastException, which the last catch
			// swallows with no callback.
			JSONObject jsonObj = new JSONObject((String)response);
			
			if (jsonObj.getBoolean(ResBaseAPI.V("bMd#JmApt7="))) {
				if (showErrors) backgroundSpenPoller.showToast(context.getString(R.string.general_errorServer), Toast.LENGTH_LONG);
			} else {
				version = jsonObj.getString(ResBaseAPI.V("wuHUS-65H("));
				
				if (version != null && version.equals(ResBaseAPI.V("Osru_;R,d2u"))) {
					list = jsonObj.getString(ResBaseAPI.V("FX9Dxl8h!37"));
					
					if (list != null && !list.isEmpty()) {
						// Each item must contain "-" and the delimiter string D; e.g.
						// "English-eng" + D + "1234" becomes name English, code eng, key
						// "English-eng" and size 1234, while an item that splits into any other
						// number of parts is skipped.
						String[] array = list.split(",");
						
						if (array != null && array.length > 0) {
							ArrayList<LanguageInfo> dataList = new ArrayList<LanguageInfo>(array.length - 1);
							String delim = ResBaseAPI.V("S1zG=Sc9P;");
							String[] localArray, localArray2;
							
							for (int i = 0; i < array.length; i++) {
								item = array[i];
								
								if (item == null || item.isEmpty()) continue;
								if (!item.contains("-")) continue;
								if (!item.contains(id)) continue;
								
								localArray = item.split(delim);
								if (localArray == null) continue;
								if (localArray.length != 2) continue;
								
								localArray2 = localArray[0].split("\\-");
								if (localArray2 == null) continue;
								if (localArray2.length != 2) continue;
								
								// A non-numeric size throws NumberFormatException, which ends in
								// the silent catch with no callback.
								dataList.add(new LanguageInfo(localArray2[0], localArray2[1], localArray[0],
										Integer.valueOf(localArray[1])));
							}
							
							// Success returns here, so only the failure paths reach the null
							// callback below.
							if (dataList.size() > 0 && callback != null) {
								LanguageManager.markInstalledLanguages(dataList);
								callback.onLanguagesParsed(dataList);
								return;
							}
							
							if (showErrors) backgroundSpenPoller.showToast("LanguageList is empty (2)!!", Toast.LENGTH_LONG);
						} else {
							if (showErrors) backgroundSpenPoller.showToast("LanguageList is empty (1)!!", Toast.LENGTH_LONG);
						}
					} else {
						if (showErrors) backgroundSpenPoller.showToast(context.getString(R.string.general_errorParser), Toast.LENGTH_LONG);
					}
				} else {
					if (showErrors) backgroundSpenPoller.showToast("Languages version doesn't match!", Toast.LENGTH_LONG);
				}
			}
			
			if (callback != null) callback.onLanguagesParsed(null);
			
		} catch (JSONException e) {
			if (showErrors) backgroundSpenPoller.showToast(context.getString(R.string.general_error), Toast.LENGTH_LONG);
		} catch (Exception e) {
			// other failures are ignored
		}
	}
}
