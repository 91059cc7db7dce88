/*
 * A settings row with two seek bars that set the cursor X and Y offsets held in PrefsStore. Each
 * bar shows the absolute value of its stored offset and writes back the negated progress, so
 * offsets are kept in the range 0 to -1000. Each user step sends an intent to
 * backgroundSpenPoller. A drag start sends a false boolean extra. A drag end saves all settings
 * and sends the stored spenPollingEnabled flag instead. The bars are wired only when
 * PrefsStore.cursorImageUri is non-empty.
 */
package com.dravonex.spencommand;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.googlecode.tesseract.android.ResBaseAPI;

public class PreferenceCursorOffsetXY extends Preference {
	private Context mContext = null;
	View rootView = null;

	public PreferenceCursorOffsetXY(Context context) {
		super(context);
		mContext = context;
	}

	public PreferenceCursorOffsetXY(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		rootView = view;
		// Without a cursor image, the bars keep their layout defaults and get no listeners.
		if (!PrefsStore.cursorImageUri.isEmpty()) {
			SeekBar seekBarX = (SeekBar) rootView.findViewById(R.id.seekBar_settings_cursor_offsetX);
			if (seekBarX != null) {
				seekBarX.setMax(1000);
				// Progress holds the magnitude only: a stored offset of -250 shows as 250, and
				// dragging to 400 stores -400.
				seekBarX.setProgress(Math.abs(PrefsStore.cursorOffsetX));

				seekBarX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// The fromUser check stops programmatic progress changes, such as the
						// setProgress call above, from writing back into PrefsStore.
						if (fromUser) {
							PrefsStore.cursorOffsetX = -progress;
							// Each user step starts the service so the poller sees the new offset
							// during the drag, but nothing is persisted until the drag ends.
							Intent i = new Intent(rootView.getContext(), backgroundSpenPoller.class);
							i.setAction(rootView.getContext().getPackageName() + ResBaseAPI.V("aVX3h,vPlY=5"));
							rootView.getContext().startService(i);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						Intent i = new Intent(rootView.getContext(), backgroundSpenPoller.class);
						i.setAction(rootView.getContext().getPackageName() + ResBaseAPI.V("uoEg:8SQ%4Me"));
						i.putExtra(ResBaseAPI.V("m:=NTQWKj8o"), false);
						rootView.getContext().startService(i);
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Settings are saved once per drag, not once per step. The intent then
						// sends the stored polling flag, replacing the false value sent when the
						// drag started.
						PrefsStore.saveAll(seekBar.getContext(), false);
						Intent i = new Intent(rootView.getContext(), backgroundSpenPoller.class);
						i.setAction(rootView.getContext().getPackageName() + ResBaseAPI.V("uoEg:8SQ%4Me"));
						i.putExtra(ResBaseAPI.V("m:=NTQWKj8o"), PrefsStore.spenPollingEnabled);
						rootView.getContext().startService(i);
					}

				});
			}
			// This bar is wired the same way as the X bar, but it drives cursorOffsetY.
			SeekBar seekBarY = (SeekBar) rootView.findViewById(R.id.seekBar_settings_cursor_offsetY);
			if (seekBarY != null) {
				seekBarY.setMax(1000);
				seekBarY.setProgress(Math.abs(PrefsStore.cursorOffsetY));

				seekBarY.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							PrefsStore.cursorOffsetY = -progress;
							Intent i = new Intent(rootView.getContext(), backgroundSpenPoller.class);
							i.setAction(rootView.getContext().getPackageName() + ResBaseAPI.V("aVX3h,vPlY=5"));
							rootView.getContext().startService(i);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						Intent i = new Intent(rootView.getContext(), backgroundSpenPoller.class);
						i.setAction(rootView.getContext().getPackageName() + ResBaseAPI.V("uoEg:8SQ%4Me"));
						i.putExtra(ResBaseAPI.V("m:=NTQWKj8o"), false);
						rootView.getContext().startService(i);
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						PrefsStore.saveAll(seekBar.getContext(), false);
						Intent i = new Intent(rootView.getContext(), backgroundSpenPoller.class);
						i.setAction(rootView.getContext().getPackageName() + ResBaseAPI.V("uoEg:8SQ%4Me"));
						i.putExtra(ResBaseAPI.V("m:=NTQWKj8o"), PrefsStore.spenPollingEnabled);
						rootView.getContext().startService(i);
					}

				});
			}
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.preference_cursor_offset_xy, parent, false);
		return view;
	}
}
