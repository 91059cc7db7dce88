package com.dravonex.spencommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Window;
import android.widget.ListView;

import com.dravonex.spencommand.util.NavigationDrawerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The start chain brings up the main screen with its drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startChainShowsTheMainScreenWithItsDrawer() throws Exception {
        final StartChain chain = StartChain.run();
        final MainActivity main = chain.main;
        assertTrue(chain.launcher.isFinishing());
        assertNotNull(chain.service);

        // The status section is shown
        final Fragment section = main.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(section), section instanceof SpenStatusFragment);
        assertEquals(main.getString(R.string.mainActivity_titleInformations), main.getTitle().toString());

        // The drawer: header and the four sections
        final NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) main.getFragmentManager().findFragmentById(R.id.navigation_drawer);
        final DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertTrue(drawerFragment.drawerLayout == drawerLayout && drawerFragment.drawerToggle != null);
        final ListView list = (ListView) main.findViewById(R.id.navigation_drawer);
        assertEquals(5, list.getCount());
        assertEquals(main.getString(R.string.mainActivity_titleAbout), list.getItemAtPosition(4));

        // The action bar's home button opens it
        assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        StartChain.frames(main, 1000);
        assertTrue(drawerLayout.isDrawerOpen(Gravity.START));
    }
}
