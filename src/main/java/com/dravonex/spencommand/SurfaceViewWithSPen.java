package com.dravonex.spencommand;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ReadOnlyBufferException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Random;

public class SurfaceViewWithSPen extends SurfaceView implements SurfaceHolder.Callback, CanvasInterface {
	// Internal stroke state classes backing the view's stroke management.
	private static abstract class StrokeSegment {
		// Construct a segment containing a single geometry path.
		StrokeSegment(float x, float y, float width) {
			this.width = width;
			path.reset();
			path.moveTo(x, y);
		}

		/**
		 * Appends a quadratic Bézier curve to this backing path.
		 */
		protected abstract void quadTo(float cx, float cy, float x, float y);

		// Clears the backing path.
		final void resetPath() {
			path.reset();
			path.reset();
		}

		// Nominal pen width of the backing path.
		final float width;
		// Geometry path containing a part of a pen stroke.
		final Path path = new Path();
	}
	static abstract class StrokeBase {
		// Creates an empty pen stroke.
		StrokeBase(float x, float y, int kind, int rangeMin, int rangeMax, int color, float widthMin, float widthMax, int alpha, int type) {
			// These ranges must be set before getWidthAt is called. brushRadius must be set before
			// initRect reads it. These overrides run before the PenStroke fields (segments,
			// currentSegment) are initialized, so they may use only StrokeBase state.
			widthRange.set(widthMin, widthMax);
			pressureRange.set(rangeMin, rangeMax);
			currentWidth = getWidthAt(kind);
			this.color = color;
			this.alpha = alpha;
			this.type = type;
			this.brushRadius = getWidthAt(rangeMax) * 0.51F;
			initRect(dirtyRect, x, y);
			initRect(strokeRect, x, y);
			lastPoints[0] = x;
			lastPoints[1] = y;
			deleted = false;
		}

		/**
		 * Initializes the supplied rectangle with a single path entity and the radius of the pen.
		 */
		abstract void initRect(Rect rectangle, float x, float y);

		/**
		 * Adds a drawn point to the rendering of the current stroke and updates its state.
		 */
		abstract StrokeBase addPoint(float lastX, float lastY, float x, float y, int kind);

		// Updates the supplied rectangle with the given path entity and the radius of the pen.
		abstract void expandRect(Rect rectangle, float x, float y);

		// Returns the width of the stroke for the specified pen pressure.
		abstract float getWidthAt(int kind);

		/**
		 * Adds a path entity to the dirty rectangle representing the bounds of this stroke.
		 */
		final void extendDirtyRect(float x, float y) {
			expandRect(dirtyRect, x, y);
		}

		 // Radius of the pen.
		float brushRadius;
		// Nominal pen thickness.
		float currentWidth = 0;
		// Range of thickness values for the pen.
		final PointF widthRange = new PointF(1F, 2F);
		// Range of pen pressure values for setting pen thickness.
		final Point pressureRange = new Point(1, 2);
		// Multiplier applied to width to smooth sudden jumps.
		float widthScale = 1;
		// ARGB stroke path color.
		final int color;
		// Stroke path alpha level.
		final int alpha;
		// Pen shape setting.
		final int type;
		// Last two points (4 coordinates) included in the pen stroke.
		float[] lastPoints = new float[4];

		// Rectangle describing the area modified since the last drawing.
		final Rect dirtyRect = new Rect(99999, 99999, 0, 0);
		// Rectangle describing the area drawn by the stroke.
		final Rect strokeRect = new Rect(99999, 99999, 0, 0);
		// {@code true} once the stroke has been finished.
		boolean deleted = false;
		// Index of the last segment drawn to the screen.
		int drawnIndex = 0;
	}
	private final static class QuadSegment extends StrokeSegment {
		QuadSegment(float x, float y, float width) {
			// Strokes carry widths in thousandths of a pixel, and a segment stores pixels.
			// Example: 6003.9 becomes 6.0039 px.
			super(x, y, width / 1000F);
		}

		@Override
		protected final void quadTo(float cx, float cy, float x, float y) {
			path.quadTo(cx, cy, x, y);
		}
	}
	private final static class PenStroke extends StrokeBase {
		// Constructs a pen using the fields of the supplied stroke configuration.
		PenStroke(StrokeParams strokeConfig) {
			this(strokeConfig.x, strokeConfig.y, strokeConfig.kind, strokeConfig.rangeMin, strokeConfig.rangeMax, strokeConfig.color, strokeConfig.widthMin, strokeConfig.widthMax, strokeConfig.alpha, strokeConfig.type);
		}

		// Constructs a pen using the supplied stroke configuration values.
		PenStroke(float x, float y, int kind, int rangeMin, int rangeMax, int color, float widthMin, float widthMax, int alpha, int type) {
			super(x, y, kind, rangeMin, rangeMax, color, widthMin, widthMax, alpha, type);
			currentSegment = new QuadSegment(x, y, currentWidth);
			segments.add(currentSegment);
		}

		@Override
		final StrokeBase addPoint(float lastX, float lastY, float x, float y, int kind) {
			if (segments == null) {
				return this;
			}
			if (currentSegment == null) {
				currentWidth = getWidthAt(kind);
				currentSegment = new QuadSegment(lastX, lastY, currentWidth);
				segments.add(currentSegment);
			}
			extendDirtyRect(x, y);
			expandRect(strokeRect, x, y);
			// Moves the previous point into slots 2 and 3 before storing the new one.
			// drawCurrentStroke uses both points to seed the next dirty area.
			System.arraycopy(lastPoints, 0, lastPoints, 2, 2);
			lastPoints[0] = x;
			lastPoints[1] = y;
			final float halfX = (x + lastX) / 2;
			final float halfY = (y + lastY) / 2;
			final float newWidth = getWidthAt(kind);
			final float distanceX = halfX - lastX;
			final float distanceY = halfY - lastY;
			// This is half the step length, measured from the last point to the midpoint.
			final float distance = (float)Math.sqrt(Math.pow(distanceX, 2D) + Math.pow(distanceY, 2D));
			// Fast moves thin the pen, down to 0.40. Moves of 1 px or less, including a NaN
			// distance, widen it back up to 1. The middle band pulls toward 0.70, and it also
			// lifts any scale below 0.70 up to 0.70.
			if (distance > 2.5F) {
				widthScale = Math.max(widthScale - 0.05F, 0.40F);
			}
			else if (!(distance > 1F)) {
				widthScale = Math.min(widthScale + 0.035F, 1F);
			}
			else {
				widthScale = Math.max(widthScale - 0.02F, 0.70F);
			}
			final float increase = newWidth * widthScale - currentWidth;
			// The threshold is in thousandths, so 100 × density means 0.1 × density px, for
			// example 0.2 px at density 2.
			if (Math.abs(increase) >= DisplayUtils.realDisplayInfo.metrics.density * 100F) {
				// Splits the curve into several segments when the width changes sharply.
				int intermediates = Math.min((int)Math.ceil(Math.abs(increase) / (100F * DisplayUtils.realDisplayInfo.metrics.density)), maxSegmentsPerStroke);
				// One intermediate per threshold step, capped by maxSegmentsPerStroke and by the
				// whole pixels of |distanceX| and |distanceY|, with a minimum of 1. Example: an
				// increase of 900 at density 3 gives ceil(900 / 300) = 3. Distances of 5.4 and 2.2
				// then cap it at 2, and widthStep becomes 450.
				intermediates = Math.min(intermediates, (int)Math.abs(distanceX));
				intermediates = Math.min(intermediates, (int)Math.abs(distanceY));
				intermediates = Math.max(1, intermediates);
				float widthStep = Math.abs(increase) / intermediates;
				if (increase < 0) {
					widthStep = -widthStep;
				}
				// The half step is split into intermediates + 1 parts. Control and end points are
				// nudged by 10% of a part.
				final float xStep = distanceX * (1F / (intermediates + 1));
				final float yStep = distanceY * (1F / (intermediates + 1));
				final float cxOffset = xStep * 0.1F;
				final float cyOffset = yStep * 0.1F;
				segments.ensureCapacity(segments.size() + intermediates);
				for (int tempStep = 1, step = 2; tempStep <= intermediates; tempStep++, step++) {
					final float cx1 = lastX + (xStep * step);
					final float cy1 = lastY + (yStep * step);
					currentSegment.quadTo(lastX + (xStep * tempStep) - cxOffset, lastY + (yStep * tempStep) - cyOffset, cx1 + cxOffset, cy1 + cyOffset);
					// Each new segment starts slightly behind where the previous curve ended, so
					// the two overlap. Its width grows by widthStep per step.
					currentSegment = new QuadSegment(cx1 - cxOffset, cy1 - cyOffset, currentWidth + (widthStep * tempStep));
					segments.add(currentSegment);
				}
				currentSegment.quadTo(halfX - xStep, halfY - yStep, halfX, halfY);
				// Restores thousandths from the last segment, so currentWidth has moved by
				// intermediates × widthStep. In the example above that is 2 × 450 = 900.
				currentWidth = currentSegment.width * 1000F;
			}
			else {
				// Each step curves from the previous midpoint to the new midpoint with the
				// previous point as control, so consecutive steps join without corners.
				currentSegment.quadTo(lastX, lastY, halfX, halfY);
			}
			return this;
		}

		@Override
		protected final void expandRect(Rect rectangle, float x, float y) {
			// brushRadius / 0.51 / 1000 is the full width in pixels at maximum pressure.
			// Rectangles therefore grow by the whole width, twice the pen's half-width.
			final float inflation = brushRadius / 0.51F / 1000F;
			rectangle.set(
				(int)Math.min(rectangle.left, x - inflation),
				(int)Math.min(rectangle.top, y - inflation),
				(int)Math.max(rectangle.right, x + inflation),
				(int)Math.max(rectangle.bottom, y + inflation)
			);
		}

		@Override
		protected final float getWidthAt(int kind) {
			final float width = widthRange.y - widthRange.x;
			final float quantum = width / maxPenValue;
			// Widths are returned in thousandths of a pixel. Example: widths 2 to 10, maxPenValue
			// 1024 and pressure range 1 to 1024 give width 8 and quantum 0.0078125. Pressure 512
			// then yields (2 + 0.0078125 + 512 × 7.9921875 / 1024) × 1000 ≈ 6003.9. A maxPenValue
			// of 0 divides a float by zero, giving infinity or NaN rather than an exception.
			return (widthRange.x + pressureRange.x * quantum + kind * ((width - (maxPenValue - pressureRange.y) * quantum - pressureRange.x * quantum) / maxPenValue)) * 1000F;
		}

		@Override
		protected final void initRect(Rect rectangle, float x, float y) {
			final float inflation = brushRadius / 0.51F / 1000F;
			rectangle.set((int)(x - inflation), (int)(y - inflation), (int)(x + inflation), (int)(y + inflation));
		}

		// Last geometry path created.
		private QuadSegment currentSegment = null;
		// Bézier curves and pen width data.
		final ArrayList<QuadSegment> segments = new ArrayList<>();
	}

	// Contains a complete set of stroke configuration values.
	static final class StrokeParams {
		// Creates a new stroke configuration using the supplied values.
		StrokeParams(float x, float y, int rangeMin, int rangeMax, int color, float widthMin, float widthMax, int alpha, int type) {
			this.x = x;
			this.y = y;
			// The initial stroke width uses pressure 1.
			kind = 1;
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
			this.color = color;
			this.widthMin = widthMin;
			this.widthMax = widthMax;
			this.alpha = alpha;
			this.type = type;
		}

		// Initial stroke x-coordinate.
		float x;
		// Initial stroke y-coordinate.
		float y;
		// Pressure used for the initial stroke width.
		int kind;
		// Lower bound of the pressure range.
		int rangeMin;
		// Upper bound of the pressure range.
		int rangeMax;
		// ARGB stroke path color.
		int color;
		// Minimum pen width.
		float widthMin;
		// Maximum pen width.
		float widthMax;
		// Alpha level for pen strokes.
		int alpha;
		// Pen shape setting.
		int type;
	}
	
	// Upper limit of intermediate segments created for one stroke step.
	static int maxSegmentsPerStroke = 40;
	// Maximum pen pressure value.
	static int maxPenValue;

	// Pen alpha level.
	private static int penAlpha = 255;
	// Draws strokes with a soft shadow outline if <code>1</code>.
	private static int smoothOutlinesFlag = 1;

	// Guards access to the active instance.
	private static final Object instanceLock = new Object();
	// Most recent view that received pen input.
	private static SurfaceViewWithSPen activeInstance;
	// {@code true} if native surface has been initialized; {@code false} otherwise.
	private boolean surfaceReady = false;
	// Action of the intent sent to the pen polling service.
	private String serviceAction = null;
	// Extra key sent with a zero value to the pen polling service.
	private String extraIndexKey = null;
	// Extra key for the on-screen location of this view.
	private String extraLocationKey = null;
	// Main view background.
	private final Paint backgroundPaint = new Paint();
	// Horizontal or vertical guide line paint.
	private final Paint guidePaint = new Paint();
	// Pen stroke line paint.
	private Paint strokePaint = null;
	// Paint used to composite the layer bitmaps.
	private final Paint layerPaint = new Paint();
	// Overlay compositing paint.
	private final Paint overlayPaint = new Paint();
	// Shadow stroke line paint.
	private final Paint shadowPaint = new Paint();
	// Drawing canvas
	private Canvas mainCanvas = new Canvas();
	// Shadow layer drawing canvas.
	private Canvas shadowLayerCanvas = null;
	// Stroke layer drawing canvas.
	private Canvas strokeLayerCanvas = null;
	// Main bitmap containing the rendered image.
	private Bitmap mainBitmap = null;
	// Shadow layer bitmap.
	private Bitmap shadowBitmap = null;
	// Stroke layer bitmap.
	private Bitmap strokeBitmap = null;
	// Background image drawn behind the strokes.
	private Bitmap backgroundImage = null;
	// Bottom-right extent of the drawn strokes.
	private Point dirtyBounds = new Point(0, 0);
	// Number of extra references to the background image before it may be recycled.
	private int backgroundRefCount = 0;
	// {@code true} if drawing canvas and bitmaps have been created; {@code false} otherwise.
	private boolean drawingReady = false;
	// {@code true} if this view has been drawn to the screen; {@code false} otherwise.
	private boolean hasDrawn = false;
	// {@code true} if horizontal guide lines are shown; {@code false} otherwise.
	private boolean showHorizontalLines = false;
	// {@code true} if vertical guide lines are shown; {@code false} otherwise.
	private boolean showVerticalLines = false;
	// Array of points used to render the horizontal guide lines.
	private float[] horizontalLines = null;
	// Array of points used to render the vertical guide lines.
	private float[] verticalLines = null;
	// {@code true} if the white button icons are used; {@code false} otherwise.
	private boolean darkTheme = false;
	// {@code true} if this view draws pen input; {@code false} otherwise.
	private boolean penTouchEnabled = true;
	// {@code true} if this view is enabled; {@code false} otherwise.
	private boolean viewEnabled = true;
	// {@code true} once this view has been released; {@code false} otherwise.
	private boolean destroyed = false;
	// Recorded stroke data.
	private FloatBuffer pathBuffer = null;
	// Scratch record for a stroke header.
	private float[] tempRecord = null;
	// Scratch record for a single point.
	private float[] tempHeader = null;
	// Buffer offsets of the recorded strokes.
	private ArrayList<Integer> strokeOffsets = null;
	// Number of recorded strokes that have not been finished.
	private int strokeCount = 0;
	// List of captured pen strokes.
	private ArrayList<PenStroke> strokes = null;
	// {@code true} if there are unsaved changes; {@code false} otherwise.
	private boolean dirty = false;
	// Stroke currently being drawn.
	private PenStroke currentStroke = null;
	// Serializes stroke access on the UI thread.
	private final Object strokeLock = new Object();
	// Index of last reached stroke in the list.
	private int undoIndex = -1;
	// Last point added to the current stroke.
	private final PointF lastPoint = new PointF(0F, 0F);
	// Pressure range used for the pen width.
	private final Point penSizeRange = new Point(1, 2);
	// Bitmap layers shown by this view.
	private ArrayList<ImageViewWithSPen.BitmapLayer> bitmapLayers = null;

	// Button used to raise undo actions.
	private ImageView undoButton = null;
	// Button used to raise redo actions.
	private ImageView redoButton = null;
	// Button used to activate the eraser tool.
	private ImageView eraserButton = null;
	// Button used to access the pen color picker.
	private Button penColorButton = null;
	// Paint holding the pen color.
	private Paint penPaint = null;
	// Dimensions of the last surface size.
	private Point lastSize = new Point(0, 0);
	// {@code true} if a resize is in progress; {@code false} otherwise.
	private boolean resizing = false;
	// Handles view redrawing events.
	private Callbacks.OnDrawFinishedListener drawFinishedListener = null;
	// Receives touch events that are not made with a stylus.
	private View.OnTouchListener touchListener = null;

	/**
	 * Handles the drawing messages on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 49 finishes a stroke, 50 starts one, 51 adds a point, 52 handles a
			// size change, 53 redraws the current stroke, and 98 redraws the view.
			switch (msg.what) {
				// Commits the stroke at undoIndex to the main bitmap with its alpha, shows the
				// frame, closes its record and forgets the active view.
				case 49: {
					synchronized (instanceLock) {
						if (activeInstance == null || !drawingReady || currentStroke == null) {
							return;
						}
					}
					if (undoIndex >= 0) {
						final boolean lastDrawn = hasDrawn && !dirty;
						final PenStroke p = strokes.get(undoIndex);
						strokePaint.setColor(p.color);
						strokeLayerCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
						if (p.type == 1) {
							shadowLayerCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
							shadowPaint.setColor(p.color);
							shadowPaint.setShadowLayer(shadowRadius, 0, 0, p.color);
							for (final QuadSegment shadowStrokePath: p.segments) {
								shadowPaint.setStrokeWidth(shadowStrokePath.width + 0.3F);
								shadowLayerCanvas.drawPath(shadowStrokePath.path, shadowPaint);
								strokePaint.setStrokeWidth(shadowStrokePath.width);
								strokeLayerCanvas.drawPath(shadowStrokePath.path, strokePaint);
							}
							overlayPaint.setAlpha(160);
							strokeLayerCanvas.drawBitmap(shadowBitmap, p.strokeRect, p.strokeRect, overlayPaint);
						}
						else {
							for (final QuadSegment strokePath: p.segments) {
								strokePaint.setStrokeWidth(strokePath.width);
								strokeLayerCanvas.drawPath(strokePath.path, strokePaint);
							}
						}
						layerPaint.setAlpha(p.alpha);
						mainCanvas.drawBitmap(strokeBitmap, p.strokeRect, p.strokeRect, layerPaint);
						hasDrawn = true;
						if (lastDrawn != hasDrawn && drawFinishedListener != null) {
							drawFinishedListener.onDrawFinished(true);
						}
					}
					else if (drawFinishedListener != null) {
						drawFinishedListener.onDrawFinished(false);
					}
					dirty = true;
					final Canvas backgroundCanvas = getHolder().lockCanvas(null);
					drawBackground(backgroundCanvas);
					if (backgroundImage != null) {
						backgroundCanvas.drawBitmap(backgroundImage, 0, 0, null);
					}
					backgroundCanvas.drawBitmap(mainBitmap, 0, 0, null);
					shadowLayerCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
					strokeLayerCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
					getHolder().unlockCanvasAndPost(backgroundCanvas);
					lastPoint.set(0, 0);
					if (pathBuffer != null) {
						// Closes the record opened in message 50. loadImage uses this marker to
						// end the stroke, and offset + size + 2 points just past it.
						pathBuffer.put(-5555.5F);
						if (strokeOffsets.size() > 0) {
							final int strokeOffset = strokeOffsets.get(strokeOffsets.size() - 1);
							// Replaces the placeholder written at offset + 1 with the number of
							// floats after the signature and size slots. Example: 13 header
							// floats, two 3-float points and the end marker put the position 20
							// floats past the offset, so 18 is stored. Every reader finds the end
							// of a record at offset + size + 2.
							pathBuffer.put(
								strokeOffset + 1,
								pathBuffer.position() - strokeOffset - 2
							);
						}
						synchronized (strokeLock) {
							currentStroke.deleted = true;
						}
						// The count never goes below 0, even if a finish arrives without a
						// recorded start.
						--strokeCount;
						if (strokeCount < 0) {
							strokeCount = 0;
						}
					}
					synchronized (strokeLock) {
						currentStroke = null;
					}
					// Drops any redo tail so the finished stroke is the newest one.
					removeStrokesAboveIndex();
					updateUndoRedoIcons();
					synchronized (instanceLock) {
						// Until a stylus down or a button press sets an instance again, postPoint
						// has no target.
						activeInstance = null;
					}
					break;
				}
				case 50: {
					if (!drawingReady) {
						return;
					}
					// Runs before the stroke is added, so the stroke lands right after undoIndex
					// and the buffer position sits behind the last kept record.
					resetView();
					synchronized (strokeLock) {
						currentStroke = null;
					}
					// A buffer without room for a header and its end marker takes no stroke.
					if (pathBuffer != null && pathBuffer.remaining() < 14) {
						break;
					}
					final StrokeParams o = (StrokeParams)msg.obj;
					final PenStroke stroke = new PenStroke(o);
					if (addStroke(stroke, o.x, o.y)) {
						// Recording only happens after clearAll has created the buffer and the
						// offset list.
						if (strokeOffsets != null) {
							// The 13-float header holds the signature, a size placeholder patched
							// in message 49 and version 10, followed by the StrokeParams fields in
							// the order loadImage reads them back.
							tempRecord[0] = -9999.9F;
							tempRecord[1] = -8888.8F;
							tempRecord[2] = 10F;
							tempRecord[3] = o.x;
							tempRecord[4] = o.y;
							tempRecord[5] = o.kind;
							tempRecord[6] = o.rangeMin;
							tempRecord[7] = o.rangeMax;
							tempRecord[8] = o.color;
							tempRecord[9] = o.widthMin;
							tempRecord[10] = o.widthMax;
							tempRecord[11] = o.alpha;
							tempRecord[12] = o.type;
							// The offset is taken before the put so it points at the signature.
							// strokeOffsets and strokes must stay index-aligned, because trimming
							// removes the same index from both.
							strokeOffsets.add(pathBuffer.position());
							++strokeCount;
							pathBuffer.put(tempRecord);
						}
					}
					break;
				}
				case 51: {
					// Points of a stroke that was not taken are dropped.
					if (currentStroke == null) {
						break;
					}
					// arg1 and arg2 are ints, so points arrive in whole pixels. obj carries the
					// pressure as an Integer.
					final float pointX = msg.arg1;
					final float pointY = msg.arg2;
					final int value = (int)msg.obj;
					addPoint(pointX, pointY, value);
					scheduleRedraw();
					// A point is recorded while room for it and the stroke's end marker remains.
					if (pathBuffer != null && pathBuffer.remaining() > 3) {
						tempHeader[0] = pointX;
						tempHeader[1] = pointY;
						tempHeader[2] = value;
						pathBuffer.put(tempHeader);
					}
					break;
				}
				case 52: {
					updateUndoRedoIcons();
					// Bitmaps are rebuilt for the first size, after saveState, or when drawing is
					// already ready. surfaceChanged clears drawingReady, so otherwise the existing
					// bitmaps are kept and a redraw is posted, rebuilding strokes only when the
					// area changed.
					if (!(lastSize.x > 0 && lastSize.y > 0) || resizing || drawingReady) {
						final boolean sizeChanged = resizeBitmaps(msg.arg1, msg.arg2, lastSize.x, lastSize.y, resizing);
						if (drawingReady) {
							// A true result means fresh, empty bitmaps, so all strokes are
							// rebuilt. Otherwise the kept content is simply shown.
							if (!sizeChanged) {
								setSnapEnabled(false);
							}
							else {
								setZoomEnabled(true);
							}
						}
					}
					else {
						hasDrawn = false;
						drawingReady = true;
						setZoomEnabled(lastSize.x > 0 && lastSize.y > 0 && (msg.arg1 * msg.arg2) != (lastSize.x * lastSize.y));
					}
					lastSize.set(msg.arg1, msg.arg2);
					break;
				}
				// Posted by scheduleRedraw, so at most one is queued at a time.
				case 53: {
					drawCurrentStroke(getHolder());
					break;
				}
				// Posted by setZoomEnabled. An arg1 of 1 rebuilds all strokes.
				case 98: {
					setSnapEnabled(msg.arg1 == 1);
					break;
				}
				default: {
					break;
				}
			}
		}
	};
	// Minimum stroke width, 1.2f by default.
	private final float minStrokeWidth = Math.max(1.2F, isInEditMode() ? 1.2F : 1.2F * DisplayUtils.realDisplayInfo.metrics.density);
	// Maximum stroke width, 4 by default.
	private final float maxStrokeWidth = Math.max(4F, isInEditMode() ? 4F : 4F * DisplayUtils.realDisplayInfo.metrics.density);
	// Shadow radius, 0.15f by default.
	private final float shadowRadius = Math.max(0.15F, isInEditMode() ? 0.15F : 0.15F * DisplayUtils.realDisplayInfo.metrics.density);
	// Range of values the pen width may be adjusted to.
	private final PointF penWidthRange = new PointF(isInEditMode() ? minStrokeWidth : PrefsStore.zoomFactor * DisplayUtils.realDisplayInfo.metrics.density, isInEditMode() ? maxStrokeWidth : PrefsStore.maxZoom * DisplayUtils.realDisplayInfo.metrics.density);

	public SurfaceViewWithSPen(Context context) {
		super(context);
		// Field initializers such as penWidthRange and the paints have run before this call, so
		// init() can read them.
		init(context, null);
	}

	public SurfaceViewWithSPen(Context context, AttributeSet attr) {
		super(context, attr);
		init(context, attr);
	}

	/**
	 * Draws the background and enabled guides for the window to the supplied canvas, if it exists.
	 * 
	 * @param target Canvas to process.
	 */
	private void drawBackground(final Canvas target) {
		if (!surfaceReady || destroyed) {
			return;
		}
		target.drawPaint(backgroundPaint);
		if (showHorizontalLines) {
			target.drawLines(horizontalLines, guidePaint);
		}
		if (showVerticalLines) {
			target.drawLines(verticalLines, guidePaint);
		}
	}

	/**
	 * Sets the option indicating whether the guide for horizontal lines should be shown behind stroke paths.
	 * 
	 * @param show <code>true</code> if the line guide pattern should be shown behind strokes; <code>false</code> otherwise.
	 * @param autoDraw <code>true</code> if the layer guide should automatically redraw; <code>false</code> otherwise.
	 */
	private void updateHorizontalLines(final SurfaceHolder holder, final boolean show, final boolean autoDraw) {
		showHorizontalLines = show;
		if (surfaceReady && autoDraw) {
			this.drawFrame(holder);
		}
	}

	/**
	 * Populates the preset color buttons of a pen editor.
	 * 
	 * @param view Pen editor view receiving the buttons.
	 * @param currentColor Color wheel updated when a preset color is picked.
	 */
	private void populatePresetColors(final View view, final ColorDialogPreference.ColorWheelView currentColor) {
		final LinearLayout parentLayout = view.findViewById(R.id.linearLayout_penEditor_colorsAndPresets);
		final RelativeLayout layout = view.findViewById(R.id.linearLayout_penEditor_presetColors);
		final int width = layout.getMeasuredWidth();
		final int height = parentLayout.getMeasuredHeight();
		if (!(width > 0 && height > 0)) {
			return;
		}
		final int quantum = (int)(17F * DisplayUtils.realDisplayInfo.metrics.density);
		final int margin = (int)(3F * DisplayUtils.realDisplayInfo.metrics.density);
		final Random rnd = new Random();
		final View.OnClickListener colorClickListener = v -> {
			final int colorValue = (int)v.getTag();
			if (currentColor != null) {
				currentColor.setColor(colorValue);
			}
			setPenColor(colorValue);
			final ImageViewWithSPen preview = view.findViewById(R.id.imageView_penEditor_preview);
			if (preview != null) {
				preview.clear();
				preview.setPenColor(colorValue);
				preview.appendStroke((int)(preview.getMeasuredHeight() / DisplayUtils.realDisplayInfo.metrics.density) - 12, (int)(preview.getMeasuredWidth() / DisplayUtils.realDisplayInfo.metrics.density) - 12, preview.sizeRange.x, preview.sizeRange.y, preview.penAlpha, preview.outlineSmoothing);
				preview.redrawAll();
			}
		};
		// Fills the measured area row by row, and the first column and first row advance twice.
		// Example: at density 2 a button is 34 px with 6 px margins, so a 300 px row holds 6
		// buttons and a 150 px height holds 3 rows.
		int top = 0, rowFirst = 0, previousRowFirst = 0;
		while (top < height) {
			int left = 0, previous = 0;
			while (left < width) {
				final Button b = new Button(view.getContext());
				b.setId(View.generateViewId());
				final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(quantum, quantum);
				if (previous != 0) {
					lp.removeRule(RelativeLayout.ALIGN_PARENT_START);
					lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
					lp.addRule(RelativeLayout.END_OF, previous);
					lp.addRule(RelativeLayout.ALIGN_TOP, rowFirst);
					lp.setMargins(margin, lp.topMargin, margin, lp.bottomMargin);
				}
				else {
					final int leftMargin;
					if (previousRowFirst != 0) {
						lp.removeRule(RelativeLayout.ALIGN_PARENT_START);
						lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
						lp.addRule(RelativeLayout.BELOW, previousRowFirst);
						lp.addRule(RelativeLayout.ALIGN_START, previousRowFirst);
						leftMargin = lp.leftMargin;
					}
					else {
						lp.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						leftMargin = margin;
					}
					lp.setMargins(leftMargin, margin, margin, margin);
					// generateViewId returns positive ids, so 0 marks that no row or previous
					// button exists yet.
					rowFirst = b.getId();
				}
				// Colors are random, so each opening shows a new set. The tag carries the color to
				// the click listener.
				final int colorValue = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
				b.setTag(colorValue);
				b.setText("");
				b.setOnClickListener(colorClickListener);
				b.setLayoutParams(lp);
				layout.addView(b);
				b.measure(0, 0);
				final Bitmap buffer = Bitmap.createBitmap(b.getMeasuredWidth(), b.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
				buffer.eraseColor(colorValue);
				new Canvas(buffer).setBitmap(buffer);
				b.setBackground(new BitmapDrawable(getResources(), buffer));
				if (left == 0) {
					left += quantum + lp.leftMargin + lp.rightMargin;
				}
				left += quantum + lp.leftMargin + lp.rightMargin;
				previous = b.getId();
			}
			if (top == 0) {
				top += quantum + margin * 2;
			}
			top += quantum + margin * 2;
			previousRowFirst = rowFirst;
		}
	}

	/**
	 * Sets the option indicating whether the guide for vertical lines should be shown behind stroke paths.
	 *
	 * @param show <code>true</code> if the line guide pattern should be shown behind strokes; <code>false</code> otherwise.
	 * @param autoDraw <code>true</code> if the layer guide should automatically redraw; <code>false</code> otherwise.
	 */
	private void updateVerticalLines(final SurfaceHolder holder, boolean show, boolean autoDraw) {
		showVerticalLines = show;
		if (surfaceReady && autoDraw) {
			this.drawFrame(holder);
		}
	}

	/**
	 * Attempts to draw the current offscreen bitmap to the native surface using the instance's <code>holder</code>.
	 *
	 * @return <code>true</code> if the entire offscreen bitmap was drawn to the screen; <code>false</code> otherwise.
	 */
	private boolean drawFrame(final SurfaceHolder holder) {
		if (drawingReady && surfaceReady && !destroyed) {
			// onDrawFinished(true) fires only when the view was not already drawn and clean. A
			// refused draw always reports false.
			final boolean lastDrawn = hasDrawn && !dirty;
			final Canvas canvas = holder.lockCanvas(null);
			drawBackground(canvas);
			if (backgroundImage != null) {
				canvas.drawBitmap(backgroundImage, 0, 0, null);
			}
			canvas.drawBitmap(mainBitmap, 0, 0, null);
			holder.unlockCanvasAndPost(canvas);
			hasDrawn = true;
			if (lastDrawn != hasDrawn && drawFinishedListener != null) {
				drawFinishedListener.onDrawFinished(true);
			}
			return true;
		} else {
			if (drawFinishedListener != null) {
				drawFinishedListener.onDrawFinished(false);
			}
			return false;
		}
	}

	private boolean postMessage(final int what, final int arg1, final int arg2, final Object obj) {
		final Message m = new Message();
		m.what = what;
		m.arg1 = arg1;
		m.arg2 = arg2;
		m.setData(null);
		m.obj = obj;
		return mHandler.sendMessage(m);
	}

	/**
	 * Draws the not yet drawn segments of the current stroke to the dirty area of the native surface. No actions are
	 * performed if drawing canvas and layer bitmaps have not been created, or this class has been released.
	 * 
	 * @return <code>true</code> if the surface was drawn; <code>false</code> otherwise.
	 */
	private boolean drawCurrentStroke(final SurfaceHolder holder) {
		if (!drawingReady || !surfaceReady || destroyed) {
			if (drawFinishedListener != null) {
				drawFinishedListener.onDrawFinished(false);
			}
			return false;
		}
		final boolean lastDrawn = hasDrawn && !dirty;
		final Canvas captureCanvas;
		synchronized (strokeLock) {
			if (currentStroke != null) {
				captureCanvas = holder.lockCanvas(currentStroke.dirtyRect);
				drawBackground(captureCanvas);
				if (backgroundImage != null) {
					captureCanvas.drawBitmap(backgroundImage, 0, 0, null);
				}
				captureCanvas.drawBitmap(mainBitmap, currentStroke.dirtyRect, currentStroke.dirtyRect, null);
				strokePaint.setColor(currentStroke.color);
				if (currentStroke.type == 1) {
					for (int z = currentStroke.drawnIndex; z < currentStroke.segments.size(); ++z) {
						final QuadSegment shadowStrokePath = currentStroke.segments.get(z);
						strokePaint.setStrokeWidth(shadowStrokePath.width + 0.5F);
						shadowLayerCanvas.drawPath(shadowStrokePath.path, strokePaint);
						strokePaint.setStrokeWidth(shadowStrokePath.width);
						strokeLayerCanvas.drawPath(shadowStrokePath.path, strokePaint);
					}
					overlayPaint.setAlpha(160);
					strokeLayerCanvas.drawBitmap(shadowBitmap, currentStroke.dirtyRect, currentStroke.dirtyRect, overlayPaint);
					if (currentStroke.alpha == 255) {
						mainCanvas.drawBitmap(shadowBitmap, currentStroke.dirtyRect, currentStroke.dirtyRect, overlayPaint);
					}
				}
				else {
					for (int z = currentStroke.drawnIndex; z < currentStroke.segments.size(); ++z) {
						final QuadSegment strokePath = currentStroke.segments.get(z);
						strokePaint.setStrokeWidth(strokePath.width);
						strokeLayerCanvas.drawPath(strokePath.path, strokePaint);
					}
				}
				layerPaint.setAlpha(currentStroke.alpha);
				captureCanvas.drawBitmap(strokeBitmap, currentStroke.dirtyRect, currentStroke.dirtyRect, layerPaint);
				// The last segment stays pending because addPoint keeps appending curves to it, so
				// it is drawn again next frame.
				currentStroke.drawnIndex = currentStroke.segments.size() - 1;
				// Only opaque strokes are copied into the main bitmap while drawing. Translucent
				// ones are committed once in message 49, because repeated copies over overlapping
				// dirty areas would stack their alpha.
				if (currentStroke.alpha == 255) {
					mainCanvas.drawBitmap(strokeBitmap, currentStroke.dirtyRect, currentStroke.dirtyRect, layerPaint);
				}
				// The next dirty area starts from the segment between the last two points, since
				// that segment is redrawn.
				currentStroke.initRect(currentStroke.dirtyRect, currentStroke.lastPoints[2], currentStroke.lastPoints[3]);
				currentStroke.extendDirtyRect(currentStroke.lastPoints[0], currentStroke.lastPoints[1]);
				dirtyBounds.set(Math.max(dirtyBounds.x, currentStroke.strokeRect.right), Math.max(dirtyBounds.y, currentStroke.strokeRect.bottom));
			}
			else {
				captureCanvas = holder.lockCanvas(null);
				drawBackground(captureCanvas);
				captureCanvas.drawBitmap(mainBitmap, 0, 0, null);
			}
		}
		holder.unlockCanvasAndPost(captureCanvas);
		hasDrawn = true;
		if (lastDrawn != hasDrawn && drawFinishedListener != null) {
			drawFinishedListener.onDrawFinished(true);
		}
		return true;
	}

	/**
	 * Draws each of the strokes up to the undo index as a series of quadratic Bézier curves. No actions are performed
	 * if drawing canvas and layer bitmaps have not been created, or this class has been released.
	 * 
	 * @param updateMainLayer <code>true</code> if the main drawing layer referenced by the layer canvas should be updated; <code>false</code> otherwise.
	 * @return <code>true</code> if the entire offscreen bitmap was drawn to the screen; <code>false</code> otherwise.
	 */
	private boolean redrawAllStrokes(final SurfaceHolder holder, final boolean updateMainLayer) {
		if (!drawingReady || !surfaceReady || destroyed) {
			if (drawFinishedListener != null) {
				drawFinishedListener.onDrawFinished(false);
			}
			return false;
		}
		final boolean lastDrawn = hasDrawn && !dirty;
		final Canvas captureCanvas = holder.lockCanvas(null);
		// With updateMainLayer the background is baked into the main bitmap, as exportBitmap
		// needs. Otherwise the background goes only to the screen, and the main bitmap holds the
		// strokes over transparency.
		final Canvas lastCanvas = updateMainLayer ? mainCanvas : captureCanvas;
		mainCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		shadowLayerCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		strokeLayerCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		dirtyBounds.set(0, 0);
		// Nothing is replayed without strokes, a pen maximum above 0, and an undo index inside the
		// list.
		if (strokes == null || strokes.size() <= 0 || maxPenValue <= 0 || undoIndex < 0 || undoIndex >= strokes.size()) {
			if (backgroundImage != null) {
				if (updateMainLayer) {
					drawBackground(mainCanvas);
					if (backgroundImage != null) {
						mainCanvas.drawBitmap(backgroundImage, 0, 0, null);
					}
				}
				drawBackground(captureCanvas);
				captureCanvas.drawBitmap(backgroundImage, 0, 0, null);
			}
			else if (!updateMainLayer) {
				drawBackground(captureCanvas);
			}
			else {
				drawBackground(mainCanvas);
				captureCanvas.drawBitmap(mainBitmap, 0, 0, null);
			}
		}
		else {
			drawBackground(lastCanvas);
			if (backgroundImage != null) {
				lastCanvas.drawBitmap(backgroundImage, 0, 0, null);
			}
			for (int i = 0; i < strokes.size(); ++i) {
				final PenStroke p = strokes.get(i);
				strokeLayerCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
				strokePaint.setColor(p.color);
				if (p.type == 1) {
					shadowLayerCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
					shadowPaint.setColor(p.color);
					shadowPaint.setShadowLayer(shadowRadius, 0, 0, p.color);
					for (final QuadSegment shadowStrokePath: p.segments) {
						shadowPaint.setStrokeWidth(shadowStrokePath.width + 0.3F);
						shadowLayerCanvas.drawPath(shadowStrokePath.path, shadowPaint);
						strokePaint.setStrokeWidth(shadowStrokePath.width);
						strokeLayerCanvas.drawPath(shadowStrokePath.path, strokePaint);
					}
					// Example: alpha 255 draws the shadow at 130, and alpha 128 draws it at 65.
					layerPaint.setAlpha(Math.round(130F * (p.alpha / 255F)));
					mainCanvas.drawBitmap(shadowBitmap, p.strokeRect, p.strokeRect, layerPaint);
				}
				else {
					for (final QuadSegment strokePath: p.segments) {
						strokePaint.setStrokeWidth(strokePath.width);
						strokeLayerCanvas.drawPath(strokePath.path, strokePaint);
					}
				}
				dirtyBounds.set(Math.max(dirtyBounds.x, p.strokeRect.right), Math.max(dirtyBounds.y, p.strokeRect.bottom));
				overlayPaint.setAlpha(p.alpha);
				mainCanvas.drawBitmap(strokeBitmap, p.strokeRect, p.strokeRect, overlayPaint);
				p.drawnIndex = p.segments.size() - 1;
				// Strokes beyond undoIndex stay in the list for redo but are not drawn.
				if (i == undoIndex) {
					break;
				}
			}
			captureCanvas.drawBitmap(mainBitmap, 0, 0, null);
		}
		holder.unlockCanvasAndPost(captureCanvas);
		shadowLayerCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		strokeLayerCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		hasDrawn = true;
		if (lastDrawn != hasDrawn && drawFinishedListener != null) {
			drawFinishedListener.onDrawFinished(true);
		}
		return true;
	}

	/**
	 * Adds the supplied stroke to the collection and initializes the last point using the supplied coordinates.
	 * If the stroke could not be added, the current stroke is set to <code>null</code>.
	 * 
	 * @param p Next stroke to be added to this collection.
	 * @param x Initial x-coordinate of this stroke.
	 * @param y Initial y-coordinate of this stroke.
	 * @return <code>true</code> if the element was added, <code>false</code> otherwise.
	 */
	private boolean addStroke(final PenStroke p, final float x, final float y) {
		if (strokes.add(p)) {
			dirty = true;
			synchronized (strokeLock) {
				currentStroke = p;
			}
			undoIndex = strokes.size() - 1;
			lastPoint.set(x, y);
			return true;
		} else {
			synchronized (strokeLock) {
				currentStroke = null;
			}
			return false;
		}
	}

	// Resizes the drawing bitmaps; returns true if new bitmaps were created without copying old content.
	private boolean resizeBitmaps(final int width, final int height, final int lastWidth, final int lastHeight, final boolean disableAntialiasing) {
		if (isInEditMode()) {
			return true;
		}
		drawingReady = false;
		if (width > 50 && height > 50) {
			if (disableAntialiasing) {
				resizing = false;
			}
			final boolean sizeChanged;
			if (mainBitmap != null) {
				// In this branch sizeChanged is true only when both dimensions are unchanged. That
				// case reallocates, while any strictly smaller dimension reconfigures in place.
				if (width <= lastWidth && height <= lastHeight && width <= mainBitmap.getWidth() && height <= mainBitmap.getHeight()) {
					sizeChanged = !(width < lastWidth || height < lastHeight);
				}
				else {
					// When the resizing flag is passed as disableAntialiasing, old content is not
					// copied. The notice stays on screen until the strokes are rebuilt.
					if (disableAntialiasing) {
						final int c = backgroundPaint.getColor();
						final Paint noticePaint = new Paint();
						noticePaint.setTypeface(Typeface.DEFAULT);
						noticePaint.setTextSize(27F);
						noticePaint.setAntiAlias(true);
						// The notice uses the background's RGB inverted with the same alpha.
						// Example: 0xFFFFE080 gives 0xFF001F7F.
						noticePaint.setColor(Color.argb(Color.alpha(c), 255 - Color.red(c), 255 - Color.green(c), 255 - Color.blue(c)));
						final Canvas buffer = getHolder().lockCanvas(null);
						drawBackground(buffer);
						if (backgroundImage != null) {
							buffer.drawBitmap(backgroundImage, 0, 0, null);
						}
						final String message = getContext().getString(R.string.general_collectingData);
						final Rect r = new Rect();
						noticePaint.getTextBounds(message, 0, message.length(), r);
						buffer.drawText(message, width - r.width() - 25, height - r.height(), noticePaint);
						getHolder().unlockCanvasAndPost(buffer);
					}
					sizeChanged = true;
				}
			}
			else {
				sizeChanged = true;
			}
			final int w2, h2;
			// Bitmaps never shrink below the drawn extent, so strokes past the new edge are kept.
			// Example: a width of 600 with dirtyBounds.x 720 keeps 720.
			if (dirtyBounds.x > 0 && dirtyBounds.y > 0) {
				w2 = width >= dirtyBounds.x ? width : dirtyBounds.x;
				h2 = height >= dirtyBounds.y ? height : dirtyBounds.y;
			}
			else {
				w2 = width;
				h2 = height;
			}
			boolean copyResult = true;
			if (sizeChanged) {
				drawingReady = false;
				final Bitmap lastBitmap = mainBitmap;
				mainBitmap = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
				mainCanvas.setBitmap(mainBitmap);
				if (!(lastBitmap == null || disableAntialiasing)) {
					drawBackground(mainCanvas);
					mainCanvas.drawBitmap(lastBitmap, 0, 0, null);
					copyResult = false;
				}
			}
			else {
				// reconfigure only fits sizes within the existing allocation. A larger size throws
				// IllegalArgumentException.
				mainBitmap.reconfigure(w2, h2, mainBitmap.getConfig());
				mainCanvas.setBitmap(mainBitmap);
			}
			if (shadowLayerCanvas != null && shadowBitmap != null) {
				if (!sizeChanged && shadowBitmap.getWidth() >= w2 && shadowBitmap.getHeight() >= h2) {
					shadowBitmap.reconfigure(w2, h2, shadowBitmap.getConfig());
					shadowLayerCanvas.setBitmap(shadowBitmap);
				}
				else {
					final Bitmap lastBitmap = shadowBitmap;
					shadowBitmap = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
					shadowLayerCanvas.setBitmap(shadowBitmap);
					if (!(lastBitmap == null || disableAntialiasing)) {
						shadowLayerCanvas.drawBitmap(lastBitmap, 0, 0, null);
						copyResult = false;
					}
				}
			}
			if (strokeLayerCanvas != null && strokeBitmap != null) {
				if (sizeChanged || strokeBitmap.getWidth() < w2 || strokeBitmap.getHeight() < h2) {
					final Bitmap lastBitmap = strokeBitmap;
					strokeBitmap = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
					strokeLayerCanvas.setBitmap(strokeBitmap);
					if (!(lastBitmap == null || disableAntialiasing)) {
						strokeLayerCanvas.drawBitmap(lastBitmap, 0, 0, null);
						copyResult = false;
					}
				}
				else {
					strokeBitmap.reconfigure(w2, h2, strokeBitmap.getConfig());
					strokeLayerCanvas.setBitmap(strokeBitmap);
				}
			}
			drawingReady = true;
			// Returns true only for fresh bitmaps with nothing copied, which tells message 52 to
			// rebuild all strokes.
			if (sizeChanged && copyResult) {
				return true;
			}
		} else {
			// Sizes of 50 px or less shrink every drawing bitmap except the background image to
			// 1x1 and reset the pen alpha and the outline flag.
			if (mainBitmap != null) {
				mainBitmap.reconfigure(1, 1, mainBitmap.getConfig());
			}
			if (shadowBitmap != null) {
				shadowBitmap.reconfigure(1, 1, shadowBitmap.getConfig());
			}
			if (strokeBitmap != null) {
				strokeBitmap.reconfigure(1, 1, strokeBitmap.getConfig());
			}
			if (shadowLayerCanvas != null && shadowBitmap != null) {
				shadowBitmap.reconfigure(1, 1, shadowBitmap.getConfig());
			}
			if (strokeLayerCanvas != null && strokeBitmap != null) {
				strokeBitmap.reconfigure(1, 1, strokeBitmap.getConfig());
			}
			penAlpha = 255;
			smoothOutlinesFlag = 1;
		}
		return false;
	}

	/**
	 * Initializes the paints and the layer canvases, then applies the values of the supplied attribute set.
	 * 
	 * @param c Instantiation data for this object.
	 * @param attributeSet XML attributes of this view.
	 */
	private void init(final Context c, final AttributeSet attributeSet) {
		if (penPaint == null) {
			penPaint = new Paint();
			// The initial pen color is the one that setDrawMode(…, true) stores in
			// PrefsStore.backgroundColor.
			penPaint.setColor(PrefsStore.backgroundColor);
		}
		penPaint.setAntiAlias(true);
		penPaint.setDither(false);
		penPaint.setStyle(Paint.Style.STROKE);
		penPaint.setStrokeWidth(penWidthRange.x);
		backgroundPaint.setColor(!isInEditMode() ? getResources().getColor(R.color.postIT_base) : Color.BLACK);
		backgroundPaint.setDither(false);
		backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		backgroundPaint.setStrokeWidth(1F);
		guidePaint.setAntiAlias(true);
		if (!isInEditMode()) {
			guidePaint.setColor(getResources().getColor(R.color.postIT_baseBorder));
		}
		guidePaint.setDither(false);
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setStrokeWidth(1F);
		strokePaint = new Paint(penPaint);
		strokePaint.setDither(false);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setPathEffect(new ComposePathEffect(new CornerPathEffect(50), new CornerPathEffect(50)));
		// Anti-aliasing is off in the SURFACEVIEW and TEXTUREVIEW render modes, where the layer
		// paints below also drop filtering.
		strokePaint.setAntiAlias(AppConfig.RenderMode.SURFACEVIEW != PrefsStore.renderModeConfig && AppConfig.RenderMode.TEXTUREVIEW != PrefsStore.renderModeConfig);
		strokePaint.setAlpha(0xff);
		strokePaint.setFilterBitmap(false);
		// Copied after the stroke setup so the layer paints share its cap, join and path effect.
		layerPaint.set(strokePaint);
		overlayPaint.set(strokePaint);
		shadowPaint.set(strokePaint);
		if (PrefsStore.renderModeConfig == AppConfig.RenderMode.SURFACEVIEW || PrefsStore.renderModeConfig == AppConfig.RenderMode.TEXTUREVIEW) {
			layerPaint.setFilterBitmap(false);
			layerPaint.setAntiAlias(false);
			overlayPaint.setFilterBitmap(false);
			overlayPaint.setAntiAlias(false);
			shadowPaint.setFilterBitmap(false);
			shadowPaint.setAntiAlias(false);
		}
		if (shadowLayerCanvas == null) {
			shadowLayerCanvas = new Canvas();
		}
		if (shadowBitmap == null) {
			shadowBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		shadowLayerCanvas.setBitmap(shadowBitmap);
		if (strokeLayerCanvas == null) {
			strokeLayerCanvas = new Canvas();
		}
		if (strokeBitmap == null) {
			strokeBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		strokeLayerCanvas.setBitmap(strokeBitmap);
		strokes = new ArrayList<>();
		// maxPenValue stays 0 when there is no touch state, and redrawAllStrokes then replays
		// nothing.
		if (!isInEditMode()) {
			maxPenValue = SpenCommandApplication.getInstance().touchState != null ? SpenCommandApplication.getInstance().touchState.toolType : 0;
			// Uses integer division: 1024 gives 40, 4096 gives 160, and anything below 26 gives 0,
			// which addPoint then raises to one intermediate.
			maxSegmentsPerStroke = maxPenValue * 40 / 1024;
			penSizeRange.x = Math.max(PrefsStore.cursorMode, 1);
			penSizeRange.y = Math.min(PrefsStore.maskBits, maxPenValue);
		}
		if (attributeSet != null) {
			TypedArray attr = null;
			try {
				attr = c.obtainStyledAttributes(attributeSet, R.styleable.ImageViewWithSPen);
				// The numbers are positions within the R.styleable.ImageViewWithSPen array, so
				// they follow that array's order.
				for (int alpha = attr.getIndexCount(), z = 0; z < alpha; ++z) {
					final int element = attr.getIndex(z);
					if (element == 0) {
						// A mode of -1 as a color int is opaque white.
						applyMode(attr.getBoolean(element, false), -1);
					}
					else if (element == 1) {
						setMode(attr.getBoolean(element, false), -1);
					}
					else if (element == 2) {
						setEnabled(attr.getBoolean(element, true));
					}
					else if (element == 3) {
						setEnabledState(attr.getBoolean(element, false), false);
					}
				}
			}
			finally {
				if (attr != null) {
					attr.recycle();
				}
			}
		}
		// Surface callbacks are only registered outside edit mode, so surfaceReady never becomes
		// true in the layout editor.
		if (!isInEditMode()) {
			final SurfaceHolder holder = getHolder();
			holder.setFormat(PixelFormat.RGBA_8888);
			holder.addCallback(this);
		}
	}

	/**
	 * Adds a point to the current stroke.
	 *
	 * @param x Horizontal coordinate of the point.
	 * @param y Vertical coordinate of the point.
	 * @param kind Sensed pressure from the pen.
	 */
	private void addPoint(final float x, final float y, final int kind) {
		// A current stroke must exist, so message 50 must come first. lastPoint holds the stroke's
		// start or its previous point.
		currentStroke.addPoint(lastPoint.x, lastPoint.y, x, y, kind);
		lastPoint.set(x, y);
		dirty = true;
	}

	// Posts a redraw of the current stroke unless one is already pending.
	private boolean scheduleRedraw() {
		// Coalesces redraws so at most one message 53 is queued.
		if (mHandler.hasMessages(53)) {
			return true;
		}
		return postEmptyMessage(53, 0, 0);
	}

	/**
	 * Finishes the current stroke of the view that last received pen input.
	 */
	public static void flushPending() {
		synchronized (instanceLock) {
			if (activeInstance == null) {
				return;
			}
			// Message 49 runs later on the main thread and checks activeInstance again. It then
			// clears activeInstance, so repeated calls after that post nothing.
			activeInstance.postEmptyMessage(49, 0, 0);
		}
	}

	// Builds the image of the pen color button.
	private Drawable createColorButtonDrawable() {
		final Bitmap button = BitmapFactory.decodeResource(getResources(), darkTheme ? R.drawable.ic_pen_color_white : R.drawable.ic_pen_color);
		final Bitmap buttonBackdrop = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
		final Bitmap buttonContents = Bitmap.createBitmap(buttonBackdrop.getWidth() - 20, buttonBackdrop.getHeight() - 20, Bitmap.Config.ARGB_8888);
		buttonContents.eraseColor(penPaint.getColor());
		final Canvas buttonCanvas = new Canvas(buttonBackdrop);
		buttonCanvas.setBitmap(buttonBackdrop);
		buttonCanvas.drawBitmap(buttonContents, 10, 10, null);
		buttonCanvas.drawBitmap(button, 0, 0, null);
		return new BitmapDrawable(getResources(), buttonBackdrop);
	}

	/**
	 * Removes unfinished strokes from the undo index upwards and moves the buffer position behind the stroke at the
	 * undo index.
	 */
	private void trimStrokes() {
		// With no stroke kept, recording restarts at the buffer start.
		if (undoIndex < 0) {
			if (pathBuffer != null) {
				pathBuffer.position(0);
			}
			return;
		}
		if (strokeCount > 0) {
			final int startPosition = undoIndex;
			// Walks downward so a removal never shifts indices still to be visited.
			for (int i = strokes.size() - 1; i >= startPosition; --i) {
				final PenStroke p = strokes.get(i);
				if (p != null && !p.deleted) {
					for (final QuadSegment strokePath: p.segments) {
						strokePath.resetPath();
					}
					if (strokeOffsets != null) {
						// remove(i) with an int argument removes by index from this Integer list,
						// not by value.
						strokeOffsets.remove(i);
					}
					strokes.remove(i);
					--undoIndex;
					--strokeCount;
				}
			}
			if (undoIndex < 0) {
				if (pathBuffer != null) {
					pathBuffer.position(0);
				}
				return;
			}
			// The write position moves just past the end marker of the stroke at undoIndex, at
			// offset + size + 2.
			final int startIndex = strokeOffsets.get(undoIndex);
			pathBuffer.position(startIndex + ((int)pathBuffer.get(startIndex + 1) + 2));
		}
		else if (pathBuffer != null) {
			final int startIndex = strokeOffsets.get(undoIndex);
			pathBuffer.position(startIndex + ((int)pathBuffer.get(startIndex + 1) + 2));
		}
	}

	/**
	 * Deletes all strokes occurring after the current undo index.
	 */
	private void removeStrokesAboveIndex() {
		if (strokes.size() <= undoIndex + 1) {
			return;
		}
		if (undoIndex >= 0) {
			for (int i = strokes.size() - 1; i > undoIndex; --i) {
				final PenStroke p = strokes.get(i);
				for (final QuadSegment strokePath: p.segments) {
					strokePath.resetPath();
				}
				if (strokeOffsets != null) {
					strokeOffsets.remove(i);
				}
				strokes.remove(i);
			}
			if (pathBuffer != null) {
				// clear() resets position and limit without erasing data, so the kept record's
				// size slot is still readable. Later writes overwrite the dropped tail.
				pathBuffer.clear();
				final int startIndex = strokeOffsets.get(undoIndex);
				pathBuffer.position(startIndex + ((int)pathBuffer.get(startIndex + 1) + 2));
				dirty = true;
			}
		}
		else {
			for (PenStroke p: strokes) {
				for (final QuadSegment segment: p.segments) {
					segment.resetPath();
				}
			}
			strokes.clear();
			if (strokeOffsets != null) {
				strokeOffsets.clear();
				strokeCount = 0;
				pathBuffer.clear();
			}
			undoIndex = -1;
			dirty = true;
		}
	}

	private boolean postEmptyMessage(final int what, final int arg1, final int arg2) {
		return postMessage(what, arg1, arg2, null);
	}

	/**
	 * Passes the supplied coordinates to the view that last received pen input.
	 * 
	 * @param x Horizontal coordinate of the drawn point, relative to the current position of the window.
	 * @param y Vertical coordinate of the drawn point, relative to the current position of the window.
	 * @param kind Sensed pressure from the pen or stylus.
	 */
	public static void postPoint(final int x, final int y, final int kind) {
		synchronized (instanceLock) {
			// activeInstance must be set by a stylus down or a button press. A null instance
			// throws NullPointerException here.
			activeInstance.postMessage(51, x, y, kind);
		}
	}

	/**
	 * Sets the color of the paint used to render the guide lines.
	 * 
	 * @param color  Color of the guide lines.
	 */
	private void setGuideColor(final int color) {
		guidePaint.setColor(color);
	}

	/**
	 * Sets the pen color and stores it as the default pen color.
	 *
	 * @param color  Color of the paint used to render stroke lines.
	 */
	private void setPenColor(final int color) {
		setDrawMode(color, true);
	}

	/**
	 * Sets a copy of the passed bitmap as the background image.
	 * 
	 * @param source The bitmap to display.
	 * @param allowRotation <code>true</code> to resize the surface to the size of the bitmap.
	 */
	@Override
	public final void setBitmap2(final Bitmap source, final boolean allowRotation) {
		if (source == null) {
			return;
		}
		// createBitmap(source) can hand back source itself. The count is set only when a separate
		// copy was made.
		backgroundImage = Bitmap.createBitmap(source);
		if (backgroundImage != source) {
			backgroundRefCount = 1;
		}
		if (allowRotation) {
			// Sizes the surface and the view to the bitmap.
			getHolder().setFixedSize(source.getWidth(), source.getHeight());
			measure(source.getWidth(), source.getHeight());
		}
	}

	/**
	 * Reads the recorded strokes belonging to the given file name and passes the result to the listener.
	 */
	@Override
	public final void loadImage(final String filename, final boolean resetCanvas, final Callbacks.OnResultListener resultListener) {
		boolean result = false;
		if (pathBuffer == null || filename == null || filename.isEmpty()) {
			resultListener.onResult(false);
			return;
		}
		final File file;
		{
			// Splits only at the last dot that has a non-dot after it. Example: "a.b.png" gives
			// "a.b" and "png", so the extension is replaced; "note" gets one appended.
			final String[] output = filename.split("\\.(?=[^\\.]+$)");
			final StringBuilder sb = new StringBuilder();
			final String extension = ResBaseAPI.V("d3CwO1hiOR");
			if (output.length == 1) {
				sb.append(filename).append(".").append(extension);
			}
			else if (output.length == 2) {
				sb.append(output[0]).append(".").append(extension);
			}
			else {
				resultListener.onResult(false);
				return;
			}
			file = DisplayUtils.getStorageFileAuto(sb.toString(), ResBaseAPI.V("MBSD:L%6D8"), true);
		}
		FileInputStream fm = null;
		try {
			// Drawing is refused while the strokes are being rebuilt.
			drawingReady = false;
			if (mainCanvas == null) {
				mainCanvas = new Canvas();
			}
			if (mainBitmap == null) {
				mainBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
			mainCanvas.setBitmap(mainBitmap);
			if (shadowLayerCanvas == null) {
				shadowLayerCanvas = new Canvas();
			}
			if (shadowBitmap == null) {
				shadowBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
			shadowLayerCanvas.setBitmap(shadowBitmap);
			if (strokeLayerCanvas == null) {
				strokeLayerCanvas = new Canvas();
			}
			if (strokeBitmap == null) {
				strokeBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
			strokeLayerCanvas.setBitmap(strokeBitmap);
			if (file == null || !file.exists()) {
				synchronized (strokeLock) {
					currentStroke = null;
				}
				dirty = false;
			}
			else {
				fm = new FileInputStream(file);
				{
					final FileChannel fileChannel = fm.getChannel();
					final ByteBuffer byteBuffer = ByteBuffer.allocate((int)fileChannel.size());
					fileChannel.read(byteBuffer);
					byteBuffer.limit((int)fileChannel.size());
					byteBuffer.rewind();
					// The float view reads big-endian, the ByteBuffer default, which matches the
					// writer in toFileName. The copy starts at pathBuffer's current position, and
					// the limit then cuts the buffer to the file's float count.
					pathBuffer.put(byteBuffer.asFloatBuffer());
					pathBuffer.limit((int)fileChannel.size() / 4);
					pathBuffer.rewind();
				}
				// Checks the signature and the version.
				if (pathBuffer.get() != -9999.9F) {
					resultListener.onResult(false);
					return;
				}
				// The size slot is skipped here. Only the first record's version is checked before
				// the full pass.
				pathBuffer.get();
				final int version = (int)pathBuffer.get();
				if (version < 8 || version > 10) {
					resultListener.onResult(false);
					return;
				}
				pathBuffer.rewind();
				boolean legacyPen = false;
				while (pathBuffer.hasRemaining()) {
					final float k = pathBuffer.get();
					if (k == -9999.9F) {
						final int strokeOffset = pathBuffer.position() - 1;
						final int size = (int)pathBuffer.get();
						final int type = (int)pathBuffer.get();
						// Only a version 9 record is read without a pen type float.
						legacyPen = false;
						if (type == 9) {
							legacyPen = true;
						}
						final float x = pathBuffer.get();
						final float y = pathBuffer.get();
						final int kindA = (int)pathBuffer.get();
						final int rangeMin = (int)pathBuffer.get();
						final int rangeMax = (int)pathBuffer.get();
						final int color = (int)pathBuffer.get();
						final float widthMin = pathBuffer.get();
						final float widthMax = pathBuffer.get();
						final int alpha = (int)pathBuffer.get();
						// Records without a pen type field use the shadowed pen.
						int penType = 1;
						if (!legacyPen) {
							penType = (int)pathBuffer.get();
						}
						final PenStroke p = new PenStroke(x, y, kindA, rangeMin, rangeMax, color, widthMin, widthMax, alpha, penType);
						// Loaded points are replayed through addPoint, so the width smoothing
						// rebuilds the same geometry as when they were drawn. addStroke marks the
						// drawing dirty, which is undone once loading succeeds.
						if (addStroke(p, x, y)) {
							strokeOffsets.add(strokeOffset);
							++strokeCount;
						}
						// Point records are three floats each, and size − 2 − version leaves
						// exactly the point floats. For version 10 the size counts 11 header
						// floats, 3n point floats and the end marker, so (12 + 3n) − 12 = 3n.
						// Version 9 headers lack the pen type float, and the same subtraction
						// again gives 3n. The end marker is then read by the outer loop as the
						// next k.
						for (int q = 0; q < size - 2 - type; q += 3) {
							addPoint(pathBuffer.get(), pathBuffer.get(), (int)pathBuffer.get());
						}
					}
					else if (k == -5555.5F) {
						--strokeCount;
						if (strokeCount < 0) {
							strokeCount = 0;
						}
						synchronized (strokeLock) {
							currentStroke = null;
						}
					}
				}
				// The read loop leaves the position at the end of the loaded data, so strokes
				// drawn after loading are recorded behind it.
				pathBuffer.limit(pathBuffer.capacity()); // restores the full buffer limit
				result = true;
				dirty = false;
			}
		}
		catch (
			final BufferUnderflowException
			| IllegalArgumentException
			| ReadOnlyBufferException
			| SecurityException
			| IOException e) {
			result = false;
		}
		finally {
			pathBuffer.limit(pathBuffer.capacity());
			if (fm != null) {
				try {
					fm.close();
				} catch (final IOException e) {
				}
			}
			synchronized (strokeLock) {
				currentStroke = null;
			}
			if (resetCanvas) {
				drawingReady = true;
				redrawAllStrokes(getHolder(), true);
				updateUndoRedoIcons();
			}
		}
		resultListener.onResult(result);
	}

	/**
	 * Shows or hides the horizontal guide lines and sets the guide color.
	 */
	@Override
	public final void applyMode(boolean shouldRepeat, final int mode) {
		updateHorizontalLines(getHolder(), shouldRepeat, false);
		setGuideColor(mode);
	}

	/**
	 * Replaces the bitmap layers with the supplied bitmap and uses it as the background image.
	 * 
	 * @param source <code>Bitmap</code> image to set to.
	 * @return <code>true</code> if the bitmap is successfully added; <code>false</code> otherwise.
	 */
	@Override
	public final boolean addBitmap(final Bitmap source) {
		if (source == null) {
			return false;
		}
		if (bitmapLayers == null) {
			bitmapLayers = new ArrayList<>();
		}
		else {
			// clearCanvas releases the old layers and recycles the current background, so at most
			// one layer is kept.
			clearCanvas();
		}
		bitmapLayers.add(new ImageViewWithSPen.BitmapLayer(source));
		setBitmap2(source, false);
		return true;
	}

	/**
	 * Replaces the bitmap layers with the supplied layer and uses its bitmap as the background image.
	 *
	 * @param bitmapLayer Bitmap layer to be added to the collection.
	 * @return <code>true</code>.
	 */
	@Override
	public final boolean addLayer(final ImageViewWithSPen.BitmapLayer bitmapLayer) {
		if (bitmapLayers == null) {
			bitmapLayers = new ArrayList<>();
		}
		else {
			clearCanvas();
		}
		bitmapLayers.add(bitmapLayer);
		setBitmap2(bitmapLayer.mBitmap, false);
		return true;
	}

	/**
	 * Shows or hides the vertical guide lines and sets the guide color.
	 */
	@Override
	public final void setMode(boolean shouldRepeat, final int mode) {
		updateVerticalLines(getHolder(), shouldRepeat, false);
		setGuideColor(mode);
	}

	/**
	 * Sets whether the horizontal guide lines are shown.
	 *
	 * @param guideEnabled <code>true</code> if guides should be shown behind stroke paths; <code>false</code> to disable guides.
	 * @param autoDraw     <code>true</code> if the screen should automatically redraw; <code>false</code> otherwise.
	 */
	@Override
	public final void setOptions(boolean guideEnabled, boolean autoDraw) {
		updateHorizontalLines(getHolder(), guideEnabled, autoDraw);
	}

	/**
	 * Initializes drawing paints with the supplied color.
	 * 
	 * @param color Color value to apply to the drawing paints.
	 * @param saveColor <code>true</code> to store the color as the default pen color; <code>false</code> otherwise.
	 */
	@Override
	public final void setDrawMode(final int color, final boolean saveColor) {
		strokePaint.setColor(color);
		penPaint.setColor(color);
		shadowPaint.setColor(color);
		if (saveColor) {
			// Only stored colors are picked up by init for new views.
			PrefsStore.backgroundColor = color;
		}
		if (penColorButton != null) {
			penColorButton.setBackgroundColor(color);
			penColorButton.setBackground(createColorButtonDrawable());
		}
	}

	/**
	 * Sets whether the vertical guide lines are shown.
	 *
	 * @param enableGuides <code>true</code> if guides should be shown behind stroke paths; <code>false</code> to disable guides.
	 * @param autoDraw <code>true</code> if the screen should automatically redraw; <code>false</code> otherwise.
	 */
	@Override
	public final void setStrokeOptions(boolean enableGuides, boolean autoDraw) {
		updateVerticalLines(getHolder(), enableGuides, autoDraw);
	}

	/**
	 * Creates a new path <code>FloatBuffer</code> to record pen sensing events.
	 */
	@Override
	public final void clearAll() {
		// The capacity counts floats, four bytes each. The array sizes match a 13-float header and
		// a 3-float point.
		pathBuffer = FloatBuffer.allocate(PrefsStore.maxBytes);
		tempRecord = new float[13];
		tempHeader = new float[3];
		strokeOffsets = new ArrayList<>();
		strokeCount = 0;
	}

	/**
	 * @return <code>true</code> if the white button icons are used; <code>false</code> otherwise.
	 */
	@Override
	public final boolean canUndo() {
		return darkTheme;
	}

	/**
	 * Drops unfinished strokes and all strokes after the undo index.
	 */
	@Override
	public final void resetView() {
		// Trimming first keeps the write position behind the stroke at undoIndex before the redo
		// tail is cut.
		trimStrokes();
		removeStrokesAboveIndex();
	}

	/**
	 * Releases the bitmap layers and the background image.
	 */
	@Override
	public final void clearCanvas() {
		if (bitmapLayers != null) {
			if (bitmapLayers.size() > 0) {
				for (final ImageViewWithSPen.BitmapLayer b : bitmapLayers) {
					b.release();
				}
				bitmapLayers.clear();
			}
		}
		if (backgroundImage != null) {
			if (!backgroundImage.isRecycled()) {
				backgroundImage.recycle();
			}
			backgroundImage = null;
		}
	}

	/**
	 * Marks the next size change as a resize.
	 */
	@Override
	public final void saveState() {
		resizing = true;
	}

	/**
	 * @return <code>true</code> if there are strokes and unsaved changes; <code>false</code> otherwise.
	 */
	@Override
	public final boolean isSaving() {
		return getUndoRedoIndex() >= 0 && dirty;
	}

	/**
	 * Returns the value of the dirty flag for this manager.
	 * 
	 * @return <code>true</code> if changes have been made since the last save; <code>false</code> otherwise.
	 */
	@Override
	public final boolean canRedo() {
		return dirty;
	}

	/**
	 * @return <code>true</code> if the stroke list exists; <code>false</code> otherwise.
	 */
	@Override
	public final boolean isEmpty() {
		return strokes != null;
	}

	/**
	 * Empties the list of bitmap layers.
	 */
	@Override
	public final void refresh() {
		if (bitmapLayers != null) {
			bitmapLayers.clear();
		}
	}

	/**
	 * Releases this view, its strokes and its bitmaps.
	 */
	@Override
	public final void release() {
		destroyed = true;
		mainCanvas = null;
		drawingReady = false;
		clearCanvas();
		if (bitmapLayers != null) {
			bitmapLayers.clear();
		}
		setGuideVisible(true);
	}

	/**
	 * Sets whether the white button icons are used.
	 * 
	 * @param enableState <code>true</code> to use the white icons.
	 * @param saveColor <code>true</code> to redraw the current stroke.
	 */
	@Override
	public final void setEnabledState(boolean enableState, boolean saveColor) {
		final boolean result = darkTheme != enableState;
		darkTheme = enableState;
		if (surfaceReady && saveColor) {
			this.scheduleRedraw();
		}
		if (result) {
			updateUndoRedoIcons();
			if (penColorButton != null) {
				penColorButton.setBackgroundColor(penPaint.getColor());
				penColorButton.setBackground(createColorButtonDrawable());
			}
		}
	}

	/**
	 * Redraws all strokes and returns the drawing bitmap.
	 *
	 * @return Bitmap containing the drawing.
	 */
	@Override
	public final Bitmap getBitmap() {
		return exportBitmap(false);
	}

	/**
	 * Gets the current list of bitmap layers.
	 *
	 * @return Linear collection of bitmaps used for display.
	 */
	@Override
	public ArrayList<ImageViewWithSPen.BitmapLayer> getBitmapLayersArrayList() {
		return bitmapLayers;
	}

	/**
	 * Gets the number of bitmap layers on this view.
	 *
	 * @return Number of bitmap layers, or 0 if there is no list.
	 */
	@Override
	public int getBitmapLayersArrayListSize() {
		if (bitmapLayers != null) {
			return bitmapLayers.size();
		}
		else {
			return 0;
		}
	}

	/**
	 * @return the bounds
	 */
	public Point getBounds() {
		return dirtyBounds;
	}

	/**
	 * Gets the number of captured strokes.
	 *
	 * @return Number of strokes in the current drawing.
	 */
	@Override
	public int getPathArraySize() {
		return strokes.size();
	}

	/**
	 * Gets the option indicating whether the guide for horizontal lines should be shown behind stroke paths.
	 * 
	 * @return <code>true</code> if the line guide pattern should be shown behind strokes; <code>false</code> otherwise.
	 */
	@Override
	public boolean getShowHorizontalLines() {
		return showHorizontalLines;
	}

	/**
	 * Gets the option indicating whether the guide for vertical lines should be shown behind stroke paths.
	 * 
	 * @return <code>true</code> if the line guide pattern should be shown behind strokes; <code>false</code> otherwise.
	 */
	@Override
	public boolean getShowVerticalLines() {
		return showVerticalLines;
	}

	/**
	 * Gets the current stroke index.
	 * 
	 * @return Current stroke index.
	 */
	@Override
	public int getUndoRedoIndex() {
		return undoIndex;
	}

	/**
	 * Shows the pen editor overlay at the given screen position.
	 * 
	 * @param _x Initial x-position for the newly created overlay in pixels.
	 * @param _y Initial y-position for the newly created overlay in pixels.
	 */
	@SuppressLint("InflateParams")
	public final void showPenEditor(final int _x, final int _y) {
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View editor = inflater.inflate(R.layout.pen_editor, null);
		// TYPE_PHONE windows need the system alert window permission. FLAG_WATCH_OUTSIDE_TOUCH
		// delivers ACTION_OUTSIDE, which closes the editor.
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.TOP | Gravity.START;
		lp.x = _x;
		lp.y = _y;
		editor.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View view, final MotionEvent event) {
				final Rect drawerBounds = new Rect();
				final int[] offset = new int[] { 0, 0 };
				final WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						return true;
					}
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_CANCEL: {
						windowManager.removeView(view);
						return true;
					}
					case MotionEvent.ACTION_UP: {
						editor.getLocationOnScreen(offset);
						drawerBounds.set(offset[0], offset[1], offset[0] + editor.getWidth(), offset[1] + editor.getHeight());
						// A release outside the editor's screen bounds closes it. A release inside
						// counts as a click.
						if (!drawerBounds.contains((int)event.getRawX(), (int)event.getRawY())) {
							windowManager.removeView(view);
							return true;
						}
						view.performClick();
						return true;
					}
					default: {
						return false;
					}
				}
			}
		});
		final LinearLayout layout = editor.findViewById(R.id.linearLayout_penEditor_color);
		final ColorDialogPreference.OnColorChangedListener colorListener = color -> {
			setPenColor(color);
			final ImageViewWithSPen preview = editor.findViewById(R.id.imageView_penEditor_preview);
			if (preview != null) {
				preview.clear();
				preview.penPaint.setColor(color);
				PrefsStore.backgroundColor = color;
				preview.appendStroke((int)(preview.getMeasuredHeight() / DisplayUtils.realDisplayInfo.metrics.density) - 12, (int)(preview.getMeasuredWidth() / DisplayUtils.realDisplayInfo.metrics.density) - 12, preview.sizeRange.x, preview.sizeRange.y, penAlpha, smoothOutlinesFlag);
				preview.redrawAll();
			}
		};
		final ColorDialogPreference.ColorWheelView colorControl = new ColorDialogPreference.ColorWheelView(getContext(), colorListener, 0xffff00ff, 200, 200);
		colorControl.tracking = true;
		layout.addView(colorControl, 0);
		LinearLayout penSizeContainer = editor.findViewById(R.id.linearLayout_penEditor_pressureRange);
		LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final RangeSeekBar<Float> penRangeBar = new RangeSeekBar<>(0.5F, 25F * DisplayUtils.realDisplayInfo.metrics.density, getContext());
		penRangeBar.setSelectedMinValue(penWidthRange.x / DisplayUtils.realDisplayInfo.metrics.density);
		penRangeBar.setSelectedMaxValue(penWidthRange.y / DisplayUtils.realDisplayInfo.metrics.density);
		penRangeBar.setNotifyWhileDragging(true);
		penRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
			@Override
			public boolean onRangeSeekBarValuesChanged(final RangeSeekBar bar, final Number min, final Number max) {
				final Float minValue = (Float)min;
				final Float maxValue = (Float)max;
				penWidthRange.set(minValue * DisplayUtils.realDisplayInfo.metrics.density, maxValue * DisplayUtils.realDisplayInfo.metrics.density);
				PrefsStore.zoomFactor = minValue;
				PrefsStore.maxZoom = maxValue;
				PrefsStore.saveAll(bar.getContext(), false);
				final ImageViewWithSPen preview = editor.findViewById(R.id.imageView_penEditor_preview);
				if (preview != null) {
					preview.clear();
					preview.pressureRange.set(minValue * DisplayUtils.realDisplayInfo.metrics.density, maxValue * DisplayUtils.realDisplayInfo.metrics.density);
					preview.appendStroke(Math.round(preview.getMeasuredHeight() / DisplayUtils.realDisplayInfo.metrics.density) - 12, Math.round(preview.getMeasuredWidth() / DisplayUtils.realDisplayInfo.metrics.density) - 12, preview.sizeRange.x, preview.sizeRange.y, penAlpha, smoothOutlinesFlag);
					preview.redrawAll();
				}
				return true;
			}
		});
		penRangeBar.setLayoutParams(containerLayout);
		penSizeContainer.addView(penRangeBar);
		final RangeSeekBar<Integer> penSizeBar = new RangeSeekBar<>(1, maxPenValue, getContext());
		penSizeBar.setSelectedMinValue(penSizeRange.x);
		penSizeBar.setSelectedMaxValue(penSizeRange.y);
		penSizeBar.setNotifyWhileDragging(true);
		penSizeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
			@Override
			public boolean onRangeSeekBarValuesChanged(final RangeSeekBar bar, final Number min, final Number max) {
				final Integer minValue = (Integer)min;
				final Integer maxValue = (Integer)max;
				// Equal or reversed values are rejected and the stored range stays as it was.
				if (maxValue - minValue <= 0) {
					return false;
				}
				penSizeRange.set(minValue, maxValue);
				PrefsStore.cursorMode = minValue;
				PrefsStore.maskBits = maxValue;
				PrefsStore.saveAll(bar.getContext(), false);
				final ImageViewWithSPen preview = editor.findViewById(R.id.imageView_penEditor_preview);
				if (preview != null) {
					preview.clear();
					preview.sizeRange.set(minValue, maxValue);
					preview.appendStroke((int)(preview.getMeasuredHeight() / DisplayUtils.realDisplayInfo.metrics.density) - 12, (int)(preview.getMeasuredWidth() / DisplayUtils.realDisplayInfo.metrics.density) - 12, minValue, maxValue, penAlpha, smoothOutlinesFlag);
					preview.redrawAll();
				}
				return true;
			}
		});
		penSizeBar.setLayoutParams(containerLayout);
		penSizeContainer.addView(penSizeBar);
		CheckBox checkBox = new CheckBox(getContext());
		checkBox.setText(getContext().getString(R.string.screenshotResizer_smoothOutlines));
		checkBox.setChecked(smoothOutlinesFlag == 1);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				smoothOutlinesFlag = isChecked ? 1 : 0;
			}
		});
		penSizeContainer.addView(checkBox);
		SeekBar alphaControl = editor.findViewById(editor.getResources().getIdentifier("seekBar_penEditor_transparency", "id", getContext().getPackageName()));
		if (alphaControl != null) {
			alphaControl.setProgress(penAlpha);
			alphaControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					if (fromUser) {
						final ImageViewWithSPen preview = editor.findViewById(R.id.imageView_penEditor_preview);
						if (preview != null) {
							preview.clear();
							preview.penAlpha = progress;
							preview.appendStroke((int)(preview.getMeasuredHeight() / DisplayUtils.realDisplayInfo.metrics.density) - 12, (int)(preview.getMeasuredWidth() / DisplayUtils.realDisplayInfo.metrics.density) - 12, preview.sizeRange.x, preview.sizeRange.y, progress, preview.outlineSmoothing);
							preview.redrawAll();
						}
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
					// penAlpha is committed only when the thumb is released. Dragging updates just
					// the preview.
					penAlpha = seekBar.getProgress();
				}
			});
		}
		((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).addView(editor, lp);
		// Measured before populatePresetColors, which adds no buttons while its layouts report
		// zero size.
		editor.measure(0, 0);
		final ImageViewWithSPen preview = editor.findViewById(R.id.imageView_penEditor_preview);
		if (preview != null) {
			preview.setPenColor(penPaint.getColor());
			preview.pressureRange.set(penWidthRange.x, penWidthRange.y);
			preview.sizeRange.set(penSizeRange.x, penSizeRange.y);
			preview.appendStroke((int)(preview.getMeasuredHeight() / DisplayUtils.realDisplayInfo.metrics.density) - 12, (int)(preview.getMeasuredWidth() / DisplayUtils.realDisplayInfo.metrics.density) - 12, penSizeRange.x, penSizeRange.y, penAlpha, smoothOutlinesFlag);
			preview.redrawAll();
		}
		populatePresetColors(editor, colorControl);
	}

	/**
	 * Redraws all strokes into the main bitmap and returns it.
	 * 
	 * @param asThumbnail <code>true</code> to crop the bitmap to the drawn area.
	 */
	@Override
	public final Bitmap exportBitmap(final boolean asThumbnail) {
		redrawAllStrokes(getHolder(), true);
		// Returns mainBitmap itself unless cropped, so callers must not recycle it while the view
		// draws. Example: a 1080x1920 bitmap with bounds 500x300 is cropped to 500x300.
		return asThumbnail && dirtyBounds.x > 0 && dirtyBounds.y > 0 && (mainBitmap.getWidth() > dirtyBounds.x || mainBitmap.getHeight() > dirtyBounds.y) ? Bitmap.createBitmap(mainBitmap, 0, 0, Math.min(dirtyBounds.x, mainBitmap.getWidth()), Math.min(dirtyBounds.y, mainBitmap.getHeight())) : mainBitmap;
	}

	/**
	 * Saves the recorded strokes up to the undo index if necessary and returns the path of the file.<br>
	 * <p>
	 * If the drawing has not changed since the last call, the current absolute path is returned
	 * without writing the file.
	 *
	 * @param filename File name the stroke file is derived from.
	 * @return Absolute path of the stroke file or an empty string if an error occurred.
	 */
	@Override
	public final String toFileName(final String filename) {
		if (filename == null || filename.isEmpty()) {
			return "";
		}
		// Unfinished strokes are dropped first, so every saved record carries a patched size.
		if (strokeCount > 0) {
			trimStrokes();
		}
		if (pathBuffer == null) {
			return "";
		}
		if (strokeOffsets == null || (strokeOffsets.size() <= 0 && undoIndex >= 0)) {
			return "";
		}
		final File c = DisplayUtils.getStorageFileAuto(DisplayUtils.replaceLastSegment(filename, ResBaseAPI.V("W*-!zqpI=J5")), ResBaseAPI.V("ZcMlIVJPOz)"), true);
		if (c == null) {
			return "";
		}
		final String path = c.getAbsolutePath();
		final int segment = getUndoRedoIndex();
		if (path.isEmpty() || segment < 0) {
			return "";
		}
		// An unchanged drawing returns the path without rewriting the file.
		if (!dirty) {
			return path;
		}
		RandomAccessFile randomAccess = null;
		try {
			randomAccess = new RandomAccessFile(path, "rw");
			final FileChannel fileChannel = randomAccess.getChannel();
			final ByteBuffer byteBuffer;
			// clear() resets only position and limit, so the recorded floats and size slots stay
			// readable.
			pathBuffer.clear();
			final int startPosition = strokeOffsets.get(segment);
			// Saves only the records up to undoIndex, ending past that record's end marker.
			// Example: one stroke at offset 0 with size 18 gives 20 floats, which is 80 bytes.
			final int size = startPosition + ((int)pathBuffer.get(startPosition + 1) + 2);
			int byteSize = size * 4;
			// A negative byte count comes from int overflow of size * 4 or from a size slot still
			// holding its placeholder. limit() then rejects a negative size with
			// IllegalArgumentException, which ends in an empty result.
			if (byteSize < 0) {
				byteSize = pathBuffer.limit() * 4;
			}
			fileChannel.truncate(byteSize);
			pathBuffer.limit(size);
			byteBuffer = ByteBuffer.allocate(byteSize);
			// Filling through the float view leaves byteBuffer's own position at 0, so write()
			// sends all byteSize bytes. The put moves pathBuffer's position to size, so the next
			// stroke is recorded right after the saved ones.
			byteBuffer.asFloatBuffer().put(pathBuffer);
			fileChannel.write(byteBuffer);
			pathBuffer.limit(pathBuffer.capacity());
			dirty = false;
		}
		catch (
			final IOException
			| IllegalArgumentException
			| SecurityException e) {
			return "";
		}
		finally {
			if (randomAccess != null) {
				try {
					randomAccess.close();
				} catch (final IOException e) {
				}
			}
		}
		return c.exists() ? path : "";
	}

	/**
	 * Clears all strokes of the current drawing.
	 * 
	 * @param redoLast <code>true</code> to also release the bitmaps and disable drawing.
	 */
	@Override
	public final void setGuideVisible(final boolean redoLast) {
		setKeepScreenOn(false);
		synchronized (strokeLock) {
			currentStroke = null;
		}
		if (strokes != null) {
			for (final PenStroke p: strokes) {
				final ArrayList<QuadSegment> strokePaths = p.segments;
				for (final QuadSegment strokePath: strokePaths) {
					strokePath.resetPath();
				}
				strokePaths.clear();
			}
			strokes.clear();
		}
		lastPoint.set(0, 0);
		undoIndex = -1;
		updateUndoRedoIcons();
		if (pathBuffer != null) {
			pathBuffer.clear();
			strokeOffsets.clear();
			strokeCount = 0;
		}
		// With redoLast set, the bitmaps are recycled and drawing stays off until new bitmaps are
		// made.
		if (redoLast) {
			clearCanvas();
			if (mainBitmap != null) {
				mainBitmap.recycle();
			}
			mainBitmap = null;
			if (shadowBitmap != null) {
				shadowBitmap.recycle();
			}
			shadowBitmap = null;
			if (strokeBitmap != null) {
				strokeBitmap.recycle();
			}
			strokeBitmap = null;
			if (backgroundImage != null) {
				// A positive count drops only this reference and keeps the bitmap.
				if (backgroundRefCount <= 0) {
					backgroundImage.recycle();
					backgroundRefCount = 0;
				}
				else {
					--backgroundRefCount;
				}
				backgroundImage = null;
			}
			drawingReady = false;
		}
		dirty = true;
	}

	/**
	 * Makes again, at the last surface size (at least 1x1), the bitmaps that setGuideVisible(true)
	 * freed when the note was minimized, so drawing can resume once the view shows. The next
	 * surface change resizes them.
	 */
	@Override
	public final void prepareShow() {
		if (mainBitmap != null || mainCanvas == null) {
			return;
		}
		final int w = Math.max(1, lastSize.x);
		final int h = Math.max(1, lastSize.y);
		mainBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mainCanvas.setBitmap(mainBitmap);
		if (shadowLayerCanvas != null && shadowBitmap == null) {
			shadowBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			shadowLayerCanvas.setBitmap(shadowBitmap);
		}
		if (strokeLayerCanvas != null && strokeBitmap == null) {
			strokeBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			strokeLayerCanvas.setBitmap(strokeBitmap);
		}
	}

	/**
	 * @return <code>true</code> while the stroke record is empty (before the first load, or after
	 * setGuideVisible dropped the strokes), so the stroke file has to be read again.
	 */
	@Override
	public final boolean needsReload() {
		return strokeOffsets != null && strokeOffsets.isEmpty();
	}

	// Reads the keys for the polling service and refreshes the pen color button.
	@Override
	protected void onAttachedToWindow() {
		if (!isInEditMode()) {
			serviceAction = getContext().getPackageName() + ResBaseAPI.V(",i5yN2AeR");
			extraIndexKey = ResBaseAPI.V("cQMwQag6C*");
			extraLocationKey = ResBaseAPI.V("Ew5Givwob!");
		}
		// Refreshes the pen color button without storing the color.
		setDrawMode(penPaint.getColor(), false);
		super.onAttachedToWindow();
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size;
		int mode;
		if (mainBitmap != null || backgroundImage != null) {
			// The view is sized to the larger of the main bitmap and the background image, with a
			// missing or recycled one counting as 1. Here size and mode hold width and height.
			int cWidth = Math.max(mainBitmap != null && !mainBitmap.isRecycled() ? mainBitmap.getWidth() : 1, backgroundImage != null && !backgroundImage.isRecycled() ? backgroundImage.getWidth() : 1);
			int cHeight = Math.max(mainBitmap != null && !mainBitmap.isRecycled() ? mainBitmap.getHeight() : 1, backgroundImage != null && !backgroundImage.isRecycled() ? backgroundImage.getHeight() : 1);
			size = cWidth;
			mode = cHeight;
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			size = resolveSize(getMeasuredWidth(), widthMeasureSpec);
			mode = resolveSize(getMeasuredHeight(), heightMeasureSpec);
		}
		int measuredWidth = size, measuredHeight = mode;
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		if (widthSpecMode != MeasureSpec.EXACTLY) {
			measuredWidth = widthSpecMode == MeasureSpec.AT_MOST ? Math.min(size, widthSpecSize) : size;
		}
		else {
			measuredWidth = widthSpecSize;
		}
		if (heightSpecMode != MeasureSpec.EXACTLY) {
			measuredHeight = heightSpecMode == MeasureSpec.AT_MOST ? Math.min(mode, heightSpecSize) : mode;
		}
		else {
			measuredHeight = heightSpecSize;
		}
		// A GONE view still reports 1x1.
		if (getVisibility() == View.GONE) {
			measuredWidth = 1;
			measuredHeight = 1;
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Uses the same 50 px threshold as resizeBitmaps.
		if (getVisibility() != View.VISIBLE || !surfaceReady || (w <= 50 || h <= 50)) {
			return;
		}
		surfaceChanged(getHolder(), 1, w, h);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (!viewEnabled) {
			return false;
		}
		// setOnTouchListener is overridden to store the listener here, so only non-stylus events
		// reach it.
		if (event.getToolType(event.getActionIndex()) != MotionEvent.TOOL_TYPE_STYLUS) {
			return touchListener != null && touchListener.onTouch(this, event);
		}
		if (!penTouchEnabled) {
			return true;
		}
		final float x = event.getX();
		final float y = event.getY();
		// Only the down event acts here. Points arrive through postPoint, and the stroke ends
		// through flushPending.
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE: {
				break;
			}
			case MotionEvent.ACTION_DOWN: {
				synchronized (instanceLock) {
					activeInstance = this;
				}
				final int[] painterLocation = {0, 0};
				getLocationOnScreen(painterLocation);
				final Intent intent = new Intent(getContext(), backgroundSpenPoller.class);
				intent.setAction(serviceAction);
				intent.putExtra(extraIndexKey, 0);
				intent.putExtra(extraLocationKey, painterLocation);
				// The service gets this view's screen position and a zero index.
				getContext().startService(intent);
				// Starts the stroke from the current pen settings. Its initial width uses pressure
				// 1.
				postMessage(50, 0, 0, new StrokeParams(x, y, penSizeRange.x, penSizeRange.y, penPaint.getColor(), penWidthRange.x, penWidthRange.y, penAlpha, smoothOutlinesFlag));
				break;
			}
			case MotionEvent.ACTION_UP: {
				break;
			}
		}
		return true;
	}

	/**
	 * Redraws the view.
	 *
	 * @param enabled <code>true</code> to rebuild all strokes, <code>false</code> to draw the current bitmaps.
	 */
	@Override
	public final void setSnapEnabled(final boolean enabled) {
		if (enabled) {
			redrawAllStrokes(getHolder(), false);
			return;
		}
		drawFrame(getHolder());
	}

	/**
	 * Cancels a pending redraw of the current stroke and posts a redraw of the view.
	 *
	 * @param isForcedZoom <code>true</code> to rebuild all strokes.
	 */
	@Override
	public final void setZoomEnabled(final boolean isForcedZoom) {
		// A pending stroke redraw is dropped because message 98 redraws the whole view.
		mHandler.removeMessages(53);
		postEmptyMessage(98, isForcedZoom ? 1 : 0, 0);
	}

	@Override
	public void setBackgroundColor(int color) {
		if (!isInEditMode()) {
			backgroundPaint.setColor(color);
		}
	}

	/**
	 * Enables or disables this view.
	 */
	@Override
	public void setEnabled(final boolean viewEnabled) {
		this.viewEnabled = viewEnabled;
		super.setEnabled(viewEnabled);
	}

	/**
	 * Attaches a listener that clears the drawing to the supplied eraser button and enables it.
	 * 
	 * @param eraser Button to be used to raise erase events.
	 */
	@Override
	public void setEraserButtonControl(final ImageView eraser) {
		if (eraser == null) {
			return;
		}
		eraserButton = eraser;
		eraserButton.setEnabled(true);
		eraserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (!viewEnabled) {
					return;
				}
				// Clears the strokes but keeps the bitmaps, then rebuilds the empty view.
				setGuideVisible(false);
				setZoomEnabled(true);
				synchronized (instanceLock) {
					activeInstance = SurfaceViewWithSPen.this;
				}
			}
		});
	}

	/**
	 * Sets whether this instance should have the {@code KEEP_SCREEN_ON} flag set.
	 *
	 * @param keepScreenOn {@code true} to enable to flag, {@code false} to disable the flag.
	 * @see View#setKeepScreenOn(boolean)
	 */
	@Override
	public void setKeepScreenOn(final boolean keepScreenOn) {
		super.setKeepScreenOn(keepScreenOn);
	}

	/**
	 * Sets a callback to be invoked whenever the view is redrawn.
	 * 
	 * @param listener Callback to be invoked every time the view is redrawn.
	 */
	@Override
	public void setOnDrawFinishedListener(final Callbacks.OnDrawFinishedListener listener) {
		drawFinishedListener = listener;
	}

	/**
	 * Sets a touch listener that receives touch events not made with a stylus.
	 * 
	 * @param listener Listener for the non-stylus touch events.
	 */
	@Override
	public void setOnTouchListener(final View.OnTouchListener listener) {
		touchListener = listener;
	}

	/**
	 * Attaches a listener that opens the pen editor to the supplied button and enables it.
	 * 
	 * @param penColor Button to be used to open the pen editor.
	 */
	@Override
	public void setPenColorButtonControl(final Button penColor) {
		if (penColor == null) {
			return;
		}
		penColorButton = penColor;
		penColorButton.setEnabled(true);
		penColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (!viewEnabled) {
					return;
				}
				final int[] penButtonLoc = {0, 0};
				v.getLocationOnScreen(penButtonLoc);
				synchronized (instanceLock) {
					activeInstance = SurfaceViewWithSPen.this;
				}
				showPenEditor(penButtonLoc[0], penButtonLoc[1]);
			}
		});
	}

	/**
	 * Attaches a redo listener to the supplied button and enables it.
	 * 
	 * @param redo Button to be used to raise redo events.
	 */
	@Override
	public void setRedoButtonControl(final ImageView redo) {
		if (redo == null) {
			return;
		}
		redoButton = redo;
		redoButton.setEnabled(true);
		redoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (!viewEnabled) {
					return;
				}
				// Redo stops at the last stroke.
				if (strokes != null && strokes.size() > 0 && undoIndex < strokes.size() - 1) {
					++undoIndex;
				}
				trimStrokes();
				updateUndoRedoIcons();
				dirty = true;
				setZoomEnabled(true);
				synchronized (instanceLock) {
					activeInstance = SurfaceViewWithSPen.this;
				}
			}
		});
	}

	/**
	 * Sets whether the view draws pen input.
	 * 
	 * @param enabled {@code true} to enable pen gestures, {@code false} otherwise
	 */
	@Override
	public void setTouchListenerStatus(final boolean enabled) {
		penTouchEnabled = enabled;
	}

	/**
	 * Attaches an undo listener to the supplied button and enables it.
	 * 
	 * @param undo Button to be used to raise undo events.
	 */
	@Override
	public void setUndoButtonControl(final ImageView undo) {
		if (undo == null) {
			return;
		}
		undoButton = undo;
		undoButton.setEnabled(true);
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (!viewEnabled) {
					return;
				}
				if (strokes != null && strokes.size() > 0 && undoIndex >= 0) {
					// undoIndex goes down to -1 at most. Strokes above it stay in the list for
					// redo until a new stroke starts.
					--undoIndex;
				}
				trimStrokes();
				updateUndoRedoIcons();
				dirty = true;
				setZoomEnabled(true);
				synchronized (instanceLock) {
					activeInstance = SurfaceViewWithSPen.this;
				}
			}
		});
	}

	@Override
	public void setVisibility(final int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE && isAttachedToWindow()) {
			drawFrame(getHolder());
		}
	}

	/**
	 * Rebuilds the guide lines for the new surface size, draws the background and posts a resize of the bitmaps.
	 *
	 * @param holder New native window.
	 * @param format New pixel format.
	 * @param width Width of the native surface in pixels.
	 * @param height Height of the native surface in pixels.
	 */
	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		drawingReady = false;
		// There is one line every 40 px, stored as x0, y0, x1, y1. Example: a height of 215 gives
		// (200 / 40) = 5 lines at y = 40 to 200, and heights below 55 give none.
		horizontalLines = new float[((height - 15) / 40) * 4];
		for (int i = 0; i < horizontalLines.length; i += 4) {
			horizontalLines[i] = 10;
			horizontalLines[i + 1] = ((i / 4) * 40) + 40;
			horizontalLines[i + 2] = getWidth() - 10;
			horizontalLines[i + 3] = horizontalLines[i + 1];
		}
		verticalLines = new float[((width - 15) / 40) * 4];
		for (int i = 0; i < verticalLines.length; i += 4) {
			verticalLines[i] = ((i / 4) * 40) + 40;
			verticalLines[i + 1] = 10;
			verticalLines[i + 2] = verticalLines[i];
			verticalLines[i + 3] = getHeight() - 10;
		}
		final Canvas c = holder.lockCanvas(null);
		drawBackground(c);
		holder.unlockCanvasAndPost(c);
		// Drawing stays off until message 52 has handled the new size.
		postEmptyMessage(52, width, height);
	}

	/**
	 * Marks the surface as ready.
	 *
	 * @param holder The SurfaceHolder whose surface is being created.
	 */
	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		surfaceReady = true;
		destroyed = false;
	}

	/**
	 * Marks the surface as gone and disables drawing.
	 *
	 * @param holder The SurfaceHolder whose surface is being destroyed.
	 */
	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		surfaceReady = false;
		drawingReady = false;
	}

	public final void setColors(final int backgroundColor, final int outlineColor) {
		setGuideColor(outlineColor);
		setBackgroundColor(backgroundColor);
	}

	// Updates the undo, redo and eraser button icons.
	private void updateUndoRedoIcons() {
		// Icons are left unchanged while a recorded stroke is still open.
		if (strokeCount > 0) {
			return;
		}
		int undoIcon = darkTheme ? R.drawable.ic_undo_off_white : R.drawable.ic_undo_off;
		int redoIcon = darkTheme ? R.drawable.ic_redo_off_white : R.drawable.ic_redo_off;
		int eraserIcon = darkTheme ? R.drawable.ic_eraser_rubber_off_white : R.drawable.ic_eraser_rubber_off;
		if (strokes != null && strokes.size() > 0) {
			eraserIcon = darkTheme ? R.drawable.ic_eraser_rubber_on_white : R.drawable.ic_eraser_rubber_on;
			if (undoIndex < strokes.size() - 1) {
				redoIcon = darkTheme ? R.drawable.ic_redo_on_white : R.drawable.ic_redo_on;
			}
			if (strokes.size() > 0 && undoIndex >= 0) {
				undoIcon = darkTheme ? R.drawable.ic_undo_on_white : R.drawable.ic_undo_on;
			}
		}
		if (undoButton != null) {
			undoButton.setImageResource(undoIcon);
		}
		if (redoButton != null) {
			redoButton.setImageResource(redoIcon);
		}
		if (eraserButton != null) {
			eraserButton.setImageResource(eraserIcon);
		}
	}
}
