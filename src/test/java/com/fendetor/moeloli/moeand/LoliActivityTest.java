/*
 * Drives the Category screen end to end against the stub server. The tests open drawer row 2, wait
 * for the LolisFragment list to load page by page, and follow a row into its detail activity. The
 * first test counts page requests through a RequestQueue listener to pin down when an empty third
 * page is requested again. The second test checks LoliActivity's header, its album grid, its
 * profile link and the PhotosActivity intent an album opens.
 */
package com.fendetor.moeloli.moeand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fendetor.moeloli.controller.ConfigsController;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoliActivityTest extends AppTest {

    /**
     * Returns the text of a TextView found by id under a row or screen. A missing id leads to a
     * NullPointerException.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void categoryListsTheGirlsPageByPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawer_list);
        // Drawer position 2 opens the LolisFragment. The click posts the fragment swap, so idle
        // lets it run.
        drawer.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(100);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_lolis);
        // The item counts include the footer row that MainActivityTest's waitForItems also counts;
        // 12 marks the second page.
        waitFor("page 1", () -> list.getAdapter().getItemCount() == 10);
        // The extra looper time lets the rows bind and lay out before findViewByPosition reads
        // them.
        idle(200);
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Xiaoxue", text(row, R.id.text_name));
        assertEquals("Likes snow and cats", text(row, R.id.text_intro));
        int age = Integer.parseInt(text(row, R.id.text_age));
        // Age and place are checked against a range and a set rather than exact values.
        assertTrue(age >= 4 && age <= 8);
        assertTrue(Arrays.asList("上海", "杭州", "深圳", "北京").contains(text(row, R.id.text_place)));
        assertEquals(1, ((android.view.ViewGroup) row.findViewById(R.id.icon_logos)).getChildCount());

        final AtomicInteger pageRequests = new AtomicInteger();
        // The listener is added after page 1 has loaded, and the URL filter leaves out image and
        // other requests. So the counter sees only later page requests of this list.
        MainApplication.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().contains("/home?type=2&")) pageRequests.incrementAndGet();
        });
        list.scrollBy(0, 5000);
        waitFor("page 2", () -> list.getAdapter().getItemCount() == 12);
        // page 3 is empty, an update that fails; scrolling asks for it again, and only scrolling
        idle(200);
        list.scrollBy(0, 5000);
        // A count of 2 means page 2 and the empty page 3 have each been requested once.
        waitFor("page 3", () -> pageRequests.get() == 2);
        idle(500);
        // Even a small upward scroll must ask for page 3 again, which raises the count to 3.
        list.scrollBy(0, -20);
        waitFor("page 3 again", () -> pageRequests.get() == 3);
        idle(500);
        // Another 500 ms of looper time passes with no further request, so the retry came only
        // from scrolling.
        assertEquals(3, pageRequests.get());
    }

    @Test
    public void aGirlsPageShowsHerAlbumsAndOpensOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The albums request carries the cookies, so the test waits for them before opening the
        // list.
        waitFor("cookies", () -> ConfigsController.getInstance().getConfigsData().getCookies() != null);
        ((RecyclerView) main.findViewById(R.id.drawer_list)).findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(100);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_lolis);
        waitFor("girls", () -> list.getAdapter().getItemCount() == 10);
        idle(200);
        list.getLayoutManager().findViewByPosition(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoliActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("position", -1));
        // onLolisClicked in MainActivity starts LoliActivity through startWithThumb, which puts
        // the tapped position and a thumbnail byte array in the intent.
        assertNotNull(intent.getByteArrayExtra("thumb"));

        // The shadow only records the started intent, so the test builds the activity from that
        // intent itself.
        LoliActivity loli = Robolectric.buildActivity(LoliActivity.class, intent).setup().get();
        assertEquals("Xiaoxue", text(loli.getWindow().getDecorView(), R.id.text_name));
        final GridView albums = (GridView) loli.findViewById(R.id.grid_albums);
        // over https, with the cookies; the album of no photos is left out
        waitFor("albums", () -> albums.getAdapter().getCount() == 2);
        idle(100);
        assertEquals("Spring", text(albums.getChildAt(0), R.id.text_caption_album));
        assertEquals("20 photos", text(albums.getChildAt(0), R.id.text_count_album));
        assertEquals("Snow day", text(albums.getChildAt(1), R.id.text_caption_album));

        loli.findViewById(R.id.link_weibo).performClick();
        assertEquals("http://m.weibo.cn/u/1001", shadowOf(loli).getNextStartedActivity().getDataString());

        // Position 1 selects the second album. Its uid, aid and atype reach the PhotosActivity
        // intent as strings.
        albums.performItemClick(albums.getChildAt(1), 1, 1);
        Intent album = shadowOf(loli).getNextStartedActivity();
        assertEquals(PhotosActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("1001", album.getStringExtra("uid"));
        assertEquals("2003", album.getStringExtra("aid"));
        assertEquals("3", album.getStringExtra("atype"));
    }
}
