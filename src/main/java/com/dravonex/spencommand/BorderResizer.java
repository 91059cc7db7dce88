/*
 * Lets the user resize or move a floating window (targetView, placed through WindowManager) by
 * dragging a rectangle on a full-screen overlay. showBorder adds the overlay and builds four edge
 * handles around the window's current bounds. The overlay's touch listener selects handles on
 * ACTION_DOWN and passes each ACTION_MOVE delta to moveHandle, which changes resizeHandle's
 * margins and shifts the handle rectangles to match. resizeContent turns those margins back into
 * the window's position and size, resizes contentView and, when asked, rebuilds the handles and
 * notifies ResizeListener. endResize removes the overlay and restores the action button;
 * showBorder must run before the touch code or a notifying resizeContent reads handles.
 */
package com.dravonex.spencommand;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;

final class BorderResizer {
	/**
	 * The side values double as indexes into handles, matching the order showBorder adds them: 0
	 * left, 1 top, 2 right, 3 bottom. SIDE_NONE marks the top handle once it has been turned into
	 * a drag-the-whole-border handle.
	 */
	final private int SIDE_NONE = -1;
	final private int SIDE_LEFT = 0;
	final private int SIDE_TOP = 1;
	final private int SIDE_RIGHT = 2;
	final private int SIDE_BOTTOM = 3;
	/**
	 * Not a rectangle: each field is one side's hit half-width in pixels, and zero disables that
	 * side. showBorder seeds it with 1s as on/off flags and updateSlop replaces them with sizes.
	 */
	Rect edgeSlop = null;
	/**
	 * Four entries after showBorder builds them, indexed by side; each bounds is that edge's touch
	 * zone in overlay coordinates, kept in step with resizeHandle's margins by moveHandle and
	 * resizeContent.
	 */
	ArrayList<ScreenshotEditorFullscreenActivity.Handle> handles = new ArrayList<ScreenshotEditorFullscreenActivity.Handle>();
	/**
	 * Handles picked on ACTION_DOWN; each ACTION_MOVE drags at most two of them.
	 */
	ArrayList<ScreenshotEditorFullscreenActivity.Handle> selectedHandles = new ArrayList<ScreenshotEditorFullscreenActivity.Handle>();
	/**
	 * Last touch point; ACTION_MOVE resets it after every event, so moveHandle sees the change
	 * since the previous event, not since the press.
	 */
	PointF touchDown = new PointF(0, 0);
	Context mContext = null;
	View targetView = null;
	View borderView = null;
	WindowManager windowManager = null;
	View contentView = null;
	ToggleButton resizeToggle = null;
	ImageView actionButton = null;
	ImageView resizeHandle = null;
	/**
	 * Screen rectangle of the target window; an ACTION_DOWN outside it ends resizing.
	 */
	Rect borderBounds = new Rect();
	/**
	 * Set true only when a press outside borderBounds ended resizing, which keeps the following
	 * ACTION_UP from applying the layout; a press inside resets it.
	 */
	boolean moved = false;
	private boolean[] defaultEdges = new boolean[] { false, false, true, true };
	int styleIndex = -1;
	/**
	 * Sizes in dp converted to pixels; at density 2.0 they are 2, 6 and 3 px. They and styleIndex
	 * only feed DisplayUtils.setViewBackgroundColor for the handle view.
	 */
	int borderStrokePx = (int) (1.0F * DisplayUtils.realDisplayInfo.metrics.density);
	int handleSizePx = (int) (3.0F * DisplayUtils.realDisplayInfo.metrics.density);
	int handleInsetPx = (int) (1.5F * DisplayUtils.realDisplayInfo.metrics.density);
	/**
	 * Defaults, replaced in the constructor by contentView's minimum size; moveHandle refuses to
	 * shrink the rectangle below them.
	 */
	int minWidth = 430;
	int minHeight = 240;
	ResizeListener resizeListener = null;

	/**
	 * onViewClick's result is ignored; onViewLongClick returning true stops the long press from
	 * entering move mode.
	 */
	interface ResizeListener {
		boolean onViewClick(View view);
		boolean onViewLongClick(View view);
		void onSizeChanged(int width, int height);
		void onPositionChanged(int x, int y);
		void onResizeFinished(int x, int y);
	}

	/**
	 * contentView must be non-null, and targetView's layout params must be
	 * WindowManager.LayoutParams, since later code casts them.
	 */
	BorderResizer(Context context, View target, View contentView) {
		mContext = context;
		this.targetView = target;
		this.contentView = contentView;
		minWidth = this.contentView.getMinimumWidth();
		minHeight = this.contentView.getMinimumHeight();
		windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		this.targetView.setOnTouchListener(null);
	}

	/**
	 * Leaves resize mode: brings back the icon saved by showBorder and the listeners the long
	 * press removed, detaches touchListener from the target, reports the window's position to the
	 * listener if one is set, and removes the overlay if one exists.
	 */
	private void endResize() {
		if (actionButton != null) {
			if (savedDrawable != null) {
				actionButton.setImageDrawable(savedDrawable);
				savedDrawable = null;
			}
			actionButton.setOnClickListener(clickListener);
			actionButton.setOnLongClickListener(longClickListener);
		}
		targetView.setOnTouchListener(null);
		if (resizeListener != null) {
			WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) targetView.getLayoutParams();
			resizeListener.onResizeFinished(wlp.x, wlp.y);
		}
		if (borderView != null) {
			windowManager.removeView(borderView);
			borderView = null;
			resizeToggle.setChecked(false);
		}
	}

	/**
	 * Does nothing while an overlay exists. The three flags choose which edges can resize; the top
	 * edge is always active, and with all three false it is the only one, which gives move-only
	 * mode.
	 */
	void showBorder(Context context, View view, boolean leftEdge, boolean rightEdge, boolean bottomEdge) {
		if (borderView == null) {
			targetView.setOnTouchListener(touchListener);
			DisplayUtils.refreshDisplayInfo(view.getContext());
			// The icon is saved only when some edge is off, the case the long-click path uses
			// before swapping in the move icon, so endResize can put it back.
			if (!leftEdge || !rightEdge || !bottomEdge) {
				if (view instanceof ImageView) {
					savedDrawable = ((ImageView) view).getDrawable();
				} else if (view instanceof Button) {
					savedDrawable = view.getBackground();
				}
			}
			LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			borderView = inflater.inflate(R.layout.resizable_border, null);
			// A translucent, non-focusable window filling the screen from its top-left corner;
			// handles and borderBounds are kept in its touch coordinates.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, // width
					WindowManager.LayoutParams.MATCH_PARENT, // height
					WindowManager.LayoutParams.TYPE_PHONE, // type
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, // flags
					PixelFormat.TRANSLUCENT
					);
			lp.gravity = Gravity.START | Gravity.TOP;
			lp.x = 0;
			lp.y = 0;
			// Measured here because moveHandle later reads the overlay's measured width and height
			// to snap the right and bottom handles to the screen edge.
			borderView.measure(
					View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED
					);
			resizeHandle = (ImageView) borderView
				.findViewById(R.id.imageView_resizableBorder)
				;
			// Handle geometry is built only when the layout provides the handle view.
			if (resizeHandle != null) {
				DisplayUtils.setViewBackgroundColor(
						resizeHandle,
						0,
						styleIndex,
						borderStrokePx,
						handleSizePx,
						handleInsetPx
						);
				WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) targetView.getLayoutParams();
				int targetWidth = targetView.getMeasuredWidth();
				int targetHeight = targetView.getMeasuredHeight();
				ViewGroup.MarginLayoutParams mlp;
				mlp = (ViewGroup.MarginLayoutParams) resizeHandle.getLayoutParams();
				borderBounds.set(
						wlp.x,
						wlp.y,
						wlp.x + targetWidth,
						wlp.y + targetHeight
						);
				// Margins place the handle one pixel outside the window on every side. Example:
				// screen 1080x1920, window at 100,200 sized 600x400 gives margins 99, 199, 379,
				// 1319; resizeContent reverses this to 600x400 at 100,200.
				mlp.setMargins(
						wlp.x - 1,
						wlp.y - 1,
						DisplayUtils.displayInfo.size.x - wlp.x - targetWidth - 1,
						DisplayUtils.displayInfo.size.y - wlp.y - targetHeight - 1
						);
				resizeHandle.setLayoutParams(mlp);
				// Every side starts at 1 to mark it enabled; the flags below switch sides off and
				// updateSlop turns the remaining ones into pixel widths.
				edgeSlop = new Rect(1, 1, 1, 1);
				if (!leftEdge) {
					edgeSlop.left = 0;
				}
				if (!rightEdge) {
					edgeSlop.right = 0;
				}
				if (!bottomEdge) {
					edgeSlop.bottom = 0;
				}
				updateSlop(targetWidth, targetHeight);
				handles.clear();
				// Each handle straddles its edge, reaching its slop on both sides of the line and
				// spanning the window's full length along it.
				handles.add(new ScreenshotEditorFullscreenActivity.Handle(0, new Rect(
						wlp.x + - edgeSlop.left, // left
						wlp.y, // top
						wlp.x + edgeSlop.left, // right
						wlp.y + targetHeight // bottom
						)));
				handles.add(new ScreenshotEditorFullscreenActivity.Handle(1, new Rect(
						wlp.x, // left
						wlp.y + -edgeSlop.top, // top
						wlp.x + targetWidth, // right
						wlp.y + edgeSlop.top // bottom
						)));
				handles.add(new ScreenshotEditorFullscreenActivity.Handle(2, new Rect(
						wlp.x + targetWidth - edgeSlop.right, // left
						wlp.y, // top
						wlp.x + targetWidth + edgeSlop.right, // right
						wlp.y + targetHeight // bottom
						)));
				handles.add(new ScreenshotEditorFullscreenActivity.Handle(3, new Rect(
						wlp.x, // left
						wlp.y + targetHeight - edgeSlop.bottom, // top
						wlp.x + targetWidth, // right
						wlp.y + targetHeight + edgeSlop.bottom // bottom
						)));
			}
			windowManager.addView(borderView, lp);
			borderView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public final boolean onTouch(View view, MotionEvent me) {
					float x = me.getX();
					float y = me.getY();

					switch (me.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// A press outside the window ends resizing; marking moved keeps a later
						// ACTION_UP from reapplying the layout.
						if (!borderBounds.contains((int) me.getX(), (int) me.getY())) {
							endResize();
							moved = true;
							return false;
						}
						moved = false;
						touchDown.set(x, y);
						// The break below leaves the switch and reaches endResize, so a press
						// inside the window but on no edge also ends resizing.
						if (!handles.get(0).bounds.contains((int) x, (int) y)
								&& !handles.get(1).bounds.contains((int) x, (int) y)
								&& !handles.get(2).bounds.contains((int) x, (int) y)
								&& !handles.get(3).bounds.contains((int) x, (int) y)) {
							// touched inside the border but on no edge
							break;
						}
						// The top handle wins outright and is the only one selected, so a press
						// near a top corner moves the border rather than resizing it.
						selectedHandles.clear();
						if (handles.get(1).bounds.contains((int) x, (int) y)) {
							selectedHandles.add(handles.get(1));
							return false;
						}
						// Otherwise every handle containing the point is selected, so a bottom
						// corner picks bottom plus left or right and resizes both ways.
						for (ScreenshotEditorFullscreenActivity.Handle touchedHandle : handles) {
							if (touchedHandle.bounds.contains((int) touchDown.x, (int) touchDown.y)) {
								selectedHandles.add(touchedHandle);
							}
						}
						return false;
					}
					case MotionEvent.ACTION_UP: {
						// A release with no outside press applies the overlay rectangle to the
						// window through resizeContent with notification, whether or not any edge
						// was dragged.
						if (!moved) {
							resizeContent(resizeHandle, true, 0);
							return false;
						}
						moved = false;
						return false;
					}
					case MotionEvent.ACTION_MOVE: {
						if (selectedHandles.size() > 0) {
							int prevSide = -1;
							int touchedHandleCount = 0;
							for (ScreenshotEditorFullscreenActivity.Handle touchedHandle : selectedHandles) {
								// the top edge drags the whole border
								if (touchedHandle.side == SIDE_TOP) {
									// The changed side stays on the handle object until showBorder
									// rebuilds the list, so later moves of this handle also reach
									// moveHandle as SIDE_NONE.
									touchedHandle.side = SIDE_NONE;
									moveHandle(touchedHandle, x, y);
									break;
								}
								// Stops after a left-right pair and caps the work at two handles
								// per event, so a corner drag moves bottom and one side together.
								if (prevSide >= 0
										&& (prevSide == SIDE_LEFT && touchedHandle.side == SIDE_RIGHT
										|| prevSide == SIDE_RIGHT && touchedHandle.side == SIDE_LEFT
										|| prevSide == SIDE_TOP && touchedHandle.side == SIDE_BOTTOM)) {
									break;
								}
								moveHandle(touchedHandle, x, y);
								if (++touchedHandleCount < 2) {
									prevSide = touchedHandle.side;
								} else
									break;
							}
						}
						// Resetting after every event, even with nothing selected, makes each
						// delta incremental.
						touchDown.set(x, y);
						return false;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						break;
					default:
						return false;
					}
					// Reached from a press inside the window but on no edge, and from
					// ACTION_CANCEL or ACTION_OUTSIDE.
					endResize();
					return false;
				}

			});
		}
	}

	/**
	 * Applies the finger's movement since touchDown to resizeHandle's margins and shifts the
	 * affected handle rectangles by the same amount. lp and mlp are the same object cast two ways,
	 * so margin fields written through mlp are what lp.setMargins and setLayoutParams pass on; the
	 * cast requires the handle's params to be RelativeLayout.LayoutParams.
	 */
	private void moveHandle(ScreenshotEditorFullscreenActivity.Handle touchedHandle, float x, float y) {
		float xDelta = x - touchDown.x;
		float yDelta = y - touchDown.y;
		ViewGroup.LayoutParams initialLayoutParams = resizeHandle.getLayoutParams();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) initialLayoutParams;
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) initialLayoutParams;
		// Whole-border drag: both margins on an axis move together so the size stays fixed, and a
		// margin that goes negative is pinned at zero with its opposite set from the saved size.
		// Example: screen width 1080, margins 10 and 470 (width 600), xDelta -30 gives -20 and
		// 500, pinned to 0 and 480.
		if (touchedHandle.side == SIDE_NONE) {
			int newWidth = DisplayUtils.displayInfo.size.x - mlp.leftMargin - mlp.rightMargin;
			int newHeight = DisplayUtils.displayInfo.size.y - mlp.topMargin - mlp.bottomMargin;
			mlp.leftMargin += (int) xDelta;
			mlp.rightMargin -= (int) xDelta;
			if (mlp.leftMargin < 0) {
				mlp.leftMargin = 0;
				mlp.rightMargin = DisplayUtils.displayInfo.size.x	- newWidth;
			} else if (mlp.rightMargin < 0) {
				mlp.rightMargin = 0;
				mlp.leftMargin = DisplayUtils.displayInfo.size.x - newWidth;
			}
			mlp.bottomMargin -= (int) yDelta;
			mlp.topMargin += (int) yDelta;
			if (mlp.topMargin < 0) {
				mlp.topMargin = 0;
				mlp.bottomMargin = DisplayUtils.displayInfo.size.y	- newHeight;
			} else if (mlp.bottomMargin < 0) {
				mlp.bottomMargin = 0;
				mlp.topMargin = DisplayUtils.displayInfo.size.y - newHeight;
			}
			lp.setMargins(
					mlp.leftMargin,
					mlp.topMargin,
					mlp.rightMargin,
					mlp.bottomMargin
					);
			handles.get(SIDE_LEFT).bounds.set(
					handles.get(SIDE_LEFT).bounds.left + (int) xDelta,
					handles.get(SIDE_LEFT).bounds.top + (int) yDelta,
					handles.get(SIDE_LEFT).bounds.right + (int) xDelta,
					handles.get(SIDE_LEFT).bounds.bottom + (int) yDelta
					);
			handles.get(SIDE_TOP).bounds.set(
					handles.get(SIDE_TOP).bounds.left + (int) xDelta,
					handles.get(SIDE_TOP).bounds.top + (int) yDelta,
					handles.get(SIDE_TOP).bounds.right + (int) xDelta,
					handles.get(SIDE_TOP).bounds.bottom + (int) yDelta
					);
			handles.get(SIDE_RIGHT).bounds.set(
					handles.get(SIDE_RIGHT).bounds.left + (int) xDelta,
					handles.get(SIDE_RIGHT).bounds.top + (int) yDelta,
					handles.get(SIDE_RIGHT).bounds.right + (int) xDelta,
					handles.get(SIDE_RIGHT).bounds.bottom + (int) yDelta
					);
			handles.get(SIDE_BOTTOM).bounds.set(
					handles.get(SIDE_BOTTOM).bounds.left + (int) xDelta,
					handles.get(SIDE_BOTTOM).bounds.top + (int) yDelta,
					handles.get(SIDE_BOTTOM).bounds.right + (int) xDelta,
					handles.get(SIDE_BOTTOM).bounds.bottom + (int) yDelta
					);
			resizeHandle.setLayoutParams(lp);
			return;
		}
		// Only left and right handles with nonzero slop change the width; left moves the left
		// margin, right moves the right margin.
		if (xDelta > 0) {
			if (touchedHandle.side == SIDE_LEFT && edgeSlop.left > 0) {
				int newWidth = DisplayUtils.displayInfo.size.x
						- mlp.rightMargin - mlp.leftMargin;
				// Dragging the left edge right shrinks the rectangle, allowed only if it stays at
				// least minWidth wide: width 600, minWidth 430 and xDelta 20 leave 580, so the
				// move happens.
				if (newWidth - (int) xDelta >= minWidth) {
					lp.setMargins(
							mlp.leftMargin + (int) xDelta,
							mlp.topMargin,
							mlp.rightMargin,
							mlp.bottomMargin
							);
					resizeHandle.setLayoutParams(lp);
					handles.get(0).bounds.left += (int) xDelta;
					handles.get(0).bounds.right += (int) xDelta;
					handles.get(SIDE_TOP).bounds.left += (int) xDelta;
					handles.get(SIDE_BOTTOM).bounds.left += (int) xDelta;
				}
			} else if (touchedHandle.side == SIDE_RIGHT && edgeSlop.right > 0) {
				// Dragging the right edge right grows the rectangle by taking the delta off the
				// right margin; the top and bottom handles stretch to the new right end.
				if (mlp.rightMargin + (int) xDelta > 0) {
					mlp.rightMargin -= (int) xDelta;
					lp.setMargins(
							mlp.leftMargin,
							mlp.topMargin,
							mlp.rightMargin,
							mlp.bottomMargin
							);
					resizeHandle.setLayoutParams(lp);
					handles.get(2).bounds.left += (int) xDelta;
					handles.get(2).bounds.right += (int) xDelta;
					handles.get(SIDE_TOP).bounds.right += (int) xDelta;
					handles.get(SIDE_BOTTOM).bounds.right += (int) xDelta;
				}
				// Within one dp of the screen edge the right margin snaps to zero and the right
				// handle is centred on the overlay's measured right edge; at density 3 the
				// threshold is 3 px.
				if (mlp.rightMargin <= DisplayUtils.realDisplayInfo.metrics.density * 1.0F) {
					lp.setMargins(
							mlp.leftMargin,
							mlp.topMargin,
							0,
							mlp.bottomMargin
							);
					if (borderView != null) {
						handles.get(2).bounds.left = (borderView
							.getMeasuredWidth()
							- edgeSlop.right
								);
						handles.get(2).bounds.right = (borderView
							.getMeasuredWidth()
							+ edgeSlop.right);
					}
				}
			}
		} else if (xDelta < 0) {
			if (touchedHandle.side == SIDE_LEFT && edgeSlop.left > 0) {
				// Dragging the left edge left grows the rectangle only while the left margin stays
				// positive; a step that would reach zero or below is dropped.
				if (mlp.leftMargin + (int) xDelta > 0) {
					mlp.leftMargin += (int) xDelta;
					lp.setMargins(
							mlp.leftMargin,
							mlp.topMargin,
							mlp.rightMargin,
							mlp.bottomMargin
							);
					resizeHandle.setLayoutParams(lp);
					handles.get(0).bounds.left += (int) xDelta;
					handles.get(0).bounds.right += (int) xDelta;
					handles.get(SIDE_TOP).bounds.left += (int) xDelta;
					handles.get(SIDE_BOTTOM).bounds.left += (int) xDelta;
				}
				// Within one dp of the screen's left edge the left margin snaps to zero and the
				// left handle is centred on x = 0.
				if (mlp.leftMargin <= DisplayUtils.realDisplayInfo.metrics.density * 1.0F) {
					lp.setMargins(
							0,
							mlp.topMargin,
							mlp.rightMargin,
							mlp.bottomMargin
							);
					handles.get(0).bounds.left = -edgeSlop.left;
					handles.get(0).bounds.right = edgeSlop.left;
				}
			} else if (touchedHandle.side == SIDE_RIGHT && edgeSlop.right > 0) {
				int newWidth = DisplayUtils.displayInfo.size.x
						- mlp.rightMargin - mlp.leftMargin;
				// Dragging the right edge left shrinks the rectangle, kept at minWidth or wider.
				if (newWidth + (int) xDelta >= minWidth) {
					lp.setMargins(
							mlp.leftMargin,
							mlp.topMargin,
							mlp.rightMargin - (int) xDelta,
							mlp.bottomMargin
							);
					resizeHandle.setLayoutParams(lp);
					handles.get(2).bounds.left += (int) xDelta;
					handles.get(2).bounds.right += (int) xDelta;
					handles.get(SIDE_TOP).bounds.right += (int) xDelta;
					handles.get(SIDE_BOTTOM).bounds.right += (int) xDelta;
				}
			}
		}
		// The top edge has no branch here because a selected top handle always arrives as
		// SIDE_NONE.
		if (yDelta > 0) {
			// Dragging the bottom edge down grows the rectangle and lengthens the left and right
			// handles; within one dp of the screen bottom the bottom margin snaps to zero and the
			// bottom handle moves to the overlay's measured bottom.
			if (touchedHandle.side == SIDE_BOTTOM && edgeSlop.bottom > 0) {
				if (mlp.bottomMargin + (int) yDelta > 0) {
					mlp.bottomMargin -= (int) yDelta;
					lp.setMargins(
							mlp.leftMargin,
							mlp.topMargin,
							mlp.rightMargin,
							mlp.bottomMargin
							);
					resizeHandle.setLayoutParams(lp);
					handles.get(3).bounds.top += (int) yDelta;
					handles.get(3).bounds.bottom += (int) yDelta;
					handles.get(0).bounds.bottom += (int) yDelta;
					handles.get(2).bounds.bottom += (int) yDelta;
				}
				if (mlp.bottomMargin <= 1.0F * DisplayUtils.realDisplayInfo.metrics.density) {
					lp.setMargins(
							mlp.leftMargin,
							mlp.topMargin,
							mlp.rightMargin,
							0
							);
					if (borderView != null) {
						handles.get(3).bounds.top = (borderView
								.getMeasuredHeight()
								- edgeSlop.top);
						handles.get(3).bounds.bottom = (borderView
								.getMeasuredHeight()
								+ edgeSlop.bottom);
					}
				}
				return;
			}
		} else if (yDelta < 0) {
			if (touchedHandle.side == SIDE_BOTTOM && edgeSlop.bottom > 0) {
				int newHeight = DisplayUtils.displayInfo.size.y
						- mlp.bottomMargin - mlp.topMargin;
				// Dragging the bottom edge up shrinks the rectangle, kept at minHeight or taller:
				// height 300, minHeight 240 and yDelta -40 leave 260, so the move happens.
				if (newHeight + (int) yDelta >= minHeight) {
					lp.setMargins(
							mlp.leftMargin,
							mlp.topMargin,
							mlp.rightMargin,
							mlp.bottomMargin - (int) yDelta
							);
					resizeHandle.setLayoutParams(lp);
					handles.get(3).bounds.top += (int) yDelta;
					handles.get(3).bounds.bottom += (int) yDelta;
					handles.get(0).bounds.bottom += (int) yDelta;
					handles.get(2).bounds.bottom += (int) yDelta;
				}
			}
		}
	}

	/**
	 * Converts edgeSlop from on/off values into hit half-widths in pixels, keeping zero for
	 * disabled sides so repeated calls keep the same set of active sides. Left and right share one
	 * size: the DisplayUtils.percentOf result for widthPx and PrefsStore.hoverDelay, clamped to
	 * 25..50 dp; top and bottom share one clamped to 35..45 dp. At density 2, a raw 30 becomes 50
	 * px and a raw 120 becomes 100 px.
	 */
	final void updateSlop(int widthPx, int heightPx) {
		int bottom = 0;
		int leftRight;
		if (edgeSlop.left <= 0 && edgeSlop.right <= 0) {
			leftRight = 0;
		} else {
			leftRight = DisplayUtils.percentOf(widthPx, PrefsStore.hoverDelay);
			if (leftRight < (int) (25.0F * DisplayUtils.realDisplayInfo.metrics.density)) {
				leftRight = (int) (25.0F * DisplayUtils.realDisplayInfo.metrics.density);
			} else if (leftRight > (int) (50.0F * DisplayUtils.realDisplayInfo.metrics.density)) {
				leftRight = (int) (50.0F * DisplayUtils.realDisplayInfo.metrics.density);
			}
		}
		int right = leftRight;
		int topBottom;
		if (edgeSlop.top <= 0 && edgeSlop.bottom <= 0) {
			topBottom = 0;
		} else {
			topBottom = DisplayUtils.percentOf(heightPx, PrefsStore.hoverDelay);
			if (topBottom < (int) (35.0F * DisplayUtils.realDisplayInfo.metrics.density)) {
				topBottom = (int) (35.0F * DisplayUtils.realDisplayInfo.metrics.density);
			} else if (topBottom > (int) (45.0F * DisplayUtils.realDisplayInfo.metrics.density)) {
				topBottom = (int) (45.0F * DisplayUtils.realDisplayInfo.metrics.density);
			}
		}
		// trim slop width/height for non-edge sides
		if (edgeSlop.left + edgeSlop.right + edgeSlop.bottom <= 0
				&& edgeSlop.top > 0) {
			// only the top edge is active: the whole height becomes the drag area
			leftRight = 0;
			right = 0;
		} else {
			if (edgeSlop.left <= 0) {
				leftRight = 0;
			}
			if (edgeSlop.top <= 0) {
				// From here heightPx is reused as the top slop value.
				heightPx = 0;
			} else {
				heightPx = topBottom;
			}
			if (edgeSlop.right <= 0) {
				right = 0;
			}
			if (edgeSlop.bottom > 0) {
				bottom = topBottom;
			}
		}
		edgeSlop.set(leftRight, heightPx, right, bottom);
	}

	/**
	 * Sizes and places the target window to fill the rectangle given by view's margins, less the
	 * one-pixel outline on each side, with contentOffset pushing it down and taking the same
	 * amount off its height. Example: screen 1080x1920, margins 99, 199, 379, 1319 and offset 48
	 * give a 600x352 window at 100,248. With notify false only the layout changes, so handles need
	 * not exist; with notify true they must.
	 */
	final void resizeContent(View view, boolean notify, int contentOffset) {
		ViewGroup.MarginLayoutParams lp;
		ViewGroup.LayoutParams clp = contentView.getLayoutParams();
		// The old size is read from contentView's params, so onSizeChanged depends on the content
		// size changing, not the window's.
		int initialWidth = clp.width;
		int initialHeight = clp.height;
		WindowManager.LayoutParams wlp;
		// Refreshing first makes the margin arithmetic use the current screen size, for example
		// after rotation.
		DisplayUtils.refreshDisplayInfo(mContext);
		lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		int newWidth = DisplayUtils.displayInfo.size.x - lp.leftMargin
				- lp.rightMargin - 2;
		int newHeight = DisplayUtils.displayInfo.size.y - lp.topMargin
				- lp.bottomMargin - 2 - contentOffset;
		clp.width = newWidth;
		clp.height = newHeight;
		contentView.setLayoutParams(clp);
		// Measuring the target refreshes the measured size that borderBounds uses below.
		targetView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		wlp = (WindowManager.LayoutParams) targetView.getLayoutParams();
		int originalX = wlp.x;
		int originalY = wlp.y;
		wlp.x = lp.leftMargin + 1;
		wlp.y = lp.topMargin + 1 + contentOffset;
		wlp.width = newWidth;
		wlp.height = newHeight;
		DisplayUtils.setHiddenFlag(wlp);
		windowManager.updateViewLayout(targetView, wlp);
		// Listener calls fire only for what actually changed, while the hit rectangle and handles
		// are rebuilt whenever notify is true.
		if (notify) {
			if (resizeListener != null) {
				if (initialWidth != newWidth || initialHeight != newHeight) {
					resizeListener.onSizeChanged(wlp.width, wlp.height);
				}
				if (originalX != wlp.x || originalY != wlp.y) {
					resizeListener.onPositionChanged(wlp.x, wlp.y);
				}
			}
			borderBounds.set(wlp.x, wlp.y,
					wlp.x + targetView.getMeasuredWidth(),
					wlp.y + targetView.getMeasuredHeight());
			// Handle rectangles are placed from the margins, as showBorder does, after updateSlop
			// has recomputed their widths for the new size.
			updateSlop(newWidth, newHeight);
			handles.get(SIDE_LEFT).bounds.set(
					lp.leftMargin - edgeSlop.left,
					lp.topMargin,
					lp.leftMargin + edgeSlop.left,
					lp.topMargin + newHeight
					);
			handles.get(SIDE_TOP).bounds.set(
					lp.leftMargin,
					lp.topMargin - edgeSlop.top,
					lp.leftMargin + newWidth,
					lp.topMargin + edgeSlop.top
					);
			handles.get(SIDE_RIGHT).bounds.set(
					lp.leftMargin + newWidth - edgeSlop.right,
					lp.topMargin,
					lp.leftMargin + newWidth + edgeSlop.right,
					lp.topMargin + newHeight
					);
			handles.get(SIDE_BOTTOM).bounds.set(
					lp.leftMargin,
					lp.topMargin + newHeight - edgeSlop.bottom,
					lp.leftMargin + newWidth,
					lp.topMargin + newHeight + edgeSlop.bottom
					);

		}
	}

	final public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			// The listener's return value is not used.
			if (resizeListener != null) resizeListener.onViewClick(view);
		}

	};

	final public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public final boolean onLongClick(final View view) {
			// Move mode starts when no listener is set or the listener returns false: the overlay
			// opens with only the top edge active, the layout is applied, and the button's own
			// listeners are removed until endResize restores them along with the saved icon.
			if (resizeListener != null ? !resizeListener.onViewLongClick(view) : true) {
				// long click switches to move mode
				showBorder(mContext, view, false, false, false);
				resizeContent(resizeHandle, true, 0);
				view.setOnClickListener(null);
				view.setOnLongClickListener(null);
				if (view instanceof ImageView) {
					((ImageView) view).setImageDrawable(view.getResources().getDrawable(R.drawable.ic_move_on));
					return true;
				}
				if (view instanceof Button) {
					view.setBackground(view.getResources().getDrawable(R.drawable.ic_move_on));
				}
			}
			// The long press is always consumed.
			return true;
		}
	};

	/**
	 * A null button is ignored; the two listeners set here are the ones endResize reinstalls.
	 */
	final void setActionButton(ImageView button) {
		if (button == null) return;
		actionButton = button;
		actionButton.setEnabled(true);
		this.actionButton.setOnClickListener(clickListener);
		this.actionButton.setOnLongClickListener(longClickListener);
	}

	final View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public final boolean onTouch(View view, MotionEvent me) {
			// Installed on the target window only while the overlay is up: press and release
			// return false, with release also calling performClick; cancel or an outside touch
			// ends resizing; every other action, including moves, is consumed.
			switch (me.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP: {
				view.performClick();
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				endResize();
				// falls through
			default:
				return true;
			}
			return false;
		}
	};

	/**
	 * Icon or background captured by showBorder before move mode changes it; endResize puts it
	 * back and clears it, and null means there is nothing to restore.
	 */
	Drawable savedDrawable = null;

}
