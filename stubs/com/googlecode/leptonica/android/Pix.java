// Stand-in for tess-two's leptonica Pix (its natives are built for Android): the members the app
// calls, on a leptonica PIX from org.bytedeco:leptonica.
package com.googlecode.leptonica.android;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.leptonica.PIX;
import org.bytedeco.leptonica.global.leptonica;

/**
 * An image held by leptonica. mNativePix is the handle (address) of the native PIX; mRecycled is
 * set once it has been destroyed.
 */
public class Pix {

	public final long mNativePix;
	public boolean mRecycled;

	Pix(long nativePix) {
		mNativePix = nativePix;
		mRecycled = false;
	}

	/**
	 * Drops this reference to the native PIX; leptonica frees it when no one else holds it.
	 */
	public static void nativeDestroy(long nativePix) {
		leptonica.pixDestroy(new PIX(new NativeHandle(nativePix)));
	}

	/** A pointer to the native object at a handle's address. */
	private static final class NativeHandle extends Pointer {
		NativeHandle(long address) {
			this.address = address;
		}
	}
}
