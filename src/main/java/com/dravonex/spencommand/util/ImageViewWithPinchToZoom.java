/*
 * Shows a bitmap fitted and centered in the view and lets the user pinch to zoom between 1x and 5x
 * of that fit and drag the zoomed image. Pans are clamped so the content edges stay within the
 * view. setImageBitmap records the bitmap size, and onMeasure refits the image and computes
 * centering margins and pan limits. The touch listener and PinchScaleListener then both edit the
 * shared mMatrix and currentScale. A touch that moves less than clickThreshold pixels becomes
 * performClick, and an optional OnScaleListener receives the zoom level as progress.
 */
package com.dravonex.spencommand.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ImageViewWithPinchToZoom extends ImageView {

    /**
     * The only matrix applied to the image: fits, pans and pinches are all posted onto it. Its
     * translate entries (indices 2 and 5) give the bitmap origin on screen.
     */
    private final Matrix mMatrix;

    private final int NONE = 0;
    private final int DRAG = 1;
    private final int ZOOM = 2;
    /**
     * Set to DRAG on a first-finger down, ZOOM when a pinch begins and NONE on release. Moves pan
     * only in DRAG, so once a pinch starts, dragging stops until the next down.
     */
    private int mode;

    /**
     * Zoom range relative to the fitted size; currentScale is clamped to it and progress is
     * measured across it.
     */
    private float minScale;
    private float maxScale;

    private final float[] matrixValues;

    /**
     * Centering margins left on each axis after fitting. Example: view 1000x800 and bitmap 500x500
     * give scale min(2, 1.6) = 1.6, content 800x800, offsetX 100 and offsetY 0.
     */
    private float offsetX;
    private float offsetY;

    /**
     * Pixel distance below which a touch counts as a tap and a move is ignored.
     */
    private final int clickThreshold;

    /**
     * Zoom factor relative to the fitted image; fitImageToView resets it to 1.
     */
    private float currentScale;

    private ScaleGestureDetector scaleDetector;

    private OnScaleListener scaleListener;

    private float viewWidth, viewHeight;
    private float bitmapWidth, bitmapHeight;

    /**
     * Size of the fitted image at zoom 1, which is the view size minus both margins.
     */
    private float contentWidth, contentHeight;
    /**
     * right and bottom bound how far the translation may go negative; pans keep mx within [-right,
     * 0] and my within [-bottom, 0]. With the numbers above at zoom 2, right = 2000 - 1000 - 400 =
     * 600, and the 1600-wide image can slide left up to 600 before its right edge leaves the view.
     */
    private float right;
    private float bottom;

    public ImageViewWithPinchToZoom(Context context) {
        super(context);
        mMatrix = new Matrix();
        mode = NONE;
        minScale = 1f;
        maxScale = 5f;
        matrixValues = new float[9];
        clickThreshold = 5;
        currentScale = 1.0f;
        scaleDetector = null;
        scaleListener = null;

        init(context);
    }

    public ImageViewWithPinchToZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMatrix = new Matrix();
        mode = NONE;
        minScale = 1f;
        maxScale = 5f;
        matrixValues = new float[9];
        clickThreshold = 5;
        currentScale = 1.0f;
        scaleDetector = null;
        scaleListener = null;

        init(context);
    }

    private void init(Context context) {
        // Clickable so that performClick, issued below for taps, reaches any click listener.
        super.setClickable(true);
        this.scaleDetector = new ScaleGestureDetector(context, new PinchScaleListener());
        mMatrix.setTranslate(1f, 1f);
        setImageMatrix(mMatrix);
        // Matrix scale type makes the view draw with the matrix set via setImageMatrix.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {

            private final PointF lastPoint = new PointF();
            private final PointF downPoint = new PointF();

            private float mx;
            private float my;

            private float dx;
            private float dy;

            private float scaleWidth;
            private float scaleHeight;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every event goes to the detector first, so a pinch has already set mode to ZOOM
                // and scaled the matrix before the switch handles the same event.
                scaleDetector.onTouchEvent(motionEvent);

                mMatrix.getValues(matrixValues);

                mx = matrixValues[2];
                my = matrixValues[5];

                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_POINTER_UP:
                        mode = NONE;
                        break;

                    case MotionEvent.ACTION_UP:
                        mode = NONE;
                        // Total movement since the down event decides whether the gesture was a
                        // tap.
                        int xDiff = (int) Math.abs(motionEvent.getX() - downPoint.x);
                        int yDiff = (int) Math.abs(motionEvent.getY() - downPoint.y);

                        if ((xDiff < clickThreshold) && (yDiff < clickThreshold)) {
                            performClick();
                        }
                        break;

                    case MotionEvent.ACTION_DOWN:
                        lastPoint.set(motionEvent.getX(), motionEvent.getY());
                        downPoint.set(lastPoint);
                        mode = DRAG;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            dx = motionEvent.getX() - lastPoint.x;
                            dy = motionEvent.getY() - lastPoint.y;

                            int xDiff2 = (int) Math.abs(dx);
                            int yDiff2 = (int) Math.abs(dy);

                            // lastPoint is not advanced when a move is skipped, so small moves
                            // accumulate. Two 3px moves give dx = 6 on the second event, which
                            // then passes the threshold of 5.
                            if ((xDiff2 < clickThreshold) && (yDiff2 < clickThreshold)) {
                                break;
                            }

                            scaleWidth = Math.round(contentWidth * currentScale);
                            scaleHeight = Math.round(contentHeight * currentScale);

                            // If the zoomed content is narrower than the view, horizontal panning
                            // is blocked and only vertical is clamped; if it is shorter, the
                            // reverse; otherwise both axes clamp. Example: my = -100 and dy = +150
                            // would pass 0, so dy becomes 100 and the top edge lands on the view's
                            // top.
                            if (scaleWidth < viewWidth) {
                                dx = 0;

                                if (my + dy > 0) {
                                    dy = -my;
                                } else if (my + dy < -bottom) {
                                    dy = -(my + bottom);
                                }
                            } else if (scaleHeight < viewHeight) {
                                dy = 0;

                                if (mx + dx > 0) {
                                    dx = -mx;
                                } else if (mx + dx < -right) {
                                    dx = -(mx + right);
                                }
                            } else {
                                if (mx + dx > 0) {
                                    dx = -mx;
                                } else if (mx + dx < -right) {
                                    dx = -(mx + right);
                                }

                                if (my + dy > 0) {
                                    dy = -my;
                                } else if (my + dy < -bottom) {
                                    dy = -(my + bottom);
                                }
                            }

                            mMatrix.postTranslate(dx, dy);
                            // lastPoint advances only after a move is applied, so the next delta
                            // is measured from where the image actually moved.
                            lastPoint.set(motionEvent.getX(), motionEvent.getY());
                        }
                        break;
                }

                // The matrix is reapplied after every event, including those from the scale
                // detector that changed it.
                setImageMatrix(mMatrix);
                invalidate();

                // Consuming every event keeps the gesture stream coming, which is why taps are
                // turned into clicks by hand above.
                return true; // indicate event was handled
            }

        });

    }

    private void notifyScaleChanged() {
        if (scaleListener != null) {
            // Maps currentScale linearly onto 0 to 100; zoom 3 gives 100 * (3 - 1) / (5 - 1) = 50.
            int progress = Math.round(100 * (currentScale - minScale) / (maxScale - minScale));
            scaleListener.onScaleChanged(progress);
        }
    }

    private void fitImageToView() {

        // The smaller ratio makes the whole bitmap fit inside the view on both axes.
        float scale = Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight);

        mMatrix.setScale(scale, scale);

        setImageMatrix(mMatrix);

        currentScale = 1.0f;
        offsetY = viewHeight - (bitmapHeight * scale);
        offsetX = viewWidth - (bitmapWidth * scale);

        offsetY /= 2.0f;
        offsetX /= 2.0f;

        // The translation is applied after setImageMatrix above; it reaches the view through the
        // later setImageMatrix calls in onMeasure and the touch listener.
        mMatrix.postTranslate(offsetX, offsetY);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        this.viewWidth = getMeasuredWidth();
        this.viewHeight = getMeasuredHeight();

        // Every measure pass resets the zoom to the fitted image at scale 1.
        fitImageToView();

        notifyScaleChanged();

        // Content size and pan limits are derived from the margins just computed, with
        // currentScale now 1.
        contentWidth = viewWidth - 2 * offsetX;
        contentHeight = viewHeight - 2 * offsetY;
        right = viewWidth * currentScale - viewWidth - (2 * offsetX * currentScale);
        bottom = viewHeight * currentScale - viewHeight - (2 * offsetY * currentScale);

        setImageMatrix(mMatrix);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        // A null bitmap keeps the previously recorded size.
        if (bm != null) {
            bitmapWidth = bm.getWidth();
            bitmapHeight = bm.getHeight();
        }

        notifyScaleChanged();
    }

    public void setOnScaleListener(OnScaleListener listener) {
        this.scaleListener = listener;
    }

    private final class PinchScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = scaleDetector.getScaleFactor();
            float origScale = currentScale;

            float scaleWidth;

            float mx;
            float my;

            // Multiplies the scale by the pinch factor, then clamps it. The factor is recomputed
            // so the matrix moves only as far as allowed: at 4 with factor 1.5, the scale becomes
            // 5 and the factor 1.25.
            currentScale *= factor;

            if (currentScale > maxScale) {
                currentScale = maxScale;
                factor = maxScale / origScale;
            } else if (currentScale < minScale) {
                currentScale = minScale;
                factor = minScale / origScale;
            }

            // Pan limits are recomputed for the new zoom before any clamping below uses them.
            right = viewWidth * currentScale - viewWidth - (2 * offsetX * currentScale);
            bottom = viewHeight * currentScale - viewHeight - (2 * offsetY * currentScale);

            if ((contentWidth * currentScale <= viewWidth)
                    || (contentHeight * currentScale <= viewHeight)) {

                // When the zoomed content fits the view on both axes, it snaps back to the
                // centered fit. When it fits on only one axis, it scales about the view center
                // and, on zoom-out, pulls the overflowing axis back within its limits.
                if ((contentWidth * currentScale <= viewWidth)
                        && (contentHeight * currentScale <= viewHeight)) {
                    fitImageToView();
                } else {
                    mMatrix.postScale(factor, factor, viewWidth / 2, viewHeight / 2);

                    if (factor < 1) {
                        mMatrix.getValues(matrixValues);

                        mx = matrixValues[2];
                        my = matrixValues[5];

                        if (factor < 1) {
                            scaleWidth = Math.round(contentWidth * currentScale);

                            if (scaleWidth < viewWidth) {
                                if (my < -bottom) {
                                    mMatrix.postTranslate(0, -(my + bottom));
                                } else if (my > 0) {
                                    mMatrix.postTranslate(0, -my);
                                }
                            } else {
                                if (mx < -right) {
                                    mMatrix.postTranslate(-(mx + right), 0);
                                } else if (mx > 0) {
                                    mMatrix.postTranslate(-mx, 0);
                                }
                            }
                        }
                    }
                }
            } else {
                // When the content overflows on both axes, it scales about the pinch focus; on
                // zoom-out both translations are clamped back into [-right, 0] and [-bottom, 0].
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());

                mMatrix.getValues(matrixValues);

                mx = matrixValues[2];
                my = matrixValues[5];

                if (factor < 1) {
                    if (mx < -right) {
                        mMatrix.postTranslate(-(mx + right), 0);
                    } else if (mx > 0) {
                        mMatrix.postTranslate(-mx, 0);
                    }

                    if (my < -bottom) {
                        mMatrix.postTranslate(0, -(my + bottom));
                    } else if (my > 0) {
                        mMatrix.postTranslate(0, -my);
                    }
                }
            }

            // Listeners are told after each pinch step, including clamped ones.
            notifyScaleChanged();

            return true;
        }


    }

    /**
     * Receives zoom progress, which runs from 0 at minScale to 100 at maxScale.
     */
    public interface OnScaleListener {
        void onScaleChanged(int scale);
    }
}
