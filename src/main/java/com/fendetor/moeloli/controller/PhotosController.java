/*
 * Manages several independent photo lists, with one PhotosData per source uri created on demand in
 * a map. updateDataFromWeb appends paging parameters to a uri and queues a Volley request. The
 * response is parsed with addWeiboJson or addJson depending on the uri and added to that uri's
 * data. Listeners are then told on the main thread which uri changed. resetData cancels only that
 * uri's pending requests and clears its data. Requests for photo-sharing uris carry whatever
 * cookie ConfigsController's data holds when the request is built.
 */
package com.fendetor.moeloli.controller;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fendetor.moeloli.data.PhotosData;
import com.fendetor.moeloli.moeand.MainApplication;
import com.fendetor.moeloli.moeand.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Photos页面控制器
 */
public class PhotosController {

    /**
     * 请求最新的图片Volley请求tag
     */
    private static final String REQUEST_TAG_LATEST = "photo_latest";

    /**
     * 每次请求的图片个数
     */
    public static final int COUNT_PER_REQUEST = 15;

    /**
     * 服务器基地址
     */
    public static final String baseUri = "http://api.example:3000";

    /**
     * Photos数据控制器的实例，单例模式
     */
    private static PhotosController mPhotosController;

    /**
     * Photos数据对象
     * <p/>
     * photosData按uri管理
     */
    private Map<String, PhotosData> mPhotosData;

    /**
     * 代理数据更新接口列表
     */
    private List<DataUpdateListener> mDelegateUpdateDataListeners;


    /**
     * Photos数据更新接口
     */
    public interface DataUpdateListener {
        /**
         * uri names which PhotosData changed, so one listener can serve several lists; isUpdateUI
         * is true only from resetData.
         */
        void onDataUpdateListener(boolean isSuccess, boolean isUpdateUI, String uri);
    }


    /**
     * 获取Photos数据控制器的实例
     * 单例模式
     *
     * @return mPhotosController
     */
    public static PhotosController getInstance() {
        // Lazily creates the single instance on first call; later calls share its map and listener
        // list.
        if (mPhotosController == null) {
            mPhotosController = new PhotosController();
        }
        return mPhotosController;
    }


    /**
     * 获取图片对应的uri
     *
     * @return uri
     */
    public static String getPhotosUriByType(int type) {
        // Example: type 2 gives the base address followed by /home?type=2. updateDataFromWeb then
        // appends &count and &page, which works because the returned uri already contains a query.
        return baseUri + "/home?type=" + type;
    }


    /**
     * 获取微博图片对应的uri
     *
     * @return uri
     */
    public static String getWeiboPhotosUri(String uid, String albumId, String type) {
        // The three arguments are placed into the query as given, without URL encoding.
        return "https://photo.weibo.com/photos/get_all?uid=" + uid + "&album_id=" + albumId + "&type=" + type;
    }


    /**
     * @param uri photosUri
     * @return 是否为微博图片uri
     */
    public static boolean isWeiboPhotosUri(String uri) {
        return uri.substring(8, 23).equals("photo.weibo.com");
    }


    /**
     * 构造函数
     * <p>
     * 初始化一些数据
     */
    private PhotosController() {
        mPhotosData = new HashMap<>();
        mDelegateUpdateDataListeners = new ArrayList<>();
    }


    /**
     * 获取浏览页面数据
     *
     * @return mPhotosData
     */
    public PhotosData getPhotosData(String uri) {
        // Creates and stores an empty PhotosData for an unknown uri, so the result is never null
        // and later calls for that uri return the same object.
        if (mPhotosData.get(uri) == null) {
            mPhotosData.put(uri, new PhotosData());
        }
        return mPhotosData.get(uri);
    }


    /**
     * 利用Volley从服务器获取浏览页面数据
     *
     * @param uri photoUri
     */
    public void updateDataFromWeb(String uri) {
        // Uses the same create-on-demand step as getPhotosData, because getNextPage is read right
        // after. Example: next page 2 gives uri + &count=15&page=2. The bare uri is also passed to
        // the request so the callbacks know which map entry to fill.
        if (mPhotosData.get(uri) == null) {
            mPhotosData.put(uri, new PhotosData());
        }
        String url = uri + "&count=" + COUNT_PER_REQUEST + "&page=" + mPhotosData.get(uri).getNextPage();

        MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(url, uri);
        jsObjRequest.setTag(REQUEST_TAG_LATEST);
        MainApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }


    /**
     * 重置浏览页面数据
     *
     * @param uri photoUri
     */
    public void resetData(final String uri) {

        // 取消该uri的“获取最新数据”请求，其他uri的请求不受影响
        MainApplication.getInstance().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Tags compare by reference, which matches because every request here is tagged
                // with this same constant. The prefix check separates uris that share a start: for
                // a uri ending type=2, the prefix type=2&count= excludes requests for type=21.
                return request.getTag() == REQUEST_TAG_LATEST && request.getUrl().startsWith(uri + "&count=");
            }
        });

        // 清空浏览页面数据
        if (mPhotosData.get(uri) != null) {
            // Listeners hear of a reset only when the uri already had data; an unknown uri has its
            // pending requests cancelled but sends no notification. Listeners are called directly
            // on the calling thread with isSuccess and isUpdateUI both true.
            mPhotosData.get(uri).clearPhotos();

            // 重置数据之后，通知更新
            for (int i = 0; i < mDelegateUpdateDataListeners.size(); i++) {
                DataUpdateListener listener = mDelegateUpdateDataListeners.get(i);
                if (listener != null) {
                    listener.onDataUpdateListener(true, true, uri);
                }
            }
        }
    }


    /**
     * 设置浏览页面数据更新接口
     */
    public void setOnDataUpdateListener(DataUpdateListener listener) {
        // The contains check prevents duplicate registration, so each listener is called once per
        // update.
        if (!mDelegateUpdateDataListeners.contains(listener)) {
            mDelegateUpdateDataListeners.add(listener);
        }
    }


    /**
     * 移除浏览页面数据更新接口
     */
    public void removeOnDateUpdateListener(DataUpdateListener listener) {
        // Removing an absent listener does nothing.
        if (mDelegateUpdateDataListeners.contains(listener)) {
            mDelegateUpdateDataListeners.remove(listener);
        }
    }


    /**
     * 自定义JsonObjectRequest，添加自定义请求头
     */
    private class MyJsonObjectRequest extends JsonObjectRequest {

        private String cookies;

        public MyJsonObjectRequest(final String url, final String uri) {
            super(
                    url,
                    null,

                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            Log.i("Response.Listener", "url:" + url + "\tresponse:" + response.toString());

                            // Creates the entry if missing, so the parse below always has a
                            // PhotosData to add into.
                            if (mPhotosData.get(uri) == null) {
                                mPhotosData.put(uri, new PhotosData());
                            }

                            // 解析数据，微博图片与服务器图片格式不同
                            boolean isSuccess = false;
                            // Photo-sharing responses use a different JSON shape and go to
                            // addWeiboJson. Both parsers get the page number current when the
                            // response arrives, and both return whether parsing succeeded.
                            if (isWeiboPhotosUri(uri)) {
                                isSuccess = mPhotosData.get(uri).addWeiboJson(response, mPhotosData.get(uri).getNextPage());
                            } else {
                                isSuccess = mPhotosData.get(uri).addJson(response, mPhotosData.get(uri).getNextPage());
                            }

                            // 处理好数据之后，通知数据更新
                            postNotify(isSuccess, uri);
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            // Logs Volley's message or a fallback text, toasts a network error,
                            // then reports failure for this uri.
                            Log.e("Response.ErrorListener", (error.getMessage() != null) ? error.getMessage() : "(MyJsonObjectRequest:ErrorListener)--" + "empty message");
                            Toast.makeText(MainApplication.getInstance(), R.string.network_error_prompt, Toast.LENGTH_SHORT).show();

                            // 数据没有更新成功，亦通知更新
                            postNotify(false, uri);
                        }
                    });
            // The cookie is copied from ConfigsController when the request is built, so a cookie
            // stored later only affects requests created after it. Other uris leave the cookie
            // null and send no Cookie header.
            if (isWeiboPhotosUri(uri)) {
                this.cookies = ConfigsController.getInstance().getConfigsData().getCookies();
            }
        }


        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers;
            // A non-empty cookie yields a new map with only a Cookie header; otherwise the
            // parent's headers are used.
            if (cookies != null && cookies.length() > 0) {
                headers = new HashMap<>();
                headers.put("Cookie", cookies);
            } else {
                headers = super.getHeaders();
            }
            return headers;
        }
    }


    /**
     * 数据处理好之后，通知更新
     * <p>
     * 数据更新只在主线程（UI线程）执行
     *
     * @param isSuccess isSuccess
     * @param uri       photoUri
     */
    public void postNotify(final boolean isSuccess, final String uri) {
        // Posts to the main Looper so listeners always run on the UI thread. The uri travels with
        // the Runnable so each listener can tell which list changed.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mDelegateUpdateDataListeners.size(); i++) {
                    DataUpdateListener listener = mDelegateUpdateDataListeners.get(i);
                    if (listener != null) {
                        listener.onDataUpdateListener(isSuccess, false, uri);
                    }
                }
            }
        });
    }
}
