/*
 * Checks MainActivity against the stub server: the first Home page, the config cookies, page
 * loading by scrolling or by the footer button, refresh, and drawer navigation. Each test calls
 * start() to build a fresh activity and then finds the RecyclerViews by id. waitForItems counts
 * the footer row after the items, so 15 photos means an adapter count of 16.
 */
package com.fendetor.moeloli.moeand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.fendetor.moeloli.controller.ConfigsController;
import com.fendetor.moeloli.controller.PhotosController;
import com.fendetor.moeloli.data.PhotosData;
import com.fendetor.moeloli.fragment.LolisFragment;
import com.fendetor.moeloli.fragment.PhotosFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    /**
     * The Home feed's uri, used as the key under which PhotosController keeps its PhotosData.
     */
    static final String HOME = PhotosController.getPhotosUriByType(1);

    MainActivity activity;

    void start() throws Exception {
        // setup() runs the activity through create, start, resume and visible, so the drawer and
        // the first fragment exist when it returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    RecyclerView list(int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    void waitForItems(final int id, final int items) throws Exception {
        // The null check covers the moment before a new fragment's list is inflated. The items + 1
        // counts the footer row.
        waitFor(items + " items", () -> list(id) != null && list(id).getAdapter().getItemCount() == items + 1);
    }

    void clickDrawerRow(int position) {
        RecyclerView drawer = list(R.id.drawer_list);
        drawer.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click posts the fragment change, and 100 ms of looper time lets it commit and
        // inflate.
        idle(100);
    }

    @Test
    public void startShowsTheHomeFeedInTheGrid() throws Exception {
        // With thumbnail mode "-1", the first thumbnail URL below is expected at the small size.
        setPreference("PREFERENCE_LOAD_THUMB_MODE", "-1");
        start();
        waitForItems(R.id.recycler_photos, 15);
        PhotosData home = PhotosController.getInstance().getPhotosData(HOME);
        // After one page the next page to load is 2. The 11 is the version code read from the
        // stub's reply.
        assertEquals(2, home.getNextPage());
        assertEquals(11, home.getLatestVersionCode());
        waitFor("thumbnails laid out", () -> list(R.id.recycler_photos).getChildCount() > 3);
        assertEquals("http://ww1.sinaimg.cn/small/" + home.getPhotos().get(0).name, imageUrl(list(R.id.recycler_photos).getChildAt(0)));
        assertEquals("MoeLoli", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void startFetchesTheCookiesOfWeiboRequests() throws Exception {
        start();
        waitFor("cookies", () -> ConfigsController.getInstance().getConfigsData().getCookies() != null);
        assertEquals("SUB=stub-session-7f3a;SUBP=stub-pref-c21e;",
                ConfigsController.getInstance().getConfigsData().getCookies());
        // the Weibo photos API answers only a request that carries them
        String album = PhotosController.getWeiboPhotosUri("1001", "2003", "3");
        assertTrue("the cookies go over TLS only", album.startsWith("https://photo.weibo.com/"));
        PhotosController.getInstance().updateDataFromWeb(album);
        waitFor("album photos", () -> PhotosController.getInstance().getPhotosData(album).getPhotos().size() == 7);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        start();
        waitForItems(R.id.recycler_photos, 15);
        idle(200);
        // The 15 photos plus the footer row.
        assertEquals(16, list(R.id.recycler_photos).getAdapter().getItemCount());
        // 5000 px scrolls past the last row, which starts the automatic load of page 2.
        list(R.id.recycler_photos).scrollBy(0, 5000);
        waitForItems(R.id.recycler_photos, 30);
        assertEquals(3, PhotosController.getInstance().getPhotosData(HOME).getNextPage());
    }

    @Test
    public void withoutAutoLoadTheFooterLoadsMore() throws Exception {
        // With auto-load off, the end of the list shows a button in the footer instead of loading
        // the next page.
        setPreference("PREFERENCE_SCROLL_AUTO_MORE", false);
        start();
        // Row 1 is Explore, whose feed is type 0.
        clickDrawerRow(1);
        waitForItems(R.id.recycler_photos, 15);
        final RecyclerView grid = list(R.id.recycler_photos);
        grid.scrollBy(0, 5000);
        idle(200);
        // Position 15 is the footer, right after the 15 photos.
        TextView footer = (TextView) grid.getLayoutManager().findViewByPosition(15);
        assertEquals(string(R.string.load_click), footer.getText().toString());
        assertTrue(footer.isEnabled());
        footer.performClick();
        waitForItems(R.id.recycler_photos, 19);
        // Explore's 19 photos end with an empty page, an update that fails: the button comes back
        grid.scrollBy(0, 5000);
        idle(200);
        // After 19 photos the footer is at position 19. Tapping it asks for the next page, which
        // is empty.
        grid.getLayoutManager().findViewByPosition(19).performClick();
        // The footer is disabled while the load runs; the test waits until it is enabled again.
        waitFor("the button again", () -> grid.getLayoutManager().findViewByPosition(19).isEnabled());
        assertEquals(string(R.string.load_click), ((TextView) grid.getLayoutManager().findViewByPosition(19)).getText().toString());
    }

    @Test
    public void refreshLoadsPageOneAgain() throws Exception {
        start();
        waitForItems(R.id.recycler_photos, 15);
        list(R.id.recycler_photos).scrollBy(0, 5000);
        waitForItems(R.id.recycler_photos, 30);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Refresh clears the list at once, leaving only the footer, before page 1 arrives again.
        assertEquals(1, list(R.id.recycler_photos).getAdapter().getItemCount());
        waitForItems(R.id.recycler_photos, 15);
        // The next page is back to 2, so the second page loaded earlier was dropped.
        assertEquals(2, PhotosController.getInstance().getPhotosData(HOME).getNextPage());

        clickDrawerRow(2);
        // The lolis list shows 9 items plus its footer.
        waitForItems(R.id.recycler_lolis, 9);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(1, list(R.id.recycler_lolis).getAdapter().getItemCount());
        waitForItems(R.id.recycler_lolis, 9);
    }

    @Test
    public void drawerRowsSwitchTheScreen() throws Exception {
        start();
        clickDrawerRow(1);
        assertEquals(PhotosController.getPhotosUriByType(0), ((PhotosFragment) shown()).getPhotosUri());
        waitForItems(R.id.recycler_photos, 15);
        clickDrawerRow(2);
        assertTrue(shown() instanceof LolisFragment);
        // The chosen drawer row is shown as selected.
        assertTrue(list(R.id.drawer_list).findViewHolderForAdapterPosition(2).itemView.isSelected());
        clickDrawerRow(0);
        assertEquals(HOME, ((PhotosFragment) shown()).getPhotosUri());

        // Search and Settings keep the highlight where it was; Settings opens its screen
        clickDrawerRow(4);
        clickDrawerRow(5);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        RecyclerView drawer = list(R.id.drawer_list);
        // Tapping rows 4 and 5 did not move the highlight, so Home, chosen by clickDrawerRow(0),
        // is the only selected row.
        for (int row = 0; row < 6; row++) {
            View item = drawer.findViewHolderForAdapterPosition(row).itemView;
            assertEquals("row " + row, row == 0, item.isSelected());
        }
    }
}
