/*
 * Drives SettingsActivity's preference list: it reads row summaries, clicks rows and inspects the
 * dialogs, toasts and started intents that follow. open() must run first, since it sets the
 * controller, activity and list fields that position, preference and click read. Rows are found by
 * scanning the adapter for a preference key, so tests name rows by key and not by index. Dialog
 * content is read from the latest AlertDialog, as its title or as the HTML loaded into the WebView
 * that is the first child of its custom view. The installed versionCode is changed in
 * Robolectric's package manager to drive both the upgrade check and the badge.
 */
package com.fendetor.moeloli.moeand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.fendetor.moeloli.controller.PhotosController;
import com.fendetor.moeloli.libs.BadgeView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsActivityTest extends AppTest {

    /**
     * The controller is kept so that a test can pause, stop and destroy the activity.
     */
    ActivityController<SettingsActivity> controller;
    SettingsActivity activity;
    ListView list;

    void open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        idle(100);
        // android.R.id.list is the framework id the preference list is looked up by.
        list = (ListView) activity.findViewById(android.R.id.list);
    }

    int position(String key) {
        // This is a linear scan in which the first row with the key wins, and a key with no row
        // throws an AssertionError naming it, failing the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) return i;
        }
        throw new AssertionError(key);
    }

    Preference preference(String key) {
        return (Preference) list.getAdapter().getItem(position(key));
    }

    void click(String key) {
        int position = position(key);
        // The click passes a null view and the adapter's id for the row, the arguments of a tap on
        // the ListView.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle(100);
    }

    static String dialogHtml() {
        View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The dialog's custom view must be a ViewGroup whose first child is the WebView, or the
        // casts fail.
        WebView webView = (WebView) ((ViewGroup) view).getChildAt(0);
        // The result is the HTML string as passed to loadDataWithBaseURL, not rendered text.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    static BadgeView badge(View view) {
        // A depth-first search returns the first BadgeView in pre-order, or null when the tree
        // holds none.
        if (view instanceof BadgeView) return (BadgeView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BadgeView badge = badge(((ViewGroup) view).getChildAt(i));
                if (badge != null) return badge;
            }
        }
        return null;
    }

    void setInstalledVersionCode(int code) {
        // Changing the PackageInfo that Robolectric reports lets the activity see another
        // installed version without a reinstall.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = code;
    }

    @Test
    public void opensWithItsPreferences() {
        open();
        // The adapter count covers every row, so 10 is the full number of preferences shown.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Current version: 1.0", preference("PREFERENCE_CHECK_UPGRADE").getSummary().toString());
        assertEquals(MainApplication.getInstance().getPhotoDownloadDir(), preference("PREFERENCE_DOWNLOAD_DIR").getSummary().toString());
        assertTrue(MainApplication.getInstance().isAutoLoadList());
        assertTrue(MainApplication.getInstance().isSingleCropMode());
    }

    @Test
    public void cleanCacheFreesTheVolleyCache() throws Exception {
        // A 2048-byte file goes into the volley disk cache before the screen opens, so its summary
        // includes it.
        File cache = MainApplication.getInstance().getDiskCacheDir("volley");
        cache.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(cache, "entry"))) {
            out.write(new byte[2048]);
        }
        // The expected size text is formatted the same way, whatever the locale's unit style.
        String size = Formatter.formatFileSize(MainApplication.getInstance(), 2048);
        open();
        assertEquals(string(R.string.pref_title_clean_cache_summary, size), preference("PREFERENCE_CLEAN_CACHE").getSummary().toString());
        click("PREFERENCE_CLEAN_CACHE");
        assertEquals(string(R.string.clean_cache_prompt, size), lastToast());
        // Clicking deletes the entry, reports the freed size in a toast and refreshes the summary
        // to the formatted size of 0 bytes.
        assertFalse(new File(cache, "entry").exists());
        assertEquals(string(R.string.pref_title_clean_cache_summary, Formatter.formatFileSize(MainApplication.getInstance(), 0)),
                preference("PREFERENCE_CLEAN_CACHE").getSummary().toString());
    }

    @Test
    public void changelogShowsTheAboutText() {
        open();
        click("PREFERENCE_CHANGELOG");
        assertEquals("MoeLoli", dialogTitle());
        assertEquals(string(R.string.about_detail), dialogHtml());
    }

    @Test
    public void theChosenDownloadFolderIsKept() {
        File root = Environment.getExternalStorageDirectory();
        // Folders are made out of order, b before a, and the list below shows them sorted by name
        // from index 1.
        new File(root, "b").mkdirs();
        new File(root, "a/inner").mkdirs();
        open();
        click("PREFERENCE_DOWNLOAD_DIR");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("a", dialog.getListView().getAdapter().getItem(1));
        assertEquals("b", dialog.getListView().getAdapter().getItem(2));
        // Choosing a folder opens a new dialog titled with its path and listing its subfolders.
        shadowOf(dialog).clickOnItem(1);
        idle(100);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(new File(root, "a").getPath(), dialogTitle());
        assertEquals("inner", dialog.getListView().getAdapter().getItem(1));
        // The positive button keeps the folder being shown, a, not its subfolder, and both the app
        // setting and the summary take it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        String chosen = new File(root, "a").getPath();
        assertEquals(chosen, MainApplication.getInstance().getPhotoDownloadDir());
        assertEquals(chosen, preference("PREFERENCE_DOWNLOAD_DIR").getSummary().toString());
    }

    @Test
    public void checkUpgradeShowsTheNewVersionOrSaysItIsTheLatest() throws Exception {
        open();
        // The first click runs with the starting installed code and gets the upgrade dialog with
        // the English feature list.
        click("PREFERENCE_CHECK_UPGRADE");
        waitFor("the upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(string(R.string.pref_title_check_upgrade_dialog_title), dialogTitle());
        assertTrue(dialogHtml().contains("v1.1 features"));
        assertTrue(dialogHtml().contains("<li>Albums open faster</li>"));

        // Once the installed code equals the latest version's code, 11, the check only shows a
        // toast.
        setInstalledVersionCode(11);
        click("PREFERENCE_CHECK_UPGRADE");
        waitFor("the latest toast", () -> string(R.string.pref_title_check_upgrade_latest_prompt).equals(lastToast()));

        // the screen is left before the newer version's reply comes
        setInstalledVersionCode(10);
        // The reset means that only a dialog shown after this point can be found.
        ShadowAlertDialog.reset();
        int row = position("PREFERENCE_CHECK_UPGRADE");
        // The row is clicked without idling, so the reply is still pending when the activity is
        // destroyed.
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        controller.pause().stop().destroy();
        // The real-time sleep lets the reply arrive, the idle lets anything it queued run, and no
        // dialog may appear for the destroyed screen.
        Thread.sleep(1000);
        idle(100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(qualifiers = "zh")
    public void upgradeFeaturesFollowAChineseLocale() throws Exception {
        open();
        click("PREFERENCE_CHECK_UPGRADE");
        waitFor("the upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(dialogHtml().contains("<li>相册打开更快</li>"));
    }

    @Test
    public void aNewerVersionInTheHomeFeedBadgesCheckUpgrade() throws Exception {
        // Type 1 is the home feed, whose data carries the latest version code.
        final String home = PhotosController.getPhotosUriByType(1);
        PhotosController.getInstance().updateDataFromWeb(home);
        waitFor("the feed", () -> PhotosController.getInstance().getPhotosData(home).getLatestVersionCode() == 11);
        open();
        int row = position("PREFERENCE_CHECK_UPGRADE");
        // getView builds the row anew, and with the installed code 10 below 11 it carries a "New"
        // badge.
        BadgeView badge = badge(list.getAdapter().getView(row, null, list));
        assertEquals("New", badge.getText().toString());

        setInstalledVersionCode(11);
        // The badge is decided as each row view is built, so after the installed code is raised to
        // 11 a fresh row has none.
        assertNull(badge(list.getAdapter().getView(row, null, list)));
    }

    @Test
    public void feedbackAndMarketStartTheirAppsOrSayThereIsNone() {
        open();
        click("PREFERENCE_FEEDBACK");
        // With no mail app, feedback shows a toast, and the market row does the same when no store
        // can open.
        assertEquals(string(R.string.action_mail_not_found), lastToast());
        click("PREFERENCE_MARKET");
        assertEquals(string(R.string.action_playstore_not_found), lastToast());

        // The mail handler matches ACTION_SEND with type plain/text, which the feedback intent
        // must carry to resolve.
        addHandler(new Intent(Intent.ACTION_SEND).setType("plain/text"));
        addHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:exampledev")));
        click("PREFERENCE_FEEDBACK");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The subject is built from the app name and the version name 1.0.
        assertEquals("MoeLoli 1.0 feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click("PREFERENCE_DEVELOPERS");
        // The developers row opens a market search for the publisher.
        assertEquals("market://search?q=pub:exampledev", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
