package com.dravonex.spencommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonex.spencommand.ocr.LanguageManager;
import com.dravonex.spencommand.ocr.PreferenceOCRLanguage;
import com.googlecode.tesseract.android.ResBaseAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * OCR from the app's start: the settings' language list from the language server (the stand-in
 * OcrLanguageServer, which the setting spencommand.ocr.url points at), download, delete, and the
 * text read in a screenshot region.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrTest {

    /** Debian's language data (tesseract-ocr-eng, -deu). */
    private static final File DEBIAN = new File(new File("/usr/share/tesseract-ocr").listFiles()[0], "tessdata");
    private static final String EXTENSION = ResBaseAPI.V("=KtOs6qjWF");

    private final Application app = RuntimeEnvironment.getApplication();
    private OcrLanguageServer server;
    private StartChain chain;
    private fragment_settings settings;

    @Before
    public void serve() throws Exception {
        // A new process: the settings store opens afresh, no recognition has run yet
        ReflectionHelpers.setStaticField(PrefsStore.class, "prefs", null);
        ReflectionHelpers.setStaticField(PrefsStore.class, "shortcutPrefs", null);
        ReflectionHelpers.setStaticField(LanguageManager.class, "ocrReady", false);
        server = OcrLanguageServer.start(DEBIAN);
        System.setProperty("spencommand.ocr.url", server.url());
    }

    @After
    public void stop() {
        if (server != null) server.stop();
        for (String p : new String[] {"spencommand.ocr.url", "spencommand.input.dir", "spencommand.dev.dir"}) System.clearProperty(p);
        backgroundSpenPoller.sharedInstance = null;
    }

    /** The OCR data folder the start picks (on external storage). */
    private static File ocrFolder() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return DisplayUtils.getStorageFile("", ResBaseAPI.V("HpsqgOFl:"), true, false);
    }

    /** The languages as a download leaves them in the language folder (the start finds them). */
    private static File installed(String... codes) throws Exception {
        final File folder = new File(ocrFolder(), ResBaseAPI.V("AVYz!dV1xl"));
        folder.mkdirs();
        for (String code : codes)
            Files.createSymbolicLink(new File(folder, code + "." + EXTENSION).toPath(), new File(DEBIAN, code + ".traineddata").toPath());
        return folder;
    }

    /** Tesseract's English data where tess-two reads it: <data path>/tessdata/eng.traineddata. */
    private static void engineData() throws Exception {
        final File tessdata = new File(ocrFolder(), "tessdata");
        tessdata.mkdirs();
        Files.createSymbolicLink(new File(tessdata, "eng.traineddata").toPath(), new File(DEBIAN, "eng.traineddata").toPath());
    }

    /** Settings, then its OCR screen. */
    private PreferenceScreen ocrSettings() {
        open(3);
        settings = (fragment_settings) chain.main.getFragmentManager().findFragmentById(R.id.container);
        final PreferenceScreen root = settings.getPreferenceScreen();
        final PreferenceScreen ocr = (PreferenceScreen) settings.findPreference(ResBaseAPI.V("IfoQjet65i4Wa")).getParent();
        ocr.performClick(root);
        StartChain.frames(chain.main, 100);
        return ocr;
    }

    private void open(int section) {
        final ListView drawer = (ListView) chain.main.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(drawer.getChildAt(section), section, section);
        StartChain.frames(chain.main, 200);
    }

    /** The OCR screen's "download languages" screen: the list asks the server. */
    private static Dialog openLanguages(PreferenceScreen ocr) {
        final PreferenceScreen languages = (PreferenceScreen) ocr.getPreference(ocr.getPreferenceCount() - 1);
        languages.performClick(ocr);
        return languages.getDialog();
    }

    /** The language rows, once the server answered. */
    private ListView rows(Dialog dialog) throws InterruptedException {
        waitFor(() -> {
            final ListView list = (ListView) dialog.findViewById(R.id.listView_ocr_languageList);
            return list != null && list.isShown() && list.getChildCount() > 0;
        });
        return (ListView) dialog.findViewById(R.id.listView_ocr_languageList);
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.textView_ocr_languageName).startsWith(name)) return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View button(View row) {
        return row.findViewById(R.id.button_ocr_languageDownload);
    }

    private List<String> toasts() {
        final List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) texts.add("" + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        return texts;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            StartChain.frames(chain.main, 16);
        }
        assertTrue("waited 10 s; toasts " + toasts(), done.getAsBoolean());
    }

    /** The gesture overlay's screenshot command for a region: the editor opens on the capture. */
    private ScreenshotEditorFullscreenActivity capture(Rect region) {
        backgroundSpenPoller.sendGesture(100, 10, region.left, region.top, region.right, region.bottom, DisplayUtils.displayInfo.orientation, 0, 100);
        StartChain.frames(chain.main, 100);
        final Intent intent = shadowOf(app).getNextStartedActivity();
        final ScreenshotEditorFullscreenActivity editor = Robolectric.buildActivity(ScreenshotEditorFullscreenActivity.class, intent).setup().get();
        StartChain.frames(editor, 100);
        return editor;
    }

    @Test
    public void languageListShowsTheServersLanguagesMarksInstalledOnesAndShowsErrors() throws Exception {
        installed("eng");
        chain = StartChain.run();
        final PreferenceScreen ocr = ocrSettings();
        final Dialog dialog = openLanguages(ocr);
        final ListView list = rows(dialog);
        assertEquals(server.zips.size(), list.getChildCount());
        final View german = row(list, "German"), english = row(list, "English");
        assertEquals("German", text(german, R.id.textView_ocr_languageName));
        assertEquals(DisplayUtils.formatFileSize(server.zips.get("German-deu").length), text(german, R.id.textView_ocr_languageFilesize));
        assertEquals("English (" + app.getString(R.string.ocr_installed).toUpperCase(Locale.getDefault()) + ")", text(english, R.id.textView_ocr_languageName));
        assertEquals("", text(english, R.id.textView_ocr_languageFilesize));
        assertTrue(button(german).isEnabled() && button(english).isEnabled());
        // No server: the error listener says what failed
        dialog.dismiss();
        server.stop();
        server = null;
        openLanguages(ocr);
        waitFor(() -> toasts().contains(app.getString(R.string.general_errorConnection)));
    }

    @Test
    public void aSecondDownloadIsRefusedWhileOneRunsAndAFailedOneFreesTheLock() throws Exception {
        chain = StartChain.run();
        final ListView list = rows(openLanguages(ocrSettings()));
        final View german = button(row(list, "German")), english = button(row(list, "English"));
        final String refused = app.getString(R.string.ocr_preference_anotherDownloadInProgress);
        final String failed = app.getString(R.string.ocr_languageInstallationError);
        // What an earlier download left where downloads go
        final File temp = new File(DisplayUtils.getStorageFile("", "", false, false), ResBaseAPI.V("vz#0CUVWXh:"));
        temp.getParentFile().mkdirs();
        assertTrue(temp.createNewFile());
        // The German download can't post its end while the test holds the main queue: English is
        // refused meanwhile
        synchronized (Looper.getMainLooper().getQueue()) {
            german.performClick();
            english.performClick();
        }
        assertFalse(german.isEnabled());
        waitFor(() -> toasts().contains(failed) && ReflectionHelpers.getStaticField(PreferenceOCRLanguage.class, "downloadingLanguage") == null);
        assertEquals(1, toasts().stream().filter(refused::equals).count());
        // The failed download freed the lock: English may start
        english.performClick();
        assertEquals(1, toasts().stream().filter(refused::equals).count());
        waitFor(() -> toasts().stream().filter(failed::equals).count() == 2);
        // Each stops before it connects: the request method, the hidden literal V("3tk!8cW"), is
        // no HTTP method (HttpURLConnection refuses it). No zip was asked for, nothing installed.
        for (String request : server.requests) assertEquals("/" + ResBaseAPI.V("DR0vVA;lhAd_"), request);
        assertNull(PrefsStore.appPathId);
        assertFalse(temp.exists());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void deletingAnInstalledLanguageRemovesItsFilesAndRewritesTheInstalledList() throws Exception {
        final File folder = installed("eng", "deu");
        chain = StartChain.run();
        // The first one in the installed list (the folder's order) goes
        final String[] codes = PrefsStore.appPathId.split("\\+");
        assertEquals(2, codes.length);
        final String name = codes[0].equals("eng") ? "English" : "German";
        final PreferenceScreen ocr = ocrSettings();
        final Dialog dialog = openLanguages(ocr);
        button(row(rows(dialog), name)).performClick();
        assertFalse(new File(folder, codes[0] + "." + EXTENSION).exists());
        assertTrue(new File(folder, codes[1] + "." + EXTENSION).exists());
        assertEquals(codes[1], PrefsStore.appPathId);
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(app.getPackageName() + ResBaseAPI.V("gnhNXqNr_d"), sent.get(sent.size() - 1).getAction());
        // Listed again, it is offered for download
        dialog.dismiss();
        final View row = row(rows(openLanguages(ocr)), name);
        assertEquals(name, text(row, R.id.textView_ocr_languageName));
        assertEquals(DisplayUtils.formatFileSize(server.zips.get(name + "-" + codes[0]).length), text(row, R.id.textView_ocr_languageFilesize));
    }

    @Test
    public void theTextOfAScreenshotRegionIsReadAndCopiedToTheClipboard() throws Exception {
        // English installed, and the engine's data where tess-two reads it (the app's names for
        // that folder and extension are hidden literals)
        installed("eng");
        engineData();
        PenDevice.install(); // a device found: the settings take changes
        chain = StartChain.run();
        // The OCR libraries load (the receiver's System.loadLibrary calls on boot)
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        StartChain.idle();
        // OCR on, detected text copied to the clipboard
        final PreferenceScreen ocr = ocrSettings();
        settings.findPreference(ResBaseAPI.V("IfoQjet65i4Wa")).performClick(ocr);
        settings.findPreference(ResBaseAPI.V("bB3sRuHNU=ql6")).performClick(ocr);
        StartChain.frames(chain.main, 100);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        StartChain.idle();
        assertTrue(PrefsStore.ocrEnabled);
        assertEquals(1, PrefsStore.ocrDetectedTextAction);
        ocr.getDialog().dismiss();
        // A screenshot of the region that shows the status page's licence title
        open(1);
        final TextView title = find(chain.main.findViewById(R.id.container), app.getString(R.string.fragmentMain_licenceTitle));
        final int[] at = new int[2];
        title.getLocationOnScreen(at);
        final ScreenshotEditorFullscreenActivity editor = capture(new Rect(at[0], at[1], at[0] + title.getWidth(), at[1] + title.getHeight()));
        final ViewGroup frame = (ViewGroup) editor.findViewById(R.id.fullscreen_content);
        waitFor(() -> frame.getChildAt(frame.getChildCount() - 1) instanceof TextView);
        final TextView item = (TextView) frame.getChildAt(frame.getChildCount() - 1);
        final String text = item.getText().toString();
        assertTrue(text, text.startsWith("Licence"));
        item.performClick();
        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void withNoLanguageInstalledAScreenshotShowsNoText() throws Exception {
        engineData(); // the engine could read English, but the app has no language installed
        chain = StartChain.run();
        PrefsStore.ocrEnabled = true;
        final ScreenshotEditorFullscreenActivity editor = capture(new Rect());
        final ViewGroup frame = (ViewGroup) editor.findViewById(R.id.fullscreen_content);
        // The editor's recognition has ended once a task queued after it ran
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        StartChain.frames(editor, 100);
        assertFalse(frame.getChildAt(frame.getChildCount() - 1) instanceof TextView);
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
