package com.dravonex.spencommand;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Android's screencap and `input` commands (screen capture needs the system's
 * frame buffer, input injection the system's input manager). It works on the windows of this
 * process, as the window manager holds them (under Robolectric, the host here, these are all the
 * windows there are):
 * - capture draws every shown root view at its window position into one screen-size bitmap;
 *   views the caller hid first (not VISIBLE) are left out.
 * - tap sends ACTION_DOWN and ACTION_UP (finger) to the topmost touchable window under the point.
 * - touch sends one event of a pen stroke (stylus): ACTION_DOWN goes to the topmost touchable
 *   window under the point, the stroke's later events to that same window, as the system's
 *   input dispatcher does.
 * - back sends KEYCODE_BACK down and up to the top window.
 * Views are only touched on the main thread; from another thread the work is posted there and
 * waited for (up to 2 s).
 */
final class HostScreen {
    private static final long WAIT_MS = 2000;

    // The window a pen stroke went down on, where it is, and when it went down.
    private static View strokeWindow = null;
    private static Rect strokeFrame = null;
    private static long strokeDownTime = 0;

    private HostScreen() {
    }

    /** The shown windows, bottom first: each root view with its layout params. */
    private static ArrayList<View> shownWindows() {
        ArrayList<View> shown = new ArrayList<View>();
        ArrayList<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        for (View view : views) {
            if (view.getVisibility() == View.VISIBLE && view.getWidth() > 0 && view.getHeight() > 0)
                shown.add(view);
        }
        return shown;
    }

    /** The window's rectangle on a screen of the given size, placed the way the window manager places it. */
    private static Rect windowFrame(View view, Point screen) {
        Rect frame = new Rect();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) params;
            // gravity 0 centres the window on both axes, as the window manager does
            Gravity.apply(lp.gravity,
                    view.getWidth(), view.getHeight(), new Rect(0, 0, screen.x, screen.y),
                    lp.x, lp.y, frame, view.getLayoutDirection());
        } else {
            frame.set(0, 0, view.getWidth(), view.getHeight());
        }
        return frame;
    }

    private static Point screenSize(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * The screen as shown now: a screen-size ARGB bitmap, or null when no window could be drawn.
     */
    static Bitmap capture(final Context context) {
        final Bitmap[] result = new Bitmap[1];
        onMainThread(new Runnable() {
            @Override
            public void run() {
                Point screen = screenSize(context);
                ArrayList<View> windows = shownWindows();
                if (screen.x <= 0 || screen.y <= 0 || windows.isEmpty())
                    return;
                Bitmap bitmap = Bitmap.createBitmap(screen.x, screen.y, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                for (View view : windows) {
                    Rect frame = windowFrame(view, screen);
                    canvas.save();
                    canvas.translate(frame.left, frame.top);
                    view.draw(canvas);
                    canvas.restore();
                }
                result[0] = bitmap;
            }
        });
        return result[0];
    }

    /** The topmost touchable window under the screen point, or null; frame gets its rectangle. */
    private static View windowAt(int x, int y, Rect frame) {
        ArrayList<View> windows = shownWindows();
        if (windows.isEmpty())
            return null;
        Point screen = screenSize(windows.get(0).getContext());
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) params).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0)
                continue;
            Rect rect = windowFrame(view, screen);
            if (rect.contains(x, y)) {
                frame.set(rect);
                return view;
            }
        }
        return null;
    }

    /** Taps at the screen point (x, y); false when no window is under it. */
    static boolean tap(final int x, final int y) {
        final boolean[] result = new boolean[1];
        onMainThread(new Runnable() {
            @Override
            public void run() {
                Rect frame = new Rect();
                View view = windowAt(x, y, frame);
                if (view == null)
                    return;
                long down = SystemClock.uptimeMillis();
                send(view, obtain(down, down, MotionEvent.ACTION_DOWN, x, y, MotionEvent.TOOL_TYPE_FINGER), frame);
                send(view, obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, MotionEvent.TOOL_TYPE_FINGER), frame);
                result[0] = true;
            }
        });
        return result[0];
    }

    /**
     * One event of a pen stroke at the screen point (x, y): action is ACTION_DOWN, ACTION_MOVE,
     * ACTION_UP or ACTION_CANCEL. False when the stroke has no window (none under its down point).
     */
    static boolean touch(final int action, final int x, final int y) {
        final boolean[] result = new boolean[1];
        onMainThread(new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                if (action == MotionEvent.ACTION_DOWN) {
                    strokeFrame = new Rect();
                    strokeWindow = windowAt(x, y, strokeFrame);
                    strokeDownTime = now;
                }
                if (strokeWindow == null)
                    return;
                send(strokeWindow, obtain(strokeDownTime, now, action, x, y, MotionEvent.TOOL_TYPE_STYLUS), strokeFrame);
                result[0] = true;
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    strokeWindow = null;
            }
        });
        return result[0];
    }

    private static MotionEvent obtain(long downTime, long eventTime, int action, int x, int y, int toolType) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = 1f;
        coords.size = 1f;
        return MotionEvent.obtain(downTime, eventTime, action, 1,
                new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords },
                0, 0, 1f, 1f, 0, 0,
                toolType == MotionEvent.TOOL_TYPE_STYLUS ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    // Screen coordinates in, window coordinates for the window's views.
    private static void send(View view, MotionEvent event, Rect frame) {
        event.offsetLocation(-frame.left, -frame.top);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Presses back on the top window; false when there is none. */
    static boolean back() {
        final boolean[] result = new boolean[1];
        onMainThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<View> windows = shownWindows();
                if (windows.isEmpty())
                    return;
                View top = windows.get(windows.size() - 1);
                long now = SystemClock.uptimeMillis();
                top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
                top.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
                result[0] = true;
            }
        });
        return result[0];
    }

    private static void onMainThread(final Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
