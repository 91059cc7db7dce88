package com.dravonex.spencommand;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonex.spencommand.util.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Translates text through a translation service over HTTP, in the protocol of the Apertium web
 * service (APy): GET &lt;url&gt;/listPairs answers the language pairs, GET or POST
 * &lt;url&gt;/translate with langpair=source|target and q=text answers the translated text. The
 * service's address is the Java system property "spencommand.translator.url". The language choice
 * (source, then target; the target's first entry keeps the original text) is shown in the view
 * given to the constructor.
 */
final class Translator {

    /**
     * How the text is sent: in the URL of a GET, or in the body of a POST (long texts).
     */
    enum Variant {
        CLASSIC_NOJAVASCRIPT, ADVANCED_AJAXINTERCEPTION
    }

    /**
     * The two sides of the language choice (1-based).
     */
    static final class ModeCodes {
        // source language
        static final int FIRST_CODE = 1;
        // target language
        static final int SECOND_CODE = 2;

        static int[] codes() {
            return new int[]{FIRST_CODE, SECOND_CODE};
        }
    }

    interface TranslatorCallbacks {
        /**
         * A translation was asked for (main thread).
         */
        void onTranslationStarted();

        /**
         * The last translation asked for has ended, translated or not (main thread).
         */
        void onTranslationEnded();

        /**
         * @param mode ModeCodes.FIRST_CODE (source) or SECOND_CODE (target)
         * @return the position to use in that side's list as shown, or -1 for the one chosen on
         * screen
         */
        int resolveLanguage(int mode);

        /**
         * The translated text (main thread).
         */
        void onTranslated(String text);
    }

    interface TranslatorResultListener {
        /**
         * The original text is shown again (main thread).
         */
        void onOriginalRestored(String text);
    }

    /**
     * Texts longer than this go in a POST body instead of the URL.
     */
    private static final int MAX_GET_LENGTH = 1500;
    private static final int TIMEOUT_MS = 15000;

    TranslatorCallbacks callbacks = null;
    TranslatorResultListener resultListener = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ViewGroup languagesView;
    private Spinner sourceSpinner = null;
    private Spinner targetSpinner = null;
    private TextView label = null;
    private ArrayAdapter<String> sourceAdapter = null;
    private ArrayAdapter<String> targetAdapter = null;

    /**
     * The service's pairs: each source language with its target languages.
     */
    private final LinkedHashMap<String, ArrayList<String>> pairs = new LinkedHashMap<>();
    private final ArrayList<String> sources = new ArrayList<>();
    private boolean languagesLoaded = false;
    private boolean languagesLoading = false;
    private volatile boolean released = false;
    /**
     * The last text asked for, the pair last asked for ("" for the original) and whether a
     * translation waits for the language list.
     */
    private String lastText = null;
    private String shownPair = "";
    private boolean pendingTranslation = false;
    private int requestId = 0;

    /**
     * @param languagesView the layout (a ViewGroup) that gets the language choice, may be NULL
     */
    Translator(final View languagesView) {
        this.languagesView = languagesView instanceof ViewGroup ? (ViewGroup) languagesView : null;
        context = languagesView != null ? languagesView.getContext() : AppController.getAppContext();
        if (this.languagesView != null) {
            sourceSpinner = new Spinner(context, Spinner.MODE_DROPDOWN);
            targetSpinner = new Spinner(context, Spinner.MODE_DROPDOWN);
            label = new TextView(context);
            label.setPadding(8, 0, 8, 0);
            label.setText(R.string.translator_gettingSupportedLanguages);
            sourceAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
            sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            targetAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
            targetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sourceSpinner.setAdapter(sourceAdapter);
            targetSpinner.setAdapter(targetAdapter);
            this.languagesView.addView(sourceSpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            this.languagesView.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            this.languagesView.addView(targetSpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    fillTargets(position >= 0 && position < sources.size() ? sources.get(position) : null);
                    retranslate();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    retranslate();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        loadLanguages();
    }

    /**
     * Translates the text into the chosen language; the result goes to callbacks.onTranslated.
     * @param text the original text
     * @param restoreOriginal TRUE gives the original back through resultListener instead
     */
    void translate(final String text, final boolean restoreOriginal) {
        if (released) return;
        lastText = text;
        if (text == null) {
            showError(context.getString(R.string.translator_dataTypeNotSupported));
            return;
        }
        if (restoreOriginal) {
            requestId++;
            restoreOriginal(text);
            return;
        }
        if (callbacks != null) callbacks.onTranslationStarted();
        if (!languagesLoaded) {
            // The language list starts it once loaded
            pendingTranslation = true;
            loadLanguages();
            return;
        }
        startTranslation(text);
    }

    /**
     * Stops showing results and removes the language choice from its layout.
     */
    void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        if (languagesView != null) {
            languagesView.removeView(sourceSpinner);
            languagesView.removeView(label);
            languagesView.removeView(targetSpinner);
        }
    }

    private void restoreOriginal(final String text) {
        shownPair = "";
        if (resultListener != null) resultListener.onOriginalRestored(text);
    }

    /**
     * A new choice on screen: the last text is shown again in it.
     */
    private void retranslate() {
        if (released || lastText == null || !languagesLoaded) return;
        final String source = language(ModeCodes.FIRST_CODE, null);
        final String target = source != null ? language(ModeCodes.SECOND_CODE, source) : null;
        final String pair = target != null ? source + "|" + target : "";
        if (pair.equals(shownPair)) return;
        translate(lastText, target == null);
    }

    /**
     * @param source the source language, for the target side
     * @return the language code of that side, or NULL (for the target: keep the original)
     */
    private String language(final int mode, final String source) {
        final int chosen = callbacks != null ? callbacks.resolveLanguage(mode) : -1;
        switch (TranslatorSwitchMaps.optionSwitchMap[mode - 1]) {
            case 1: {
                final int position = chosen >= 0 ? chosen : sourceSpinner != null ? sourceSpinner.getSelectedItemPosition() : 0;
                return position >= 0 && position < sources.size() ? sources.get(position) : null;
            }
            case 2: {
                final ArrayList<String> targets = pairs.get(source);
                if (targets == null) return null;
                // Position 0 is the original text
                final int position = chosen >= 0 ? chosen : targetSpinner != null ? targetSpinner.getSelectedItemPosition() : 1;
                return position >= 1 && position <= targets.size() ? targets.get(position - 1) : null;
            }
            default:
                return null;
        }
    }

    private void startTranslation(final String text) {
        final String source = language(ModeCodes.FIRST_CODE, null);
        final String target = source != null ? language(ModeCodes.SECOND_CODE, source) : null;
        if (target == null) {
            restoreOriginal(text);
            if (callbacks != null) callbacks.onTranslationEnded();
            return;
        }
        final Variant variant = text.length() > MAX_GET_LENGTH ? Variant.ADVANCED_AJAXINTERCEPTION : Variant.CLASSIC_NOJAVASCRIPT;
        final int id = ++requestId;
        shownPair = source + "|" + target;
        if (label != null) label.setText(R.string.translator_processTranslation);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                String error = null;
                try {
                    result = requestTranslation(variant, source, target, text);
                } catch (TranslatorException e) {
                    error = e.getMessage();
                }
                final String translated = result;
                final String errorMessage = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the last translation asked for is shown
                        if (released || id != requestId) return;
                        if (label != null) label.setText(R.string.translator_translatingTo);
                        if (errorMessage != null) {
                            showError(errorMessage);
                        } else {
                            if (callbacks != null) callbacks.onTranslated(translated);
                        }
                        if (callbacks != null) callbacks.onTranslationEnded();
                    }
                });
            }
        }, "translator").start();
    }

    /**
     * Reads the service's language pairs on a worker thread and shows them.
     */
    private void loadLanguages() {
        if (languagesLoaded || languagesLoading || released) return;
        languagesLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LinkedHashMap<String, ArrayList<String>> loaded = new LinkedHashMap<>();
                String error = null;
                try {
                    final JSONArray list = request(serviceUrl() + "/listPairs", null).getJSONArray("responseData");
                    for (int i = 0; i < list.length(); i++) {
                        final JSONObject pair = list.getJSONObject(i);
                        final String source = pair.getString("sourceLanguage");
                        ArrayList<String> targets = loaded.get(source);
                        if (targets == null) {
                            targets = new ArrayList<>();
                            loaded.put(source, targets);
                        }
                        targets.add(pair.getString("targetLanguage"));
                    }
                } catch (JSONException e) {
                    error = context.getString(R.string.general_errorParser);
                } catch (TranslatorException e) {
                    error = e.getMessage();
                }
                final String errorMessage = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        languagesLoading = false;
                        if (released) return;
                        if (errorMessage != null) {
                            if (label != null) label.setText(errorMessage);
                            showError(errorMessage);
                            if (pendingTranslation) {
                                pendingTranslation = false;
                                if (callbacks != null) callbacks.onTranslationEnded();
                            }
                            return;
                        }
                        showLanguages(loaded);
                    }
                });
            }
        }, "translatorLanguages").start();
    }

    private void showLanguages(final LinkedHashMap<String, ArrayList<String>> loaded) {
        pairs.clear();
        pairs.putAll(loaded);
        sources.clear();
        sources.addAll(loaded.keySet());
        languagesLoaded = true;
        if (sourceAdapter != null) {
            sourceAdapter.clear();
            for (String source : sources) sourceAdapter.add(languageName(source));
            sourceAdapter.notifyDataSetChanged();
            // The first source that translates into the device's language is chosen
            int sourcePosition = 0;
            for (int i = 0; i < sources.size(); i++) {
                if (deviceLanguagePosition(pairs.get(sources.get(i))) >= 0) {
                    sourcePosition = i;
                    break;
                }
            }
            sourceSpinner.setSelection(sourcePosition);
            fillTargets(sources.isEmpty() ? null : sources.get(sourcePosition));
            label.setText(R.string.translator_translatingTo);
        }
        if (pendingTranslation) {
            pendingTranslation = false;
            if (lastText != null) startTranslation(lastText);
        }
    }

    /**
     * The target list of a source language: the original first, then its target languages; the
     * device's language is chosen, else the first of them.
     */
    private void fillTargets(final String source) {
        if (targetAdapter == null) return;
        targetAdapter.clear();
        targetAdapter.add(context.getString(R.string.general_none));
        final ArrayList<String> targets = source != null ? pairs.get(source) : null;
        if (targets != null) {
            for (String target : targets) targetAdapter.add(languageName(target));
        }
        targetAdapter.notifyDataSetChanged();
        final int devicePosition = deviceLanguagePosition(targets);
        targetSpinner.setSelection(devicePosition >= 0 ? devicePosition + 1 : targets != null && !targets.isEmpty() ? 1 : 0);
    }

    /**
     * @return the position of the device's language among the languages (codes such as "eng" or
     * "eng_US"), or -1
     */
    private static int deviceLanguagePosition(final ArrayList<String> languages) {
        if (languages == null) return -1;
        String device;
        try {
            device = Locale.getDefault().getISO3Language();
        } catch (RuntimeException e) {
            return -1;
        }
        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i).equals(device) || languages.get(i).startsWith(device + "_")) return i;
        }
        return -1;
    }

    private void showError(final String message) {
        backgroundSpenPoller.showToast(message, Toast.LENGTH_LONG);
    }

    private static String languageName(final String code) {
        final String name = new Locale(code).getDisplayLanguage();
        return name == null || name.isEmpty() || name.equalsIgnoreCase(code) ? code : name;
    }

    /**
     * @return the service's address without a trailing slash
     */
    private String serviceUrl() throws TranslatorException {
        String url = System.getProperty("spencommand.translator.url");
        if (url == null || url.trim().isEmpty()) {
            throw new TranslatorException(context.getString(R.string.translator_serviceDisabledBySettings));
        }
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    private String requestTranslation(final Variant variant, final String source, final String target, final String text) throws TranslatorException {
        final String query;
        try {
            query = "langpair=" + URLEncoder.encode(source + "|" + target, "UTF-8") + "&markUnknown=no&q=" + URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new TranslatorException(context.getString(R.string.translator_dataTypeNotSupported));
        }
        final JSONObject answer;
        switch (TranslatorSwitchMaps.variantSwitchMap[variant.ordinal()]) {
            case 1:
                answer = request(serviceUrl() + "/translate?" + query, null);
                break;
            case 2:
                answer = request(serviceUrl() + "/translate", query);
                break;
            default:
                throw new TranslatorException(context.getString(R.string.translator_dataTypeNotSupported));
        }
        try {
            return answer.getJSONObject("responseData").getString("translatedText");
        } catch (JSONException e) {
            throw new TranslatorException(context.getString(R.string.general_errorParser));
        }
    }

    /**
     * One request to the service: a GET, or a form POST when body is given.
     * @return the JSON answer
     */
    private JSONObject request(final String url, final String body) throws TranslatorException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                final OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            } else {
                connection.setRequestMethod("GET");
            }
            final int code = connection.getResponseCode();
            final InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            final String text = in != null ? readAll(in) : "";
            JSONObject json = null;
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                if (code < 400) throw new TranslatorException(context.getString(R.string.general_errorParser));
            }
            if (code >= 400 || json.optInt("responseStatus", 200) != 200) {
                final String details = json != null ? json.optString("responseDetails", "") : "";
                throw new TranslatorException(context.getString(R.string.general_errorServer) + " (" + code + ")"
                        + (details.isEmpty() || details.equals("null") ? "" : ": " + details));
            }
            return json;
        } catch (SocketTimeoutException e) {
            throw new TranslatorException(context.getString(R.string.general_errorTimeout));
        } catch (IOException e) {
            throw new TranslatorException(context.getString(R.string.general_errorConnection));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * A failed request; the message is the text shown.
     */
    private static final class TranslatorException extends Exception {
        TranslatorException(final String message) {
            super(message);
        }
    }
}
