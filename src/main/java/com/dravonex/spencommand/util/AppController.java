/*
 * Keeps the running application and its context in static fields set in onCreate, so other code
 * can reach them without a Context of its own. It also creates one shared Volley request queue on
 * first use and adds requests to it under a common tag.
 */
package com.dravonex.spencommand.util;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class AppController extends Application {

    private RequestQueue mRequestQueue;

	private static AppController mInstance;
    private static Context context;

    public static final String TAG = "AppController";

    @Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
        AppController.context = getApplicationContext();
	}

    public static Context getAppContext() {
        return AppController.context;
    }

	public static synchronized AppController getInstance() {
		return mInstance;
	}

    public <T> void addToRequestQueue(Request<T> req) {
        // Giving every request the same tag lets all queued requests be cancelled together through
        // the queue's tag-based cancel.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built from the application context, so the queue is not tied to any activity's
            // lifetime.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

}
