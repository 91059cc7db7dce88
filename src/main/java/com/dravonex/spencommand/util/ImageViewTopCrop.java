/*
 * Displays its drawable scaled to cover the whole padded view area while keeping the image's top
 * edge fixed, trimming any horizontal overflow equally from left and right. Each constructor
 * switches to matrix scaling so the computed matrix is used for drawing. The matrix is recomputed
 * both when the frame is set and after each layout pass.
 */
package com.dravonex.spencommand.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTopCrop extends ImageView {

    public ImageViewTopCrop(Context context) {
        super(context);
        this.setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setScaleType(ScaleType.MATRIX);
    }

    @TargetApi(21)
    public ImageViewTopCrop(
            Context context,
            AttributeSet attributeSet,
            int defStyleAttr,
            int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.setScaleType(ScaleType.MATRIX);
    }

    // Scales the drawable to fill the view, keeping the top edge and centering horizontally
    private void applyCenterCrop() {
        Matrix matrix = this.getImageMatrix();

        float scale;
        // Without a drawable there is nothing to crop.
        if (this.getDrawable() == null) {
            return;
        }
        int dwidth = this.getDrawable().getIntrinsicWidth();
        int dheight = this.getDrawable().getIntrinsicHeight();

        int vwidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        int vheight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();

        // Compares aspect ratios by cross-multiplying instead of dividing; a relatively wider
        // drawable is scaled to the view height, otherwise to the view width, so both sides cover
        // the view. Example: drawable 200x100 in a 100x100 view gives 20000 > 10000, so scale = 1.
        if (dwidth * vheight > vwidth * dheight) {
            scale = (float) vheight / (float) dheight;
        } else {
            scale = (float) vwidth / (float) dwidth;
        }
        matrix.setScale(scale, scale);

        // Continuing the example, 200 * 1 > 100, so the image shifts left by 50 and is centered.
        // Vertical overflow gets no translation, so the top stays aligned and the bottom is cut.
        if (dwidth * scale > vwidth) {
            //Crop horizontally
            matrix.postTranslate(-((dwidth * scale - vwidth) / 2), 0);
        }

        this.setImageMatrix(matrix);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Runs before super stores the new bounds, so getWidth still reports the old size here;
        // onLayout repeats the computation with the new size.
        this.applyCenterCrop();
        return super.setFrame(l, t, r, b);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.applyCenterCrop();
    }
}
