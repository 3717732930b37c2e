/*
 * Lets a user review and edit translations of the app's string resources for the device's current
 * locale, save them as a draft and send them as an Android resource file. In onCreate a background
 * task reads a bundled list of string resource names and drops names that no longer resolve. It
 * reloads the saved draft only if the draft's header matches the installed version, reads the
 * US-English originals, and orders the entries: untranslated first, then those with a draft, then
 * those the locale already translates. TranslationAdapter shares those arrays with the activity,
 * so edits made in rows or dialogs land in translated_array. onStop writes that array back to the
 * draft file on a thread, and the send menu item exports the changed entries as XML and attaches
 * them to an email.
 */
package lib3c.ui.settings.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lib3c.files.lib3c_file_readers;
import lib3c.lib3c_strings;
import lib3c.lib3c_utils;
import lib3c.os.lib3c_task;
import lib3c.os.lib3c_thread;
import lib3c.settings.lib3c_settings;
import lib3c.signatures.lib3c_validation;
import lib3c.ui.R;
import lib3c.ui.activities.ilib3c_activity_help;
import lib3c.ui.activities.lib3c_activity;
import lib3c.ui.lib3c_ui;
import lib3c.ui.lib3c_ui_toasts;
import lib3c.ui.progress.lib3c_task_progress;
import lib3c.ui.utils.lib3c_email;
import lib3c.ui.widgets.lib3c_search_view;

public class lib3c_translate extends lib3c_activity implements SearchView.OnQueryTextListener, ilib3c_activity_help {
    private lib3c_search_view searchView;
    private MenuItem searchItem;
    /**
     * Captured once in onCreate and used for both draft and export file names (e.g. "fr" and "FR"
     * give the suffix "fr-FR") and for lower-casing text during search.
     */
    private Locale currentLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_translate);

        currentLocale = getResources().getConfiguration().locale;
        setTitle(getString(R.string.translation) + " - " + currentLocale.getDisplayLanguage());

        //noinspection unchecked
        new lib3c_task<lib3c_translate, Void, Void>() {
            // Resource names still present in the app; translated_array, original_array and the
            // filled entries of ordering index into it in parallel.
            String[] translation_array;
            String[] translated_array;
            String[] original_array;
            // Maps a list position to an index in the three arrays above, so the adapter shows
            // entries in missing, translated, then overtranslated order.
            int[] ordering;

            @Override
            protected Void doInBackground(lib3c_translate... contexts) {
                String translation_list = getApplicationInfo().dataDir + "/translations.txt";
                // Puts the bundled name list in the app data directory so it can be read line by
                // line as a file.
                lib3c_utils.copyAssetFile(lib3c_translate.this, "translations.txt", translation_list);

                // Per-locale draft file, written by onStop with the same name pattern so a later
                // visit picks it up.
                final String translation_resource = translation_list + "." + currentLocale.getLanguage() + "-" +
                        currentLocale.getCountry() + ".txt";

                // read string resources to translate
                translation_array = lib3c_file_readers.readFileArray(translation_list);

                Log.w("3c.ui", "Received " + translation_array.length + " strings to translate");

                // remove strings that no longer exist in the app
                List<String> list = new ArrayList<>();
                Context ctx = getApplicationContext();
                String pkg = ctx.getPackageName();
                for (String id : translation_array) {
                    // getIdentifier returns 0 for a name with no string resource, so stale names
                    // are dropped and every later index refers to an existing resource.
                    if (ctx.getResources().getIdentifier(id, "string", pkg) > 0) {
                        list.add(id);
                    }
                }
                translation_array = list.toArray(new String[0]);

                Log.w("3c.ui", "Remaining " + translation_array.length + " strings to translate");

                // read previous translation if possible
                String[] translations = lib3c_file_readers.readUTF8FileArray(new File(translation_resource));
                String version = (translations.length > 0) ? translations[0] : null;
                // The first line must be "version:" followed by the installed version;
                // substring(8) skips that 8-character prefix. A draft from any other version, or
                // an empty file, is ignored and all fields start empty.
                if (version == null || !version.startsWith("version:") || !version.substring(8).equals(lib3c_versioning.getInstalledVersion())) {
                    translations = null;
                }

                // now build the translated_array
                int s = translation_array.length;
                // Every slot starts as "" rather than null, so the length checks here and in the
                // adapter and the lower-casing in search can use the entries directly.
                translated_array = new String[s];
                for (int i = 0; i < s; i++) {
                    translated_array[i] = "";
                }

                // load previous translations if matching version
                if (translations != null) {
                    int tl = translations.length;
                    for (int i = 1; i < tl; i++) {
                        // Splits at the first colon only, so the text may itself contain colons:
                        // "title:Note: A" gives id "title" and text "Note: A".
                        int idx = translations[i].indexOf(':');
                        if (idx == -1) continue;

                        String tid = translations[i].substring(0, idx);
                        String tstr = translations[i].substring(idx + 1);

                        // Linear lookup of the draft id among the kept names; ids that were
                        // filtered out or never listed fall through to the continue below.
                        for (idx = 0; idx < s; idx++) {
                            if (translation_array[idx].equals(tid))
                                break;
                        }
                        if (idx >= s) continue;

                        // Undoes the newline escaping applied when onStop saved the draft.
                        translated_array[idx] = tstr.replace("\\n", "\n");
                    }
                }

                // get default locale resources for original text
                Resources res = contexts[0].getResources();
                // A copy of the configuration with Locale.US on the same assets yields a Resources
                // object whose getString returns the US-English text whatever the device language
                // is.
                Configuration conf = new Configuration(res.getConfiguration());
                conf.locale = Locale.US;
                Resources default_res = new Resources(res.getAssets(), res.getDisplayMetrics(), conf);
                s = translation_array.length;
                original_array = new String[s];
                for (int i = 0; i < s; i++) {
                    int id = default_res.getIdentifier(translation_array[i], "string", contexts[0].getPackageName());
                    // Names that do not resolve here leave original_array[i] null, which is why
                    // search and the classification below test it for null.
                    if (id != 0) {
                        try {
                            original_array[i] = default_res.getString(id);
                        } catch (Exception ex) {
                            original_array[i] = "";
                        }
                    }
                }

                // switch resources back to the current locale
                conf.locale = currentLocale;
                new Resources(default_res.getAssets(), default_res.getDisplayMetrics(), conf);

                // calc order
                List<Integer> missing = new ArrayList<>();
                List<Integer> translated = new ArrayList<>();
                List<Integer> overtranslated = new ArrayList<>();
                // Each index falls into exactly one of three lists. It is translated when the
                // draft is non-empty and differs from the current locale's string. It is
                // overtranslated when the locale already has its own text that differs from the US
                // original. Otherwise it is missing. Example: US "OK", current "D'accord", empty
                // draft goes to overtranslated; the same entry with draft "Valider" goes to
                // translated.
                for (int i = 0; i < s; i++) {
                    int id = contexts[0].getResources().getIdentifier(translation_array[i], "string", contexts[0].getPackageName());
                    String current = "";
                    if (id != 0) {
                        try {
                            current = contexts[0].getString(id);
                        } catch (Exception ex) {
                            // ignore missing IDs
                        }
                    }

                    if (translated_array[i] != null && translated_array[i].length() != 0 && !translated_array[i].equals(current)) {
                        translated.add(i);
                    } else if (original_array[i] != null && ! original_array[i].equals(current)) {
                        overtranslated.add(i);
                    } else {
                        missing.add(i);
                    }
                }

                // The three lists partition 0..s-1, so writing them one after another fills every
                // slot of ordering exactly once.
                ordering = new int[s];
                int i = 0, idx;
                s = missing.size();
                for(idx = 0; idx<s; idx++) {
                    ordering[i++] = missing.get(idx);
                }
                s = translated.size();
                for(idx = 0; idx<s; idx++) {
                    ordering[i++] = translated.get(idx);
                }
                s = overtranslated.size();
                for(idx = 0; idx<s; idx++) {
                    ordering[i++] = overtranslated.get(idx);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                ListView lv = findViewById(R.id.translation_table);
                lv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                // The adapter receives these very arrays, so later edits through it change the
                // data that onStop and the send action read.
                lv.setAdapter(new TranslationAdapter(lib3c_translate.this, translation_array, translated_array, original_array, ordering));

                // Hides the loading indicator only after the list has its adapter.
                findViewById(R.id.progress_indicator).setVisibility(View.GONE);
            }
        }.execute(this);
    }

    @Override
    protected void onPause() {
        Log.w("3c.ui", getClass().getSimpleName() + ".onPause()");
        super.onPause();
        final ListView lv = findViewById(R.id.translation_table);
        if (lv != null) {
            // Moves focus onto the list itself, away from any row's EditText.
            lv.requestFocus();
        }
        Log.w("3c.ui", getClass().getSimpleName() + ".onPause() finished");
    }

    @Override
    protected void onStop() {
        Log.w("3c.ui", getClass().getSimpleName() + ".onStop()");
        super.onStop();
        final ListView lv = findViewById(R.id.translation_table);
        if (lv != null) {
            // The adapter is only set once the loading task finishes, so leaving the screen before
            // that saves nothing.
            final TranslationAdapter ta = (TranslationAdapter) lv.getAdapter();
            if (ta != null) {
                // The getters return the adapter's own arrays, so the thread below writes whatever
                // edits the rows and dialogs have stored up to now.
                final String[] ids = ta.getTranslationIds();
                final String[] texts = ta.getTranslations();

                if (texts != null) {
                    // try and store...
                    new lib3c_thread(new Object[]{ids, texts}) {
                        @Override
                        public void runThread() {
                            BufferedWriter out = null;
                            Object[] user_data = (Object[]) this.user_data;

                            // cast parameter
                            String[] ids = (String[]) user_data[0];
                            String[] texts = (String[]) user_data[1];

                            // save to file
                            String name = getApplicationInfo().dataDir + "/translations.txt." + currentLocale.getLanguage() + "-" +
                                    currentLocale.getCountry() + ".txt";
                            try {
                                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(name), lib3c_utils.standardUTF8()), 8192);
                                // Header that onCreate checks before trusting any draft line.
                                out.write("version:" + lib3c_versioning.getInstalledVersion() + '\n');

                                // save all translations together
                                int l = texts.length;
                                // ids and texts were allocated together with the same length, so
                                // one index walks both.
                                for (int i = 0; i < l; i++) {
                                    out.write(ids[i]);
                                    out.write(":");
                                    // Each entry is id, colon, text on one line; newlines become a
                                    // literal backslash-n so an entry never spans lines. Hyphens
                                    // become en dashes and "..." an ellipsis, and loading does not
                                    // undo these: "Wi-Fi..." is saved and reloaded as "Wi–Fi…".
                                    out.write(texts[i].replace("-", "\u2013").replace("...", "\u2026").replace("\n", "\\n"));
                                    out.write('\n');
                                }
                            } catch (Exception ex) {
                                // A failure is only logged; lines written before it may remain in
                                // the file.
                                Log.e("3c.ui", "Failed to save translation", ex);
                            } finally {
                                if (out != null) {
                                    try {
                                        // Closing flushes the 8 KB buffer; without it the tail of
                                        // the file could be lost.
                                        out.close();
                                    } catch (IOException e) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    };
                }
            }
        }
        Log.w("3c.ui", getClass().getSimpleName() + ".onStop() finished");
    }

    @Override
    protected void onDestroy() {
        Log.w("3c.ui", getClass().getSimpleName() + ".onDestroy()");
        super.onDestroy();
        // Releases the search view created in onCreateOptionsMenu, if the menu was ever built.
        if (searchView != null)
            searchView.release();
        Log.w("3c.ui", getClass().getSimpleName() + ".onDestroy() finished");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.at_menu_translate, menu);
        searchItem = menu.findItem(R.id.menu_search);
        // Registers this activity as the query listener, so submitting a search calls
        // onQueryTextSubmit.
        searchView = lib3c_ui.prepareSearchActionView(this, null, 0, null, searchItem, this, null, null, false);
        searchView.setSubmitButtonEnabled(true);

        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send item exports every non-empty edit that differs from the current locale's text
        // and mails it.
        if (item.getItemId() == R.id.menu_send) {
            final ListView lv = findViewById(R.id.translation_table);
            if (lv != null) {
                final TranslationAdapter ta = (TranslationAdapter) lv.getAdapter();
                if (ta != null) {
                    final String[] ids = ta.getTranslationIds();
                    final String[] texts = ta.getTranslations();

                    // Allocated here and filled in the background pass, so both passes compare
                    // against the same current strings.
                    final String[] current_strings = new String[texts.length];
                    new lib3c_task_progress(this, R.string.text_processing, R.drawable.share, true, false) {
                        int total_updated_translations;
                        String output;
                        Activity act;

                        @Override
                        protected void doInBackground() {
                            // Kept for onPostExecute, which builds the email with it.
                            act = lib3c_translate.this;

                            // save to file
                            output = lib3c_settings.getAppDataLocation(lib3c_translate.this) + "/support/translation_"
                                    + currentLocale.getLanguage() + "-" + currentLocale.getCountry() + ".txt";
                            BufferedWriter out = null;
                            try {
                                // save all translations together
                                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(output), lib3c_utils.standardUTF8()), 8192);

                                out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
                                out.write("<resources>\n");

                                // first pass to count
                                int l = ids.length;
                                // A first pass counts the changed entries so the count comment can
                                // precede them in the XML. It also caches each current string,
                                // using "" for names that no longer resolve.
                                for (int i = 0; i < l; i++) {
                                    String text = texts[i];
                                    int id = act.getResources().getIdentifier(ids[i], "string", act.getPackageName());
                                    try {
                                        current_strings[i] = (id != 0) ? act.getString(id) : "";
                                    } catch (Resources.NotFoundException ex) {
                                        current_strings[i] = "";
                                    }
                                    if (text != null && text.length() != 0 &&
                                            0 != lib3c_strings.stringComparator.compare(text, current_strings[i])) {
                                        total_updated_translations++;
                                    }
                                }

                                // write count comment
                                out.write("<!-- update " + total_updated_translations + " translations -->\n");

                                // write what is new/updated
                                for (int i = 0; i < l; i++) {
                                    String text = texts[i];
                                    // The same test as the counting pass, so exactly
                                    // total_updated_translations string elements are written.
                                    if (text != null && text.length() != 0 && 0 != lib3c_strings.stringComparator.compare(text, current_strings[i])) {
                                        // Android treats text containing '%' as a format string;
                                        // formatted="false" keeps resource compilation from
                                        // rejecting texts whose percent signs are not valid format
                                        // specifiers.
                                        if (text.indexOf('%') == -1) {
                                            out.write("<string name=\"" + ids[i] + "\">");
                                        } else {
                                            out.write("<string name=\"" + ids[i] + "\" formatted=\"false\">");
                                        }
                                        Log.d("3c.ui", "Adding new translation: " + ids[i] + " = " + text);
                                        // Escapes the text for a string resource. Apostrophes get
                                        // a backslash, "..." becomes an ellipsis, newlines become
                                        // \n, and & becomes &amp;, which is done last so no
                                        // ampersand added earlier is escaped twice. Example:
                                        // "Don't & go" is written as "Don\'t &amp; go".
                                        out.write(text.replace("'", "\\'").replace("...", "\u2026").replace("\n", "\\n").replace("&", "&amp;"));
                                        out.write("</string>\n");
                                    }
                                }

                                out.write("</resources>\n");
                            } catch (Exception ex) {
                                Log.e("3c.ui", "Failed to prepare translation", ex);
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException e) {
                                        // ignore
                                    }
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(Void param) {
                            super.onPostExecute(param);

                            // send the translation file by e-mail
                            lib3c_email email = new lib3c_email(act);
                            email.subject = "Translation Request - " + currentLocale.getLanguage() + "-" + currentLocale.getCountry();
                            email.recipients = "translations@translator.example";
                            email.files.add(output);

                            // variant marker depends on APK validation
                            String variant = lib3c_validation.checkAPK(act) ? " " : ".";
                            String myPackName = act.getPackageName();
                            try {
                                // If the package's own info cannot be read, the mail falls back to
                                // the version text "0.1".
                                PackageInfo myPackInfo = act.getPackageManager().getPackageInfo(myPackName, 0);
                                email.mailContent.append("Here is my new/updated translation (").append(myPackName).append(variant)
                                        .append(" - ").append(myPackInfo.versionName).append(")\r\n\r\n");
                            } catch (Exception ex) {
                                email.mailContent.append("Here is my new/updated translation (").append(myPackName).append(variant)
                                        .append(" - 0.1)\r\n\r\n");
                            }
                            email.send(act.getString(R.string.text_request_translation));
                        }
                    }.executeUI();
                }
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Queries are lower-cased so they match text lower-cased the same way in search; an empty
        // query is passed on as null.
        String search = query.length() == 0 ? null : query.toLowerCase(Locale.getDefault());

        // search in this list
        ListView lv = findViewById(R.id.translation_table);
        if (lv != null) {
            TranslationAdapter ta = (TranslationAdapter) lv.getAdapter();
            if (ta != null) {
                // start search from first visible entry
                int item = lv.getFirstVisiblePosition() + 1;

                item = ta.search(item, search);
                if (item != -1) {
                    Log.d("3c.ui", "Translation search:" + search + " found at " + item);
                    lv.setSelection(item);
                    // An offset of 0 puts the matching row at the very top of the list.
                    lv.setSelectionFromTop(item, 0);
                } else {
                    Log.w("3c.ui", "Translation search:" + search + " not found");
                    lib3c_ui_toasts.showToast(this, R.string.text_search_nothing_found, false);
                }
            }
        }

        // Collapses the search box after every submit, whether or not a match was found.
        searchItem.collapseActionView();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the default handling; matching only happens on
        // submit.
        return false;
    }

    @Override
    public String getHelpURL() {
        return "https://help.example/android/?q=node/2529";
    }

    /**
     * Holds the activity weakly so rows and dialogs do not keep a destroyed activity alive. Every
     * method that needs it checks for null and then returns a placeholder, -1 or nothing.
     */
    private static class TranslationAdapter extends BaseAdapter implements View.OnClickListener {
        WeakReference<lib3c_translate> wr;
        String[] translation_array;
        String[] translated_array;
        String[] original_array;
        int[] ordering_array;
        /**
         * Text colours of the first inflated row field, captured once and used to restore normal
         * colouring after an edit.
         */
        ColorStateList default_csl;

        TranslationAdapter(lib3c_translate context, String[] translations, String[] translated, String[] original, int[] ordering) {
            wr = new WeakReference<>(context);
            translation_array = translations;
            translated_array = translated;
            original_array = original;
            ordering_array = ordering;
        }

        String[] getTranslationIds() {
            return translation_array;
        }

        String[] getTranslations() {
            return translated_array;
        }

        /**
         * start and the result are list positions; each is mapped through ordering_array to a data
         * index. The first loop checks the draft, the lower-cased US original and the resource
         * name from start to the end. The second loop wraps around from 0 to start-1 and checks
         * the draft and original. With 20 rows and start 18, positions 18 and 19 are checked, then
         * 0 to 17.
         */
        public int search(int start, String search) {
            Log.v("3c.ui", "Searching for " + search + " starting at " + start);
            lib3c_translate ctx = wr.get();
            if (ctx == null) {
                Log.w("3c.ui", "Can't search!");
                return -1;
            }

            int l = translation_array.length;
            for (int i = start; i < l; i++) {
                String text = translated_array[ordering_array[i]].toLowerCase(ctx.currentLocale);
                if (text.contains(search)) {
                    Log.v("3c.ui", "Searching for " + search + " found in translated " + translated_array[ordering_array[i]] + " at " + i);
                    return i;
                }
                if (original_array[ordering_array[i]] != null) {
                    text = original_array[ordering_array[i]].toLowerCase(Locale.US);
                    if (text.contains(search)) {
                        Log.v("3c.ui", "Searching for " + search + " found in original " + original_array[ordering_array[i]] + " at " + i);
                        return i;
                    }
                }
                if (translation_array[ordering_array[i]] != null) {
                    text = translation_array[ordering_array[i]].toLowerCase(ctx.currentLocale);
                    if (text.contains(search)) {
                        Log.v("3c.ui", "Searching for " + search + " found in translation " + translation_array[ordering_array[i]] + " at " + i);
                        return i;
                    }
                }
            }
            for (int i = 0; i < start; i++) {
                String text = translated_array[ordering_array[i]].toLowerCase(ctx.currentLocale);
                if (text.contains(search)) {
                    Log.v("3c.ui", "Searching for " + search + " found in translated " + translated_array[ordering_array[i]] + " at " + i);
                    return i;
                }
                if (original_array[ordering_array[i]] != null) {
                    text = original_array[ordering_array[i]].toLowerCase(Locale.US);
                    if (text.contains(search)) {
                        Log.v("3c.ui", "Searching for " + search + " found in original " + original_array[ordering_array[i]] + " at " + i);
                        return i;
                    }
                }
            }
            Log.w("3c.ui", "Nothing found!?");
            return -1;
        }

        @Override
        public int getCount() {
            // One row per kept resource name; ordering has the same length.
            return translation_array.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            EditText text;
            TextView original;
            lib3c_translate act = wr.get();
            // Once the activity is gone, an existing row is returned as is and a new request gets
            // an empty placeholder view.
            if (act == null) {
                if (view == null && parent != null) {
                    view = new View(parent.getContext());
                }
                return view;
            } else if (view == null) {
                view = act.getLayoutInflater().inflate(R.layout.at_translate_item, parent, false);
                text = view.findViewById(R.id.translation);
                // The field is not focusable, so a tap reaches onClick and the dialog instead of
                // an inline editor.
                text.setFocusable(false);
                // set click listener on the view instead
                text.setFocusableInTouchMode(false);
                // The row's tag holds its EditText, so a recycled row can find it without another
                // lookup.
                view.setTag(text);
                if (default_csl == null)
                    default_csl = text.getTextColors();

                original = view.findViewById(R.id.original);
                original.setTextColor(lib3c_settings.getUsageColor());
            } else {
                // A recycled row still carries the data index it showed last, in its EditText's
                // tag. Its text is copied back into translated_array before the row is reused, but
                // only if the index passes the range check.
                text = (EditText) view.getTag();
                original = view.findViewById(R.id.original);
                int idx = (Integer) text.getTag();
                if (idx > 0 && idx < translation_array.length)
                    translated_array[idx] = text.getText().toString();
            }
            // Records which data index this row now shows; onClick's OK handler and the next
            // recycle both read it.
            text.setTag(ordering_array[position]);

            // fill in original and translated text
            if (act.getResources().getIdentifier(translation_array[ordering_array[position]], "string", act.getPackageName()) != 0) {
                String model = original_array[ordering_array[position]];
                original.setText(model);
                String current = "";
                int id = act.getResources().getIdentifier(translation_array[ordering_array[position]], "string", act.getPackageName());
                try {
                    current = act.getString(id);
                } catch (Exception ex) {
                    // ignore
                }
                // With no draft the field is grey. It is left empty, with the US text as content
                // description, when the locale just shows the US text; otherwise it shows the
                // locale's existing translation.
                if (translated_array[ordering_array[position]].length() == 0) {
                    text.setTextColor(Color.GRAY);
                    // set the represented string...
                    if (current.equals(original_array[ordering_array[position]])) {
                        text.setText("");
                        text.setContentDescription(model);
                    } else {
                        text.setText(current);
                        text.setContentDescription(current);
                    }
                } else {
                    text.setText(translated_array[ordering_array[position]]);
                    text.setContentDescription(translated_array[ordering_array[position]]);
                    // A draft equal to the locale's current string is also grey; a real change is
                    // black or white depending on the theme.
                    if (current.equals(translated_array[ordering_array[position]])) {
                        // that's the current system translation
                        text.setTextColor(Color.GRAY);
                    } else if (lib3c_settings.getLightTheme()) {
                        text.setTextColor(Color.BLACK);
                    } else {
                        text.setTextColor(Color.WHITE);
                    }
                }
            }

            // also make sure it stays clickable
            view.setOnClickListener(this);
            text.setOnClickListener(this);

            return view;
        }

        @Override
        public void onClick(View v) {
            lib3c_translate act = wr.get();
            if (act == null) return;

            // A separate edit layout with a focusable field is inflated for the dialog, leaving
            // the list rows non-editable.
            final View view = act.getLayoutInflater().inflate(R.layout.at_translate_item_edit, null, false);
            // A tap on the field is treated as a tap on its parent, so the lookups below find both
            // views of the row.
            if (v instanceof EditText)
                v = (View) v.getParent();
            final EditText text = v.findViewById(R.id.translation);
            TextView original = v.findViewById(R.id.original);
            original.setTextColor(lib3c_settings.getUsageColor());

            final EditText editText = view.findViewById(R.id.translation);
            editText.setFocusable(true);
            TextView description = view.findViewById(R.id.original);

            String str = text.getText().toString();
            // An empty row opens the dialog prefilled with the US original as a starting point.
            if (str.length() == 0)
                editText.setText(original.getText());
            else
                editText.setText(str);
            description.setText(original.getText());
            description.setTextColor(lib3c_settings.getUsageColor());

            lib3c_ui.createStyledDialogBuilder(act)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // Uses the data index stored on the row's field and ignores it if it falls
                        // outside the array.
                        int idx = (Integer) text.getTag();
                        if (idx < 0 || idx >= translated_array.length)
                            return;

                        // The dialog's text goes straight into the shared array, where onStop and
                        // the send action pick it up.
                        translated_array[idx] = editText.getText().toString();
                        text.setText(translated_array[idx]);
                        lib3c_translate act1 = wr.get();
                        if (act1 == null)
                            return;

                        int id = act1.getResources().getIdentifier(translation_array[idx], "string", act1.getPackageName());
                        if (id != 0) {
                            // Colour rules after an edit. Empty text and text equal to the
                            // locale's current string are grey. Text equal to the US original is
                            // also grey and the field is cleared, but the array keeps the original
                            // text. Anything else, or a name that no longer resolves, gets the
                            // default colours.
                            if (translated_array[idx].length() == 0) {
                                text.setTextColor(Color.GRAY);
                            } else if (translated_array[idx].equals(original_array[idx])) {
                                // that's the model
                                text.setTextColor(Color.GRAY);
                                text.setText("");
                            } else if (translated_array[idx].equals(act1.getString(id))) {
                                // that's the current system translation
                                text.setTextColor(Color.GRAY);
                            } else {
                                text.setTextColor(default_csl);
                            }
                        } else {
                            text.setTextColor(default_csl);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show(true);
        }
    }
}
