/*
 * Drawer toggle bound to a NavigationDrawerFragment, using the ic_drawer icon and the app name as
 * both the open and the close description. Each time the drawer opens or closes, it asks the host
 * activity to rebuild its options menu. It skips this when the fragment is not added to an
 * activity.
 */
package com.dravonex.spencommand.util;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

// Custom drawerToggle
public final class NavigationDrawerFragment$2 extends android.support.v4.app.ActionBarDrawerToggle {

    final NavigationDrawerFragment this$0;

    public NavigationDrawerFragment$2(NavigationDrawerFragment navigationdrawerfragment, Activity activity, DrawerLayout drawerlayout)
    {
        super(activity, drawerlayout, com.dravonex.spencommand.R.drawable.ic_drawer,
                com.dravonex.spencommand.R.string.app_name, com.dravonex.spencommand.R.string.app_name);
        this$0 = navigationdrawerfragment;
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        // The guard avoids calling getActivity on a fragment that is no longer attached.
        if (!this$0.isAdded())
        {
            return;
        } else
        {
            this$0.getActivity().invalidateOptionsMenu();
            return;
        }
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        if (!this$0.isAdded())
        {
            return;
        } else
        {
            this$0.getActivity().invalidateOptionsMenu();
            return;
        }
    }
}
