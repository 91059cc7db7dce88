package com.dravonex.spencommand;

import static com.dravonex.spencommand.ClipboardTest.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.ListPreference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The translator from its starts: a clip in the clipboard manager's window, and the text the
 * Xposed module's "translate" item broadcasts (TranslatorActivity); the language choice, the
 * original restored, the errors. The service is the stand-in stubs/translator-service (Debian's
 * apertium-apy with apertium-eng-spa) on this machine: at the address the run gives
 * (-Dspencommand.translator.url), else started here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TranslatorTest {

    private static Process service;
    private static String url;
    private Application app;
    private StartChain chain;
    private fragment_settings settings;

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @BeforeClass
    public static void translationService() throws Exception {
        url = System.getProperty("spencommand.translator.url");
        if (url == null) {
            final int port = freePort();
            service = new ProcessBuilder("stubs/translator-service", "" + port).redirectErrorStream(true)
                    .redirectOutput(new File(System.getProperty("build.dir", "target"), "translator-service.log")).start();
            url = "http://127.0.0.1:" + port;
        }
        for (int i = 0; i < 600; i++) {
            try {
                new URL(url + "/listPairs").openStream().close();
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        fail("no translation service at " + url);
    }

    @AfterClass
    public static void stopService() {
        if (service != null) service.destroy();
        else System.setProperty("spencommand.translator.url", url);
    }

    @After
    public void stop() {
        System.clearProperty("spencommand.translator.url");
        chain.service.onDestroy();
        ClipboardFloating.release(app);
    }

    /** The app started with the translator's address set, on the settings screen. */
    private void start(final String address) throws Exception {
        System.setProperty("spencommand.translator.url", address);
        newProcess();
        app = RuntimeEnvironment.getApplication();
        PenDevice.install();
        chain = StartChain.run();
        settings = settings(chain);
    }

    private static void waitFor(final Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(50);
            idle(Duration.ofMillis(10));
        }
        assertTrue(condition.call());
    }

    /** The language lists: 0 source, 2 target. */
    private static Spinner list(final View languages, final int index) {
        return (Spinner) ((ViewGroup) languages).getChildAt(index);
    }

    @SuppressWarnings("unchecked")
    private static void choose(final Spinner list, final String language) {
        list.setSelection(((ArrayAdapter<String>) list.getAdapter()).getPosition(language));
        StartChain.idle();
    }

    /** The Xposed module's "translate" item: its broadcast, then the translator window it opens. */
    private TranslatorActivity translate(final String text) {
        app.sendBroadcast(new Intent("com.dravonex.spencommand.XPEN_TRANSLATE_TEXT").setComponent(new ComponentName(app, broadcastsReceiver.class))
                .putExtra(Intent.EXTRA_TEXT, text));
        StartChain.idle();
        return Robolectric.buildActivity(TranslatorActivity.class, org.robolectric.Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void clipInTheWindowIsTranslatedAndTheOriginalRestored() throws Exception {
        start(url);
        for (String row : new String[] {"KjG55))Xv33J77", "1Tzvp5gdW129i.", "xd#HEaWv;)EmM"}) tap(settings, row);
        ((ClipboardManager) app.getSystemService(ClipboardManager.class))
                .setPrimaryClip(new ClipData(new ClipDescription("notes", new String[] {PLAIN}), new ClipData.Item("La casa es grande.")));
        StartChain.idle();
        final View languages = window().findViewById(R.id.include_translator_languages);
        assertTrue(languages.isShown());
        // From Spanish into the device's language; a translation is not edited
        waitFor(() -> "The house is big.".equals(text(TEXT)));
        assertEquals("Spanish", list(languages, 0).getSelectedItem());
        assertEquals("English", list(languages, 2).getSelectedItem());
        assertFalse(window().findViewById(R.id.radioButton_clipboardFloating_simpletext).isEnabled());
        assertFalse(window().findViewById(TEXT).performLongClick());
        // Once translated, the window fades out after 30 s; the next clip opens it again
        idle(Duration.ofSeconds(32));
        assertNull(window());
        ((ClipboardManager) app.getSystemService(ClipboardManager.class))
                .setPrimaryClip(new ClipData(new ClipDescription("notes", new String[] {PLAIN}), new ClipData.Item("La casa es grande!")));
        StartChain.idle();
        waitFor(() -> "The house is big!".equals(text(TEXT)));
        // No target language: the original, editable again
        choose(list(window().findViewById(R.id.include_translator_languages), 2), app.getString(R.string.general_none));
        assertEquals("La casa es grande!", text(TEXT));
        assertTrue(window().findViewById(TEXT).performLongClick() && shown(R.id.editText_clipboardFloating_text));
        window().findViewById(R.id.button_clipboardFloating_cancel).performClick();
    }

    @Test
    public void translateBroadcastOpensTheWindowWhereTheSettingsSayInTheLanguagesChosen() throws Exception {
        start(url);
        tap(settings, "1Tzvp5gdW129i.");
        final ListPreference position = (ListPreference) settings.findPreference("Wqyfo8iVNkJiR");
        assertTrue(position.getOnPreferenceChangeListener().onPreferenceChange(position, "2"));
        final TranslatorActivity window = translate("Hello world, the house is big.");
        assertEquals(Gravity.BOTTOM, window.getWindow().getAttributes().gravity);
        final TextView text = window.findViewById(R.id.textView_translator_text);
        final View languages = window.findViewById(R.id.include_translator_languages);
        // The service's source languages; English chosen: into Spanish
        waitFor(() -> list(languages, 0).getCount() == 2);
        choose(list(languages, 0), "English");
        assertEquals("Spanish", list(languages, 2).getSelectedItem());
        waitFor(() -> "Hola Mundo, la casa es grande.".equals(text.getText().toString()));
        choose(list(languages, 2), app.getString(R.string.general_none));
        assertEquals("Hello world, the house is big.", text.getText().toString());
    }

    @Test
    public void errorsAreShownWithTheirStrings() throws Exception {
        // No service at the address
        start("http://127.0.0.1:" + freePort());
        // The translator off in the settings
        assertEquals(app.getString(R.string.translator_serviceDisabledBySettings),
                ((TextView) translate("Hello").findViewById(R.id.textView_translator_text)).getText().toString());
        tap(settings, "1Tzvp5gdW129i.");
        final TranslatorActivity window = translate("Hello");
        waitFor(() -> app.getString(R.string.general_errorConnection).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Hello", ((TextView) window.findViewById(R.id.textView_translator_text)).getText().toString());
        // No address set
        System.clearProperty("spencommand.translator.url");
        translate("Hello");
        waitFor(() -> app.getString(R.string.translator_serviceDisabledBySettings).equals(ShadowToast.getTextOfLatestToast()));
    }
}
