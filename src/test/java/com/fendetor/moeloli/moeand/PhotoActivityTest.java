/*
 * Drives PhotoActivity under Robolectric, opening it with the intent that a click on the home
 * grid's first thumbnail starts. It then checks paging, the tap that shows the action bar, pinch
 * zoom against page turns, and the download, share, Weibo and wallpaper menu actions. The helpers
 * share the activity and pager fields, which only openFirstPhotoWithItsThumbnail sets, so each
 * test must call it (directly or through openFirstPhoto) before photo(), drag() or any menu click.
 * touch() builds synthetic multi-pointer events, and drag() and pinchOut() send them in DOWN,
 * MOVE, UP order. A page counts as showing its large photo once its drawable is a BitmapDrawable
 * 960 pixels wide.
 */
package com.fendetor.moeloli.moeand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fendetor.moeloli.libs.ExtendedViewPager;
import com.fendetor.moeloli.libs.TouchImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics make decoded bitmaps keep their real pixel sizes, which the 960-pixel and
 * wallpaper-width checks rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoActivityTest extends AppTest {

    /**
     * Both fields stay null until openFirstPhotoWithItsThumbnail runs.
     */
    PhotoActivity activity;
    ExtendedViewPager pager;

    /** Opens the viewer as a tap on the home feed's first thumbnail does. */
    void openFirstPhoto() throws Exception {
        openFirstPhotoWithItsThumbnail();
        // The viewer first shows the thumbnail, so tests that need the full photo wait here for
        // page 0.
        waitForLargeImage(0);
    }

    void openFirstPhotoWithItsThumbnail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.recycler_photos);
        // 16 items are the first page of the feed, 15 photos plus the footer row, so the first
        // child exists before it is clicked.
        waitFor("the feed", () -> grid.getAdapter().getItemCount() == 16);
        idle(200);
        grid.getChildAt(0).performClick();
        // Robolectric records the startActivity call rather than launching the activity, so the
        // recorded intent, extras included, is replayed to build the viewer.
        Intent intent = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        pager = (ExtendedViewPager) activity.findViewById(R.id.view_pager);
    }

    TouchImageView photo(int page) {
        // Pages are looked up by a view id equal to their position, so page n must carry id n in
        // the pager.
        return (TouchImageView) pager.findViewById(page).findViewById(R.id.view_photo);
    }

    void waitForLargeImage(final int page) throws Exception {
        // A placeholder, a thumbnail or any other size keeps the wait going, because only a
        // BitmapDrawable of intrinsic width 960 passes.
        waitFor("the large photo", () -> photo(page).getDrawable() instanceof BitmapDrawable
                && photo(page).getDrawable().getIntrinsicWidth() == 960);
    }

    static MotionEvent touch(int action, float... xy) {
        // xy holds x,y pairs, so touch(ACTION_MOVE, 140, 200, 180, 200) gives two pointers, and an
        // odd trailing value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indexes, which is what the ACTION_POINTER_INDEX_SHIFT values
            // in pinchOut address.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and meta state, buttons, device,
        // edge flags, source and flags are all zero with precision 1.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    void drag(View view, float fromX, float toX) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fromX, 200));
        // Moves advance in ten equal steps along y=200, so drag(pager, 300, 20) reaches
        // x=300-280*5/10=160 at step 5, and the idle between moves spreads their uptime stamps.
        for (int step = 1; step <= 10; step++) {
            idle(10);
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, 200));
        }
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, toX, 200));
        idle(1000);
    }

    void pinchOut(View view) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 140, 200));
        // The second finger goes down as pointer index 1 while the first stays at 140.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 200, 180, 200));
        for (int step = 1; step <= 10; step++) {
            idle(10);
            // Each step moves both fingers 10 pixels outward, so the span grows from 40 (140 to
            // 180) to 240 (40 to 280).
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140 - 10 * step, 200, 180 + 10 * step, 200));
        }
        // Pointer index 1 lifts first with both final positions, then ACTION_UP lifts the
        // remaining finger at x=40.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 200, 280, 200));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, 200));
        idle(500);
    }

    void clickDialogButton(int which) {
        // This is the most recent AlertDialog, and a call with no dialog shown fails with a
        // NullPointerException.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        idle(100);
    }

    @Test
    public void theViewerPagesLargePhotosAndATapTogglesTheBar() throws Exception {
        openFirstPhoto();
        View page = pager.findViewById(0);
        // The indicator shows position+1 over the photo count, which is 15 because the grid's 16th
        // item is the footer.
        assertEquals("1 / 15", ((TextView) page.findViewById(R.id.text_indicator)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.progress_bar).getVisibility());

        // The bar starts hidden, and a DOWN and UP at the same point with no move counts as a tap
        // that shows it.
        assertFalse(activity.getSupportActionBar().isShowing());
        photo(0).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 160, 200));
        photo(0).dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160, 200));
        idle(500);
        assertTrue(activity.getSupportActionBar().isShowing());

        // A right-to-left drag on an unzoomed photo turns the pager to page 1.
        drag(pager, 300, 20);
        assertEquals(1, pager.getCurrentItem());
        waitForLargeImage(1);
        assertEquals("2 / 15", ((TextView) pager.findViewById(1).findViewById(R.id.text_indicator)).getText().toString());
    }

    @Test
    public void aZoomedPhotoPansBeforeThePageTurns() throws Exception {
        openFirstPhoto();
        TouchImageView photo = photo(0);
        // At its fitted scale the photo cannot scroll, so horizontal drags go to the pager.
        assertFalse(photo.canScrollHorizontally(1));
        pinchOut(photo);
        assertTrue(photo.isZoomed());
        // The pinch spreads evenly around x=160, so after zooming the photo can scroll both ways.
        assertTrue(photo.canScrollHorizontally(1));
        assertTrue(photo.canScrollHorizontally(-1));

        drag(pager, 300, 20);
        // The drag that turned the page in the first test now pans the zoomed photo, and the pager
        // stays on page 0.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(photo.canScrollHorizontally(-1));
    }

    @Test
    public void downloadSavesTheShownPhoto() throws Exception {
        File dir = new File(activityFilesDir(), "photos");
        // The download folder is set before the viewer opens, so the saved file lands under the
        // app's own files folder.
        setPreference("PREFERENCE_DOWNLOAD_DIR", dir.getPath());
        openFirstPhotoWithItsThumbnail();
        // The file goes in a folder named by the user id 1001 and is named by the picture.
        File saved = new File(dir, "1001/p2002_1.jpg");
        // the thumbnail is not the photo
        shadowOf(activity).clickMenuItem(R.id.action_download);
        // While only the thumbnail shows, download is refused with the fail prompt and nothing is
        // written.
        assertEquals(string(R.string.action_download_prompt_fail), lastToast());
        assertFalse(saved.exists());
        waitForLargeImage(0);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        BufferedImage image = ImageIO.read(saved);
        assertEquals(960, image.getWidth());
        // The success toast names the folder that holds the file, not the file itself.
        assertEquals(string(R.string.action_download_prompt_success, saved.getParent()), lastToast());
    }

    static File activityFilesDir() {
        return MainApplication.getInstance().getFilesDir();
    }

    @Test
    public void shareAndWeiboStartTheirAppsOrSayThereIsNone() throws Exception {
        openFirstPhoto();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.action_share);
        // With no app for ACTION_SEND, share only shows a toast, and Weibo shows a dialog whose
        // positive button needs a browser.
        assertEquals(string(R.string.action_share_not_found), lastToast());
        shadow.clickMenuItem(R.id.action_weibo);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.action_browser_not_found), lastToast());

        addHandler(new Intent(Intent.ACTION_SEND));
        addHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.weibo.cn/u/1001")));
        shadow.clickMenuItem(R.id.action_share);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is a file Uri, and reading it back at 960 wide shows the large photo
        // was shared.
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(960, ImageIO.read(new File(image.getPath())).getWidth());
        shadow.clickMenuItem(R.id.action_weibo);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Once a browser is registered, Weibo opens the page of the photo's user 1001.
        assertEquals("http://m.weibo.cn/u/1001", shadow.getNextStartedActivity().getDataString());
    }

    /**
     * Answers as the crop screen does, with the output it was given. Robolectric's MediaStore
     * reads any image as a bitmap of 100 x 100.
     */
    void cropAndReturn(int aspectX, int aspectY) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_wallpaper);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The wallpaper choice starts the crop library's CropImageActivity for a result, named
        // here by class name.
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.intent.getComponent().getClassName());
        // A missing aspect extra reads as -1 and fails the comparison.
        assertEquals(aspectX, crop.intent.getIntExtra("aspect_x", -1));
        assertEquals(aspectY, crop.intent.getIntExtra("aspect_y", -1));
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The same output Uri is handed back with RESULT_OK, as a finished crop would, and the
        // activity goes on to set the wallpaper from it.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    @Test
    public void wallpaperIsCroppedThenSetAndPaddedForASingleScreen() throws Exception {
        openFirstPhoto();
        // In the default crop mode the crop asks for aspect 320:470.
        cropAndReturn(320, 470);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(wallpaper);
        // The 100 x 100 crop comes back 200 wide, so in this mode the image is widened with
        // padding before it is set.
        assertEquals(200, wallpaper.getWidth());
        assertEquals(string(R.string.set_wallpaper_success), lastToast());

        // Crop mode "2" asks for twice the width, 640:470, and sets the 100-wide crop unpadded.
        setPreference("PREFERENCE_WALLPAPER_CROP_MODE", "2");
        cropAndReturn(640, 470);
        wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(100, wallpaper.getWidth());
    }
}
