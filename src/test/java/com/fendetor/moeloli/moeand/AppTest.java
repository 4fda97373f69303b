package com.fendetor.moeloli.moeand;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.fendetor.moeloli.controller.ConfigsController;
import com.fendetor.moeloli.controller.LolisController;
import com.fendetor.moeloli.controller.PhotosController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against the stub server (stubs/run). The controllers are
 * singletons of the process: each test starts them anew, as a new process of the app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void newControllers() throws Exception {
        for (Class<?> c : new Class<?>[]{PhotosController.class, LolisController.class, ConfigsController.class}) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == c) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    @After
    public void stopRequestQueue() {
        MainApplication.getInstance().getRequestQueue().stop();
    }

    /** Runs the main looper and its clock until the condition holds; fails after 15 s. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Lets the main looper run for that long, for what it posts with a delay. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /** The URL that a NetworkImageView shows. */
    static String imageUrl(android.view.View view) throws Exception {
        Field url = com.android.volley.toolbox.NetworkImageView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        return (String) url.get(view);
    }

    /** Installs an app that handles this intent. */
    static void addHandler(android.content.Intent intent) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "some.app";
        info.activityInfo.name = "some.app.Handler";
        shadowOf(MainApplication.getInstance().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id, Object... args) {
        return MainApplication.getInstance().getString(id, args);
    }
}
