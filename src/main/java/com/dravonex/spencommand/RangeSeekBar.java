package com.dravonex.spencommand;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A bar with two thumbs that pick a range between a fixed minimum and maximum: dragging a thumb
 * moves that end of the range. T is the number type of the values (Integer, Float, ...); the
 * listener gets values of that type.
 */
public class RangeSeekBar<T extends Number> extends View {

	interface OnRangeSeekBarChangeListener {
		/**
		 * Returning false refuses the new values: the thumbs go back to the last accepted ones.
		 */
		public boolean onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue);
	}

	private static final int THUMB_NONE = 0, THUMB_MIN = 1, THUMB_MAX = 2;

	// Its class is the number type the values are given back as.
	private final T absoluteMin;
	private final double minDouble, maxDouble;

	// Selected values as a fraction of the whole range, 0 to 1; min never passes max.
	private double normalizedMin = 0d, normalizedMax = 1d;
	// The values last accepted by the listener, restored when it refuses a change.
	private double acceptedMin = 0d, acceptedMax = 1d;

	private int pressedThumb = THUMB_NONE;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener listener = null;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private final float thumbRadius, lineHeight, padding;

	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
		super(context);
		if (!(absoluteMin instanceof Integer || absoluteMin instanceof Long || absoluteMin instanceof Short
				|| absoluteMin instanceof Byte || absoluteMin instanceof Float || absoluteMin instanceof Double)) {
			throw new IllegalArgumentException("Unsupported number type: " + absoluteMin.getClass().getName());
		}
		this.absoluteMin = absoluteMin;
		this.minDouble = absoluteMin.doubleValue();
		this.maxDouble = absoluteMax.doubleValue();

		density = context.getResources().getDisplayMetrics().density;
		thumbRadius = 10f * density;
		lineHeight = 4f * density;
		padding = thumbRadius + 4f * density;
		setFocusable(true);
	}

	public void setSelectedMinValue(T value) {
		normalizedMin = Math.min(toNormalized(value), normalizedMax);
		acceptedMin = normalizedMin;
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		normalizedMax = Math.max(toNormalized(value), normalizedMin);
		acceptedMax = normalizedMax;
		invalidate();
	}

	public T getSelectedMinValue() {
		return toValue(minDouble + normalizedMin * (maxDouble - minDouble));
	}

	public T getSelectedMaxValue() {
		return toValue(minDouble + normalizedMax * (maxDouble - minDouble));
	}

	/**
	 * With true the listener hears every move of a thumb; otherwise only its release.
	 */
	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
		this.listener = listener;
	}

	private double toNormalized(T value) {
		if (value == null || maxDouble <= minDouble) return 0d;
		final double n = (value.doubleValue() - minDouble) / (maxDouble - minDouble);
		return Math.max(0d, Math.min(1d, n));
	}

	// Turns a plain value back into the number type the bar was made with.
	@SuppressWarnings("unchecked")
	private T toValue(double value) {
		if (absoluteMin instanceof Integer) return (T) Integer.valueOf((int) Math.round(value));
		if (absoluteMin instanceof Long) return (T) Long.valueOf(Math.round(value));
		if (absoluteMin instanceof Short) return (T) Short.valueOf((short) Math.round(value));
		if (absoluteMin instanceof Byte) return (T) Byte.valueOf((byte) Math.round(value));
		if (absoluteMin instanceof Float) return (T) Float.valueOf((float) value);
		return (T) Double.valueOf(value);
	}

	private float toScreenX(double normalized) {
		return (float) (padding + normalized * (getWidth() - 2 * padding));
	}

	private double toNormalized(float screenX) {
		final float width = getWidth() - 2 * padding;
		if (width <= 0) return 0d;
		return Math.max(0d, Math.min(1d, (screenX - padding) / width));
	}

	// The thumb under x, or none; where both thumbs sit together, the side of x decides.
	private int thumbAt(float x) {
		final float minX = toScreenX(normalizedMin), maxX = toScreenX(normalizedMax);
		final boolean onMin = Math.abs(x - minX) <= thumbRadius * 2;
		final boolean onMax = Math.abs(x - maxX) <= thumbRadius * 2;
		if (onMin && onMax) return (x < minX) ? THUMB_MIN : THUMB_MAX;
		if (onMin) return THUMB_MIN;
		if (onMax) return THUMB_MAX;
		return THUMB_NONE;
	}

	private void trackTouch(float x) {
		final double n = toNormalized(x);
		if (pressedThumb == THUMB_MIN) normalizedMin = Math.min(n, normalizedMax);
		else if (pressedThumb == THUMB_MAX) normalizedMax = Math.max(n, normalizedMin);
		invalidate();
	}

	private void notifyListener() {
		if (listener != null
				&& !listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue())) {
			normalizedMin = acceptedMin;
			normalizedMax = acceptedMax;
		} else {
			acceptedMin = normalizedMin;
			acceptedMax = normalizedMax;
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				pressedThumb = thumbAt(event.getX());
				if (pressedThumb == THUMB_NONE) return false;
				setPressed(true);
				final ViewParent parent = getParent();
				if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
				trackTouch(event.getX());
				return true;
			}
			case MotionEvent.ACTION_MOVE:
				if (pressedThumb == THUMB_NONE) return false;
				trackTouch(event.getX());
				if (notifyWhileDragging) notifyListener();
				return true;
			case MotionEvent.ACTION_UP:
				if (pressedThumb == THUMB_NONE) return false;
				trackTouch(event.getX());
				notifyListener();
				pressedThumb = THUMB_NONE;
				setPressed(false);
				return true;
			case MotionEvent.ACTION_CANCEL:
				// The drag is dropped: the thumbs go back to the last accepted values.
				normalizedMin = acceptedMin;
				normalizedMax = acceptedMax;
				pressedThumb = THUMB_NONE;
				setPressed(false);
				invalidate();
				return true;
			default:
				return pressedThumb != THUMB_NONE;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = resolveSize((int) (200 * density), widthMeasureSpec);
		final int height = resolveSize((int) (2 * padding), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final float cy = getHeight() / 2f;
		final float minX = toScreenX(normalizedMin), maxX = toScreenX(normalizedMax);

		// the whole range, then the selected part over it
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		canvas.drawRect(padding, cy - lineHeight / 2, getWidth() - padding, cy + lineHeight / 2, paint);
		paint.setColor(isEnabled() ? Color.rgb(51, 181, 229) : Color.DKGRAY);
		canvas.drawRect(minX, cy - lineHeight / 2, maxX, cy + lineHeight / 2, paint);

		// the thumbs, the pressed one darker
		drawThumb(canvas, minX, cy, pressedThumb == THUMB_MIN);
		drawThumb(canvas, maxX, cy, pressedThumb == THUMB_MAX);
	}

	private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(pressed ? Color.LTGRAY : Color.WHITE);
		canvas.drawCircle(x, y, thumbRadius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density);
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(x, y, thumbRadius, paint);
	}
}
