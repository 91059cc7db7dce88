/*
 * Shows a color wheel in a preference dialog and hands the chosen color to a listener when the
 * positive button is pressed. onPrepareDialogBuilder copies the preference's value into a static
 * field shared with the wheel, then sets a new ColorWheelView as the dialog content. The wheel
 * paints a ring swept through nine colors around a disc in the current color. A touch on the ring
 * turns its angle into a color blended from the two neighbouring ring colors, and lifting the
 * finger stores that color in the static field. onClick then reads the static field, keeps it as
 * the preference's value and passes it to the listener.
 */
package com.dravonex.spencommand;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class ColorDialogPreference extends DialogPreference {
    /**
     * Static, so it is shared by every wheel instance. The open dialog starts it at its
     * preference's own value; the wheel writes it on ACTION_UP and in setColor, and onClick
     * reports whatever was written last.
     */
    private static int color = Color.BLACK;
    /**
     * The preference's own color; it seeds the static field each time a dialog is prepared.
     */
    private int value = Color.BLACK;
    /**
     * Receives the color when the positive button is pressed; while it is null, onClick does
     * nothing.
     */
    private OnColorChangedListener listener = null;

    void setColor(int color) {
        this.value = color;
    }

    public ColorDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    final void setListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button reports a color. It reports the preference's own value if the
        // wheel was never touched.
        if (which == DialogInterface.BUTTON_POSITIVE
                && listener != null) {
            // Saving into value makes the next onPrepareDialogBuilder start the wheel at this
            // color.
            value = color;
            listener.onColorChanged(color);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        super.onDialogClosed(positiveResult);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // This must run before the wheel is built, because the static field may still hold a color
        // that an earlier dialog's wheel wrote on ACTION_UP.
        color = value;
        // The two-argument constructor gives the wheel no listener and a zero width and height, so
        // it uses the dp layout and reports its color only through the static field.
        builder.setView(new ColorWheelView(getContext(), color));
        super.onPrepareDialogBuilder(builder);
    }

    /**
     * Draws the hue ring and center disc, and turns touch angles into colors. It uses fixed dp
     * sizes when width and height add up to zero, and sizes derived from them otherwise.
     */
    static final class ColorWheelView extends View {
        private int width = 0;
        private int height = 0;
        private OnColorChangedListener listener = null;

        private int centerX = 130;
        private int centerY = 130;
        private int radius = 50;
        private RectF wheelRect;
        /**
         * When true, a move also reports to this view's listener, and touches at or below the
         * bottom edge still pick a color.
         */
        boolean tracking = false;

        private Paint huePaint = null;
        private Paint centerPaint = null;
        private boolean haloEnabled = false;

        /**
         * Colors of the hue wheel, in sweep order.
         */
        private final int[] colors = new int[] {
            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFFFFFFFF,
            0xFF000000, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
        };

        /**
         * The result is truncated: at density 2.75, 25 dp gives 68.75, which becomes 68 px.
         */
        private int dpToPx(int dp) {
            DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
            return (int) (dp * displayMetrics.density);
        }

        /**
         * With start 0, end 255 and proportion 0.4 this returns 0 + round(102.0) = 102.
         */
        private static int interpolate(int start, int end, float  proportion) {
            return start + Math.round(proportion * (end - start));
        }

        ColorWheelView(Context context, int color) {
            this(context, null, color, 0, 0);
        }

        ColorWheelView(Context context, OnColorChangedListener listener, int color, int width, int height) {
            super(context);

            this.width = width;
            this.height = height;
            this.listener = listener;
            this.tracking = false;

            int wheelStrokeWidth;
            int centerCircleStrokeWidth;

            // In dp mode the starting values 130, 130 and 50 are read as dp. Otherwise the center
            // sits at half the given size, the disc radius is a quarter of the width and the ring
            // stroke is a sixth of the width.
            if (this.width + this.height == 0) {
                this.centerX = dpToPx(this.centerX);
                this.centerY = dpToPx(this.centerY);
                this.radius = dpToPx(this.radius);
                wheelStrokeWidth = dpToPx(40);
                centerCircleStrokeWidth = dpToPx(5);
            } else {
                this.centerX = width / 2;
                this.centerY = height / 2;
                this.radius = width / 4;
                wheelStrokeWidth = width / 6;
                centerCircleStrokeWidth = 1;
            }

            huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            huePaint.setShader(new SweepGradient(0, 0, colors, null));
            huePaint.setStyle(Paint.Style.STROKE);
            huePaint.setStrokeWidth(wheelStrokeWidth);
            // The oval is inset by half the stroke so that the outer edge of the ring lies at
            // centerX. In dp mode r = 130 dp − 20 dp = 110 dp, so the ring spans 90 to 130 dp from
            // the center.
            float r = this.centerX - huePaint.getStrokeWidth() * 0.5f;
            wheelRect = new RectF(-r, -r, r, r);

            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setColor(color);
            centerPaint.setStrokeWidth(centerCircleStrokeWidth);


        }

        public final void setColor(int color) {
            // Writing the shared static field means the dialog's onClick will report this color.
            ColorDialogPreference.color = color;
            centerPaint.setColor(color);
            invalidate();
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            int left;
            int top;

            // In dp mode the center is drawn at 130 + 25 = 155 dp, which is the middle of the 310
            // dp height set in onMeasure.
            if (this.width + this.height == 0) {
                left = this.centerX + dpToPx(25);
                top = this.centerY + dpToPx(25);
            } else {
                left = this.width / 2;
                top = this.height / 2;
            }

            // Moving the origin to the wheel center lines it up with the SweepGradient centered at
            // (0, 0) and with the symmetric wheelRect.
            canvas.translate(left, top);
            // Paint the hue wheel and the center circle
            canvas.drawOval(wheelRect, huePaint);
            canvas.drawCircle(0, 0, radius, centerPaint);

            // Paint outline of selected centerpoint
            if (haloEnabled) {
                int color = centerPaint.getColor();
                centerPaint.setStyle(Paint.Style.STROKE);
                // Dim alpha
                centerPaint.setAlpha(0x80);
                // Draw an outlining ring
                canvas.drawCircle(0, 0,
                        radius + centerPaint.getStrokeWidth(),
                        centerPaint);
                // We can't forget to undo our changes to the centerPaint
                centerPaint.setStyle(Paint.Style.FILL);
                centerPaint.setColor(color);
            }
        }

        @Override
        protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (this.width + this.height == 0) {
                int w = this.getRootView().getWidth();

                // The root view's width is 0 before it has been laid out, so the fallback of 2 ×
                // 130 + 50 = 310 dp is used.
                if (w == 0) {
                    w = this.centerX * 2 + dpToPx(50);
                }

                setMeasuredDimension(w, this.centerY * 2 + dpToPx(50));
            } else {
                setMeasuredDimension(this.width, this.height);
            }

        }

        @Override
        public final boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // cx and cy measure the touch from the same point that onDraw translates to, so the
            // angle matches the gradient drawn there.
            float cx;
            float cy = y - this.centerY;
            if (this.width + this.height == 0) {
                // In dp mode the center is offset by 25 dp on both axes, as in onDraw.
                cx = x - (this.centerX + dpToPx(25));
                cy -= dpToPx(25);
            } else {
                cx = x - this.centerX;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Angle of the touch point around the center
                    float angle = (float) Math.atan2(cy, cx);
                    // Need to turn angle [-PI ... PI] into unit [0 ... 1]
                    float unit = (float) (angle / (2 * Math.PI));
                    // Because screen y grows downward, a point straight above the center gives
                    // atan2 = −π/2, which is unit −0.25; adding 1 makes it 0.75.
                    if (unit < 0) {
                        unit += 1;
                    }

                    // Touches at or below the bottom edge of the view leave the color unchanged
                    // unless tracking is set.
                    if (event.getY() < this.getHeight() || this.tracking) {
                        // Pick the color at the given unit value, interpolated between neighbours
                        int selected;
                        if (unit <= 0) {
                            selected = colors[0];
                        } else if (unit >= 1) {
                            selected = colors[colors.length - 1];
                        } else {
                            // The 9 colors make 8 equal segments. For unit 0.3, p = 2.4, so i = 2
                            // and the fraction is 0.4, which blends 0xFF0000FF toward 0xFFFFFFFF
                            // into ARGB(255, 102, 102, 255).
                            float p = unit * (colors.length - 1);
                            int i = (int) p;
                            p -= i;

                            // Now p is just the fractional part [0...1) and i is the index.
                            int c0 = colors[i];
                            // This branch needs unit < 1, so p < 8 and i is at most 7, which keeps
                            // i + 1 inside the array.
                            int c1 = colors[i + 1];
                            int alpha  = interpolate(Color.alpha(c0), Color.alpha(c1), p);
                            int red    = interpolate(Color.red(c0), Color.red(c1), p);
                            int green  = interpolate(Color.green(c0), Color.green(c1), p);
                            int blue   = interpolate(Color.blue(c0), Color.blue(c1), p);

                            selected = Color.argb(alpha, red, green, blue);
                        }
                        centerPaint.setColor(selected);
                        // During moves, the color is sent to the listener only while tracking.
                        if (this.tracking && listener != null) {
                            listener.onColorChanged(centerPaint.getColor());
                        }
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The static field is written on every release, with or without a listener,
                    // and this is how the dialog's onClick learns the pick.
                    color = centerPaint.getColor();

                    // Report the chosen color when released below the view or while tracking
                    if ((event.getY() > this.getHeight() || this.tracking) && listener != null) {
                        listener.onColorChanged(color);
                        return true;
                    }

                    break;
            }
            // Returning true for every event keeps the move and up events of a gesture coming to
            // this view after its down.
            return true;
        }
    }

    /**
     * Called by the preference on a positive click, and by the wheel when it has a listener.
     */
    interface OnColorChangedListener {
        void onColorChanged(int color);
    }
}
