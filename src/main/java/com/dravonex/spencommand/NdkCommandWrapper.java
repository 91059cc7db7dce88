/*
 * Wraps one NdkHandle that executeCommand starts and finish stops, with a bit mask of tokens
 * recording which callers still hold it open. Each successful executeCommand ORs its token into
 * the mask. finish removes its token and returns -2 without stopping while other tokens remain.
 */
package com.dravonex.spencommand;

/**
 * Wrapper around NdkHandle to manage operation of NDK calls
 */
final class NdkCommandWrapper {
	private NDKClass.NdkHandle handle = null;
	private int flags = 0;
	boolean modified = false;

	final int executeCommand(boolean addToUndo, boolean doWork, boolean clearRedo, int token) {
		int result = 0;
		if (handle == null)
			return -1;
		// Only an unstarted handle is started; a running one leaves result 0, so its token is
		// still recorded.
		if (handle.started == false)
			result = handle.start(addToUndo, doWork, false, clearRedo);
		if (result == 0) {
			flags |= token;
			this.modified = doWork;
		}
		return result;
	}

	final void setHandle(NDKClass.NdkHandle handle) {
		if (handle == null)
			return;
		this.handle = handle;
		handle.prepare();
	}

	final int finish(int token) {
		if (handle == null)
			return -1;
		if (handle.started == false) {
			flags = 0;
			return 0;
		} else {
			boolean tokenDiffUnset = true;
			if (token == -1)
				tokenDiffUnset = true;
			else if ((flags & token) == token) {
				flags -= token;
				tokenDiffUnset = (flags == 0) ? true : false;
			} else
				tokenDiffUnset = true;
			// Another token remains, so the handle keeps running; e.g. flags 3 with finish(1)
			// leaves 2 and returns -2.
			if (tokenDiffUnset == false)
				return -2;
			else {
				int result = handle.stop();
				this.modified = (result != 0) ? true : false;
				flags = 0;
				return result;
			}
		}
	}

	final boolean hasHandle() {
		return (handle != null);
	}

	final boolean isRunning() {
		return hasHandle() && handle.started;
	}

	final String getHandleName() {
		return handle.name;
	}

	final int getHandleId() {
		return handle.id;
	}

	public final void release() {
		if (handle != null) {
			handle.stop();
			handle = null;
		}
	}

	final boolean isModified() {
		return modified;
	}

	final int queryValue() {
		return handle.poll(250);
	}

	final void setFlagDirty() {
		flags |= 2;
	}
}
