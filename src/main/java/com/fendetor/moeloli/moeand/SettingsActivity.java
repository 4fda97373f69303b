/*
 * Presents the app's settings screen: the activity sets up a toolbar with an up arrow and hosts
 * SettingsFragment, which loads the preference XML and fills in summaries for cache size,
 * installed version and download folder. Preference clicks are dispatched by key in
 * onPreferenceTreeClick to actions that clear the Volley disk cache, show the about dialog, pick a
 * download folder saved to default shared preferences, ask a version endpoint for updates, or
 * launch mail and store intents. The two static helpers render HTML in a WebView inside an
 * AlertDialog. Shared state such as the request queue, cache directory and version info is read
 * from MainApplication.
 */
package com.fendetor.moeloli.moeand;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.fendetor.moeloli.libs.DirectorySelectorDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the settings fragment under a toolbar whose up arrow closes the activity.
 */
public class SettingsActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        MainApplication.fixedToolbarHeight(this, toolbar);
        setSupportActionBar(toolbar);
        // The up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // replace rather than add keeps a single fragment in the container, and each onCreate,
        // including one after a configuration change, puts a fresh SettingsFragment there.
        getSupportFragmentManager().beginTransaction().replace(R.id.placeholder_settings, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // After finishing, the call still falls through to the superclass, so the returned value
        // is whatever the base class decides.
        if (id == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the about_detail string resource as HTML, with one OK button whose null listener just
     * closes the dialog.
     */
    public static void showChangeLogDialog(Context context) {
        String about_html = context.getString(R.string.about_detail);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        WebView webView = new WebView(context);
        // Weight 1 with a wrap_content height lets the WebView take whatever height the vertical
        // layout has spare.
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // With a null base URL and null history URL, the HTML is rendered inline and declared as
        // UTF-8.
        webView.loadDataWithBaseURL(null, about_html, "text/html", "utf-8", null);
        linearLayout.addView(webView);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setView(linearLayout);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.create().show();
    }

    /**
     * Builds a bold version header plus a bulleted feature list and offers a store button and a
     * cancel button; the context must be able to host an AlertDialog.
     */
    public static void showUpgradeDialog(final Context context, String newVersion, List<String> features) {
        // build feature list html
        String features_html = "<p><strong>&nbsp&nbspv" + TextUtils.htmlEncode(newVersion) + " " + context.getString(R.string.pref_title_check_upgrade_dialog_header) + ":</strong></p>";
        // Every feature is HTML-escaped before insertion, e.g. "Fix <crash>" becomes "<li>Fix
        // &lt;crash&gt;</li>", so server text cannot add markup; an empty list yields an empty
        // list element.
        features_html += "<ul>";
        for (int i = 0; i < features.size(); i++) {
            features_html += "<li>" + TextUtils.htmlEncode(features.get(i)) + "</li>";
        }
        features_html += "</ul>";

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        WebView webView = new WebView(context);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        webView.loadDataWithBaseURL(null, features_html, "text/html", "utf-8", null);
        linearLayout.addView(webView);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.pref_title_check_upgrade_dialog_title);
        builder.setView(linearLayout);
        // Set Google Play button onclick listener
        builder.setPositiveButton("Google Play", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The store link is built from this app's package name.
                Uri url = Uri.parse("market://details?id=" + MainApplication.getInstance().getPackageName());
                Intent www = new Intent(Intent.ACTION_VIEW, url);
                // resolveActivity returns null when no installed app handles market URIs, so a
                // toast replaces a start that would throw ActivityNotFoundException.
                if (www.resolveActivity(MainApplication.getInstance().getPackageManager()) != null) {
                    context.startActivity(www);
                } else {
                    Toast.makeText(context, R.string.action_playstore_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Set cancel button onclick listener
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Loads the preference XML and turns clicks on keyed preferences into actions.
     */
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            // These keys must match those declared in R.xml.settings; findPreference returns null
            // for an unknown key and the following setSummary would then throw.
            Preference cachePreference = findPreference("PREFERENCE_CLEAN_CACHE");
            // The cache size is measured once here, from the files on disk at creation time.
            final String cacheSizeFormat = calculateCacheSize();
            cachePreference.setSummary(String.format(getString(R.string.pref_title_clean_cache_summary), cacheSizeFormat));

            Preference checkPreference = findPreference("PREFERENCE_CHECK_UPGRADE");
            checkPreference.setSummary(String.format(getString(R.string.pref_title_check_upgrade_summary), MainApplication.getInstance().getVersionName()));

            Preference downloadPreference = findPreference("PREFERENCE_DOWNLOAD_DIR");
            // The download directory summary comes from MainApplication rather than from the
            // stored preference value.
            downloadPreference.setSummary(String.format(getString(R.string.pref_title_download_dir_summary), MainApplication.getInstance().getPhotoDownloadDir()));

        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Only the cache and changelog branches set true; a null key is left to the
            // superclass, and every other key starts its action and still returns false.
            boolean result = false;
            String PrefKey = preference.getKey();
            if (PrefKey == null) {
                result = super.onPreferenceTreeClick(preferenceScreen, preference);
            } else if (PrefKey.equals("PREFERENCE_CLEAN_CACHE")) {
                // Size is measured before clearing so the toast can report what was freed, and
                // again afterwards so the summary shows the new size; swapping these steps would
                // report the post-clear size twice.
                final String lastCacheSizeFormat = calculateCacheSize();
                MainApplication.getInstance().getRequestQueue().getCache().clear();

                final String cacheSizeFormat = calculateCacheSize();
                preference.setSummary(String.format(getString(R.string.pref_title_clean_cache_summary), cacheSizeFormat));
                Toast.makeText(MainApplication.getInstance(), String.format(getString(R.string.clean_cache_prompt), lastCacheSizeFormat), Toast.LENGTH_SHORT).show();
                result = true;
            } else if (PrefKey.equals("PREFERENCE_CHANGELOG")) {
                showChangeLogDialog(getActivity());
                result = true;
            } else if (PrefKey.equals("PREFERENCE_DOWNLOAD_DIR")) {
                // The picker starts at the external storage root.
                final DirectorySelectorDialog dialog = new DirectorySelectorDialog.Builder(getActivity())
                        .directory(Environment.getExternalStorageDirectory())
                        .sortBy(0)
                        .orderBy(1)
                        .build();
                dialog.addDirectorySelectorListener(new DirectorySelectorDialog.DirectorySelectorListener() {
                    @Override
                    public void onDirectorySelected(File directory) {
                        // The chosen path is stored under the preference's own key, the summary
                        // updated at once, and apply() writes to disk asynchronously.
                        String downloadDir = directory.toString();
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("PREFERENCE_DOWNLOAD_DIR", downloadDir);
                        preference.setSummary(String.format(getString(R.string.pref_title_download_dir_summary), downloadDir));
                        editor.apply();
                    }
                });
                dialog.show();
            } else if (PrefKey.equals("PREFERENCE_CHECK_UPGRADE")) {
                // With a null body Volley sends this JsonObjectRequest as a GET; the listeners
                // below receive the parsed object or the error.
                JsonObjectRequest checkUpgradeRequest = new JsonObjectRequest("http://updates.example:3000/checkversion", null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject result) {
                                final String versionName;
                                final List<String> features = new ArrayList<String>();
                                Log.i("Response.Listener", "url:http://updates.example:3000/checkversion\tresponse:" + result.toString());
                                try {
                                    // The reply must hold an int code, a string name and a summary
                                    // object with zh and en arrays; any missing or mistyped field
                                    // throws JSONException and ends in the same toast as an
                                    // up-to-date app.
                                    int versionCode = result.getInt("code");
                                    versionName = result.getString("name");
                                    String language;
                                    // Any Chinese locale, e.g. zh_TW or zh_CN, picks the zh list;
                                    // every other language uses en.
                                    if (Locale.getDefault().getLanguage().equals("zh")) {
                                        language = "zh";
                                    } else {
                                        language = "en";
                                    }
                                    JSONArray featuresData = result.getJSONObject("summary").getJSONArray(language);
                                    for (int i = 0; i < featuresData.length(); i++) {
                                        // optString turns a non-string entry into text instead of
                                        // throwing, so one odd entry does not abort the check.
                                        features.add(featuresData.optString(i));
                                    }
                                    int currentVersionCode = MainApplication.getInstance().getVersionCode();
                                    // The comparison uses integer version codes, e.g. installed 5
                                    // and server 6 shows the dialog, while 6 and 6 shows the
                                    // latest toast.
                                    if (currentVersionCode < versionCode) {
                                        // call showUpgradeDialog
                                        Handler mHandler = new Handler(Looper.getMainLooper());
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // the screen may be left before the reply came
                                                if (getActivity() != null)
                                                    showUpgradeDialog(getActivity(), versionName, features);
                                            }
                                        });
                                    } else {
                                        // show already newest version
                                        Toast.makeText(MainApplication.getInstance(), R.string.pref_title_check_upgrade_latest_prompt, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // show already newest version
                                    Toast.makeText(MainApplication.getInstance(), R.string.pref_title_check_upgrade_latest_prompt, Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Any Volley failure, whether connection, timeout or HTTP error,
                                // shows the same generic network toast.
                                Toast.makeText(MainApplication.getInstance(), R.string.network_error_prompt, Toast.LENGTH_SHORT).show();
                            }
                        });
                // The request runs asynchronously on the shared queue, so the click handler
                // returns before any reply arrives.
                MainApplication.getInstance().getRequestQueue().add(checkUpgradeRequest);
            } else if (PrefKey.equals("PREFERENCE_FEEDBACK")) {
                // Subject is formatted from the app name and version so feedback mails identify
                // the build.
                final String appName = MainApplication.getInstance().getApplicationName();
                final String currentVersion = MainApplication.getInstance().getVersionName();
                // ACTION_SEND carries the recipient and subject as extras; the resolveActivity
                // guard below shows a toast when no app accepts it.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.pref_title_feedback_email_subject), appName, currentVersion));
                if (i.resolveActivity(MainApplication.getInstance().getPackageManager()) != null) {
                    startActivity(i);
                } else {
                    Toast.makeText(getActivity(), R.string.action_mail_not_found, Toast.LENGTH_SHORT).show();
                }
            } else if (PrefKey.equals("PREFERENCE_MARKET")) {
                Intent i = new Intent();
                i.setAction(android.content.Intent.ACTION_VIEW);
                // Opens this app's own store page, using the same guard against a missing store
                // app.
                i.setData(Uri.parse("market://details?id=" + MainApplication.getInstance().getPackageName()));
                if (i.resolveActivity(MainApplication.getInstance().getPackageManager()) != null) {
                    startActivity(i);
                } else {
                    Toast.makeText(getActivity(), R.string.action_playstore_not_found, Toast.LENGTH_SHORT).show();
                }
            } else if (PrefKey.equals("PREFERENCE_DEVELOPERS")) {
                Intent i = new Intent();
                i.setAction(android.content.Intent.ACTION_VIEW);
                // Opens a store search for the publisher's apps instead of a single listing.
                i.setData(Uri.parse("market://search?q=pub:exampledev"));
                if (i.resolveActivity(MainApplication.getInstance().getPackageManager()) != null) {
                    startActivity(i);
                } else {
                    Toast.makeText(getActivity(), R.string.action_playstore_not_found, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

        /**
         * Sums only regular files directly inside the volley cache directory without descending
         * into subdirectories; listFiles returns null when the directory is missing, leaving the
         * size 0, and files of 1000, 2000 and 0 bytes total 3000 before formatFileSize turns the
         * count into a localized unit string.
         */
        private String calculateCacheSize() {
            File dir = MainApplication.getInstance().getDiskCacheDir("volley");
            long dirSize = 0;
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        dirSize += file.length();
                    }
                }
            }
            return Formatter.formatFileSize(MainApplication.getInstance(), dirSize);
        }
    }
}
