package com.dravonex.spencommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Icon packs from the settings' icon-pack row (the service opens the importer) and the package
 * broadcasts. res/xml/icon_pack_importer.xml can hold no importer (the code's element names are
 * not XML names), so an import ends with the importer's "no valid importer" report.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconPackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StartChain chain;
    private fragment_settings settings;

    /** The app started with the pen listed; the user allowed it to draw over other apps. */
    private void start() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        PenDevice.install();
        chain = StartChain.run();
        serviceRunning(true);
        chain.main.onNavigationDrawerItemSelected(3);
        StartChain.idle();
        settings = (fragment_settings) chain.main.getFragmentManager().findFragmentById(R.id.container);
    }

    /** What the system reports of the running services. */
    private void serviceRunning(final boolean running) {
        final ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, backgroundSpenPoller.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    @After
    public void stop() {
        if (chain != null && chain.service != null) chain.service.onDestroy();
    }

    /** Hands the service the intents the app started for it, as the system does. */
    private void deliver() {
        StartChain.idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (backgroundSpenPoller.class.getName().equals(intent.getComponent().getClassName())) {
                chain.service.onStartCommand(intent, 0, 2);
                StartChain.idle();
            }
        }
    }

    /** Settings → the icon-pack row: the service opens the importer. */
    private IconPackImporterActivity openImporter() {
        final Preference row = settings.findPreference("uD4HIz5(e;9");
        assertEquals(app.getString(R.string.settings_openIconPackImporter, app.getString(R.string.iconPackImporter_title)), row.getTitle());
        row.performClick(settings.getPreferenceScreen());
        deliver();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null
                && !IconPackImporterActivity.class.getName().equals(intent.getComponent().getClassName())) ;
        final IconPackImporterActivity importer = Robolectric.buildActivity(IconPackImporterActivity.class, intent).setup().get();
        StartChain.idle();
        return importer;
    }

    /** The importer's choose button and the source dialog's button. */
    private static void choose(final Activity importer, final int button) {
        importer.findViewById(R.id.button_iconPackImporter_chooseFile).performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(importer.getString(R.string.iconPackImporter_chooseSourceType), shadowOf(dialog).getTitle());
        dialog.getButton(button).performClick();
        StartChain.idle();
    }

    /** An icon pack's APK: manifest, icons and the pack's app filter. */
    private static File apk(final File file) throws Exception {
        file.getParentFile().mkdirs();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("<manifest package=\"org.example.icons\"/>".getBytes("UTF-8"));
            for (String icon : new String[] {"res/drawable-xxhdpi-v4/notes.png", "res/drawable-xxhdpi-v4/mail.png"}) {
                zip.putNextEntry(new ZipEntry(icon));
                zip.write(png.toByteArray());
            }
            zip.putNextEntry(new ZipEntry("assets/appfilter.xml"));
            zip.write("<resources><item component=\"ComponentInfo{org.example.notes/org.example.notes.Main}\" drawable=\"notes\"/></resources>".getBytes("UTF-8"));
        }
        return file;
    }

    /** Installs an app with its icon; its APK at sourceDir. */
    private void install(final String pkg, final String label, final String sourceDir) {
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = sourceDir;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }

    /** Lets the loader thread run until the importer shows its error view. */
    private static void awaitError(final Activity importer) throws Exception {
        final View error = importer.findViewById(R.id.linearLayout_iconPackImporter_error);
        for (long end = System.currentTimeMillis() + 30000; error.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            StartChain.idle();
        }
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The import reached the end the document allows: no importer, said on the screen; nothing stored. */
    private void assertNoValidImporter(final IconPackImporterActivity importer) throws Exception {
        awaitError(importer);
        assertEquals(app.getString(R.string.iconPackImporter_unableToFindValidImporter), text(importer, R.id.textView_iconPackImporter_errorMessage));
        assertEquals(View.GONE, importer.findViewById(R.id.linearLayout_iconPackImporter_header).getVisibility());
        assertFalse(new File(app.getFilesDir(), "iconpack.trees").exists());
        assertNull(broadcastsReceiver.watchedPackage);
        // OK: back to the importer's header, still without a pack
        importer.findViewById(R.id.button_iconPackImporter_errorClose).performClick();
        assertEquals(View.VISIBLE, importer.findViewById(R.id.linearLayout_iconPackImporter_header).getVisibility());
        assertEquals(app.getString(R.string.iconPackImporter_pleaseChooseAnIconPack), text(importer, R.id.textView_iconPackImporter_name));
    }

    @Test
    public void theSettingsRowOpensTheImporterOnItsEmptyState() throws Exception {
        start();
        assertNull(settings.findPreference("uD4HIz5(e;9").getSummary());
        final IconPackImporterActivity importer = openImporter();
        final String choosePack = app.getString(R.string.iconPackImporter_pleaseChooseAnIconPack);
        assertEquals(choosePack, text(importer, R.id.textView_iconPackImporter_name));
        assertEquals(choosePack, text(importer, R.id.textView_iconPackImporter_linkedTo));
        assertEquals(choosePack, text(importer, R.id.textView_iconPackImporter_usedIcons));
        assertEquals(View.VISIBLE, importer.findViewById(R.id.button_iconPackImporter_chooseFile).getVisibility());
        assertEquals(View.GONE, importer.findViewById(R.id.button_iconPackImporter_removeIconPack).getVisibility());
        assertFalse(importer.findViewById(R.id.checkBox_iconPackImporter_showOldIcons).isEnabled());
        assertEquals(0, ((ListView) importer.findViewById(R.id.listView_iconPackImporter_iconList)).getCount());
    }

    @Test
    public void importsAnApkFilePickedInTheDocumentPicker() throws Exception {
        start();
        final IconPackImporterActivity importer = openImporter();
        // The importer's own dialog needs no permission to draw over other apps
        ShadowSettings.setCanDrawOverlays(false);
        choose(importer, DialogInterface.BUTTON_NEGATIVE);   // APK file
        ShadowActivity.IntentForResult picker;
        while ((picker = shadowOf(importer).getNextStartedActivityForResult()) != null && picker.requestCode != 1) ;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("6BoL-_!", picker.intent.getType());
        final File pack = apk(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "icons.apk"));
        shadowOf(importer).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pack)));
        assertNoValidImporter(importer);
    }

    @Test
    public void importsAnInstalledAppPickedInTheChooser() throws Exception {
        install("org.example.icons", "Example icons", apk(new File(app.getCacheDir(), "org.example.icons.apk")).getPath());
        start();
        final IconPackImporterActivity importer = openImporter();
        choose(importer, DialogInterface.BUTTON_POSITIVE);   // installed app
        final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(Arrays.asList(labels(chooser)).indexOf("Example icons"));
        StartChain.idle();
        assertNoValidImporter(importer);
    }

    private static String[] labels(final AlertDialog chooser) {
        final String[] labels = new String[chooser.getListView().getAdapter().getCount()];
        for (int i = 0; i < labels.length; i++) labels[i] = chooser.getListView().getAdapter().getItem(i).toString();
        return labels;
    }

    /**
     * The system's broadcast for a package, to the receivers whose manifest filter takes it
     * (Robolectric registers manifest receivers without their data filters: this delivers it).
     */
    private void broadcast(final String action, final String pkg, final boolean replacing) {
        final Intent intent = new Intent(action, Uri.fromParts("package", pkg, null)).putExtra(Intent.EXTRA_REPLACING, replacing);
        final List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        app.sendBroadcast(intent.setClassName(app, receivers.get(0).activityInfo.name));
        StartChain.idle();
    }

    /** Settings → a secondary shortcut row → installed apps → the app. */
    private void pick(final Preference slot, final String label) {
        slot.performClick(settings.getPreferenceScreen());
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(Arrays.asList(labels(chooser)).indexOf(app.getString(R.string.popupCommander_applicationChooserInstalledApps)));
        chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(Arrays.asList(labels(chooser)).indexOf(label));
        deliver();
        assertEquals(label, slot.getTitle());
    }

    @Test
    public void packageBroadcastsRefreshTheShortcuts() throws Exception {
        install("org.example.notes", "Notes", null);
        start();
        final Preference slot = settings.findPreference("bKW=ncPiLjpUv1");
        final String emptySlot = app.getString(R.string.settings_shortcut) + " n.1";
        pick(slot, "Notes");

        // Notes updated: removed and added again with EXTRA_REPLACING; the shortcut stays
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "org.example.notes", true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "org.example.notes", true);
        deliver();
        assertEquals("org.example.notes", backgroundSpenPoller.quickShortcuts.get(0).target);

        // Notes removed while the service is not running: nothing happens then
        shadowOf(app.getPackageManager()).deletePackage("org.example.notes");
        serviceRunning(false);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "org.example.notes", false);
        deliver();
        assertEquals("Notes", slot.getTitle());
        // An app installed later, with the service running: the shortcut to the gone app is emptied
        serviceRunning(true);
        install("org.example.mail", "Mail", null);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "org.example.mail", false);
        deliver();
        assertEquals(emptySlot, slot.getTitle());
        assertEquals("", backgroundSpenPoller.quickShortcuts.get(0).target);

        // Mail picked for the slot, then removed: emptied at once
        pick(slot, "Mail");
        shadowOf(app.getPackageManager()).deletePackage("org.example.mail");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "org.example.mail", false);
        deliver();
        assertEquals(emptySlot, slot.getTitle());
    }
}
