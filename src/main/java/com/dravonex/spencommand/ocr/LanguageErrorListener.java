/*
 * Turns a failed Volley request into a long toast whose message matches the error type, falling
 * back to a generic error text.
 */
package com.dravonex.spencommand.ocr;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dravonex.spencommand.R;
import com.dravonex.spencommand.backgroundSpenPoller;

final class LanguageErrorListener implements Response.ErrorListener {
	
	final Context context;
	
	LanguageErrorListener(Context context) {
		this.context = context;
	}
	
	/**
	 * The checks run top down and the first match wins; in Volley, NoConnectionError is a subclass
	 * of NetworkError, so it is tested first, otherwise the connection message would never appear.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		if (error instanceof TimeoutError) {
			backgroundSpenPoller.showToast(context.getString(R.string.general_errorTimeout), Toast.LENGTH_LONG);
		} else if (error instanceof NoConnectionError) {
			backgroundSpenPoller.showToast(context.getString(R.string.general_errorConnection), Toast.LENGTH_LONG);
		} else if (error instanceof AuthFailureError) {
			backgroundSpenPoller.showToast(context.getString(R.string.general_errorAuthentication), Toast.LENGTH_LONG);
		} else if (error instanceof ServerError) {
			backgroundSpenPoller.showToast(context.getString(R.string.general_errorServer), Toast.LENGTH_LONG);
		} else if (error instanceof NetworkError) {
			backgroundSpenPoller.showToast(context.getString(R.string.general_errorNetwork), Toast.LENGTH_LONG);
		} else if (error instanceof ParseError) {
			backgroundSpenPoller.showToast(context.getString(R.string.general_errorParser), Toast.LENGTH_LONG);
		} else {
			// Any other VolleyError subtype, including a plain VolleyError, gets the generic
			// message.
			backgroundSpenPoller.showToast(context.getString(R.string.general_error), Toast.LENGTH_LONG);
		}
	}
}
