/*
 * Binds to the in-app cursor service and turns raw pen coordinates into screen pixels for it. The
 * constructor reads the display size and starts an asynchronous bind. The connection callback
 * stores the binder proxy in the static service field, so every instance and every static wrapper
 * share one remote cursor. configure must receive axis ranges for axes 0 and 1 before getX, getY
 * or isInside are called, because the mapping divides by the per-axis scale that configure
 * computes. Each static wrapper does nothing while unbound and catches RemoteException, so that
 * exception never reaches callers.
 */
package com.dravonex.spencommand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.dravonex.spencommand.cursorProc.CursorAidl;
import com.googlecode.tesseract.android.ResBaseAPI;

final class CursorController {
    /**
     * Static, so it outlives any one controller; it stays null until onServiceConnected runs and
     * goes back to null on disconnect.
     */
    static CursorAidl service;
    /**
     * Last accepted raw pen position in digitizer units; CursorSession.moveX and moveY write it,
     * and getX and getY read it.
     */
    final Point cursorPoint = new Point(0, 0);
    int touchState = 0;
    int toolType = -1;
    int rotationAngle = 0;
    private int rotationLimit = -1;
    /**
     * -99999 marks that no position has been recorded yet; CursorSession.getLastX returns the same
     * value when there is no controller.
     */
    int lastX = -99999;
    int lastY = -99999;
    /**
     * Both corners start at (-99999, 99999) until configure receives type 26 or 27, which
     * overwrites them with (min, max).
     */
    final Point gridMin = new Point(-99999, 99999);
    final Point gridMax = new Point(-99999, 99999);
    /**
     * Null until configure sees type 0 or 1, and getX and getY dereference both of them.
     */
    NDKClass.AxisRange xBounds = null;
    NDKClass.AxisRange yBounds = null;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Digitizer span of each axis (max - min + 1), used as the divisor in the pixel mapping and
     * kept at least 1.
     */
    private int xScale = 1;
    private int yScale = 1;
    /**
     * Minimum change a raw coordinate must make before CursorSession accepts it; -1 lets every
     * sample through, because any absolute difference exceeds it.
     */
    int xThreshold = -1;
    int yThreshold = -1;
    private Display display = null;
    /**
     * Per instance, unlike service: a controller constructed while service is already set skips
     * the bind and leaves this false.
     */
    boolean connected = false;
    CursorController(Context context) {
        // "window" is Context.WINDOW_SERVICE; the default display supplies both the size and the
        // rotation used by getX and getY.
        this.display = ((WindowManager)context.getSystemService("window")).getDefaultDisplay();
        this.touchState = 0;
        this.toolType = -1;
        this.rotationAngle = 0;
        this.rotationLimit = -1;
        // Needs display, so it must run after the display lookup above.
        refreshMetrics();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                CursorController.this.service = CursorAidl.Stub.asInterface((IBinder)binder);
                CursorController.this.connected = true;
            }
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                CursorController.this.service = null;
                CursorController.this.connected = false;
            }
        };
        // Binding is skipped when an earlier controller already holds the shared service.
        if (this.service == null) {
            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction(ResBaseAPI.V("xqrZKH;vRisBg"));
            // The manifest can't declare that action (aapt takes no ';' there): name the service.
            intent.setClassName(context, com.dravonex.spencommand.cursorProc.CursorRemoteService.class.getName());
            try {
                // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if needed; the
                // binder arrives later in onServiceConnected, not here.
                context.bindService(intent, connection, 1);
                return;
            } catch (SecurityException e) {
                // A SecurityException from the bind becomes a user message instead of propagating,
                // and service stays null, so every wrapper remains a no-op.
                backgroundSpenPoller.showMessage(context.getString(R.string.cursorService_unableToBindService, context.getString(R.string.app_name)), 1);
                return;
            }
        }
    }
    final void refreshMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the full display size including system decoration areas; call
        // this again after a display change, as CursorSession.refreshDisplay does.
        this.display.getRealMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
    }

    final boolean isInside() {
        if (service != null) {
            try {
                // The remote side receives mapped screen pixels, not raw digitizer units.
                return service.isInside(getX(), getY());
            } catch (RemoteException e) {
                return false;
            }
        }
        return false;
    }

    final boolean isInRange() {
        // Only a positive limit, set by configure type 25, enables the check; the initial -1 and 0
        // both return false without a remote call.
        int limit = this.rotationLimit;
        if (limit > 0) {
            if (service != null) {
                try {
                    return service.isOverlapping(this.rotationAngle, limit);
                } catch (RemoteException e) {
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * type selects what the values mean: 0 and 1 describe the x and y axes, 24 stores max as the
     * tool type, 25 stores max as the rotation limit, and 26 and 27 store (min, max) as grid
     * corners; any other type is ignored.
     */
    final void configure(int type, int min, int max, int threshold) {
        switch (type) {
            default:
                switch (type) {
                    case 24:
                        toolType = max;
                        return;
                    case 25:
                        rotationLimit = max;
                        return;
                    case 26:
                        gridMin.set(min, max);
                        return;
                    case 27:
                        gridMax.set(min, max);
                        return;
                    default:
                        return;
                }
            case 1:
                yBounds = new NDKClass.AxisRange(1, min, max, threshold);
                yThreshold = threshold;
                // PrefsStore.posA, when not -1, overrides the threshold, while yBounds keeps the
                // original value for CursorSession.setThreshold to fall back on.
                if (PrefsStore.posA != -1) {
                    yThreshold = PrefsStore.posA;
                }
                // Example: min 0 and max 20966 give yScale 20967. A reversed range such as min 10,
                // max 5 gives 1 + (-5) = -4, which the check below replaces with 1, so getY never
                // divides by zero or a negative number.
                yScale = (1 + (yBounds.max - yBounds.min));
                if (yScale <= 0) {
                    yScale = 1;
                    return;
                }
                break;
            case 0:
                xBounds = new NDKClass.AxisRange(0, min, max, threshold);
                xThreshold = threshold;
                if (PrefsStore.posA != -1) {
                    xThreshold = PrefsStore.posA;
                }
                // Same scale rule as the y axis, with the same replacement by 1 for a non-positive
                // span.
                xScale = (1 + (xBounds.max - xBounds.min));
                if (xScale <= 0) {
                    xScale = 1;
                    return;
                }
                break;
        }
    }
    // Maps the raw pen position to screen pixels for the current display rotation.
    final int getX()
    {
        // Rotations 1 and 3 swap axes so raw y drives screen x, and rotation 2 mirrors. Example at
        // rotation 0: width 1080 and x range 0..20966 (scale 20967), so raw x 10483 gives 1080 *
        // 10483 / 20967 = 539 after integer division, and rotation 2 gives 1080 - 539 = 541.
        switch (this.display.getRotation())
        {
            default: 
                return 0;
            case 0: 
                return screenWidth * (cursorPoint.x - xBounds.min) / xScale;
            case 3: 
                return screenWidth * (yBounds.max - cursorPoint.y) / yScale;
            case 2: 
                return screenWidth - screenWidth * (cursorPoint.x - xBounds.min) / xScale;
            case 1: 
                return screenWidth * (cursorPoint.y - yBounds.min) / yScale;
            }
        }

    final int getY()
    {
        // Counterpart of getX: rotation 0 maps raw y onto the height, 3 uses raw x directly, while
        // 1 and 2 subtract from screenHeight to invert the axis.
        switch (this.display.getRotation())
        {
        default: 
            return 0;
        case 0: 
            return screenHeight * (cursorPoint.y - yBounds.min) / yScale;
        case 3: 
            return screenHeight * (cursorPoint.x - xBounds.min) / xScale;
        case 2: 
            return screenHeight - screenHeight * (cursorPoint.y - yBounds.min) / yScale;
        case 1: 
            return screenHeight - screenHeight * (cursorPoint.x - xBounds.min) / xScale;
        }
    }
    /**
     * Sends hide to the remote cursor; CursorSession.reset reaches it through startCursorService
     * before dropping the controller.
     */
    static void startCursor() {
        if (service == null) {
            return;
        }
        try {
            service.hide();
            return;
        } catch (RemoteException e) {
            return;
        }
    }
    /**
     * Sends show to the remote cursor; CursorSession.refreshDisplay calls it after re-reading the
     * metrics.
     */
    static void refreshCursor() {
        if (service == null) {
            return;
        }
        try {
            service.show();
            return;
        } catch (RemoteException e) {
            return;
        }
    }

    /**
     * Reports the remote isShowDistance flag, and false while unbound or when the call fails.
     */
    static boolean isInitialized() {
        if (service == null) {
            return false;
        }
        try {
            return service.isShowDistance();
        } catch (RemoteException e) {
            return false;
        }
    }

    static void postInvalidate() {
        if (service == null) {
            return;
        }
        try {
            service.postInvalidate();
            return;
        } catch (RemoteException e) {
            return;
        }
    }

    static void setColor(int color) {
        if (service == null) {
            return;
        }
        try {
            service.setColor(color);
            return;
        } catch (RemoteException e) {
            return;
        }
    }

    static void setDimension(float dimension) {
        if (service == null) {
            return;
        }
        try {
            service.setDimension(dimension);
            return;
        } catch (RemoteException e) {
            return;
        }
    }

    static void setImage(String image) {
        if (service == null) {
            return;
        }
        try {
            service.setImage(image);
            return;
        } catch (RemoteException e) {
            return;
        }
    }

    static void setImageScale(float scale) {
        if (service == null) {
            return;
        }
        try {
            service.setImageScale(scale);
            return;
        } catch (RemoteException e) {
            return;
        }
    }

    static void setImageTransparency(int transparency) {
        if (service == null) {
            return;
        }
        try {
            service.setImageTransparency(transparency);
            return;
        } catch (RemoteException e) {
            return;
        }
    }

    static void setShowDistance(boolean showDistance) {
        if (service == null) {
            return;
        }
        try {
            service.setShowDistance(showDistance);
            return;
        } catch (RemoteException e) {
            return;
        }
    }

    /**
     * When PrefsStore.allowTilt is false, requests to show are dropped while requests to hide
     * still go through.
     */
    static void setVisible(boolean visible) {
        if ((!PrefsStore.allowTilt) && (visible)) {
            return;
        }
        if (service == null) {
            return;
        }
        try {
            service.setVisible(visible);
            return;
        } catch (RemoteException e) {
            return;
        }
    }

    static void setOffset(int x, int y) {
        if (service == null) {
            return;
        }
        try {
            service.setOffset(x, y);
            return;
        } catch (RemoteException e) {
            return;
        }
    }

    /**
     * Forwards to the remote setEnabled call.
     */
    static void setAutoHide(boolean enabled) {
        if (service == null) {
            return;
        }
        try {
            service.setEnabled(enabled);
            return;
        } catch (RemoteException e) {
            return;
        }
    }

    /**
     * Forwards both values to the remote translate call.
     */
    static void setRange(int x, int y) {
        if (service == null) {
            return;
        }
        try {
            service.translate(x, y);
            return;
        } catch (RemoteException e) {
            return;
        }
    }
}
