/*
 * Fragment whose view is a list of four titled entries under an image header, reporting chosen
 * positions to the host activity, which must implement NavigationDrawerCallbacks. currentPosition
 * holds the selection: onCreate restores it or defaults it to 1, selectItem updates it, checks the
 * row, closes the drawer and notifies the host, and onSaveInstanceState stores it. drawerView,
 * drawerLayout and drawerToggle are public and never assigned in this class. drawerToggle is used
 * without a null check, so it must be set before configuration changes or menu items reach this
 * fragment.
 */
package com.dravonex.spencommand.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dravonex.spencommand.R;
import com.dravonex.spencommand.DisplayUtils;

public class NavigationDrawerFragment extends Fragment {

    private int currentPosition = 0;

    private NavigationDrawerCallbacks callbacks;

    public View drawerView;
    public DrawerLayout drawerLayout;
    public android.support.v4.app.ActionBarDrawerToggle drawerToggle;

    private ListView drawerListView;

    /**
     * The null checks let this run from onCreate, before the list exists. The host is still
     * notified there, because onAttach has already set callbacks.
     */
    private void selectItem(int position) {
        currentPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }

        if (callbacks != null) {
            callbacks
                    .onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onOptionsItemSelected to be called, which forwards the home button to
        // drawerToggle.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // A host that does not implement the callbacks fails at attach time with a clear
            // message.
            throw new ClassCastException(
                    "Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reload the toggle's indicator drawables and sync its state
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            currentPosition = savedInstanceState
                    .getInt(STATE_SELECTED_NAVIGATION_DRAWER_POSITION);
        } else {
            // Position 1 is the first entry once the header takes position 0.
            currentPosition = 1;
        }

        selectItem(currentPosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        drawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                selectItem(position);
            }
        });

        String[] drawerListItems = new String[]{
                getString(R.string.mainActivity_titleInformations),
                getString(R.string.mainActivity_titleGestures),
                getString(R.string.mainActivity_titleSettings),
                getString(R.string.mainActivity_titleAbout)
        };

        // The action bar's themed context makes the rows match the action bar's theme.
        drawerListView.setAdapter(new ArrayAdapter<String>(getActivity()
                .getActionBar().getThemedContext(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1, drawerListItems));

        // The header is not added yet, so this briefly checks the second entry; onViewCreated
        // repeats it after the header shifts positions by one.
        drawerListView.setItemChecked(currentPosition, true);

        return drawerListView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selections after detach do not reach the old activity.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the start drawer
        boolean handled = drawerToggle.onOptionsItemSelected(item);

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate so the same entry stays selected after recreation.
        outState.putInt(STATE_SELECTED_NAVIGATION_DRAWER_POSITION,
                currentPosition);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DisplayUtils.refreshDisplayInfo(view.getContext());

        ImageView image = new ImageView(getActivity());
        image.setImageDrawable(getResources().getDrawable(
                R.drawable.navigation_header));
        // The header is 112 dp tall, converted to pixels by density: density 2 gives 224 px.
        image.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int) (112 * DisplayUtils.realDisplayInfo.metrics.density)));
        // The adapter is removed and reattached around addHeaderView, because older ListView
        // versions reject adding a header once an adapter is set.
        ListAdapter adapter = drawerListView.getAdapter();
        drawerListView.setAdapter(null);
        // Not selectable, so tapping the header never reaches selectItem and entry positions run
        // from 1 to 4.
        drawerListView.addHeaderView(image, null, false);
        drawerListView.setAdapter(adapter);
        // Re-checked now that the header occupies position 0, so currentPosition marks the
        // intended entry.
        drawerListView.setItemChecked(currentPosition, true);
        super.onViewCreated(view, savedInstanceState);
    }

    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Bundle key under which currentPosition is saved and restored.
     */
    private static final String STATE_SELECTED_NAVIGATION_DRAWER_POSITION = "selected_navigation_drawer_position";

}
