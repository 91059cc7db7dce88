/*
 * A settings row that lists apps, with an add button and a remove button on each row. The list
 * object is handed in through initAppList and shared with the adapter, so a removal edits the
 * caller's list in place. refreshAppList fills and sizes the ListView only after the view is bound
 * and the list is set. It also requires any CheckBoxPreference dependency to be checked. A removal
 * saves all settings and redraws the list only if the save succeeds.
 */
package com.dravonex.spencommand;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PreferencePowerManagementKeepScreenONByApp extends Preference {
	private View rootView = null;
	private View.OnClickListener removeClickListener = null;
	private AppAdapter appAdapter = null;
 	/**
 	 * This list belongs to the caller. Once it is non-null, later initAppList calls are ignored.
 	 */
 	private ArrayList<AppList.MenuItem2> apps = null;
	/**
	 * The value stays -99 until initAppList runs, and it is passed unchanged to AppChooser when
	 * the add button is clicked.
	 */
	private int appIndex = -99;
	
	/**
	 * This fixed row height in dp is used to compute the total ListView height in refreshAppList.
	 */
	private int rowHeightDp = 52;

	public PreferencePowerManagementKeepScreenONByApp(Context context) {
		super(context);
	}

	public PreferencePowerManagementKeepScreenONByApp(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Both initAppList and onBindView call this, because either one can run first; a null view is
	 * skipped. The click handler captures the index given at bind time.
	 */
	private void bindAddButton(View v, final int appIndex) {
		if (v == null)
			return;
		Button b = (Button) v.findViewById(R.id.button_powerManagement_addApp);
		if (b != null) {
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View e) {
					new AppList.AppChooser(getContext(), 3, (short) -2, false, false, appIndex, false, PrefsStore.compactAppChooser);
				}
			});
		}
	}

	final void initAppList(ArrayList<AppList.MenuItem2> apps, final int appIndex) {
		// Only the first call with a non-null list takes effect.
		if (this.apps != null)
			return;
		this.apps = apps;
		this.appIndex = appIndex;
		// rootView may still be null here, in which case onBindView binds the button later.
		bindAddButton(rootView, appIndex);
	}

	final void refreshAppList() {
		if (rootView == null)
			return;
		if (apps == null)
			return;

		// sanity check our dependency - if any !
		boolean satisfiedDependency = true; // assume true if no "UI"
											// dependency

		// see if our dependency is widget or pref
		String dependencyKey = getDependency();
		if (dependencyKey != null && !dependencyKey.isEmpty()) {
			Preference dep = findPreferenceInHierarchy(dependencyKey);
			// The check is an exact class match, so subclasses and other preference types leave
			// the dependency treated as satisfied.
			if ((dep != null) && (dep.getClass() == CheckBoxPreference.class))
				satisfiedDependency = ((CheckBoxPreference) dep).isChecked();
		}

		// the list is only filled in while the dependency is satisfied
		if (satisfiedDependency) {
			ListView apps = (ListView) rootView.findViewById(R.id.listView_powerManagement_keepScreenOnByApp);

			// The adapter is built once over this.apps, so later edits to that list show up
			// without creating a new adapter.
			if (appAdapter == null)
				appAdapter = new AppAdapter(getContext(), this.apps);
			// An empty list is cleared instead of attached, so a ListView that never got an
			// adapter skips the height step below.
			if (this.apps.size() > 0)
				apps.setAdapter(appAdapter);
			else
				appAdapter.clear();

			// size the ListView to show all items at once
			ListAdapter la = apps.getAdapter();
			if (la != null) {
				ViewGroup.LayoutParams params = apps.getLayoutParams();
				// fixed row height in dp plus the divider, per item
				params.height = (int) ( rowHeightDp * DisplayUtils.realDisplayInfo.metrics.density + apps.getDividerHeight()) * la.getCount();
				apps.setLayoutParams(params);
				apps.requestLayout();

			}
		}
		// force a UI update
		rootView.requestLayout();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The view is kept so that later refreshAppList calls, including those from the remove
		// listener, can find the ListView.
		rootView = view;

		TextView tv = (TextView) rootView.findViewById(R.id.textView_powerManagement_TitleDescription);
		if (tv != null)
			tv.setText(getTitle());

		bindAddButton(rootView, appIndex);
		refreshAppList();

	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.preference_powermanagement_keepscreenonapps, parent, false);
		return view;
	}

	/**
	 * The double cast lets the typed app list be passed to the ArrayAdapter<Object> constructor.
	 */
	private final class AppAdapter extends ArrayAdapter<Object> {
		private final Context context;
		private List<AppList.MenuItem2> items = null;

		private final class ViewHolder {
			Button removeButton;
			ImageView icon;
			TextView title;
		};

		AppAdapter(Context context, List<AppList.MenuItem2> items) {
			super(context, R.layout.preference_powermanagement_keepscreenonapps_item, (List<Object>) (List<?>) items);
			this.context = context;
			this.items = items;
		}

		private AppList.MenuItem2 getApp(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {
			if (items == null)
				return 0;
			else
				return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getApp(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// New rows inflate the layout and cache their child views in the tag, while recycled
			// rows read them back from it.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.preference_powermanagement_keepscreenonapps_item, parent, false);
				holder = new ViewHolder();

				holder.removeButton = (Button) convertView.findViewById(R.id.button_powerManagement_keepScreenOnByAppItem);
				holder.title = (TextView) convertView.findViewById(R.id.textView_powerManagement_keepScreenOnByAppItem);
				holder.icon = (ImageView) convertView.findViewById(R.id.imageView_powerManagement_keepScreenOnByAppItem);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AppList.MenuItem2 mi = getApp(position);
			// A null entry returns the row as is, so a recycled row keeps whatever it showed
			// before.
			if (mi == null)
				return convertView;

			holder.title.setText(mi.mName);
			// If the icon lookup fails, the icon is cleared so a recycled row does not keep the
			// previous app's icon.
			try {
				holder.icon.setImageDrawable(DisplayUtils.getAppIcon(getContext(), mi.target));
			} catch (Exception e) {
				// don't display icon if not found
				holder.icon.setImageDrawable(null);
			}

			// The button tag carries this row's target, which the shared listener reads when the
			// button is clicked.
			holder.removeButton.setTag(mi.target);

			// One listener, stored on the outer preference, serves every row and finds its app
			// through the button tag.
			if (removeClickListener == null) {
				removeClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String deleteForApp = (String) view.getTag();
						int i;
						AppList.MenuItem2 mi;
						if (apps != null) {
							if (apps.size() <= 0)
								return;
							// The scan runs from the end and removes only the first
							// case-insensitive match, so a duplicated target loses one entry per
							// click.
							for (i = apps.size() - 1; i >= 0; i--) {
								mi = apps.get(i);
								if (mi != null) {
									if (mi.target.equalsIgnoreCase(deleteForApp)) {
										apps.remove(i);
										break;
									}
								}
							}
							// After a failed save the entry is still gone from memory, but the
							// list is not redrawn.
							if (PrefsStore.saveAll(PreferencePowerManagementKeepScreenONByApp.this.getContext(), true)) {
								refreshAppList();
							}
						}
					}
				};
			}
			holder.removeButton.setOnClickListener(removeClickListener);

			return convertView;
		}
	}
}
