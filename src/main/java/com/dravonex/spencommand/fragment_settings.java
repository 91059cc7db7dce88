/*
 * Builds and drives the app's settings screen as a platform PreferenceFragment whose values live
 * in static PrefsStore fields rather than in the fragment. onCreate inflates the preference XML.
 * Then, while holding MainActivity.deviceListLock, it passes MainActivity.deviceList to
 * populatePreferences. That method copies each stored value into its row and attaches a listener
 * that clamps the new value, writes it back to PrefsStore, calls saveAll and often tells
 * backgroundSpenPoller, either through a startService intent or a static call. The private update
 * methods recompute the enabled flags, icons and summaries of rows that depend on other rows, and
 * both population and listeners call them. Pickers opened from click listeners come back through
 * onActivityResult, keyed by request code, while ParcelableDeviceList carries the detected device
 * data in and EntryGroups with EntryColumn turn its parallel arrays into list entries.
 */
package com.dravonex.spencommand;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.Window;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.dravonex.spencommand.cursorProc.CursorView;
import com.dravonex.spencommand.ocr.PreferenceOCRLanguage;
import com.googlecode.tesseract.android.ResBaseAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Holds no settings of its own: every row reads and writes PrefsStore statics. The four non-final
 * int fields only remember lookup results from populatePreferences, so that later update calls can
 * choose between the tick and cancel icons. Every findPreference call without a null check assumes
 * the key exists in the inflated XML; a missing key throws NullPointerException as soon as the
 * result is used.
 */
public final class fragment_settings
        extends PreferenceFragment
{
    private final int firstMode;
    private final int secondMode;
    private final int thirdMode;
    private final int fourthMode;
    private final int fifthMode;
    private final int sixthMode;
    /**
     * Position of list.deviceIdA among the column 2 values, set in populatePreferences. A value of
     * -1 means not found, and updateShortcutSlots then shows the cancel icon while device A is
     * enabled.
     */
    private int selectedIndexTwo;
    /**
     * Same lookup for list.deviceIdB in column 3, read again by updateSecondShortcutSlots whenever
     * device B is toggled.
     */
    private int selectedIndexThree;
    /**
     * Position of PrefsStore.primaryInputMethod among the installed input method ids, or -1.
     * updateInputMethodState turns it into the tick or cancel icon of the first input method list.
     */
    private int inputMethodIndexA;
    /**
     * Same as above, for PrefsStore.secondaryInputMethod and the second input method list.
     */
    private int inputMethodIndexB;

    /**
     * The platform recreates fragments through this public no-argument constructor, so arguments
     * arrive only through setArguments in newInstance. The indices start at -1, so any update
     * method that runs before population treats every selection as missing.
     */
    public fragment_settings() {
        this.firstMode = 0;
        this.secondMode = 1;
        this.thirdMode = 2;
        this.fourthMode = 3;
        this.fifthMode = 4;
        this.sixthMode = 5;
        this.selectedIndexTwo = -1;
        this.selectedIndexThree = -1;
        this.inputMethodIndexA = -1;
        this.inputMethodIndexB = -1;
    }

    /**
     * Factory the host should use. Both onAttach overloads read the Bundle it attaches, and
     * getArguments() would be null for a fragment built with the bare constructor, which makes
     * onAttach throw.
     */
    public static fragment_settings newInstance(final String tabTitle) {
        final fragment_settings fragment = new fragment_settings();
        final Bundle args = new Bundle();
        // Section number 3 is what MainActivity.onSectionAttached receives on attach.
        args.putInt("section_number", 3);
        args.putString(ResBaseAPI.V("JK8RMpW"), tabTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called once, near the end of populatePreferences, with true only when the detected device
     * name was found and the list's secondary flag is set. Disabling swaps in the not-installed
     * summary, but enabling leaves whatever summary the XML or an earlier call gave. The checkbox
     * is checked exactly when PrefsStore.cursorImageUri fails DisplayUtils.isValidFile, the same
     * rule updateCursorSettings applies to its last checkbox.
     */
    private void updateXposedState(final boolean deviceNameValid) {
        final PreferenceScreen xposedPrefs = (PreferenceScreen) this.findPreference(ResBaseAPI.V("2T-TTCpmY5*hWh"));
        xposedPrefs.setEnabled(deviceNameValid);
        if (!deviceNameValid) {
            xposedPrefs.setSummary(R.string.settings_xposedModule_notInstalled);
        }
        ((CheckBoxPreference) this.findPreference(ResBaseAPI.V("nvUZra961Hy;4"))).setChecked(!DisplayUtils.isValidFile(PrefsStore.cursorImageUri));
    }

    /**
     * The gesture option needs three things at once: the caller's flag, PrefsStore.deviceAEnabled
     * and PrefsStore.deviceBEnabled. Example: with deviceAEnabled true and deviceBEnabled false it
     * is disabled whatever the flag is. The two slot update methods pass their own device flag and
     * populatePreferences passes true, so after population the result is deviceAEnabled &&
     * deviceBEnabled.
     */
    private void updateGestureOptions(final boolean deviceNameValid) {
        final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("WVe1ZcqHda9Z1"));
        // The null check lets the XML leave this row out without breaking the slot updates that
        // call here.
        if (checkBoxPreference != null) {
            checkBoxPreference.setEnabled(deviceNameValid && PrefsStore.deviceAEnabled && PrefsStore.deviceBEnabled);
        }
    }

    /**
     * Switches the cursor rows between image mode (true) and drawn-cursor mode (false). The image
     * scale, offset and alpha rows follow the flag, while the two checkboxes, the colour row and
     * the size row take its inverse. It is called from populatePreferences, from the cursor image
     * click listener and from onActivityResult, after an image is set, refused or cleared.
     */
    private void updateCursorSettings(final boolean deviceNameValid) {
        final EditTextPreference editTextPreference = (EditTextPreference) this.findPreference(ResBaseAPI.V("Fx!DujnRYcp0"));
        editTextPreference.setEnabled(deviceNameValid);
        if (!deviceNameValid) {
            // Without an image the scale row loses its thumbnail icon. In image mode the caller
            // sets the icon, not this method.
            editTextPreference.setIcon(null);
        }
        ((PreferenceCursorOffsetXY) this.findPreference(ResBaseAPI.V("yy*p4*w0-59Dd"))).setEnabled(deviceNameValid);
        ((EditTextPreference) this.findPreference(ResBaseAPI.V("Rps=Q1f-.Z7"))).setEnabled(deviceNameValid);
        // Both flags are forced off in memory before their checkboxes are updated, so the boxes
        // show false whichever mode is chosen. Nothing is saved here, so the stored values change
        // only at the next saveAll from any listener.
        PrefsStore.wasEnabled = false;
        final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("mx4J-WtlZ9NMk"));
        checkBoxPreference.setChecked(PrefsStore.wasEnabled);
        // The inverse of the flag, because these options apply only to the drawn cursor.
        checkBoxPreference.setEnabled(!deviceNameValid);
        PrefsStore.cursorExtraEnabled = false;
        final CheckBoxPreference checkBoxPreference2 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("5Q0d:3Pd.DPZo"));
        checkBoxPreference2.setChecked(PrefsStore.cursorExtraEnabled);
        checkBoxPreference2.setEnabled(!deviceNameValid);
        ((ColorDialogPreference) this.findPreference(ResBaseAPI.V("t12pIU9!kFrvfN"))).setEnabled(!deviceNameValid);
        ((EditTextPreference) this.findPreference(ResBaseAPI.V("HMcrQ)z#QwR:y"))).setEnabled(!deviceNameValid);
        // Checked exactly when no valid image path is stored, matching the checkbox that
        // updateXposedState sets.
        final CheckBoxPreference checkBoxPreference3 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("yVANj5Lbb-;7yo"));
        if (checkBoxPreference3 != null) {
            checkBoxPreference3.setChecked(!DisplayUtils.isValidFile(PrefsStore.cursorImageUri));
        }
    }

    /**
     * Despite its name, the argument is an on/off flag. populatePreferences and the auto-rotation
     * listener both pass !PrefsStore.screenshotAutoRotation, so the four per-angle rotation lists
     * can be edited only while auto rotation is off. Each lookup is null-checked, so any of them
     * may be absent from the XML.
     */
    private void updateRotationListsEnabled(final boolean selectedIndex) {
        final ListPreference listPreference = (ListPreference) this.findPreference(ResBaseAPI.V("9z%2X:O_eEVV"));
        if (listPreference != null) {
            listPreference.setEnabled(selectedIndex);
        }
        final ListPreference listPreference2 = (ListPreference) this.findPreference(ResBaseAPI.V("vyKk1ezsvN;w"));
        if (listPreference2 != null) {
            listPreference2.setEnabled(selectedIndex);
        }
        final ListPreference listPreference3 = (ListPreference) this.findPreference(ResBaseAPI.V(")uSw3pzm?)i:o"));
        if (listPreference3 != null) {
            listPreference3.setEnabled(selectedIndex);
        }
        final ListPreference listPreference4 = (ListPreference) this.findPreference(ResBaseAPI.V("MB*B#Wshbahe"));
        if (listPreference4 != null) {
            listPreference4.setEnabled(selectedIndex);
        }
    }

    /**
     * Copies two parallel lists into the entries and entry values of a list preference, pairing
     * them by index. Names [a, b] with values [x, y] give entries[0]=a with entryValues[0]=x, and
     * entries[1]=b with entryValues[1]=y. The loop walks the names, so the values list must be at
     * least as long or list2.get throws IndexOutOfBoundsException; extra values leave trailing
     * nulls in entryValues. A null preference makes the call a no-op.
     */
    private static void setListEntries(final ListPreference listPreference, final ArrayList<String> list, final ArrayList<String> list2) {
        if (listPreference != null) {
            final String[] entries = new String[list.size()];
            final String[] entryValues = new String[list2.size()];
            int n = 0;
            final Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                entries[n] = iterator.next();
                entryValues[n] = list2.get(n);
                ++n;
            }
            // The preference receives freshly allocated arrays, so clearing the source lists
            // afterwards, as populatePreferences does at its end, does not change the entries
            // shown.
            listPreference.setEntries(entries);
            listPreference.setEntryValues(entryValues);
        }
    }

    /** Shows the dialog in the activity's own window. */
    private void updateDrawingTypeDialog(final AlertDialog dialog) {
        // A null dialog, or a dialog that has no window, is skipped silently. Otherwise the icon
        // comes from the theme's alertDialogIcon attribute and is applied just before show.
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                dialog.setIconAttribute(android.R.attr.alertDialogIcon);
                dialog.show();
            }
        }
    }

    /**
     * Turns on or off, together, the rows that need a recognised device. populatePreferences
     * passes whether list.deviceName was found in column 1, and the device name listener passes
     * true after a successful save. The status list shows the tick icon when enabled and the
     * cancel icon otherwise, and every other lookup here is null-checked so any of those rows may
     * be missing.
     */
    private void updateAvailability(final boolean enabled, final ParcelableDeviceList list) {
        ((ListPreference) this.findPreference(ResBaseAPI.V("vod_!?VdeiiUMD5")))
                .setIcon(enabled ? R.drawable.ic_tic_settings : R.drawable.ic_cancel_settings);
        // Restriction flag of the device list, where a null list counts as unrestricted. Four of
        // the rows below also require it to be false.
        boolean b = false;
        if (list != null && list.restricted) {
            b = true;
        }
        else {
            b = false;
        }
        final PreferenceScreen preferenceScreen = (PreferenceScreen) this.findPreference(ResBaseAPI.V("e:kRD)puVJw?X"));
        if (preferenceScreen != null) {
            preferenceScreen.setEnabled(enabled);
        }
        final PreferenceScreen preferenceScreen2 = (PreferenceScreen) this.findPreference(ResBaseAPI.V("4Cs=Egc%DD)tzx"));
        if (preferenceScreen2 != null) {
            preferenceScreen2.setEnabled(enabled);
        }
        final PreferenceScreen preferenceScreen3 = (PreferenceScreen) this.findPreference(ResBaseAPI.V("YqB-531,YL6I4"));
        if (preferenceScreen3 != null) {
            preferenceScreen3.setEnabled(enabled);
        }
        final PreferenceScreen preferenceScreen4 = (PreferenceScreen) this.findPreference(ResBaseAPI.V("JLBkMGMM;Psi=k"));
        if (preferenceScreen4 != null) {
            preferenceScreen4.setEnabled(enabled);
        }
        final PreferenceScreen preferenceScreen5 = (PreferenceScreen) this.findPreference(ResBaseAPI.V("C1oJug=9YsUcY"));
        if (preferenceScreen5 != null) {
            preferenceScreen5.setEnabled(enabled);
        }
        final PreferenceScreen preferenceScreen6 = (PreferenceScreen) this.findPreference(ResBaseAPI.V("7xKjSKiX%?Dza"));
        if (preferenceScreen6 != null) {
            preferenceScreen6.setEnabled(enabled);
        }
        final PreferenceScreen preferenceScreen7 = (PreferenceScreen) this.findPreference(ResBaseAPI.V("veXQdLVaPz3)7"));
        if (preferenceScreen7 != null) {
            // For this row and the next three, the flag is combined with the restriction:
            // enabled=true together with a restricted list still gives disabled.
            preferenceScreen7.setEnabled(enabled && !b);
        }
        final PreferenceScreen preferenceScreen8 = (PreferenceScreen) this.findPreference(ResBaseAPI.V("FsfyKEDfDIK%g"));
        if (preferenceScreen8 != null) {
            preferenceScreen8.setEnabled(enabled && !b);
        }
        final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("Mw6q=_QGq204L"));
        if (checkBoxPreference != null) {
            checkBoxPreference.setEnabled(enabled && !b);
        }
        final CheckBoxPreference checkBoxPreference2 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("YjA9ivGeucZpH"));
        if (checkBoxPreference2 != null) {
            checkBoxPreference2.setEnabled(enabled && !b);
        }
        final PreferenceScreen preferenceScreen9 = (PreferenceScreen) this.findPreference(ResBaseAPI.V("n?NplU#H?o8t#"));
        if (preferenceScreen9 != null) {
            preferenceScreen9.setEnabled(enabled);
        }
        final PreferenceScreen preferenceScreen10 = (PreferenceScreen) this.findPreference(ResBaseAPI.V("s0GjZth1oI2JA"));
        if (preferenceScreen10 != null) {
            preferenceScreen10.setEnabled(enabled);
        }
    }

    /**
     * Starts a system picker for one MIME type; the result goes to the activity's onActivityResult
     * with request code 1. From API 19 it first tries ACTION_OPEN_DOCUMENT with the openable
     * category. If starting that throws, for example ActivityNotFoundException when nothing
     * handles it, the exception is swallowed and ACTION_GET_CONTENT is tried instead. The method
     * returns true on both paths, and an exception from the fallback start is not caught, so it
     * reaches the caller.
     */
    @TargetApi(19)
    public static boolean openFileChooser(final Activity activity, final String type) {
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                final Intent openFileIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                openFileIntent.setType(type);
                openFileIntent.addCategory("android.intent.category.OPENABLE");
                activity.startActivityForResult(openFileIntent, 1);
                return true;
            }
            catch (Exception ex) {}
        }
        final Intent openFileIntent2 = new Intent("android.intent.action.GET_CONTENT");
        openFileIntent2.setType(type);
        openFileIntent2.addCategory("android.intent.category.OPENABLE");
        activity.startActivityForResult(openFileIntent2, 1);
        return true;
    }

    /**
     * Fragment variant used by this screen: the caller picks the request code, and the result
     * comes back to this fragment's onActivityResult. Callers derive the code from the API level
     * before calling (3 or 2 for the cursor image, 5 or 4 for the quick menu background), not from
     * which intent was actually started. onActivityResult therefore treats each pair the same.
     */
    @TargetApi(19)
    public static boolean openFileChooser(final Fragment fragment, final int n, final String type) {
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                final Intent openFileIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                openFileIntent.setType(type);
                openFileIntent.addCategory("android.intent.category.OPENABLE");
                // Returning from inside the try means the fallback below runs only when this start
                // throws or when the API level is below 19.
                fragment.startActivityForResult(openFileIntent, n);
                return true;
            }
            catch (Exception ex) {}
        }
        final Intent openFileIntent2 = new Intent("android.intent.action.GET_CONTENT");
        openFileIntent2.setType(type);
        openFileIntent2.addCategory("android.intent.category.OPENABLE");
        fragment.startActivityForResult(openFileIntent2, n);
        return true;
    }

    /**
     * Builds, but does not show, a non-cancelable advice dialog whose message is formatted with
     * the app name. Both buttons only dismiss it, so the user's answer has no effect beyond
     * closing it. updateDrawingTypeDialog shows it after a new drawing type has been saved.
     */
    private AlertDialog buildResetDialog() {
        return new AlertDialog.Builder(this.getActivity()).setTitle(R.string.general_resetAdviceTitle)
                .setMessage(this.getString(R.string.general_resetAdvice, this.getString(R.string.app_name)))
                .setCancelable(false)
                .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        dialogInterface.dismiss();
                    }
                }).create();
    }

    /**
     * Refreshes the device A shortcut list and its dependent rows. b is PrefsStore.deviceAEnabled
     * and n is the number of device A entries. The list is editable only when the device is on,
     * offers more than one entry and AppConfig.advancedFeaturesEnabled is set; for example, b=true
     * with n=1 disables it even with advanced features on. populatePreferences passes the column 2
     * size, and the device A listener later passes the entry count of the device A list
     * preference.
     */
    private void updateShortcutSlots(final boolean b, final int n) {
        final ListPreference listPreference = (ListPreference) this.findPreference(ResBaseAPI.V("YaCy1ec?k;Tuy"));
        listPreference.setEnabled(b && n > 1 && AppConfig.advancedFeaturesEnabled);
        // With the device off the icon is removed entirely. With the device on, the tick or cancel
        // icon shows whether deviceIdA was found during population.
        if (!b) {
            listPreference.setIcon(null);
        }
        else {
            listPreference.setIcon(this.selectedIndexTwo >= 0 ? R.drawable.ic_tic_settings : R.drawable.ic_cancel_settings);
        }
        ((CheckBoxPreference) this.findPreference(ResBaseAPI.V("qVh2ZL9_!#J%b"))).setEnabled(b);
        // Gesture options depend on deviceAEnabled, so they are recomputed whenever this slot
        // state changes.
        this.updateGestureOptions(b);
    }

    /**
     * Device B counterpart of updateShortcutSlots, with selectedIndexThree driving the icon. The
     * checkbox here also needs PrefsStore.deviceBEnabled and, unlike the list, is null-checked.
     */
    private void updateSecondShortcutSlots(final boolean b, final int n) {
        final ListPreference listPreference = (ListPreference) this.findPreference(ResBaseAPI.V("H#*c9kX!aC#:0"));
        listPreference.setEnabled(b && n > 1 && AppConfig.advancedFeaturesEnabled);
        if (!b) {
            listPreference.setIcon(null);
        }
        else {
            listPreference.setIcon(this.selectedIndexThree >= 0 ? R.drawable.ic_tic_settings : R.drawable.ic_cancel_settings);
        }
        final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("pE6Tr2aAkjxL"));
        if (checkBoxPreference != null) {
            checkBoxPreference.setEnabled(b && PrefsStore.deviceBEnabled);
        }
        this.updateGestureOptions(b);
    }

    /**
     * Syncs both input method lists with PrefsStore.imeSwitchEnabled. Icons are refreshed only
     * while the switch is on, so turning it off leaves the last icon in place and only disables
     * the rows. It is called after populatePreferences indexes the installed input methods and
     * from the switch listener. Both lists must exist, since neither lookup is null-checked.
     */
    private void updateInputMethodState() {
        final ListPreference listPreference = (ListPreference) this.findPreference(ResBaseAPI.V("4dOQn=??C5.o("));
        final ListPreference listPreference2 = (ListPreference) this.findPreference(ResBaseAPI.V("CaB:TywQr-NrDt"));
        if (PrefsStore.imeSwitchEnabled) {
            if (this.inputMethodIndexA >= 0) {
                listPreference.setIcon(R.drawable.ic_tic_settings);
            }
            else {
                listPreference.setIcon(R.drawable.ic_cancel_settings);
            }
        }
        listPreference.setEnabled(PrefsStore.imeSwitchEnabled);
        if (PrefsStore.imeSwitchEnabled) {
            if (this.inputMethodIndexB >= 0) {
                listPreference2.setIcon(R.drawable.ic_tic_settings);
            }
            else {
                listPreference2.setIcon(R.drawable.ic_cancel_settings);
            }
        }
        listPreference2.setEnabled(PrefsStore.imeSwitchEnabled);
    }

    /**
     * Enables one set of quick menu rows for popup mode 0 and the complementary set for every
     * other mode. n is the mode index, and b is passed on to
     * PreferenceShortcutsGraphical.setQuickMenuEnabled. Example: n=1 enables the three rows tied
     * to !b2, one of them the checkbox that populatePreferences binds to PrefsStore.useDefaults,
     * and disables the rest. populatePreferences calls it with PrefsStore.modeIndex and true; the
     * mode listener calls it with the new index and false.
     */
    private void updateBackgroundOptions(final int n, final boolean b) {
        final boolean b2 = n == 0;
        ((CheckBoxPreference) this.findPreference(ResBaseAPI.V("_bd5ojOS;PeZ#"))).setEnabled(b2);
        ((EditTextPreference) this.findPreference(ResBaseAPI.V("jyX=v;BpAgWT("))).setEnabled(!b2);
        ((EditTextPreference) this.findPreference(ResBaseAPI.V("iISR!D-6nu-XRa"))).setEnabled(b2);
        ((EditTextPreference) this.findPreference(ResBaseAPI.V("p1jUZke,OMLJ"))).setEnabled(b2);
        ((EditTextPreference) this.findPreference(ResBaseAPI.V("Bgi.j_?vqk"))).setEnabled(!b2);
        ((CheckBoxPreference) this.findPreference(ResBaseAPI.V("gepQAR-NXUpEo"))).setEnabled(!b2);
        ((CheckBoxPreference) this.findPreference(ResBaseAPI.V("ox40HZJNRxDo"))).setEnabled(b2);
        final Preference preference = this.findPreference(ResBaseAPI.V("QqdtRdJBgaBU(5"));
        // PrefsStore.appPackage holds the background image path that onActivityResult stores for
        // request codes 4 and 5. While that path fails isValidFile, the row explains what picking
        // does, with a different text for mode 0 than for the other modes. Once a path is set, the
        // row offers removal, matching the click listener that clears it.
        if (!DisplayUtils.isValidFile(PrefsStore.appPackage)) {
            preference.setSummary(this.getString(b2 ? R.string.settings_quickMenuBackgroundImageDescription
                    : R.string.settings_quickMenuBackgroundImageBlurredDescription));
        }
        else {
            preference.setSummary(R.string.settings_quickMenuBackgroundImageRemove);
        }
        ((CheckBoxPreference) this.findPreference(ResBaseAPI.V(";p(N)=qr1,0(="))).setEnabled(b2);
        ((PreferenceShortcutsGraphical) this.findPreference(ResBaseAPI.V(".IL%KvL3,M?uU0"))).setQuickMenuEnabled(b2, b);
    }

    /**
     * Refreshes one group of shortcut rows, chosen by n. 2 and 3 reload the two keep-screen-on app
     * lists, 4 redraws the row of PrefsStore.selectedShortcut, and 0 and 1 rebuild the quick menu
     * and quick shortcut slot rows. Any other n still passes the shortcutCount normalisation in
     * the default branch before returning, so n=7 with a stored count of 7 rewrites the count to
     * 6. A non-null list also applies its restriction to the rows it touches.
     */
    public final void refreshShortcuts(final int n, final ParcelableDeviceList list) {
        int intValue = 0;
        switch (n) {
            case 2: {
                final PreferencePowerManagementKeepScreenONByApp preferencePowerManagementKeepScreenONByApp = (PreferencePowerManagementKeepScreenONByApp) this.findPreference(ResBaseAPI.V("F_lE(!qHQK8dD"));
                if (preferencePowerManagementKeepScreenONByApp != null) {
                    // The second argument repeats the case number; case 3 passes 3 together with
                    // the secondary app list.
                    preferencePowerManagementKeepScreenONByApp.initAppList(backgroundSpenPoller.primaryApps, 2);
                    preferencePowerManagementKeepScreenONByApp.refreshAppList();
                    // A null list leaves the enabled state untouched instead of unlocking the row.
                    if (list != null) {
                        preferencePowerManagementKeepScreenONByApp.setEnabled(!list.restricted);
                    }
                }
                return;
            }
            case 3: {
                final PreferencePowerManagementKeepScreenONByApp preferencePowerManagementKeepScreenONByApp2 = (PreferencePowerManagementKeepScreenONByApp) this.findPreference(ResBaseAPI.V("WFZ,a41*?NggZ"));
                if (preferencePowerManagementKeepScreenONByApp2 != null) {
                    preferencePowerManagementKeepScreenONByApp2.initAppList(backgroundSpenPoller.secondaryApps, 3);
                    preferencePowerManagementKeepScreenONByApp2.refreshAppList();
                    if (list != null) {
                        preferencePowerManagementKeepScreenONByApp2.setEnabled(!list.restricted);
                    }
                }
                return;
            }
            case 4: {
                // Nothing happens when no shortcut is selected: the row keeps its previous
                // summary, icon and listener.
                if (PrefsStore.selectedShortcut != null) {
                    // Choosing a shortcut and opening the popup on stylus removal exclude each
                    // other. The flag is therefore cleared and saved here, and the matching
                    // checkbox below is unchecked.
                    PrefsStore.openPopupOnSpenRemoved = false;
                    PrefsStore.saveAll(this.getActivity(), true);
                    final Preference preference = this.findPreference(ResBaseAPI.V("I,shU2.K7yHN0"));
                    if (preference != null) {
                        String mName;
                        // Falls back to the unassigned label when the shortcut has an empty name.
                        if (PrefsStore.selectedShortcut != null && !PrefsStore.selectedShortcut.mName.isEmpty()) {
                            mName = PrefsStore.selectedShortcut.mName;
                        }
                        else {
                            mName = this.getActivity().getString(R.string.general_unassigned);
                        }
                        preference.setSummary(mName);
                        Drawable drawable = this.getActivity().getResources().getDrawable(R.drawable.ic_add_application);
                        if (PrefsStore.selectedShortcut != null && !PrefsStore.selectedShortcut.target.isEmpty()) {
                            // The icon source depends on the form of the target. An all-digit
                            // target such as "12" gets its icon through DisplayUtils.getToolIcon.
                            // A target that contains the marker string is loaded with
                            // DisplayUtils.loadIcon, and any other target uses the icon stored on
                            // the shortcut. An empty target keeps the default add-application
                            // icon, and a digit string beyond the int range makes Integer.valueOf
                            // throw NumberFormatException.
                            if (TextUtils.isDigitsOnly(PrefsStore.selectedShortcut.target)) {
                                drawable = DisplayUtils.resizeIconDrawable(this.getActivity(), this.getActivity().getResources()
                                        .getDrawable(DisplayUtils.getToolIcon(Integer.valueOf(PrefsStore.selectedShortcut.target).intValue())));
                            }
                            else if (PrefsStore.selectedShortcut.target.contains(ResBaseAPI.V("xg3Wi!3"))) {
                                drawable = DisplayUtils.loadIcon(this.getActivity(), PrefsStore.selectedShortcut.target);
                            }
                            else {
                                drawable = DisplayUtils.resizeIconDrawable(this.getActivity(), PrefsStore.selectedShortcut.icon);
                            }
                        }
                        // If any helper returns null, the icon falls back to the add-application
                        // icon.
                        preference.setIcon(drawable == null
                                ? this.getActivity().getResources().getDrawable(R.drawable.ic_add_application) : drawable);
                        String target;
                        if (PrefsStore.selectedShortcut != null) {
                            target = PrefsStore.selectedShortcut.target;
                        }
                        else {
                            target = "";
                        }
                        // A new listener is built each time so that it captures the current
                        // target. Id 0 and type 4 go through unchanged to AppList.AppChooser, and
                        // an empty target makes the chooser's third argument false.
                        preference.setOnPreferenceClickListener(new ShortcutClickListener(0, target, 4, false, false));
                        if (list != null) {
                            preference.setEnabled(!list.restricted);
                        }
                    }
                    final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("knm1hQ_YZ88wI"));
                    if (checkBoxPreference != null) {
                        checkBoxPreference.setChecked(false);
                        if (list != null) {
                            checkBoxPreference.setEnabled(!list.restricted);
                        }
                    }
                }
                return;
            }
            default: {
                // Only the counts 4, 5 and 8 are kept. Any other stored count, for example 7 or 0,
                // becomes 6 and is written back to PrefsStore in memory, without a save.
                switch (PrefsStore.shortcutCount) {
                    case 4: {
                        intValue = 4;
                        break;
                    }
                    case 5: {
                        intValue = 5;
                        break;
                    }
                    case 8: {
                        intValue = 8;
                        break;
                    }
                    default: {
                        intValue = 6;
                        PrefsStore.shortcutCount = intValue;
                        break;
                    }
                }
                ArrayList<AppList.MenuItem2> list2;
                String s;
                boolean b;
                // n=1 binds the quick shortcuts. intValue becomes their list size, so every row
                // found stays enabled, and both chooser flags are false. n=0 binds
                // AppList.menuItems with the normalised count as the limit and passes true for
                // both flags. In both cases the group number itself becomes the chooser type.
                if (n == 1) {
                    list2 = backgroundSpenPoller.quickShortcuts;
                    intValue = backgroundSpenPoller.quickShortcuts.size();
                    s = ResBaseAPI.V("bKW=ncPiLjpUv");
                    b = false;
                }
                else {
                    if (n != 0) {
                        return;
                    }
                    list2 = AppList.menuItems;
                    s = ResBaseAPI.V("pJ?;oWbFORvp;");
                    b = true;
                }
                // n2 counts only rows whose preference exists, in list order. Example: a count of
                // 4 with six items, all present, enables items 1 to 4 and disables items 5 and 6.
                // The disabled rows also lose their click listener.
                int n2 = 1;
                for (final AppList.MenuItem2 menuItem2 : list2) {
                    // The key is the group prefix followed by the action code; the int cast makes
                    // the code append as a decimal number.
                    final Preference preference2 = this.findPreference(s + (int) menuItem2.actionCode);
                    if (preference2 != null) {
                        // Clears any change listener left on the row, since slot rows react only
                        // to clicks.
                        preference2.setOnPreferenceChangeListener(null);
                        preference2.setTitle(menuItem2.mName);
                        preference2.setIcon(menuItem2.icon);
                        // The summary shows the shortcut label followed by " #" and the action
                        // code; code 3, for example, ends in "#3".
                        preference2.setSummary(this.getString(R.string.settings_shortcut) + " #" + (int) menuItem2.actionCode);
                        if (n2 <= intValue) {
                            preference2.setEnabled(true);
                            preference2.setOnPreferenceClickListener(new ShortcutClickListener(menuItem2.actionCode, menuItem2.target, n, b, b));
                        }
                        else {
                            preference2.setEnabled(false);
                            preference2.setOnPreferenceClickListener(null);
                        }
                        ++n2;
                    }
                }
                return;
            }
        }
    }

    /**
     * Copies every stored setting into its row and attaches the listeners that write changes back.
     * A null list returns at once, and a list without labels gets only the touchscreen info title;
     * everything else needs at least one label. Most lookups are not null-checked, so the inflated
     * XML must contain every key used here. The method ends by filling the icon pack row,
     * refreshing shortcut groups 0, 1, 2 and 4, and clearing the temporary entry groups.
     */
    @TargetApi(21)
    public final void populatePreferences(final Context context, final ParcelableDeviceList list) {
        if (list == null) {
            return;
        }
        // Text pieces reused in summaries. value goes between the current value label and the
        // value, value2 follows the numbers shown multiplied by 100, and value3 follows the
        // timeout, delay and interval values.
        final String value = ResBaseAPI.V("ujw%Hu4F");
        final String value2 = ResBaseAPI.V("hWpB9:RezvpG");
        final String value3 = ResBaseAPI.V("vL?d028Q91");
        final PreferenceText text = (PreferenceText) this.findPreference(ResBaseAPI.V(";Yu0TFOVslYNVp"));
        if (text != null) {
            text.setTitle(context.getString(R.string.settings_touchscreenControlInfo,
                    context.getString(R.string.popupCommander_quickMenu)));
        }
        // The same condition as ParcelableDeviceList.isValid.
        if (list.labels != null && list.labels.length > 0) {
            final CheckBoxPreference preference = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("U4NDUJop9rjxhX"));
            preference.setChecked(PrefsStore.touchscreenControlAvailable);
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // CheckBoxPreference delivers its new state as a Boolean, so this cast holds
                    // for every checkbox listener in this method.
                    PrefsStore.touchscreenControlAvailable = (Boolean) o;
                    // The platform keeps a change only when the listener returns true. A save for
                    // which saveAll returns false therefore leaves the box unchanged on screen,
                    // and every listener below that returns saveAll's result follows the same
                    // rule.
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            // Five columns, indexed by list.ids. Column 1 feeds the device name list, column 2 the
            // device A list and column 3 the device B list. Each ids[i] must be 0 to 4, and values
            // and ids must be at least as long as labels, or the loop throws
            // IndexOutOfBoundsException.
            final EntryGroups list2 = new EntryGroups(5);
            for (int i = 0; i < list.labels.length; ++i) {
                // String.valueOf turns a null element into "null", so the check below skips null
                // labels as well as empty ones; a null value element is kept as the text "null".
                final String label = String.valueOf(list.labels[i]);
                final String entryValue = String.valueOf(list.values[i]);
                final int id = list.ids[i];
                if (!label.isEmpty() && !label.equals("null")) {
                    list2.addEntry(id, label, entryValue);
                }
            }
            // Summaries are built only for selections that were found. An empty string leaves the
            // XML summary in place.
            String currentValue2 = "";
            String currentValue = "";
            String currentValue3 = "";
            final ListPreference preference1 = (ListPreference) this.findPreference(ResBaseAPI.V("D0Dzw73JVOZkY"));
            final EntryColumn column = list2.entryColumns.get(1);
            setListEntries(preference1, column.names, column.values);
            // Looks up the detected device name among the column 1 values. The result is -1 when
            // the name is not there, and updateAvailability then disables the dependent rows.
            final int indexOfValue = list2.indexOfValue(1, list.deviceName);
            if (indexOfValue >= 0) {
                // Clearing the value first makes setValueIndex assign a value that differs from
                // the current one. The platform then stores it and refreshes the row even when the
                // same entry was already selected.
                preference1.setValue("");
                preference1.setValueIndex(indexOfValue);
                currentValue = this.getString(R.string.settings_alreadySelected) + value + column.names.get(indexOfValue);
            }
            this.updateAvailability(indexOfValue >= 0, list);
            if (!currentValue.isEmpty()) {
                preference1.setSummary(currentValue);
            }
            // Shown read-only: the row displays the detected device but cannot be opened.
            preference1.setEnabled(false);
            preference1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // The chained assignment stores the pick in PrefsStore and also keeps it for
                    // the summary.
                    final String deviceName = PrefsStore.spenDeviceName = (String) o;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value + deviceName);
                        // A saved pick counts as a recognised device, so the dependent rows are
                        // enabled.
                        fragment_settings.this.updateAvailability(true, list);
                        return true;
                    }
                    return false;
                }
            });
            final CheckBoxPreference preference2 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("ruQtZ2S5IB%VV"));
            preference2.setChecked(PrefsStore.spenPollingEnabled);
            // Polling can be toggled only once the detected device name has been found.
            preference2.setEnabled(indexOfValue >= 0);
            preference2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final boolean enabled = PrefsStore.spenPollingEnabled = (Boolean) o;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        final Intent intent = new Intent(fragment_settings.this.getActivity(), backgroundSpenPoller.class);
                        StringBuilder builder;
                        String action;
                        // The service action is the package name followed by the suffix that
                        // ResBaseAPI.V returns for one of two constants, chosen by the new state.
                        // The service can tell the two states apart only through this action.
                        if (enabled) {
                            builder = new StringBuilder();
                            builder.append(fragment_settings.this.getActivity().getPackageName());
                            action = "CL0Wkf81LRs";
                        }
                        else {
                            builder = new StringBuilder();
                            builder.append(fragment_settings.this.getActivity().getPackageName());
                            action = "V9g2f:!8_!";
                        }
                        intent.setAction(builder.append(ResBaseAPI.V(action)).toString());
                        fragment_settings.this.getActivity().startService(intent);
                        return true;
                    }
                    return false;
                }
            });
            final CheckBoxPreference preference3 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("G9WOvg;ofIx)_"));
            // Rows tied to list.isRestricted are locked on restricted devices; the option right
            // after this one is not.
            preference3.setEnabled(!list.isRestricted());
            preference3.setChecked(PrefsStore.firstSpenOption);
            preference3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.firstSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            // From here up to the alarm row, each checkbox mirrors one PrefsStore flag and only
            // saves on change; no service is notified. Of these options, only the third and fourth
            // are locked by restriction.
            final CheckBoxPreference preference4 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("XuQA)PFdSMNPd"));
            preference4.setChecked(PrefsStore.secondSpenOption);
            preference4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.secondSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference5 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("bBJ-8?8,UKby5f"));
            preference5.setEnabled(!list.isRestricted());
            preference5.setChecked(PrefsStore.thirdSpenOption);
            preference5.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.thirdSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference6 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("5I;p6H1AuBVs)"));
            preference6.setEnabled(!list.isRestricted());
            preference6.setChecked(PrefsStore.fourthSpenOption);
            preference6.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.fourthSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            // The fifth to seventeenth options all follow this save-only pattern, with no
            // restriction check.
            final CheckBoxPreference preference7 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("0Q4U5;gxG5GpV"));
            preference7.setChecked(PrefsStore.fifthSpenOption);
            preference7.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.fifthSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference8 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("hk5Ow3eleOGBXA"));
            preference8.setChecked(PrefsStore.sixthSpenOption);
            preference8.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.sixthSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference9 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V(":VONruouvihqt"));
            preference9.setChecked(PrefsStore.seventhSpenOption);
            preference9.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.seventhSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference10 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("PJ4(6wCFf9GX"));
            preference10.setChecked(PrefsStore.eighthSpenOption);
            preference10.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.eighthSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference11 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("upIOS#(oHVS3m%"));
            preference11.setChecked(PrefsStore.ninthSpenOption);
            preference11.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.ninthSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference12 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V(";JrsRMe2y0F1"));
            preference12.setChecked(PrefsStore.tenthSpenOption);
            preference12.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.tenthSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference13 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("v:mnigb#3G;!h"));
            preference13.setChecked(PrefsStore.eleventhSpenOption);
            preference13.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.eleventhSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference14 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("Uww38##G?vlSm"));
            preference14.setChecked(PrefsStore.twelfthSpenOption);
            preference14.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.twelfthSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference15 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("ovB2CE,!utJ%OA"));
            preference15.setChecked(PrefsStore.thirteenthSpenOption);
            preference15.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.thirteenthSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference16 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("CQ#j:eqJEXNG)"));
            preference16.setChecked(PrefsStore.fourteenthSpenOption);
            preference16.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.fourteenthSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference17 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("Bvs2gSWULeq-4"));
            preference17.setChecked(PrefsStore.fifteenthSpenOption);
            preference17.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.fifteenthSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference18 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("nAiBJorDMWLC"));
            preference18.setChecked(PrefsStore.sixteenthSpenOption);
            preference18.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.sixteenthSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference19 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("7exvApDvfxHdo"));
            preference19.setChecked(PrefsStore.seventeenthSpenOption);
            preference19.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.seventeenthSpenOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            // First alarm sound row, locked on restricted devices. Its summary names the stored
            // title only when a URI is stored; otherwise the XML summary stays.
            final Preference preference20 = this.findPreference(ResBaseAPI.V("77fU!4Anp,W"));
            preference20.setEnabled(!list.isRestricted());
            if (!PrefsStore.alarmSoundUri.isEmpty()) {
                preference20.setSummary(this.getString(R.string.settings_alreadySelected) + value + PrefsStore.alarmSoundTitle);
            }
            preference20.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(final Preference pref) {
                    // The current pick is read from the shared preferences key, falling back to
                    // PrefsStore.alarmSoundUri. An empty string means no preselected sound and is
                    // passed as a null existing URI.
                    final String string = PrefsStore.prefs.getString("alarma", PrefsStore.alarmSoundUri);
                    final Uri uri = !string.isEmpty() ? Uri.parse(string) : null;
                    final Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                    // Type 2 is RingtoneManager.TYPE_NOTIFICATION, so the picker lists
                    // notification sounds, and it also offers the silent and default entries.
                    intent.putExtra("android.intent.extra.ringtone.TYPE", 2);
                    intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", uri);
                    intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", true);
                    intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
                    // Request code 1 marks the first alarm, because onActivityResult passes
                    // requestCode == 1 as true to backgroundSpenPoller.setAlarmSound.
                    fragment_settings.this.startActivityForResult(intent, 1);
                    return true;
                }
            });
            final EditTextPreference preference21 = (EditTextPreference) this.findPreference(ResBaseAPI.V("CKsg_ubbD4D"));
            // Repeat count of the first alarm, locked on restricted devices like its sound row.
            preference21.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.alarmSoundRepeat));
            preference21.setText(String.valueOf(PrefsStore.alarmSoundRepeat));
            preference21.setEnabled(!list.isRestricted());
            // Input type 2 is the plain number class, so the keyboard allows digits only, with no
            // sign or decimal point.
            preference21.getEditText().setInputType(2);
            preference21.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Integer.valueOf throws NumberFormatException on empty text. Otherwise the
                    // count is clamped to 1..10: 0 becomes 1, 15 becomes 10 and 4 stays 4.
                    int intValue = Integer.valueOf((String) o);
                    if (intValue <= 0) {
                        intValue = 1;
                    }
                    else if (intValue > 10) {
                        intValue = 10;
                    }
                    PrefsStore.alarmSoundRepeat = intValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue));
                        return true;
                    }
                    return false;
                }
            });
            // Second alarm sound row. It uses request code 0, so onActivityResult passes false to
            // setAlarmSound for it.
            final Preference preference22 = this.findPreference(ResBaseAPI.V("bHweZ1XOP1jy4"));
            preference22.setEnabled(!list.isRestricted());
            if (!PrefsStore.secondAlarmSoundUri.isEmpty()) {
                preference22.setSummary(this.getString(R.string.settings_alreadySelected) + value + PrefsStore.secondAlarmSoundTitle);
            }
            preference22.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(final Preference pref) {
                    final String string = PrefsStore.prefs.getString("alarma", PrefsStore.secondAlarmSoundUri);
                    final Uri uri = !string.isEmpty() ? Uri.parse(string) : null;
                    final Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                    intent.putExtra("android.intent.extra.ringtone.TYPE", 2);
                    intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", uri);
                    intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", true);
                    intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
                    fragment_settings.this.startActivityForResult(intent, 0);
                    return true;
                }
            });
            final EditTextPreference preference23 = (EditTextPreference) this.findPreference(ResBaseAPI.V("g2k2hx%ypoxcF"));
            preference23.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.secondAlarmSoundRepeat));
            preference23.setText(String.valueOf(PrefsStore.secondAlarmSoundRepeat));
            preference23.setEnabled(!list.isRestricted());
            preference23.getEditText().setInputType(2);
            preference23.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // The same 1..10 clamp as the first alarm's repeat count.
                    int intValue = Integer.valueOf((String) o);
                    if (intValue <= 0) {
                        intValue = 1;
                    }
                    else if (intValue > 10) {
                        intValue = 10;
                    }
                    PrefsStore.secondAlarmSoundRepeat = intValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue));
                        return true;
                    }
                    return false;
                }
            });
            // Column 2 holds the device A entries, built from the labels whose id is 2.
            final EntryColumn column2 = list2.entryColumns.get(2);
            final CheckBoxPreference preference24 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("vXbu#AASufVWY"));
            preference24.setChecked(PrefsStore.deviceAEnabled);
            // The initial slot state uses the column size. The listener later uses the entry count
            // of the device A list, which holds the same names once setListEntries below has run.
            this.updateShortcutSlots(PrefsStore.deviceAEnabled, column2.names.size());
            preference24.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final boolean enabled = PrefsStore.deviceAEnabled = (Boolean) o;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        final Intent intent = new Intent(fragment_settings.this.getActivity(), backgroundSpenPoller.class);
                        // Every successful save of the device A switch also sends the service its
                        // action, whichever way the box was set.
                        intent.setAction(fragment_settings.this.getActivity().getPackageName()
                                + ResBaseAPI.V("BNOYfm!be6"));
                        fragment_settings.this.getActivity().startService(intent);
                        final ListPreference listPreference = (ListPreference) fragment_settings.this.findPreference(ResBaseAPI.V("6JivzDASUfkAT"));
                        // Entries are non-null here because setListEntries fills them during
                        // population, before any click can reach this listener.
                        fragment_settings.this.updateShortcutSlots(enabled, listPreference.getEntries().length);
                        return true;
                    }
                    return false;
                }
            });
            final ListPreference preference25 = (ListPreference) this.findPreference(ResBaseAPI.V("6JivzDASUfkAT"));
            setListEntries(preference25, column2.names, column2.values);
            // Kept in a field because updateShortcutSlots reads it again each time device A is
            // toggled.
            this.selectedIndexTwo = list2.indexOfValue(2, list.deviceIdA);
            if (this.selectedIndexTwo >= 0) {
                preference25.setValue("");
                preference25.setValueIndex(this.selectedIndexTwo);
                // The icon and summary are set only while device A is on. If no entry matches
                // while the device is on, the cancel icon shows that the stored id is not among
                // the entries.
                if (PrefsStore.deviceAEnabled) {
                    preference25.setIcon(R.drawable.ic_tic_settings);
                    currentValue2 = this.getString(R.string.settings_alreadySelected) + value + column2.names.get(this.selectedIndexTwo);
                }
            }
            else if (PrefsStore.deviceAEnabled) {
                preference25.setIcon(R.drawable.ic_cancel_settings);
            }
            if (!currentValue2.isEmpty()) {
                preference25.setSummary(currentValue2);
            }
            // Read-only, like the device name list.
            preference25.setEnabled(false);
            preference25.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Stores the picked entry value, not its label, in PrefsStore.deviceAName, and
                    // the summary shows that value.
                    final String deviceName = PrefsStore.deviceAName = (String) o;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + deviceName);
                        if (PrefsStore.deviceAEnabled) {
                            pref.setIcon(R.drawable.ic_tic_settings);
                        }
                        return true;
                    }
                    return false;
                }
            });
            final CheckBoxPreference preference26 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("yAzP8*VyiCCD"));
            preference26.setEnabled(!list.isRestricted());
            preference26.setChecked(PrefsStore.deviceAExtraOption);
            preference26.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.deviceAExtraOption = (Boolean) o;
                    // Any change also clears deviceAExtraOptionSet in memory before the save.
                    PrefsStore.deviceAExtraOptionSet = false;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            // Column 3 holds the device B entries, built from the labels whose id is 3.
            final EntryColumn column3 = list2.entryColumns.get(3);
            final CheckBoxPreference preference27 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("3Lmj!ud#dkziu"));
            preference27.setChecked(PrefsStore.deviceBEnabled);
            // Device B counterpart. Unlike device A, its switch listener sends no service action.
            this.updateSecondShortcutSlots(PrefsStore.deviceBEnabled, column3.names.size());
            preference27.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final boolean enabled = PrefsStore.deviceBEnabled = (Boolean) o;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        final ListPreference listPreference = (ListPreference) fragment_settings.this.findPreference(ResBaseAPI.V("4ncKcx)z74oT"));
                        fragment_settings.this.updateSecondShortcutSlots(enabled, listPreference.getEntries().length);
                        return true;
                    }
                    return false;
                }
            });
            final ListPreference preference28 = (ListPreference) this.findPreference(ResBaseAPI.V("4ncKcx)z74oT"));
            setListEntries(preference28, column3.names, column3.values);
            // Kept for updateSecondShortcutSlots, which reads it on every device B toggle.
            this.selectedIndexThree = list2.indexOfValue(3, list.deviceIdB);
            if (this.selectedIndexThree >= 0) {
                preference28.setValue("");
                preference28.setValueIndex(this.selectedIndexThree);
                if (PrefsStore.deviceBEnabled) {
                    preference28.setIcon(R.drawable.ic_tic_settings);
                    currentValue3 = this.getString(R.string.settings_alreadySelected) + value + column3.names.get(this.selectedIndexThree);
                }
            }
            else if (PrefsStore.deviceBEnabled) {
                preference28.setIcon(R.drawable.ic_cancel_settings);
            }
            if (!currentValue3.isEmpty()) {
                preference28.setSummary(currentValue3);
            }
            preference28.setEnabled(false);
            preference28.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // The summary shows the raw picked value.
                    PrefsStore.deviceBName = (String) o;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + o);
                        if (PrefsStore.deviceBEnabled) {
                            pref.setIcon(R.drawable.ic_tic_settings);
                        }
                        return true;
                    }
                    return false;
                }
            });
            final CheckBoxPreference preference29 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("W9UAMko=8R6toK"));
            preference29.setChecked(PrefsStore.combinedDevicesOption);
            // With true, the gesture option follows deviceAEnabled && deviceBEnabled, the same
            // result the two slot calls above already produced.
            this.updateGestureOptions(true);
            preference29.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.combinedDevicesOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference30 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V(",ZX4DC5DbMWTB"));
            preference30.setChecked(PrefsStore.devicesExtraOption);
            preference30.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.devicesExtraOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            // Stored as a factor and shown as a whole percent: 1.25 shows as 125, and the cast
            // truncates 0.999 to 99.
            final EditTextPreference preference31 = (EditTextPreference) this.findPreference(ResBaseAPI.V("V2FuYG35:%sfG"));
            preference31.setSummary(this.getString(R.string.settings_currentValue) + value
                    + String.valueOf((int) (PrefsStore.scaleFactor * 100.0F)) + value2);
            preference31.setText(String.valueOf((int) (PrefsStore.scaleFactor * 100.0F)));
            preference31.getEditText().setInputType(2);
            preference31.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // The typed percent is turned back into a factor and clamped to 0.2..3.0: 350
                    // gives 3.0, 10 gives 0.2 and 150 gives 1.5.
                    final int intValue = Integer.valueOf((String) o);
                    float f = intValue / 100.0F;
                    if (f > 3.0F) {
                        f = 3.0F;
                    }
                    else if (f < 0.2F) {
                        f = 0.2F;
                    }
                    PrefsStore.scaleFactor = f;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        // The quick menu is redrawn only for popup mode 1.
                        if (PrefsStore.modeIndex == 1) {
                            backgroundSpenPoller.refreshQuickMenu(false, true);
                        }
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue) + value2);
                        return true;
                    }
                    return false;
                }
            });
            final CheckBoxPreference preference32 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("B3Fw214#J8xnbP"));
            preference32.setChecked(PrefsStore.quickMenuFeedback);
            preference32.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.quickMenuFeedback = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            // Alpha uses the same percent form as the scale factor.
            final EditTextPreference preference33 = (EditTextPreference) this.findPreference(ResBaseAPI.V("QE0pc4v,#U4gb#9"));
            preference33.setSummary(this.getString(R.string.settings_currentValue) + value
                    + String.valueOf((int) (PrefsStore.alpha * 100.0F)) + value2);
            preference33.setText(String.valueOf((int) (PrefsStore.alpha * 100.0F)));
            preference33.getEditText().setInputType(2);
            preference33.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Clamped as a whole percent to 20..300 before dividing, so 10 is stored as
                    // 0.2 and 400 as 3.0.
                    int intValue = Integer.valueOf((String) o);
                    if (intValue > 300) {
                        intValue = 300;
                    }
                    else if (intValue < 20) {
                        intValue = 20;
                    }
                    PrefsStore.alpha = intValue / 100.0F;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        if (PrefsStore.modeIndex == 1) {
                            backgroundSpenPoller.refreshQuickMenu(false, true);
                        }
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue) + value2);
                        return true;
                    }
                    return false;
                }
            });
            // This row shows the complement of scaleX, so a stored 0.75 appears as 25.
            final EditTextPreference preference34 = (EditTextPreference) this.findPreference(ResBaseAPI.V("AauoKg9Jgbt3rW"));
            preference34.setSummary(this.getString(R.string.settings_currentValue) + value
                    + String.valueOf(100 - (int) (PrefsStore.scaleX * 100.0F)) + value2);
            preference34.setText(String.valueOf(100 - (int) (PrefsStore.scaleX * 100.0F)));
            preference34.getEditText().setInputType(2);
            preference34.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // The inverse of the display: 25 gives (100 - 25) / 100 = 0.75, and 120 gives
                    // -0.2, which is clamped to 0.0.
                    final int intValue = Integer.valueOf((String) o);
                    float f = (100 - intValue) / 100.0F;
                    if (f > 1.0F) {
                        f = 1.0F;
                    }
                    else if (f < 0.0F) {
                        f = 0.0F;
                    }
                    PrefsStore.scaleX = f;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue) + value2);
                        return true;
                    }
                    return false;
                }
            });
            // Offset shown and entered as a percent from 0 to 100.
            final EditTextPreference preference35 = (EditTextPreference) this.findPreference(ResBaseAPI.V("gdqTU16s8:kl"));
            preference35.setSummary(this.getString(R.string.settings_currentValue) + value
                    + String.valueOf((int) (PrefsStore.offsetX * 100.0F)) + value2);
            preference35.setText(String.valueOf((int) (PrefsStore.offsetX * 100.0F)));
            preference35.getEditText().setInputType(2);
            preference35.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final int intValue = Integer.valueOf((String) o);
                    // Example: 150 gives 1.5, which is clamped to 1.0, while 40 gives 0.4.
                    float f = intValue / 100.0F;
                    if (f > 1.0F) {
                        f = 1.0F;
                    }
                    else if (f < 0.0F) {
                        f = 0.0F;
                    }
                    PrefsStore.offsetX = f;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue) + value2);
                        return true;
                    }
                    return false;
                }
            });
            // Sample count, shown as a plain number with no suffix.
            final EditTextPreference preference36 = (EditTextPreference) this.findPreference(ResBaseAPI.V("vG)#)N*a)jz*"));
            preference36.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.sampleCount));
            preference36.setText(String.valueOf(PrefsStore.sampleCount));
            preference36.getEditText().setInputType(2);
            preference36.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    int intValue = Integer.valueOf((String) o);
                    // Clamped to 3..25: 1 becomes 3 and 40 becomes 25.
                    if (intValue < 3) {
                        intValue = 3;
                    }
                    else if (intValue > 25) {
                        intValue = 25;
                    }
                    PrefsStore.sampleCount = intValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        // The quick menu is rebuilt only while the stored background image path
                        // passes isValidFile.
                        if (DisplayUtils.isValidFile(PrefsStore.appPackage)) {
                            backgroundSpenPoller.refreshQuickMenu(false, true);
                        }
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue));
                        return true;
                    }
                    return false;
                }
            });
            // Bubble animation checkbox. The popup mode listener later forces this flag off when
            // mode 1 is chosen.
            final CheckBoxPreference preference37 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("xgBDrxc:bUnAP"));
            preference37.setChecked(PrefsStore.bubbleAnimations);
            preference37.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // The new state goes to the popup option setter, then the popup is reloaded.
                    // Both calls happen only after a successful save.
                    final boolean enabled = PrefsStore.bubbleAnimations = (Boolean) o;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        backgroundSpenPoller.updatePopupOption(0, enabled);
                        backgroundSpenPoller.reloadPopup(0, 0);
                        return true;
                    }
                    return false;
                }
            });
            final Preference preference38 = this.findPreference(ResBaseAPI.V("QqdtRdJBgaBU(5"));
            // The thumbnail comes from the stored file when it passes isValidFile and loads into a
            // drawable.
            if (DisplayUtils.isValidFile(PrefsStore.appPackage)) {
                final Drawable drawable = DisplayUtils.loadDrawableFromFile(this.getActivity(), PrefsStore.appPackage);
                if (drawable != null) {
                    preference38.setIcon(drawable);
                }
            }
            preference38.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(final Preference pref) {
                    // One row serves both actions: with no valid image a click opens the picker,
                    // and with one it removes it. Removal clears the path and saves with false as
                    // the second argument, unlike most listeners. It then restores the
                    // mode-dependent summary, resets and redraws the popup, and drops the
                    // thumbnail.
                    if (!DisplayUtils.isValidFile(PrefsStore.appPackage)) {
                        // Code 5 on API 19 and later, 4 below. The background image branch of
                        // onActivityResult handles both.
                        final int requestCode = Build.VERSION.SDK_INT >= 19 ? 5 : 4;
                        return openFileChooser(fragment_settings.this, requestCode, ResBaseAPI.V("fYt9bFZei"));
                    }
                    PrefsStore.appPackage = "";
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), false)) {
                        pref.setSummary(PrefsStore.modeIndex == 0 ? R.string.settings_quickMenuBackgroundImageDescription
                                : R.string.settings_quickMenuBackgroundImageBlurredDescription);
                        backgroundSpenPoller.resetPopup(0, PrefsStore.modeIndex, true);
                        backgroundSpenPoller.refreshQuickMenu(false, true);
                        pref.setIcon(null);
                        return true;
                    }
                    return false;
                }
            });
            final CheckBoxPreference preference39 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("LM1I--qRPc29YuJ"));
            preference39.setChecked(PrefsStore.quickMenuCloseOnAction);
            preference39.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.quickMenuCloseOnAction = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference40 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("gepQAR-NXUpEo"));
            // updateBackgroundOptions enables this same row only for popup modes other than 0.
            preference40.setChecked(PrefsStore.useDefaults);
            preference40.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.useDefaults = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final ColorDialogPreference preference41 = (ColorDialogPreference) this.findPreference(ResBaseAPI.V("KaWp)qKvty#Bec"));
            // The colour is set on the preference before the listener is attached. The
            // colour save result is not checked.
            preference41.setColor(PrefsStore.lastPage);
            preference41.setListener(new ColorDialogPreference.OnColorChangedListener() {
                @Override
                public final void onColorChanged(final int color) {
                    PrefsStore.lastPage = color;
                    PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference42 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("uDs6Uh7MBi-Er"));
            // Inverted: a checked box means the full chooser, so PrefsStore.compactAppChooser is
            // the opposite of the box.
            preference42.setChecked(!PrefsStore.compactAppChooser);
            preference42.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.compactAppChooser = !(Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            // Entries come from the shortcut count arrays, which are not built from the device
            // list.
            final ListPreference preference43 = (ListPreference) this.findPreference(ResBaseAPI.V("CSh1Ht2v-cyws"));
            preference43.setEntries(R.array.shortcutsCountNames);
            preference43.setEntryValues(R.array.shortcutsCount);
            // The selected entry comes from PrefsStore.shortcutIndex, while the summary shows
            // PrefsStore.shortcutCount.
            preference43.setValueIndex(PrefsStore.shortcutIndex);
            preference43.setSummary(this.getString(R.string.settings_currentValue) + value + PrefsStore.shortcutCount);
            preference43.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Both the save and reloadPopup(0, 500) must return true for the change to
                    // stick. If the save fails, reloadPopup is not called at all, because && stops
                    // at the first false.
                    final int count = PrefsStore.shortcutCount = Integer.valueOf((String) o);
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true) && backgroundSpenPoller.reloadPopup(0, 500)) {
                        backgroundSpenPoller.refreshQuickMenu(false, true);
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(count));
                        return true;
                    }
                    return false;
                }
            });
            // Computed once. When a valid cursor image is stored, the drawn-cursor rows below
            // start disabled, matching updateCursorSettings(true).
            final boolean validFile = DisplayUtils.isValidFile(PrefsStore.cursorImageUri);
            final EditTextPreference preference44 = (EditTextPreference) this.findPreference(ResBaseAPI.V("HMcrQ)z#QwR:y"));
            preference44.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.cursorSize));
            preference44.setText(String.valueOf(PrefsStore.cursorSize));
            // 8194 is the number class combined with the decimal flag, so a value like 2.5 can be
            // typed.
            preference44.getEditText().setInputType(8194);
            preference44.setEnabled(!validFile);
            preference44.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Float.valueOf throws on empty text. Otherwise the size is clamped to
                    // 1.0..5.0, so 7.5 becomes 5.0 and 0.5 becomes 1.0.
                    float floatValue = Float.valueOf((String) o);
                    if (floatValue > 5.0F) {
                        floatValue = 5.0F;
                    }
                    else if (floatValue < 1.0F) {
                        floatValue = 1.0F;
                    }
                    PrefsStore.cursorSize = floatValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(floatValue));
                        // The service is told to apply the size only after a successful save.
                        final Intent intent = new Intent(fragment_settings.this.getActivity(), backgroundSpenPoller.class);
                        intent.setAction(fragment_settings.this.getActivity().getPackageName()
                                + ResBaseAPI.V("Y51:nQQkb76"));
                        fragment_settings.this.getActivity().startService(intent);
                        return true;
                    }
                    return false;
                }
            });
            final EditTextPreference preference45 = (EditTextPreference) this.findPreference(ResBaseAPI.V("K9VXDd)7S)vb."));
            preference45.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.posA));
            preference45.setText(String.valueOf(PrefsStore.posA));
            // 4098 adds the signed flag to the number class, so -1, the lowest accepted value, can
            // be typed.
            preference45.getEditText().setInputType(4098);
            preference45.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Clamped to -1..30: -5 becomes -1 and 45 becomes 30.
                    int intValue = Integer.valueOf((String) o);
                    if (intValue < -1) {
                        intValue = -1;
                    }
                    else if (intValue > 30) {
                        intValue = 30;
                    }
                    PrefsStore.posA = intValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue));
                        final Intent intent = new Intent(fragment_settings.this.getActivity(), backgroundSpenPoller.class);
                        intent.setAction(fragment_settings.this.getActivity().getPackageName()
                                + ResBaseAPI.V("26p16Y%*fB"));
                        fragment_settings.this.getActivity().startService(intent);
                        return true;
                    }
                    return false;
                }
            });
            final ColorDialogPreference preference46 = (ColorDialogPreference) this.findPreference(ResBaseAPI.V("t12pIU9!kFrvfN"));
            preference46.setColor(PrefsStore.cursorColor);
            // The colour does not apply while an image cursor is set.
            preference46.setEnabled(!validFile);
            preference46.setListener(new ColorDialogPreference.OnColorChangedListener() {
                @Override
                public final void onColorChanged(final int color) {
                    PrefsStore.cursorColor = color;
                    // The service is notified only when the colour was saved.
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        final Intent intent = new Intent(fragment_settings.this.getActivity(), backgroundSpenPoller.class);
                        intent.setAction(fragment_settings.this.getActivity().getPackageName()
                                + ResBaseAPI.V("5g4s:C9!aqU0"));
                        fragment_settings.this.getActivity().startService(intent);
                    }
                }
            });
            // updateCursorSettings also forces this flag to false, and that method runs further
            // down whenever a stored image is present.
            final CheckBoxPreference preference47 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("mx4J-WtlZ9NMk"));
            preference47.setChecked(PrefsStore.wasEnabled);
            preference47.setEnabled(!validFile);
            preference47.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final boolean enabled = PrefsStore.wasEnabled = (Boolean) o;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        final Intent intent = new Intent(fragment_settings.this.getActivity(), backgroundSpenPoller.class);
                        StringBuilder builder;
                        String action;
                        if (enabled) {
                            builder = new StringBuilder();
                            builder.append(fragment_settings.this.getActivity().getPackageName());
                            action = "f5h99jfOv,#";
                        }
                        else {
                            builder = new StringBuilder();
                            builder.append(fragment_settings.this.getActivity().getPackageName());
                            action = "rjsBZ(7MBK)";
                        }
                        intent.setAction(builder.append(ResBaseAPI.V(action)).toString());
                        fragment_settings.this.getActivity().startService(intent);
                        return true;
                    }
                    return false;
                }
            });
            // This checkbox stays editable with an image cursor, unlike its neighbours.
            final CheckBoxPreference preference48 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("C2ceJWLaV,e3i"));
            preference48.setChecked(PrefsStore.cursorOverlayOption);
            preference48.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final boolean enabled = PrefsStore.cursorOverlayOption = (Boolean) o;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        final Intent intent = new Intent(fragment_settings.this.getActivity(), backgroundSpenPoller.class);
                        intent.setAction(fragment_settings.this.getActivity().getPackageName()
                                + ResBaseAPI.V("D9rkd-mLdHjK"));
                        // The new state travels with the action as a boolean extra.
                        intent.putExtra(ResBaseAPI.V("_G3-K_GU"), enabled);
                        fragment_settings.this.getActivity().startService(intent);
                        return true;
                    }
                    return false;
                }
            });
            final CheckBoxPreference preference49 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("5Q0d:3Pd.DPZo"));
            // updateCursorSettings also forces this flag off whenever it runs.
            preference49.setChecked(PrefsStore.cursorExtraEnabled);
            preference49.setEnabled(!validFile);
            preference49.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Here the service is started before saving, so it hears of the change
                    // whatever saveAll returns. The box itself changes only when saveAll returns
                    // true.
                    PrefsStore.cursorExtraEnabled = (Boolean) o;
                    final Intent intent = new Intent(fragment_settings.this.getActivity(), backgroundSpenPoller.class);
                    intent.setAction(fragment_settings.this.getActivity().getPackageName() + ResBaseAPI.V("c7FqVNFOuCE"));
                    fragment_settings.this.getActivity().startService(intent);
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final Preference preference50 = this.findPreference(ResBaseAPI.V("B?qZECrYocJ?"));
            // An image too large for the current cursor scale is not shown: the rows switch back
            // to drawn-cursor mode, but the path stays stored. A valid image whose drawable fails
            // to load leaves the rows as they are.
            if (validFile) {
                if (CursorView.isImageWithinLimit(PrefsStore.cursorImageUri, PrefsStore.cursorScale)) {
                    final Drawable drawable = DisplayUtils.loadDrawableFromFile(this.getActivity(), PrefsStore.cursorImageUri);
                    if (drawable != null) {
                        preference50.setIcon(drawable);
                        this.updateCursorSettings(true);
                    }
                }
                else {
                    preference50.setIcon(null);
                    this.updateCursorSettings(false);
                }
            }
            preference50.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(final Preference pref) {
                    // A click removes the image when a path is stored (non-empty, or passing
                    // isValidFile) and the image is within the limit at the current scale. In
                    // every other case, including a stored image that is too large, the click
                    // opens the picker.
                    if ((PrefsStore.cursorImageUri != null && !PrefsStore.cursorImageUri.isEmpty() || DisplayUtils.isValidFile(PrefsStore.cursorImageUri))
                            && CursorView.isImageWithinLimit(PrefsStore.cursorImageUri, PrefsStore.cursorScale)) {
                        // Removal clears the path, saves, tells the service and returns the rows
                        // to drawn-cursor mode. If the save fails, the icon and rows stay as they
                        // were.
                        PrefsStore.cursorImageUri = "";
                        if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                            final Intent intent = new Intent(fragment_settings.this.getActivity(), backgroundSpenPoller.class);
                            intent.setAction(fragment_settings.this.getActivity().getPackageName()
                                    + ResBaseAPI.V(")tsVo?,gNyU"));
                            fragment_settings.this.getActivity().startService(intent);
                            pref.setIcon(null);
                            fragment_settings.this.updateCursorSettings(false);
                            return true;
                        }
                        return false;
                    }
                    // Code 3 on API 19 and later, 2 below. onActivityResult handles both in its
                    // cursor image branch.
                    final int requestCode = Build.VERSION.SDK_INT >= 19 ? 3 : 2;
                    return openFileChooser(fragment_settings.this, requestCode, ResBaseAPI.V("fYt9bFZei"));
                }
            });
            // Image scale shown as a whole percent, so 0.5 shows as 50.
            final EditTextPreference preference51 = (EditTextPreference) this.findPreference(ResBaseAPI.V("Fx!DujnRYcp0"));
            preference51.setSummary(this.getString(R.string.settings_currentValue) + value
                    + String.valueOf((int) (PrefsStore.cursorScale * 100.0F)) + value2);
            preference51.setText(String.valueOf((int) (PrefsStore.cursorScale * 100.0F)));
            preference51.getEditText().setInputType(2);
            preference51.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Clamped to 5..300 percent, that is 0.05..3.0. If the image would then exceed
                    // the size limit, a toast is shown and the scale reverts to 1.0 in memory
                    // without saving. The summary then shows 100, and false is returned, so the
                    // typed value is rejected. Example: 250 with a large image yields the toast
                    // and 100.
                    int intValue = Integer.valueOf((String) o);
                    if (intValue > 300) {
                        intValue = 300;
                    }
                    else if (intValue < 5) {
                        intValue = 5;
                    }
                    PrefsStore.cursorScale = intValue / 100.0F;
                    if (!CursorView.isImageWithinLimit(PrefsStore.cursorImageUri, PrefsStore.cursorScale)) {
                        backgroundSpenPoller.showToast(fragment_settings.this.getString(R.string.cursorService_cursorImageTooBig),
                                1);
                        PrefsStore.cursorScale = 1.0F;
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf((int) (PrefsStore.cursorScale * 100.0F)) + value2);
                    }
                    else if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue) + value2);
                        final Intent intent = new Intent(fragment_settings.this.getActivity(), backgroundSpenPoller.class);
                        intent.setAction(fragment_settings.this.getActivity().getPackageName()
                                + ResBaseAPI.V("E2wPs8LzzT"));
                        fragment_settings.this.getActivity().startService(intent);
                        return true;
                    }
                    return false;
                }
            });
            // Image alpha kept as a whole percent.
            final EditTextPreference preference52 = (EditTextPreference) this.findPreference(ResBaseAPI.V("Rps=Q1f-.Z7"));
            preference52.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.alphaLevel) + value2);
            preference52.setText(String.valueOf(PrefsStore.alphaLevel));
            preference52.getEditText().setInputType(2);
            preference52.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Clamped to 20..100: 5 becomes 20 and 150 becomes 100.
                    int intValue = Integer.valueOf((String) o);
                    if (intValue > 100) {
                        intValue = 100;
                    }
                    else if (intValue < 20) {
                        intValue = 20;
                    }
                    PrefsStore.alphaLevel = intValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue) + value2);
                        final Intent intent = new Intent(fragment_settings.this.getActivity(), backgroundSpenPoller.class);
                        intent.setAction(fragment_settings.this.getActivity().getPackageName()
                                + ResBaseAPI.V("FDH.oALmh"));
                        fragment_settings.this.getActivity().startService(intent);
                        return true;
                    }
                    return false;
                }
            });
            // The highlight and trail colours only save, without notifying the service.
            final ColorDialogPreference preference53 = (ColorDialogPreference) this.findPreference(ResBaseAPI.V("Ztv;Q25NOsar0f"));
            preference53.setColor(PrefsStore.highlightColor);
            preference53.setListener(new ColorDialogPreference.OnColorChangedListener() {
                @Override
                public final void onColorChanged(final int color) {
                    PrefsStore.highlightColor = color;
                    PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final ColorDialogPreference preference54 = (ColorDialogPreference) this.findPreference(ResBaseAPI.V("N8LNauG2)LDykeA"));
            preference54.setColor(PrefsStore.trailColor);
            preference54.setListener(new ColorDialogPreference.OnColorChangedListener() {
                @Override
                public final void onColorChanged(final int color) {
                    PrefsStore.trailColor = color;
                    PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            // Stroke width with decimal input, as for the cursor size.
            final EditTextPreference preference55 = (EditTextPreference) this.findPreference(ResBaseAPI.V("vbgrY0zmXAFjH"));
            preference55.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.strokeWidth));
            preference55.setText(String.valueOf(PrefsStore.strokeWidth));
            preference55.getEditText().setInputType(8194);
            preference55.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // The same 1.0..5.0 clamp as the cursor size.
                    float floatValue = Float.valueOf((String) o);
                    if (floatValue > 5.0F) {
                        floatValue = 5.0F;
                    }
                    else if (floatValue < 1.0F) {
                        floatValue = 1.0F;
                    }
                    PrefsStore.strokeWidth = floatValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(floatValue));
                        return true;
                    }
                    return false;
                }
            });
            final ListPreference preference56 = (ListPreference) this.findPreference(ResBaseAPI.V(",W#0NNUq8k8Tq"));
            preference56.setEntries(R.array.gesturesPathEffectsNames);
            preference56.setEntryValues(R.array.gesturesPathEffects);
            // PrefsStore.gesturePathEffect is used as the entry index and must lie within the
            // array.
            preference56.setValueIndex(PrefsStore.gesturePathEffect);
            preference56.setSummary(this.getString(R.string.settings_currentValue) + value + preference56.getEntry());
            preference56.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final String newValue = (String) o;
                    final int intValue = Integer.valueOf(newValue);
                    final ListPreference listPreference = (ListPreference) pref;
                    // The value is set on the list inside the listener, so getEntry below already
                    // names the new choice. The poller receives the effect before the save result
                    // is known.
                    listPreference.setValue(newValue);
                    PrefsStore.gesturePathEffect = intValue;
                    backgroundSpenPoller.setGesturePathEffect(intValue);
                    pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                            + listPreference.getEntry());
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final ListPreference preference57 = (ListPreference) this.findPreference(ResBaseAPI.V("N:Wo=Syixm88Nk"));
            // Editable only below API 21.
            preference57.setEnabled(Build.VERSION.SDK_INT < 21);
            preference57.setEntries(R.array.screenshotMethodNames);
            preference57.setEntryValues(R.array.screenshotMethod);
            preference57.setValueIndex(PrefsStore.screenshotMethod);
            preference57.setSummary(this.getString(R.string.settings_currentValue) + value + preference57.getEntry());
            preference57.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.screenshotMethod = Integer.valueOf((String) o);
                    // The summary confirms the choice instead of naming it. Rows that follow this
                    // pattern show the entry name again only when population runs again.
                    pref.setSummary(R.string.settings_chooseConfirmed);
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference58 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("b=U_1WaqMpS=v"));
            preference58.setChecked(PrefsStore.screenshotAutoRotation);
            // The per-angle lists are locked while auto rotation is on, both now and on every
            // change below.
            this.updateRotationListsEnabled(!PrefsStore.screenshotAutoRotation);
            preference58.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.screenshotAutoRotation = (Boolean) o;
                    fragment_settings.this.updateRotationListsEnabled(!PrefsStore.screenshotAutoRotation);
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            ((PreferenceText) this.findPreference(ResBaseAPI.V("ju7vkwcmbDQWj")))
                    .setTitle(this.getString(R.string.settings_gesturesScreenshotAdditionalRotationHelp,
                    this.getString(R.string.settings_gesturesScreenshotAddAdditionalRotation)));
            final ListPreference preference59 = (ListPreference) this.findPreference(ResBaseAPI.V("9z%2X:O_eEVV"));
            preference59.setEntries(R.array.additionalRotationNames);
            preference59.setEntryValues(R.array.additionalRotation);
            // The title combines the localised label with the angle; the dialog title leaves the
            // angle out.
            preference59.setTitle(this.getString(R.string.settings_gesturesScreenshotAdditionalRotation0) + " (0\u00b0)");
            preference59.setValueIndex(PrefsStore.rotation0Adjustment);
            preference59.setSummary(this.getString(R.string.settings_currentValue) + value + preference59.getEntry());
            preference59.setDialogTitle(this.getString(R.string.settings_gesturesScreenshotAdditionalRotation0));
            preference59.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.rotation0Adjustment = Integer.valueOf((String) o);
                    pref.setSummary(R.string.settings_chooseConfirmed);
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final ListPreference preference60 = (ListPreference) this.findPreference(ResBaseAPI.V("vyKk1ezsvN;w"));
            preference60.setEntries(R.array.additionalRotationNames);
            preference60.setEntryValues(R.array.additionalRotation);
            preference60.setTitle(this.getString(R.string.settings_gesturesScreenshotAdditionalRotation90) + " (+90\u00b0)");
            preference60.setValueIndex(PrefsStore.rotation90Adjustment);
            preference60.setSummary(this.getString(R.string.settings_currentValue) + value + preference60.getEntry());
            preference60.setDialogTitle(this.getString(R.string.settings_gesturesScreenshotAdditionalRotation90));
            preference60.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.rotation90Adjustment = Integer.valueOf((String) o);
                    pref.setSummary(R.string.settings_chooseConfirmed);
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final ListPreference preference61 = (ListPreference) this.findPreference(ResBaseAPI.V(")uSw3pzm?)i:o"));
            preference61.setEntries(R.array.additionalRotationNames);
            preference61.setEntryValues(R.array.additionalRotation);
            preference61.setTitle(this.getString(R.string.settings_gesturesScreenshotAdditionalRotation180) + " (+180\u00b0)");
            preference61.setValueIndex(PrefsStore.rotation180Adjustment);
            preference61.setSummary(this.getString(R.string.settings_currentValue) + value + preference61.getEntry());
            preference61.setDialogTitle(this.getString(R.string.settings_gesturesScreenshotAdditionalRotation180));
            preference61.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.rotation180Adjustment = Integer.valueOf((String) o);
                    pref.setSummary(R.string.settings_chooseConfirmed);
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final ListPreference preference62 = (ListPreference) this.findPreference(ResBaseAPI.V("MB*B#Wshbahe"));
            preference62.setEntries(R.array.additionalRotationNames);
            preference62.setEntryValues(R.array.additionalRotation);
            // The 270 degree row is labelled -90°.
            preference62.setTitle(this.getString(R.string.settings_gesturesScreenshotAdditionalRotation270) + " (-90\u00b0)");
            preference62.setValueIndex(PrefsStore.rotation270Adjustment);
            preference62.setSummary(this.getString(R.string.settings_currentValue) + value + preference62.getEntry());
            preference62.setDialogTitle(this.getString(R.string.settings_gesturesScreenshotAdditionalRotation270));
            preference62.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.rotation270Adjustment = Integer.valueOf((String) o);
                    pref.setSummary(R.string.settings_chooseConfirmed);
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference63 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("7e6sS;=X_E7Ar"));
            preference63.setChecked(PrefsStore.screenshotConfirm);
            preference63.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.screenshotConfirm = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final EditTextPreference preference64 = (EditTextPreference) this.findPreference(ResBaseAPI.V("SPL#%z%AJZIyu"));
            // value3 follows the timeout here and in the other timing rows.
            preference64.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.gestureTimeout) + value3);
            preference64.setText(String.valueOf(PrefsStore.gestureTimeout));
            preference64.getEditText().setInputType(2);
            preference64.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Clamped to 1000..3000: 500 becomes 1000.
                    int intValue = Integer.valueOf((String) o);
                    if (intValue < 1000) {
                        intValue = 1000;
                    }
                    else if (intValue > 3000) {
                        intValue = 3000;
                    }
                    PrefsStore.gestureTimeout = intValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue) + value3);
                        return true;
                    }
                    return false;
                }
            });
            final EditTextPreference preference65 = (EditTextPreference) this.findPreference(ResBaseAPI.V("jztd6%ze9seDe"));
            preference65.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.holdDelayMs) + value3);
            preference65.setText(String.valueOf(PrefsStore.holdDelayMs));
            preference65.getEditText().setInputType(2);
            preference65.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Clamped to 250..3000: 100 becomes 250 and 5000 becomes 3000.
                    int intValue = Integer.valueOf((String) o);
                    if (intValue < 250) {
                        intValue = 250;
                    }
                    else if (intValue > 3000) {
                        intValue = 3000;
                    }
                    PrefsStore.holdDelayMs = intValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue) + value3);
                        return true;
                    }
                    return false;
                }
            });
            final CheckBoxPreference preference66 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("3463#ChdD8TD"));
            preference66.setChecked(PrefsStore.gestureFeedback);
            preference66.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.gestureFeedback = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference67 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("6h,1%FSlAKpV1"));
            // Inverted: a checked box means hints are shown.
            preference67.setChecked(!PrefsStore.gestureHintsHidden);
            preference67.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.gestureHintsHidden = !(Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            // Switching input methods is locked on restricted devices. A saved change runs
            // updateInputMethodState again to enable or disable both lists.
            final CheckBoxPreference preference68 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("mYgbTVyZuk;v0q"));
            preference68.setEnabled(!list.isRestricted());
            preference68.setChecked(PrefsStore.imeSwitchEnabled);
            preference68.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.imeSwitchEnabled = (Boolean) o;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        fragment_settings.this.updateInputMethodState();
                        return true;
                    }
                    return false;
                }
            });
            // A single column of installed input methods, pairing each display label with its id.
            final EntryGroups list3 = new EntryGroups(1);
            // The "input_method" service name is Context.INPUT_METHOD_SERVICE.
            for (final InputMethodInfo info : ((InputMethodManager) this.getActivity().getSystemService("input_method"))
                    .getInputMethodList()) {
                list3.addEntry(0, info.loadLabel(this.getActivity().getPackageManager()).toString(), info.getId());
            }
            final ListPreference preference69 = (ListPreference) this.findPreference(ResBaseAPI.V("4dOQn=??C5.o("));
            final EntryColumn column4 = list3.entryColumns.get(0);
            setListEntries(preference69, column4.names, column4.values);
            // Both stored ids are looked up in that column; the result is -1 when the method is no
            // longer installed.
            this.inputMethodIndexA = list3.indexOfValue(0, PrefsStore.primaryInputMethod);
            this.inputMethodIndexB = list3.indexOfValue(0, PrefsStore.secondaryInputMethod);
            this.updateInputMethodState();
            String summaryA = "";
            // Only a stored id that is still installed gets selected and named in the summary.
            if (this.inputMethodIndexA >= 0) {
                preference69.setValue(currentValue2);
                preference69.setValueIndex(this.inputMethodIndexA);
                summaryA = this.getString(R.string.settings_alreadySelected) + value + column4.names.get(this.inputMethodIndexA);
            }
            if (!summaryA.isEmpty()) {
                preference69.setSummary(summaryA);
            }
            // Overrides the enabled state that updateInputMethodState just set. The list is
            // editable only with more than one input method and an unrestricted device, regardless
            // of the switch.
            preference69.setEnabled(column4.names.size() > 1 && !list.isRestricted());
            preference69.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // The summary shows the id, which is the entry value, rather than the label.
                    final String inputMethod = PrefsStore.primaryInputMethod = (String) o;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + inputMethod);
                        if (PrefsStore.imeSwitchEnabled) {
                            pref.setIcon(R.drawable.ic_tic_settings);
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Second input method list, filled from the same column.
            final ListPreference preference70 = (ListPreference) this.findPreference(ResBaseAPI.V("CaB:TywQr-NrDt"));
            setListEntries(preference70, column4.names, column4.values);
            String summaryB = "";
            if (this.inputMethodIndexB >= 0) {
                preference70.setValue(currentValue2);
                preference70.setValueIndex(this.inputMethodIndexB);
                summaryB = this.getString(R.string.settings_alreadySelected) + value + column4.names.get(this.inputMethodIndexB);
            }
            if (!summaryB.isEmpty()) {
                preference70.setSummary(summaryB);
            }
            // The same rule as for the first list.
            preference70.setEnabled(column4.names.size() > 1 && !list.isRestricted());
            preference70.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final String inputMethod = PrefsStore.secondaryInputMethod = (String) o;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + inputMethod);
                        if (PrefsStore.imeSwitchEnabled) {
                            pref.setIcon(R.drawable.ic_tic_settings);
                        }
                        return true;
                    }
                    return false;
                }
            });
            final CheckBoxPreference preference71 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("knm1hQ_YZ88wI"));
            preference71.setTitle(context.getString(R.string.settings_openPopupWhenSpenRemoved,
                    context.getString(R.string.popupCommander_quickMenu)));
            // The selected shortcut row and this checkbox are kept exclusive: selecting a shortcut
            // clears this flag in refreshShortcuts(4, …).
            preference71.setChecked(PrefsStore.openPopupOnSpenRemoved);
            preference71.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Turning the box on drops the selected shortcut. refreshShortcuts(4, list)
                    // then finds none and returns without touching the shortcut row.
                    final boolean booleanValue = (Boolean) o;
                    if (booleanValue) {
                        PrefsStore.selectedShortcut = null;
                        fragment_settings.this.refreshShortcuts(4, list);
                    }
                    PrefsStore.openPopupOnSpenRemoved = booleanValue;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference72 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("rsei2XCyTByX.F"));
            preference72.setEnabled(!list.isRestricted());
            preference72.setChecked(PrefsStore.popupOnSpenRemovedOption);
            preference72.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.popupOnSpenRemovedOption = (Boolean) o;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        backgroundSpenPoller.updatePopupOption(1, false);
                        return true;
                    }
                    return false;
                }
            });
            final CheckBoxPreference preference73 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("G#L0FU,Kf=kg9"));
            // Stored as an int, 1 for on and 0 for off; any non-zero value shows as checked.
            preference73.setChecked(PrefsStore.multiDeviceMode != 0);
            // Editable only with AppConfig.advancedFeaturesEnabled.
            preference73.setEnabled(AppConfig.advancedFeaturesEnabled);
            preference73.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.multiDeviceMode = ((Boolean) o).booleanValue() ? 1 : 0;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference74 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("TOPyK)jCvsgZ.%H"));
            preference74.setEnabled(!list.isRestricted());
            preference74.setChecked(PrefsStore.extraDetectionEnabled);
            preference74.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.extraDetectionEnabled = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final Preference preference75 = this.findPreference(ResBaseAPI.V("I,shU2.K7yHN0"));
            preference75.setEnabled(!list.isRestricted());
            // Type 4 with id 0 and no flags, the same arguments that refreshShortcuts(4, …) uses.
            // An unset shortcut passes an empty target.
            preference75.setOnPreferenceClickListener(new ShortcutClickListener(0,
                    PrefsStore.selectedShortcut != null ? PrefsStore.selectedShortcut.target : "", 4, false, false));
            final CheckBoxPreference preference76 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("dkTcNpCr#)ob2qw"));
            // The lock screen option needs a secured device. Without one the box shows unchecked,
            // is disabled and explains why, even if the stored flag is true.
            final boolean deviceSecured = DisplayUtils.isDeviceSecure(this.getActivity());
            preference76.setChecked(PrefsStore.blackMemoOnLockscreen && deviceSecured);
            if (deviceSecured) {
                preference76.setEnabled(true);
            }
            else {
                preference76.setEnabled(false);
                preference76.setSummary(R.string.blackMemo_disabledByKeyguardIsNotEnabled);
            }
            preference76.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.blackMemoOnLockscreen = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference77 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("Zs5JLq-xpN6Vf"));
            preference77.setChecked(PrefsStore.blackMemoOption);
            preference77.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.blackMemoOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference78 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("FR6X1=opk,f9s"));
            preference78.setEnabled(!list.isRestricted());
            preference78.setChecked(PrefsStore.disabledByAppEnabled);
            preference78.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                @TargetApi(23)
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final boolean booleanValue = (Boolean) o;
                    // On API 21 and later, turning the option on first shows advice whose OK
                    // button opens the usage access settings with request code 6, a code
                    // onActivityResult does not act on. The setting is stored without waiting for
                    // the dialog.
                    if (booleanValue && Build.VERSION.SDK_INT >= 21) {
                        final AlertDialog dialog = new AlertDialog.Builder(fragment_settings.this.getActivity())
                                .setMessage(fragment_settings.this.getString(R.string.settings_gesturesDisabledByAppAdviceForLollipop,
                                fragment_settings.this.getString(R.string.app_name))).setCancelable(false)
                                .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                fragment_settings.this.startActivityForResult(new Intent("android.settings.USAGE_ACCESS_SETTINGS"),
                                        6);
                            }
                        }).create();
                        final Window window = dialog.getWindow();
                        // The advice dialog is shown in the activity's own window.
                        if (window != null) {
                            dialog.show();
                        }
                    }
                    // After a successful save the monitor is always stopped. It is restarted with
                    // 2000 only when the option is on and touchState is not running.
                    PrefsStore.disabledByAppEnabled = booleanValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        backgroundSpenPoller.stopAppMonitor();
                        if (booleanValue && !SpenCommandApplication.getInstance().touchState.isRunning) {
                            backgroundSpenPoller.startAppMonitor(true, 2000);
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Interval row for this option, locked on restricted devices. A second row further
            // down edits the same PrefsStore.appCheckInterval.
            final EditTextPreference preference79 = (EditTextPreference) this.findPreference(ResBaseAPI.V("e)k7(Wi4wP_H"));
            preference79.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.appCheckInterval) + value3);
            preference79.setText(String.valueOf(PrefsStore.appCheckInterval));
            preference79.setEnabled(!list.isRestricted());
            preference79.getEditText().setInputType(2);
            preference79.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Clamped to 5000..60000, so 1000 becomes 5000.
                    int intValue = Integer.valueOf((String) o);
                    if (intValue < 5000) {
                        intValue = 5000;
                    }
                    else if (intValue > 60000) {
                        intValue = 60000;
                    }
                    // Keep the linked interval preference in sync without re-triggering its listener
                    final EditTextPreference linkedPreference = (EditTextPreference) fragment_settings.this.findPreference(ResBaseAPI.V("!yudaOJRO0PR"));
                    if (linkedPreference != null) {
                        final Preference.OnPreferenceChangeListener listener = linkedPreference.getOnPreferenceChangeListener();
                        linkedPreference.setOnPreferenceChangeListener(null);
                        linkedPreference.setText(String.valueOf(intValue));
                        linkedPreference.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue) + value3);
                        linkedPreference.setOnPreferenceChangeListener(listener);
                    }
                    PrefsStore.appCheckInterval = intValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue) + value3);
                        // Only disabledByAppEnabled restarts the monitor here, with 5000 as the
                        // second argument.
                        if (PrefsStore.disabledByAppEnabled && !SpenCommandApplication.getInstance().touchState.isRunning) {
                            backgroundSpenPoller.stopAppMonitor();
                            backgroundSpenPoller.startAppMonitor(true, 5000);
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Second app-based option, built the same way as the one above but with its own
            // PrefsStore.gesturesDisabledByApp flag.
            final CheckBoxPreference preference80 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("FYxkrdY0McwPx"));
            preference80.setSummary(this.getString(R.string.settings_gesturesDisabledByAppDescription,
                    this.getString(R.string.app_name)));
            preference80.setEnabled(!list.isRestricted());
            preference80.setChecked(PrefsStore.gesturesDisabledByApp);
            preference80.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                @TargetApi(23)
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final boolean booleanValue = (Boolean) o;
                    if (booleanValue && Build.VERSION.SDK_INT >= 21) {
                        final AlertDialog dialog = new AlertDialog.Builder(fragment_settings.this.getActivity())
                                .setMessage(fragment_settings.this.getString(R.string.settings_gesturesDisabledByAppAdviceForLollipop,
                                fragment_settings.this.getString(R.string.app_name))).setCancelable(false)
                                .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                fragment_settings.this.startActivityForResult(new Intent("android.settings.USAGE_ACCESS_SETTINGS"),
                                        6);
                            }
                        }).create();
                        final Window window = dialog.getWindow();
                        if (window != null) {
                            dialog.show();
                        }
                    }
                    PrefsStore.gesturesDisabledByApp = booleanValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        backgroundSpenPoller.stopAppMonitor();
                        if (booleanValue && !SpenCommandApplication.getInstance().touchState.isRunning) {
                            backgroundSpenPoller.startAppMonitor(true, 2000);
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Twin of the interval row above. Both write PrefsStore.appCheckInterval, and each
            // updates the other's text and summary with its listener detached.
            final EditTextPreference preference81 = (EditTextPreference) this.findPreference(ResBaseAPI.V("!yudaOJRO0PR"));
            preference81.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.appCheckInterval) + value3);
            preference81.setText(String.valueOf(PrefsStore.appCheckInterval));
            preference81.getEditText().setInputType(2);
            preference81.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    int intValue = Integer.valueOf((String) o);
                    if (intValue < 5000) {
                        intValue = 5000;
                    }
                    else if (intValue > 60000) {
                        intValue = 60000;
                    }
                    final EditTextPreference linkedPreference = (EditTextPreference) fragment_settings.this.findPreference(ResBaseAPI.V("e)k7(Wi4wP_H"));
                    if (linkedPreference != null) {
                        final Preference.OnPreferenceChangeListener listener = linkedPreference.getOnPreferenceChangeListener();
                        linkedPreference.setOnPreferenceChangeListener(null);
                        linkedPreference.setText(String.valueOf(intValue));
                        linkedPreference.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue) + value3);
                        linkedPreference.setOnPreferenceChangeListener(listener);
                    }
                    PrefsStore.appCheckInterval = intValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue) + value3);
                        if (PrefsStore.disabledByAppEnabled && !SpenCommandApplication.getInstance().touchState.isRunning) {
                            backgroundSpenPoller.stopAppMonitor();
                            backgroundSpenPoller.startAppMonitor(true, 5000);
                        }
                        return true;
                    }
                    return false;
                }
            });
            final PreferenceScreen screen = (PreferenceScreen) this.findPreference(ResBaseAPI.V("4B1OO6%7K!kg"));
            // Below API 21 the whole screen is locked and shows an explanation.
            if (Build.VERSION.SDK_INT < 21) {
                screen.setEnabled(false);
                screen.setSummary(R.string.general_supportedByLollipopOrNewer);
            }
            final CheckBoxPreference preference82 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("KjG55))Xv33J77"));
            // The clipboard listener is attached only on API 21 and later; older versions get an
            // unchecked, disabled box.
            if (Build.VERSION.SDK_INT >= 21) {
                preference82.setChecked(PrefsStore.clipboardManagerEnabled);
                preference82.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public final boolean onPreferenceChange(final Preference pref, final Object o) {
                        final boolean enabled = PrefsStore.clipboardManagerEnabled = (Boolean) o;
                        if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                            if (enabled) {
                                // A saved change starts or releases the floating clipboard, and
                                // both paths accept the change.
                                ClipboardFloating.start(fragment_settings.this.getActivity());
                                return true;
                            }
                            ClipboardFloating.release(fragment_settings.this.getActivity());
                            return true;
                        }
                        return false;
                    }
                });
            }
            else {
                preference82.setChecked(false);
                preference82.setEnabled(false);
                preference82.setSummary(R.string.general_supportedByLollipopOrNewer);
            }
            final CheckBoxPreference preference83 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("IfoQjet65i4Wa"));
            preference83.setChecked(PrefsStore.ocrEnabled);
            preference83.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.ocrEnabled = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            // PrefsStore.ocrDetectedTextAction is used as the entry index.
            final ListPreference preference84 = (ListPreference) this.findPreference(ResBaseAPI.V("bB3sRuHNU=ql6"));
            preference84.setEntries(R.array.ocrGetDetectedTextActionNames);
            preference84.setEntryValues(R.array.ocrGetDetectedTextAction);
            preference84.setValueIndex(PrefsStore.ocrDetectedTextAction);
            preference84.setSummary(this.getString(R.string.settings_currentValue) + value + preference84.getEntry());
            preference84.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // The assignment sits inside the condition. A non-zero action below API 21 is
                    // replaced by 0, and the summary names the none action; on API 19, for
                    // example, picking 2 stores 0. On newer versions the summary only confirms the
                    // choice.
                    if ((PrefsStore.ocrDetectedTextAction = Integer.valueOf((String) o).intValue()) != 0 && Build.VERSION.SDK_INT < 21) {
                        PrefsStore.ocrDetectedTextAction = 0;
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + fragment_settings.this.getString(R.string.ocr_useDetectedTextAction_none));
                    }
                    else {
                        pref.setSummary(R.string.settings_chooseConfirmed);
                    }
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            // This row only gets a formatted summary; no listener is attached here.
            final EditTextPreference preference85 = (EditTextPreference) this.findPreference(ResBaseAPI.V("nNuOJ.ubdXrLi"));
            final String rawValue = ResBaseAPI.V("(6JIkhC5_5");
            // Inserts a dot after the first character, so a string "abc" would read "a.bc".
            final String dottedValue = rawValue.substring(0, 1) + "." + rawValue.substring(1);
            preference85.setSummary(this.getString(R.string.settings_currentValue) + value + dottedValue);
            ((EditTextPreference) this.findPreference(ResBaseAPI.V("#UcONzHjAUi3"))).setSummary(String.valueOf(PrefsStore.ocrDirPath));
            final EditTextPreference preference86 = (EditTextPreference) this.findPreference(ResBaseAPI.V("5C%;zHs!YVoj"));
            // Without installed languages, the summary shows the localised none word in upper case
            // for the default locale.
            final String installedLanguageNames = PreferenceOCRLanguage.getInstalledLanguageNames();
            final String languageSummary = installedLanguageNames == null || installedLanguageNames.isEmpty()
                    ? this.getString(R.string.general_none).toUpperCase(Locale.getDefault()) : installedLanguageNames;
            preference86.setSummary(this.getString(R.string.settings_currentValue) + value + languageSummary);
            final EditTextPreference preference87 = (EditTextPreference) this.findPreference(ResBaseAPI.V("HCFJRdY.gtg5li"));
            preference87.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.ocrTimeout) + value3);
            preference87.setText(String.valueOf(PrefsStore.ocrTimeout));
            preference87.getEditText().setInputType(2);
            preference87.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Clamped to 1000..10000: 500 becomes 1000 and 20000 becomes 10000.
                    int intValue = Integer.valueOf((String) o);
                    if (intValue < 1000) {
                        intValue = 1000;
                    }
                    else if (intValue > 10000) {
                        intValue = 10000;
                    }
                    PrefsStore.ocrTimeout = intValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue) + value3);
                        return true;
                    }
                    return false;
                }
            });
            final PreferenceScreen screen1 = (PreferenceScreen) this.findPreference(ResBaseAPI.V("=zcYmbaM1oQ-!X"));
            // Both checks can lock the magnifier screen; when both fail, the API summary, set
            // second, is the one shown.
            if (!OpenGLSupport.isGLES2Supported(this.getActivity())) {
                screen1.setEnabled(false);
                screen1.setSummary(R.string.magnifier_opengl2notSupported);
            }
            if (Build.VERSION.SDK_INT < 21) {
                screen1.setEnabled(false);
                screen1.setSummary(R.string.general_supportedByLollipopOrNewer);
            }
            ((PreferenceText) this.findPreference(ResBaseAPI.V("rAzSqGao4RpMJ6")))
                    .setTitle(this.getString(R.string.magnifier_usageInformations, this.getString(R.string.magnifier_title),
                    this.getString(R.string.settings_shortcut), this.getString(R.string.popupCommander_quickMenu),
                    this.getString(R.string.settings_shortcut)));
            final CheckBoxPreference preference88 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V(")V%Ur?!HFlsfet"));
            preference88.setChecked(PrefsStore.magnifierEnabled);
            preference88.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final Boolean enabled = (Boolean) o;
                    PrefsStore.magnifierEnabled = enabled;
                    // The magnifier is switched first, and the save runs only if that call returns
                    // true. The flag is already in PrefsStore either way.
                    return backgroundSpenPoller.setMagnifierEnabled(enabled) && PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            // Zoom row with decimal input, whose clamp depends on the maximum row below.
            final EditTextPreference preference89 = (EditTextPreference) this.findPreference(ResBaseAPI.V("TbHdBm-gozOLl"));
            preference89.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.ocrZoom));
            preference89.setText(String.valueOf(PrefsStore.ocrZoom));
            preference89.getEditText().setInputType(8194);
            preference89.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Clamps the zoom against the stored maximum. Below 1.2 it becomes 1.2. Above
                    // PrefsStore.ocrMaxZoom it becomes the maximum minus 1.0, and is raised to the
                    // current zoom plus 0.1 when that result is lower. Examples: maximum 4.0,
                    // current 2.0, typed 5 gives 3.0; maximum 2.0, current 1.5, typed 3 gives 1.0,
                    // then 1.6.
                    float floatValue = Float.valueOf((String) o);
                    if (floatValue < 1.2F) {
                        floatValue = 1.2F;
                    }
                    else if (floatValue > PrefsStore.ocrMaxZoom) {
                        floatValue = PrefsStore.ocrMaxZoom - 1.0F;
                        if (floatValue < PrefsStore.ocrZoom) {
                            floatValue = PrefsStore.ocrZoom + 0.1F;
                        }
                    }
                    PrefsStore.ocrZoom = floatValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(floatValue));
                        return true;
                    }
                    return false;
                }
            });
            // Maximum zoom row. Its listener reads the zoom just as the zoom listener reads the
            // maximum, so each clamp depends on the other value saved before it.
            final EditTextPreference preference90 = (EditTextPreference) this.findPreference(ResBaseAPI.V("D8)kvk.7I_4=EV3"));
            preference90.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.ocrMaxZoom));
            preference90.setText(String.valueOf(PrefsStore.ocrMaxZoom));
            preference90.getEditText().setInputType(8194);
            preference90.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Keeps the maximum above the zoom. A value below PrefsStore.ocrZoom becomes
                    // the zoom plus 1.0, lowered to the old maximum minus 0.1 when it would exceed
                    // that maximum; values above 10 become 10. Examples: zoom 2.0, old maximum
                    // 4.0, typed 1.5 gives 3.0; zoom 2.0, old maximum 2.5, typed 1 gives 3.0, then
                    // 2.4.
                    float floatValue = Float.valueOf((String) o);
                    if (floatValue < PrefsStore.ocrZoom) {
                        floatValue = PrefsStore.ocrZoom + 1.0F;
                        if (floatValue > PrefsStore.ocrMaxZoom) {
                            floatValue = PrefsStore.ocrMaxZoom - 0.1F;
                        }
                    }
                    else if (floatValue > 10.0F) {
                        floatValue = 10.0F;
                    }
                    PrefsStore.ocrMaxZoom = floatValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(floatValue));
                        return true;
                    }
                    return false;
                }
            });
            // Size shown with a percent sign instead of value2.
            final EditTextPreference preference91 = (EditTextPreference) this.findPreference(ResBaseAPI.V("fOEc3XtIWAaZq"));
            preference91.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.magnifierSizePercent) + "%");
            preference91.setText(String.valueOf(PrefsStore.magnifierSizePercent));
            preference91.getEditText().setInputType(2);
            preference91.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Clamped to 15..33 percent. The live magnifier must accept the size through
                    // applyMagnifierSize before the value is saved.
                    int intValue = Integer.valueOf((String) o);
                    if (intValue < 15) {
                        intValue = 15;
                    }
                    else if (intValue > 33) {
                        intValue = 33;
                    }
                    PrefsStore.magnifierSizePercent = intValue;
                    if (backgroundSpenPoller.applyMagnifierSize(intValue) && PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue) + "%");
                        return true;
                    }
                    return false;
                }
            });
            // PrefsStore.magnifierFilter is used as the entry index.
            final ListPreference preference92 = (ListPreference) this.findPreference(ResBaseAPI.V("0NfSv3T5XzaEl"));
            preference92.setEntries(R.array.magnifierFilterTypesNames);
            preference92.setEntryValues(R.array.magnifierFilterTypes);
            preference92.setValueIndex(PrefsStore.magnifierFilter);
            preference92.setSummary(this.getString(R.string.settings_currentValue) + value + preference92.getEntry());
            preference92.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // The stored filter is assigned inside the call argument, and applying it must
                    // succeed before the save runs.
                    if (backgroundSpenPoller.setMagnifierFilter(PrefsStore.magnifierFilter = Integer.valueOf((String) o))
                            && PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(R.string.settings_chooseConfirmed);
                        return true;
                    }
                    return false;
                }
            });
            final EditTextPreference preference93 = (EditTextPreference) this.findPreference(ResBaseAPI.V("F8tx4AXxzaLr"));
            // The summary appends the localised characters word after the count.
            preference93.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.clipboardMaxChars) + " "
                    + this.getString(R.string.clipboardManager_characters));
            preference93.setText(String.valueOf(PrefsStore.clipboardMaxChars));
            preference93.getEditText().setInputType(2);
            preference93.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Clamped to 100..1000, so 50 becomes 100.
                    int intValue = Integer.valueOf((String) o);
                    if (intValue < 100) {
                        intValue = 100;
                    }
                    else if (intValue > 1000) {
                        intValue = 1000;
                    }
                    PrefsStore.clipboardMaxChars = intValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue) + " "
                                + fragment_settings.this.getString(R.string.clipboardManager_characters));
                        return true;
                    }
                    return false;
                }
            });
            final PreferenceScreen screen2 = (PreferenceScreen) this.findPreference(ResBaseAPI.V("q_c:A=nNq_"));
            // The translator screen is locked below API 21.
            if (Build.VERSION.SDK_INT < 21) {
                screen2.setEnabled(false);
                screen2.setSummary(R.string.general_supportedByLollipopOrNewer);
            }
            final CheckBoxPreference preference94 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("1Tzvp5gdW129i."));
            preference94.setChecked(PrefsStore.translatorEnabled);
            preference94.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.translatorEnabled = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final CheckBoxPreference preference95 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("xd#HEaWv;)EmM"));
            preference95.setTitle(this.getString(R.string.translator_enableInClipboard,
                    this.getString(R.string.clipboardManager_name)));
            preference95.setChecked(PrefsStore.translatorInClipboard);
            preference95.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.translatorInClipboard = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final ListPreference preference96 = (ListPreference) this.findPreference(ResBaseAPI.V("Wqyfo8iVNkJiR"));
            preference96.setDialogTitle(this.getString(R.string.translator_windowPosition));
            preference96.setEntries(R.array.translatorWindowPositionNames);
            preference96.setEntryValues(R.array.translatorWindowPosition);
            preference96.setValueIndex(PrefsStore.translatorWindowPosition);
            preference96.setSummary(this.getString(R.string.settings_currentValue) + value + preference96.getEntry());
            preference96.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final String newValue = (String) o;
                    final int intValue = Integer.valueOf(newValue);
                    final ListPreference listPreference = (ListPreference) pref;
                    // Set inside the listener so the summary can name the new entry; the summary
                    // changes only when the save succeeds.
                    listPreference.setValue(newValue);
                    PrefsStore.translatorWindowPosition = intValue;
                    final boolean saved = PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                    if (saved) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + listPreference.getEntry());
                    }
                    return saved;
                }
            });
            // Both keep-screen-on lists start from the poller's app lists and are locked on
            // restricted devices. refreshShortcuts(2, list) at the end re-initialises and
            // refreshes the first list. The second gets refreshAppList only through
            // refreshShortcuts(3, …), which this method does not call.
            final PreferencePowerManagementKeepScreenONByApp app = (PreferencePowerManagementKeepScreenONByApp) this.findPreference(ResBaseAPI.V("F_lE(!qHQK8dD"));
            app.initAppList(backgroundSpenPoller.primaryApps, 2);
            app.setEnabled(!list.isRestricted());
            final PreferencePowerManagementKeepScreenONByApp app1 = (PreferencePowerManagementKeepScreenONByApp) this.findPreference(ResBaseAPI.V("WFZ,a41*?NggZ"));
            app1.initAppList(backgroundSpenPoller.secondaryApps, 3);
            app1.setEnabled(!list.isRestricted());
            final ListPreference preference97 = (ListPreference) this.findPreference(ResBaseAPI.V("4hR(a#c6oZ"));
            // The background rows are set for the stored mode before the mode list itself is
            // bound.
            this.updateBackgroundOptions(PrefsStore.modeIndex, true);
            preference97.setTitle(this.getString(R.string.settings_popupType, this.getString(R.string.popupCommander_quickMenu)));
            preference97.setDialogTitle(this.getString(R.string.settings_popupType,
                    this.getString(R.string.popupCommander_quickMenu)));
            preference97.setEntries(R.array.popupMenuTypesNames);
            preference97.setEntryValues(R.array.popupMenuTypes);
            preference97.setValueIndex(PrefsStore.modeIndex);
            preference97.setSummary(this.getString(R.string.settings_currentValue) + value + preference97.getEntry());
            preference97.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final String newValue = (String) o;
                    final int intValue = Integer.valueOf(newValue);
                    final ListPreference listPreference = (ListPreference) pref;
                    listPreference.setValue(newValue);
                    // The previous mode is kept for resetPopup, which runs only after a successful
                    // save.
                    final int previousType = PrefsStore.modeIndex;
                    PrefsStore.modeIndex = intValue;
                    final boolean saved = PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                    if (saved) {
                        backgroundSpenPoller.resetPopup(0, previousType, true);
                        if (intValue == 1) {
                            // Switching to mode 1 turns bubble animations off in memory after the
                            // save, so the flag is stored only at the next saveAll.
                            PrefsStore.bubbleAnimations = false;
                            backgroundSpenPoller.updatePopupOption(0, false);
                        }
                        backgroundSpenPoller.refreshQuickMenu(false, true);
                        // Passes b=false here, whereas population passes true.
                        fragment_settings.this.updateBackgroundOptions(intValue, false);
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + listPreference.getEntry());
                    }
                    return saved;
                }
            });
            final CheckBoxPreference preference98 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("dS:IK3xp;4jisO"));
            preference98.setChecked(PrefsStore.quickMenuAutoClose);
            preference98.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.quickMenuAutoClose = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            // The title and the dialog title are both set in code to the same text.
            final ListPreference preference99 = (ListPreference) this.findPreference(ResBaseAPI.V("SQ=b%H5.tr)"));
            preference99.setTitle(this.getString(R.string.settings_drawingTypeTitle));
            preference99.setDialogTitle(this.getString(R.string.settings_drawingTypeTitle));
            preference99.setEntries(R.array.drawingTypesNames);
            preference99.setEntryValues(R.array.drawingTypes);
            // The list reads PrefsStore.renderModeConfig, while the listener writes
            // PrefsStore.renderModeActive from the picked value.
            preference99.setValueIndex(PrefsStore.renderModeConfig.getValue());
            preference99.setSummary(this.getString(R.string.settings_currentValue) + value + preference99.getEntry());
            preference99.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final String newValue = (String) o;
                    final int intValue = Integer.valueOf(newValue);
                    final ListPreference listPreference = (ListPreference) pref;
                    listPreference.setValue(newValue);
                    PrefsStore.renderModeActive = AppConfig.RenderMode.fromValue(intValue);
                    final boolean saved = PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                    if (saved) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + listPreference.getEntry());
                        // The reset advice appears only after a successful save.
                        fragment_settings.this.updateDrawingTypeDialog(fragment_settings.this.buildResetDialog());
                    }
                    return saved;
                }
            });
            // The read-only Xposed text is built only when the device list carries a
            // configuration. Each limit is inserted as an Integer into its localised template,
            // with <b> and <br> markup between the lines.
            final backgroundSpenPoller.XPenConfiguration configuration = list.getXPenConfiguration();
            if (configuration != null) {
                final PreferenceText text1 = (PreferenceText) this.findPreference(ResBaseAPI.V("FJ#qVfCF:ZWnh=c"));
                if (text1 != null) {
                    String xposedInfo = this.getString(R.string.settings_xposedModule_currentSettingsReadOnlyInformations) + "<b>"
                            + this.getString(R.string.settings_xposedModule_hintTitle) + "</b>:<br>";
                    xposedInfo = xposedInfo + "- " + this.getString(R.string.settings_xposedModule_xpenInfo_maxLengthOfText,
                            Integer.valueOf(configuration.getMaxTextLength())) + "<br>";
                    xposedInfo = xposedInfo + "- " + this.getString(R.string.settings_xposedModule_xpenInfo_showHintsAfter,
                            Integer.valueOf(configuration.getHintsDelay())) + "<br>";
                    xposedInfo = xposedInfo + "<br><b>" + this.getString(R.string.settings_xposedModule_autoscrollTitle)
                            + "</b>:<br>";
                    xposedInfo = xposedInfo + "- " + this.getString(R.string.settings_xposedModule_xpenInfo_startAutoscrollAfter,
                            Integer.valueOf(configuration.getAutoscrollDelay())) + "<br>";
                    text1.setTitle(xposedInfo + "- "
                            + this.getString(R.string.settings_xposedModule_xpenInfo_autoscrollInteractiveArea,
                            Integer.valueOf(configuration.getAutoscrollArea())) + "<br>");
                }
            }
            // The Xposed rows need both a recognised device name and the list's secondary flag.
            this.updateXposedState(indexOfValue >= 0 && list.isSecondaryFlag());
            final CheckBoxPreference preference100 = (CheckBoxPreference) this.findPreference(ResBaseAPI.V("Par3eI8ONtNJZK"));
            preference100.setChecked(PrefsStore.aspectOption);
            preference100.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    PrefsStore.aspectOption = (Boolean) o;
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final ColorDialogPreference preference101 = (ColorDialogPreference) this.findPreference(ResBaseAPI.V("7ztyEIQU2jDP"));
            // Each aspect colour is set on its preference before its listener is attached.
            preference101.setColor(PrefsStore.aspectPrimaryColor);
            preference101.setListener(new ColorDialogPreference.OnColorChangedListener() {
                @Override
                public final void onColorChanged(final int color) {
                    PrefsStore.aspectPrimaryColor = color;
                    PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final ColorDialogPreference preference102 = (ColorDialogPreference) this.findPreference(ResBaseAPI.V("tI*xXu?-B(0!kD"));
            preference102.setColor(PrefsStore.aspectSecondaryColor);
            preference102.setListener(new ColorDialogPreference.OnColorChangedListener() {
                @Override
                public final void onColorChanged(final int color) {
                    PrefsStore.aspectSecondaryColor = color;
                    PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            final ColorDialogPreference preference103 = (ColorDialogPreference) this.findPreference(ResBaseAPI.V("Q4jndNGIORp,"));
            preference103.setColor(PrefsStore.aspectTertiaryColor);
            preference103.setListener(new ColorDialogPreference.OnColorChangedListener() {
                @Override
                public final void onColorChanged(final int color) {
                    PrefsStore.aspectTertiaryColor = color;
                    PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
            // Padding kept as a plain number with no suffix.
            final EditTextPreference preference104 = (EditTextPreference) this.findPreference(ResBaseAPI.V("Qej!kZoH(!LgO"));
            preference104.setSummary(this.getString(R.string.settings_currentValue) + value + String.valueOf(PrefsStore.aspectPadding));
            preference104.setText(String.valueOf(PrefsStore.aspectPadding));
            preference104.getEditText().setInputType(2);
            preference104.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Clamped to 0..20, so 25 becomes 20.
                    int intValue = Integer.valueOf((String) o);
                    if (intValue < 0) {
                        intValue = 0;
                    }
                    else if (intValue > 20) {
                        intValue = 20;
                    }
                    PrefsStore.aspectPadding = intValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + String.valueOf(intValue));
                        return true;
                    }
                    return false;
                }
            });
            // The formatted title is reused as the row title and in both toasts.
            final String resetTitle = this.getString(R.string.general_resetDynamic, this.getString(R.string.general_aspect));
            final Preference preference105 = this.findPreference(ResBaseAPI.V("nnhdVaCo:)"));
            preference105.setTitle(resetTitle);
            preference105.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(final Preference pref) {
                    // All three colours are reset to 0 in memory before saving. On success the
                    // click returns whatever showToast returns. On failure an error toast is shown
                    // and false is returned, and the zeros stay in memory.
                    PrefsStore.aspectPrimaryColor = 0;
                    PrefsStore.aspectSecondaryColor = 0;
                    PrefsStore.aspectTertiaryColor = 0;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        return backgroundSpenPoller.showToast(resetTitle + ": " + fragment_settings.this.getString(R.string.general_ok),
                                0);
                    }
                    backgroundSpenPoller.showToast(fragment_settings.this.getString(R.string.settings_errorSave) + ": " + resetTitle, 1);
                    return false;
                }
            });
            final Preference preference106 = this.findPreference(ResBaseAPI.V("r7B.h*f-eA"));
            // The tester works only with the SURFACEVIEW and TEXTUREVIEW render modes. For any
            // other mode the row is disabled and gets no click listener at all.
            preference106.setEnabled(PrefsStore.renderModeConfig == AppConfig.RenderMode.SURFACEVIEW
                    || PrefsStore.renderModeConfig == AppConfig.RenderMode.TEXTUREVIEW);
            preference106.setTitle(this.getString(R.string.settings_openIconPackImporter,
                    this.getString(R.string.spenTester_title)));
            if (PrefsStore.renderModeConfig != AppConfig.RenderMode.SURFACEVIEW && PrefsStore.renderModeConfig != AppConfig.RenderMode.TEXTUREVIEW) {
                preference106.setSummary(R.string.spenTester_drawingTypeNotCompatible);
            }
            else {
                preference106.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public final boolean onPreferenceClick(final Preference pref) {
                        final Intent intent = new Intent(fragment_settings.this.getActivity(), SPenTester.class);
                        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(268435456);
                        fragment_settings.this.getActivity().startActivity(intent);
                        return true;
                    }
                });
            }
            final ListPreference preference107 = (ListPreference) this.findPreference(ResBaseAPI.V("q6HQ)*cX(-)O"));
            preference107.setEntries(R.array.dateFormatNames);
            preference107.setEntryValues(R.array.dateFormat);
            preference107.setValueIndex(PrefsStore.dateFormat);
            // These two format rows put ": " after the label instead of value.
            preference107.setSummary(this.getString(R.string.settings_currentValue) + ": " + preference107.getEntry());
            preference107.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final String newValue = (String) o;
                    final int intValue = Integer.valueOf(newValue);
                    final ListPreference listPreference = (ListPreference) pref;
                    listPreference.setValue(newValue);
                    // Unlike most listeners here, a failed save restores the previous format in
                    // memory before rejecting the change.
                    final int previousFormat = PrefsStore.dateFormat;
                    PrefsStore.dateFormat = intValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + ": "
                                + listPreference.getEntry());
                        return true;
                    }
                    PrefsStore.dateFormat = previousFormat;
                    return false;
                }
            });
            final ListPreference preference108 = (ListPreference) this.findPreference(ResBaseAPI.V("c?6MB7WU:U:"));
            preference108.setEntries(R.array.timeFormatNames);
            preference108.setEntryValues(R.array.timeFormat);
            preference108.setValueIndex(PrefsStore.timeFormat);
            preference108.setSummary(this.getString(R.string.settings_currentValue) + ": " + preference108.getEntry());
            preference108.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final String newValue = (String) o;
                    final int intValue = Integer.valueOf(newValue);
                    final ListPreference listPreference = (ListPreference) pref;
                    listPreference.setValue(newValue);
                    final int previousFormat = PrefsStore.timeFormat;
                    PrefsStore.timeFormat = intValue;
                    if (PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + ": "
                                + listPreference.getEntry());
                        return true;
                    }
                    PrefsStore.timeFormat = previousFormat;
                    return false;
                }
            });
            // Zoom steps kept as a plain number.
            final EditTextPreference preference109 = (EditTextPreference) this.findPreference(ResBaseAPI.V("C!OyIn49pFnRr"));
            preference109.setSummary(this.getString(R.string.settings_currentValue) + value + PrefsStore.magnifierZoomSteps);
            preference109.setText(String.valueOf(PrefsStore.magnifierZoomSteps));
            preference109.getEditText().setInputType(2);
            preference109.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    // Clamped to 2..10, so 1 becomes 2 and 12 becomes 10.
                    int intValue = Integer.valueOf((String) o);
                    if (intValue < 2) {
                        intValue = 2;
                    }
                    else if (intValue > 10) {
                        intValue = 10;
                    }
                    PrefsStore.magnifierZoomSteps = intValue;
                    if (backgroundSpenPoller.applyMagnifierSize(intValue) && PrefsStore.saveAll(fragment_settings.this.getActivity(), true)) {
                        pref.setSummary(fragment_settings.this.getString(R.string.settings_currentValue) + value
                                + intValue);
                        return true;
                    }
                    return false;
                }
            });
            // Final steps: the icon pack row from the list, then the menu, quick shortcut, first
            // keep-screen-on and selected shortcut groups.
            this.updateIconPackSummary(list.getIconPackTrees());
            this.refreshShortcuts(0, list);
            this.refreshShortcuts(1, list);
            this.refreshShortcuts(2, list);
            this.refreshShortcuts(4, list);
            // The list preferences hold their own arrays from setListEntries, and no listener
            // reads these columns, so clearing them leaves the screen unchanged.
            list2.clearEntries();
        }
    }

    /**
     * Sets up the icon pack importer row: its title, a click listener that sends the service its
     * import action, and a summary with the installed theme name plus its version when present.
     * The summary is cleared when there are no trees or no theme name.
     */
    public final void updateIconPackSummary(final IconPackImporterActivity.IconPackImporterXML_Trees iconPackXML_Trees) {
        final String value = ResBaseAPI.V("ujw%Hu4F");
        final Preference preference = this.findPreference(ResBaseAPI.V("uD4HIz5(e;9"));
        preference.setTitle(this.getString(R.string.settings_openIconPackImporter,
                this.getString(R.string.iconPackImporter_title)));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(final Preference pref) {
                final Intent intent = new Intent(fragment_settings.this.getActivity(), backgroundSpenPoller.class);
                intent.setAction(fragment_settings.this.getActivity().getPackageName() + ResBaseAPI.V("du=nO5L6*x!5"));
                // startService returns the started component or null, so the click reports whether
                // the service could be reached.
                return fragment_settings.this.getActivity().startService(intent) != null;
            }
        });
        if (iconPackXML_Trees != null) {
            final String treeValue = IconPackImporterActivity.getTreeValue(iconPackXML_Trees,
                    IconPackImporterActivity.IconPackImporterXMLReader.InfoType.INFO_THEMENAME);
            if (treeValue != null) {
                final String versionName = IconPackImporterActivity.getTreeValue(iconPackXML_Trees,
                        IconPackImporterActivity.IconPackImporterXMLReader.InfoType.INFO_VERSIONNAME);
                // The summary is the current value label, the separator, the theme name, and then
                // a space and the version name only when a version exists.
                preference.setSummary(new StringBuilder().append(this.getString(R.string.settings_currentValue)).append(value)
                        .append(treeValue).append(versionName != null ? " " + versionName : "").toString());
                return;
            }
            preference.setSummary(null);
            return;
        }
        preference.setSummary(null);
    }

    /**
     * Request codes: 0/1 ringtone pickers, 2/3 cursor image, 4/5 quick menu background image.
     */
    @Override
    @TargetApi(19)
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The superclass runs first, whatever the result.
        super.onActivityResult(requestCode, resultCode, intent);
        // -1 is Activity.RESULT_OK, so cancelled pickers change nothing.
        if (resultCode != -1) {
            return;
        }
        // Cursor image codes 2 and 3 are handled in the final else branch; every other code is
        // checked below.
        if (requestCode != 2 && requestCode != 3) {
            if (requestCode == 0 || requestCode == 1) {
                // The picker returns a null URI when silent is chosen, and that is stored as an
                // empty URI with an empty title.
                final Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                String title = "";
                if (uri != null) {
                    // The title comes from the ringtone; if no ringtone can be opened, the title
                    // stays empty.
                    final Ringtone ringtone = RingtoneManager.getRingtone(this.getActivity(), uri);
                    if (ringtone != null) {
                        title = ringtone.getTitle(this.getActivity());
                    }
                }
                // Code 1 sets the first alarm and code 0 the second.
                backgroundSpenPoller.setAlarmSound(requestCode == 1, uri == null ? "" : uri.toString(), title);
                return;
            }
            // Background image codes. A result without data is ignored, as is any other code, such
            // as 6 from the usage access settings.
            if ((requestCode == 4 || requestCode == 5) && intent.getData() != null) {
                final Uri data = intent.getData();
                if (data != null) {
                    try {
                        // The URI is converted to a file path. Any exception clears
                        // PrefsStore.appPackage in memory, without saving.
                        final String filePathFromUri = DisplayUtils.getFilePathFromUri(this.getActivity(), data);
                        if (DisplayUtils.isValidFile(filePathFromUri)) {
                            PrefsStore.appPackage = filePathFromUri;
                            // Only after a successful save is the thumbnail loaded and the quick
                            // menu redrawn. PreferenceShortcutsGraphical is told whether mode 0 is
                            // active, with false as its second argument.
                            if (PrefsStore.saveAll(this.getActivity(), true)) {
                                final Drawable drawable = DisplayUtils.loadDrawableFromFile(this.getActivity(), filePathFromUri);
                                if (drawable != null) {
                                    this.findPreference(ResBaseAPI.V("QqdtRdJBgaBU(5")).setIcon(drawable);
                                    backgroundSpenPoller.refreshQuickMenu(false, true);
                                    final PreferenceShortcutsGraphical graphical = (PreferenceShortcutsGraphical) this.findPreference(ResBaseAPI.V(".IL%KvL3,M?uU0"));
                                    if (graphical != null) {
                                        graphical.setQuickMenuEnabled(PrefsStore.modeIndex == 0, false);
                                    }
                                }
                                return;
                            }
                        }
                        else {
                            // A path that fails isValidFile leaves the stored image unchanged and
                            // shows the path in the toast.
                            backgroundSpenPoller.showToast(this.getString(R.string.general_fileNotFound, filePathFromUri), 1);
                        }
                        return;
                    }
                    catch (Exception ex) {
                        PrefsStore.appPackage = "";
                        return;
                    }
                }
            }
        }
        else if (intent.getData() != null) {
            // Cursor image branch, reached only for codes 2 and 3 with data.
            final Uri data = intent.getData();
            try {
                final String filePathFromUri = DisplayUtils.getFilePathFromUri(this.getActivity(), data);
                if (DisplayUtils.isValidFile(filePathFromUri)) {
                    // An image too large for the current scale is refused with a toast, and
                    // nothing is stored.
                    if (CursorView.isImageWithinLimit(filePathFromUri, PrefsStore.cursorScale)) {
                        PrefsStore.cursorImageUri = filePathFromUri;
                        // The save result is not checked. The icon, the rows and the service
                        // update only if the drawable loads.
                        PrefsStore.saveAll(this.getActivity(), true);
                        final Drawable drawable = DisplayUtils.loadDrawableFromFile(this.getActivity(), filePathFromUri);
                        if (drawable != null) {
                            this.findPreference(ResBaseAPI.V("B?qZECrYocJ?")).setIcon(drawable);
                            this.updateCursorSettings(true);
                            final Intent intent2 = new Intent(this.getActivity(), backgroundSpenPoller.class);
                            intent2.setAction(this.getActivity().getPackageName() + ResBaseAPI.V("V2h5k!AM!_"));
                            this.getActivity().startService(intent2);
                        }
                        return;
                    }
                    backgroundSpenPoller.showToast(this.getString(R.string.cursorService_cursorImageTooBig), 1);
                    return;
                }
                // A path that fails isValidFile shows a toast and returns the rows to drawn-cursor
                // mode, leaving the stored path as it was.
                backgroundSpenPoller.showToast(this.getString(R.string.general_fileNotFound, filePathFromUri), 1);
                this.updateCursorSettings(false);
                return;
            }
            catch (Exception ex) {
                // Any exception clears the path in memory and resets the rows to drawn-cursor
                // mode.
                PrefsStore.cursorImageUri = "";
                this.updateCursorSettings(false);
                return;
            }
        }
    }

    /**
     * Before API 23 the platform calls only this overload. The host must be MainActivity, or the
     * cast throws ClassCastException, and the fragment must have come from newInstance so that the
     * arguments exist.
     */
    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(this.getArguments().getInt("section_number"));
    }

    /**
     * From API 23 the platform calls this overload, and the super call runs onAttach(Activity)
     * above when an activity hosts the fragment. onSectionAttached is therefore reached from both
     * overrides.
     */
    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        ((MainActivity) this.getActivity()).onSectionAttached(this.getArguments().getInt("section_number"));
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Inflation must come first, because populatePreferences and bindEventIntentRows look up
        // rows by key.
        this.addPreferencesFromResource(R.xml.preferences);
        final MainActivity mainActivity = (MainActivity) this.getActivity();
        // Holding MainActivity.deviceListLock stops another thread that uses the same lock from
        // swapping the device list while the rows are bound. A null list makes populatePreferences
        // return without binding anything.
        synchronized (MainActivity.deviceListLock) {
            this.populatePreferences(this.getActivity(), mainActivity.deviceList);
        }
        // Bound after population and outside the lock, since these rows do not use the device
        // list.
        this.bindEventIntentRows();
    }

    /**
     * The automation broadcast rows of the swipes and of a saved screenshot set the PrefsStore
     * flags SpenCommandOverlay and the screenshot editor read. The stylus rows need no listener:
     * the screen keeps them where backgroundSpenPoller reads them.
     */
    private void bindEventIntentRows() {
        // Keys and stored flags are matched by position, so both arrays must have the same length.
        // The last row, index 4, is the one the default branch handles.
        final String[] keys = { ResBaseAPI.V("5rWPznSEA"), ResBaseAPI.V("RH3K7Ha,S"), ResBaseAPI.V("UMBLQVTr4"),
                ResBaseAPI.V("HS;oEgk1523"), ResBaseAPI.V("Oogc*;*9dFO") };
        final boolean[] values = { PrefsStore.swipeLeftGesture, PrefsStore.swipeRightGesture, PrefsStore.swipeUpGesture,
                PrefsStore.swipeDownGesture, PrefsStore.saveEventEnabled };
        for (int i = 0; i < keys.length; ++i) {
            // An effectively final copy of the loop index, for the anonymous listener to capture.
            final int row = i;
            final CheckBoxPreference preference = (CheckBoxPreference) this.findPreference(keys[i]);
            preference.setChecked(values[i]);
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(final Preference pref, final Object o) {
                    final boolean enabled = (Boolean) o;
                    switch (row) {
                        case 0: PrefsStore.swipeLeftGesture = enabled; break;
                        case 1: PrefsStore.swipeRightGesture = enabled; break;
                        case 2: PrefsStore.swipeUpGesture = enabled; break;
                        case 3: PrefsStore.swipeDownGesture = enabled; break;
                        // Row 4, the save event flag.
                        default: PrefsStore.saveEventEnabled = enabled; break;
                    }
                    return PrefsStore.saveAll(fragment_settings.this.getActivity(), true);
                }
            });
        }
    }

    /**
     * Carries the detected device data to this screen. The Parcel constructor must read the fields
     * in exactly the order writeToParcel writes them. A new field has to be added at the same
     * position in both, or every later field is read wrong.
     */
    public static class ParcelableDeviceList implements Parcelable
    {
        /**
         * Raw Creator type. createFromParcel is how the platform rebuilds this object from a
         * Parcel.
         */
        public static final Parcelable.Creator<ParcelableDeviceList> CREATOR = new Parcelable.Creator() {
            @Override
            public final Object createFromParcel(final Parcel parcel) {
                return new ParcelableDeviceList(parcel);
            }

            @Override
            public final Object[] newArray(final int n) {
                return new ParcelableDeviceList[n];
            }
        };
        /**
         * Detected device name, matched against the column 1 values by populatePreferences.
         */
        String deviceName = "";
        /**
         * Stored device ids, matched against columns 2 and 3.
         */
        String deviceIdA = "";
        String deviceIdB = "";
        /**
         * Parallel arrays: labels[i], values[i] and ids[i] describe one entry, and ids[i] names
         * the column it belongs to. populatePreferences needs values and ids to be at least as
         * long as labels.
         */
        String[] labels = null;
        String[] values = null;
        int flagUpdateTouchscreenDefaultTitle;
        int flagUpdateTouchscreenScrollingSpeed;
        int flagUpdateTouchscreenScrollingMode;
        boolean secondaryFlag;
        /**
         * When true, locks the rows that call isRestricted or read this flag.
         */
        boolean restricted;
        backgroundSpenPoller.XPenConfiguration xpenConfiguration;
        IconPackImporterActivity.IconPackImporterXML_Trees iconPackTrees;
        String extraText;
        int[] ids;
        // Filled by backgroundSpenPoller's device detection; the status page shows them.
        String touchscreenDevice = "";
        String keypadDevice = "";
        boolean xposedInstalled;
        int pressureLevels;
        int distanceLevels;
        int tiltLevels;

        /**
         * The field initialisers already set the strings to empty and the arrays to null; the
         * constructor sets the remaining fields to their defaults.
         */
        ParcelableDeviceList() {
            this.flagUpdateTouchscreenDefaultTitle = 0;
            this.flagUpdateTouchscreenScrollingSpeed = 0;
            this.flagUpdateTouchscreenScrollingMode = 0;
            this.secondaryFlag = false;
            this.restricted = false;
            this.xpenConfiguration = null;
            this.iconPackTrees = null;
            this.extraText = null;
        }

        /**
         * Applies the same defaults, then overwrites every field from the parcel in
         * writeToParcel's order.
         */
        ParcelableDeviceList(final Parcel parcel) {
            this.flagUpdateTouchscreenDefaultTitle = 0;
            this.flagUpdateTouchscreenScrollingSpeed = 0;
            this.flagUpdateTouchscreenScrollingMode = 0;
            this.secondaryFlag = false;
            this.restricted = false;
            this.xpenConfiguration = null;
            this.iconPackTrees = null;
            this.extraText = null;
            this.deviceName = parcel.readString();
            this.labels = parcel.createStringArray();
            this.values = parcel.createStringArray();
            this.ids = parcel.createIntArray();
            this.deviceIdA = parcel.readString();
            this.deviceIdB = parcel.readString();
            this.flagUpdateTouchscreenDefaultTitle = parcel.readInt();
            this.flagUpdateTouchscreenScrollingSpeed = parcel.readInt();
            this.flagUpdateTouchscreenScrollingMode = parcel.readInt();
            // Booleans travel as ints, and only 1 reads back as true.
            this.restricted = parcel.readInt() == 1;
            this.secondaryFlag = parcel.readInt() == 1;
            // readParcelable needs the class loader of the nested type to recreate it; a null
            // written by writeToParcel reads back as null.
            this.xpenConfiguration = (backgroundSpenPoller.XPenConfiguration) parcel.readParcelable(backgroundSpenPoller.XPenConfiguration.class
                    .getClassLoader());
            this.iconPackTrees = (IconPackImporterActivity.IconPackImporterXML_Trees) parcel.readParcelable(IconPackImporterActivity.IconPackImporterXML_Trees.class
                    .getClassLoader());
            // The string and level fields follow the two nested parcelables, in the same order as
            // on the write side.
            this.extraText = parcel.readString();
            this.touchscreenDevice = parcel.readString();
            this.keypadDevice = parcel.readString();
            this.xposedInstalled = parcel.readInt() == 1;
            this.pressureLevels = parcel.readInt();
            this.distanceLevels = parcel.readInt();
            this.tiltLevels = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * True only for a non-null, non-empty name.
         */
        final boolean hasDeviceName() {
            return this.deviceName != null && !this.deviceName.isEmpty();
        }

        final boolean isSecondaryFlag() {
            return this.secondaryFlag;
        }

        final backgroundSpenPoller.XPenConfiguration getXPenConfiguration() {
            return this.xpenConfiguration;
        }

        final IconPackImporterActivity.IconPackImporterXML_Trees getIconPackTrees() {
            return this.iconPackTrees;
        }

        final boolean isRestricted() {
            return this.restricted;
        }

        /**
         * The same test that populatePreferences applies before binding its main rows.
         */
        public final boolean isValid() {
            return this.labels != null && this.labels.length > 0;
        }

        /**
         * The write order defines the read order in the Parcel constructor; the flags argument is
         * not used.
         */
        @Override
        public void writeToParcel(final Parcel parcel, final int n) {
            parcel.writeString(this.deviceName);
            parcel.writeStringArray(this.labels);
            parcel.writeStringArray(this.values);
            parcel.writeIntArray(this.ids);
            parcel.writeString(this.deviceIdA);
            parcel.writeString(this.deviceIdB);
            parcel.writeInt(this.flagUpdateTouchscreenDefaultTitle);
            parcel.writeInt(this.flagUpdateTouchscreenScrollingSpeed);
            parcel.writeInt(this.flagUpdateTouchscreenScrollingMode);
            parcel.writeInt(this.restricted ? 1 : 0);
            parcel.writeInt(this.secondaryFlag ? 1 : 0);
            // Nested parcelables are written with flags 0, and writeParcelable also accepts null
            // values.
            parcel.writeParcelable(this.xpenConfiguration, 0);
            parcel.writeParcelable(this.iconPackTrees, 0);
            parcel.writeString(this.extraText);
            parcel.writeString(this.touchscreenDevice);
            parcel.writeString(this.keypadDevice);
            parcel.writeInt(this.xposedInstalled ? 1 : 0);
            parcel.writeInt(this.pressureLevels);
            parcel.writeInt(this.distanceLevels);
            parcel.writeInt(this.tiltLevels);
        }
    }

    /**
     * Click listener that opens AppList.AppChooser for one shortcut slot. The chooser object is
     * created but not kept, so constructing it is everything the click does, and the click is
     * always reported as handled.
     */
    private final class ShortcutClickListener implements Preference.OnPreferenceClickListener
    {
        private final int shortcutId;
        private final String shortcutValue;
        private final int shortcutType;
        private final boolean isPrimary;
        private final boolean isSecondary;

        /**
         * shortcutValue must be non-null, because onPreferenceClick calls isEmpty on it; callers
         * pass an empty string for an unset shortcut.
         */
        ShortcutClickListener(final int shortcutId, final String shortcutValue, final int shortcutType, final boolean isPrimary, final boolean isSecondary) {
            this.shortcutId = shortcutId;
            this.shortcutValue = shortcutValue;
            this.shortcutType = shortcutType;
            this.isPrimary = isPrimary;
            this.isSecondary = isSecondary;
        }

        @Override
        public final boolean onPreferenceClick(final Preference preference) {
            // The id is narrowed to short for the chooser, and a non-empty value turns into its
            // boolean third argument.
            new AppList.AppChooser(fragment_settings.this.getActivity(), 0, (short) this.shortcutId, !this.shortcutValue.isEmpty(), this.isPrimary, this.shortcutType, this.isSecondary, PrefsStore.compactAppChooser);
            return true;
        }
    }

    /**
     * A fixed number of columns, each a pair of parallel name and value lists used to fill one
     * ListPreference. The column count is set at construction, and a column index outside it
     * throws IndexOutOfBoundsException.
     */
    private final class EntryGroups
    {
        final ArrayList<EntryColumn> entryColumns = new ArrayList<>();

        EntryGroups(final int n) {
            for (int i = 0; i < n; ++i) {
                this.entryColumns.add(new EntryColumn());
            }
        }

        /**
         * Appends the name and the value together, so the same index finds both.
         */
        public final void addEntry(final int n, final String s, final String s2) {
            if (this.entryColumns == null) {
                return;
            }
            final EntryColumn entryColumn = this.entryColumns.get(n);
            entryColumn.names.add(s);
            entryColumn.values.add(s2);
        }

        /**
         * Linear search for the first value equal to s. With duplicate values the earliest index
         * wins, and a null s never matches, so it gives -1.
         */
        final int indexOfValue(final int n, final String s) {
            for (int i = 0; i < this.entryColumns.get(n).values.size(); ++i) {
                if (this.entryColumns.get(n).values.get(i).equals(s)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Empties each column and then removes all of them. Any later addEntry or indexOfValue
         * call then throws IndexOutOfBoundsException.
         */
        public final void clearEntries() {
            if (this.entryColumns != null) {
                for (int i = this.entryColumns.size() - 1; i >= 0; --i) {
                    final EntryColumn entryColumn = this.entryColumns.get(i);
                    entryColumn.names.clear();
                    entryColumn.names.trimToSize();
                    entryColumn.values.clear();
                }
                this.entryColumns.clear();
            }
        }
    }

    /**
     * Parallel lists, where names[i] is the label shown for values[i].
     */
    private final class EntryColumn
    {
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<String> values = new ArrayList<>();
    }
}
