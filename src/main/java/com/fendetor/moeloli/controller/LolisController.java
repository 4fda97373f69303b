/*
 * Pages through picture data from the server into one shared LolisData. Each updateDataFromWeb
 * call asks for COUNT_PER_REQUEST items of the data's next page. The response is appended with
 * addJson, and listeners are then notified on the main thread. resetData cancels pending page
 * requests by their tag, clears the data and tells listeners directly with isUpdateUI true.
 * resetData, the request callbacks and postNotify all share the same listener list.
 */
package com.fendetor.moeloli.controller;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fendetor.moeloli.data.LolisData;
import com.fendetor.moeloli.moeand.MainApplication;
import com.fendetor.moeloli.moeand.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loli页面控制器
 */
public class LolisController {

    /**
     * 每次请求的图片个数
     */
    public static final int COUNT_PER_REQUEST = 9;

    /**
     * 请求最新的图片Volley请求tag
     */
    private static final String REQUEST_TAG_LATEST = "loli_latest";

    /**
     * Loli数据控制器的实例，单例模式
     */
    private static LolisController mLolisController;

    /**
     * Loli数据对象
     */
    private LolisData mLolisData;

    /**
     * 代理数据更新接口列表
     */
    private List<DataUpdateListener> mDelegateUpdateDataListeners;


    /**
     * Loli数据更新接口
     */
    public interface DataUpdateListener {
        /**
         * isUpdateUI is true only when resetData has just cleared the data; page results delivered
         * through postNotify always pass false.
         */
        void onDataUpdateListener(boolean isSuccess, boolean isUpdateUI);
    }


    /**
     * 获取Loli数据控制器的实例
     * <p>
     * 单例模式
     *
     * @return mLolisController
     */
    public static LolisController getInstance() {
        // Lazily creates the single instance on first call, so every caller shares the same data
        // and listener list.
        if (mLolisController == null) {
            mLolisController = new LolisController();
        }
        return mLolisController;
    }


    /**
     * 构造函数
     * <p>
     * 初始化一些数据
     */
    private LolisController() {
        mLolisData = new LolisData();
        mDelegateUpdateDataListeners = new ArrayList<>();
    }


    /**
     * 获取Loli页面数据
     *
     * @return mLolisData
     */
    public LolisData getLolisData() {
        return mLolisData;
    }


    /**
     * 利用Volley从服务器获取Loli页面数据
     */
    public void updateDataFromWeb() {
        // Example: with getNextPage() returning 3, the query ends in count=9&page=3. The tag is
        // what resetData uses to cancel this request together with any other pending page request.
        String url = "http://api.example:3000/home?type=2&count=" + COUNT_PER_REQUEST + "&page=" + mLolisData.getNextPage();
        MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(url, "");
        jsObjRequest.setTag(REQUEST_TAG_LATEST);
        MainApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }


    /**
     * 重置Loli数据
     */
    public void resetData() {

        // 取消“获取最新数据”请求
        MainApplication.getInstance().getRequestQueue().cancelAll(REQUEST_TAG_LATEST);
        // 清空Loli数据
        mLolisData.clearLolis();

        // 重置数据之后，通知更新
        for (int i = 0; i < mDelegateUpdateDataListeners.size(); i++) {
            // cancelAll has already run, so pending page requests cannot deliver into the cleared
            // data. Each listener is called directly on the calling thread, not posted, with
            // isSuccess and isUpdateUI both true so it can redraw from the empty data.
            DataUpdateListener listener = mDelegateUpdateDataListeners.get(i);
            if (listener != null) {
                listener.onDataUpdateListener(true, true);
            }
        }
    }


    /**
     * 设置Loli数据更新接口
     *
     * @param listener 全局更新接口
     */
    public void setOnDataUpdateListener(DataUpdateListener listener) {
        // The contains check prevents duplicate registration, so each listener is notified once
        // per update; a stored null is skipped when notifying.
        if (!mDelegateUpdateDataListeners.contains(listener)) {
            mDelegateUpdateDataListeners.add(listener);
        }
    }


    /**
     * 移除Loli数据更新接口
     *
     * @param listener 更新接口
     */
    public void removeOnDateUpdateListener(DataUpdateListener listener) {
        // Removing an absent listener is a no-op.
        if (mDelegateUpdateDataListeners.contains(listener)) {
            mDelegateUpdateDataListeners.remove(listener);
        }
    }


    /**
     * 自定义JsonObjectRequest，添加自定义请求头
     */
    private class MyJsonObjectRequest extends JsonObjectRequest {

        private String cookies;

        public MyJsonObjectRequest(String url, String cookies) {
            super(
                    url,
                    null,

                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            // addJson receives the page number read from getNextPage when the
                            // response arrives, and its boolean result becomes isSuccess for
                            // listeners.
                            Log.i("Response.Listener", "url:" + url + "\tresponse:" + response.toString());

                            // 解析数据
                            boolean isSuccess = mLolisData.addJson(response, mLolisData.getNextPage());

                            // 处理好数据之后，通知数据更新
                            postNotify(isSuccess);
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            // Logs Volley's message or a fallback text, toasts a network error,
                            // then reports failure so listeners hear about every finished request.
                            Log.e("Response.ErrorListener", (error.getMessage() != null) ? error.getMessage() : "(MyJsonObjectRequest:ErrorListener)--" + "empty message");
                            Toast.makeText(MainApplication.getInstance(), R.string.network_error_prompt, Toast.LENGTH_SHORT).show();

                            // 数据没有更新成功，亦通知更新
                            postNotify(false);
                        }
                    });
            // Always the empty string in this class, so getHeaders returns the parent's headers
            // and no Cookie is sent.
            this.cookies = cookies;
        }


        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers;
            // A non-empty cookie string yields a new map with only a Cookie header; null or empty
            // falls back to the parent's headers.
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
     * 数据更新只在主线程（UI线程）执行
     *
     */
    public void postNotify(final boolean isSuccess) {
        // Posting to a Handler on the main Looper makes the listener loop run on the UI thread,
        // whichever thread called postNotify.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mDelegateUpdateDataListeners.size(); i++) {
                    DataUpdateListener listener = mDelegateUpdateDataListeners.get(i);
                    if (listener != null) {
                        listener.onDataUpdateListener(isSuccess, false);
                    }
                }
            }
        });
    }
}
