package com.dravonex.spencommand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravonex.spencommand.util.NavigationDrawerFragment;
import com.dravonex.spencommand.util.NavigationDrawerFragment$2;
import com.dravonex.spencommand.util.NavigationDrawerFragment$3;
import com.googlecode.tesseract.android.ResBaseAPI;

/**
 * The main screen: the section chosen in the navigation drawer (1 status, 2 gestures, 3 settings,
 * 4 about; 0 is the drawer's header) shown in the container.
 */
public class MainActivity extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Held while deviceList is read or replaced.
     */
    static final Object deviceListLock = new Object();
    /**
     * The devices the service detected; null until it has looked.
     */
    static fragment_settings.ParcelableDeviceList deviceList = null;
    /**
     * 74326 licensed, 49110 waiting for root, 68839 waiting for root and the unique ID, any other
     * value unlicensed.
     */
    static volatile int state = 0;
    /**
     * Shown on the status page when the app is not licensed.
     */
    static volatile int errorCode = 0;

    private NavigationDrawerFragment drawerFragment = null;
    private BroadcastReceiver answerReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The drawer fragment has no setUp(): its fields are filled here.
        drawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerFragment.drawerView = findViewById(R.id.navigation_drawer);
        drawerFragment.drawerLayout = drawerLayout;
        drawerFragment.drawerToggle = new NavigationDrawerFragment$2(drawerFragment, this, drawerLayout);
        drawerLayout.addDrawerListener(drawerFragment.drawerToggle);
        drawerLayout.post(new NavigationDrawerFragment$3(drawerFragment));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // The status page's waiting message (modal) and the service's answer (non-modal)
        answerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onStatusBroadcast(intent);
            }
        };
        final IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ResBaseAPI.V("I=*ub8MGYT-Z"));
        filter.addAction(getPackageName() + ResBaseAPI.V("5,zyFnHW9cv"));
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(answerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(answerReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        if (answerReceiver != null) {
            unregisterReceiver(answerReceiver);
            answerReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * The modal broadcast shows its message as the page's waiting message; the non-modal one ends
     * the wait, rebuilds the page and shows its message, if any.
     */
    private void onStatusBroadcast(final Intent intent) {
        final String message = intent.getStringExtra(ResBaseAPI.V("dPLvPC(5"));
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        final SpenStatusFragment status = fragment instanceof SpenStatusFragment ? (SpenStatusFragment) fragment : null;
        if ((getPackageName() + ResBaseAPI.V("I=*ub8MGYT-Z")).equals(intent.getAction())) {
            if (status != null) status.showWaitingMessage(message, 0);
            return;
        }
        // The licence flows locked the orientation while they waited
        DisplayUtils.unlockOrientation(this);
        if (status != null) status.showWaitingState(true);
        if (message != null && message.length() > 0 && !isFinishing()) {
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.general_ok, null).show();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        final Fragment fragment;
        switch (position) {
            case 1:
                fragment = SpenStatusFragment.newInstance();
                break;
            case 2:
                fragment = new GesturesFragment();
                final Bundle args = new Bundle(1);
                args.putInt("section_number", 2);
                fragment.setArguments(args);
                break;
            case 3:
                fragment = fragment_settings.newInstance(getString(R.string.mainActivity_titleSettings));
                break;
            case 4:
                fragment = AboutFragment.newInstance();
                break;
            default:
                return;
        }
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Sets the title of the section shown. Fragments may call it twice per attach.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                setTitle(R.string.mainActivity_titleInformations);
                break;
            case 2:
                setTitle(R.string.mainActivity_titleGestures);
                break;
            case 3:
                setTitle(R.string.mainActivity_titleSettings);
                break;
            case 4:
                setTitle(R.string.mainActivity_titleAbout);
                break;
        }
    }

    /**
     * Section 4: the app's name and version, and the update check.
     */
    public static final class AboutFragment extends Fragment {

        static AboutFragment newInstance() {
            final AboutFragment fragment = new AboutFragment();
            final Bundle args = new Bundle(1);
            args.putInt("section_number", 4);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((MainActivity) activity).onSectionAttached(getArguments().getInt("section_number"));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.fragment_about, container, false);
            try {
                final PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                ((TextView) rootView.findViewById(R.id.textView_about_version)).setText("v." + pInfo.versionName);
            } catch (Exception ex) {
                // No version shown
            }
            rootView.findViewById(R.id.update_button_check).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DisplayUtils.checkForUpdate(getActivity(), true);
                }
            });
            return rootView;
        }
    }
}
