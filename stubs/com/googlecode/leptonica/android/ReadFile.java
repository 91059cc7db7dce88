// Stand-in for tess-two's leptonica ReadFile (its natives are built for Android): readBitmap, on
// a leptonica PIX from org.bytedeco:leptonica.
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.leptonica.PIX;
import org.bytedeco.leptonica.global.leptonica;

public final class ReadFile {

	/**
	 * Copies a bitmap's pixels into a new 32 bpp PIX (leptonica words are R, G, B, A from the high
	 * byte down). Returns null for a missing, recycled or empty bitmap.
	 */
	public static Pix readBitmap(Bitmap bmp) {
		if (bmp == null || bmp.isRecycled()) return null;
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		if (width <= 0 || height <= 0) return null;

		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		PIX pix = leptonica.pixCreate(width, height, 32);
		if (pix == null || pix.isNull()) return null;
		int wpl = leptonica.pixGetWpl(pix);
		IntPointer data = leptonica.pixGetData(pix);
		int[] line = new int[wpl];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int argb = pixels[y * width + x];
				line[x] = (argb << 8) | (argb >>> 24);
			}
			data.position((long) y * wpl).put(line, 0, wpl);
		}
		return new Pix(pix.address());
	}
}
