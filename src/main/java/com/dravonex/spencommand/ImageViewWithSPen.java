/*
 * Pen-drawing ImageView: touch or pushed points become strokes of pressure-scaled width, kept both
 * as Stroke objects and as a flat float record that can be written to a file and read back.
 * ACTION_DOWN opens a stroke and writes its header into strokeData; moves or addPointsFromArray
 * add points; ACTION_UP bakes the stroke into mainBitmap and closes its record. Undo and redo only
 * move undoRedoIndex, redrawAll replays strokes up to it, and the next stroke start discards the
 * rest. Nothing is recorded, loaded or saved until clearAll creates strokeData. A floating pen
 * editor sets color, width, smoothing and transparency.
 */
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
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

public class ImageViewWithSPen extends ImageView implements CanvasInterface {

    /**
     * Fixed-size ring of ints with five slots per entry: x, y, a state value and two zeros.
     * writePos only grows and is taken modulo the array length, so once the array is full each
     * append overwrites the oldest entry. strokeCount counts appends without a cap, and writePos
     * always equals strokeCount times stride.
     */
    static final class HistoryBuffer implements Cloneable {
        private int capacity;
        private int writePos;
        final int stride;
        int[] data;

        HistoryBuffer(final int capacity) {
            // Room for capacity / 4 + 1 entries; a capacity of 8 gives 3 entries, so 15 ints.
            int historyCount = capacity / 4 + 1;
            this.stride = 5;
            this.capacity = this.stride * historyCount;
            this.data = new int[this.capacity];
            this.writePos = 0;
        }

        /**
         * Builds a new buffer with an array of the same length and copies the written prefix,
         * strokeCount * stride ints, or the whole array once it has wrapped. The copy gets its own
         * array, so later appends to either buffer do not show in the other.
         */
        public final HistoryBuffer copy() {
            try {
                super.clone();
                int numElements = this.strokeCount * this.stride;
                // Passing stride only sizes a throwaway array (5 / 4 + 1 gives 2 entries);
                // capacity and data are replaced on the next two lines.
                HistoryBuffer newHistoryBuffer = new HistoryBuffer(this.stride);
                newHistoryBuffer.capacity = this.capacity;
                newHistoryBuffer.data = new int[this.data.length];
                System.arraycopy(this.data, 0, newHistoryBuffer.data, 0, Math.min(numElements, this.data.length));
                // Matches the source's writePos, since each append adds stride to writePos and one
                // to strokeCount.
                newHistoryBuffer.writePos = numElements;
                newHistoryBuffer.strokeCount = this.strokeCount;

                return newHistoryBuffer;
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

        @Override
        public final Object clone() {
            return copy();
        }

        int strokeCount = 0;

        /**
         * Writes x, y and the state value followed by two zero slots, advancing writePos by stride
         * (5) in all. With a 15-int array, the fourth append starts at 15 % 15 = 0 and overwrites
         * the first entry.
         */
        final void append(int sizeRangex, int sizeRangey, int touchState) {
            this.data[writePos % this.data.length] = sizeRangex;
            ++this.writePos;

            this.data[writePos % this.data.length] = sizeRangey;
            ++this.writePos;

            this.data[writePos % this.data.length] = touchState;
            ++this.writePos;

            this.data[writePos % this.data.length] = 0;
            ++this.writePos;

            this.data[writePos % this.data.length] = 0;
            ++this.writePos;

            ++strokeCount;
        }

        /**
         * Only rewinds the counters; old values stay in data until later appends overwrite them.
         */
        public final void reset() {
            this.writePos = 0;
            this.strokeCount = 0;
        }
    }

    /**
     * When set, software-rendered ACTION_MOVE appends every historical sample with no distance
     * threshold; the pen editor's checkbox toggles it.
     */
    private boolean superSmooth = false;
    /**
     * Starting width bounds; pressureRange copies them when the object is built, before setUp
     * multiplies these fields by display density.
     */
    private float minPressure = 0.7f, maxPressure = 3.8f;
    /**
     * Shadow-layer radius for the soft outline pass drawn into shadowBitmap.
     */
    private final float smoothRatio = 0.2f;
    private boolean lightTheme = false;
    private boolean touchListening = true;
    private int layerAlpha = 255;
    private final RectF dirtyRect = new RectF(9999f, 9999f, 0f, 0f);
    /**
     * Set by release; onDraw then draws nothing.
     */
    private boolean disposed = false;
    /**
     * Cleared through setEnabled; onTouchEvent then returns false so touches are not consumed by
     * this view.
     */
    private boolean inputEnabled = true;

    /**
     * Flat record of all strokes. Each stroke is a 13-float header (-9999.9 marker, length,
     * version, x, y, size, min size, max size, color, min and max width, alpha, smoothing), one x,
     * y, size triple per point, then a -5555.5 end marker. The length field is the stroke's total
     * float count minus 2, so a two-point stroke of 13 + 6 + 1 = 20 floats stores 18, and offset +
     * length + 2 is the index just past its end marker.
     */
    private FloatBuffer strokeData = null;
    /**
     * Scratch arrays reused for every header and every point, so recording does not allocate per
     * touch event.
     */
    private float[] strokeHeader = null, sampleBuffer = null;
    /**
     * strokeOffsets.get(i) is the index in strokeData of stroke i's header marker; it runs
     * parallel to strokes, and resetView and toFileName rely on that.
     */
    private ArrayList<Integer> strokeOffsets = null;
    /**
     * Set by any edit and by undo or redo; cleared after a clean load or a successful save, and
     * toFileName skips writing while it is false.
     */
    private boolean hasChanges = false;


    /**
     * Feeds points into the view that holds an open stroke. touchArr holds points at a stride
     * given by the pressure argument, three ints each (x, y, size): with pressure 4, point 2 reads
     * indices 8, 9 and 10. Points are added without a redraw each and one invalidate follows.
     * extendStroke needs currentStroke, which ACTION_DOWN sets on activeInstance.
     */
    public static void addPointsFromArray (int[] touchArr, int touchPoints, int pressure) {
        if ((activeInstance == null)||(touchArr == null)) return;
        for (int i = 0; i < touchPoints; i++) {
            activeInstance.appendPoint(touchArr[i * pressure], touchArr[i * pressure + 1], touchArr[i * pressure + 2], false);
        }
        activeInstance.invalidate();
    }

    /**
     * View currently taking a stroke: set on ACTION_DOWN and ACTION_MOVE, cleared on ACTION_UP or
     * when the record has no room for a new stroke.
     */
    private static ImageViewWithSPen activeInstance = null;

    /**
     * Lower and upper stroke widths that computeWidth maps sizes onto; the pen editor's first
     * range bar changes them for strokes started later.
     */
    protected final PointF pressureRange = new PointF(minPressure, maxPressure);
    /**
     * Size range the width formula spans; setUp sets the upper bound to maxPenSize.
     */
    protected final Point sizeRange = new Point(1, 2);
    protected Paint penPaint = null;
    /**
     * Alpha given to new strokes; below 255 the stroke is drawn through the overlay bitmap when
     * one exists.
     */
    protected int penAlpha = 255;
    /**
     * 1 gives new strokes the shadow outline pass in redrawAll and redrawCurrentStroke; 0 skips
     * it.
     */
    protected int outlineSmoothing = 1;

    // Paints
    private Paint borderPaint = null;
    /**
     * overlayPaint composites the overlay bitmap with a stroke's alpha; bitmapPaint draws
     * mainBitmap and the pen color swatch.
     */
    private final Paint overlayPaint = new Paint(), bitmapPaint = new Paint();
    /**
     * Carries a shadow layer, so paths drawn with it get a soft edge.
     */
    private final Paint shadowPaint = new Paint();
    private Paint strokePaint = null;

    // Drawing
    private ArrayList<Stroke> strokes = null;
    /**
     * Stroke still being drawn; onDraw paints it live each frame until ACTION_UP bakes it into
     * mainBitmap.
     */
    private Stroke currentStroke = null;
    /**
     * Raw position of the previous point; the next segment starts from it.
     */
    private PointF lastPoint = null;
    /**
     * Size of the previous point, compared on ACTION_MOVE so a size change of 10 or more forces a
     * new point.
     */
    private int lastSize = -1;
    /**
     * Guide lines in drawLines layout, four floats (x0, y0, x1, y1) per line.
     */
    private float[] horizontalLines = null, verticalLines = null;
    private boolean showHorizontalLines = false, showVerticalLines = false;
    /**
     * Top of the size scale, read from the application's touch state; computeWidth divides by it,
     * and redrawAll draws nothing while it is 0.
     */
    private int maxPenSize = 0;
    /**
     * Index of the last visible stroke, -1 when none; strokes after it are undone but kept until
     * the next stroke starts.
     */
    private int undoRedoIndex = -1;

    /**
     * Draws into mainBitmap, which holds all baked strokes; release sets it to null, after which
     * prepareShow does nothing.
     */
    private Canvas mainCanvas = new Canvas();
    /**
     * Scratch surface for translucent strokes; it exists only after loadImage or after the pen
     * editor sets a transparency below 255.
     */
    private Canvas overlayCanvas = null;
    /**
     * Scratch surface for the shadow outline pass.
     */
    private Canvas shadowCanvas = null;
    private Bitmap mainBitmap = null, overlayBitmap = null, shadowBitmap = null;
    /**
     * onDraw skips everything while false, as during loading and resizing.
     */
    private boolean ready = true;

    /**
     * Bitmaps drawn under the strokes, each at its bounds' top-left corner.
     */
    public ArrayList<BitmapLayer> bitmapLayers = null;

    public Point getBounds() {
        return null;
    }

    @Override
    public ArrayList<BitmapLayer> getBitmapLayersArrayList() {
        return bitmapLayers;
    }

    @Override public int getBitmapLayersArrayListSize() {
        if (this.bitmapLayers != null) return this.bitmapLayers.size();
        else return 0;
    }

    @Override
    public int getPathArraySize(){
        return (this.strokes.size());
    }

    @Override
    public boolean getShowHorizontalLines(){
        return(showHorizontalLines);
    }

    @Override
    public boolean getShowVerticalLines(){
        return(showVerticalLines);
    }

    @Override
    public int getUndoRedoIndex(){
        return(undoRedoIndex);
    }

    // Control buttons
    private ImageView undoButton = null, redoButton = null, eraserButton = null;
    private Button penColorButton = null;

    public ImageViewWithSPen(final Context context) {
        super(context);
        this.setUp(context, null);
    }

    public ImageViewWithSPen(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setUp(context, attrs);
    }

    /**
     * Adds a stroke at the end of strokes, makes it current and points undoRedoIndex at it,
     * seeding lastPoint and lastSize for the next segment. It does not drop undone strokes:
     * callers run resetView first, as ACTION_DOWN does, or hidden strokes become visible again
     * when the index jumps to the end. Nothing is written to strokeData here.
     */
    private Stroke startStroke(float x, float y, int size, int minSize, int maxSize,
                               int firstStrokeColor, float minPressure, float maxPressure, int alpha, int smoothing) {
        final Stroke newStroke = new Stroke(x, y, size, minSize, maxSize, firstStrokeColor, minPressure, maxPressure, alpha, smoothing);
        if (this.strokes.add(newStroke)) {
            this.hasChanges = true;
            this.currentStroke = newStroke;
            undoRedoIndex = this.strokes.size() - 1;
            this.lastPoint.set(x, y);
            this.lastSize = size;
            return (newStroke);
        } else {
            this.currentStroke = null;
            return (null);
        }
    }

    /**
     * Adds the segment from lastPoint to (x, y) with midpoint smoothing and moves lastPoint on.
     * loadImage calls it directly because its points are already in strokeData; appendPoint adds
     * the recording step.
     */
    private void extendStroke(float x, float y, int size) {
        this.currentStroke.addPoint(this.lastPoint.x, this.lastPoint.y, x, y, size, true);
        this.lastPoint.set(x, y);
        this.lastSize = size;
        this.hasChanges = true;
    }

    /**
     * Extends the current stroke and, while recording, stores the point; passing false for
     * invalidate lets batch callers redraw once at the end.
     */
    private void appendPoint(float x, float y, int size, boolean invalidate) {
        this.extendStroke(x, y, size);
        if (invalidate) this.invalidate();
        // Each point is also recorded in strokeData as an x, y, size triple, the sample layout
        // loadStrokes reads back, while room for it and the stroke's end marker remains.
        if (this.strokeData != null && this.strokeData.remaining() > 3) {
            this.sampleBuffer[0] = x;
            this.sampleBuffer[1] = y;
            this.sampleBuffer[2] = size;
            this.strokeData.put(this.sampleBuffer);
        }
    }

    /**
     * Hides the newest visible stroke by moving the index down, at most to -1; no stroke is
     * removed. Marking a change makes the next save truncate the file at the new index.
     */
    private void undo() {
        if ((this.strokes.size() > 0) && (this.undoRedoIndex >= 0)) --this.undoRedoIndex;
        this.updateUndoRedoIcons();
        this.hasChanges = true;
    }

    /**
     * Shows the next undone stroke, up to the last one; the button handlers redraw afterwards.
     */
    private void redo() {
        if ((this.strokes.size() > 0) && (this.undoRedoIndex < this.strokes.size() - 1)) ++this.undoRedoIndex;
        this.updateUndoRedoIcons();
        this.hasChanges = true;
    }

    /**
     * Reads the size limit from the application state (skipped in the layout editor, leaving
     * maxPenSize 0), then builds the paints, a 1x1 shadow bitmap and the empty stroke list, and
     * applies XML attributes last, because applyMode and setMode use borderPaint.
     */
    private void setUp(final Context context, final AttributeSet attrs) {
        if (!this.isInEditMode()) {
            this.maxPenSize = SpenCommandApplication.getInstance().touchState.toolType;
            sizeRange.x = 1;
            sizeRange.y = this.maxPenSize;
        }

        this.minPressure *= (DisplayUtils.realDisplayInfo != null)?DisplayUtils.realDisplayInfo.metrics.density:1;
        this.maxPressure *= (DisplayUtils.realDisplayInfo != null)?DisplayUtils.realDisplayInfo.metrics.density:1;

        //Border
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        if (!this.isInEditMode()) borderPaint.setColor(this.getResources().getColor(R.color.postIT_baseBorder));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1f);

        // Paints
        if (this.penPaint == null) {
            this.penPaint = new Paint();
            // A new pen takes its color from the stored preference.
            this.penPaint.setColor(PrefsStore.backgroundColor);
        }
        this.penPaint.setAntiAlias(true);
        this.penPaint.setStyle(Paint.Style.STROKE);
        this.penPaint.setStrokeWidth(pressureRange.x);

        // Copies penPaint's color and width, then adds round joins and caps and two composed
        // corner effects of radius 50, which round the joints between quad segments.
        this.strokePaint = new Paint(this.penPaint);
        this.strokePaint.setDither(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setPathEffect(new ComposePathEffect(new CornerPathEffect(50), new CornerPathEffect(50)));
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setAlpha(255);

        // overlayPaint and shadowPaint start as copies, so they share the join, cap and path
        // effect.
        this.overlayPaint.set(this.strokePaint);

        this.shadowPaint.set(this.strokePaint);
        if (this.shadowCanvas == null) this.shadowCanvas = new Canvas();
        // 1x1 placeholder; onSizeChanged replaces it at the view's size.
        if (this.shadowBitmap == null) this.shadowBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        this.shadowCanvas.setBitmap(this.shadowBitmap);

        // Drawing
        this.strokes = new ArrayList<Stroke>();
        this.lastPoint = new PointF(0f, 0f);
        this.lastSize = -1;

        if (attrs != null) {
            TypedArray a = null;
            try {
                a = context.obtainStyledAttributes(attrs, AppResourceIds.StyleableIds.ImageViewWithSPen);
                final int n = a.getIndexCount();
                for (int i = 0; i < n; i++) {
                    final int attr = a.getIndex(i);
                    // Attribute index 0 turns on horizontal guides and 1 vertical guides, both
                    // with color -1; 2 sets input enabling and 3 the light theme. At construction
                    // getHeight() is 0, so buildHorizontalLines gives (0 - 15) / 40 = 0 lines, as
                    // integer division truncates toward zero; onSizeChanged rebuilds them at real
                    // size.
                    if (attr == 0) {
                        this.applyMode(a.getBoolean(attr, false), -1);
                    } else if (attr == 1) {
                        this.setMode(a.getBoolean(attr, false), -1);
                    } else if (attr == 2) {
                        this.setEnabled(a.getBoolean(attr, true));
                    } else if (attr == 3) {
                        this.lightTheme = a.getBoolean(attr, false);
                    }
                }
            } finally {
                // Recycled in finally so an exception while applying attributes still returns the
                // array.
                if (a != null) a.recycle();
            }
        }
    }

    /**
     * One line every 40 px from y = 40, inset 10 px left and right; (height - 15) / 40 lines, so a
     * height of 415 gives 10 lines at y = 40 to 400. The right end uses getWidth(), so the lines
     * are only right after layout; onSizeChanged rebuilds them.
     */
    private void buildHorizontalLines(int height) {
        this.horizontalLines = new float[((height - 15) / 40) * 4];
        int c = 0;
        for (int i = 0; i < horizontalLines.length; i += 4) {
            this.horizontalLines[i] = 10;
            this.horizontalLines[i + 1] = 40 + (c++ * 40);
            this.horizontalLines[i + 2] = this.getWidth() - 10;
            this.horizontalLines[i + 3] = this.horizontalLines[i + 1];
        }
    }

    /**
     * Same scheme across the width: 415 px gives 10 lines at x = 40 to 400, each running from y =
     * 10 to getHeight() - 10.
     */
    private void buildVerticalLines(int width) {
        verticalLines = new float[((width - 15) / 40) * 4];
        int c = 0;
        for (int i = 0; i < verticalLines.length; i += 4) {
            this.verticalLines[i] = 40 + (c++ * 40);
            this.verticalLines[i + 1] = 10;
            this.verticalLines[i + 2] = verticalLines[i];
            this.verticalLines[i + 3] = this.getHeight() - 10;
        }
    }

    /**
     * Starts from the off icons, then turns on the eraser when any stroke exists, redo when
     * strokes lie beyond undoRedoIndex and undo when the index is at least 0, using the
     * light-theme variants when lightTheme is set. Nothing changes unless both undo and redo
     * buttons are attached.
     */
    private void updateUndoRedoIcons() {
        if ((this.undoButton == null)||(this.redoButton == null)) return;

        int undoResId, redoResId;
        int eraserResId;

        undoResId = (lightTheme)?R.drawable.ic_undo_off_white:R.drawable.ic_undo_off;
        redoResId = (lightTheme)?R.drawable.ic_redo_off_white:R.drawable.ic_redo_off;
        eraserResId = (lightTheme)?R.drawable.ic_eraser_rubber_off_white:R.drawable.ic_eraser_rubber_off;

        if (this.strokes.size() > 0) {
            eraserResId = (lightTheme)?R.drawable.ic_eraser_rubber_on_white:R.drawable.ic_eraser_rubber_on;

            if (undoRedoIndex < this.strokes.size() - 1)
                redoResId = (lightTheme)?R.drawable.ic_redo_on_white:R.drawable.ic_redo_on;
            if ((this.strokes.size() > 0)&&(undoRedoIndex >= 0))
                undoResId = (lightTheme)?R.drawable.ic_undo_on_white:R.drawable.ic_undo_on;
        }
        if (undoButton != null) undoButton.setImageResource(undoResId);
        if (redoButton != null) redoButton.setImageResource(redoResId);
        if (eraserButton != null) eraserButton.setImageResource(eraserResId);
    }

    /**
     * One stroke as a list of segments, each drawn with its own width so the line can thicken or
     * thin along its length. Widths are kept as integer thousandths of a pixel in currentWidth and
     * as float pixels in each StrokeSegment. Its pressureRange and sizeRange shadow the view's
     * fields, so each stroke keeps the settings it was made with; maxPenSize is read from the
     * view.
     */
    private final class Stroke {
        PointF pressureRange = new PointF(1f, 2f);
        int alpha = 255;
        Point sizeRange = new Point(1, 2);
        int currentWidth = 0;

        StrokeSegment currentSegment = null;
        Rect dirtyBounds = new Rect(99999, 99999, 0, 0);
        ArrayList<StrokeSegment> segments = null;
        int color = Color.DKGRAY;
        int smoothing = 1;
        private final float radius;

        Stroke(float x, float y, int size, int minSize, int maxSize, int color,
               float minPressure, float maxPressure, int alpha, int smoothing) {
            this.segments = new ArrayList<StrokeSegment>();
            this.pressureRange.set(minPressure, maxPressure);
            this.sizeRange.set(minSize, maxSize);

            this.currentWidth = computeWidth(size);
            this.currentSegment = new StrokeSegment(x, y, this.currentWidth);
            this.segments.add(currentSegment);

            this.color = color;
            this.alpha = alpha;
            this.smoothing = smoothing;

            // Integer division: a widest width of 2000 thousandths gives 2000 / 500 + 1 = 5 px,
            // about twice that width plus one.
            this.radius = ((computeWidth(maxSize) / 500) + 1);
            this.dirtyBounds.set((int) (x - radius), (int) (y - radius),
                    (int) (x + radius), (int) (y + radius));
        }

        /**
         * Linear map from size to width in thousandths. With d = max - min width and M =
         * maxPenSize: min + (d / M) * sizeRange.x + size * ((d - d * (M - sizeRange.y) / M - (d /
         * M) * sizeRange.x) / M). For widths 1 to 2, M = 10 and sizes 1 to 10 this is 1.1 + 0.09 *
         * size, so size 10 gives 2.0 px, returned as 2000.
         */
        private int computeWidth(int size) {
            return ((int) ((pressureRange.x +
                            ((pressureRange.y - pressureRange.x) / maxPenSize) * sizeRange.x +
                            (size * (
                                    ((pressureRange.y - pressureRange.x -
                                            ((pressureRange.y - pressureRange.x) * (maxPenSize - sizeRange.y)) / maxPenSize -
                                            ((pressureRange.y - pressureRange.x) / maxPenSize) * sizeRange.x) / maxPenSize)))) * 1000));
        }

        /**
         * Adds a curve from the start point toward the end point at the width for the given
         * pressure, and returns the stroke for chaining.
         */
        final Stroke addPoint(float startX, float startY, float endX, float endY, int pressure, boolean smoothBend) {
            if (this.segments == null) return (this);
            // After clear() has dropped the segments, a new one starts at the start point.
            if (this.currentSegment == null) {
                this.currentWidth = computeWidth(pressure);
                this.currentSegment = new StrokeSegment(startX, startY, this.currentWidth);
                this.segments.add(this.currentSegment);
            }

            // Bounds grow with the raw end point, before smoothing moves it.
            this.dirtyBounds.set((int) Math.min(this.dirtyBounds.left, endX - radius),
                    (int) Math.min(this.dirtyBounds.top, endY - radius),
                    (int) Math.max(this.dirtyBounds.right, endX + radius),
                    (int) Math.max(this.dirtyBounds.bottom, endY + radius));

            // Midpoint smoothing: the curve ends halfway to the new point with the previous raw
            // point as control, so successive quads join at midpoints with matching tangents.
            if (smoothBend) {
                endX = ((endX + startX) / 2);
                endY = ((endY + startY) / 2);
            }

            final int quantizedWidth = computeWidth(pressure);
            // A width jump of at least 20 times the width span, in thousandths, splits the curve;
            // with widths 1 to 2 px that is 20, i.e. 0.02 px.
            final boolean widthBreak = Math.abs(quantizedWidth - this.currentWidth) >= (10 *
                    ((pressureRange.y - pressureRange.x) * 2));

            if (widthBreak) {
                // Split the curve into segments so the stroke width changes gradually
                int steps = (int) ((float) Math.abs(quantizedWidth - this.currentWidth) /
                        (float) Math.max(1f * DisplayUtils.realDisplayInfo.metrics.density, 10 * ((pressureRange.y - pressureRange.x) * 2)));
                if (steps > 40) steps = 40;
                if (steps > (int) Math.abs(endX - startX)) steps = (int) Math.abs(endX - startX);
                if (steps > (int) Math.abs(endY - startY)) steps = (int) Math.abs(endY - startY);
                if (steps <= 0) steps = 1;

                // Per-step width change carrying the sign of the change; 200 over 10 steps gives
                // 20.
                int deltaWidth = Math.abs(quantizedWidth - this.currentWidth) / steps;
                if (quantizedWidth - this.currentWidth < 0) deltaWidth = -deltaWidth;

                final float stepFraction = 1.0f / steps;
                float deltaX = (endX - startX) * stepFraction, deltaY = (endY - startY) * stepFraction;
                // Control and end points are pushed 10% of a slice apart, so neighbouring segments
                // overlap slightly.
                float halfX = deltaX * 0.1f, halfY = 0.1f * deltaY;

                // Each pass ends the current segment one slice further and opens a new one there,
                // changed by i times deltaWidth. The loop runs steps - 1 times, so the last
                // segment differs from the start by (steps - 1) * deltaWidth: 180 of the 200 in
                // the example, the rest being covered by the next point.
                for (int i = 1; i < steps; i++) {
                    this.currentSegment.quadTo(startX + (i * deltaX) - halfX, startY + (i * deltaY) -
                            halfY, startX + ((i + 1) * deltaX) + halfX, startY + ((i + 1) * deltaY) + halfY);

                    final float backX = startX + ((i + 1) * deltaX), backY = startY + ((i + 1) * deltaY);

                    this.currentSegment = new StrokeSegment(backX - halfX, backY - halfY,
                            this.currentWidth + (i * deltaWidth));

                    this.segments.add(currentSegment);
                }
                // The final piece reaches the end point with its control one slice back.
                this.currentSegment.quadTo(endX - deltaX, endY - deltaY, endX, endY);
                // Reads back the last segment's width so the next break is measured from what was
                // drawn.
                this.currentWidth = (int) (currentSegment.width * 1000f);
            } else {
                this.currentSegment.quadTo(startX, startY, endX, endY);
            }
            return (this);
        }
    }

    /**
     * A path drawn with one width in pixels, passed to the constructor in thousandths (1500
     * becomes 1.5).
     */
    private final class StrokeSegment {
        Path path = null;
        float width = 1f;

        StrokeSegment(final float startX, final float startY, final int width) {
            this.path = new Path();
            this.width = width / 1000f;
            this.reset();
            this.path.moveTo(startX, startY);
        }

        public final void reset() {
            if (this.path == null) return;
            this.path.reset();
        }

        /**
         * After release the path is null and quadTo does nothing; callers drop released segments
         * from their lists.
         */
        public final void release() {
            this.reset();
            this.path = null;
        }

        final void quadTo(final float cx, final float cy, final float ex, final float ey) {
            if (this.path == null) return;
            this.path.quadTo(cx, cy, ex, ey);
        }
    }

    /**
     * Bitmap drawn under the strokes at its bounds' top-left corner.
     */
    static final class BitmapLayer {
        Bitmap mBitmap = null;
        Rect bounds = new Rect(0, 0, 0, 0);
        int alpha = 255;
        int rotation = 0;
        boolean visible = true;

        BitmapLayer(Bitmap bm) {
            this.mBitmap = bm;
        }

        /**
         * Bounds cover the whole bitmap placed at the origin.
         */
        BitmapLayer(Bitmap bm, final byte flags) {
            this(bm);
            this.bounds.set(0, 0, bm.getWidth(), bm.getHeight());
            this.visible = true;
        }

        /**
         * Recycles the bitmap; the layer has to leave bitmapLayers before the next draw, which
         * clearCanvas ensures.
         */
        public final void release() {
            this.bounds = null;
            this.mBitmap.recycle();
            this.mBitmap = null;
        }
    }

    /**
     * Adds a finished sample stroke without touching currentStroke or strokeData. Its two ends
     * come from (12, x) and (y, 12) passed through DisplayUtils.scaleDimen; the editor passes the
     * measured height and width over density, minus 12. The stroke starts at size and ends at
     * maxSize with no smoothing, so addPoint's width steps show the whole width range along one
     * line.
     */
    public final ImageViewWithSPen appendStroke(final int x, final int y, final int size, final int maxSize,
                                                final int strokeAlpha, final int smoothness) {
        final int actualX0 = DisplayUtils.scaleDimen(12);
        final int actualY0 = DisplayUtils.scaleDimen(x);
        final int actualX = DisplayUtils.scaleDimen(y);
        final int actualY = DisplayUtils.scaleDimen(12);

        final Stroke newStroke = new Stroke(actualX0, actualY0, size, size, maxSize,
                penPaint.getColor(), pressureRange.x, pressureRange.y, strokeAlpha, smoothness);
        if (this.strokes.add(newStroke)) {
            // Points the index at the new stroke so redrawAll draws it.
            undoRedoIndex = this.strokes.size() - 1;
            newStroke.addPoint(actualX0, actualY0, actualX, actualY, maxSize, false);
        }
        this.lastPoint.set((float) actualX, (float) actualY);
        return (this);
    }

    /**
     * Rebuilds strokes from a saved record copied into strokeData; reports false unless clearAll
     * has made strokeData and the path is non-empty. ready stays false during the read so onDraw
     * skips the half-built state.
     */
    @Override
    public final void loadImage(final String path, final boolean redraw,
                                  final Callbacks.OnResultListener listener) {
        if (this.strokeData != null && path != null && !path.isEmpty()) {
            final File file = DisplayUtils.getStorageFileAuto(DisplayUtils.replaceLastSegment(path, ResBaseAPI.V("d3CwO1hiOR")),
                    ResBaseAPI.V("MBSD:L%6D8"), true);
            FileInputStream stream = null;
            try {
                this.ready = false;
                // 1x1 placeholders for the overlay and shadow surfaces so translucent and outlined
                // strokes can be drawn; onSizeChanged and prepareShow size them.
                if (this.overlayCanvas == null) this.overlayCanvas = new Canvas();
                if (this.overlayBitmap == null) this.overlayBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                this.overlayCanvas.setBitmap(this.overlayBitmap);
                if (this.shadowCanvas == null) this.shadowCanvas = new Canvas();
                if (this.shadowBitmap == null) this.shadowBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                this.shadowCanvas.setBitmap(this.shadowBitmap);

                if (file != null && file.exists()) {
                    stream = new FileInputStream(file);
                    final FileChannel channel = stream.getChannel();
                    // Reads the whole file into one buffer in ByteBuffer's default big-endian
                    // order and copies it in as floats at the record's current position; the limit
                    // and rewind that follow take that position to be 0.
                    final ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
                    channel.read(buffer);
                    buffer.limit((int) channel.size());
                    buffer.rewind();
                    this.strokeData.put(buffer.asFloatBuffer());
                    // Limit counted in floats: a 160-byte file gives 40.
                    this.strokeData.limit((int) channel.size() / 4);
                    this.strokeData.rewind();

                    // The file starts with a stroke header whose third value is the format version
                    if (this.strokeData.get() != -9999.9f) {
                        listener.onResult(false);
                        return;
                    }
                    this.strokeData.get();
                    final int version = (int) this.strokeData.get();
                    // Only format versions 8 to 10 load; any other, like a missing first marker,
                    // reports false while the finally block still restores the buffer limit and
                    // ready.
                    if (version < 8 || version > 10) {
                        listener.onResult(false);
                        return;
                    }

                    // Scans float by float: a header marker rebuilds a stroke, an end marker
                    // closes it, and any other value is skipped, which resynchronises on the next
                    // marker after damaged data.
                    this.strokeData.rewind();
                    boolean hasSmoothing = true;
                    while (this.strokeData.hasRemaining()) {
                        final float value = this.strokeData.get();
                        if (value == -9999.9f) {
                            // Index of the marker itself, the same offset ACTION_DOWN records.
                            final int headerPos = this.strokeData.position() - 1;
                            final int length = (int) this.strokeData.get();
                            final int strokeVersion = (int) this.strokeData.get();
                            // A version 9 stroke is read without a smoothing value and gets 0.
                            hasSmoothing = (strokeVersion != 9);
                            final float x = this.strokeData.get();
                            final float y = this.strokeData.get();
                            final int size = (int) this.strokeData.get();
                            final int minSize = (int) this.strokeData.get();
                            final int maxSize = (int) this.strokeData.get();
                            final int color = (int) this.strokeData.get();
                            final float minPressure = this.strokeData.get();
                            final float maxPressure = this.strokeData.get();
                            final int alpha = (int) this.strokeData.get();
                            final int smoothing = hasSmoothing ? (int) this.strokeData.get() : 0;
                            // Offsets are added only for strokes actually created, keeping
                            // strokeOffsets parallel to strokes.
                            if (startStroke(x, y, size, minSize, maxSize, color, minPressure, maxPressure, alpha, smoothing) != null) {
                                this.strokeOffsets.add(headerPos);
                            }
                            // Point floats are length - 2 - version for versions 9 and 10 alike: a
                            // version 10 two-point stroke has length 18, giving 6 floats, i.e. two
                            // triples.
                            for (int i = 0; i < length - 2 - strokeVersion; i += 3) {
                                extendStroke(this.strokeData.get(), this.strokeData.get(), (int) this.strokeData.get());
                            }
                        } else if (value == -5555.5f) {
                            this.currentStroke = null;
                        }
                    }
                    // The position stays after the loaded data, so strokes drawn next are recorded
                    // after it.
                    this.strokeData.limit(this.strokeData.capacity());
                }
                // Reached only without an exception; after one, hasChanges stays set from the
                // rebuilt strokes and the method still reports true.
                this.hasChanges = false;
            } catch (BufferUnderflowException | IllegalArgumentException | ReadOnlyBufferException | IOException e) {
                // A damaged file keeps whatever strokes were read so far
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
                // Clears the last loaded stroke so onDraw does not paint it live on top of
                // mainBitmap.
                this.currentStroke = null;
                this.strokeData.limit(this.strokeData.capacity());
                this.ready = true;
                if (redraw) {
                    this.redrawAll();
                    this.updateUndoRedoIcons();
                }
            }
            listener.onResult(true);
            return;
        }
        listener.onResult(false);
    }

    /**
     * Writes the record up to the end of the stroke at undoRedoIndex into a file and returns its
     * path, or returns the path without writing when nothing changed. Returns an empty string for
     * a null path, no record, no strokes, no file, an index of -1 or a write error.
     */
    @Override
    public final String toFileName(final String path) {
        if (path == null) return "";
        if (this.strokeData != null && this.strokeOffsets != null && this.strokeOffsets.size() > 0) {
            final File file = DisplayUtils.getStorageFileAuto(DisplayUtils.replaceLastSegment(path, ResBaseAPI.V("W*-!zqpI=J5")),
                    ResBaseAPI.V("ZcMlIVJPOz)"), true);
            if (file == null) return "";
            String absolutePath = file.getAbsolutePath();
            final int index = getUndoRedoIndex();
            if (!absolutePath.isEmpty() && index >= 0) {
                if (!this.hasChanges) return absolutePath;
                RandomAccessFile output = null;
                try {
                    output = new RandomAccessFile(absolutePath, "rw");
                    final FileChannel channel = output.getChannel();
                    // clear() only resets position and limit so absolute reads see the whole
                    // record; the data stays.
                    this.strokeData.clear();
                    final int stringLength = this.strokeOffsets.get(index);
                    // Index just past the visible stroke's end marker: a header at 20 with length
                    // 18 gives 40 floats, 160 bytes.
                    final int lastPos = stringLength + ((int) this.strokeData.get(stringLength + 1) + 2);
                    int byteCount = lastPos * 4;
                    // A negative count, from an overflowing or corrupt length, falls back to the
                    // whole limit.
                    if (byteCount < 0) byteCount = this.strokeData.limit() * 4;
                    // Truncating first removes any tail from a longer earlier save, such as
                    // strokes since undone.
                    channel.truncate(byteCount);
                    this.strokeData.limit(lastPos);
                    final ByteBuffer bytes = ByteBuffer.allocate(byteCount);
                    // Consumes strokeData from 0 to lastPos, leaving its position at lastPos, the
                    // end of the saved strokes; the byte buffer's own position stays 0, so the
                    // write sends all byteCount bytes.
                    bytes.asFloatBuffer().put(this.strokeData);
                    channel.write(bytes);
                    this.strokeData.limit(this.strokeData.capacity());
                    this.hasChanges = false;
                } catch (IOException e) {
                    absolutePath = "";
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                        }
                    }
                }
                return absolutePath;
            }
            return "";
        }
        return "";
    }

    /**
     * Allocates the stroke record of PrefsStore.maxBytes floats with its scratch arrays and offset
     * list; until this runs nothing is recorded, loaded or saved. The strokes list is not touched.
     */
    @Override
    public final void clearAll() {
        if (this.isInEditMode()) return;
        this.strokeData = FloatBuffer.allocate(PrefsStore.maxBytes);
        this.strokeHeader = new float[13];
        this.sampleBuffer = new float[3];
        this.strokeOffsets = new ArrayList<Integer>();
    }

    @Override
    public final boolean canRedo() {
        return (this.hasChanges);
    }

    @Override
    public final boolean isEmpty() {
        return (strokes != null);
    }

    /**
     * Marks the view disposed and not ready before freeing, so onDraw stops touching bitmaps about
     * to be recycled; then releases layers, strokes and all three bitmaps. With mainCanvas null,
     * prepareShow returns at once afterwards.
     */
    @Override
    public final void release() {
        this.disposed = true;
        this.mainCanvas = null;

        this.ready = false;
        this.clearCanvas();

        if (this.bitmapLayers != null) this.bitmapLayers.clear();

        this.setGuideVisible(true);
    }

    /**
     * Sets the pen color, optionally storing it as the preference, and repaints the pen color
     * button: the icon is drawn over a bitmap whose center, inset 10 px on each side, is filled
     * with the color. The icon must exceed 20 px in each dimension, since createBitmap rejects
     * sizes of 0 or less.
     */
    @Override
    public final void setDrawMode(final int underlayColor, final boolean setPrefs) {
        this.penPaint.setColor(underlayColor);
        if (setPrefs) PrefsStore.backgroundColor = underlayColor;
        if (this.penColorButton != null) {
            this.penColorButton.setBackgroundColor(underlayColor);

            final Button newButton = this.penColorButton;
            final int resId = (this.lightTheme) ? R.drawable.ic_pen_color_white : R.drawable.ic_pen_color;
            final Bitmap src = BitmapFactory.decodeResource(this.getResources(), resId);
            final Bitmap res = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

            final Bitmap inner = Bitmap.createBitmap(res.getWidth() - 20, res.getHeight() - 20, Bitmap.Config.ARGB_8888);
            inner.eraseColor(this.penPaint.getColor());

            final Canvas innerCanvas = new Canvas(res);
            innerCanvas.setBitmap(res);

            innerCanvas.drawBitmap(inner, 10.0f, 10.0f, this.bitmapPaint);
            innerCanvas.drawBitmap(src, 0.0f, 0.0f, null);

            newButton.setBackground(new BitmapDrawable(this.getResources(), res));
        }
    }

    @Override
    public final void setEnabledState(final boolean availableIn, final boolean transparentIn) {
        this.lightTheme = availableIn;
    }

    @Override
    public final boolean canUndo() {
        return this.lightTheme;
    }

    /**
     * Empties the layer list without recycling its bitmaps, unlike clearCanvas.
     */
    @Override
    public final void refresh() {
        if (this.bitmapLayers != null) this.bitmapLayers.clear();
    }

    @Override
    public void setOnDrawFinishedListener(final Callbacks.OnDrawFinishedListener listener) {
    }

    @Override
    public final void setBitmap2(Bitmap self, boolean isMain) {
        super.setImageBitmap(self);
    }

    public void setHorizontalVerticalLinesColor(final int color) {
        this.borderPaint.setColor(color);
    }

    @Override
    public final void saveState() {
    }

    /**
     * Turns horizontal guides on or off and uses the second argument as the guide color; lines are
     * rebuilt only when turning on.
     */
    @Override
    public final void applyMode(boolean scaleBitmaps, final int transparency) {
        if ((scaleBitmaps != this.showHorizontalLines) && (scaleBitmaps))
            this.buildHorizontalLines(this.getHeight());
        this.borderPaint.setColor(transparency);
        this.showHorizontalLines = scaleBitmaps;
    }

    /**
     * Vertical counterpart of applyMode, also setting the guide color.
     */
    @Override
    public final void setMode(boolean resetTransform, final int smoothTransform) {
        if ((resetTransform != this.showVerticalLines) && (resetTransform))
            this.buildVerticalLines(this.getWidth());
        this.borderPaint.setColor(smoothTransform);
        this.showVerticalLines = resetTransform;
    }

    /**
     * Vertical guides on or off, keeping the current color.
     */
    @Override
    public final void setStrokeOptions(final boolean lineBorder, final boolean drawToBitmap) {
        if ((lineBorder != this.showVerticalLines) && (lineBorder))
            this.buildVerticalLines(this.getWidth());
        this.showVerticalLines = lineBorder;
    }

    /**
     * Horizontal guides on or off, keeping the current color.
     */
    @Override
    public final void setOptions(final boolean drawWithUnderline, final boolean clearOverCanvas) {
        if ((drawWithUnderline != this.showHorizontalLines) && (drawWithUnderline))
            this.buildHorizontalLines(this.getHeight());
        this.showHorizontalLines = drawWithUnderline;
    }

    /**
     * Releases and removes any existing layers before adding, so the list holds only the newest
     * layer; postInvalidate allows calls from any thread.
     */
    @Override
    public final boolean addBitmap(Bitmap bm) {
        if (this.bitmapLayers == null) this.bitmapLayers = new ArrayList<BitmapLayer>();
        else this.clearCanvas();

        this.bitmapLayers.add(new BitmapLayer(bm, (byte) 0));

        this.postInvalidate();
        return (true);
    }

    /**
     * Same single-layer rule as addBitmap, for a layer built by the caller.
     */
    @Override
    public final boolean addLayer(BitmapLayer layer) {
        if (this.bitmapLayers == null) this.bitmapLayers = new ArrayList<BitmapLayer>();
        else this.clearCanvas();

        this.bitmapLayers.add(layer);

        this.postInvalidate();
        return (true);
    }

    /**
     * A click opens the pen editor at the button's position on screen.
     */
    @Override
    public void setPenColorButtonControl(final Button self) {
        if (self == null) return;

        this.penColorButton = self;
        this.penColorButton.setEnabled(true);
        this.penColorButton.setOnClickListener(new OnClickListener() {
            @Override public final void onClick(final View v) {
                final int[] screenOffset = {0,0};
                v.getLocationOnScreen(screenOffset);
                ImageViewWithSPen.this.showPenEditor(screenOffset[0], screenOffset[1]);
            }
        });
    }

    @Override
    public final Bitmap getBitmap() {
        return exportBitmap(false);
    }

    /**
     * Snapshots the view as drawn, without guide lines. buildDrawingCache draws synchronously, so
     * clearing both flags first keeps the lines out, and the copy is taken before disabling the
     * cache, which discards it. The locals hold the flags crosswise and are restored crosswise, so
     * each flag gets its own value back.
     */
    @Override
    public final Bitmap exportBitmap(boolean ignoreColorFilters) {
        final boolean showVerticalLines = this.showHorizontalLines;
        final boolean horizontalLines = this.showVerticalLines;
        this.showHorizontalLines = this.showVerticalLines = false;
        this.invalidate();

        this.setDrawingCacheEnabled(true);
        this.buildDrawingCache();
        Bitmap result = Bitmap.createBitmap(this.getDrawingCache());
        this.setDrawingCacheEnabled(false);

        if (this.layerAlpha < 255) result.setPremultiplied(false);

        this.showHorizontalLines = showVerticalLines;
        this.showVerticalLines = horizontalLines;

        return (result);
    }

    /**
     * Redo, then replay strokes up to the new index.
     */
    @Override
    public void setRedoButtonControl(final ImageView self) {
        if (self == null) return;

        this.redoButton = self;
        this.redoButton.setEnabled(true);
        this.redoButton.setOnClickListener(new OnClickListener() {
            @Override public final void onClick(final View v) {
                ImageViewWithSPen.this.redo();
                ImageViewWithSPen.this.redrawAll();
            }
        });
    }

    /**
     * Drops all strokes and the record but keeps the bitmaps, wipes the drawing and flags a
     * change.
     */
    @Override
    public void setEraserButtonControl(final ImageView self) {
        if (self == null) return;

        this.eraserButton = self;
        this.eraserButton.setEnabled(true);
        this.eraserButton.setOnClickListener(new OnClickListener() {
            @Override public final void onClick(final View v) {
                ImageViewWithSPen.this.setGuideVisible(false);
                ImageViewWithSPen.this.redrawAll();
                ImageViewWithSPen.this.hasChanges = true;
            }
        });
    }

    /**
     * Undo, then replay strokes up to the new index.
     */
    @Override
    public void setUndoButtonControl(final ImageView self) {
        if (self == null) return;

        this.undoButton = self;
        this.undoButton.setEnabled(true);
        this.undoButton.setOnClickListener(new OnClickListener() {
            @Override public final void onClick(final View v) {
                ImageViewWithSPen.this.undo();
                ImageViewWithSPen.this.redrawAll();
            }
        });
    }

    /**
     * True when visible strokes have unsaved changes.
     */
    @Override
    public final boolean isSaving() {
        return ((getUndoRedoIndex() >= 0) && (this.hasChanges));
    }

    /**
     * Only gates onTouchEvent; View.setEnabled is not called, so the view's own enabled state does
     * not change.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        this.inputEnabled = enabled;
    }

    @Override
    public void setKeepScreenOn(final boolean keepScreenOn) {
        super.setKeepScreenOn(keepScreenOn);
    }

    /**
     * Also stores the color as the preference.
     */
    protected void setPenColor(final int color) {
        this.setDrawMode(color, true);
    }

    @Override
    public final void setZoomEnabled(boolean enabled) {
        this.postInvalidate();
    }

    /**
     * Recycles each layer's bitmap before emptying the list.
     */
    @Override
    public final void clearCanvas() {
        if ((this.bitmapLayers != null) && (this.bitmapLayers.size() > 0)) {
            for (final BitmapLayer layer : this.bitmapLayers) {
                layer.release();
            }
            this.bitmapLayers.clear();
        }
    }

    @Override
    public void setTouchListenerStatus(final boolean listened) {
        this.touchListening = listened;
    }

    @Override
    public final void setSnapEnabled(boolean enabled) {
        this.invalidate();
    }

    /**
     * Drops every stroke, its segments and the record, resets the index and icons, and stops
     * keeping the screen on. With true it also frees the layers and the three bitmaps, which
     * prepareShow or onSizeChanged recreate. Clearing strokeData resets its position to 0, so the
     * next stroke is recorded from the start; clearAll creates strokeOffsets together with
     * strokeData.
     */
    @Override
    public final void setGuideVisible(boolean visible) {
        this.setKeepScreenOn(false);
        this.currentStroke = null;

        if (this.strokes != null) {
            for (final Stroke stroke : this.strokes) {
                for (final StrokeSegment segment : stroke.segments)
                    segment.release();
                stroke.segments.clear();
            }
            this.strokes.clear();
        }
        this.lastPoint.set(0f, 0f);
        this.undoRedoIndex = -1;
        this.updateUndoRedoIcons();

        if (this.strokeData != null) {
            this.strokeData.clear();
            this.strokeOffsets.clear();
        }

        if (visible) {
            this.clearCanvas();

            if (this.mainBitmap != null) this.mainBitmap.recycle();
            this.mainBitmap = null;

            if (this.overlayBitmap != null) this.overlayBitmap.recycle();
            this.overlayBitmap = null;

            if (this.shadowBitmap != null) this.shadowBitmap.recycle();
            this.shadowBitmap = null;
        }
    }

    /**
     * Makes again, at the view's size (at least 1x1), the bitmaps that setGuideVisible(true)
     * freed when the note was minimized, so the view has bitmaps to draw on once it shows. A later
     * size change resizes them.
     */
    @Override
    public final void prepareShow() {
        if ((this.mainBitmap != null) || (this.mainCanvas == null)) return;
        // createBitmap rejects zero sizes, so before layout the bitmaps are 1x1.
        final int w = Math.max(1, this.getWidth()), h = Math.max(1, this.getHeight());

        this.mainBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        this.mainCanvas.setBitmap(this.mainBitmap);

        // Only surfaces that exist and whose bitmap was freed are rebuilt.
        if ((this.overlayCanvas != null) && (this.overlayBitmap == null)) {
            this.overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            this.overlayCanvas.setBitmap(this.overlayBitmap);
        }
        if ((this.shadowCanvas != null) && (this.shadowBitmap == null)) {
            this.shadowBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            this.shadowCanvas.setBitmap(this.shadowBitmap);
        }
    }

    /**
     * The stroke record is empty before the first load and after setGuideVisible dropped the
     * strokes, so the stroke file has to be read again.
     */
    @Override
    public final boolean needsReload() {
        // Also false before clearAll has run, since strokeOffsets is still null.
        return ((this.strokeOffsets != null) && this.strokeOffsets.isEmpty());
    }

    @Override
    protected void onAttachedToWindow() {
        // Refreshes icons and the pen button swatch without storing the color.
        this.updateUndoRedoIcons();
        this.setDrawMode(penPaint.getColor(), false);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Saves preferences when the view leaves its window.
        PrefsStore.saveAll(this.getContext(), false);
        super.onDetachedFromWindow();
    }

    /**
     * Bakes only the stroke at undoRedoIndex into mainBitmap, as after ACTION_UP, instead of
     * replaying all strokes. The shadow pass draws that stroke alone on a cleared shadow bitmap; a
     * translucent stroke is drawn opaque on a cleared overlay and then composited with its alpha,
     * so its overlapping segments do not darken each other.
     */
    private void redrawCurrentStroke() {
        this.updateUndoRedoIcons();
        if (this.undoRedoIndex >= 0) {
            final Stroke curStroke = this.strokes.get(this.undoRedoIndex);
            strokePaint.setColor(curStroke.color);

            boolean doUL = (this.overlayCanvas != null && curStroke.alpha < 255);

            // Outline pass only for strokes made with smoothing 1.
            if (this.shadowCanvas != null && curStroke.smoothing == 1) {
                shadowCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                this.shadowPaint.setColor(curStroke.color);
                this.shadowPaint.setShadowLayer(smoothRatio, 0f, 0f, curStroke.color);

                for (final StrokeSegment segment : curStroke.segments) {
                    this.shadowPaint.setStrokeWidth(segment.width);
                    this.shadowCanvas.drawPath(segment.path, this.shadowPaint);
                }
                this.mainCanvas.drawBitmap(this.shadowBitmap, 0, 0, this.strokePaint);
            }

            Canvas targetCanvas = this.mainCanvas;
            if (doUL) {
                targetCanvas = overlayCanvas;
                targetCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

            for (final StrokeSegment segment : curStroke.segments) {
                this.strokePaint.setStrokeWidth(segment.width);
                targetCanvas.drawPath(segment.path, this.strokePaint);
            }

            if (doUL) {
                this.overlayPaint.setAlpha(curStroke.alpha);
                this.mainCanvas.drawBitmap(this.overlayBitmap, 0, 0, this.overlayPaint);
            }
        }

        // In software mode the stroke is now in mainBitmap, so onDraw stops painting it live.
        if (PrefsStore.renderModeConfig == AppConfig.RenderMode.SOFTWARE) {
            this.currentStroke = null;
        }

        this.hasChanges = true;
    }

    /**
     * Clears mainBitmap and replays strokes 0 to undoRedoIndex: all shadow outlines first into one
     * shadow bitmap, composited once, then each stroke body on top. With 5 strokes and index 2,
     * strokes 0, 1 and 2 are drawn and 3 and 4 stay hidden. Nothing is drawn while maxPenSize is 0
     * or the index is -1, and mainCanvas must be present.
     */
    protected final void redrawAll() {
        this.mainCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (this.strokes != null && this.strokes.size() > 0 && this.maxPenSize > 0 && this.undoRedoIndex >= 0) {
            if (this.shadowCanvas != null) {
                this.shadowCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                int index = 0;
                for (final Stroke stroke : this.strokes) {
                    // Strokes without smoothing get no outline but still count toward the index
                    // limit.
                    if (stroke.smoothing == 0) {
                        if (index == this.undoRedoIndex) break;
                        index++;
                        continue;
                    }
                    this.shadowPaint.setColor(stroke.color);
                    this.shadowPaint.setShadowLayer(smoothRatio, 0f, 0f, stroke.color);
                    for (final StrokeSegment segment : stroke.segments) {
                        this.shadowPaint.setStrokeWidth(segment.width);
                        this.shadowCanvas.drawPath(segment.path, this.shadowPaint);
                    }
                    if (index == this.undoRedoIndex) break;
                    index++;
                }
                this.mainCanvas.drawBitmap(this.shadowBitmap, 0, 0, this.strokePaint);
            }

            int index = 0;
            for (final Stroke stroke : this.strokes) {
                this.strokePaint.setColor(stroke.color);
                Canvas targetCanvas = this.mainCanvas;
                final boolean doUL;
                // Translucent strokes go through a cleared overlay so their alpha applies once;
                // without an overlay they are drawn straight and stroke.alpha has no effect.
                if (this.overlayCanvas != null && stroke.alpha < 255) {
                    targetCanvas = this.overlayCanvas;
                    this.overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    doUL = true;
                } else {
                    doUL = false;
                }

                for (final StrokeSegment segment : stroke.segments) {
                    this.strokePaint.setStrokeWidth(segment.width);
                    targetCanvas.drawPath(segment.path, this.strokePaint);
                }

                if (doUL) {
                    this.overlayPaint.setAlpha(stroke.alpha);
                    this.mainCanvas.drawBitmap(this.overlayBitmap, 0, 0, this.overlayPaint);
                }
                if (index == this.undoRedoIndex) break;
                index++;
            }
        }
        this.invalidate();
    }

    /**
     * Paints guides, bitmap layers, baked strokes from mainBitmap and then the stroke in progress,
     * which is redrawn from its segments each frame until it is baked.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (this.isInEditMode() || !this.ready) return;
        if (disposed) return;

        if (this.showHorizontalLines) canvas.drawLines(this.horizontalLines, this.borderPaint);
        if (this.showVerticalLines) canvas.drawLines(this.verticalLines, this.borderPaint);

        if ((this.bitmapLayers != null) && (this.bitmapLayers.size() > 0)) {
            for (final BitmapLayer layer : this.bitmapLayers)
                canvas.drawBitmap(layer.mBitmap, layer.bounds.left, layer.bounds.top, null);
        }
        canvas.drawBitmap(this.mainBitmap, 0, 0, this.bitmapPaint);

        if (this.currentStroke != null) {
            this.strokePaint.setColor(this.currentStroke.color);

            boolean doUL = (this.overlayCanvas != null && this.currentStroke.alpha < 255);
            Canvas targetCanvas = (doUL) ? this.overlayCanvas : canvas;

            if (doUL) {
                // The overlay is cleared every frame because it is reused for each live redraw.
                targetCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

            for (final StrokeSegment segment : this.currentStroke.segments) {
                this.strokePaint.setStrokeWidth(segment.width);
                targetCanvas.drawPath(segment.path, this.strokePaint);
            }

            if (doUL) {
                this.overlayPaint.setAlpha(this.currentStroke.alpha);
                canvas.drawBitmap(this.overlayBitmap, 0, 0, this.overlayPaint);
            }
        }
    }

    /**
     * At sizes over 5 px both ways, bitmaps are resized, guides rebuilt and strokes replayed;
     * smaller sizes shrink the bitmaps to 1x1, reset alpha and smoothing for new strokes and leave
     * the view not ready.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        if (this.isInEditMode()) return;
        if ((w > 5) && (h > 5)) {
            this.ready = false;

            // Recreated unless the view shrank in at least one dimension and grew in none; only
            // then is reconfigure used, since it needs the new size to fit the existing
            // allocation. From 800x600 to 800x500 reconfigures; to 800x700 recreates.
            final boolean shouldRecreate = ((this.mainBitmap == null) || (w > oldW) || (h > oldH) ||
                    (w > this.getWidth()) || (h > this.getHeight()) || (w >= oldW && h >= oldH));

            if (shouldRecreate) {
                if (this.mainBitmap != null) {
                    this.mainBitmap.recycle();
                    this.mainBitmap = null;
                }
                this.mainBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } else {
                this.mainBitmap.reconfigure(w, h, mainBitmap.getConfig());
            }

            if ((this.overlayCanvas != null) && (this.overlayBitmap != null)) {
                if (shouldRecreate) {
                    this.overlayBitmap.recycle();
                    this.overlayBitmap = null;

                    this.overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } else {
                    this.overlayBitmap.reconfigure(w, h, overlayBitmap.getConfig());
                }
                this.overlayCanvas.setBitmap(this.overlayBitmap);
            }

            if ((this.shadowCanvas != null) && (this.shadowBitmap != null)) {
                if (shouldRecreate) {
                    this.shadowBitmap.recycle();
                    this.shadowBitmap = null;

                    this.shadowBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } else {
                    this.shadowBitmap.reconfigure(w, h, shadowBitmap.getConfig());
                }
                this.shadowCanvas.setBitmap(this.shadowBitmap);
            }

            this.mainCanvas.setBitmap(this.mainBitmap);

            // Rebuilt after the bitmaps, when getWidth and getHeight already report the new size.
            this.buildHorizontalLines(h);
            this.buildVerticalLines(w);

            this.ready = true;

            // redrawAll clears mainBitmap first, so whatever the recreate or reconfigure left in
            // it is replaced by the strokes at the new size.
            this.redrawAll();
        } else {
            if (this.mainBitmap != null)
                this.mainBitmap.reconfigure(1, 1, mainBitmap.getConfig());

            if ((this.overlayCanvas != null) && (this.overlayBitmap != null))
                this.overlayBitmap.reconfigure(1, 1, overlayBitmap.getConfig());

            if ((this.shadowCanvas != null) && (this.shadowBitmap != null))
                this.shadowBitmap.reconfigure(1, 1, shadowBitmap.getConfig());

            this.penAlpha = 255;
            this.outlineSmoothing = 1;
            this.ready = false;
        }
    }

    /**
     * A disabled view passes touches on; with listening off, touches are consumed without drawing.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!this.inputEnabled) return (false);
        if (!this.touchListening) return (true);

        Intent intent = null;
        Stroke newStroke = null;
        final float eventX = event.getX(), eventY = event.getY();
        int curPoints = 0;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activeInstance = this;

                // Drops undone strokes and rewinds the record so the new header overwrites their
                // data.
                resetView();
                // A stroke buffer without room for a header and its end marker takes no stroke.
                if (this.strokeData != null && this.strokeData.remaining() < 14) {
                    activeInstance = null;
                    return (false);
                }

                // The application's current touch value is the size of the first point; the same
                // source feeds later points.
                curPoints = SpenCommandApplication.getInstance().touchState.touchState;
                newStroke = startStroke(eventX, eventY, curPoints, sizeRange.x, sizeRange.y, penPaint.getColor(), pressureRange.x, pressureRange.y, penAlpha, outlineSmoothing);

                if ((newStroke != null) && (this.strokeOffsets != null)) {
                    // Stroke header: marker, length placeholder (filled in on ACTION_UP), format version,
                    // start point, pressure and the pen settings
                    this.strokeHeader[0] = -9999.9f;
                    this.strokeHeader[1] = -8888.8f;
                    this.strokeHeader[2] = 10f;
                    this.strokeHeader[3] = eventX;
                    this.strokeHeader[4] = eventY;
                    this.strokeHeader[5] = curPoints;
                    this.strokeHeader[6] = sizeRange.x;
                    this.strokeHeader[7] = sizeRange.y;
                    // A color of -1 is stored as -16777216. Opaque colors lie between -16777216
                    // and -1, which a float holds exactly.
                    this.strokeHeader[8] = (penPaint.getColor() == -1) ? -16777216f : penPaint.getColor();
                    this.strokeHeader[9] = pressureRange.x;
                    this.strokeHeader[10] = pressureRange.y;
                    this.strokeHeader[11] = penAlpha;
                    this.strokeHeader[12] = outlineSmoothing;
                    // Offset taken before the put so it points at the header marker.
                    this.strokeOffsets.add(this.strokeData.position());
                    this.strokeData.put(this.strokeHeader);
                }

                // BackgroundSpenPoller
                intent = new Intent(this.getContext(), backgroundSpenPoller.class);
                // Starts the service with an action built from the package name, an extra of 0 for
                // a stroke start and the view's screen position.
                intent.setAction(this.getContext().getPackageName() + ResBaseAPI.V(",i5yN2AeR"));
                intent.putExtra(ResBaseAPI.V("cQMwQag6C*"), 0);
                int[] parentOffset = {0,0};
                this.getLocationOnScreen(parentOffset);
                intent.putExtra(ResBaseAPI.V("Ew5Givwob!"),parentOffset);
                this.getContext().startService(intent);
                break;

            case MotionEvent.ACTION_MOVE:
                activeInstance = this;

                // Only software rendering appends points here; in other modes moves add nothing,
                // and points can arrive through addPointsFromArray instead.
                if (PrefsStore.renderModeConfig == AppConfig.RenderMode.SOFTWARE) {
                    if (this.superSmooth) {
                        curPoints = SpenCommandApplication.getInstance().touchState.touchState;
                        // Super smooth mode appends every historical sample of the event, then
                        // the event's current position, each with the same size and its own
                        // invalidate.
                        for (int i = 0; i < event.getHistorySize(); i++)
                            this.appendPoint(event.getHistoricalX(i), event.getHistoricalY(i), curPoints, true);
                        this.appendPoint(eventX, eventY, curPoints, true);
                        break;
                    }
                    final PointF delta = new PointF(Math.abs(eventX - this.lastPoint.x),
                            Math.abs(eventY - this.lastPoint.y));

                    curPoints = SpenCommandApplication.getInstance().touchState.touchState;
                    // A point is kept once it is at least PrefsStore.strokeWidth from the last
                    // kept point in x or y, or the size changed by 10 or more. With a width of 4,
                    // moves of 3 px are dropped but add up, since lastPoint stays put until one
                    // passes.
                    if ((delta.x >= PrefsStore.strokeWidth) || (delta.y >= PrefsStore.strokeWidth) ||
                            (Math.abs(this.lastSize - curPoints) >= 10)) {
                        this.appendPoint(eventX, eventY, curPoints, true);
                        return (true);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // SurfaceView and TextureView modes leave the stroke open here.
                if (PrefsStore.renderModeConfig != AppConfig.RenderMode.SURFACEVIEW && PrefsStore.renderModeConfig != AppConfig.RenderMode.TEXTUREVIEW) {
                    // BackgroundSpenPoller
                    intent = new Intent(this.getContext(), backgroundSpenPoller.class);
                    intent.setAction(this.getContext().getPackageName() + ResBaseAPI.V(",i5yN2AeR"));
                    intent.putExtra(ResBaseAPI.V("cQMwQag6C*"), 1);
                    this.getContext().startService(intent);

                    // Bakes the finished stroke into mainBitmap before currentStroke is cleared
                    // below.
                    this.redrawCurrentStroke();
                    this.invalidate();

                    if (this.strokeData != null) {
                        // appendPoint stops recording at four free floats and ACTION_DOWN demands
                        // fourteen, so one slot always remains for this marker.
                        this.strokeData.put(-5555.5f);

                        int stringLength = this.strokeOffsets.get(this.strokeOffsets.size() - 1);
                        // Fills the length placeholder with position minus header offset minus 2:
                        // 20 - 0 - 2 = 18 for a two-point stroke at offset 0.
                        this.strokeData.put(stringLength + 1,
                                (this.strokeData.position()) - stringLength - 2);
                    }
                    activeInstance = null;
                    this.currentStroke = null;
                    return (true);
                }
                break;

            default:
                return (true);
        }
        return (true);
    }

    /**
     * Empties strokes and resets their fields without touching strokeData, the offsets or the
     * icons; the pen editor uses it to wipe its sample view before drawing a new sample.
     */
    public final void clear() {
        this.currentStroke = null;

        if (this.strokes != null) {
            for (final Stroke stroke : this.strokes) {
                if (stroke.segments == null) continue;
                stroke.currentSegment = null;

                for (final StrokeSegment segment : stroke.segments)
                    segment.reset();

                stroke.segments.clear();
                stroke.currentWidth = 0;
                stroke.sizeRange.set(1, 2);
                stroke.pressureRange.set(1f, 2f);
                stroke.dirtyBounds.set(99999, 99999, 0, 0);
            }
            this.strokes.clear();
        }
        this.lastPoint.set(0f, 0f);
        this.undoRedoIndex = -1;
    }

    /**
     * Discards undone strokes before a new one starts. Strokes after undoRedoIndex are removed
     * from the end backward so earlier indices stay valid, and the record's position moves just
     * past the last kept stroke's end marker, where the next header goes. With 5 strokes at index
     * 2, strokes 4 and 3 go and the position becomes offset 2 plus its length plus 2. At index -1
     * everything is dropped.
     */
    @Override
    public final void resetView() {
        if (this.strokes.size() > (this.undoRedoIndex + 1)) {
            if (this.undoRedoIndex >= 0) {
                for (int i = this.strokes.size() - 1; i > this.undoRedoIndex; i--) {
                    for (final StrokeSegment segment : this.strokes.get(i).segments)
                        segment.release();

                    // remove(int) removes by position here, not by Integer value.
                    if (this.strokeOffsets != null) this.strokeOffsets.remove(i);
                    this.strokes.remove(i);
                }
                if (this.strokeData != null) {
                    this.strokeData.clear();
                    final int stringLength = this.strokeOffsets.get(this.undoRedoIndex);
                    final int lastPos = stringLength + (int) this.strokeData.get(stringLength + 1) + 2;

                    this.strokeData.position(lastPos);
                }
            } else {
                for (final Stroke stroke : this.strokes) {
                    for (final StrokeSegment segment : stroke.segments)
                        segment.release();
                }
                this.strokes.clear();

                if (this.strokeOffsets != null) this.strokeOffsets.clear();
                if (this.strokeData != null) this.strokeData.clear();
            }
        }
        this.updateUndoRedoIcons();
    }

    /**
     * Opens the pen editor as a floating window at screen x, y. Each control changes this view's
     * pen settings for new strokes and redraws one sample stroke in the editor's own view, which
     * is cleared before each sample.
     */
    @SuppressLint("InflateParams")
    public final void showPenEditor(final int x, final int y) {
        final LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View pe = li.inflate(R.layout.pen_editor, null);

        final WindowManager.LayoutParams peParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        peParams.gravity = Gravity.TOP | Gravity.START;
        peParams.x = x;
        peParams.y = y;

        // Touches outside the window or cancelled gestures close it; a release inside performs a
        // click, one outside closes it.
        pe.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(final View v, final MotionEvent event) {
                Rect viewRect = new Rect();
                int[] offset = {0, 0};
                switch (event.getAction()) {
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_CANCEL:
                        final WindowManager wm = (WindowManager) ImageViewWithSPen.this.getContext().getSystemService(Context.WINDOW_SERVICE);
                        wm.removeView(v);
                        return (true);
                    case MotionEvent.ACTION_DOWN:
                        return (true);
                    case MotionEvent.ACTION_UP:
                        pe.getLocationOnScreen(offset);
                        viewRect.set(offset[0], offset[1], offset[0] + pe.getWidth(), offset[1] + pe.getHeight());
                        if (viewRect.contains((int)event.getRawX(), (int)event.getRawY()))
                            v.performClick();
                        else {
                            final WindowManager windowManager = (WindowManager) ImageViewWithSPen.this.getContext().getSystemService(Context.WINDOW_SERVICE);
                            windowManager.removeView(v);
                        }
                        return (true);
                    default:
                        return (false);
                }
            }
        });

        final LinearLayout layout = (LinearLayout) pe.findViewById(R.id.linearLayout_penEditor_color);

        final ColorDialogPreference.OnColorChangedListener ccl = new ColorDialogPreference.OnColorChangedListener() {
            @Override
            public final void onColorChanged(final int newColor) {
                ImageViewWithSPen.this.setPenColor(newColor);

                final ImageViewWithSPen imageView = (ImageViewWithSPen) pe.findViewById(R.id.imageView_penEditor_preview);
                if (imageView != null) {
                    imageView.clear();

                    imageView.penPaint.setColor(newColor);
                    PrefsStore.backgroundColor = newColor;

                    imageView.appendStroke((int) (imageView.getMeasuredHeight() / DisplayUtils.realDisplayInfo.metrics.density) - 12,
                            (int) (imageView.getMeasuredWidth() / DisplayUtils.realDisplayInfo.metrics.density) - 12,
                            imageView.sizeRange.x, imageView.sizeRange.y, penAlpha, outlineSmoothing);
                    imageView.redrawAll();
                }
            }
        };

        // 200 by 200 color wheel whose picks reach onColorChanged above.
        final ColorDialogPreference.ColorWheelView wheel = new ColorDialogPreference.ColorWheelView(this.getContext(), ccl, 0xffff00ff, 200, 200);
        wheel.tracking = true;
        layout.addView(wheel, 0);

        final LinearLayout layout_pressureRange = (LinearLayout)pe.findViewById(R.id.linearLayout_penEditor_pressureRange);
        final LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Width range from 0.5 to 25 times density; it changes pressureRange, used by strokes
        // started later.
        final RangeSeekBar<Float> rangeSeekBar1 = new RangeSeekBar<Float>(0.5f, 25 * DisplayUtils.realDisplayInfo.metrics.density, this.getContext());
        rangeSeekBar1.setSelectedMinValue(this.pressureRange.x);
        rangeSeekBar1.setSelectedMaxValue(this.pressureRange.y);
        rangeSeekBar1.setNotifyWhileDragging(true);
        rangeSeekBar1.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public final boolean onRangeSeekBarValuesChanged(final RangeSeekBar bar, final Number minValue, final Number maxValue) {
                ImageViewWithSPen.this.pressureRange.set((Float)minValue, (Float)maxValue);

                final ImageViewWithSPen imageView = (ImageViewWithSPen) pe.findViewById(R.id.imageView_penEditor_preview);
                if (imageView != null) {
                    imageView.clear();

                    imageView.pressureRange.set((Float)minValue,(Float)maxValue);
                    imageView.appendStroke((int) (imageView.getMeasuredHeight() / DisplayUtils.realDisplayInfo.metrics.density) - 12,
                            (int) (imageView.getMeasuredWidth() / DisplayUtils.realDisplayInfo.metrics.density) - 12,
                            imageView.sizeRange.x, imageView.sizeRange.y, penAlpha, outlineSmoothing);
                    imageView.redrawAll();
                }

                return (true);
            }
        });
        rangeSeekBar1.setLayoutParams(containerParams);
        layout_pressureRange.addView(rangeSeekBar1);

        // Size range from 1 to maxPenSize.
        final RangeSeekBar<Integer> rangeSeekBar2 = new RangeSeekBar<Integer>(1,maxPenSize,this.getContext());
        rangeSeekBar2.setSelectedMinValue(this.sizeRange.x);
        rangeSeekBar2.setSelectedMaxValue(this.sizeRange.y);
        rangeSeekBar2.setNotifyWhileDragging(true);
        rangeSeekBar2.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public final boolean onRangeSeekBarValuesChanged(final RangeSeekBar bar,final Number minValue, final Number maxValue) {
                final Integer minSize = (Integer) minValue;
                final Integer maxSize = (Integer) maxValue;
                // An empty or inverted size range is refused and the previous one kept.
                if ((maxSize - minSize) <= 0) {
                    return (false);
                }
                ImageViewWithSPen.this.sizeRange.set(minSize, maxSize);

                final ImageViewWithSPen imageView = (ImageViewWithSPen) pe.findViewById(R.id.imageView_penEditor_preview);
                if (imageView != null) {
                    imageView.clear();

                    imageView.sizeRange.set(minSize, maxSize);
                    imageView.appendStroke((int) (imageView.getMeasuredHeight() / DisplayUtils.realDisplayInfo.metrics.density) - 12,
                            (int) (imageView.getMeasuredWidth() / DisplayUtils.realDisplayInfo.metrics.density) - 12,
                            minSize, maxSize, penAlpha, outlineSmoothing);
                    imageView.redrawAll();
                }

                return (true);
            }
        });
        rangeSeekBar2.setLayoutParams(containerParams);
        layout_pressureRange.addView(rangeSeekBar2);

        final CheckBox superSmoothnessBox = new CheckBox(this.getContext());
        superSmoothnessBox.setText(this.getContext().getString(R.string.screenshotResizer_superSmoothness));
        superSmoothnessBox.setChecked(this.superSmooth);
        superSmoothnessBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton checkBox, final boolean checked) {
                ImageViewWithSPen.this.superSmooth = checked;
            }
        });
        layout_pressureRange.addView(superSmoothnessBox);

        final CheckBox smoothOutlineBox = new CheckBox(this.getContext());
        smoothOutlineBox.setText(this.getContext().getString(R.string.screenshotResizer_smoothOutlines));
        smoothOutlineBox.setChecked(this.outlineSmoothing == 1);
        smoothOutlineBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton checkBox, final boolean checked) {
                ImageViewWithSPen.this.outlineSmoothing = (checked) ? 1 : 0;
            }
        });
        layout_pressureRange.addView(smoothOutlineBox);

        // The transparency bar is looked up by resource name and may be absent, in which case
        // transparency cannot be changed here.
        final SeekBar bar = (SeekBar) pe.findViewById(pe.getResources().
                getIdentifier("seekBar_penEditor_transparency", "id", this.getContext().getPackageName()));
        if (bar != null) {
            bar.setProgress(penAlpha);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        penAlpha = progress;
                        overlayPaint.setAlpha(penAlpha);
                        // Reapplies the current color to refresh the pen button and the stored
                        // preference.
                        ImageViewWithSPen.this.setPenColor(ImageViewWithSPen.this.penPaint.getColor());
                        final ImageViewWithSPen imageView2 = (ImageViewWithSPen) pe.findViewById(R.id.imageView_penEditor_preview);
                        if (imageView2 != null) {
                            imageView2.clear();
                            imageView2.penAlpha = progress;
                            imageView2.appendStroke((int) (imageView2.getMeasuredHeight() / DisplayUtils.realDisplayInfo.metrics.density) - 12,
                                    (int) (imageView2.getMeasuredWidth() / DisplayUtils.realDisplayInfo.metrics.density) - 12,
                                    imageView2.sizeRange.x, imageView2.sizeRange.y, progress, imageView2.outlineSmoothing);
                            imageView2.redrawAll();
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                    // On release below 255, an overlay the size of mainBitmap is set up so
                    // translucent strokes draw through it, which needs mainBitmap to exist; at 255
                    // the overlay is dropped.
                    if (seekBar.getProgress() < 255) {
                        overlayPaint.set(strokePaint);
                        overlayPaint.setAlpha(seekBar.getProgress());
                        if (overlayCanvas == null) overlayCanvas = new Canvas();
                        if (overlayBitmap == null) overlayBitmap = Bitmap.createBitmap(ImageViewWithSPen.this.mainBitmap.getWidth(),
                                ImageViewWithSPen.this.mainBitmap.getHeight(), ImageViewWithSPen.this.mainBitmap.getConfig());
                        overlayCanvas.setBitmap(overlayBitmap);
                    } else {
                        overlayCanvas = null;
                        if (overlayBitmap != null) {
                            overlayBitmap.recycle();
                            overlayBitmap = null;
                        }
                    }
                }
            });
        }

        // The window is added and then measured so the sample view and preset area have measured
        // sizes before the first layout; appendStroke and buildPresetColors read them.
        final WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.addView(pe, peParams);

        pe.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        final ImageViewWithSPen imageView = (ImageViewWithSPen) pe.findViewById(R.id.imageView_penEditor_preview);
        // The sample view starts with this view's color, widths and sizes.
        imageView.setPenColor(this.penPaint.getColor());
        imageView.pressureRange.set(this.pressureRange.x, this.pressureRange.y);
        imageView.sizeRange.set(this.sizeRange.x, this.sizeRange.y);
        imageView.appendStroke((int) (imageView.getMeasuredHeight() / DisplayUtils.realDisplayInfo.metrics.density) - 12,
                (int) (imageView.getMeasuredWidth() / DisplayUtils.realDisplayInfo.metrics.density) - 12,
                this.sizeRange.x, this.sizeRange.y, this.penAlpha, this.outlineSmoothing);
        imageView.redrawAll();
        this.buildPresetColors(pe, wheel);
    }

    /**
     * Fills the preset area with 17 dp square buttons of random opaque colors and 3 dp margins,
     * placed by RelativeLayout rules: each at the end of the previous button and aligned with its
     * row's first, each row below the previous row's first button. Nothing is built if the area
     * has no measured size. A click sets the wheel, this view's pen and the sample to the button's
     * color.
     */
    private void buildPresetColors(final View pe, final ColorDialogPreference.ColorWheelView wheel) {
        final LinearLayout targetLayout = (LinearLayout) pe.findViewById(R.id.linearLayout_penEditor_colorsAndPresets);
        final RelativeLayout colorContainer = (RelativeLayout) pe.findViewById(R.id.linearLayout_penEditor_presetColors);

        final int areaWidth = colorContainer.getMeasuredWidth(), areaHeight = targetLayout.getMeasuredHeight();

        if ((areaWidth > 0) && (areaHeight > 0)) {
            final Random numGen = new Random();

            final OnClickListener chooserClick = new OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    int color = (Integer) v.getTag();
                    if (wheel != null) wheel.setColor(color);
                    ImageViewWithSPen.this.setPenColor(color);

                    final ImageViewWithSPen imageView = (ImageViewWithSPen) pe.findViewById(R.id.imageView_penEditor_preview);
                    if (imageView != null) {
                        imageView.clear();
                        imageView.setPenColor(color);
                        imageView.appendStroke((int) (imageView.getMeasuredHeight() / DisplayUtils.realDisplayInfo.metrics.density) - 12,
                                (int) (imageView.getMeasuredWidth() / DisplayUtils.realDisplayInfo.metrics.density) - 12,
                                imageView.sizeRange.x, imageView.sizeRange.y, imageView.penAlpha, imageView.outlineSmoothing);
                        imageView.redrawAll();
                    }
                }
            };

            final float density = DisplayUtils.realDisplayInfo.metrics.density;
            int rowY = 0;
            int rowStartId = 0, prevRowStartId = 0;
            while (rowY < areaHeight) {
                int columnX = 0;
                int prevButtonId = 0;
                while (columnX < areaWidth) {
                    final Button button = new Button(pe.getContext());
                    button.setId(View.generateViewId());

                    final RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams((int) (17f * density),
                            (int) (17f * density));
                    if (prevButtonId != 0) {
                        // Next button in the row
                        buttonParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                        buttonParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                        buttonParams.addRule(RelativeLayout.END_OF, prevButtonId);
                        buttonParams.addRule(RelativeLayout.ALIGN_TOP, rowStartId);
                        buttonParams.setMargins((int) (3f * density), buttonParams.topMargin,
                                (int) (3f * density), buttonParams.bottomMargin);
                    } else {
                        if (prevRowStartId != 0) {
                            // First button of a new row, below the previous row
                            buttonParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                            buttonParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                            buttonParams.addRule(RelativeLayout.BELOW, prevRowStartId);
                            buttonParams.addRule(RelativeLayout.ALIGN_START, prevRowStartId);
                            buttonParams.setMargins(buttonParams.leftMargin, (int) (3f * density),
                                    (int) (3f * density), (int) (3f * density));
                        } else {
                            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            buttonParams.setMargins((int) (3f * density), (int) (3f * density),
                                    (int) (3f * density), (int) (3f * density));
                        }
                        rowStartId = button.getId();
                    }

                    // Colors change each time the editor opens; the tag carries the color to the
                    // click handler.
                    int color = Color.argb(255, numGen.nextInt(256), numGen.nextInt(256), numGen.nextInt(256));
                    button.setTag(color);
                    button.setText("");
                    button.setOnClickListener(chooserClick);
                    button.setLayoutParams(buttonParams);
                    colorContainer.addView(button);

                    // Acquire a bitmap with the contents of a colored button
                    button.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

                    // Sized from the button's measurement, filled with its color and used as its
                    // background.
                    final Bitmap bitmap = Bitmap.createBitmap(button.getMeasuredWidth(), button.getMeasuredHeight(),
                            Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(color);

                    final Canvas canvas = new Canvas(bitmap);
                    canvas.setBitmap(bitmap);
                    button.setBackground(new BitmapDrawable(this.getResources(), bitmap));

                    // The first button is counted twice, so a row ends early: at density 2 each
                    // button takes 34 + 6 + 6 = 46 px, the first adds 92, and a 300 px area fits 6
                    // buttons.
                    if (columnX == 0) {
                        columnX += (int) (17f * density) + buttonParams.leftMargin + buttonParams.rightMargin;
                    }
                    columnX += (int) (17f * density) + buttonParams.leftMargin + buttonParams.rightMargin;
                    prevButtonId = button.getId();
                }
                // Rows step the same way, 17 dp plus twice 3 dp, with the first row counted twice:
                // at density 2 and a height of 150 px, 3 rows are made.
                if (rowY == 0) {
                    rowY += (int) (17f * density) + (int) (3f * density) * 2;
                }
                rowY += (int) (17f * density) + (int) (3f * density) * 2;
                prevRowStartId = rowStartId;
            }
        }
    }
}
