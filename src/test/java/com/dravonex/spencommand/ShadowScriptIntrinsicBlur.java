package com.dravonex.spencommand;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's RenderScript blur intrinsic (Robolectric's RenderScript runs no kernels): a Gaussian
 * of the given radius from the input allocation's bitmap into the output allocation's bitmap.
 * Tests that show a blurred image name it in @Config(shadows = ...).
 */
@Implements(ScriptIntrinsicBlur.class)
public class ShadowScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    @Implementation
    protected void setRadius(float radius) {
        if (radius <= 0 || radius > 25) throw new RSIllegalArgumentException("Radius out of range (0 < r <= 25).");
        this.radius = radius;
    }

    @Implementation
    protected void setInput(Allocation ain) {
        input = ain;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        final Bitmap in = ReflectionHelpers.getField(input, "mBitmap");
        final Bitmap out = ReflectionHelpers.getField(aout, "mBitmap");
        final int w = in.getWidth(), h = in.getHeight(), r = (int) Math.ceil(radius);
        final float sigma = 0.4f * radius + 0.6f;
        final float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) sum += kernel[i + r] = (float) Math.exp(-i * i / (2 * sigma * sigma));
        for (int i = 0; i < kernel.length; i++) kernel[i] /= sum;
        int[] pixels = new int[w * h];
        in.getPixels(pixels, 0, w, 0, 0, w, h);
        pixels = pass(pass(pixels, w, h, kernel, r, 1, 0), w, h, kernel, r, 0, 1);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static int[] pass(int[] src, int w, int h, float[] kernel, int r, int dx, int dy) {
        final int[] dst = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final float[] c = new float[4];
                for (int i = -r; i <= r; i++) {
                    final int sx = Math.min(w - 1, Math.max(0, x + i * dx)), sy = Math.min(h - 1, Math.max(0, y + i * dy));
                    final int p = src[sy * w + sx];
                    for (int k = 0; k < 4; k++) c[k] += kernel[i + r] * ((p >>> (24 - 8 * k)) & 0xff);
                }
                dst[y * w + x] = Math.round(c[0]) << 24 | Math.round(c[1]) << 16 | Math.round(c[2]) << 8 | Math.round(c[3]);
            }
        }
        return dst;
    }
}
