/*
 * Builds the main status screen at runtime and starts license searches through a background
 * service. refreshItems reads the host MainActivity's state, device list and error code and queues
 * ViewItem objects (headers, texts, links, buttons, status rows) in an ItemHost. layoutItems then
 * turns them into views stacked in a RelativeLayout, each placed below the view the previous item
 * returned. While the activity state is 49110 or 68839 only the waiting panel is shown.
 * Account-picking buttons send an in-package broadcast with a waiting message and then start
 * backgroundSpenPoller with a Pendingment, and a static AlertDialog field shared by every instance
 * is dismissed on pause and destroy.
 */
package com.dravonex.spencommand;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.tesseract.android.ResBaseAPI;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The main Fragment of MainActivity (section number 1). This fragment creates
 * objects using the builtin Android widgets in order to create the GUI at runtime.
 * @see MainActivity
 */
public final class SpenStatusFragment extends Fragment {

    /**
     * alert dialog box object
     */
    static AlertDialog dialog=null;

    /**
     * builds and holds the status items shown by this fragment
     */
    private ItemHost itemHost=null;
    /**
     * the inflated layout of this fragment
     */
    View rootView = null;
    /**
     * display density scale factor
     */
    private float density = 1.0f;
    /**
     * TRUE when the host Activity was started to report a corrupted license file
     */
    private boolean showLicenseCorrupted = false;


    /**
     * Sends the non-modal action broadcast with an empty message: the same action and extra key as
     * sendActionBroadcast with modal false.
     */
    static void sendDefaultBroadcast(final Context context) {
        sendActionBroadcast(context, false, "");
    }
    /**
     * The modal flag only chooses which of two strings is appended to the package name to form the
     * action. The message goes in one extra whose key is shared with sendSignalBroadcast, and
     * setPackage limits delivery to receivers in this app's own package.
     */
    static void sendActionBroadcast(final Context context, final boolean modal, final String message) {
        final Intent intent=new Intent();
        intent.setAction(modal? context.getPackageName()+ ResBaseAPI.V("I=*ub8MGYT-Z") : context.getPackageName()+ ResBaseAPI.V("5,zyFnHW9cv"));
        intent.putExtra(ResBaseAPI.V("dPLvPC(5"),message);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
    /**
     * Clears the shared static field so a later refreshItems can build a new dialog; the null
     * check makes repeated calls do nothing.
     */
    private static void dismissDialog() {
        if (SpenStatusFragment.dialog!=null) {
            SpenStatusFragment.dialog.dismiss();
            SpenStatusFragment.dialog=null;
        }
    }

    /**
     * Returns a new instance of this fragment for section number 1.
     * @return Fragment
     */
    public static SpenStatusFragment newInstance() {
        // onAttach reads the section number back from these arguments, so the fragment must be
        // created through this factory.
        SpenStatusFragment fragment=new SpenStatusFragment();
        Bundle args=new Bundle(1);
        args.putInt("section_number", 1);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Sends a broadcast inside this package carrying the given text.
     * @param context
     * @param category
     */
    static void sendSignalBroadcast(final Context context, final String category) {
        // Uses the same extra key and the same package restriction as sendActionBroadcast, but a
        // third action string.
        final Intent intent=new Intent();
        intent.setAction(context.getPackageName()+ ResBaseAPI.V("gcsG3K7:%f"));
        intent.putExtra(ResBaseAPI.V("dPLvPC(5"),category);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
    /**
     * Leaves the waiting state: hides the waiting views and shows the scrolling content.
     * @param firstTime if TRUE, the items are rebuilt afterwards
     */
    final void showWaitingState(final boolean firstTime) {
        // Does nothing before onCreateView has inflated the layout; each lookup is null-checked,
        // so a layout without one of these views still works.
        if (rootView==null) return;
        LinearLayout lll=(LinearLayout) rootView.findViewById(R.id.waiting_layout);
        if (lll!=null) lll.setVisibility(View.GONE);
        ScrollView sll=(ScrollView) rootView.findViewById(R.id.scrolling_layout);
        if (sll!=null) sll.setVisibility(View.VISIBLE);
        TextView tv=(TextView) rootView.findViewById(R.id.textView_waiting);
        // Resets the waiting text to the root message, so a later showWaitingMessage with an empty
        // message shows that text rather than a stale one.
        if (tv!=null) tv.setText(tv.getContext().getString(R.string.fragmentMain_waitingMessage_Root));
        LinearLayout ll=(LinearLayout) rootView.findViewById(R.id.linearLayout_fragmentMain_waitingDetails);
        if (ll!=null) ll.setVisibility(View.GONE);
        // refreshItems itself passes false, which keeps it from re-entering itself through this
        // call.
        if (firstTime) refreshItems();
    }
    /**
     * Shows a waiting message.
     * @param waitingMessage text to show in the waiting message
     * @param waitingDetails 1 shows the additional waiting message details, any other value hides them
     */
    final void showWaitingMessage(final String waitingMessage, final int waitingDetails) {
        if (rootView==null) return;
        // A null or empty message keeps whatever text the waiting view already holds.
        if (waitingMessage!=null && waitingMessage.length()>0) {
            TextView tv=(TextView) rootView.findViewById(R.id.textView_waiting);
            if (tv!=null) tv.setText(waitingMessage);
        }//end if
        // Hides the error panel and the scrolling content so only the waiting panel is visible.
        LinearLayout lll=(LinearLayout) rootView.findViewById(R.id.error_layout);
        if (lll!=null) lll.setVisibility(View.GONE);
        lll=(LinearLayout) rootView.findViewById(R.id.waiting_layout);
        if (lll!=null) lll.setVisibility(View.VISIBLE);
        ScrollView sll=(ScrollView) rootView.findViewById(R.id.scrolling_layout);
        if (sll!=null) sll.setVisibility(View.GONE);
        LinearLayout ll=(LinearLayout) rootView.findViewById(R.id.linearLayout_fragmentMain_waitingDetails);
        if (waitingDetails==1) {
            if (ll!=null) {
                TextView tv=(TextView) ll.findViewById(R.id.textView_fragmentMain_waitingDetails);
                // The details string is parsed as HTML so its markup renders in the TextView.
                if (tv!=null) tv.setText(Html.fromHtml(tv.getContext().getString(R.string.mainActivity_waitingRootAndUniqueIDDescription)));
                ll.setVisibility(View.VISIBLE);
            }//end if
        } else if (ll!=null) ll.setVisibility(View.GONE);
    }
    /**
     * Creation or recreation of the fragment's GUI from the state of the Main Activity. While the
     * root check is pending only the waiting message is shown.
     */
    @SuppressLint("ObsoleteSdkInt")
    final void refreshItems() {
        if (rootView==null) return;
        final MainActivity mainActivity = (MainActivity) getActivity();
        // States 49110 and 68839 both show only the waiting panel, and 68839 also passes 1 to show
        // the details block. No items are built in these states.
        if (mainActivity.state==49110 || mainActivity.state==68839) {
            showWaitingMessage(rootView.getContext().getString(R.string.fragmentMain_waitingMessage_Root), mainActivity.state==68839?1 : 0);
            return;
        }//end if
        // Passing false switches the panels without calling back into this method.
        showWaitingState(false);
        String version="";
        // On any lookup failure the suffix stays empty; a versionName of 2.0 gives the title plus
        // " v.2.0".
        try {
            PackageInfo pInfo=mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            version=" v."+pInfo.versionName;
        } catch (Exception ex) {}
        // Views and items are both cleared first; without this each refresh would append a second
        // copy of every row under the old ones.
        itemHost.layout.removeAllViews();//reset display
        if (itemHost.items!=null) itemHost.items.clear();
        //create title view
        itemHost.addItem(new HeaderItem(itemHost.hostView.getContext().getString(R.string.fragmentMain_swDescriptionTitle)+version, android.R.drawable.ic_menu_info_details));
        itemHost.addItem(new TextItem(getString(R.string.fragmentMain_swDescription)));
        // Any state other than 74326 gets the license section with the error code and the two
        // account buttons. Only 74326 gets the requirements and capabilities sections below.
        if (mainActivity.state!=74326) {
            itemHost.addItem(new TextItem(itemHost.hostView.getContext().getString(R.string.fragmentMain_supportedDevicesDescription), Color.rgb(0xFF, 0x8C, 0x00)));
            itemHost.addItem(new LinkItem(ResBaseAPI.V("IuNGOO.Xd#")));
            itemHost.addItem(new TextItem(""));
            itemHost.addItem(new HeaderItem(getString(R.string.fragmentMain_licenceTitle)));
            itemHost.addItem(new TextItem(getString(R.string.fragmentMain_licenceDescriptionNotPayed), Color.RED));
            // The code is shown after a hash sign in decimal, so an error code of 12 reads ":
            // #12".
            itemHost.addItem(new TextItem(getString(R.string.general_errorCode)+": #"+String.valueOf(mainActivity.errorCode), Color.RED));
            itemHost.addItem(new TextItem(" "));
            // The byte constructor selects the medium text style, and the bold tags are rendered
            // by Html.fromHtml in TextItem.
            itemHost.addItem(new TextItem("<b>" + getString(R.string.fragmentMain_newUserQuestion) + "</b>", (byte) 0));
            itemHost.addItem(new ButtonItem(getString(R.string.fragmentMain_payWithPayPal), new View.OnClickListener() {
                @Override
                public final void onClick(View vw) {
                    // The button is disabled while accounts are read and the chooser is open, and
                    // it is enabled again on every exit path: null list, empty list, cancel or
                    // selection.
                    vw.setEnabled(false);
                    final String accounts[]= DisplayUtils.getAccountNames(mainActivity);
                    // A null account list gets a toast; an empty one simply re-enables the button
                    // without a message.
                    if (accounts==null) {
                        Toast.makeText(getActivity(), getString(R.string.mainActivity_errorEmailAccountsNotFound), Toast.LENGTH_LONG).show();
                        vw.setEnabled(true);
                        return;
                    }//end if
                    if (accounts.length==0) {
                        vw.setEnabled(true);
                        return;
                    }
                    AlertDialog.Builder builder=new AlertDialog.Builder(mainActivity);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            vw.setEnabled(true);
                        }
                    });
                    builder.setTitle(getString(R.string.fragmentMain_emailAccountChooserForPayPal, getString(R.string.app_name))+":").setItems(accounts, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            // Orientation is locked before the service starts; onDestroy unlocks
                            // it.
                            DisplayUtils.lockOrientation(mainActivity, true);
                            // The modal broadcast carries the waiting text to receivers in this
                            // package before the service is started.
                            SpenStatusFragment.sendActionBroadcast(mainActivity, true, mainActivity.getString(R.string.general_waiting));
                            vw.setEnabled(true);
                            // This Pendingment passes -1 and true as its second and fifth
                            // arguments, where recheckLicense passes 0 and false.
                            backgroundSpenPoller.Pendingment pendingment=new backgroundSpenPoller.Pendingment(accounts[which], -1, true, 7, true, true);
                            Intent intent=new Intent(mainActivity, backgroundSpenPoller.class);
                            intent.setAction(ResBaseAPI.V("KcnoX?ggR0ga*"));
                            intent.putExtra(ResBaseAPI.V(";CyLUGP?0"), pendingment);
                            mainActivity.startService(intent);//start intent
                        }
                    });
                    builder.show();
                }
            }, 0));

            itemHost.addItem(new TextItem("<b>" + getString(R.string.fragmentMain_alreadyPaidQuestion) + "<b>", (byte) 0));
            itemHost.addItem(new ButtonItem(getString(R.string.fragmentMain_recheckLicenseViaInternet), new View.OnClickListener() {
                @Override
                public final void onClick(final View vw) {
                    recheckLicense(vw);
                }
            }, 0));
        }
        if (mainActivity.state==74326) {
            itemHost.addItem(new HeaderItem(getString(R.string.fragmentMain_minimumRequisites), android.R.drawable.ic_menu_search));
            // deviceList and its fields are read only while holding MainActivity.deviceListLock,
            // so every check in this block is made under that one lock.
            synchronized (MainActivity.deviceListLock) {
                //device found?
                if (mainActivity.deviceList!=null) {
                    // The "#1" and "#2" suffixes separate an invalid or unnamed device list from a
                    // missing one.
                    if (mainActivity.deviceList.isValid() && mainActivity.deviceList.hasDeviceName()) {
                        //device found! lets show some configuration info to the user....
                        itemHost.addItem(new StatusItem(getString(R.string.fragmentMain_compatibleDeviceWithSPen), true));
                    } else itemHost.addItem(new StatusItem(getString(R.string.fragmentMain_spenDeviceNotFound)+" (#1)", Color.RED, R.drawable.cancel));
                } else itemHost.addItem(new StatusItem(getString(R.string.fragmentMain_spenDeviceNotFound)+" (#2)", Color.RED, R.drawable.cancel));
                itemHost.addItem(new StatusItem(getString(R.string.fragmentMain_RootPermissions), AppConfig.rootGranted));
                // From API 23 one combined row replaces the version check. Each permission check
                // runs only if the previous one passed, so the row is green only when overlays are
                // allowed and GET_ACCOUNTS, READ_EXTERNAL_STORAGE and ACCESS_COARSE_LOCATION all
                // check true.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {//need to check permissions when API>22
                    boolean overlayPermission=false;
                    boolean externalStoragePermission=false;
                    if (Settings.canDrawOverlays(mainActivity)) overlayPermission=DisplayUtils.checkPermission(mainActivity, Manifest.permission.GET_ACCOUNTS, 0);
                    if (overlayPermission) externalStoragePermission=DisplayUtils.checkPermission(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE,0);
                    if (externalStoragePermission) externalStoragePermission=DisplayUtils.checkPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION,0);
                    itemHost.addItem(new StatusItem(getString(R.string.fragmentMain_minimumAndroidPermissions), externalStoragePermission));
                } else itemHost.addItem(new StatusItem(getString(R.string.fragmentMain_minimumAndroidVersion,"4.4.2"), Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT));
                if (mainActivity.deviceList!=null) {
                    final fragment_settings.ParcelableDeviceList pd=mainActivity.deviceList;
                    itemHost.addItem(new HeaderItem(getString(R.string.general_optional), android.R.drawable.ic_menu_search));
                    itemHost.addItem(new StatusItem(getString(R.string.fragmentMain_touchscreenDeviceFound), pd.touchscreenDevice!=null && !pd.touchscreenDevice.isEmpty()));
                    itemHost.addItem(new StatusItem(getString(R.string.fragmentMain_keypadDeviceFound), pd.keypadDevice!=null && !pd.keypadDevice.isEmpty()));
                    // A non-null xpenConfiguration gives a row in the default color whose icon
                    // follows xposedInstalled. A null configuration with xposedInstalled true gets
                    // an orange warning row instead.
                    if (pd.xpenConfiguration!=null) {
                        itemHost.addItem(new StatusItem(pd.xposedInstalled?getString(R.string.fragmentMain_XposedFrameworkInstalled):getString(R.string.fragmentMain_XposedFrameworkNotInstalled), 0, pd.xposedInstalled?R.drawable.tic:R.drawable.cancel));
                    } else {
                        if (pd.xposedInstalled) itemHost.addItem(new StatusItem(getString(R.string.fragmentMain_XposedModuleNotActivated), Color.rgb(0xFF, 0x8C, 0x00), android.R.drawable.ic_dialog_alert));
                        else itemHost.addItem(new StatusItem(getString(R.string.fragmentMain_XposedFrameworkNotInstalled), 0, R.drawable.cancel));
                    }
                    itemHost.addItem(new HeaderItem(getString(R.string.general_capabilities), android.R.drawable.ic_menu_view));
                    // An invalid or unnamed device gets the e-mail report button instead of the
                    // capability rows.
                    if (!pd.isValid() || !pd.hasDeviceName()) {
                        itemHost.addItem(new TextItem(getString(R.string.fragmentMain_clickButtonToSendEmailWithSPenData)+":"));
                        itemHost.addItem(new ButtonItem(getString(R.string.fragmentMain_sendEmailToProgrammer), new View.OnClickListener() {
                            @Override
                            public final void onClick(final View vw) {
                                // The body joins a device description, the formatted extra data
                                // when present, and system info.
                                String text=ResBaseAPI.V("b5YRi3") +":\n"+ReportHelper.describeDevice(getActivity())+"\n";
                                if (pd.extraText !=null) text+=ReportHelper.formatDeviceData(pd.extraText)+"\n";
                                text+=ResBaseAPI.V("1T,LHK") +":\n"+ReportHelper.collectSystemInfo();
                                // ACTION_SENDTO with a mailto URI limits the chooser to apps that
                                // handle e-mail. Uri.encode escapes the subject and body so spaces
                                // and newlines survive inside the URI.
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                final String emailtitle="[" + getString(R.string.app_name) + "] Unsupported device: " + Build.MANUFACTURER + " " + Build.MODEL;
                                intent.setData(Uri.parse("mailto:" + ResBaseAPI.V(".CC_Hv,b") + "?subject=" + Uri.encode(emailtitle) + "&body=" + Uri.encode(text)));
                                startActivity(Intent.createChooser(intent, getString(R.string.fragmentMain_sendEmailWith) + ":"));
                            }
                        },10));
                    } else {
                        itemHost.addItem(new TextItem(getString(R.string.fragmentMain_stylusCapabilitiesDescription)));
                        itemHost.addItem(new StatusItem(getString(R.string.fragmentMain_yourDevice, Build.MODEL), pd.hasDeviceName()));
                        // The count shown is pressureLevels plus one, so 1023 reads as 1024. The
                        // row is green only for a named device with at least one level.
                        itemHost.addItem(new StatusItem(getString(R.string.fragmentMain_pressureLevels, String.valueOf(pd.pressureLevels + 1)), pd.hasDeviceName() && pd.pressureLevels > 0));
                        final boolean r=pd.hasDeviceName() && pd.distanceLevels >0;
                        // The distance and tilt rows swap both text and icon on the same condition
                        // and keep the default text color.
                        itemHost.addItem(new StatusItem((r?getString(R.string.fragmentMain_distanceLevels):getString(R.string.fragmentMain_distanceLevelsNot)),0,(r?R.drawable.tic:R.drawable.cancel)));
                        final boolean r2=pd.hasDeviceName() && pd.tiltLevels>0;
                        itemHost.addItem(new StatusItem((r2?getString(R.string.fragmentMain_tiltLevels):getString(R.string.fragmentMain_tiltLevelsNot)),0,(r2?R.drawable.tic:R.drawable.cancel)));
                    }
                }//end if
            }
        }//end if
        if (showLicenseCorrupted) {
            // The static dialog field doubles as a guard: while one dialog exists, no second one
            // is built.
            if (SpenStatusFragment.dialog==null) {
                //show a box saying the user that license file is corrupted
                SpenStatusFragment.dialog= new AlertDialog.Builder(getActivity()).setTitle(R.string.fragmentMain_licenseFileCorrupted).setMessage(R.string.fragmentMain_licenseFileCorruptedDescription).setCancelable(false).setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Clearing the activity intent makes onResume return early, so the
                        // corrupted-license flag is not set again on the next resume.
                        getActivity().setIntent(null);
                        recheckLicense(null);
                        SpenStatusFragment.dialog=null;
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    /**
                     * This method will be invoked when the dialog is canceled.
                     * @param dialog The dialog that was canceled will
                     *               be passed into the method.
                     */
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        SpenStatusFragment.dialog=null;
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(final DialogInterface dialog) {
                        // Any dismissal, including dismissDialog on pause, frees the static field
                        // so a later refresh can build the dialog again.
                        SpenStatusFragment.dialog=null;
                    }
                }).create();
                final Window window = SpenStatusFragment.dialog.getWindow();
                // Without a window, or on API 23 and later without overlay permission, the dialog
                // is dropped rather than shown as a system alert.
                if (window==null || (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity()))) {
                    SpenStatusFragment.dialog=null;
                    showLicenseCorrupted=false;
                } else {
                    // The window type is set before show() so the dialog opens as a system alert
                    // window.
                    window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    SpenStatusFragment.dialog.show();
                }
            }
            // The flag is reset on every path, so the dialog appears at most once per onResume
            // that detected the corrupted-license action.
            showLicenseCorrupted=false;
        }
        // Views are created only here, after every item is queued, so each one can be anchored
        // below the previous one.
        itemHost.layoutItems();
    }

    /**
     * Lets the user pick one of the device's e-mail accounts (or learn how to add a new one) and
     * starts the license search for the chosen account.
     * @param vw the view to disable while the choice is open, may be NULL
     */
    private void recheckLicense(final View vw) {
        // vw is null when this is called from the corrupted-license dialog, and every use of it is
        // null-checked.
        if (vw!=null) vw.setEnabled(false);
        final String accounts[]= DisplayUtils.getAccountNames(getActivity());
        // Null and empty lists are treated alike here, unlike the PayPal button, which reports
        // only a null list.
        if (accounts==null || accounts.length==0) {//no email accounts detected?
            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.mainActivity_errorEmailAccountsNotFound);
            builder.show();
            if (vw!=null) vw.setEnabled(true);
            return;
        }//end if
        //add to the detected emails accounts an option to add a new account.
        final String[] accountsWithOther= Arrays.copyOf(accounts, accounts.length + 1);//creates copy of list
        accountsWithOther[accountsWithOther.length - 1] = "\n--> [" + getString(R.string.fragmentMain_notListedHere) + "] <--";
        AlertDialog.Builder buidler=new AlertDialog.Builder(getActivity());
        buidler.setTitle(getString(R.string.fragmentMain_accountEmailLinker)+":").setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                if (vw!=null) vw.setEnabled(true);
            }
        }).setItems(accountsWithOther, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                // Any index at or past the last entry is the extra option; with 3 entries, which 2
                // shows the instructions instead of starting a search.
                if (which>=accountsWithOther.length-1) {
                    //the last item in the list was selected
                    AlertDialog.Builder builder2=new AlertDialog.Builder(getActivity());
                    builder2.setMessage(R.string.fragmentMain_addNewAccountInAdroidSettingsPageInstructions).setCancelable(false).setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder2.show();
                    if (vw!=null) vw.setEnabled(true);
                    return;
                }//end if
                // Orientation stays locked through the search; onDestroy releases it.
                DisplayUtils.lockOrientation(getActivity(), true);
                if (vw!=null) vw.setEnabled(true);
                sendActionBroadcast(getActivity(), true, getActivity().getString(R.string.general_waiting));
                Intent intent=new Intent(getActivity(), backgroundSpenPoller.class);
                intent.setAction(ResBaseAPI.V("H)JD#X#fPVW"));
                // Passes the picked account with 0 and false as the second and fifth arguments.
                intent.putExtra(ResBaseAPI.V("atVKaH!"), new backgroundSpenPoller.Pendingment(accountsWithOther[which], 0, true, 7, false, true));
                getActivity().startService(intent);
            }
        });
        buidler.show();
    }

    @Override
    public final void onAttach(final Activity activity) {
        // Reports the section number stored by newInstance to the host, which must be a
        // MainActivity or the cast throws ClassCastException.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt("section_number"));//set current section number
    }
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display info is refreshed before density is cached, and every later dp-to-pixel
        // conversion multiplies by this value: 10 dp at density 2.0 gives 20 px.
        DisplayUtils.refreshDisplayInfo(getActivity());
        density =DisplayUtils.realDisplayInfo.metrics.density;
    }
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // The ItemHost outlives a recreated view, so on reuse only hostView is swapped. The next
        // line rebinds layout because the old RelativeLayout belongs to the discarded view.
        if (itemHost==null) itemHost=new ItemHost(rootView); else itemHost.hostView=rootView;
        itemHost.layout= (RelativeLayout) rootView.findViewById(R.id.relative_layout);
        // Builds the content at once, or shows the waiting panel if the activity is still in a
        // waiting state.
        refreshItems();
        return rootView;
    }
    @Override
    public final void onDestroy() {
        // Dismisses the shared dialog and releases the orientation lock taken for a license search
        // before teardown.
        SpenStatusFragment.dismissDialog();
        DisplayUtils.unlockOrientation(getActivity());
        super.onDestroy();
    }
    @Override
    public final void onPause() {
        //When you activity becomes invisible the dialog itself doesn't destroy so you must dismiss it at Activity.onPause() method
        SpenStatusFragment.dismissDialog();
        super.onPause();
    }
    @Override
    public final void onResume() {
        super.onResume();
        // Returns early when detached or when the intent was cleared by the dialog's OK button.
        if (getActivity()==null || getActivity().getIntent()==null) return;
        final String intentAction=getActivity().getIntent().getAction();
        // A null action leaves the flag unchanged; a non-null one sets it to whether the action
        // matches.
        if (intentAction!=null) showLicenseCorrupted=intentAction.equals(ResBaseAPI.V("jf,J;WcZXb"));
        // The rebuild shows the corrupted-license dialog, and refreshItems resets the flag
        // afterwards.
        if (showLicenseCorrupted) refreshItems();
    }


    /**
     * Interface for the implementers of a view object that can be inserted inside a
     * RelativeLayout at the main fragment.
     */
    private interface ViewItem {
        /**
         * creates and locates a view inside the RelativeLayout ur.
         * @param prevUiObject reference to another view that is going to be located just next, if any. If itsn't any, leave NULL.
         * @return the created view, the next item is placed below it.
         */
        View createView(final View prevUiObject, final View UIE, final RelativeLayout ur);
    }
    /**
     * An external text link
     */
    private final class LinkItem implements ViewItem {
        private String text="";
        /**
         * Creates a new instance of the URL link text item
         * @param text the link text
         */
        LinkItem(String text) {
            this.text = text;
        }
        @Override
        public final View createView(final View prevUiObject, final View UIE, final RelativeLayout ur) {
            // Width matches the parent so the centered text is centered across the whole layout.
            TextView t = new TextView(UIE.getContext());
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if(prevUiObject!=null) {
                // The first item has no anchor and sits at the top of the layout; later ones go 5
                // dp below the previous view.
                rp.addRule(RelativeLayout.BELOW, prevUiObject.getId());
                rp.setMargins(0,(int)(5.0f*density),0,0);
            }
            // A generated id is needed because the next item anchors itself below this view by id.
            t.setId(View.generateViewId());
            t.setLinksClickable(true);
            // Web URLs in the text become tappable links.
            t.setAutoLinkMask(Linkify.WEB_URLS);
            t.setText(text);
            t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            t.setGravity(Gravity.CENTER_HORIZONTAL);
            t.setLayoutParams(rp);
            ur.addView(t);
            return t;
        }
    }
    /**
     * An text item
     */
    private final class TextItem implements ViewItem {
        private String text="";
        /**
         * 0 means keep the theme color; since 0 is also fully transparent black, that color cannot
         * be requested.
         */
        private int textColor=0;
        /**
         * Selects the text appearance in createView: 1 is medium, 2 is large, and any other value
         * is small.
         */
        private  short style=0;
        /**
         * Creates a new instance of the text item
         * @param text the text
         */
        TextItem(String text) {this.text=text;}
        /**
         * Creates a new instance of the TextItem with medium text appearance
         * @param text the text
         */
        TextItem(String text, byte payVersionMessage) {
            // The byte argument's value is not read; any call through this constructor selects
            // style 1.
            this(text);
            style=1;
        }
        /**
         * * Creates a new instance of the text item
         * @param text the text
         * @param controlColor the text color, 0 keeps the default
         */
        TextItem(String text, int controlColor) {
            this.text=text;
            textColor=controlColor;
        }
        @Override
        public final View createView(final View prevUiObject, final View UIE, final RelativeLayout ur) {
            TextView t=new TextView(UIE.getContext());
            RelativeLayout.LayoutParams lpt=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (prevUiObject!=null) {
                lpt.addRule(RelativeLayout.BELOW, prevUiObject.getId());
                lpt.setMargins(0, (int) (5.0f * density), 0, 0);
            }
            t.setId(View.generateViewId());
            switch (style){
                case 1:
                    t.setTextAppearance(UIE.getContext(), android.R.style.TextAppearance_Medium);
                    break;
                case 2:
                    t.setTextAppearance(UIE.getContext(), android.R.style.TextAppearance_Large);
                    break;
                default:
                    t.setTextAppearance(UIE.getContext(), android.R.style.TextAppearance_Small);
                    break;
            }
            if (textColor!=0)
                t.setTextColor(textColor);
            // Text is parsed as HTML, so callers can pass markup such as bold tags.
            t.setText(Html.fromHtml(text));
            t.setLayoutParams(lpt);
            ur.addView(t);
            return t;
        }
    }
    /**
     * A section header: an icon followed by a single line title.
     */
    private final class HeaderItem implements ViewItem {
        private String text="";
        private int iconRes=R.drawable.ic_launcher;
        /**
         * Title color; 0 keeps the default.
         */
        private int hint=0;
        /**
         * The one-argument form marks the header as an error, with the cancel icon and a red
         * title.
         */
        HeaderItem(String text) {
            this.text=text;
            iconRes=R.drawable.cancel;
            hint=Color.RED;
        }
        HeaderItem(String text, int drawableConfig) {
            this.text=text;
            iconRes=drawableConfig;
        }
        @Override
        public final View createView(final View prevUiObject, final View UIE, final RelativeLayout ur) {
            ImageView i=new ImageView(UIE.getContext());
            RelativeLayout.LayoutParams lpi=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (prevUiObject!=null) {
                lpi.addRule(RelativeLayout.BELOW, prevUiObject.getId());
                // Headers get 10 dp of space above them, twice the 5 dp of text and status rows.
                lpi.setMargins(0, (int) (10.0f * density), 0, 0);
            }
            i.setId(View.generateViewId());
            i.setImageResource(iconRes);
            i.setLayoutParams(lpi);
            ur.addView(i);
            TextView t=new TextView(UIE.getContext());
            t.setId(View.generateViewId());
            // Horizontal padding uses the activity margin dimension so the title sits clear of the
            // icon and the right edge.
            t.setPadding((int)UIE.getResources().getDimension(R.dimen.activity_horizontal_margin), (int)(2.0f*density), (int)UIE.getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
            t.setTextAppearance(UIE.getContext(), android.R.style.TextAppearance_Medium);
            t.setSingleLine();
            t.setMaxLines(1);
            t.setEllipsize(TextUtils.TruncateAt.END);
            if (hint!=0)
                t.setTextColor(hint);
            t.setText(Html.fromHtml(text));
            RelativeLayout.LayoutParams lpt=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The title is top-aligned with the icon and placed after it.
            lpt.addRule(RelativeLayout.ALIGN_TOP, i.getId());
            lpt.addRule(RelativeLayout.END_OF, i.getId());
            t.setLayoutParams(lpt);
            ur.addView(t);
            // Both views are measured without constraints so their natural heights can be
            // compared. The taller one is returned, so the next item goes below whichever extends
            // lower.
            t.measure(0,0);i.measure(0,0);
            return t.getMeasuredHeight()>i.getMeasuredHeight()?t:i;
        }
    }
    /**
     * A button object.
     */
    private final class ButtonItem implements ViewItem {
        private String text="";
        /**
         * Converted to pixels with density in createView, so 10 at density 2.0 gives a 20 px gap;
         * the gap is applied only when there is a previous view.
         */
        private int beet=10;//top margin in dp
        private boolean enabled=true;
        private View.OnClickListener onClick=null;
        /**
         * Creates a new instance of the button item
         * @param text
         * @param onClick
         */
        private ButtonItem(String text, View.OnClickListener onClick) {
            this.text=text;
            this.onClick=onClick;
        }
        /**
         * Creates a new instance of the button item
         * @param text
         * @param onClick
         * @param beet
         */
        ButtonItem(String text, View.OnClickListener onClick, int beet) {
            this(text, onClick);
            this.beet=beet;
            enabled=true;
        }
        @Override
        public final View createView(final View prevUiObject, final View uiObject, final RelativeLayout ur) {
            Button btn=new Button(uiObject.getContext());
            btn.setText(text);
            btn.setEnabled(enabled);
            RelativeLayout.LayoutParams lpt=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (prevUiObject!=null) {
                lpt.addRule(RelativeLayout.BELOW, prevUiObject.getId());
                lpt.setMargins(0, (int) (beet * density), 0, 0);
            }
            btn.setId(View.generateViewId());
            if (onClick!=null) btn.setOnClickListener(onClick);
            // The layout params are passed through addView here rather than set on the button
            // first, which places it the same way.
            ur.addView(btn,lpt);
            return btn;
        }
    }
    /**
     * A text label item with builtin image status indicator
     */
    private final class StatusItem implements ViewItem {
        private String text="";
        private int iconRes=R.drawable.ic_launcher;
        /**
         * Each level adds one 5 dp step of indent in createView, on top of a base step.
         */
        private int subItemLevel=0;
        /**
         * Text color; 0 keeps the default.
         */
        private int colour=0;
        /**
         * Creates a new instance of the indented item
         * @param text
         * @param colour
         * @param drawable_id
         */
        StatusItem(String text, int colour, int drawable_id) {
            this.text=text;
            iconRes=drawable_id;
            this.colour=colour;
            // Both constructors set level 1, so every status row gets two indent steps.
            subItemLevel=1;
        }
        /**
         * Creates a new instance of the indented state item
         * @param text
         * @param state the state item, TRUE is ok, FALSE is error
         */
        StatusItem(String text, boolean state) {
            // true gives the tick icon in the default color; false gives the cancel icon and red
            // text.
            this.text=text;
            if (state) {
                iconRes=R.drawable.tic;
            } else {
                iconRes=R.drawable.cancel;
                colour=Color.RED;
            }
            subItemLevel=1;
        }
        @Override
        public final View createView(final View prevUiObject, final View UIE, final RelativeLayout ur) {
            ImageView i=new ImageView(UIE.getContext());
            // The icon is fixed at 16 by 16 dp.
            RelativeLayout.LayoutParams lpi=new RelativeLayout.LayoutParams((int)(16*density), (int)(16*density));
            if (prevUiObject!=null) {
                lpi.addRule(RelativeLayout.BELOW, prevUiObject.getId());
            }
            int offset=0;
            // The loop runs subItemLevel plus one times and truncates each step on its own, so
            // level 1 at density 1.5 gives 7 + 7 = 14 px, not 15.
            for (int wu=subItemLevel;wu>=0;wu--) offset+=(int) (5.0f*density);
            lpi.setMargins(offset, (int) (5.0f * density), 0, 0);
            i.setId(View.generateViewId());
            // An icon resource of 0 leaves the image empty.
            if (iconRes!=0) i.setImageResource(iconRes);
            i.setLayoutParams(lpi);
            ur.addView(i);
            TextView t=new TextView(UIE.getContext());
            t.setId(View.generateViewId());
            t.setPadding((int)(7.0f*density), 0, (int)UIE.getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
            t.setTextAppearance(UIE.getContext(), android.R.style.TextAppearance_Small);
            t.setSingleLine();
            t.setMaxLines(1);
            t.setEllipsize(TextUtils.TruncateAt.END);
            if (colour!=0)
                t.setTextColor(colour);
            t.setText(Html.fromHtml(text));
            RelativeLayout.LayoutParams lpt=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpt.addRule(RelativeLayout.ALIGN_TOP, i.getId());
            lpt.addRule(RelativeLayout.END_OF, i.getId());
            t.setLayoutParams(lpt);
            ur.addView(t);
            // Unlike HeaderItem, the text view is always returned, so the next row goes below the
            // text even when the icon is taller.
            t.measure(0,0);
            return t;
        }
    }
    /**
     * Container of UI objects for this fragment.
     */
    private final class ItemHost {
        RelativeLayout layout=null;
        View hostView=null;
        ArrayList<ViewItem> items =null;

        /**
         *
         * @param v the View for the fragment
         */
        ItemHost(final View v) {
            hostView=v;
            // Looks up the same relative_layout that onCreateView assigns again after a view is
            // recreated.
            layout= (RelativeLayout) hostView.findViewById(R.id.relative_layout);
            items=new ArrayList<>();
        }
        public final void addItem(final ViewItem item) {
            // Recreates the list if it was set to null, so items can always be queued.
            if (items==null) items=new ArrayList<>();
            items.add(item);
        }
        /**
         * locate all the views in the list of items to the host layout
         */
        public final void layoutItems() {
            // Nothing is drawn for an empty queue.
            if(items==null || items.size()==0) return;
            View vi=null;
            // Each item gets the view returned by the one before it as its anchor; the first gets
            // null and sits at the top.
            for (ViewItem item:items) vi=item.createView(vi, hostView, layout);
        }
    }

}
