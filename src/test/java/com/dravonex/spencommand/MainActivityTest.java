package com.dravonex.spencommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonex.spencommand.util.NavigationDrawerFragment;
import com.googlecode.tesseract.android.ResBaseAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen from the start: the launcher's checks, the drawer, the status page and its
 * licence flows, the unknown-device mail, the gestures and about pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StartChain chain;

    @After
    public void reset() {
        if (chain != null && chain.service != null) chain.service.onDestroy();
        if (launcherActivity.rootCheck != null) launcherActivity.rootCheck.interrupt();
        MainActivity.state = 0;
        MainActivity.errorCode = 0;
        AppConfig.rootGranted = false;
        SpenStatusFragment.dialog = null;
        ShadowSettings.setCanDrawOverlays(false);
        for (String p : new String[] {"spencommand.su", "spencommand.input.dir", "spencommand.dev.dir"}) System.clearProperty(p);
    }

    /** Points the root check at a su that answers (grants root) once the returned file exists. */
    private static File su() throws Exception {
        final File dir = Files.createTempDirectory("su").toFile();
        final File su = new File(dir, "su");
        Files.write(su.toPath(), ("#!/bin/sh\nwhile [ ! -e " + dir + "/answer ]; do sleep 0.05; done\necho 'uid=0(root) gid=0(root)'\n").getBytes("UTF-8"));
        su.setExecutable(true);
        System.setProperty("spencommand.su", su.getPath());
        return new File(dir, "answer");
    }

    private StartChain start() throws Exception {
        chain = StartChain.run();
        return chain;
    }

    private List<String> toasts() {
        final List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) texts.add("" + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        return texts;
    }

    private static List<String> texts(final View view, final List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static List<String> page(final Activity main) {
        return texts(main.findViewById(R.id.container), new ArrayList<String>());
    }

    private static List<String> dialog() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return texts(dialog.getWindow().getDecorView(), new ArrayList<String>());
    }

    /** The status page's row (button or text) that shows this text. */
    private static TextView row(final Activity main, final String text) {
        final ViewGroup layout = (ViewGroup) main.findViewById(R.id.relative_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            final View v = layout.getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        }
        throw new AssertionError("no row " + text + " in " + page(main));
    }

    private static void open(final MainActivity main, final int position) {
        final ListView list = (ListView) main.findViewById(R.id.navigation_drawer);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        StartChain.idle();
    }

    /** Plays the system: hands the intent the page started to the running service. */
    private void deliverToService(final String action) {
        final Intent request = shadowOf(app).getNextStartedService();
        assertEquals(action, request.getAction());
        chain.service.onStartCommand(request, 0, 2);
        StartChain.idle();
    }

    @Test
    public void startWarnsForEachFailingCheckStartsTheServiceAndOpensTheStatusSection() throws Exception {
        System.setProperty("spencommand.su", new File("/nonexistent/su").getPath());
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName("other.app", "other.app.Admin"));
        start();
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        final List<String> toasts = toasts();
        assertTrue(toasts.toString(), toasts.contains(app.getString(R.string.launcherActivity_installedInExternalSD)));
        assertTrue(toasts.contains(app.getString(R.string.launcherActivity_warningDisableAdministrativePermissions)));
        assertEquals(launcherActivity.isSELinuxEnforcing(), toasts.contains(app.getString(R.string.launcherActivity_warningSELinux) + ": " + app.getString(R.string.launcherActivity_warningSELinuxNeedToBeLowered)));
        assertTrue(toasts.contains(app.getString(R.string.launcherActivity_noRootPermissions)));
        assertFalse(AppConfig.rootGranted);
        assertTrue(toasts.contains(app.getString(R.string.backgroundSPenPoller_serviceStarted)));
        assertTrue(chain.launcher.isFinishing() && chain.service instanceof backgroundSpenPoller);
        assertTrue(chain.main.getFragmentManager().findFragmentById(R.id.container) instanceof SpenStatusFragment);
    }

    @Test
    public void drawerShowsEachSectionWithItsTitleAndKeepsItOnRotation() throws Exception {
        final MainActivity main = start().main;
        final ListView list = (ListView) main.findViewById(R.id.navigation_drawer);
        assertEquals(5, list.getCount());
        assertTrue(((ImageView) list.getChildAt(0)).getDrawable() != null);
        final int[] titles = {0, R.string.mainActivity_titleInformations, R.string.mainActivity_titleGestures, R.string.mainActivity_titleSettings, R.string.mainActivity_titleAbout};
        final Class<?>[] sections = {null, SpenStatusFragment.class, GesturesFragment.class, fragment_settings.class, MainActivity.AboutFragment.class};
        for (int position = 4; position >= 1; position--) {
            open(main, position);
            assertEquals(main.getString(titles[position]), list.getItemAtPosition(position));
            assertEquals(sections[position], main.getFragmentManager().findFragmentById(R.id.container).getClass());
            assertEquals(main.getString(titles[position]), main.getTitle().toString());
        }
        // The action bar's toggle opens the drawer and closes it
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        StartChain.frames(main, 1000);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        StartChain.frames(main, 1000);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // Rotation keeps the section
        open(main, 2);
        RuntimeEnvironment.setQualifiers("+land");
        final MainActivity rotated = chain.mainController.recreate().get();
        StartChain.idle();
        assertNotEquals(main, rotated);
        assertTrue(rotated.getFragmentManager().findFragmentById(R.id.container) instanceof GesturesFragment);
        assertEquals(rotated.getString(R.string.mainActivity_titleGestures), rotated.getTitle().toString());
        assertEquals(2, ((ListView) rotated.findViewById(R.id.navigation_drawer)).getCheckedItemPosition());
        assertTrue(((NavigationDrawerFragment) rotated.getFragmentManager().findFragmentById(R.id.navigation_drawer)).drawerToggle != null);
    }

    @Test
    public void statusPageWaitsForRootThenShowsTheUnlicensedBlock() throws Exception {
        final File answer = su();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        chain = new StartChain();
        Robolectric.buildActivity(launcherActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        chain.service = Robolectric.buildService(backgroundSpenPoller.class, shadowOf(app).getNextStartedService()).create().get();
        chain.mainController = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        final MainActivity main = chain.mainController.get();
        // su has not answered yet
        assertEquals(49110, MainActivity.state);
        assertEquals("[" + main.getString(R.string.fragmentMain_waitingMessage_Root) + "]", page(main).toString());
        answer.createNewFile();
        launcherActivity.rootCheck.join(30000);
        StartChain.idle();
        assertTrue(AppConfig.rootGranted);
        final List<String> page = page(main);
        for (int text : new int[] {R.string.fragmentMain_swDescription, R.string.fragmentMain_licenceTitle, R.string.fragmentMain_licenceDescriptionNotPayed,
                R.string.fragmentMain_payWithPayPal, R.string.fragmentMain_recheckLicenseViaInternet}) {
            assertTrue(page.toString(), page.contains(main.getString(text)));
        }
        assertTrue(page.contains(main.getString(R.string.fragmentMain_swDescriptionTitle) + " v.1.0"));
        assertTrue(page.contains(main.getString(R.string.general_errorCode) + ": #" + MainActivity.errorCode) && MainActivity.errorCode != 0);
        // Waiting for root and the unique ID shows the details
        MainActivity.state = 68839;
        final MainActivity rotated = chain.mainController.recreate().get();
        StartChain.idle();
        assertEquals("[" + main.getString(R.string.fragmentMain_waitingMessage_Root) + ", " + main.getString(R.string.mainActivity_waitingRootAndUniqueIDDescription) + "]", page(rotated).toString());
    }

    @Test
    public void licensedStatusPageShowsRequirementsDevicesAndCapabilities() throws Exception {
        MainActivity.state = 74326;
        su().createNewFile();
        PenDevice.install();
        final MainActivity main = start().main;
        final List<String> page = page(main);
        assertFalse(page.contains(main.getString(R.string.fragmentMain_payWithPayPal)));
        for (String text : new String[] {main.getString(R.string.fragmentMain_minimumRequisites), main.getString(R.string.fragmentMain_compatibleDeviceWithSPen),
                main.getString(R.string.fragmentMain_RootPermissions), main.getString(R.string.fragmentMain_minimumAndroidPermissions),
                main.getString(R.string.fragmentMain_touchscreenDeviceFound), main.getString(R.string.fragmentMain_keypadDeviceFound),
                main.getString(R.string.fragmentMain_XposedFrameworkNotInstalled), main.getString(R.string.fragmentMain_yourDevice, Build.MODEL),
                main.getString(R.string.fragmentMain_pressureLevels, "4096"), main.getString(R.string.fragmentMain_distanceLevels), main.getString(R.string.fragmentMain_tiltLevels)}) {
            assertTrue(text + " in " + page, page.contains(text));
        }
        // Found is black, missing red: root was granted, the permissions were not
        assertNotEquals(Color.RED, row(main, main.getString(R.string.fragmentMain_RootPermissions)).getCurrentTextColor());
        assertNotEquals(Color.RED, row(main, main.getString(R.string.fragmentMain_touchscreenDeviceFound)).getCurrentTextColor());
        assertEquals(Color.RED, row(main, main.getString(R.string.fragmentMain_minimumAndroidPermissions)).getCurrentTextColor());
    }

    @Test
    public void licenceFlowsAskForAnAccountWaitAndShowTheRefusal() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        final MainActivity main = start().main;
        // No account
        row(main, main.getString(R.string.fragmentMain_payWithPayPal)).performClick();
        StartChain.idle();
        assertEquals(main.getString(R.string.mainActivity_errorEmailAccountsNotFound), toasts().get(toasts().size() - 1));
        row(main, main.getString(R.string.fragmentMain_recheckLicenseViaInternet)).performClick();
        assertEquals("[" + main.getString(R.string.mainActivity_errorEmailAccountsNotFound) + "]", dialog().toString());
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        // Pay: chooser, waiting message, the service's refusal
        row(main, main.getString(R.string.fragmentMain_payWithPayPal)).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, chooser.getListView().getCount());
        shadowOf(chooser).clickOnItem(0);
        StartChain.idle();
        assertEquals("[" + main.getString(R.string.general_waiting) + "]", page(main).toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        deliverToService(ResBaseAPI.V("KcnoX?ggR0ga*"));
        assertEquals("[" + main.getString(R.string.mainActivity_errorPayPalPaymentRejected) + ", " + main.getString(R.string.general_ok) + "]", dialog().toString());
        assertTrue(page(main).contains(main.getString(R.string.general_errorCode) + ": #" + MainActivity.errorCode));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
        ShadowDialog.getLatestDialog().dismiss();

        // Re-check: "not listed" only explains, an account goes to the service
        row(main, main.getString(R.string.fragmentMain_recheckLicenseViaInternet)).performClick();
        chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getCount());
        shadowOf(chooser).clickOnItem(1);
        assertEquals("[" + main.getString(R.string.fragmentMain_addNewAccountInAdroidSettingsPageInstructions) + ", " + main.getString(R.string.general_ok) + "]", dialog().toString());
        assertNull(shadowOf(app).getNextStartedService());
        ShadowDialog.getLatestDialog().dismiss();
        row(main, main.getString(R.string.fragmentMain_recheckLicenseViaInternet)).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        StartChain.idle();
        assertEquals("[" + main.getString(R.string.general_waiting) + "]", page(main).toString());
        deliverToService(ResBaseAPI.V("H)JD#X#fPVW"));
        assertTrue(dialog().get(0).contains(main.getString(R.string.backgroundSPenPoller_licenseNotFound)) && dialog().get(0).contains("user@example.com"));
        assertTrue(page(main).contains(main.getString(R.string.fragmentMain_licenceDescriptionNotPayed)));
        assertNotEquals(74326, MainActivity.state);
    }

    @Test
    public void licenceFileCorruptedDialogLeadsToTheRecheck() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        start();
        final Intent corrupted = new Intent(app, MainActivity.class).setAction(ResBaseAPI.V("jf,J;WcZXb"));
        Robolectric.buildActivity(MainActivity.class, corrupted).setup();
        StartChain.idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.fragmentMain_licenseFileCorrupted), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartChain.idle();
        assertEquals(app.getString(R.string.fragmentMain_accountEmailLinker) + ":", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void unknownDeviceMailCarriesTheDeviceReport() throws Exception {
        MainActivity.state = 74326;
        final File dir = Files.createTempDirectory("input").toFile();
        Files.write(new File(dir, "devices").toPath(), "I: Bus=0000\nN: Name=\"sec_touchscreen\"\nH: Handlers=event2\n\n".getBytes("UTF-8"));
        new File(dir, "event2").createNewFile();
        System.setProperty("spencommand.input.dir", dir.getPath());
        System.setProperty("spencommand.dev.dir", dir.getPath());
        final MainActivity main = start().main;
        assertTrue(page(main).contains(main.getString(R.string.fragmentMain_spenDeviceNotFound) + " (#1)"));
        row(main, main.getString(R.string.fragmentMain_sendEmailToProgrammer)).performClick();
        final Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        final String[] uri = mail.getData().toString().split("[?&]");
        assertEquals("mailto:" + ResBaseAPI.V(".CC_Hv,b"), uri[0]);
        assertTrue(uri[1], Uri.decode(uri[1]).endsWith(Build.MANUFACTURER + " " + Build.MODEL));
        final String body = Uri.decode(uri[2]);
        for (String part : new String[] {"Model: " + Build.MODEL, "1. sec_touchscreen", "Architecture: " + System.getProperty("os.arch")}) {
            assertTrue(part + " in " + body, body.contains(part));
        }
    }

    @Test
    public void gesturesPageShowsEveryGestureDescription() throws Exception {
        final MainActivity main = start().main;
        open(main, 2);
        final List<String> page = page(main);
        int count = 0;
        for (Field field : R.string.class.getFields()) {
            if (!field.getName().startsWith("fragmentGestures_")) continue;
            assertTrue(field.getName(), page.contains(main.getString(field.getInt(null))));
            count++;
        }
        assertEquals(16, count);
    }

    @Test
    public void aboutPageShowsNameVersionAndStartsTheUpdateCheck() throws Exception {
        final MainActivity main = start().main;
        open(main, 4);
        assertEquals("[" + main.getString(R.string.app_name) + ", v.1.0, " + main.getString(R.string.update_button_check) + "]", page(main).toString());
        final int shown = toasts().size();
        main.findViewById(R.id.update_button_check).performClick();
        // The check answers with a toast (no update server is reachable here)
        for (int i = 0; i < 200 && toasts().size() == shown; i++) {
            Thread.sleep(50);
            StartChain.idle();
        }
        assertEquals(shown + 1, toasts().size());
    }
}
