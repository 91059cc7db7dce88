/*
 * Holds two listener interfaces, each called back with one boolean.
 */
package com.dravonex.spencommand;

final class Callbacks {
	interface OnResultListener {
		public void onResult(boolean value);
	}
	
	interface OnDrawFinishedListener {
		public void onDrawFinished(boolean value);
	}
}
