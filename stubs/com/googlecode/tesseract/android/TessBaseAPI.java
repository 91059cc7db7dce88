// Stand-in for tess-two's TessBaseAPI (its natives are built for Android): the members the app
// calls, handing the work on to Tesseract through org.bytedeco:tesseract.
package com.googlecode.tesseract.android;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.leptonica.PIX;
import org.bytedeco.tesseract.ETEXT_DESC;
import org.bytedeco.tesseract.TessProgressFunc;
import org.bytedeco.tesseract.global.tesseract;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * One Tesseract engine. mNativeData is the handle (address) of the native engine that the native*
 * calls take; mRecycled is set once it has been ended.
 */
public class TessBaseAPI {

	/**
	 * Told the recognition progress in percent (0..100) while nativeGetUTF8Text runs.
	 */
	public interface ProgressNotifier {
		void onProgressValues(int percent);
	}

	/** Handles whose engine has been initialized with a language. */
	private static final Set<Long> initializedHandles = Collections.synchronizedSet(new HashSet<Long>());

	public long mNativeData;
	public boolean mRecycled;
	private final ProgressNotifier progressNotifier;

	public TessBaseAPI() {
		this(null);
	}

	public TessBaseAPI(ProgressNotifier progressNotifier) {
		this.progressNotifier = progressNotifier;
		mNativeData = tesseract.TessBaseAPICreate().address();
		mRecycled = false;
	}

	/**
	 * Initializes the engine (tess-two's init): datapath is the folder that holds the "tessdata"
	 * folder with the language files (code.traineddata); language is one code or several joined
	 * by '+'. Returns false when the data path or a language can't be used.
	 */
	public boolean d(String datapath, String language) {
		if (datapath == null || language == null || language.isEmpty()) return false;
		File tessdata = new File(datapath, "tessdata");
		if (!tessdata.isDirectory()) return false;
		if (tesseract.TessBaseAPIInit3(engine(mNativeData), tessdata.getAbsolutePath(), language) != 0) return false;
		initializedHandles.add(mNativeData);
		return true;
	}

	/**
	 * With debug off, Tesseract's messages are dropped; with it on, they go to stderr.
	 */
	public void nativeSetDebug(long nativeData, boolean debug) {
		tesseract.TessBaseAPISetVariable(engine(nativeData), "debug_file", debug ? "" : "/dev/null");
	}

	public void nativeSetPageSegMode(long nativeData, int mode) {
		tesseract.TessBaseAPISetPageSegMode(engine(nativeData), mode);
	}

	/**
	 * Hands the image to the engine, which keeps its own reference: the Pix may be destroyed after.
	 */
	public void nativeSetImagePix(long nativeData, long nativePix) {
		tesseract.TessBaseAPISetImage2(engine(nativeData), new PIX(new NativeHandle(nativePix)));
	}

	/**
	 * Recognizes the image set and returns its text, or null when the engine has no language or
	 * no image, or recognition fails.
	 */
	public String nativeGetUTF8Text(long nativeData) {
		if (!initializedHandles.contains(nativeData)) return null;
		org.bytedeco.tesseract.TessBaseAPI engine = engine(nativeData);

		if (progressNotifier != null) {
			ETEXT_DESC monitor = tesseract.TessMonitorCreate();
			TessProgressFunc progressFunc = new TessProgressFunc() {
				@Override
				public boolean call(ETEXT_DESC m, int left, int right, int top, int bottom) {
					progressNotifier.onProgressValues(tesseract.TessMonitorGetProgress(m));
					return true;
				}
			};
			tesseract.TessMonitorSetProgressFunc(monitor, progressFunc);
			int result = tesseract.TessBaseAPIRecognize(engine, monitor);
			tesseract.TessMonitorDelete(monitor);
			progressFunc.close();
			if (result != 0) return null;
			progressNotifier.onProgressValues(100);
		}

		BytePointer text = tesseract.TessBaseAPIGetUTF8Text(engine);
		if (text == null || text.isNull()) return null;
		String result = text.getString(java.nio.charset.StandardCharsets.UTF_8);
		tesseract.TessDeleteText(text);
		return result;
	}

	/**
	 * Ends the engine and frees it; the handle is no longer valid.
	 */
	public void nativeEnd(long nativeData) {
		org.bytedeco.tesseract.TessBaseAPI engine = engine(nativeData);
		initializedHandles.remove(nativeData);
		tesseract.TessBaseAPIEnd(engine);
		tesseract.TessBaseAPIDelete(engine);
	}

	private static org.bytedeco.tesseract.TessBaseAPI engine(long nativeData) {
		if (nativeData == 0) throw new IllegalStateException("No native engine");
		return new org.bytedeco.tesseract.TessBaseAPI(new NativeHandle(nativeData));
	}

	/** A pointer to the native object at a handle's address. */
	private static final class NativeHandle extends Pointer {
		NativeHandle(long address) {
			this.address = address;
		}
	}
}
