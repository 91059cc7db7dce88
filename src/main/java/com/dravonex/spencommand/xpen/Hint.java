package com.dravonex.spencommand.xpen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravonex.spencommand.PrefsStore;
import com.dravonex.spencommand.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A hint window that takes no focus or touches. It is placed above or below a rectangle and added
 * through WindowManager as a system overlay.
 */
public final class Hint
{
	private WindowManager windowManager = null;
    private android.view.WindowManager.LayoutParams layoutParams;
	HintLayout hintView;

    public Hint (final Context context)		
    {
        if (context != null)
        {
        	// hide() clears windowManager, so show() repeats this lookup from the view's context.
        	if (windowManager == null)
        	{
        		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        	}
            if (hintView != null && hintView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(hintView);
            }
            hintView = new HintText(context);
            // With NOT_FOCUSABLE and NOT_TOUCHABLE, input passes through to whatever lies beneath.
            // TRANSLUCENT lets the rounded background keep transparent corners.
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
            		WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | 
    				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | 
    				WindowManager.LayoutParams.FLAG_FULLSCREEN | 
    				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);
            // START|TOP makes layoutParams.x and y offsets from the screen's top-left corner.
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            layoutParams.setTitle("Xpen_Hint");
        }
    }
	/**
	 * Shows the hint near the given point.
	 *
	 * @param x the x position
	 * @param y the y position
	 * @param structure the hint data
     */
    public final void show(final int x, int y, final ShowHintStructure structure)
    {
    	// The hint shows the lines after the first: with no text in them nothing is shown.
    	boolean hasText = false;
    	for (int i = 1; structure.lines != null && i < structure.lines.size(); i++)
    	{
    		hasText |= !TextUtils.isEmpty(structure.lines.get(i));
    	}
    	if (!hasText)
    	{
    		return;
    	}
    	if (windowManager == null)
    	{
    		windowManager = (WindowManager)hintView.getContext().getSystemService(Context.WINDOW_SERVICE);
    	}
        // bounds holds left, top, right, bottom, in the order the constructor writes them, and
        // needs four entries.
        Rect rect = new Rect(structure.bounds[0], structure.bounds[1], structure.bounds[2], structure.bounds[3]);
        // Metrics are reread on every show, so density and display size follow display changes.
        hintView.readDisplayMetrics();
        hintView.setText(structure);
        // A spec of 0 means UNSPECIFIED, so the hint is measured at its natural size.
        hintView.measure(0, 0); // unspecified size
        // A 5 dp gap. At density 2.0 this is 10 px.
        int offset = Math.round(5f * hintView.density);
        
        // center the hint horizontally on x, keep it inside the screen
        int xa = x - hintView.getMeasuredWidth () / 2;
        // The right edge is clamped first, then the left. For example, x = 40 with a 200 px wide
        // hint gives -60, which is replaced by offset.
        if (xa + hintView.getMeasuredWidth() > hintView.displaySize.x)
        {
        	xa = hintView.displaySize.x - hintView.getMeasuredWidth() - offset;
        }
        if (xa < 0)
        {
        	xa = offset;
        }
        layoutParams.x = xa;
        
        layoutParams.y = rect.top - hintView.getMeasuredHeight() - offset;
        int positionClickTop = y - (hintView.getMeasuredHeight()) - offset; // recalculate position if not enough space when draw top
        // A y of 50 px or less counts as too little room above the rectangle.
        if (layoutParams.y <= 50)
        {
        	// Equals rect.bottom + offset, just below the rectangle.
        	int positionHintBottom = rect.top + (rect.bottom - rect.top) + offset;
        	// With room above the touch point, the position closer to y wins. A tie places the
        	// hint below the rectangle.
        	if ((positionClickTop - 50) > 0) //can draw top
        	{
	        	int deltaTop = Math.abs(y - positionHintBottom);
	        	int deltaBottom = Math.abs(y - positionClickTop);
	        	if (deltaTop > deltaBottom)
	        	{
	        		layoutParams.y = positionClickTop;
	        	}
	        	else
	        	{
	        		layoutParams.y = positionHintBottom;
	        	}        	  		
        	}
        	else
        	{
        		int deltaH = Math.abs(y - positionHintBottom);
        		// 120 dp, which is 240 px at density 2.0.
        		int disAnchored = (int) (120 * hintView.density);
        		// If the rectangle's bottom is more than 120 dp from the touch, the hint goes just
        		// below the touch point instead.
        		if (deltaH > disAnchored) // draw below y
        		{
        			layoutParams.y = y + offset;
        		}
        		else
        		{
        			layoutParams.y = positionHintBottom;
        		}
        	}
        }
        else
        {
        	// The spot above the rectangle is kept unless it lies more than 120 dp from y. In that
        	// case the hint moves just above the touch point.
        	int bottom = Math.abs(y - layoutParams.y);
        	int disAnchored = (int) (120 * hintView.density);
        	if (bottom  > disAnchored)
        	{
        		layoutParams.y = positionClickTop;
        	}
        }
        // The first show adds the window. Later shows only move and resize it.
        if (!hintView.isAttachedToWindow()) {
            windowManager.addView(hintView, layoutParams);
        } else {
            windowManager.updateViewLayout(hintView, layoutParams);
        }
    }
 
    /**
     * Hides the hint.
     */
    public final void hide()
    {
        // removeView on a view that is not attached would throw, so attachment is checked first.
        if ((hintView != null) && hintView.isAttachedToWindow())
        {
        	if (windowManager != null)
        	{
        		windowManager.removeViewImmediate(hintView);
        	}
        }
        // Cleared here, so the next show fetches the manager again.
        windowManager = null;
    }
    
    /**
     * the parcelable hint structure.
     */
    public static class ShowHintStructure implements Parcelable
    {
    	/**
    	 * the size.
    	 */
        public final int [] size;
        /**
         * the duration.
         */
        private final int duration;
        /**
         * the bounds.
         */
        final int [] bounds;
        /**
         * the label.
         */
		private final String label;
        /**
         * the text size.
         */
		private final int textSize;
        /**
         * the text color.
         */
		private final int textColor;
        /**
         * the tag.
         */
		private final String tag;
        /**
         * the delay.
         */
		private final int delay;
        /**
         * the gravity.
         */
		private final int gravity;
        /**
         * the dismiss on touch flag.
         */
		private final boolean dismissOnTouch;
        /**
         * the cancellable flag.
         */
		private final boolean cancelable;
        /**
         * the list of lines.
         */
        final List <String> lines;

		@Override
        public int describeContents()
        {
            return 0;
        }

		@Override
        public void writeToParcel(final Parcel parcel, final int i)
        {
            // Fields are written in exactly the order the Parcel constructor reads them. Booleans
            // travel as 1 or 0.
            parcel.writeIntArray(size);
            parcel.writeInt(duration);
            parcel.writeIntArray(bounds);
            parcel.writeString(label);
            parcel.writeInt(textSize);
            parcel.writeInt(textColor);
            parcel.writeString(tag);
            parcel.writeInt(delay);
            parcel.writeInt(gravity);
            parcel.writeInt(dismissOnTouch ? 1 : 0);
            parcel.writeInt(cancelable ? 1 : 0);
            parcel.writeStringList(lines);
        }

        /**
         * Instantiates a new show hint structure.
         * @param parcel the parcel
         */
        public ShowHintStructure(final Parcel parcel)
        {
            super();
            size = parcel.createIntArray();
            duration = parcel.readInt();
            bounds = parcel.createIntArray();
            label = parcel.readString();
            textSize = parcel.readInt();
            textColor = parcel.readInt();
            tag = parcel.readString();
            delay = parcel.readInt();
            gravity = parcel.readInt();
            // Any value other than 1 reads as false.
            dismissOnTouch = parcel.readInt() == 1;
            cancelable = parcel.readInt() == 1;
            // readStringList fills an existing list, so the list is created first.
            lines = new ArrayList<>();
            parcel.readStringList(lines);
        }

        /**
         * Instantiates a new show hint structure.
         * @param aSize the a size
         * @param aDuration the duration
         * @param aBounds the bounds
         * @param aLabel the label
         * @param aTextSize the text size
         * @param aTextColor the text color
         * @param aGravity the gravity
         * @param aTag the tag
         * @param aDelay the delay
         * @param aDismissOnTouch the dismiss on touch flag
         * @param aCancelable the cancellable flag
         * @param aLines the list of lines
         */
        public ShowHintStructure(final int[] aSize, final int aDuration, final Rect aBounds,
                final String aLabel, final int aTextSize, final int aTextColor, final int aGravity, final String aTag,
                final int aDelay, final boolean aDismissOnTouch, final boolean aCancelable, final ArrayList<String> aLines)
        {
            super();
            // Only aSize[0] and aSize[1] are copied, so aSize needs at least two entries.
            size = new int[] { aSize[0], aSize[1] };
            duration = aDuration;
            bounds = new int[] { aBounds.left, aBounds.top, aBounds.right, aBounds.bottom };
            label = aLabel;
            textSize = aTextSize;
            textColor = aTextColor;
            tag = aTag;
            delay = aDelay;
            gravity = aGravity;
            dismissOnTouch = aDismissOnTouch;
            cancelable = aCancelable;
            // The caller's list is kept by reference.
            lines = aLines;
        }

        public static final Creator<ShowHintStructure> CREATOR = new Creator()
        {

            @Override
            public Object createFromParcel(Parcel p) {
                return new ShowHintStructure(p);
            }

            @Override
            public Object[] newArray(int size) {
                return new ShowHintStructure[size];
            }
        };
    }
    
    /**
     * The specific hint layout.
     *
     */
    public abstract class HintLayout extends ViewGroup
    {
        private int systemBackgroundColor;
        private int systemTextColor;
        private Drawable background;
        /**
         * the display density.
         */
        protected float density = 1.0f;
        private final Point displaySize = new Point();

        /**
         * Instantiates a new hint layout.
         *
         * @param context the context
         */
        public HintLayout(final Context context)
        {
            super(context);
            // Fallbacks used when the theme lacks an attribute. 0xFFFFFF has zero alpha. The catch
            // branch uses opaque white and black instead.
            systemBackgroundColor = 0xFFFFFF;
            systemTextColor = 0;
            background = null;
            readDisplayMetrics();
            TypedArray ta = null;
            try
            {
                ta = getContext().getTheme().obtainStyledAttributes(new int[] { android.R.attr.colorBackground,
                        android.R.attr.textColorPrimary, android.R.attr.selectableItemBackground });
                systemBackgroundColor = ta.getColor(0, 0xFFFFFF);
                systemTextColor = ta.getColor(1, 0);
            }
            catch (Exception e)
            {
            	systemBackgroundColor = 0xFFFFFFFF;
                systemTextColor = 0xFF000000;
            }
            finally
            {
                // Recycled in finally, so the TypedArray is released even when a lookup throws.
                if (ta != null)
                {
                    ta.recycle();
                }
            }
            // Runs last because overrides read the theme colours set above. It runs inside this
            // constructor, before subclass fields are initialised, so overrides must not rely on
            // those fields.
            background = createBackground();
        }

        /**
         * Gets the system color background.
         *
         * @return the system color background
         */
        protected int getSystemColorBackground()
        {
            return systemBackgroundColor;
        }

        /**
         * Gets the system text color.
         *
         * @return the system text color
         */
        protected int getSystemTextColor()
        {
            return systemTextColor;
        }

        private void readDisplayMetrics()
        {
            Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The real size includes system bars. displaySize.x is the full screen width that
            // onMeasure divides by.
            display.getRealSize(displaySize);

            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            density = metrics.density;
        }

        /**
         * Sets the text.
         *
         * @param structure the structure
         */
        abstract void setText(ShowHintStructure structure);

        /**
         * Override to create your own background.
         *
         * @return the drawable
         */
        abstract Drawable createBackground();

        /**
         * Lays the children out in rows.
         *
         * @param changed whether the layout changed
         * @param layoutX the layout x
         * @param layoutY the layout y
         * @param layoutRight the layout right
         * @param layoutBottom the layout bottom
         */
        @Override
        protected void onLayout(boolean changed, int layoutX, int layoutY, int layoutRight, int layoutBottom)
        {
        	// Calculate a starting position for our first element
            final int childCount = getChildCount();
            // Children flow left to right and wrap when one would reach the right padding edge.
            // Each row is as tall as its tallest child.
            int prevChildX = getPaddingLeft();
            int prevChildYBottom = getPaddingTop();

            final int wantedWidth = getMeasuredWidth() - getPaddingRight();
            final int wantedHeight = getMeasuredHeight() - getPaddingBottom();

            final int childMaxWidth = wantedWidth - prevChildX;
            final int childMaxHeight = wantedHeight - prevChildYBottom;

            int currentMax = 0;

            int x, y;

            // Iterate through each child view
            for (int i = 0; i < childCount; i++)
            {
                final View child = getChildAt(i);

                // The first GONE child ends the pass, and children after it are not positioned.
                if (child.getVisibility() == View.GONE)
                {
                    break;
                }

                // Impose a max width/height
                child.measure(MeasureSpec.makeMeasureSpec(childMaxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(childMaxHeight, MeasureSpec.AT_MOST));

                // Find the positioning of the child
                x = child.getMeasuredWidth();
                y = child.getMeasuredHeight();

                // For example, with wantedWidth 300 and prevChildX 250, a 60 px child starts a new
                // row.
                if (prevChildX + x >= wantedWidth)
                {
                    // Move the child to a new row
                    prevChildYBottom += currentMax;
                    prevChildX = getPaddingLeft();
                    currentMax = 0;
                }

                // Set the position
                child.layout(prevChildX, prevChildYBottom, prevChildX + x, prevChildYBottom + y);

                prevChildX += x;
                if (currentMax < y)
                {
                    currentMax = y;
                }
            }
        }

        @Override
        protected void onAttachedToWindow()
        {
            if (background == null)
            {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.WHITE);
                gradientDrawable.setCornerRadius(8.0f);
                gradientDrawable.setStroke(2, Color.DKGRAY);
            }
            hintView.setBackground(background);
            super.onAttachedToWindow();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec)
        {
            int width = 0;
            int height = 0;
            
            int percent = 0;

            int row_k = 0;
            int childState = 0;
            // Iterate through all children, measuring them and computing our dimensions from their size.
            int count = getChildCount();
            for (int i = 0; i < count; i++)
            {
                final View child = getChildAt(i);

                if (child.getVisibility() != View.GONE)
                {
                    // Measure the child.
                    measureChild(child, widthSpec, heightSpec);

                    // Each step adds max(width, child width). Children 100 and 50 wide give 100,
                    // then 200.
                    width += Math.max(width, child.getMeasuredWidth());
                    
                    // a new row starts each time the summed width passes another screen width
                    percent += child.getMeasuredWidth();
                    // The running width is divided by the full screen width. With displaySize.x
                    // 1080, a total of 1200 reaches row 1 and adds the child's height.
                    if ((percent / displaySize.x) > row_k)
                    {
                    	row_k ++;
                    	height += child.getMeasuredHeight();
                    }
                    else
                    {
                    	height = Math.max(height, child.getMeasuredHeight());
                    }

                    // tracking state
                    childState = combineMeasuredStates(childState, child.getMeasuredState());
                }
            }

            // Check against our minimum height and width
            height = Math.max(height, getSuggestedMinimumHeight());
            width = Math.max(width, getSuggestedMinimumWidth());
            // Shifting by 16 moves the child state into the height bits that resolveSizeAndState
            // expects.
            setMeasuredDimension(resolveSizeAndState(width, widthSpec, childState), resolveSizeAndState(height, heightSpec, childState << 16));
        }
    }
	
    public final class HintText extends HintLayout
    {
        private TextView textView = null;

        public HintText(Context context)
        {
            super(context);
            textView = new TextView(getContext());
            // Padding is in raw px and is not scaled by density.
            textView.setPadding(17, 10, 17, 10);
            // The single-argument setTextAppearance exists only from API 23. Older levels need the
            // Context form.
            if (Build.VERSION.SDK_INT >= 23)
            {
            	textView.setTextAppearance(android.R.style.TextAppearance_Small);
            }
            else
            {
            	textView.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);	
            }
            
            addView(textView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        final void setText(ShowHintStructure structure)
        {
        	String value = null;
            // Index 0 is never shown. The loop stops at the first non-empty line after it, and
            // otherwise value holds the last line checked: ["a", "", ""] gives "", and ["a", null]
            // gives "" (show() shows no hint for these).
            int size = (structure.lines != null) ? structure.lines.size() : 0;
            if ((structure.lines != null) && (size == 1) && (size < structure.lines.size()))
            {
            	size++;
            }
            for (int i = 1; i < size; i++)	// the first line is skipped
            {
            	value = structure.lines.get(i);
            	if (value != null)
            	{
            		if (!value.isEmpty())
            		{
            			break;
            		}
            	}
            }
            // A stored 0 means the theme text colour is used, so colour 0 itself cannot be chosen.
            textView.setTextColor((PrefsStore.aspectPrimaryColor == 0) ? getSystemTextColor() : PrefsStore.aspectPrimaryColor); //text color

            textView.setText((value == null) ?  "" : value);
            invalidate();
        }

        @Override
        protected final Drawable createBackground()
        {
            GradientDrawable gradientDrawable = new GradientDrawable();
            // As with the text colour, a stored 0 falls back to the theme background.
            gradientDrawable.setColor((PrefsStore.aspectSecondaryColor == 0) ? getSystemColorBackground() : PrefsStore.aspectSecondaryColor); // background color
            gradientDrawable.setCornerRadius(PrefsStore.aspectPadding);
            // The border is a 2 px stroke. When none is stored, it uses a darkened theme
            // background.
            gradientDrawable.setStroke(2, (PrefsStore.aspectTertiaryColor == 0) ? DisplayUtils.darkenColor(getSystemColorBackground()) : PrefsStore.aspectTertiaryColor); // border color
            return gradientDrawable;
        }
    }
}
