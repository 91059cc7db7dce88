/*
 * Draws the cursor overlay as a ViewGroup whose settings live mostly in static fields, so every
 * instance shares them. The constructors call initPaints, which reads the display metrics, sets up
 * the shared paints and loads the arrow and text-cursor bitmaps. onDraw clears the canvas while
 * the cursor is hidden or the view is not initialized. When the cursor is visible, onDraw first
 * draws an optional coordinate label. A loaded custom image is then drawn in place of the shape
 * and the distance ring; otherwise the shape chosen by cursorShape is drawn, followed by an
 * optional ring scaled by distance/maxDistance.
 */
package com.dravonex.spencommand.cursorProc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dravonex.spencommand.DisplayUtils;
import com.dravonex.spencommand.R;

public class CursorView extends ViewGroup {

    // Draw Cursor on screen
    private static Paint linePaint;

    //Paint for adjust alpha when Cursor Icon shown
    private static Paint bitmapPaint;

    //To control whether cursor details needs to be shown or not
    private static boolean showDetails;

    //To control whether distance needs to be shown or not
    private static boolean showDistance;

    //Cursor color
    private static int color = Color.argb(255, 255, 255, 255);

    //Cursor Dimension
    private static float dimension = 2.6f;

    //File path of user selected cursor
    private static String imagePath = null;

    //User selected cursor icon to be shown on screen
    private static Bitmap customImage = null;

    //bitmaps for scroll cursor shape
    private static Bitmap upArrowImage = null;
    private static Bitmap downArrowImage = null;

    //bitmaps for Text cursor shape
    static Bitmap editTextImage = null;
    static Bitmap scaledEditTextImage = null;
    /**
     * Shape codes used by onDraw: 1 is a filled circle, 2 the up arrow, 3 the down arrow, 4 the
     * text cursor, and any other value a stroked circle. The service's translate method writes
     * this field.
     */
    static int cursorShape;

    //X,Y offset of the custom cursor image
    private static Point imageOffset = null;

    //transparency of user icon
    private static int imageTransparency = 255;

    //scale factor set for custom cursor
    private float imageScale = 1f;

    //Cursor visibility initialization
    private boolean initialized = false;
    boolean showCursor = false;
    /**
     * Previous setVisible argument; a hidden-to-shown transition calls initDisplayMetrics, which
     * reads the display only while windowManager is still null.
     */
    private boolean wasShown = false;

    //Cursor coordinates
    public int cursorX = 0;
    public int cursorY = 0;

    /**
     * Written by the service. onDraw raises maxDistance to distance + 1 when the distance exceeds
     * it, so the ring appears again from the next frame.
     */
    int maxDistance = 0;
    int distance = 0;

    /**
     * Reused on every draw to measure the coordinate label.
     */
    private Rect textBounds = new Rect(0, 0, 0, 0);
    private WindowManager windowManager = null;
    private float density = 1;
    private DisplayMetrics displayMetrics = null;
    private Point screenSize = null;

    /**
     * Calculate offset value based on imageOffset ratio (per mille of the image size)
     */

    public static void setImageOffsetRatio(int rx, int ry) {
        if (customImage == null) {
            return;
        }
        imageOffset.set(
                rx * customImage.getWidth() / 1000,
                ry * customImage.getHeight() / 1000);
    }

    public CursorView(Context context) {
        super(context);
        initPaints();
    }

    public CursorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CursorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    //Check if the height is valid and then scale the image accordingly
    public static Bitmap scaleEditTextBitmap(Bitmap bitmap, int height) {
        // Heights of 10 or less give a fixed 25x63 bitmap. Larger heights keep the same 1:2.52
        // width-to-height ratio, so a height of 63 gives a width of 25.
        if (height <= 10) {
            return Bitmap.createScaledBitmap(bitmap, 10 * 25 / 10, 10 * 63 / 10, true);
        }
        int width = Math.round((float) height / 2.52f);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    //Return false if the scaled image area does not fall within the limit
    public static boolean isImageWithinLimit(String imagePath, float scale) {
        // Decodes only the image header and limits the scaled pixel area to 360000. For example,
        // 600x600 at scale 1 gives 360000 and passes, while at scale 1.1 the area is 435600 and
        // fails. An unreadable file has no positive width or height, so it yields false.
        BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
        boolean retVal = false;

        bitmapOption.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imagePath, bitmapOption);
        int imageWidth = bitmapOption.outWidth;
        int imageHeight = bitmapOption.outHeight;
        if (imageWidth > 0 && imageHeight > 0 && scale > 0) {
            float totalBytes = imageWidth * scale * (imageHeight * scale);
            retVal = totalBytes <= 360000.0f;
        }

        return retVal;
    }

    private void initPaints() {
        // The paints are created once per process but reconfigured by every constructor from the
        // current static color and transparency. The arrow and text bitmaps are reloaded on every
        // construction.
        initDisplayMetrics();

        if (linePaint == null) {
            linePaint = new Paint();
        }
        // Setting Anti Aliasing
        linePaint.setAntiAlias(true);
        // Label text is 12.5 density-independent pixels tall.
        linePaint.setTextSize(12.5f * density);
        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1);

        if (bitmapPaint == null) {
            bitmapPaint = new Paint();
        }

        bitmapPaint.setAlpha(imageTransparency);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        if (imageOffset == null) {
            imageOffset = new Point(0, 0);
        }

        upArrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_autoscroll_up);
        upArrowImage = Bitmap.createScaledBitmap(upArrowImage, 10 * 4, 10 * 4, true);

        downArrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_autoscroll_down);
        downArrowImage = Bitmap.createScaledBitmap(downArrowImage, 10 * 4, 10 * 4, true);

        editTextImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cursor_edittext);
        scaledEditTextImage = scaleEditTextBitmap(editTextImage, 0);

        initialized = true;
    }

    private void initDisplayMetrics() {
        // Only the first call on an instance reads the display. getRealSize returns the full
        // screen size, which onDraw uses to keep the label on screen.
        if (windowManager == null) {
            windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            screenSize = new Point();
            display.getRealSize(screenSize);
            density = displayMetrics.density;
        }
    }

    public int getCursorShapeIndex() {
        return cursorShape;
    }

    public boolean getShowCursor() {
        return showCursor;
    }

    @Override
    protected void onDetachedFromWindow() {
        showCursor = false;
        initialized = false;
        // customImage is static, so after a detach a new view shows no custom image until setImage
        // runs again, as the service's attach step does.
        if (null != customImage) {
            customImage.recycle();
            customImage = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showCursor || !initialized) {
            // Clears to fully transparent so a hidden cursor leaves nothing drawn over the screen.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            return;
        }

        Paint.Style oldPaintStyle = linePaint.getStyle();

        if (showDetails) {
            String text = cursorX + "x" + cursorY;
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.getTextBounds(text, 0, text.length(), textBounds);
            int textWidth = Math.abs(textBounds.right - textBounds.left);

            // Add 3 with cursorX to give a equal padding when showing detail on screen
            int textCursorX = (cursorX + textWidth + 3 >= screenSize.x) ? screenSize.x - textWidth - 3 : cursorX + 3;
            if (textCursorX <= 0) textCursorX = 3;
            int textHeight = Math.abs(textBounds.bottom - textBounds.top);
            int textCursorY = (cursorY - (9) >= screenSize.y) ? screenSize.y - textHeight - 3
                    : cursorY - (9);

            // Keep the text below the top edge of the screen
            if (textCursorY <= (textHeight + (3 * 3) - 3)) {
                // The baseline is at least textHeight+6 so the label is not clipped at the top;
                // with textHeight 20 the lowest allowed baseline is 26.
                textCursorY = textHeight + (3 * 3) - 3;
            }
            canvas.drawText(text, textCursorX, textCursorY, linePaint);
            linePaint.setStyle(oldPaintStyle);
        }

        if (customImage != null && imageOffset != null) {
            // Returning here skips both the shape and the distance ring whenever a custom image is
            // shown.
            canvas.drawBitmap(customImage, cursorX + imageOffset.x, cursorY + imageOffset.y, bitmapPaint);
            return;
        }

        switch (cursorShape) {
            case 2:
                // The built-in bitmaps are drawn fully opaque; the user transparency is then
                // restored so it applies only to the custom image.
                bitmapPaint.setAlpha(255);
                canvas.drawBitmap(upArrowImage, cursorX - upArrowImage.getWidth() / 2,
                        cursorY - upArrowImage.getHeight() / 2, bitmapPaint);
                bitmapPaint.setAlpha(imageTransparency);
                break;
            case 3:
                bitmapPaint.setAlpha(255);
                canvas.drawBitmap(downArrowImage, cursorX - downArrowImage.getWidth() / 2,
                        cursorY - downArrowImage.getHeight() / 2, bitmapPaint);
                bitmapPaint.setAlpha(imageTransparency);
                break;
            case 4:
                bitmapPaint.setAlpha(255);
                canvas.drawBitmap(scaledEditTextImage, cursorX - scaledEditTextImage.getWidth() / 2,
                        cursorY - scaledEditTextImage.getHeight() / 2, bitmapPaint);
                bitmapPaint.setAlpha(imageTransparency);
                break;
            case 1:
                Paint.Style oldStyle = linePaint.getStyle();
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(color);
                // The radius is dimension*density + 0.5; for example, 2.5 at density 3 gives 8
                // pixels.
                canvas.drawCircle(cursorX, cursorY, dimension * density + 0.5f, linePaint);
                linePaint.setStyle(oldStyle);
                break;
            default:
                canvas.drawCircle(cursorX, cursorY, dimension * density + 0.5f, linePaint);
                break;
        }
        if (distance >= 0 && showDistance) {
            if (maxDistance > distance) {
                // For example, distance 50, maxDistance 100 and density 2 give a 35-pixel ring.
                // When the two values are equal nothing is drawn.
                canvas.drawCircle(cursorX, cursorY, (distance * 35 * density / maxDistance), linePaint);
            } else if (maxDistance < distance) {
                maxDistance = distance + 1;
            }
        }
    }

    @Override
    protected void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
        // ViewGroups skip onDraw unless willNotDraw is cleared; this view has no children to
        // position.
        this.setWillNotDraw(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setColor(int _color) {
        color = _color;
        linePaint.setColor(color);
    }

    public void setDimension(float _dimension) {
        dimension = _dimension;
    }

    public void setImage(String path) {
        // A null or empty path clears the image. A failure inside the try, such as a drawable that
        // is not a BitmapDrawable, keeps the previous image. A successful load turns off both the
        // label and the distance ring.
        imagePath = path;
        if (imagePath == null || imagePath.isEmpty()) {
            customImage = null;
        } else {
            try {
                Drawable drawable = Drawable.createFromPath(imagePath);

                if (drawable != null) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if ((bitmap == null) || !isImageWithinLimit(path, imageScale)) {
                        customImage = null;
                    } else {
                        customImage = DisplayUtils.scaleBitmap(bitmap, imageScale, density);
                        if (customImage != null) {
                            showDetails = false;
                            showDistance = false;
                        }
                    }
                } else {
                    customImage = null;
                }
            } catch (Exception e) {
                // Keep the current image if the file cannot be loaded
            }
        }

    }

    public void setImageScale(float scale) {
        // Ignored while no custom image is loaded. Otherwise the image is reloaded from its path
        // so the new scale is applied to the original file.
        if (customImage == null) return;

        imageScale = scale;

        setImage(imagePath);
    }

    public void setImageTransparency(int transparency) {
        if (bitmapPaint == null) return;
        // Maps a 0..100 percentage to a 0..255 alpha; for example, 50 gives 127.
        imageTransparency = transparency * 255 / 100;
        bitmapPaint.setAlpha(imageTransparency);
    }

    public void setShowCursorDetails(boolean _showDetails) {
        showDetails = _showDetails;
    }

    public void setShowDistance(boolean _showDistance) {
        showDistance = _showDistance;
    }

    public void setVisible(boolean isShown) {
        showCursor = isShown;
        // to initialize display matrix
        if (isShown && !wasShown) {
            initDisplayMetrics();
        }
        wasShown = isShown;
        // Only hiding posts a redraw; callers that show the cursor invalidate it themselves, as
        // the service does.
        if (!isShown) {
            postInvalidate();
        }
    }
}
