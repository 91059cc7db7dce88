package com.dravonex.spencommand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

/**
 * Translator window for a text chosen in another app (Intent.EXTRA_TEXT; the service's
 * translateText starts it), at the window position the settings give.
 */
public class TranslatorActivity extends Activity {

    private Translator translator = null;
    private TextView textView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translator);
        // Settings: 0 top, 1 center, 2 bottom
        final Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (PrefsStore.translatorWindowPosition) {
            case 0:
                window.setGravity(Gravity.TOP);
                break;
            case 2:
                window.setGravity(Gravity.BOTTOM);
                break;
            default:
                window.setGravity(Gravity.CENTER);
                break;
        }
        textView = (TextView) findViewById(R.id.textView_translator_text);
        showText(getIntent());
    }

    /**
     * Shows the intent's text and asks for its translation.
     */
    private void showText(final Intent intent) {
        if (!PrefsStore.translatorEnabled) {
            textView.setText(R.string.translator_serviceDisabledBySettings);
            return;
        }
        final CharSequence text = intent != null ? intent.getCharSequenceExtra(Intent.EXTRA_TEXT) : null;
        if (text == null) {
            textView.setText(R.string.translator_dataTypeNotSupported);
            return;
        }
        textView.setText(text);
        if (translator == null) {
            translator = new Translator(findViewById(R.id.include_translator_languages));
            translator.callbacks = new Translator.TranslatorCallbacks() {
                @Override
                public void onTranslationStarted() {
                    // The original stays until the translation comes
                }

                @Override
                public void onTranslationEnded() {
                    // Nothing
                }

                @Override
                public int resolveLanguage(int mode) {
                    return -1;
                }

                @Override
                public void onTranslated(String result) {
                    textView.setText(result);
                }
            };
            translator.resultListener = new Translator.TranslatorResultListener() {
                @Override
                public void onOriginalRestored(String original) {
                    textView.setText(original);
                }
            };
        }
        translator.translate(text.toString(), false);
    }

    @Override
    protected void onDestroy() {
        if (translator != null) {
            translator.release();
            translator = null;
        }
        super.onDestroy();
    }
}
