/*
 * A settings preference that loads the list of OCR languages over HTTP with Volley, shows it in a
 * list tall enough for every row, and lets the user download a language or delete an installed
 * one. onBindView keeps the bound view and sends the request, and on success the callback stores
 * the list in languages and calls refreshList, which builds a LanguageAdapter and sets the list
 * height. Every row's button shares one click listener that finds its row through the button tag.
 * Tapping an installed language deletes its files and removes its code from PrefsStore.appPathId,
 * then broadcasts an intent; tapping an available one starts a LanguageDownloadThread with a
 * notification. The static downloadingLanguage holds the key being downloaded, refuses further
 * taps while set, and keeps that row's button disabled when rows are rebuilt.
 */
package com.dravonex.spencommand.ocr;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.support.v4.app.NotificationCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.dravonex.spencommand.DisplayUtils;
import com.dravonex.spencommand.PrefsStore;
import com.dravonex.spencommand.R;
import com.dravonex.spencommand.backgroundSpenPoller;
import com.dravonex.spencommand.util.AppController;
import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adds list of languages that are available for OCR
 */
public class PreferenceOCRLanguage extends Preference {

    /**
     * Replaced on every bind; refreshList and the request callback look up child views in it, so
     * refreshList does nothing before the first bind.
     */
    private View rootView = null;
    /**
     * Created lazily by the first getView call and reused by every row, since each row is
     * identified from the tag on the clicked button.
     */
    private View.OnClickListener downloadClickListener = null;
    /**
     * Static, so it is shared by all instances of this preference; while non-null, every download
     * or delete tap is refused with a toast.
     */
    static String downloadingLanguage;
    /**
     * Stays null until the language list request succeeds.
     */
    public ArrayList<LanguageManager.LanguageInfo> languages = null;
    /**
     * Height of one row in dp, used only to size the list; with density 2.0 and a 1 px divider
     * each row counts as 85 px.
     */
    private int itemHeightDp = 42; // for calculation only

    public PreferenceOCRLanguage(Context context) {
        super(context);
    }

    public PreferenceOCRLanguage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the installed language codes in upper case, separated by commas
     * @return language codes, or null if no language is installed
     */
    public static String getInstalledLanguageNames() {
        // "+" separates codes in PrefsStore.appPathId and must be escaped because split takes a regex.
        // For example, "eng+deu" gives "ENG, DEU ", which is trimmed, and then the last comma is
        // removed.
        if (PrefsStore.appPathId != null && !PrefsStore.appPathId.isEmpty()) {
            String[] lgnCodes = PrefsStore.appPathId.split("\\+");
            String result = "";
            // A single code such as "eng" gives "ENG, ", then "ENG," after trimming, then "ENG".
            for (String lang3 : lgnCodes)
                result += lang3.toUpperCase(Locale.ENGLISH) + ", ";
            result = result.trim();
            // The empty check covers a value made only of "+", where split returns no codes and
            // the result stays empty.
            if (!result.isEmpty() && result.charAt(result.length() - 1) == ',')
                result = result.substring(0, result.length() - 1);
            return result;
        }
        return null;
    }

    /**
     * Rebuilds the list adapter and resizes the list so all items are shown
     */
    public final void refreshList() {
        // Both are needed: rootView comes from binding and languages from a successful request,
        // which may arrive in either order.
        if (rootView != null && languages != null) {
            final ListView listView = (ListView) rootView.findViewById(R.id.listView_ocr_languageList);
            LanguageAdapter languageAdapter = new LanguageAdapter(getContext(), languages);
            // Only a non-empty list is attached; for an empty one the new adapter is cleared
            // without being set on the list.
            if (languages.size() > 0)
                listView.setAdapter(languageAdapter);
            else
                languageAdapter.clear();

            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter != null) {
                ViewGroup.LayoutParams par = listView.getLayoutParams();
                // The dp height is scaled by display density and the divider is added before
                // truncation; with density 3.0 and a 2 px divider a row is 128 px, so 5 languages
                // give a 640 px list.
                int itemHeightPx = (int) (itemHeightDp * DisplayUtils.displayInfo.metrics.density + listView.getDividerHeight());
                par.height = itemHeightPx * listAdapter.getCount();
                listView.setLayoutParams(par);
                listView.requestLayout();
            }
            // The root is laid out again as well so the preference row grows with the list.
            rootView.requestLayout();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Each bind sends a new request, and the callback reads rootView when it runs, so it
        // updates whichever view was bound last.
        rootView = view;
        final Context curCont = this.getContext();
        LanguageManager.LanguageListCallback callback = new LanguageManager.LanguageListCallback() {
            @Override
            public void onLanguagesParsed(ArrayList<LanguageManager.LanguageInfo> languagesList) {
                TextView statusText = (TextView) rootView.findViewById(R.id.textView_ocr_languageList_currentAction);
                ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_ocr_languageList);
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                ListView listView = (ListView) rootView.findViewById(R.id.listView_ocr_languageList);
                if (languagesList != null) {
                    if (statusText != null)
                        statusText.setVisibility(View.GONE);
                    // if we successfully downloaded list, then show it
                    languages = languagesList;
                    refreshList();
                    if (listView != null)
                        listView.setVisibility(View.VISIBLE);
                } else {
                    if (statusText != null) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText("Error!!");
                    }
                    if (listView != null)
                        listView.setVisibility(View.INVISIBLE);
                }
            }
        };
        // The URL is a base taken from a system property, falling back to a ResBaseAPI.V value,
        // plus a path from ResBaseAPI.V; the callback goes to LanguageResponseListener and
        // failures to LanguageErrorListener.
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                System.getProperty("spencommand.ocr.url", ResBaseAPI.V("xbLyUw2Kv")) + ResBaseAPI.V("DR0vVA;lhAd_"),
                new LanguageResponseListener(callback, curCont),
                new LanguageErrorListener(curCont));

        // 30 seconds timeout, no retries
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching is off, so each bind fetches the list again.
        stringRequest.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The result of super.onCreateView is not used; the custom layout is inflated without
        // attaching it, leaving that to the preference framework.
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.preference_ocr_languagelist, parent, false);
    }

    /**
     * Caches one row's child views so findViewById runs only when a row is first inflated.
     */
    private final class LanguageViewHolder {
        TextView nameText;
        TextView sizeText;
        Button downloadButton;
        ImageView iconView;
    }

    /**
     * Keeps its own reference to the same list handed to ArrayAdapter, and getCount, getItem and
     * getView read from it.
     */
    private final class LanguageAdapter extends ArrayAdapter {

        private List<LanguageManager.LanguageInfo> items = null;

        LanguageAdapter(Context context, List<LanguageManager.LanguageInfo> languages) {
            super(context, R.layout.preference_ocr_languageitem, languages);
            items = languages;
        }

        private LanguageManager.LanguageInfo getLanguage(int position) {
            return items.get(position);
        }

        @Override
        public final int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public final Object getItem(int position) {
            return getLanguage(position);
        }

        @Override
        public final long getItemId(int position) {
            // The position is used as the id, so ids shift whenever the list changes.
            return position;
        }

        /**
         * Put on the download button so the shared listener can reach both the language and the
         * row views of the clicked row.
         */
        private final class ItemTag {
            LanguageManager.LanguageInfo language;
            LanguageViewHolder holder;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LanguageViewHolder holder;
            // Views are recycled: a new row is inflated and its holder stored in the tag only when
            // no old view is passed in.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.preference_ocr_languageitem, parent, false);
                holder = new LanguageViewHolder();
                holder.downloadButton = (Button) convertView.findViewById(R.id.button_ocr_languageDownload);
                holder.nameText = (TextView) convertView.findViewById(R.id.textView_ocr_languageName);
                holder.iconView = (ImageView) convertView.findViewById(R.id.imageView_ocr_languageIcon);
                holder.sizeText = (TextView) convertView.findViewById(R.id.textView_ocr_languageFilesize);
                convertView.setTag(holder);
            } else
                holder = (LanguageViewHolder) convertView.getTag();

            final LanguageManager.LanguageInfo language = getLanguage(position);
            // A null entry returns the row unchanged, still showing what it was last bound to.
            if (language == null)
                return convertView;

            // Status 0 greys out the row, 1 shows the size with an active button, and 2 marks the
            // language installed and turns the button into a delete icon.
            switch (language.status) {
                case 0:
                    holder.nameText.setText(language.name + " (" + getContext().getString(R.string.ocr_unavailable).toUpperCase(Locale.getDefault()) + ")");
                    holder.nameText.setEnabled(false);
                    holder.sizeText.setText(null);
                    holder.downloadButton.setEnabled(false);
                    holder.downloadButton.setAlpha(0.2f);
                    holder.iconView.setAlpha(0.3f);
                    break;
                case 1:
                    holder.nameText.setText(language.name);
                    holder.nameText.setEnabled(true);
                    // The size is shown as a formatted file size only for downloadable languages;
                    // the other states clear it.
                    holder.sizeText.setText(DisplayUtils.formatFileSize(language.size));
                    holder.downloadButton.setAlpha(1f);
                    holder.downloadButton.setEnabled(true);
                    holder.iconView.setAlpha(1f);
                    break;
                case 2:
                    holder.nameText.setText(language.name + " (" + getContext().getString(R.string.ocr_installed).toUpperCase(Locale.getDefault()) + ")");
                    holder.sizeText.setText(null);
                    holder.downloadButton.setEnabled(true);
                    // For installed languages the button stays enabled so a tap deletes the
                    // language instead of downloading it.
                    holder.downloadButton.setBackgroundResource(android.R.drawable.ic_delete);
                    holder.downloadButton.setAlpha(1f);
                    break;
            }

            // A fresh tag on every bind means a recycled button always points at the language it
            // currently shows.
            final ItemTag tag = new ItemTag();
            tag.language = language;
            tag.holder = holder;
            holder.downloadButton.setTag(tag);

            // prevent of creating a lot of onClickListeners
            if (downloadClickListener == null)
                downloadClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ItemTag oldTag = (ItemTag) v.getTag();
                        if (oldTag != null) {
                            // The check comes before the delete branch too, so no language can be
                            // deleted while any download runs.
                            if (downloadingLanguage != null) {
                                backgroundSpenPoller.showToast(v.getContext().getString(R.string.ocr_preference_anotherDownloadInProgress), 1);
                            } else {
                                // delete language if it was installed
                                if (oldTag.language.status == 2) {
                                    // Deletion matches files by the language's code, while
                                    // downloads use its key.
                                    String key = oldTag.language.code;
                                    boolean status = false;
                                    if (PrefsStore.appPathId != null && !PrefsStore.appPathId.isEmpty()) {
                                        // if language is downloaded, then we need to delete it here
                                        File langDir = new File(PrefsStore.ocrDirPath, ResBaseAPI.V("AVYz!dV1xl"));
                                        if (langDir.exists() && langDir.isDirectory()) {
                                            // now we finding and delete all files with this language
                                            String bckUp = PrefsStore.appPathId;
                                            for (File langFile : langDir.listFiles()) {
                                                // A language counts as removed from PrefsStore.appPathId
                                                // only when one of its files (name starting with the
                                                // code plus ".") is actually deleted. If no file
                                                // matches or no deletion succeeds, the entry stays.
                                                if (langFile.getName().startsWith(key + ".") && langFile.delete())
                                                    PrefsStore.appPathId = PrefsStore.appPathId.replace(key, "");
                                            }
                                            // Cutting a code out of the middle leaves an empty
                                            // slot between separators. For example, removing "deu"
                                            // from "eng+deu+fra" gives "eng++fra", which becomes
                                            // "eng+fra". A trailing "+" is dropped next, so
                                            // "eng+deu" becomes "eng+" and then "eng", and a
                                            // leading one, so "eng+deu" without "eng" is "deu".
                                            PrefsStore.appPathId = PrefsStore.appPathId.replace("++", "+");
                                            if (!PrefsStore.appPathId.isEmpty() && PrefsStore.appPathId.charAt(PrefsStore.appPathId.length() - 1) == '+')
                                                PrefsStore.appPathId = PrefsStore.appPathId.substring(0, PrefsStore.appPathId.length() - 1);
                                            if (PrefsStore.appPathId.startsWith("+"))
                                                PrefsStore.appPathId = PrefsStore.appPathId.substring(1);
                                            // means some info was changed
                                            if (PrefsStore.appPathId.length() < bckUp.length())
                                                status = true;
                                        }
                                    }
                                    // no language is recorded as installed
                                    else
                                        status = true;
                                    // On success the language is marked downloadable again, the
                                    // OCR directory is cleaned, and a broadcast limited by
                                    // setPackage to this app's own package is sent.
                                    if (status) {
                                        // if all was succesfully
                                        oldTag.language.status = 1;
                                        LanguageManager.cleanOcrDirectory(PrefsStore.ocrDirPath);
                                        Intent intent = new Intent(getContext().getPackageName() + ResBaseAPI.V("gnhNXqNr_d"));
                                        intent.setPackage(getContext().getApplicationContext().getPackageName());
                                        getContext().sendBroadcast(intent);
                                    }
                                }
                                // download it otherwise
                                else {
                                    // we blocking all other downloads until this will finished
                                    if (oldTag.holder != null && oldTag.language != null) {
                                        // Only the tapped row's button is disabled here; getView
                                        // keeps it disabled on later rebinds.
                                        oldTag.holder.downloadButton.setEnabled(false);
                                        oldTag.holder.downloadButton.setAlpha(0.2f);
                                    }
                                    // Set before the thread starts, so taps made while it runs are
                                    // refused.
                                    downloadingLanguage = oldTag.language.key;
                                    Context ctx = getContext();
                                    String key = oldTag.language.key;
                                    String name = oldTag.language.name;
                                    int size = oldTag.language.size;
                                    if (ctx != null && key != null && !key.isEmpty()) {
                                        // A language without a positive size starts no download.
                                        if (size <= 0)
                                            return;
                                        // The notification starts with a waiting text and the
                                        // system download icon; its builder and the manager are
                                        // passed on to the thread.
                                        NotificationManager mNM = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                                        NotificationCompat.Builder initialNotification = new NotificationCompat.Builder(
                                                ctx);
                                        String initialText = ctx.getString(R.string.ocr_downloading_language);
                                        initialNotification.setContentTitle(initialText)
                                                .setContentText(ctx.getString(R.string.general_waiting))
                                                .setSmallIcon(android.R.drawable.stat_sys_download);
                                        LanguageDownloadThread downloader = new LanguageDownloadThread(size, key, initialNotification, mNM, ctx, name);
                                        downloader.start();
                                    }
                                }
                            }
                        }
                    }
                };

            // Every row gets the same listener instance.
            holder.downloadButton.setOnClickListener(downloadClickListener);

            // keep the button of the language being downloaded disabled
            if (downloadingLanguage != null && downloadingLanguage.equals(language.key) && holder != null && language != null) {
                holder.downloadButton.setEnabled(false);
                holder.downloadButton.setAlpha(0.2f);
            }

            return convertView;
        }
    }

}
