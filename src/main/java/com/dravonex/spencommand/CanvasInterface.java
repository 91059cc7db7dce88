package com.dravonex.spencommand;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Canvas contract. Methods such as getId, measure, getMeasuredWidth, setVisibility and
 * setOnTouchListener share View's signatures, so a View subclass implementing this interface
 * inherits them.
 */
interface CanvasInterface {
	
	public void setBitmap2(Bitmap bitmap, boolean addToUndo);
	
	public void loadImage(String imagePath, boolean addToUndo, Callbacks.OnResultListener listener);
	
	public void applyMode(boolean status, int index);
	
	/**
	 * Add Bitmap as new bitmapLayer on this Canvas bitmap
	 */
	public boolean addBitmap(Bitmap bitmap);
	
	/**
	 * Add bitmap layer to this Canvas
	 */
	public boolean addLayer(ImageViewWithSPen.BitmapLayer layer);
	
	public void setMode(boolean allowDraw, int mode);
	
	public void setOptions(boolean drawLine, boolean start);
	
	public void setDrawMode(int index, boolean start);
	
	public void setStrokeOptions(boolean save, boolean includeAlpha);
	
	public void clearAll();
	
	public boolean canUndo();
	
	public void resetView();
	
	public void clearCanvas();
	
	public void saveState();
	
	public boolean isSaving();
	
	public boolean canRedo();
	
	public boolean isEmpty();
	
	public void refresh();
	
	public void release();
	
	public void setEnabledState(boolean enable, boolean viewOnly);
	
	/**
	 * Makes again the drawing bitmaps that setGuideVisible(true) freed, before the canvas shows.
	 */
	public void prepareShow();
	
	/**
	 * True while the canvas holds no recorded strokes, so its stroke file has to be loaded again.
	 */
	public boolean needsReload();
	
	// Getter
	
	public Bitmap getBitmap();
	
	/**
	 * Get bitmap layer as array list
	 * @see com.dravonex.spencommand.ImageViewWithSPen.BitmapLayer
	 */
	public ArrayList<ImageViewWithSPen.BitmapLayer> getBitmapLayersArrayList();
	
	/**
	 * @return Bitmap layer size
	 */
	public int getBitmapLayersArrayListSize();
	
	public int getId();
	
	/**
	 * location needs room for two ints, as View.getLocationInWindow writes the x then y window
	 * coordinates into it.
	 */
	public void getLocationInWindow(int[] location);
	
	public int getMeasuredHeight();
	
	public int getMeasuredWidth();
	
	public int getPathArraySize();
	
	public boolean getShowHorizontalLines();
	
	public boolean getShowVerticalLines();
	
	public int getUndoRedoIndex();
	
	/**
	 * Both arguments are MeasureSpec-encoded values, as View.measure expects.
	 */
	public void measure(int widthSpec, int heightSpec);
	
	public Bitmap exportBitmap(boolean fill);
	
	public String toFileName(String originName);
	
	// Setter
	
	public void setGuideVisible(boolean value);
	
	public void setSnapEnabled(boolean value);
	
	public void setZoomEnabled(boolean value);
	
	/**
	 * color is a packed ARGB int, as for View.setBackgroundColor.
	 */
	public void setBackgroundColor(int color);
	
	public void setEnabled(boolean enabled);
	
	public void setEraserButtonControl(ImageView button);
	
	public void setKeepScreenOn(boolean value);
	
	public void setOnDrawFinishedListener(Callbacks.OnDrawFinishedListener listener);
	
	public void setOnTouchListener(View.OnTouchListener listener);
	
	public void setPenColorButtonControl(Button button);
	
	public void setRedoButtonControl(ImageView button);
	
	public void setTouchListenerStatus(boolean enable);
	
	public void setUndoButtonControl(ImageView button);
	
	public void setVisibility(int visibility);
}
