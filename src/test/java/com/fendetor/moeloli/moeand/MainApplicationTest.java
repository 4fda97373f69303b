/*
 * Tests MainApplication's preference-driven choices and the data classes' JSON parsing without
 * showing any screen. Thumbnail quality is tried under Wi-Fi states set on the shadow
 * ConnectivityManager, and crop aspects under each crop mode. Malformed replies are checked for
 * their toast and for leaving the page counter alone. A crash report is sent through ACRA and the
 * test waits until it is found under target/crash-reports.
 */
package com.fendetor.moeloli.moeand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fendetor.moeloli.data.ConfigsData;
import com.fendetor.moeloli.data.LolisData;
import com.fendetor.moeloli.data.PhotosData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class MainApplicationTest extends AppTest {

    /**
     * Replaces the Wi-Fi entry that the shadow ConnectivityManager reports, with the given
     * connection state.
     */
    static void setWifi(NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    @Test
    public void thumbnailQualityFollowsTheSettingOrTheWifi() {
        MainApplication app = MainApplication.getInstance();
        setWifi(NetworkInfo.State.DISCONNECTED);
        setPreference("PREFERENCE_LOAD_THUMB_MODE", "1");
        // Mode "1" gives high-resolution thumbnails even without Wi-Fi. Under mode "0", connecting
        // Wi-Fi turns them on.
        assertTrue(app.isHighResolutionThumb());
        setPreference("PREFERENCE_LOAD_THUMB_MODE", "0");
        assertFalse(app.isHighResolutionThumb());
        setWifi(NetworkInfo.State.CONNECTED);
        assertTrue(app.isHighResolutionThumb());
        // a device with no Wi-Fi
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // With no Wi-Fi network info at all, mode "0" gives low-resolution thumbnails, and so does
        // mode "-1".
        assertFalse(app.isHighResolutionThumb());
        setPreference("PREFERENCE_LOAD_THUMB_MODE", "-1");
        assertFalse(app.isHighResolutionThumb());
    }

    @Test
    public void cropAspectFollowsTheCropMode() {
        MainApplication app = MainApplication.getInstance();
        // With no crop preference set, the aspect is 320x470. Mode "0" gives 0x0 and is not
        // single-crop mode, and mode "2" doubles the width to 640.
        assertEquals(new Point(320, 470), app.getCropAspectByMode());
        setPreference("PREFERENCE_WALLPAPER_CROP_MODE", "0");
        assertEquals(new Point(0, 0), app.getCropAspectByMode());
        assertFalse(app.isSingleCropMode());
        setPreference("PREFERENCE_WALLPAPER_CROP_MODE", "2");
        assertEquals(new Point(640, 470), app.getCropAspectByMode());
    }

    @Test
    public void badRepliesEndInTheJsonErrorToastAndKeepThePage() throws Exception {
        // The list entry carries only a name and the photo_list entry only a pic_name. Every
        // parser below rejects this reply.
        JSONObject noId = new JSONObject("{\"list\":[{\"name\":\"n\"}],\"data\":{\"total\":3,\"photo_list\":[{\"pic_name\":\"n\"}]}}");
        PhotosData photos = new PhotosData();
        assertFalse(photos.addJson(noId, 1));
        assertFalse(photos.addWeiboJson(noId, 1));
        // A rejected page leaves the next page at 1, so the same page is requested again.
        assertEquals(1, photos.getNextPage());
        LolisData lolis = new LolisData();
        assertFalse(lolis.addJson(noId, 1));
        assertEquals(1, lolis.getNextPage());
        assertFalse(new ConfigsData().parseData(new JSONObject("{\"list\":[{\"key\":\"k\"}]}")));
        // Each of the four failed parses shows one toast; the shadow's toast count is zero when
        // each test starts.
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(string(R.string.json_error_prompt), lastToast());
        // an empty page is the end of a list, not an error
        assertFalse(photos.addJson(new JSONObject("{\"list\":[]}"), 1));
        assertEquals(4, ShadowToast.shownToastCount());
    }

    @Test
    public void aCrashReportReachesTheCrashReportServer() throws Exception {
        // The test looks for report files under target/crash-reports, relative to the working
        // directory.
        final File reports = new File("target/crash-reports");
        // nanoTime makes the message unique, so a report left by an earlier run cannot satisfy the
        // wait.
        final String message = "crash-" + System.nanoTime();
        // The report is sent off the test thread. waitFor polls the folder for up to 15 s, until
        // some file contains the message.
        ACRA.getErrorReporter().handleException(new RuntimeException(message));
        waitFor("the report", () -> {
            File[] files = reports.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8).contains(message)) return true;
            }
            return false;
        });
    }
}
