package com.dravonex.spencommand.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A {@link RelativeLayout} whose touch and hover interception can be
 * delegated to callbacks.
 */
public class RelativeLayoutInterceptHoverEvents extends RelativeLayout {

    /**
     * Callback deciding whether touch events are intercepted.
     */
    public interface TouchInterceptor {

        /**
         * Behavior for touch events
         *
         * @param layout The instance of this type that is being used
         * @param event The {@link MotionEvent} with the motion event
         * @return True if the event is to be intercepted; otherwise, false
         */
        public boolean intercept(RelativeLayoutInterceptHoverEvents layout, MotionEvent event);
    }

    /**
     * Callback deciding whether hover events are intercepted.
     */
    public interface HoverInterceptor {

        /**
         * Behavior for hover events
         *
         * @return True if the event is to be intercepted; otherwise, false.
         */
        public boolean interceptHover();
    }

    /**
     * Instance of {@link TouchInterceptor} callback for touch events
     */
    private TouchInterceptor touchInterceptor = null;

    /**
     * Instance of {@link HoverInterceptor} callback for hover events
     */
    private HoverInterceptor hoverInterceptor = null;

    public RelativeLayoutInterceptHoverEvents(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Delegates hover interception to the {@link HoverInterceptor} when one is set.
     */
    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        // A set interceptor fully replaces the default decision. The event itself is not passed to
        // it.
        if(this.hoverInterceptor != null) {
            return this.hoverInterceptor.interceptHover();
        }

        return super.onInterceptHoverEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true hands the rest of the gesture to this layout, and children receive a
        // cancel event.
        if(this.touchInterceptor != null) {
            return this.touchInterceptor.intercept(this, event);
        }

        return super.onInterceptTouchEvent(event);
    }

    /**
     * Sets the {@link TouchInterceptor} callback for this layout.
     * @param callback The {@link TouchInterceptor} object that holds the touch events behavior
     */
    public void setTouchInterceptor(TouchInterceptor callback) {
        // Passing null restores the default RelativeLayout interception.
        this.touchInterceptor = callback;
    }
}
