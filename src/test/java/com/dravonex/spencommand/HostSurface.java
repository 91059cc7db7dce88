package com.dravonex.spencommand;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;

/**
 * The host's part for a SurfaceView under Robolectric (which gives it no surface): the system's
 * surface is a bitmap the view locks and draws into. update() does what the window manager does
 * on a layout pass: a shown SurfaceView gets its surface (surfaceCreated, then surfaceChanged to
 * its size), one no longer shown loses it (surfaceDestroyed). Tests name it in @Config(shadows).
 */
@Implements(SurfaceView.class)
public class HostSurface extends ShadowView {

    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
    }

    /** What the surface of view shows now (null while it has none). */
    public static Bitmap pixels(SurfaceView view) {
        return ((HostSurface) Shadow.extract(view)).holder.bitmap;
    }

    /** Creates, resizes or destroys the surfaces of the SurfaceViews in every window. */
    public static void update() {
        for (View root : new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews()))
            update(root);
        StartChain.idle();
    }

    private static void update(View view) {
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                update(((ViewGroup) view).getChildAt(i));
        if (!(view instanceof SurfaceView))
            return;
        final Holder holder = ((HostSurface) Shadow.extract(view)).holder;
        final boolean shown = view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
        if (shown && (holder.bitmap == null || holder.bitmap.getWidth() != view.getWidth() || holder.bitmap.getHeight() != view.getHeight())) {
            final boolean created = holder.bitmap != null;
            holder.bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.callbacks)) {
                if (!created) callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        } else if (!shown && holder.bitmap != null) {
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.callbacks))
                callback.surfaceDestroyed(holder);
            holder.bitmap = null;
        }
    }

    private static final class Holder implements SurfaceHolder {
        final ArrayList<Callback> callbacks = new ArrayList<>();
        Bitmap bitmap;

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return lockCanvas(null); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Surface getSurface() { return null; }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (bitmap == null) return null;
            final Canvas canvas = new Canvas(bitmap);
            if (dirty != null) canvas.clipRect(dirty);
            return canvas;
        }

        @Override
        public Rect getSurfaceFrame() {
            return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }
}
