/*
 * A settings row that previews the quick menu. It shows a background image masked to the popup
 * shape, plus shortcut buttons with icons for AppList.menuItems. onCreateView picks one of four
 * layouts from PrefsStore.shortcutCount and records the count in layoutType, which caps how many
 * buttons updateShortcuts fills. The shared enabled flag switches the preview between showing
 * icons and background and showing a disabled label. setQuickMenuEnabled may be called before
 * binding; the flag is then only stored and is applied in onBindView.
 */
package com.dravonex.spencommand;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.tesseract.android.ResBaseAPI;

public class PreferenceShortcutsGraphical extends Preference {
	private Context mContext = null;
	private View rootView = null;
	/**
	 * The value is -1 until onCreateView runs, and afterwards it is 4, 5, 6 or 8.
	 */
	private int layoutType = -1;
	private boolean enabled = true;

	public PreferenceShortcutsGraphical(Context context) {
		super(context);
		mContext = context;
	}

	public PreferenceShortcutsGraphical(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	/**
	 * rootView must be non-null here. The body runs only when the state changes or force is true,
	 * and only if the preview image view exists.
	 */
	private void updateTouchscreenState(boolean e, boolean force) {
		ImageView iv = (ImageView) rootView.findViewById(R.id.imageView_settingsQuickMenu);
		if ((iv != null) && ((e != enabled) || force)) {
			Button b = (Button) rootView.findViewById(R.id.buttonSettingsQuickMenuShortcutTouchscreen);
			if (b != null) {
				b.setBackground(e ? mContext.getResources().getDrawable(R.drawable.ic_touchscreen) : null);
			}

			iv.setVisibility(e ? View.VISIBLE : View.INVISIBLE);
			// backgrounds are complex so handle them separately
			enabled = e;
			// enabled is set above before this call, because setBackgroundImage returns early
			// while the flag is false; with e false, the current background is left as it is.
			setBackgroundImage(e ? PrefsStore.appPackage : null);

			TextView tv = (TextView) rootView.findViewById(R.id.textView_settingsQuickMenu_disabled);
			if (tv != null)
				tv.setVisibility(e ? View.INVISIBLE : View.VISIBLE);

			iv.invalidate();

			// updateShortcuts, called next, reads this flag to choose between icons and blank
			// buttons.
			enabled = e;
			
			// also update Shortcuts so they are redrawn for the new state
			updateShortcuts();
		}
	}

	/**
	 * Sets the QuickMenu background; when an image path is given, the image is
	 * drawn masked by the popup background.
	 */
	private void setBackgroundImage(String imagePath) {
		// No work is done before binding or while the quick menu is disabled.
		if (rootView == null)
			return;
		if (!enabled)
			return;

		final ImageView iv = (ImageView) rootView.findViewById(R.id.imageView_settingsQuickMenu);
		if (iv == null)
			return;

		Drawable popupBackground = mContext.getResources().getDrawable(DisplayUtils.getPopupBackgroundId());
		// Masking applies only to bitmap backgrounds; any other drawable type leaves the image
		// view untouched.
		if (popupBackground instanceof BitmapDrawable) {
			// render the icon & mask it
			if ((imagePath != null) && !imagePath.isEmpty()) {
				Paint paint = null;
				Canvas bitmapCanvas;
				Drawable maskDrawable;
				Bitmap useBitmap, maskBitmap, pngBitmap, pngBitmapResized;
				int maskDrawableSize;
				Bitmap currentBackground;

				// current background
				currentBackground = ((BitmapDrawable) popupBackground).getBitmap();

				// bitmap for applying the mask
				paint = new Paint();
				bitmapCanvas = new Canvas();

				// mask bitmap
				maskDrawable = mContext.getResources().getDrawable(R.drawable.popup_gimp_18);
				if (maskDrawable != null) {// safety
					// The mask drawable's intrinsic width sets the side length of the square the
					// image is scaled to.
					maskDrawableSize = maskDrawable.getIntrinsicWidth();
					// If the path cannot be decoded, the plain popup background is shown instead.
					pngBitmap = BitmapFactory.decodeFile(imagePath);
					if (pngBitmap == null) {
						iv.setBackgroundResource(DisplayUtils.getPopupBackgroundId());
						return;
					}

					// size of the square crop
					int cropSize = Math.min(pngBitmap.getWidth(), pngBitmap.getHeight());

					// crop the bitmap to a square from the top-left corner
					pngBitmapResized = Bitmap.createBitmap(pngBitmap, 0, 0, cropSize, cropSize);

					// For example, an 800x600 image is cropped to its top-left 600x600 square and
					// then scaled to maskDrawableSize on each side.
					pngBitmapResized = Bitmap.createScaledBitmap(pngBitmapResized, maskDrawableSize, maskDrawableSize, true);

					if (pngBitmapResized != null) {
						maskBitmap = pngBitmapResized;
						// SRC_IN: the image shows only where the background is
						// opaque
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
						// CLAMP repeats the image's edge pixels wherever the background is larger
						// than the scaled image.
						paint.setShader(new BitmapShader(maskBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

					}

					// copy background to Bitmap we will draw on
					useBitmap = currentBackground.copy(Bitmap.Config.ARGB_8888, true);

					// prepare our bitmap for drawing
					bitmapCanvas.setBitmap(useBitmap);

					bitmapCanvas.drawBitmap(currentBackground, 0, 0, null);
					// finally mask the icon
					bitmapCanvas.drawRect(0, 0, currentBackground.getWidth(), currentBackground.getHeight(), paint);

					// The result keeps the background's shape, filled with the image where the
					// background is opaque.
					BitmapDrawable drawableIcon = new BitmapDrawable(mContext.getResources(), useBitmap);

					iv.setBackground(drawableIcon);
				}
			}

			else {
				iv.setBackgroundResource(DisplayUtils.getPopupBackgroundId());
			}
		}
	}

	final void updateShortcuts() {
		if (rootView == null)
			return;
		// Index 0 is a placeholder, so the loop counter starting at 1 matches the shortcut number.
		final int[] shortcutIds = { -1, R.id.buttonSettingsQuickMenuShortcut1, R.id.buttonSettingsQuickMenuShortcut2, R.id.buttonSettingsQuickMenuShortcut3,
				R.id.buttonSettingsQuickMenuShortcut4, R.id.buttonSettingsQuickMenuShortcut5, R.id.buttonSettingsQuickMenuShortcut6, R.id.buttonSettingsQuickMenuShortcut7,
				R.id.buttonSettingsQuickMenuShortcut8 };

		int i = 1;
		Drawable icon;
		Button b;
		// Menu items are paired with buttons in order. For example, with layoutType 4, the counter
		// reaches 5 after the fourth item and the loop stops, so only shortcuts 1 to 4 are
		// touched.
		for (AppList.MenuItem2 mi : AppList.menuItems) {
			b = (Button) rootView.findViewById(shortcutIds[i]);
			
			// do not show any icons if QuickMenu instance is not enabled
			if (!enabled) {
				if (b != null)
					b.setBackground(null);
				i++;
				if (i > layoutType)
					break;
				continue;
			}
			
			// An item with an empty target leaves its button unchanged but still uses up a slot.
			if ((b != null) && !mi.target.isEmpty()) {
				// Digits-only targets are tool ids, targets naming an activity go to loadIcon, and
				// anything else is an app package.
				if (TextUtils.isDigitsOnly(mi.target)) {
					icon = rootView.getResources().getDrawable(DisplayUtils.getToolIcon(Integer.valueOf(mi.target)));
				} else if (mi.target.contains(ResBaseAPI.V("xg3Wi!3"))) {
					icon = DisplayUtils.loadIcon(mContext, mi.target);
				} else {
					try {
						icon = DisplayUtils.getAppIcon(mContext, mi.target);
						icon = DisplayUtils.resizeIconDrawable(mContext, icon);
					} catch (PackageManager.NameNotFoundException e) {
						icon = null;
					}
				}

				// With useCustomIcon set, every kind of icon is passed through applyGrayscale.
				if (PrefsStore.useCustomIcon)
					icon = DisplayUtils.applyGrayscale(icon);

				b.setBackground(icon);

				i++;
				if (i > layoutType)
					break;

				continue;
			}

			i++;
			if (i > layoutType)
				break;
		}
	}

	final void setQuickMenuEnabled(boolean e, boolean force) {
		// Before binding, only the flag is stored, and onBindView later applies it with force.
		if (rootView == null) {
			enabled = e;
			return;
		}
		updateTouchscreenState(e, force);
		enabled = e;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		rootView = view;

		TextView tv = (TextView) rootView.findViewById(R.id.textViewSettingsQuickMenuDescription);
		if (tv != null) {
			tv.setText(getContext().getString(R.string.settings_applicationShortcutsGraphicalDescription));
		}

		// The background is set first, and the forced update that follows then syncs the button,
		// label and shortcuts with the flag.
		if (enabled) {
			setBackgroundImage(PrefsStore.appPackage);
		}

		// also visually check for Touchscreen setting
		updateTouchscreenState(enabled, true);

		// This call also covers the case where the image view is missing and
		// updateTouchscreenState did nothing.
		updateShortcuts();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;

		// Any count other than 4, 5 or 8 falls back to the default layout, and 6 is written to
		// both layoutType and PrefsStore.
		layoutType = PrefsStore.shortcutCount;
		switch (layoutType) {
		case 4:
			view = inflater.inflate(R.layout.preference_shortcutsgraphical_90, parent, false);
			break;
		case 5:
			view = inflater.inflate(R.layout.preference_shortcutsgraphical_esag, parent, false);
			break;
		case 8:
			view = inflater.inflate(R.layout.preference_shortcutsgraphical_round, parent, false);
			break;
		default:
			view = inflater.inflate(R.layout.preference_shortcutsgraphical, parent, false);
			// make sure to reset shortcutCount for the PrefsStore object as well
			layoutType = PrefsStore.shortcutCount = 6; 
			break;
		}

		return view;
	}
}
