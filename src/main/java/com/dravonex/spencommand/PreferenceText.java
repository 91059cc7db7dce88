/*
 * A settings row that shows its title rendered as HTML, with an icon beside it. The icon resource
 * and an optional pixel size come from the PreferenceText styled attributes read in the XML
 * constructor. When no icon is given, a help icon 25 dp square is used. Title and icon are applied
 * on each bind, and again when setTitle receives a non-empty title after binding.
 */
package com.dravonex.spencommand;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PreferenceText extends Preference {
	private Context mContext = null;
	private View rootView = null;
	/**
	 * An icon id of 0 means none was set, and -1 means that size was not given.
	 */
	private int iconResId = 0;
	private int iconWidth = -1;
	private int iconHeight = -1;

	public PreferenceText(Context context) {
		super(context);
		mContext = context;
	}

	public PreferenceText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceText);

			final int N = a.getIndexCount();
			for (int i = 0; i < N; ++i) {
				int attr = a.getIndex(i);
				// Attribute positions within the PreferenceText styleable are compared directly: 0
				// is the icon, 2 the width and 1 the height.
				if (attr == 0) {
					iconResId = a.getResourceId(attr, 0);
				} else if (attr == 2) {
					iconWidth = a.getDimensionPixelSize(attr, -1);
				} else if (attr == 1) {
					iconHeight = a.getDimensionPixelSize(attr, -1);
				}
			}
		} finally {
			// The typed array is recycled in the finally block, so it is released even if reading
			// an attribute throws.
			if (a != null) {
				a.recycle();
			}
		}
	}

	private void updateTitleAndIcon(View view) {
		final TextView tv = (TextView) view.findViewById(R.id.textViewPreferenceText);
		if (tv != null) {
			// A null title is shown as an empty label.
			tv.setText(Html.fromHtml(getTitle() == null ? "" : String.valueOf(getTitle())));
		}
		final ImageView iv = (ImageView) view.findViewById(R.id.imageViewPreferenceText);
		if (iv != null) {
			if (iconResId > 0) {
				iv.setImageResource(iconResId);
				// A sum of -2 means both sizes are unset (-1 + -1), so the icon wraps its content
				// in both directions.
				if (iconWidth + iconHeight == -2) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
					if (lp != null) {
						lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
						lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
					} else {
						lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					}
					iv.setLayoutParams(lp);
				} else if (iconWidth + iconHeight > 0) {
					// A positive sum means at least one size was given, and an unset side wraps.
					// For example, width 48 with height -1 sums to 47, giving 48 px by wrap. Sums
					// between -2 and 1, such as width 0 with height unset, leave the layout
					// unchanged.
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
					if (lp != null) {
						lp.width = iconWidth < 0 ? RelativeLayout.LayoutParams.WRAP_CONTENT : iconWidth;
						lp.height = iconHeight < 0 ? RelativeLayout.LayoutParams.WRAP_CONTENT : iconHeight;
					} else {
						lp = new RelativeLayout.LayoutParams(iconWidth < 0 ? RelativeLayout.LayoutParams.WRAP_CONTENT : iconWidth, iconHeight < 0 ? RelativeLayout.LayoutParams.WRAP_CONTENT : iconHeight);
					}
					iv.setLayoutParams(lp);
				}
			} else {
				// use our default ( Help Question icon )
				iv.setImageResource(android.R.drawable.ic_menu_help);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
				if (lp != null) {
					// The 25 dp size is scaled by display density, so density 2.0 gives 50 px.
					lp.width = (int) (25 * DisplayUtils.realDisplayInfo.metrics.density);
					lp.height = (int) (25 * DisplayUtils.realDisplayInfo.metrics.density);
				} else {
					lp = new RelativeLayout.LayoutParams((int) (25 * DisplayUtils.realDisplayInfo.metrics.density), (int) (25 * DisplayUtils.realDisplayInfo.metrics.density));
				}
				iv.setLayoutParams(lp);
			}
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		rootView = view;
		updateTitleAndIcon(rootView);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.preference_text, parent, false);
		return view;
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// Only a non-empty title redraws the bound view. A null or empty title is stored, but the
		// old text stays on screen until the next bind.
		if (rootView != null) {
			if (title != null) {
				if (title.length() > 0) {
					updateTitleAndIcon(rootView);
				}
			}
		}

	}
}
