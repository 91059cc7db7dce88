/*
 * Runs a bound service that keeps at most one full-screen cursor overlay and lets clients drive it
 * through an AIDL binder. Each setter call stores its value in a field of the service and also
 * passes it to the view when one is attached. The stored values are applied again whenever a new
 * overlay is created. Attach, detach and delayed-hide requests go as messages 31, 32 and 29 to a
 * Handler built in onCreate, so the view is added and removed on that handler's thread rather than
 * on the caller's thread. The binder's show and hide methods do nothing before onCreate has
 * created that handler.
 */
package com.dravonex.spencommand.cursorProc;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.WindowManager;

public class CursorRemoteService extends Service {


    /**
     * Null whenever no overlay is attached. Binder methods copy it into a local before using it
     * because the handler thread may set it to null between the check and the use.
     */
    private CursorView cursorView = null;
    private Handler mHandler = null;

    /**
     * Cached settings that outlive the view; case 31 applies all of them to each newly created
     * overlay.
     */
    private int color = Color.rgb(255, 255, 255);
    private boolean showCursorDetails = false;
    private String imagePath = null;
    private float dimension = 2.5f;
    private boolean showDistance = false;
    /**
     * Holds the raw per-mille offset passed to setOffset, not pixels; CursorView converts it using
     * the image size.
     */
    private final Point origin = new Point(0, 0);
    private float imageScale = 1f;
    private int imageTransparency = 255;


    /*
        Private inner class to implement the Handler event listener
     */
    private final class CallbackHandler implements Handler.Callback {

        @Override
        public final boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Creates a view only when none exists, so repeated attach requests never
                // stack overlays.
                case 31:
                    // Attach the cursor overlay and apply the stored settings
                    if (cursorView == null) {
                        cursorView = new CursorView(CursorRemoteService.this);
                        // The window fills the screen and is not touchable or focusable, so input
                        // goes to whatever lies beneath it; TRANSLUCENT lets areas left undrawn
                        // stay see-through.
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                        params.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
                        params.setTitle("Cursor");
                        ((WindowManager) getSystemService(Service.WINDOW_SERVICE)).addView(cursorView, params);
                        // setImage must come before setImageOffsetRatio and setImageScale, because
                        // both return early when no custom image is loaded.
                        cursorView.setColor(color);
                        cursorView.setDimension(dimension);
                        cursorView.setImage(imagePath);
                        cursorView.setImageOffsetRatio(origin.x, origin.y);
                        cursorView.setImageScale(imageScale);
                        cursorView.setImageTransparency(imageTransparency);
                        cursorView.setShowCursorDetails(showCursorDetails);
                        cursorView.setShowDistance(showDistance);
                    }
                    break;
                case 32:
                    // Detach the cursor overlay
                    removeCursorView();
                    break;
                // Posted 200 ms after setVisible hides the cursor; it hides the view and redraws
                // it again.
                case 29:
                    // Delayed hide of the cursor
                    if (cursorView != null) {
                        cursorView.setVisible(false);
                        cursorView.postInvalidate();
                    }
                    break;
            }
            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final CursorAidl.Stub binder = new CursorAidl.Stub() {
        // Set true when a show request is queued and false when a hide request is queued;
        // isShowDistance reports this value.
        boolean paused = false;

        @Override
        public final boolean isInside(int x, int y) {
            CursorView view = cursorView;
            if (view == null) return true;
            view.cursorX = x;
            view.cursorY = y;
            if (!(0 == x && 0 == y) && !view.getShowCursor()) {
                setVisible(true);
            }
            return true;
        }

        @Override
        public final boolean isOverlapping(int distance, int maxDistance) {
            CursorView view = cursorView;
            if (view == null) return true;
            view.distance = distance;
            view.maxDistance = maxDistance;
            return true;
        }

        @Override
        public final boolean isShowDistance() {
            return paused;
        }

        @Override
        public final void hide() {
            if (mHandler == null) return;
            mHandler.removeMessages(29);
            mHandler.removeMessages(31);
            if (mHandler.sendEmptyMessage(32)) {
                paused = false;
            }
        }

        @Override
        public final void show() {
            if (mHandler == null) return;
            mHandler.removeMessages(29);
            mHandler.removeMessages(32);
            if (mHandler.sendEmptyMessage(31)) {
                paused = true;
            }
        }

        @Override
        public final boolean isVisible() {
            return (cursorView != null && cursorView.getShowCursor());
        }

        @Override
        public final int getCursorShapeIndex() {
            // cursorShape is static, so this returns the last shape code even when no view is
            // attached.
            return CursorView.cursorShape;
        }

        @Override
        public final int getX() {
            CursorView view = cursorView;
            return view == null ? 0 : view.cursorX;
        }

        @Override
        public final int getY() {
            CursorView view = cursorView;
            return view == null ? 0 : view.cursorY;
        }

        @Override
        public final void postInvalidate() {
            CursorView view = cursorView;
            if (view == null) return;
            view.postInvalidate();
        }

        @Override
        public final void setColor(int color) {
            CursorRemoteService.this.color = color;
            CursorView view = cursorView;
            if (view == null) return;
            view.setColor(color);
        }

        @Override
        public final void setDimension(float dimension) {
            CursorRemoteService.this.dimension = dimension;
            CursorView view = cursorView;
            if (view == null) return;
            view.setDimension(dimension);
        }

        @Override
        public final void setImage(String path) {
            CursorRemoteService.this.imagePath = path;
            CursorView view = cursorView;
            if (view == null) return;
            view.setImage(path);
        }

        @Override
        public final void setImageScale(float scale) {
            CursorRemoteService.this.imageScale = scale;
            CursorView view = cursorView;
            if (view == null) return;
            view.setImageScale(scale);
        }

        @Override
        public final void setImageTransparency(int transparency) {
            CursorRemoteService.this.imageTransparency = transparency;
            CursorView view = cursorView;
            if (view == null) return;
            view.setImageTransparency(transparency);
        }

        @Override
        public final void setShowDistance(boolean show) {
            CursorRemoteService.this.showDistance = show;
            CursorView view = cursorView;
            if (view == null) return;
            view.setShowDistance(show);
        }

        @Override
        public final void setVisible(boolean isShown) {
            if (cursorView == null || cursorView.getShowCursor() == isShown)
                return;
            isShown = isShown && cursorView.cursorX + cursorView.cursorY != 0;
            cursorView.setVisible(isShown);
            cursorView.postInvalidate();
            if (!isShown && mHandler != null) {
                mHandler.removeMessages(29);
                Message msg = new Message();
                msg.arg1 = 0;
                msg.arg2 = 0;
                msg.what = 29;
                msg.obj = null;
                mHandler.sendMessageDelayed(msg, 200);
            }
        }

        @Override
        public final void setOffset(int x, int y) {
            origin.set(x, y);
            CursorView view = cursorView;
            if (view == null) return;
            view.setImageOffsetRatio(x, y);
        }

        @Override
        public final void setEnabled(boolean showDetails) {
            CursorRemoteService.this.showCursorDetails = showDetails;
            CursorView view = cursorView;
            if (view == null) return;
            view.setShowCursorDetails(showDetails);
        }

        @Override
        public final void translate(int code, int size) {
            if (cursorView == null) return;
            CursorView.cursorShape = code;
            if (4 == code) {
                size = Math.max(Math.min(size, 126), Math.round(12.6f * 3.75f));
                if (size != CursorView.scaledEditTextImage.getHeight()) {
                    CursorView.scaledEditTextImage = CursorView.scaleEditTextBitmap(CursorView.editTextImage, size);
                }
            }
            cursorView.postInvalidate();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Handler(Callback) uses the looper of the calling thread, which in onCreate is the main
        // thread.
        mHandler = new Handler(new CallbackHandler());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeCursorView();
    }

    private void removeCursorView() {
        if (cursorView == null)
            return;
        // A view that was never added has no parent and cannot be removed from WindowManager, so
        // only the reference is dropped.
        if (cursorView.getParent() == null) {
            cursorView = null;
            return;
        }
        // removeView detaches the view, and CursorView.onDetachedFromWindow then recycles the
        // shared custom image.
        WindowManager windowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
        windowManager.removeView(cursorView);
        cursorView = null;
    }
}
