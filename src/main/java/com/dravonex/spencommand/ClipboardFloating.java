/*
 * Keeps an in-memory history of clipboard text and shows it in a floating overlay window that
 * appears when new text is copied and fades away on a timer. start() registers a clipboard-change
 * listener and seeds the history. Each new text clip goes from readClipboard into showFloating,
 * which inflates the overlay once and afterwards only adds and displays entries through showItem.
 * All state is static and shared: clipItems and currentIndex select the visible entry, pinned and
 * editing hold off hiding, and hideTask on the shared handler fades and removes the windows. A
 * one-pixel dummy window tracks the visible display frame so the overlay can be repositioned, and
 * release() tears everything down until start() runs again.
 */
package com.dravonex.spencommand;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dravonex.spencommand.util.RelativeLayoutInterceptHoverEvents;
import com.googlecode.tesseract.android.ResBaseAPI;

import java.util.ArrayList;

/**
 * Every field and method is static, so the overlay, the history and their listeners are
 * process-wide and shared by all callers.
 */
final class ClipboardFloating {
    /**
     * Created with the looper of the thread that first loads the class. release() sets it to null
     * and start() makes a new one, so code that can run after release checks it for null, as
     * scheduleHide does.
     */
    private static Handler handler = new Handler();
    /**
     * Index into clipItems of the entry on screen; -1 means none is selected.
     */
    private static int currentIndex = -1;
    static  RelativeLayoutInterceptHoverEvents floatingView;
    private static WindowManager.LayoutParams floatingParams;
    /**
     * The single first-phase hide task, created by start(). Because release() nulls it, start()
     * also uses it as the marker that a history list already exists.
     */
    private static FloatingHideTask hideTask;
    /**
     * Hides the overlay at once on a touch outside it or a cancelled gesture, unless the overlay
     * is pinned or an edit is open.
     */
    private static View.OnTouchListener outsideTouchListener;
    /**
     * Consumes every touch; it is installed during the fade and on release so the overlay takes no
     * input while it is being removed.
     */
    private static View.OnTouchListener blockTouchListener;
    /**
     * Watches horizontal swipes and restarts the hide timer on every touch; noopInterceptor passes
     * every event through and replaces it during the fade.
     */
    private static RelativeLayoutInterceptHoverEvents.TouchInterceptor touchInterceptor;
    private static RelativeLayoutInterceptHoverEvents.TouchInterceptor noopInterceptor;
    private static CompoundButton.OnCheckedChangeListener expandToggleListener;
    private static ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    /**
     * History in capture order, newest at the end; null before start() and after release().
     */
    private static ArrayList<ClipItem> clipItems;
    /**
     * pinned mirrors the expand toggle and stops timed hides; editing is true while the edit box
     * is open and blocks both outside-touch hides and a second edit.
     */
    private static boolean pinned, editing;
    private static int touchDownX, swipeDeltaX;
    /**
     * hashCode of the last captured text, so the same text is not captured twice in a row; 0 means
     * nothing is recorded.
     */
    private static int lastClipHash = 0;
    /**
     * One-pixel, nearly transparent, non-focusable window whose visible display frame sets the
     * overlay's vertical position.
     */
    private static ImageView dummyView;
    private static WindowManager.LayoutParams dummyParams;
    /**
     * Held statically and bound to the current overlay's language views; both the second hide
     * phase and release() free it and set it to null.
     */
    @SuppressLint("StaticFieldLeak")
    private static Translator translator;
    /**
     * The entry whose text was last passed to the translator; the translator callbacks act on it.
     */
    private static ClipItem translatorItem;
    /**
     * The edit box that already has the character count watcher.
     */
    private static EditText watchedEditText;
    /**
     * Time of the last hover entry onto the delete icon. Both the delete click and the long press
     * act only within a limited time after it.
     */
    private static long lastDeleteTapTime;

    /**
     * Hides in two phases. With delay 0 it blocks input and fades the overlay to transparent over
     * 1000 ms, then posts a new instance with a nonzero delay. That second instance frees the
     * translator and removes the dummy and overlay windows.
     */
    private static final class FloatingHideTask implements Runnable {
        private long delay = 0L;

        FloatingHideTask(long delay) {
            this.delay = delay;
        }

        @Override
        public void run() {
            // The overlay may already be gone through release() or an earlier task.
            if (floatingView == null) return;

            if (this.delay <= 0) {
                floatingView.setOnTouchListener(blockTouchListener);
                floatingView.setTouchInterceptor(noopInterceptor);
                floatingView.animate().alpha(0.0f).setDuration(1000);
                // The extra 100 ms lets the 1000 ms fade finish first. This is a separate instance
                // from hideTask, so removeCallbacks(hideTask) does not cancel it.
                handler.postDelayed(new FloatingHideTask(1000), 1100);
            } else {
                if (ClipboardFloating.translator != null) {
                    ClipboardFloating.translator.release();
                    ClipboardFloating.translator = null;
                }

                WindowManager wm = (WindowManager) floatingView.getContext().getSystemService(Context.WINDOW_SERVICE);

                // The dummy is detached synchronously, and dummyParams is cleared too, so the next
                // showFloating builds fresh 1x1 parameters.
                if (dummyView != null) {
                    if (wm != null) wm.removeViewImmediate(dummyView);
                    dummyView = null;
                }

                dummyParams = null;

                if (wm != null) wm.removeView(floatingView);
                floatingView = null;
            }
        }
    }

    /**
     * One history entry: title markup, plain text and an optional HTML form, with cached hashes
     * that copyToClipboard compares against.
     */
    final static class ClipItem {
        String title, text, html;
        int textHash = 0;
        int htmlHash = 0;

        // -1: automatic, 0: plain text, 1: HTML
        short format = -1;
        /**
         * True while the main view shows a translation; while set, the format radios are disabled
         * and the edit long-press is removed.
         */
        boolean translated = false;

        ClipItem(String title, String text, String html) {
            this.title = title;

            this.setText(text);
            this.setHtml(html);
        }

        /**
         * Called when an entry leaves the history. It nulls the strings and hashes but leaves
         * format and translated untouched.
         */
        public void clear() {
            this.title = null;
            this.text = null;
            this.textHash = 0;
            this.html = null;
            this.htmlHash = 0;
        }

        /**
         * Text and hash are always set together so textHash matches text; null text gives hash 0.
         */
        final void setText(String txt) {
            this.text = txt;
            this.textHash = txt != null ? txt.hashCode() : 0;
        }

        final void setHtml(String txt) {
            this.html = txt;
            this.htmlHash = txt != null ? txt.hashCode() : 0;
        }
    }

    /**
     * Shared by every showItem call; -2 moves one entry forward and the previous arrow's listener
     * uses -1.
     */
    private static final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showItem(-2);
        }
    };

    private static final View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showItem(-1);
        }
    };

    // direction: -1 shows the previous item, -2 the next one, any other value keeps the current index
    private static void showItem(int direction) {
        // With no history there is nothing to show. Values below -2, such as the -3 addItem
        // returns when no list exists, also stop here.
        if (clipItems == null || clipItems.size() <= 0 || direction < -2) return;
        if (direction == -1) currentIndex--;
        else if (direction == -2) currentIndex++;

        // Clamps instead of wrapping. With 3 entries at index 2, next gives 3, which is pulled
        // back to 2, so the arrows stop at both ends.
        if (currentIndex < 0) currentIndex = 0;
        else if (currentIndex >= clipItems.size()) currentIndex = clipItems.size() - 1;

        final int itemNumber = currentIndex + 1;
        final ClipItem item = clipItems.get(currentIndex);

        // Using translator
        if (PrefsStore.translatorInClipboard && PrefsStore.translatorEnabled) {
            // Created lazily on the language views of the current overlay. Because the hide task
            // and release() drop it, each new overlay gets a new translator.
            if (translator == null) {
                translator = new Translator(
                        ClipboardFloating.floatingView.findViewById(R.id.include_translator_languages));

                translator.callbacks = new Translator.TranslatorCallbacks() {
                    @Override
                    public void onTranslationStarted() {
                        // A running translation keeps the overlay up by cancelling the pending
                        // hide, and both format radios stay disabled until it is done.
                        ClipboardFloating.handler.removeCallbacks(ClipboardFloating.hideTask);
                        updateSimpleTextRadio(ClipboardFloating.translatorItem, true);
                    }

                    @Override
                    public void onTranslationEnded() {
                        // The overlay may hide again once the translation is over.
                        scheduleHide(30000);
                    }

                    @Override
                    public int resolveLanguage(int i) {
                        return -1;
                    }

                    @Override
                    public void onTranslated(String r) {
                        // updateText renders the result as HTML and, because translated is now
                        // true, removes the edit long-press.
                        ClipboardFloating.translatorItem.translated = true;
                        updateText(r, ClipboardFloating.translatorItem, true);
                    }
                };

                translator.resultListener = new Translator.TranslatorResultListener() {
                    @Override
                    public void onOriginalRestored(String r) {
                        // Returning to the original text re-enables editing and the format radios
                        // through updateText.
                        ClipboardFloating.translatorItem.translated = false;
                        updateText(r, ClipboardFloating.translatorItem, false);
                    }
                };
            }

            // Must be set before translate() so the callbacks update this entry and not the one
            // shown before.
            ClipboardFloating.translatorItem = item;
            translator.translate(item.text, false);
        }

        final TextView title = (TextView) ClipboardFloating.floatingView.findViewById(R.id.textView_clipboardFloating_title);
        if (title != null) {
            // Shows the position in bold before the title. For example, the second of five entries
            // reads 2/5, and the title may itself carry HTML.
            title.setText(Html.fromHtml("(<b>" + itemNumber + "/" + clipItems.size() + "</b>) " + item.title));
        }

        // (re)Update main text
        updateText(item.text, item, false);

        final ImageView nextIcon = (ImageView) ClipboardFloating.floatingView.findViewById(R.id.imageView_clipboardFloating_nextIcon);
        if (nextIcon != null) {
            // The next arrow shows only when an entry follows. INVISIBLE keeps the arrow's layout
            // space so the header does not shift.
            if (clipItems.size() > currentIndex + 1) {
                nextIcon.setVisibility(View.VISIBLE);
            } else {
                nextIcon.setVisibility(View.INVISIBLE);
            }
            nextIcon.setOnClickListener(ClipboardFloating.nextClickListener);
        }

        final ImageView prevIcon = (ImageView) ClipboardFloating.floatingView.findViewById(R.id.imageView_clipboardFloating_prevIcon);
        if (prevIcon != null) {
            if (currentIndex > 0) {
                prevIcon.setVisibility(View.VISIBLE);
            } else {
                prevIcon.setVisibility(View.INVISIBLE);
            }
            prevIcon.setOnClickListener(ClipboardFloating.prevClickListener);
        }

        final ImageView deleteIcon = ClipboardFloating.floatingView.findViewById(R.id.imageView_clipboardFloating_delete);
        if (deleteIcon != null) {
            // Hover enter records the time that arms the delete actions and brightens the icon;
            // hover exit dims it back to 0.35.
            deleteIcon.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_HOVER_ENTER:
                            v.setAlpha(1.0f);
                            ClipboardFloating.lastDeleteTapTime = SystemClock.elapsedRealtime();
                            break;
                        case MotionEvent.ACTION_HOVER_EXIT:
                            v.setAlpha(0.35f);
                            break;
                    }
                    return false;
                }
            });

            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No entry is selected, so it normalises the index to -1 and does nothing.
                    if (ClipboardFloating.currentIndex < 0) {
                        ClipboardFloating.currentIndex = -1;
                        return;
                    }

                    long now = SystemClock.elapsedRealtime();

                    // A click counts only within 2000 ms of the last hover onto the icon; later
                    // clicks are ignored.
                    if (now - ClipboardFloating.lastDeleteTapTime >= 2000) {
                        return;
                    }

                    try {
                        // An index that no longer fits the list is caught and skipped.
                        ClipboardFloating.ClipItem clip = ClipboardFloating.clipItems.remove(ClipboardFloating.currentIndex);
                        if (clip != null) clip.clear();
                    } catch (IndexOutOfBoundsException ignored) {
                    }

                    // After a removal the index is stepped back until it is in range, stopping at
                    // 0.
                    while (ClipboardFloating.currentIndex >= ClipboardFloating.clipItems.size()
                            && ClipboardFloating.currentIndex > 0) {

                        --ClipboardFloating.currentIndex;
                    }

                    if (ClipboardFloating.currentIndex < 0) ClipboardFloating.currentIndex = 0;

                    if (ClipboardFloating.clipItems.size() > 0) {

                        // Example: with [A, B, C] at index 0, deleting A leaves [B, C] at index 0.
                        // handleOnDeleteCurrent then moves B to the end, giving [C, B] at index 1,
                        // and puts B on the system clipboard.
                        ClipboardFloating.showItem(ClipboardFloating.currentIndex);

                        handleOnDeleteCurrent(v.getContext());
                    } else {
                        // The last entry is gone. This unpins, forgets lastClipHash so the same
                        // text can be captured again, hides at once and clears the selection.
                        ClipboardFloating.pinned = false;
                        ClipboardFloating.lastClipHash = 0;
                        ClipboardFloating.handler.postDelayed(ClipboardFloating.hideTask, 0);
                        ClipboardFloating.currentIndex = -1;
                    }
                }
            });

            deleteIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    long now = SystemClock.elapsedRealtime();

                    // The long press clears everything only if it starts within captureIntervalMs
                    // of the hover entry. Returning false leaves the event unconsumed.
                    if (now - lastDeleteTapTime >= PrefsStore.captureIntervalMs) {
                        return false;
                    }

                    // The hide is posted first, and the history is emptied right after on the same
                    // thread, before the task runs.
                    ClipboardFloating.handler.postDelayed(ClipboardFloating.hideTask, 0);

                    for (ClipItem clip : ClipboardFloating.clipItems) {
                        //noinspection RedundantCast
                        ((ClipItem) clip).clear();
                    }
                    ClipboardFloating.clipItems.clear();
                    ClipboardFloating.lastClipHash = 0;

                    try {
                        ClipboardManager cm = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Also puts an empty plain-text clip on the system clipboard; any
                        // exception here is swallowed.
                        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(null, null));
                    } catch (Exception ignored) {
                    }

                    backgroundSpenPoller.showToast(v.getContext().getString(R.string.clipboardManager_historyCleared),
                            Toast.LENGTH_SHORT);

                    return true;
                }
            });
        }

        updateSimpleTextRadio(item, false);

        final EditText editText = (EditText) ClipboardFloating.floatingView.findViewById(R.id.editText_clipboardFloating_text);
        // Adds the character-count watcher once per EditText instance. showItem runs on every
        // navigation, so without this check the watchers would stack up.
        if (editText != null && editText != ClipboardFloating.watchedEditText) {
            ClipboardFloating.watchedEditText = editText;
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    TextView charCount = (TextView) ClipboardFloating.floatingView.findViewById(R.id.textView_clipboardFloating_editingCharCount);
                    if (charCount != null) charCount.setText(charCount.getContext().getString(R.string.clipboardManager_characters) + ": " + s.length());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        final Button cancel = (Button) ClipboardFloating.floatingView.findViewById(R.id.button_clipboardFloating_cancel);
        if (cancel != null) {
            // The entry rides in the view tag, so the button acts on whichever entry showItem
            // displayed last.
            cancel.setTag(item);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipItem item = (ClipItem) v.getTag();
                    if (item != null) finishEditing(v.getContext(), item, false);
                }
            });
        }

        final Button save = (Button) ClipboardFloating.floatingView.findViewById(R.id.button_clipboardFloating_save);
        if (save != null) {
            save.setTag(item);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipItem item = (ClipItem) v.getTag();
                    if (item != null) finishEditing(v.getContext(), item, true);
                }
            });
        }
    }

    /**
     * Appends a new entry and returns its index, which is always the last one. It returns -3 when
     * start() has not created the list, and showItem treats that value as a no-op.
     */
    private static int addItem(String title, String text, String html) {
        if (ClipboardFloating.clipItems == null) return -3;
        ClipboardFloating.clipItems.add(new ClipItem(title, text, html));
        return ClipboardFloating.clipItems.size() - 1;
    }

    /**
     * Restarts the hide timer. It cancels any pending hide, returns the overlay to full opacity in
     * 1 ms to undo a fade in progress, and posts a new hide unless the overlay is pinned.
     */
    private static void scheduleHide(long duration) {
        if (ClipboardFloating.handler == null ||
                ClipboardFloating.hideTask == null ||
                ClipboardFloating.floatingView == null) {

            return;
        }

        ClipboardFloating.handler.removeCallbacks(ClipboardFloating.hideTask);

        ClipboardFloating.floatingView.animate().alpha(1.0f).setDuration(1);

        if (!ClipboardFloating.pinned) {
            ClipboardFloating.handler.postDelayed(ClipboardFloating.hideTask, duration);
        }
    }

    /**
     * Display time for newly copied text: 2500 ms plus 20 ms per character, capped at
     * PrefsStore.captureIntervalMs. For example, 100 characters give 4500 ms if the cap is at
     * least that high.
     */
    private static long durationFor(String text) {
        int base = 2500;
        int perChar = 20;

        int calc = base + (text.length() * perChar);

        if (calc > PrefsStore.captureIntervalMs) return PrefsStore.captureIntervalMs;

        return calc;
    }

    /**
     * Reads the current primary clip and takes at most one new text from it. fromStart adds it
     * silently to the history; otherwise showFloating adds it and shows the overlay.
     */
    private static void readClipboard(Context context, ClipboardManager cm, boolean fromStart) {
        if (cm == null) return;

        ClipData data = cm.getPrimaryClip();
        if (data == null) return;

        // Startup entries get a bold startup label. Live copies get the copied label plus the
        // foreground process name; showItem renders either label as HTML.
        String title = "<b>" + context.getString(R.string.clipboardManager_foundedAtStartup) + "</b>";
        if (!fromStart) {
            title = context.getString(R.string.clipboardManager_copied);

            ActivityManager.RunningAppProcessInfo runningInfo = backgroundSpenPoller.getForegroundProcess(context);
            if (runningInfo != null) {
                title += " " + context.getString(R.string.clipboardManager_from)
                    + ": <b>" + DisplayUtils.getProcessName(context, runningInfo.pid) + "</b>";
            }
        }

        ClipData.Item item;
        int i, mimeTextCount;
        boolean found = false;
        String text = null;
        String mime;

        // Walks the MIME types in the clip description and stops at the first one that yields new
        // text.
        if (data.getDescription() != null) {
            mimeTextCount = data.getDescription().getMimeTypeCount();
            for (i = 0; i < mimeTextCount; i++) {
                mime = data.getDescription().getMimeType(i);

                found = false;

                // The MIME type is compared against a value from ResBaseAPI.V. This branch always
                // reads item 0 and also keeps an HTML form via coerceToHtmlText.
                if (mime.equalsIgnoreCase(ResBaseAPI.V("EkDUlAXD?cS"))) {
                    item = data.getItemAt(0);
                    if (item != null) {
                        // String.valueOf turns a null getText() into the string "null".
                        text = String.valueOf(item.getText());
                        // Skips empty text, text equal to a second ResBaseAPI.V value, and text
                        // whose hash matches lastClipHash, so a repeated copy is not added twice.
                        if (!text.isEmpty() && !text.equalsIgnoreCase(ResBaseAPI.V("ij?kvc08K"))
                                && text.hashCode() != ClipboardFloating.lastClipHash) {
                            found = true;
                            if (fromStart) {
                                addItem(title, text, item.coerceToHtmlText(context));
                            } else {
                                showFloating(context, title, text, item.coerceToHtmlText(context));
                            }
                        }
                    }
                } else if (mime.equalsIgnoreCase(ResBaseAPI.V("byw7Ab;B")) && i == 0) {
                    // This second MIME branch applies only to the first MIME type and stores no
                    // HTML.
                    item = data.getItemAt(i);
                    if (item != null) {
                        text = String.valueOf(item.getText());
                        if (!text.isEmpty() && !text.equalsIgnoreCase(ResBaseAPI.V("ij?kvc08K"))
                                && text.hashCode() != ClipboardFloating.lastClipHash) {
                            found = true;
                            if (fromStart) {
                                addItem(title, text, null);
                            } else {
                                showFloating(context, title, text, null);
                            }
                        }
                    }
                }

                if (found) {
                    // Recording the hash here is what makes the next change event with the same
                    // text fail the check above.
                    ClipboardFloating.lastClipHash = text.hashCode();
                    break;
                }
            }
        }
    }

    /**
     * Leaves edit mode. A commit stores the edited text as plain text, drops the HTML and sets
     * format 0; a cancel keeps the entry as it was. Either way it restores the normal controls,
     * shrinks the dummy window back to 1x1 and redraws the entry through showItem.
     */
    private static void finishEditing(Context context, ClipboardFloating.ClipItem item, boolean commit) {
        final EditText editText = (EditText) ClipboardFloating.floatingView.findViewById(R.id.editText_clipboardFloating_text);
        if (editText == null) return;

        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        TextView mainText = (TextView) ClipboardFloating.floatingView.findViewById(R.id.textView_clipboardFloating_text);
        if (mainText != null) {
            editText.setVisibility(View.GONE);

            if (commit) {
                item.setText(editText.getText().toString());
                // The old HTML no longer matches the edited text, so it is discarded.
                item.setHtml(null);
                item.format = 0;

                mainText.setText(item.text);
                // After a commit the entry has no HTML, so the rich-text radio ends up disabled.
                updateRichTextRadio(item, isRichText(item), item.html != null && !item.translated);
            }

            mainText.setVisibility(View.VISIBLE);
        }

        ImageView nextIcon = (ImageView) ClipboardFloating.floatingView.findViewById(R.id.imageView_clipboardFloating_nextIcon);
        if (nextIcon != null) {
            if (clipItems.size() > currentIndex + 1)
                nextIcon.setVisibility(View.VISIBLE);
            else
                nextIcon.setVisibility(View.INVISIBLE);
        }

        ImageView prevIcon = (ImageView) ClipboardFloating.floatingView.findViewById(R.id.imageView_clipboardFloating_prevIcon);
        if (prevIcon != null) {
            if (currentIndex > 0)
                prevIcon.setVisibility(View.VISIBLE);
            else
                prevIcon.setVisibility(View.INVISIBLE);
        }

        ToggleButton toggleButton = ClipboardFloating.floatingView.findViewById(R.id.toggleButton_clipboardFloating_expand);
        if (toggleButton != null) {
            toggleButton.setVisibility(View.VISIBLE);
        }

        updateInfoText(item, false);

        RelativeLayout tools = ClipboardFloating.floatingView.findViewById(R.id.relativeLayout_clipboardFloating_tools);
        if (tools != null) {
            tools.setVisibility(View.VISIBLE);

            RelativeLayout editTools = ClipboardFloating.floatingView.findViewById(R.id.relativeLayout_clipboardFloating_toolsEditing);
            if (editTools != null) {
                editTools.setVisibility(View.GONE);
            }
        }

        // The dummy was stretched to full screen when editing began; this puts it back to one
        // pixel.
        if (ClipboardFloating.dummyView != null && ClipboardFloating.dummyParams != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            ClipboardFloating.dummyParams.width = 1; // px
            ClipboardFloating.dummyParams.height = 1; // px
            if (wm != null) wm.updateViewLayout(ClipboardFloating.dummyView, ClipboardFloating.dummyParams);
        }

        // Cleared before showItem so that outside touches can hide the overlay again.
        ClipboardFloating.editing = false;

        ClipboardFloating.showItem(ClipboardFloating.currentIndex);
    }

    /**
     * Adds an entry and shows it. If the overlay already exists, it only restarts the timer and
     * moves to the new entry. Otherwise it builds the shared listeners once, inflates the overlay,
     * adds the dummy and overlay windows, and schedules the hide. A null title, as restoreOrShow
     * passes, adds nothing and re-displays the current entry.
     */
    @SuppressLint("InflateParams")
    private static void showFloating(final Context context, String title, String text, String html) {
        if (ClipboardFloating.floatingView != null) {
            // The timer length is based on the new text.
            scheduleHide(durationFor(text));
            ClipboardFloating.currentIndex = ClipboardFloating.addItem(title, text, html);

            ClipboardFloating.showItem(ClipboardFloating.currentIndex);

            return;
        }

        if (ClipboardFloating.outsideTouchListener == null) {
            ClipboardFloating.outsideTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // With FLAG_WATCH_OUTSIDE_TOUCH set, a touch elsewhere on the screen arrives
                    // here as ACTION_OUTSIDE.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE ||
                            event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (ClipboardFloating.editing)
                            return false;

                        if (!ClipboardFloating.pinned) {
                            ClipboardFloating.handler.postDelayed(ClipboardFloating.hideTask, 0);
                        }
                    }
                    return false;
                }
            };
        }

        if (ClipboardFloating.floatingView != null) {
            ClipboardFloating.floatingView.setOnTouchListener(ClipboardFloating.outsideTouchListener);
        }

        if (ClipboardFloating.blockTouchListener == null) {
            ClipboardFloating.blockTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            };
        }

        if (ClipboardFloating.expandToggleListener == null) {
            ClipboardFloating.expandToggleListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (ClipboardFloating.hideTask == null) {
                        return;
                    }

                    // Unpinning does not reschedule the hide; the next touch-up on the overlay
                    // does that.
                    ClipboardFloating.pinned = isChecked;
                    if (ClipboardFloating.pinned) {
                        ClipboardFloating.handler.removeCallbacks(ClipboardFloating.hideTask);
                    }
                }
            };
        }

        // A hide still pending from an earlier overlay is cancelled before the new overlay is
        // built.
        if (ClipboardFloating.hideTask != null &&
                ClipboardFloating.handler != null) {

            ClipboardFloating.handler.removeCallbacks(ClipboardFloating.hideTask);
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        ClipboardFloating.floatingView = (RelativeLayoutInterceptHoverEvents)
                ((LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.clipboard_floating, null);

        // Full width and content height. FLAG_NOT_TOUCH_MODAL lets touches outside pass to the
        // windows below, while FLAG_WATCH_OUTSIDE_TOUCH still reports them to this window.
        ClipboardFloating.floatingParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,

                PixelFormat.TRANSLUCENT);

        // Anchored at the bottom-left. The dummy's layout listener later raises y.
        ClipboardFloating.floatingParams.gravity = Gravity.START | Gravity.BOTTOM;
        ClipboardFloating.floatingParams.alpha = 1.00f;

        ClipboardFloating.floatingParams.x = 0;
        ClipboardFloating.floatingParams.y = 0;

        if (ClipboardFloating.dummyView == null) {
            ClipboardFloating.dummyView = new ImageView(context);
        }

        if (ClipboardFloating.dummyParams == null) {
            // The dummy is non-focusable and almost transparent, so it takes no input focus and
            // stays unseen. It is anchored like the overlay.
            ClipboardFloating.dummyParams = new WindowManager.LayoutParams(
                    1, 1,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,

                    PixelFormat.TRANSLUCENT);

            ClipboardFloating.dummyParams.gravity = Gravity.START | Gravity.BOTTOM;
            ClipboardFloating.dummyParams.alpha = 0.01f;

            ClipboardFloating.dummyParams.x = 0;
            ClipboardFloating.dummyParams.y = 0;
        }

        // Draw translator only when enabled
        final ViewGroup translatorLayout =
                ClipboardFloating.floatingView.findViewById(R.id.include_translator_languages);
        if (translatorLayout != null) {
            // The language strip shows only when the translator is enabled in the preferences.
            translatorLayout.setVisibility(PrefsStore.translatorEnabled ? View.VISIBLE : View.GONE);
        }

        if (wm != null) wm.addView(ClipboardFloating.dummyView, ClipboardFloating.dummyParams);

        if (ClipboardFloating.noopInterceptor == null) {
            ClipboardFloating.noopInterceptor = new RelativeLayoutInterceptHoverEvents.TouchInterceptor() {
                @Override
                public boolean intercept(RelativeLayoutInterceptHoverEvents view, MotionEvent event) {
                    return false;
                }
            };
        }

        if (ClipboardFloating.touchInterceptor == null) {
            ClipboardFloating.touchInterceptor = new RelativeLayoutInterceptHoverEvents.TouchInterceptor() {
                @Override
                public boolean intercept(RelativeLayoutInterceptHoverEvents view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A touch down cancels the hide so the overlay stays up while it is
                            // touched, and records where the swipe began.
                            ClipboardFloating.handler.removeCallbacks(ClipboardFloating.hideTask);
                            touchDownX = (int) event.getX();
                            break;
                        case MotionEvent.ACTION_UP:
                            if (!pinned) scheduleHide(30000);
                            swipeDeltaX = (int) event.getX() - touchDownX;
                            // A horizontal swipe longer than 70 density-independent pixels changes
                            // entry. At density 2.0 the limit is 140 px. A swipe to the right
                            // shows the previous entry and a swipe to the left shows the next.
                            if (Math.abs(swipeDeltaX) > (70 * DisplayUtils.realDisplayInfo.metrics.density))
                                showItem(swipeDeltaX > 0 ? -1 : -2);
                            break;
                    }
                    // Returning false lets the child views still receive the touch.
                    return false;
                }
            };
        }

        ClipboardFloating.floatingView.setTouchInterceptor(ClipboardFloating.touchInterceptor);
        ClipboardFloating.floatingView.setOnTouchListener(ClipboardFloating.outsideTouchListener);

        ToggleButton expandCheckBox = ClipboardFloating.floatingView.findViewById(R.id.toggleButton_clipboardFloating_expand);
        if (expandCheckBox != null) {
            expandCheckBox.setOnCheckedChangeListener(ClipboardFloating.expandToggleListener);
        }

        // A null title adds no entry, so currentIndex keeps pointing at the entry shown last.
        if (title != null) {
            ClipboardFloating.currentIndex = ClipboardFloating.addItem(title, text, html);
        }

        ClipboardFloating.showItem(ClipboardFloating.currentIndex);

        wm.addView(ClipboardFloating.floatingView, ClipboardFloating.floatingParams);

        // Without text, as from restoreOrShow, the overlay gets a fixed 30000 ms.
        scheduleHide(text == null ? 30000 : durationFor(text));

        // On every layout pass the overlay moves up by the gap between the display bottom and the
        // dummy's visible frame bottom. With a display height of 2000 and a frame bottom of 1200,
        // y becomes 800, so the overlay sits above whatever covers that strip.
        dummyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                ClipboardFloating.dummyView.getWindowVisibleDisplayFrame(r);

                DisplayUtils.refreshDisplayInfo(context);
                int bottom = DisplayUtils.displayInfo.size.y - r.bottom;

                WindowManager wm1 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                // Update position
                ClipboardFloating.floatingParams.y = bottom;
                wm1.updateViewLayout(ClipboardFloating.floatingView, ClipboardFloating.floatingParams);
            }
        });
    }

    /**
     * Shows the text length. With forceUseHtmlHash on an untranslated entry that has both forms,
     * it instead shows the text length plus the extra HTML characters: 10 text and 45 HTML
     * characters give 10+35.
     */
    static void updateInfoText(ClipItem item, boolean forceUseHtmlHash) {
        if (!forceUseHtmlHash || item.translated || item.text == null || item.html == null) {
            if (item.text != null) {
                setInfoText(String.valueOf(item.text.length()));
            }
        } else {
            setInfoText(item.text.length() + "+" + (item.html.length() - item.text.length()));
        }
    }

    /**
     * Sets the rich-text radio for this entry. When it is disabled, the method returns early and
     * leaves the checked state and the old listener as they were.
     */
    private static void updateRichTextRadio(ClipItem item, boolean checked, boolean enable) {
        RadioButton richText = ClipboardFloating.floatingView.findViewById(R.id.radioButton_clipboardFloating_richtext);
        if (richText == null) return;

        richText.setTag(item);
        richText.setEnabled(enable);

        if (!enable) return;

        // The listener is detached while the state is set, so the change made in code does not
        // switch the entry to format 1.
        richText.setOnCheckedChangeListener(null);
        richText.setChecked(checked);
        richText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ClipItem item = (ClipItem) buttonView.getTag();
                    if (item != null) {
                        item.format = 1;
                        updateInfoText(item, true);
                    }
                }
            }
        });
    }

    /**
     * Puts the text into the main view, cut to PrefsStore.clipboardMaxChars, then resyncs the
     * radios. The edit long-press is attached only to untranslated entries.
     */
    private static void updateText(String result, ClipItem item, boolean translated) {
        String append = result;

        TextView mainText = ClipboardFloating.floatingView.findViewById(R.id.textView_clipboardFloating_text);
        if (mainText != null) {
            // Max text size
            if (append.length() > PrefsStore.clipboardMaxChars) {
                // Keeps the limit minus one characters and adds a marker. With a limit of 100, a
                // 300-character text shows 99 characters followed by " [...]".
                append = append.substring(0, PrefsStore.clipboardMaxChars - 1) + " [...]";
            }

            // Only translator output is parsed as HTML; untranslated text is shown as it is.
            mainText.setText(translated ? Html.fromHtml(append) : append);

            mainText.setOnLongClickListener(item.translated ? null : createEditLongClick(item));
        }

        updateSimpleTextRadio(item, false);
    }

    /**
     * Format -1 (automatic) counts as rich when non-empty HTML exists; format 1 always counts as
     * rich and format 0 never does.
     */
    private static boolean isRichText(ClipItem item) {
        return ((item.html != null && !item.html.isEmpty() && item.format == -1) || item.format == 1);
    }

    /**
     * Returns a long-press handler that swaps the main text for an edit box holding the entry's
     * text. It refuses while the rich-text radio is checked or another edit is open.
     */
    static View.OnLongClickListener createEditLongClick(final ClipItem item) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final RadioButton richText = ClipboardFloating.floatingView.findViewById(R.id.radioButton_clipboardFloating_richtext);
                if (richText != null && richText.isChecked()) return false;

                if (ClipboardFloating.editing) return false;

                ClipboardFloating.editing = true;

                WindowManager wm = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);

                if (ClipboardFloating.dummyParams != null &&
                        ClipboardFloating.dummyView != null) {

                    // Stretches the dummy window to full screen for the edit; finishEditing
                    // shrinks it back.
                    ClipboardFloating.dummyParams.width = WindowManager.LayoutParams.MATCH_PARENT; // px
                    ClipboardFloating.dummyParams.height = WindowManager.LayoutParams.MATCH_PARENT; // px

                    if (wm != null) wm.updateViewLayout(ClipboardFloating.dummyView, ClipboardFloating.dummyParams);
                }

                final EditText editText = (EditText) ClipboardFloating.floatingView.findViewById(R.id.editText_clipboardFloating_text);
                if (editText != null) {
                    // The long-pressed text view is hidden but keeps its space for the edit box.
                    v.setVisibility(View.INVISIBLE);
                    editText.setText(item.text);
                    TextView charCount = (TextView) ClipboardFloating.floatingView.findViewById(R.id.textView_clipboardFloating_editingCharCount);
                    if (charCount != null) charCount.setText(charCount.getContext().getString(R.string.clipboardManager_characters) + ": " + item.text.length());
                    editText.setVisibility(View.VISIBLE);
                    // The keyboard is requested only when the edit box actually gains focus.
                    if (editText.requestFocus()) {
                        InputMethodManager imm =
                                (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (imm != null) {
                            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }

                    // Navigation and the expand toggle are hidden so the entry cannot change
                    // mid-edit; finishEditing shows them again.
                    ToggleButton expandButton = ClipboardFloating.floatingView.findViewById(R.id.toggleButton_clipboardFloating_expand);
                    if (expandButton != null) {
                        expandButton.setVisibility(View.INVISIBLE);
                    }

                    ImageView next = (ImageView) ClipboardFloating.floatingView.findViewById(R.id.imageView_clipboardFloating_nextIcon);
                    if (next != null) next.setVisibility(View.INVISIBLE);

                    ImageView prev = (ImageView) ClipboardFloating.floatingView.findViewById(R.id.imageView_clipboardFloating_prevIcon);
                    if (prev != null) prev.setVisibility(View.INVISIBLE);

                    RelativeLayout editTools = (RelativeLayout) ClipboardFloating.floatingView.findViewById(R.id.relativeLayout_clipboardFloating_toolsEditing);
                    if (editTools != null) {
                        editTools.setVisibility(View.VISIBLE);

                        RelativeLayout tools = (RelativeLayout) ClipboardFloating.floatingView.findViewById(R.id.relativeLayout_clipboardFloating_tools);
                        if (tools != null) {
                            tools.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                return true;
            }
        };
    }

    /**
     * Syncs both format radios and the info text with the entry. forceDisable greys out both
     * radios, as happens while a translation runs.
     */
    static void updateSimpleTextRadio(ClipItem item, boolean forceDisable) {
        boolean isRichText = ClipboardFloating.isRichText(item);

        ClipboardFloating.updateRichTextRadio(item, isRichText,
                item.html != null && !item.translated && !forceDisable);

        boolean radioSimpleTextChecked = !isRichText;
        boolean radioSimpleTextEnabled = item.text != null && !item.translated && !forceDisable;
        final RadioButton simpleText = (RadioButton) ClipboardFloating.floatingView.findViewById(R.id.radioButton_clipboardFloating_simpletext);
        if (simpleText != null) {
            simpleText.setTag(item);
            simpleText.setEnabled(radioSimpleTextEnabled);

            // Detached during setChecked so the plain-text listener does not fire on the update
            // made in code.
            if (radioSimpleTextEnabled) {
                simpleText.setOnCheckedChangeListener(null);
                simpleText.setChecked(radioSimpleTextChecked);
                simpleText.setOnCheckedChangeListener(new PlainTextToggleListener());
            }
        }

        ClipboardFloating.updateInfoText(item, isRichText);
    }

    /**
     * Shows the characters label followed by the given count, or clears the info view for null or
     * empty input.
     */
    private static void setInfoText(String length) {
        final TextView info = (TextView) ClipboardFloating.floatingView.findViewById(R.id.textView_clipboardFloating_info);
        if (info != null) {
            if (length != null && !length.isEmpty()) {
                info.setText(ClipboardFloating.floatingView.getContext().getString(R.string.clipboardManager_characters) + ": " + length);
            } else {
                info.setText(null);
            }
        }
    }

    /**
     * Undoes start() and showFloating. It unregisters the clipboard listener, drops all pending
     * work and the handler, frees the translator, removes both windows and empties the history.
     * The shared listeners and hideTask are nulled so the next start() and showFloating rebuild
     * them.
     */
    public static void release(Context context) {
        if (ClipboardFloating.clipChangedListener != null) {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) cm.removePrimaryClipChangedListener(ClipboardFloating.clipChangedListener);
            ClipboardFloating.clipChangedListener = null;
        }

        if (ClipboardFloating.handler != null) {
            // This also removes a pending second-phase hide, which removeCallbacks(hideTask) would
            // miss.
            ClipboardFloating.handler.removeCallbacksAndMessages(null);
            ClipboardFloating.handler = null;
        }

        if (ClipboardFloating.translator != null) {
            ClipboardFloating.translator.release();
            ClipboardFloating.translator = null;
        }

        if (ClipboardFloating.floatingView != null) {
            // Blocks input on the overlay while it is being removed.
            ClipboardFloating.floatingView.setOnTouchListener(ClipboardFloating.blockTouchListener);
            WindowManager wm =
                (WindowManager) ClipboardFloating.floatingView.getContext().getSystemService(Context.WINDOW_SERVICE);

            if (wm != null) wm.removeView(ClipboardFloating.floatingView);
            ClipboardFloating.floatingView = null;
            // The dummy window goes with the overlay it positions, as in FloatingHideTask.
            if (ClipboardFloating.dummyView != null && wm != null) wm.removeViewImmediate(ClipboardFloating.dummyView);
            ClipboardFloating.dummyView = null;
            ClipboardFloating.dummyParams = null;
        }

        if (ClipboardFloating.clipItems != null) {
            for (ClipItem clip : ClipboardFloating.clipItems) {
                //noinspection RedundantCast
                ((ClipItem) clip).clear();
            }
            ClipboardFloating.clipItems.clear();
            ClipboardFloating.clipItems = null;
        }

        ClipboardFloating.hideTask = null;

        ClipboardFloating.outsideTouchListener = null;
        ClipboardFloating.blockTouchListener = null;
        ClipboardFloating.touchInterceptor = null;
        ClipboardFloating.expandToggleListener = null;
    }

    /**
     * Puts text on the system clipboard unless history is on and the text matches an entry; in
     * that case it shows that entry's position and returns false. Null or empty text returns
     * false.
     */
    static boolean copyToClipboard(Context context, String text) {
        ClipData clip;
        ClipboardManager cm;
        if (text == null)
            return false;

        if (text.isEmpty())
            return false;

        // With history off, or on API levels below 21, it copies without any duplicate check and
        // returns true.
        if (!PrefsStore.clipboardManagerEnabled || Build.VERSION.SDK_INT < 21) {
            clip = ClipData.newPlainText(ResBaseAPI.V("(IC9REw9!b"), text);
            if (clip != null && clip.getItemCount() > 0) {
                cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(clip);
            }

            return true;
        }

        cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return false;

        int hash = text.hashCode();
        int i;
        boolean duplicate = false;
        // Relies on start() having created clipItems. Rich entries are compared by HTML hash and
        // the others by text hash, so the plain text of a rich entry is not treated as a
        // duplicate.
        for (i = 0; i < ClipboardFloating.clipItems.size(); i += 1) {
            ClipItem item = clipItems.get(i);
            boolean richText = ((item.html != null && !item.html.isEmpty() && item.format == -1) || item.format == 1);
            duplicate = richText ? (item.htmlHash == hash) : (item.textHash == hash);
            if (duplicate) break;
        }

        if (!duplicate) {
            clip = ClipData.newPlainText(ResBaseAPI.V("(IC9REw9!b"), text);
            if (clip != null && clip.getItemCount() > 0) {
                cm.setPrimaryClip(clip);
            }
            return true;
        }

        // i is the index of the match, so the toast gives a 1-based position, for example 2 of 5.
        backgroundSpenPoller.showToast(context.getString(R.string.clipboardManager_dataAlreadyCopied,
                (i + 1), ClipboardFloating.clipItems.size()), Toast.LENGTH_LONG);

        return false;
    }

    /**
     * With history off, it only reads the current clip, adding it only if a list already exists,
     * and returns. Otherwise it registers the change listener, starts an empty or cleared history,
     * captures the current clip as a startup entry, and creates hideTask.
     */
    static void start(final Context context) {
        final ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (!PrefsStore.clipboardManagerEnabled) {
            readClipboard(context, cm, true);
            return;
        }

        // release() dropped the handler; a new start needs one for the hides.
        if (ClipboardFloating.handler == null) ClipboardFloating.handler = new Handler();

        // Reused across starts; release() nulls it so the next start creates a new one.
        if (ClipboardFloating.clipChangedListener == null) {
            ClipboardFloating.clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    readClipboard(context, cm, false);
                }
            };
        }

        if (cm != null) cm.addPrimaryClipChangedListener(ClipboardFloating.clipChangedListener);

        // hideTask is null on a first start and after release(), so a new list is made; otherwise
        // the existing list is emptied.
        if (ClipboardFloating.hideTask == null) {
            ClipboardFloating.clipItems = new ArrayList<>();
        } else {
            ClipboardFloating.clipItems.clear();
        }

        // Runs before the listener's own events matter, seeding the history and lastClipHash from
        // what is already copied.
        readClipboard(context, cm, true);

        if (ClipboardFloating.hideTask == null) {
            ClipboardFloating.hideTask = new ClipboardFloating.FloatingHideTask(0);
        }
    }

    /**
     * Reopens the history. It shows a toast when the history is empty, only restarts the timer
     * when the overlay is already up, and otherwise shows the overlay on the current entry.
     */
    static void restoreOrShow(Context context) {
        if (!PrefsStore.clipboardManagerEnabled) return;

        if (ClipboardFloating.clipItems == null || ClipboardFloating.clipItems.size() <= 0) {
            backgroundSpenPoller.showToast(context.getString(R.string.clipboardManager_clipboardEmpty), Toast.LENGTH_LONG);
            return;
        }

        if (ClipboardFloating.floatingView != null) {
            scheduleHide(30000);
        } else {
            showFloating(context, null, null, null);
        }
    }

    /**
     * Moves the current entry to the end of the history, shows it, and makes it the system clip.
     * It returns false only when a guard check fails.
     */
    private static boolean handleOnDeleteCurrent(Context context) {
        if (ClipboardFloating.clipItems == null) return false;
        if (ClipboardFloating.clipItems.size() <= 0) return false;
        if (ClipboardFloating.currentIndex < 0) return false;
        if (ClipboardFloating.handler == null) return false;

        boolean added = true;
        ClipItem last = null;

        // An entry that is already last stays where it is.
        if (ClipboardFloating.currentIndex < ClipboardFloating.clipItems.size() - 1) {
            last = ClipboardFloating.clipItems.remove(ClipboardFloating.currentIndex);
            added = ClipboardFloating.clipItems.add(last);
        } else {
            last = ClipboardFloating.clipItems.get(ClipboardFloating.clipItems.size() - 1);
        }

        if (!added || last == null) {
            return true;
        }

        // The moved entry is now last, so the selection follows it there.
        ClipboardFloating.currentIndex = ClipboardFloating.clipItems.size() - 1;
        showItem(ClipboardFloating.currentIndex);

        ClipboardManager cm =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = null;
        // Only format 1 copies HTML, and only when HTML is present. Automatic and plain entries
        // are copied as plain text.
        if (last.format == 1) {
            if (last.html != null && !last.html.isEmpty()) {
                clip = ClipData.newHtmlText(ResBaseAPI.V("gXKR_-Z))VY"), last.text, last.html);
            } // else do not set so clip = null
        } else {
            clip = ClipData.newPlainText(ResBaseAPI.V("_4TP(lIQ2"), last.text);
        }

        // Remove the listener while setting the clip so this copy does not trigger a clip change event
        if (ClipboardFloating.clipChangedListener != null) {
            cm.removePrimaryClipChangedListener(ClipboardFloating.clipChangedListener);
        }

        if (clip != null && clip.getItemCount() > 0) {
            cm.setPrimaryClip(clip);
        }

        // The listener is registered again so that later copies are captured.
        cm.addPrimaryClipChangedListener(ClipboardFloating.clipChangedListener);

        return true;
    }
}
