/*
 * Runnable that brings the fragment's drawer toggle indicator in line with the drawer's current
 * open state; drawerToggle must be set before it runs.
 */
package com.dravonex.spencommand.util;

public final class NavigationDrawerFragment$3
    implements Runnable
{

    final NavigationDrawerFragment this$0;

    public NavigationDrawerFragment$3(NavigationDrawerFragment navigationdrawerfragment)
    {
        this$0 = navigationdrawerfragment;
    }

    @Override
    public final void run()
    {
        this$0.drawerToggle.syncState();
    }
}
