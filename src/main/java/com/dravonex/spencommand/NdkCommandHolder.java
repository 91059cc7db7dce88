/*
 * Keeps one NdkHandle, preparing it when set and stopping it on release or on execute if it has
 * started.
 */
package com.dravonex.spencommand;

final class NdkCommandHolder {
	private NDKClass.NdkHandle handle;
	
	final void setHandle(NDKClass.NdkHandle handle) {
		if (handle == null)
			return;
		this.handle = handle;
		handle.prepare();
	}
	
	final boolean hasHandle() {
		return (handle != null);
	}
	
	final void release() {
		if (handle != null) {
			handle.stop();
			handle = null;
		}
	}
	
	final int execute() {
		if (handle == null)
			return -1;
		if (handle.started == false)
			return 0;
		else {
			return handle.stop();
		}
	}
}
