package com.dravonex.spencommand;

import android.app.Application;

public class SpenCommandApplication extends Application {
	private static SpenCommandApplication self = null;
	public AppList canvasController = null;
	public TouchState touchState = null;
	
	/**
	 * Static singleton instance of {@link Application} class.
	 */
	public static SpenCommandApplication getInstance() {
		if (self == null) {
			synchronized (SpenCommandApplication.class) {
				if (self == null) {
					// the constructor registers the new object as the instance
					new SpenCommandApplication();
				}
			}
		}
		return self;
	}
	
	/**
	 * Each new object overwrites the static instance, so getInstance returns whichever object was
	 * constructed last.
	 */
	public SpenCommandApplication() {
		self = this;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * reset restores ready to true but keeps the last position.
	 */
	final class TouchState {
		boolean ready = true;
		int lastX = 0;
		int lastY = 0;
		// Set by backgroundSpenPoller: the pen's maximum pressure, its current pressure and
		// whether the poll loop runs.
		volatile int toolType = 0;
		volatile int touchState = 0;
		volatile boolean isRunning = false;
		
		public final void reset() {
			ready = true;
		}
		
		final void setPosition(int x, int y) {
			lastX = x;
			lastY = y;
		}
	}
}
