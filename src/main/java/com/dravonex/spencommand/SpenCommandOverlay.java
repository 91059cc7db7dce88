/*
 * A full-screen system overlay view that captures one pen stroke, measures it and, when it ends,
 * sorts it into a tap, a gesture sent to backgroundSpenPoller, a directional swipe broadcast, or a
 * hold. show() builds the single static instance and adds it to the window manager.
 * onAttachedToWindow() then creates a StrokeTracker, and onTouchEvent() feeds it points while
 * drawing the trail and touch ring. finish() and dismiss() score the stroke through recordPoint()
 * and remove the view. The static state moves from 1 (built) to 3 (attached), then 2 (removing) or
 * 4 (done), and show() refuses a new instance until state is 4.
 */
package com.dravonex.spencommand;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.googlecode.tesseract.android.ResBaseAPI;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public final class SpenCommandOverlay extends View
{
	/**
	 * Shared by onDraw and StrokeTracker.addPoint; while false the grid is neither drawn nor
	 * filled, and addPoint clears it whenever the cell layout is rebuilt.
	 */
	private static boolean gridVisible = false;
	
	/**
	 * Created on attach and dropped by clearTracker; every touch handler does nothing while it is
	 * null.
	 */
	private StrokeTracker tracker = null;

	/**
	 * Position passed to show(); onAttachedToWindow seeds the tracker from it.
	 */
	private int		downX = 0, 
					downY = 0;
	
	/**
	 * trailPath is the smoothed stroke drawn with mainPaint, circlePath the touch-radius ring
	 * drawn with trailPaint, and boundsPath is drawn with circlePaint.
	 */
	private Path	trailPath,
					circlePath,
					boundsPath;
	
	private Paint trailPaint;
	private Paint circlePaint;
	
	/**
	 * Static, so each constructor replaces it and detach or release nulls it. It starts fully
	 * transparent, so the trail stays invisible until the stroke leaves the touch radius and
	 * onTouchEvent switches it to highlightColor.
	 */
	private static Paint mainPaint;
	private static PathEffect dashEffect;
	
	/**
	 * Set by show(); type 1 turns off hold detection in ACTION_MOVE, types 1 and 2 take the
	 * score-first path in finish(), and finishing resets it to 0.
	 */
	private static int commandType;
	
	private static SpenCommandOverlay instance;
	
	public static short stateCode;
	
	/**
	 * 1 after construction, 3 once attached, 2 while dismiss removes the view, 4 when finished;
	 * onDraw draws only in state 3.
	 */
	public static short state;
	
	private SpenCommandOverlay(Context context, int x, int y)
	{
		 super(context);
		 
		 // With state 1, a dismiss() before attachment takes the release branch rather than
		 // removing the view.
		 state = 1;
		 
		 mainPaint = new Paint();
		 mainPaint.setAntiAlias(true);
		 mainPaint.setDither(true);
		 mainPaint.setColor(0x00000000);
		 mainPaint.setStyle(Paint.Style.STROKE);
		 mainPaint.setStrokeJoin(Paint.Join.ROUND);
		 mainPaint.setStrokeCap(Paint.Cap.ROUND);
		 // The preference is in dp and is scaled by density; for example 3 at density 2.0 gives a
		 // 6 px line.
		 mainPaint.setStrokeWidth(PrefsStore.strokeWidth * DisplayUtils.displayInfo.metrics.density);
		 
		 // Must run before setPathEffect, because dashEffect is rebuilt from the current stroke
		 // width and density.
		 updateDashEffect();
		 mainPaint.setPathEffect(dashEffect);
		 
		trailPath = new Path();
		trailPaint = new Paint();
		
		circlePath = new Path();
		
		trailPaint.setAntiAlias(true);
		trailPaint.setColor(PrefsStore.trailColor);
		trailPaint.setStyle(Paint.Style.STROKE);
		trailPaint.setStrokeJoin(Paint.Join.ROUND);
		trailPaint.setStrokeCap(Paint.Cap.ROUND);
		trailPaint.setStrokeWidth(1.0f * DisplayUtils.displayInfo.metrics.density);
		
		boundsPath = new Path();
		
		circlePaint = new Paint();
		
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.BLUE);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeJoin(Paint.Join.ROUND);
		circlePaint.setStrokeCap(Paint.Cap.ROUND);
		circlePaint.setStrokeWidth(1.0f * DisplayUtils.displayInfo.metrics.density);
		
		downX = x;
		downY = y;
	}
	
	/**
	 * Returns 0 for a tap, 1 when a gesture was sent to backgroundSpenPoller, and -1 otherwise,
	 * swipes included. x and y only stamp lastPoint for the time span; every distance comes from
	 * tracker fields that addPoint keeps up to date.
	 */
	private synchronized int recordPoint(int x, int y, long time)
	{
		 if(tracker == null) return -1;
		 
		 boolean isShortPress = false;
		 
		 // Time since stroke start; for example, down at 1000 ms and a call at 1180 ms gives 180.
		 // lastPoint is assigned only when downPoint exists.
		 long timeSpan = (tracker.downPoint == null)
			? 0
			: (tracker.lastPoint = new SpenCommandOverlay.TimedPoint(x, y, time)).timeMs - tracker.downPoint.timeMs;
			
		// Diagonal of the stroke's bounding box; a 300 by 400 px box gives 500.
		double boundsDiag = Math.sqrt(Math.pow(tracker.bounds.right - tracker.bounds.left, 2) + Math.pow(tracker.bounds.bottom - tracker.bounds.top, 2));
		
		// Short means the end point is still inside the touch radius of the start, however far the
		// stroke wandered before returning.
		isShortPress = (tracker.currentDistance < PrefsStore.touchRadius * DisplayUtils.displayInfo.metrics.density);
		
		// A tap needs both speed and closeness; a slow release near the start falls through to the
		// hold branch.
		if(timeSpan < PrefsStore.clickTimeoutMs && isShortPress)
		 {
			 backgroundSpenPoller.sendTap(x, y, 0);
			 return 0;
		 }
		 else
		 {
			 Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
			 
			 if(isShortPress == false)
			 {
				PointF deltaPoint = new PointF(tracker.lastPos.x - tracker.startPoint.x, tracker.lastPos.y - tracker.startPoint.y);
				
				// Path length must be within 9% of the larger of length and diagonal, so the
				// stroke ran close to corner to corner. For example, diagonal 500 and length 530
				// gives 30 - 47.7 < 0, which passes. The end must also be more than two touch
				// radii away on both axes.
				if((Math.abs(tracker.length - boundsDiag) - Math.max(boundsDiag, tracker.length) * 0.09 < 0)
					&& (Math.abs(deltaPoint.x) > PrefsStore.touchRadius * DisplayUtils.displayInfo.metrics.density * 2)
					&& (Math.abs(deltaPoint.y) > PrefsStore.touchRadius * DisplayUtils.displayInfo.metrics.density * 2)
				)
				{
					vibrator.vibrate(PrefsStore.fontSize);
					backgroundSpenPoller.sendGesture(tracker.length, tracker.currentDistance, tracker.bounds.left, tracker.bounds.top, tracker.bounds.right, tracker.bounds.bottom,
											DisplayUtils.displayInfo.orientation, commandType, PrefsStore.gestureTimeout);
					
					return 1;
				}
				else if(timeSpan > PrefsStore.clickTimeoutMs && tracker.length < ((float)Math.sqrt(Math.pow(tracker.lastPos.x - tracker.startPoint.x, 2) + Math.pow(tracker.lastPos.y - tracker.startPoint.y, 2)) * 1.16f))
					{
						 // The swipe-down action and its vibration run only on API 21 and above.
						 boolean vibration = (Build.VERSION.SDK_INT >= 21);
						 
						 // Screen y grows downward, so positive y is a downward swipe; the
						 // branches are tested in order, and only one direction fires.
						 if((Math.abs(deltaPoint.x) < PrefsStore.touchRadius * DisplayUtils.displayInfo.metrics.density) && (deltaPoint.y > 0))
						 {
							if(vibration && PrefsStore.actionCenterEnabled)
							{
								vibrateFeedback(vibrator);
								backgroundSpenPoller.performSwipeDownAction();
							}
							if(PrefsStore.swipeDownGesture)
							{
								 Intent intent = new Intent(ResBaseAPI.V("2aMDW4Gavk"));
								 this.getContext().sendBroadcast(intent);
							}
						 }
						 else if((Math.abs(deltaPoint.x) < PrefsStore.touchRadius * DisplayUtils.displayInfo.metrics.density) && (deltaPoint.y < 0))
						 {
							if(PrefsStore.swipeUpGesture)
							{
								 vibrateFeedback(vibrator);
								 Intent intent = new Intent(ResBaseAPI.V("7XvlsMr62gX"));
								 this.getContext().sendBroadcast(intent);
							}
						 }
						 else if((Math.abs(deltaPoint.y) < PrefsStore.touchRadius * DisplayUtils.displayInfo.metrics.density) && (deltaPoint.x < 0))
						 {
							if(PrefsStore.swipeLeftGesture)
							{
								 vibrateFeedback(vibrator);
								 Intent intent = new Intent(ResBaseAPI.V("Uf0KLBR4cA"));
								 this.getContext().sendBroadcast(intent);
							}
						 }
						 else if((Math.abs(deltaPoint.y) < PrefsStore.touchRadius * DisplayUtils.displayInfo.metrics.density) && (deltaPoint.x > 0))
						 {
							if(PrefsStore.swipeRightGesture)
							{
								 vibrateFeedback(vibrator);
								 Intent intent = new Intent(ResBaseAPI.V("mcr4E99CL"));
								 this.getContext().sendBroadcast(intent);
							}
						 }
					}
			 }
			 else if(tracker.maxDistance > 5.0 || (timeSpan > PrefsStore.holdDelayMs && tracker.currentDistance >= 0))
			 {
				vibrateFeedback(vibrator);
				backgroundSpenPoller.sendGesture(tracker.length, tracker.currentDistance, tracker.bounds.left, tracker.bounds.top, tracker.bounds.right, tracker.bounds.bottom,
						DisplayUtils.displayInfo.orientation, commandType, PrefsStore.gestureTimeout);
				
				return 1;
			 }
		 }
		 
		 return -1;
	}
	
	/**
	 * Called from finish, which checks instance first. In state 3 it may score the stroke and then
	 * removes the view while keeping instance, so onDetachedFromWindow follows. In any other state
	 * it releases and drops the instance and marks it done.
	 */
	private synchronized static int dismiss(Context c, boolean immediate, boolean save)
	{
		 int result = -1;

		 // Moving to 2 before removal makes onDraw stop drawing during detach.
		 if (state == 3)
		 {
			 state = 2;
			 stateCode = 2;
			 
			 if(save && instance.tracker != null)
			 {
				 result = instance.recordPoint(instance.tracker.lastPos.x, instance.tracker.lastPos.y, SystemClock.elapsedRealtime());
				 instance.clearTracker();
			 }
			 
			 if (instance.isAttachedToWindow())
			 {
				 WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
				 
				 // removeViewImmediate detaches synchronously; removeView may defer the detach.
				 if(immediate) wm.removeViewImmediate(instance);
				 else wm.removeView(instance);
			}
		 }
		 else
		 {
			 instance.release();
			 instance = null;

			 state = 4;
			 stateCode = 4;
		 }

		 return result;
	}
	
	/**
	 * Nothing happens while an overlay is still active. Display info is refreshed first because
	 * the constructor reads density from it.
	 */
	public synchronized static void show(Context context, int x, int y, int type)
	{
		 if (instance != null && state != 4)
			return;

		 commandType = type;
		 stateCode = 1;
		 
		 DisplayUtils.refreshDisplayInfo(context);
		 instance = new SpenCommandOverlay (context, x, y);

		 // A translucent full-screen system alert window drawn over other apps, which needs the
		 // overlay permission.
		 WindowManager.LayoutParams lp = new WindowManager.LayoutParams
		 (
			  WindowManager.LayoutParams.MATCH_PARENT,
			  WindowManager.LayoutParams.MATCH_PARENT,
			  WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
			  WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
			  PixelFormat.TRANSLUCENT
		);

		lp.gravity = Gravity.TOP | Gravity.START | Gravity.LEFT;
		lp.setTitle(ResBaseAPI.V("RycxX!jbn."));

		WindowManager wm = (WindowManager) context.getSystemService (Context.WINDOW_SERVICE);
		wm.addView(instance, lp);
	}
	/**
	 * Falls back to the system vibrator when given null.
	 */
	private void vibrateFeedback(Vibrator vibrator)
	{
		if (vibrator == null) vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(PrefsStore.fontSize);
	}
	
	public static void setStateCode(short code)
	{
		stateCode = code;
	}
	
	/**
	 * For types 1 and 2 with save, the view is dismissed only when recordPoint reports a sent
	 * gesture; otherwise -1 comes back and the overlay stays up for more input. Other cases go
	 * through dismiss, which scores once when save is set.
	 */
	synchronized public static int finish(Context c, boolean immediate, boolean save)
	{
		int result = -1;
		
		 if (instance != null)
		 {
			 if(save)
			 {
				 switch(commandType)
				 {
					 case 1:
						 {
						 	// Relies on the tracker still existing.
						 	if(instance.recordPoint(instance.tracker.lastPos.x, instance.tracker.lastPos.y, SystemClock.elapsedRealtime()) == 1)
							{
								result = dismiss(c, immediate, false);
								instance.clearTracker();
								commandType = 0;
							}
						 } 
					 	 return result;
					 case 2:
						 {
							if(instance.recordPoint(instance.tracker.lastPos.x, instance.tracker.lastPos.y, SystemClock.elapsedRealtime()) == 1)
							{
								result = dismiss(c, immediate, false);
								instance.clearTracker();
								commandType = 0;
							}
						 }
						 return result;
				 }
			 }
			 
			 result = dismiss(c, immediate, save);
			 // The check is needed because dismiss's non-attached branch sets instance to null.
			 if (instance != null) instance.clearTracker();
			 commandType = 0;
		 }
		
		return result;
	}
	
	static void clearGridFlag() { gridVisible = false; }
	
	/**
	 * Drops the paints and paths; dismiss calls it only outside state 3, so no drawing follows.
	 */
	private synchronized void release()
	{
		mainPaint = null;
		
		trailPaint = null;
		circlePath = null;
		trailPath = null;
		boundsPath = null;

		circlePaint = null;
	}
	
	public static synchronized void markDone()
	{
		state = 4;
		stateCode = 4;
	}
	
	/**
	 * Dashes are 3 widths on and 2 off, and corners are rounded by one width; a 4 px width gives
	 * 12 on, 8 off and radius 4. The corner effect applies first, then the dashes.
	 */
	public static synchronized void updateDashEffect()
	{
		 if (PrefsStore.gesturePathEffect != 0)
		 {
			 float dl[] = {PrefsStore.strokeWidth * DisplayUtils.displayInfo.metrics.density * 3,
			 				PrefsStore.strokeWidth * DisplayUtils.displayInfo.metrics.density * 2};
			 DashPathEffect dep = new DashPathEffect(dl, 0);
			 
			 CornerPathEffect cpe = new CornerPathEffect(PrefsStore.strokeWidth * DisplayUtils.displayInfo.metrics.density);
			 
			 dashEffect = new ComposePathEffect(dep, cpe);
		 }		 
		 else dashEffect= null;
	}
	
	/**
	 * Frees the tracker's buffers and drops it, so later touch events are ignored.
	 */
	private void clearTracker()
	{
		if(tracker == null) return;
		else
		{
			tracker.releaseBuffers();
			tracker = null;
		}
	}
	
	/**
	 * Only the first attach creates a tracker, placed at the show() position.
	 */
	@Override
	synchronized protected final void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		state = 3;
		
        int x = downX,
        	y = downY;
		
		long time = SystemClock.elapsedRealtime();
		
		if (tracker == null)
		{
			DisplayUtils.refreshDisplayInfo(getContext());
			tracker = new StrokeTracker(x, y, time);
		}
		
		return;
	}
	
	@Override
	synchronized public final void onDetachedFromWindow()
	{
		 // Static mainPaint is cleared as well, so the next instance builds its own.
		 mainPaint = null;

		 trailPaint = null;
		 circlePath = null;
		 trailPath = null;
		 boundsPath = null;
		 
		 circlePaint = null;
		 
		 super.onDetachedFromWindow();
		 
		 backgroundSpenPoller.onOverlayDetached();
	}
	
	@Override
	synchronized protected final void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if ((state != 3) || (canvas == null)) return;
		
		if(gridVisible && tracker != null && tracker.grid != null)
		{
			canvas.drawPath(tracker.grid.outlinePath, tracker.grid.outlinePaint);
			
			// Switched to FILL for cells and back to STROKE, so the next outline draw is lines
			// again.
			tracker.grid.outlinePaint.setStyle(Paint.Style.FILL);
			
			// Cells are stored row-major as col + cols * row, 256 in all.
			for(int i = 0; i < tracker.grid.cols * tracker.grid.rows; i++)
			{
				if(tracker.grid.cells[i].filled)
				{	
					canvas.drawRect(tracker.grid.cells[i].cellRect, tracker.grid.outlinePaint);
				}
			}
			
			tracker.grid.outlinePaint.setStyle(Paint.Style.STROKE);
		}
		
		canvas.drawPath(trailPath, mainPaint);
		canvas.drawPath(circlePath, trailPaint);
		canvas.drawPath(boundsPath, circlePaint);
	}
	
	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		 setWillNotDraw(false);
	}
	
	@Override
	synchronized protected final void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Consumes every event.
	 */
	@Override
	synchronized public final boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if(tracker != null)
			{
				// startStroke zeroes the measures so length starts accumulating; the addPoint that
				// follows adds no length because it matches lastPos.
				tracker.startStroke((int)x, (int)y);
				
				trailPath.reset();
				trailPath.moveTo(x, y);
				
				tracker.addPoint((int)x, (int)y, true);
				
				trailPaint.setColor(PrefsStore.trailColor);
				
				circlePath.reset();
				// The ring marks the touch radius; a release inside it counts as a short press.
				circlePath.addCircle((int)x, (int)y, PrefsStore.touchRadius * DisplayUtils.displayInfo.metrics.density, Path.Direction.CW);
				
				boundsPath.reset();
				
				// Sets the poller's wait to 15000 ms.
				setBackgroundThreadVariable_mWaitingScreenshotEnd(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(tracker != null)
			{
				x = event.getX();
				y = event.getY();
				
				float stepX = 0f,
					  stepY = 0f;
				
				// Midpoint smoothing: the previous point is the control point and the midpoint is
				// the end. Last (100,100) and new (120,110) end the curve at (110,105).
				stepX = (tracker.lastPos.x + x) / 2;
				stepY = (tracker.lastPos.y + y) / 2;
				
				trailPath.quadTo(tracker.lastPos.x, tracker.lastPos.y, stepX, stepY);
				
				// Compares values from the previous sample, since addPoint for this event runs
				// below.
				if(tracker.currentDistance > tracker.maxDistance) tracker.maxDistance = tracker.currentDistance;
				// Once the stroke leaves the radius, the transparent trail becomes visible.
				if(tracker.maxDistance > PrefsStore.touchRadius * DisplayUtils.displayInfo.metrics.density)
				{
					mainPaint.setColor(PrefsStore.highlightColor);
				}
				
				// When the event carries batched samples, the historical points are added first,
				// followed by the current one.
				if(event.getHistorySize() > 0)
				{
					for(int i = 0; i < event.getHistorySize(); i ++)
					{
						tracker.addPoint((int)event.getHistoricalX(i), (int)event.getHistoricalY(i), true);
					}
					tracker.addPoint((int)x, (int)y, true);
				}
				else
				{
					tracker.addPoint((int)x, (int)y, true);
				}
				
				// Measured from the time startStroke stamped on ACTION_DOWN.
				long timeStroke = SystemClock.elapsedRealtime() - tracker.downPoint.timeMs;
				
				if(commandType != 1)
				{
					// Hold: the pen stayed within the radius past holdDelayMs. A gesture with zero
					// bounds is sent at once and the overlay finishes without scoring.
					boolean fullTrailComplete = (timeStroke >  PrefsStore.holdDelayMs && tracker.maxDistance >= 0 && tracker.maxDistance <= PrefsStore.touchRadius * DisplayUtils.displayInfo.metrics.density);
					
					if(fullTrailComplete)
					{
						((Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(PrefsStore.fontSize);
						backgroundSpenPoller.sendGesture(tracker.length, tracker.currentDistance, 0, 0, 0, 0, DisplayUtils.displayInfo.orientation, commandType, PrefsStore.gestureTimeout);
						finish(getContext(), false, false);
						clearTracker();
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if(tracker != null)
			{
				circlePath.reset();
				trailPath.reset();
				
				invalidate();
				
				// Release only clears the paths and notifies the poller; scoring waits for
				// finish().
				backgroundSpenPoller.onStrokeEnd(false, true, 0);
			}			
			break;
		default:
			return true;
		}
		
		invalidate();
		return true;
	}
	
	/**
	 * Pairs a point with an elapsedRealtime timestamp in ms.
	 */
	private static final class TimedPoint
	 {
		 Point	point = new Point();

		 long	timeMs = 0;
		 
		 TimedPoint(int x, int y, long timeMs)
		 {
			 this.point = new Point(x, y);
			 this.timeMs = timeMs;
		 }
	 }
 
	 /**
	  * Measures one stroke: bounding rectangle, path length, current and maximum distance from the
	  * start, and a 16 by 16 grid over the bounds. A value of -1 means not started, and
	  * startStroke sets 0.
	  */
	 public static final class StrokeTracker
	 {
		 StrokeGrid 	grid;
		 
		 Rect		bounds = null;

		 TimedPoint downPoint = null,
					lastPoint = null;
		  
		 double length = -1f,
				 maxDistance = -1f,
				 currentDistance = -1f;
				 
		 Point 	startPoint = new Point(0, 0),
		 		lastPos = new Point(0, 0);
		 
		 boolean started = false;
		 
		 public StrokeTracker(int x, int y, long timeMs)
		 {
			 this.downPoint = new TimedPoint(x, y, timeMs);
			 // An inverted rectangle, so the first addPoint sets all four edges.
			 this.bounds = new Rect(99999, 99999, 0, 0);
			 
			 this.length = -1f;
			 this.maxDistance = -1f;
			 this.currentDistance = -1f;
			 
			 this.startPoint.set(x, y);
			 this.lastPos.set(x, y);
			 
			 this.grid = new StrokeGrid();
			 
			 // Length is still -1 here, so this only grows the bounds and grid.
			 this.addFirstPoint(x, y);
			 
			 this.started = false;
		 }
		 
		 /**
		  * When b is false or length is negative, only the bounds and grid change. Each step adds
		  * its Euclidean length; (0,0) to (3,4) adds 5.
		  */
		 final void addPoint(int x, int y, boolean b)
		 {			 
			if(x < bounds.left) bounds.left = x;
			if(x > bounds.right) bounds.right = x;
			if(y < bounds.top) bounds.top = y;
			if(y > bounds.bottom) bounds.bottom = y;
			
			if(b && !(length < 0)
				&& (x != lastPos.x || y != lastPos.y))
			 {
				length += Math.sqrt(Math.pow(x - lastPos.x, 2) + Math.pow(y - lastPos.y, 2));
				currentDistance = Math.sqrt(Math.pow(x - startPoint.x, 2) + Math.pow(y - startPoint.y, 2));
				if(currentDistance > maxDistance) maxDistance = currentDistance;
			}
			
			StrokeGrid g = grid;
			
			int len = 0;
			boolean expanded = false;
			
			/*
			 * If the grid cells haven't been calculated, or bounds have changed
			 *  
			 */
			if(
					((bounds.right - bounds.left) / (g.cols * 1.0f)) != g.cellWidth
				||	((bounds.bottom - bounds.top) / (g.rows * 1.0f)) != g.cellHeight
			)
			{
				expanded = true;
				
				// Any bounds change resizes the cells and rebuilds all 256 rectangles; a 320 px
				// wide box gives 20 px columns.
				g.cellWidth = ((bounds.right - bounds.left) / (g.cols * 1.0f));
				g.cellHeight = ((bounds.bottom - bounds.top) / (g.rows * 1.0f));
				
				g.origin.set(bounds.left, bounds.top);
				
				for(int j = 0; j < g.rows; j++)
				{
					for(int i = 0; i < g.cols; i++)
					{						
					 	g.cells[i + g.cols * j].cellRect.set
					 	(
					 			bounds.left + (g.cellWidth * i),
					 			bounds.top + (g.cellHeight * j),
					 			bounds.left + (g.cellWidth * i) + g.cellWidth,
					 			bounds.top + (g.cellHeight * j) + g.cellHeight
					 	);
					 	
					 	g.cells[i + g.cols * j].filled = false;
					}
				}
				
				g.outlinePath.reset();
				g.outlinePath.moveTo(0, 0);
				int rows = 0;
				for(; rows < g.rows; rows++)
				{
					g.outlinePath.moveTo(bounds.left, bounds.top + (rows * g.cellHeight));
					g.outlinePath.lineTo(bounds.right, bounds.top + (rows * g.cellHeight));
				}
				for(len = 0; len <= g.cols; len++)
				{
					g.outlinePath.moveTo((bounds.left + (g.cellWidth * len)), bounds.top);
					g.outlinePath.lineTo((bounds.left + (len * g.cellWidth)), bounds.bottom);
				}
				
				// A new cell layout hides the debug grid
				SpenCommandOverlay.clearGridFlag();
			}
			
			/*
			 *  Add the point to the grid.
			 *  
			 */
			g.points.add(new Point(x, y));
	
			// Cells are filled only while the grid is shown.
			if(SpenCommandOverlay.gridVisible)
			{
				int index = 0;
				
				// After a relayout, index stays 0, so every earlier point is re-marked in the new
				// cells.
				if(!expanded)
				{
					index = g.points.size() - 1;
				}
				
				/*
				 *  Add to the grid
				 */
				
				int col = (int)((x - g.origin.x) / g.cellWidth);
				// Points on the right or bottom edge map to index 16 and are clamped to 15; for
				// origin.x 100, width 20 and x 420, col is 16, then 15.
				col = (col >= g.cols) ? g.cols - 1 : col;
				
				int row = (int)((y - g.origin.y) / g.cellHeight);
				row = (row >= g.rows) ? g.rows - 1 : row;
				
				int i = (col + g.cols * row);
				i = (i >= g.cells.length) ? g.cells.length - 1 : i;
				
				if(!g.cells[i].filled)
				{
					g.cells[i].filled = true;
				}
				
				if(expanded)
				{
					// Stops before the last point, which was marked just above.
					for(int f = index; f < g.points.size() - 1; f++)
					{
						Point pt = g.points.get(f);
						
						col = (int)((pt.x - g.origin.x) / g.cellWidth);
						col = (col >= g.cols) ? g.cols - 1 : col;
						
						row = (int)((pt.y - g.origin.y) / g.cellHeight);
						row = (row >= g.rows) ? g.rows - 1 : row;
						
						i = (col + g.cols * row);
						g.cells[i].filled = true;
					}
				}
			}
 
		 	 // Updated last, because the length step above needs the previous point.
		 	 lastPos.set(x, y);
		 }
		 
		 /**
		  * Leaves the tracker unusable, which is why clearTracker drops the reference too.
		  */
		 public final void releaseBuffers()
		 {
			 length = -1f;
			 maxDistance = -1f;
			 currentDistance = -1f;
			 
			 if(downPoint != null)
			 {
				 downPoint.point = null;
				 downPoint = null;
			 }
			 if(lastPoint != null)
			 {
				 lastPoint.point = null;
				 lastPoint = null;
			 }
			 if(bounds != null) bounds = null;
			 if(lastPos != null) lastPos = null;
			 if(startPoint != null) startPoint = null;
			 
			 if(grid != null)
			 {
				 StrokeGrid g = grid;
				 g.cells = null;
				 
				 if(g.points != null)
				 {
					 g.points.clear();
					 g.points = null;
				 }
				 
				 grid = null;
			 }
		 }
		 
		 /**
		  * Requires buffers that have not been released.
		  */
		 final void startStroke(int x, int y)
		 {
			 length = 0f;
			 maxDistance = 0f;
			 currentDistance = 0f;
			 
			 bounds.set(99999, 99999, 0, 0);
			 
			 downPoint.point.x = x;
			 downPoint.point.y = y;
			 downPoint.timeMs = SystemClock.elapsedRealtime();
			 
			 if(grid != null)
			 {
				 if(grid.points.size() > 0)
				 {
					 StrokeGrid g = grid;
					 
					 for(int i = 0; i < g.cols * g.rows; i++)
					 {
						 g.cells[i].filled = false;
					 }
					 
					 if(g.points != null) g.points.clear();
				 }
			 }
			 
			 // With b false, the down point sets bounds but adds no length.
			 addPoint(x, y, false);
			 lastPos.set(x, y);
			 startPoint.set(x, y);
			 
			 started = true;
		 }
		 
		 final void addFirstPoint(int x, int y)
		 {
		 	addPoint(x, y, true);
		 }
		 
		 /**
		  * Returns to the not-started -1 values; the grid is kept.
		  */
		 public final void reset()
		 {
			 length = -1f;
			 maxDistance = -1f;
			 currentDistance = -1f;
			 
			 bounds.set(99999, 99999, 0, 0);
			 lastPos.set(0,0);
			 startPoint.set(0, 0);
			 
			 started = false;
		 }
	 }
	 
	 /**
	  * All points since the stroke started, plus 16 by 16 cells over the bounds.
	  */
	 private static final class StrokeGrid
	 {
		 int cols = 16,
		     rows = 16;
		 
		 Point origin = new Point(0, 0);
		 
		 float cellHeight = 0f,
		 	   cellWidth = 0f;

		 GridCell[] cells = new GridCell[cols * rows];
		 
		 Path outlinePath = new Path();
		 Paint outlinePaint = new Paint();
		 
		 ArrayList<Point> points = new ArrayList<Point>();
		 
		 StrokeGrid()
		 {
			 for(int i = 0; i < (cols * rows); i++) cells[i] = new GridCell();
			 
			 outlinePaint.setAntiAlias(false);
			 outlinePaint.setColor(Color.BLACK);
			 outlinePaint.setStyle(Paint.Style.STROKE);
			 outlinePaint.setStrokeJoin(Paint.Join.MITER);
			 outlinePaint.setStrokeWidth(1.0f);
		 }
	 }
	 
	 private static final class GridCell
	 {
		 boolean filled = false;
		 
		 RectF cellRect = new RectF(99999, 99999, 0, 0);
	 }
	 
	 private static void setBackgroundThreadVariable_mWaitingScreenshotEnd(boolean wait)
	 {
		 // 15 seconds while waiting, -1 otherwise.
		 backgroundSpenPoller.mWaitingScreenshotEnd = (wait) ? 15 * 1000 : -1;
	 }
}
