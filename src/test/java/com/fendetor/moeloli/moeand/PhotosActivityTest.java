/*
 * Opens PhotosActivity on album 2002 of user 1001 and checks that the grid pages up to the album's
 * total, and that without the Weibo cookies the first page fails with a network-error toast.
 */
package com.fendetor.moeloli.moeand;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fendetor.moeloli.controller.ConfigsController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PhotosActivityTest extends AppTest {

    /**
     * The extras uid, aid and atype name the album to load, and the grid is returned for the tests
     * to watch.
     */
    static RecyclerView openAlbum(String aid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotosActivity.class)
                .putExtra("uid", "1001").putExtra("aid", aid).putExtra("atype", "3");
        PhotosActivity activity = Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
        return (RecyclerView) activity.findViewById(R.id.recycler_photos);
    }

    @Test
    public void anAlbumPagesToItsTotal() throws Exception {
        // The cookies are fetched first because the album requests are refused without them, as
        // the second test shows.
        ConfigsController.getInstance().updateDataFromWeb();
        waitFor("cookies", () -> ConfigsController.getInstance().getConfigsData().getCookies() != null);
        final RecyclerView grid = openAlbum("2002");
        // 16 items are the 15 photos of page 1 plus the footer row.
        waitFor("page 1", () -> grid.getAdapter().getItemCount() == 16);
        idle(200);
        assertEquals(16, grid.getAdapter().getItemCount());
        // Scrolling far past the end brings the footer into view and starts loading the next page.
        grid.scrollBy(0, 5000);
        // the short page of 5 adds 5 rows, and the footer tells the end
        waitFor("page 2", () -> grid.getAdapter().getItemCount() == 21);
        idle(200);
        grid.scrollBy(0, 5000);
        idle(200);
        // After 20 photos the footer sits at position 20.
        TextView footer = (TextView) grid.getLayoutManager().findViewByPosition(20);
        assertEquals(string(R.string.load_end), footer.getText().toString());
    }

    @Test
    public void withoutTheCookiesWeiboRefusesWithANetworkError() throws Exception {
        final RecyclerView grid = openAlbum("2002");
        waitFor("the error toast", () -> string(R.string.network_error_prompt).equals(lastToast()));
        // After the failure only the footer row is left in the grid.
        assertEquals(1, grid.getAdapter().getItemCount());
    }
}
