/*
 * Application subclass that gives the rest of the app one shared instance, reached through a
 * static field that onCreate fills. onCreate builds and starts a Volley request queue with a disk
 * cache and turns on ACRA crash reporting. Getters read settings from the default
 * SharedPreferences and supply fallbacks when a setting is absent. Other helpers convert dp and
 * px, work out a wallpaper crop aspect from the screen size, pad bitmaps, move bitmaps to and from
 * URIs, and size a toolbar. getInstance and getRequestQueue return null until onCreate has run.
 */
package com.fendetor.moeloli.moeand;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Global variables
 */
@ReportsCrashes(
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text,
        formUri = "http://crash-reports.example:3000/crashreport",
        httpMethod = HttpSender.Method.PUT,
        formKey = ""
)
public class MainApplication extends Application {

    /**
     * Static so code without a Context can reach the application. It stays null until onCreate
     * assigns it.
     */
    private static MainApplication mInstance;  // must static

    public static MainApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // newRequestQueue uses this object directly, so it can run before mInstance is set.
        // Anything that calls getInstance first sees null.
        mRequestQueue = newRequestQueue();
        mInstance = this;
        ACRA.init(this);
    }

    public String getApplicationName() {
        ApplicationInfo applicationInfo = this.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return this.getString(stringId);
    }

    public String getVersionName() {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = this.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Falls back to an empty string if looking up this app's own package fails.
        return versionName;
    }

    public int getVersionCode() {
        int versionCode = 1;
        try {
            // ---get the package info---
            PackageManager pm = this.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Falls back to 1 if the package lookup fails.
        return versionCode;
    }

    public String getPhotoDownloadDir() {
        String dirPath = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("PREFERENCE_DOWNLOAD_DIR", "");
        // An empty or unset preference falls back to a MoeLoliDownload folder under the external
        // storage root.
        if (dirPath.isEmpty()) {  // 无自定义目录
            dirPath = Environment.getExternalStorageDirectory().toString() + "/MoeLoliDownload";
        }
        return dirPath;
    }

    public boolean isShowWelcomeView() {
        // Defaults to true until setShowWelcomeView has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("PREFERENCE_SHOW_WELCOME", true);
    }

    public void setShowWelcomeView(boolean show) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        SP.edit().putBoolean("PREFERENCE_SHOW_WELCOME", show).apply();
    }

    // px与dp的转化
    public int dp2px(float dpValue) {
        float scale = this.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. At density 1.5, 11dp gives
        // 16.5 + 0.5 = 17.0, so the result is 17.
        return (int) (dpValue * scale + 0.5f);
    }

    public int px2dp(float pxValue) {
        float scale = this.getResources().getDisplayMetrics().density;
        // Same rounding in reverse. At density 1.5, 25px gives 16.67 + 0.5, which truncates to 17.
        return (int) (pxValue / scale + 0.5f);
    }

    public boolean isScreenHorizontal() {
        int orientation = this.getResources().getConfiguration().orientation;
        return (orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public boolean isAutoLoadList() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("PREFERENCE_SCROLL_AUTO_MORE", true);
    }

    public boolean isHighResolutionThumb() {
        String type = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("PREFERENCE_LOAD_THUMB_MODE", "0");
        // Java matches the cases whatever their order. "1" forces high quality and "-1" forces
        // low. "0" and any other value go to the automatic rule in default.
        switch (type) {
            default:
                // API level 10 or lower always gets low quality. Newer devices decide by Wi-Fi
                // state.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    return false;  // API10(2.3)以下版本的设备默认显示低质量图片
                } else {
                    ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
                    try {
                        // 根据Internet连接状况选择缩略图的质量
                        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        // High quality is chosen only while Wi-Fi is connected. Mobile data, or a
                        // device with no Wi-Fi at all, gives low quality.
                        return wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED;  // 只在有"无线"连接时显示高质量图片
                    } catch (SecurityException e) {  // 某些设备不允许获取网络状态(getNetworkInfo)
                        Log.e("SecurityException:", "This device not allow access net state.");
                        // Low quality is used when the network state cannot be read.
                        return false;
                    }
                }
            case "1":
                return true;
            case "-1":
                return false;
        }
    }

    public boolean isSingleCropMode() {
        // Single-screen mode ("1") is the default when the preference is unset.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString("PREFERENCE_WALLPAPER_CROP_MODE", "1").equals("1");
    }

    public Point getCropAspectByMode() { // 0, 1, 2: Free, SingleScreen, DualScreen
        String type = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("PREFERENCE_WALLPAPER_CROP_MODE", "1");
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Point screen = new Point();
        // getSize exists only from API 13. Older devices read width and height separately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) wm.getDefaultDisplay().getSize(screen);
        else {
            screen.x = wm.getDefaultDisplay().getWidth();
            screen.y = wm.getDefaultDisplay().getHeight();
        }
        // "0" returns (0,0) for a free crop. "2" doubles only the width, so a 1080x1920 screen
        // gives 2160x1920. Unknown values keep the plain screen size, as "1" does.
        switch (type) {   // 0, 1, 2: Free, SingleScreen, DualScreen
            case "0":  // Free
                screen.x = screen.y = 0;
                break;
            case "1":  // SingleScreen
                break;
            case "2":  // DualScreen
                screen.x *= 2;
                break;
        }
        return screen;
    }


    // volley自定义请求队列
    private RequestQueue mRequestQueue;

    public RequestQueue getRequestQueue() {
        // Returns null if called before onCreate.
        return mRequestQueue;
    }

    public File getDiskCacheDir(String uniqueName) {
        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // otherwise use internal cache dir
        final File cacheDir =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                        !Environment.isExternalStorageRemovable() ? getExternalCacheDir() : getCacheDir();
        // Only builds the path. The directory is not created here.
        return new File(cacheDir, uniqueName);
    }

    private RequestQueue newRequestQueue() {
        File cacheDir = getDiskCacheDir("volley");

        HttpStack stack = new HurlStack();
        Network network = new BasicNetwork(stack);

        // In bytes
        RequestQueue queue = new RequestQueue(
                new DiskBasedCache(cacheDir, BitmapLruCache.VOLLEY_DISK_CACHE * 1024),
                network);
        // start launches the queue's dispatcher threads. Requests added to a queue that was never
        // started do not run.
        queue.start();
        return queue;
    }

    // Surrounds the image with a black border of the given sizes.
    public Bitmap padBitmap(Bitmap originalImage, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom) {
        // For example, a 100x50 image with 10 left, 20 right and 5 top and bottom padding becomes
        // 130x60, with the original drawn at (10,5).
        int width = originalImage.getWidth() + paddingLeft + paddingRight;
        int height = originalImage.getHeight() + paddingTop + paddingBottom;

        Bitmap outputImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputImage);

        // The whole canvas is filled black first, so every padded area ends up black and opaque.
        canvas.drawRGB(0, 0, 0);
        canvas.drawBitmap(originalImage, paddingLeft, paddingTop, null);

        return outputImage;
    }

    public Uri getUriFromBitmap(Bitmap bitmap, String cache) {
        Uri saveUri;
        // A non-empty cache name saves the bitmap as a full-quality JPEG file in the cache dir and
        // returns its file URI. An empty name inserts the bitmap into the MediaStore gallery and
        // returns the URI it gives. Either branch can return null.
        if (!cache.isEmpty()) {
            saveUri = Uri.fromFile(getDiskCacheDir(cache));
            OutputStream outputStream = null;
            try {
                outputStream = this.getContentResolver().openOutputStream(saveUri);
                if (outputStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                }
            } catch (IOException e) {
                // The file may be missing or only partly written, so no URI is returned.
                Log.e("Cannot open file: " + saveUri, e.getMessage() != null ? e.getMessage() :
                        "(MainApplication:getUriFromBitmap)--empty message");
                saveUri = null;
            } finally {
                // The stream is closed in finally so the file handle is released even after a
                // failed write. Errors raised by close are ignored.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        } else {
            String path = MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, null, null);
            // insertImage gives null when the gallery refuses the image, e.g. without the storage
            // permission.
            saveUri = path != null ? Uri.parse(path) : null;
        }
        return saveUri;
    }

    public Bitmap getBitmapFromUri(Uri imagePath) {
        Bitmap img = null;
        try {
            // Any exception, such as an unreadable or missing URI, is logged and leaves the result
            // null.
            img = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imagePath);
        } catch (Exception e) {
            Log.e("[Android]", e.getMessage() != null ? e.getMessage() :
                    "(MainApplication:getBitmapFromUri)--empty message");
            Log.e("[Android]", "目录为：" + imagePath);
            e.printStackTrace();
        }
        return img;
    }


    // Sets the toolbar height to the action bar size plus the top padding of the app bar.
    public static void fixedToolbarHeight(Context context, Toolbar toolbar) {
        // A null toolbar is ignored. If actionBarSize does not resolve in the theme, the height is
        // left unchanged.
        if (toolbar != null) {
            TypedValue tv = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                // complexToDimensionPixelSize turns the theme's dimension into whole pixels for
                // this display.
                final int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
                ViewGroup.LayoutParams params = toolbar.getLayoutParams();
                // getDimension also returns pixels, so the two heights add in the same unit.
                params.height = actionBarHeight + (int)context.getResources().getDimension(R.dimen.app_bar_top_padding);
                toolbar.setLayoutParams(params);
            }
        }
    }
}
