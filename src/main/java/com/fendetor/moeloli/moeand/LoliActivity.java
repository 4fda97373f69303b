/*
 * Shows one profile chosen by the "position" extra from LolisController's list: the thumbnail
 * passed in the intent as the first avatar, then name, intro, a link that opens the user's page in
 * a browser, and a grid of albums. updateLoliInfo sends a JSON request with the configured
 * cookies. Its response handler refills mAlbumList, which the grid adapter reads directly, and
 * then refreshes the grid. Tapping an album opens PhotosActivity with that album's ids.
 */
package com.fendetor.moeloli.moeand;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.fendetor.moeloli.controller.ConfigsController;
import com.fendetor.moeloli.controller.LolisController;
import com.fendetor.moeloli.data.LolisData;
import com.fendetor.moeloli.libs.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoliActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Reads mAlbumList directly; each entry is the string map that MyJsonObjectRequest's response
     * handler builds.
     */
    private class GridPhotosAdapter extends BaseAdapter {

        /**
         * This loader has its own bitmap cache, apart from the one updateLoliInfo makes for the
         * avatar.
         */
        public ImageLoader mImageLoader = new ImageLoader(MainApplication.getInstance().getRequestQueue()
                , new BitmapLruCache(30));

        @Override
        public int getCount() {
            return mAlbumList.size();
        }

        @Override
        public Object getItem(int position) {
            // Clicks don't use this; onItemClick reads mAlbumList by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Sizing happens only when a view is inflated; recycled views keep their height. The
            // height is two fifths of the screen width, so a 1080 px wide screen gives 432 px.
            if (convertView == null ) {
                convertView = LayoutInflater.from(LoliActivity.this).inflate(R.layout.item_album, null);
                NetworkImageView shotsImage = (NetworkImageView) convertView.findViewById(R.id.item_album);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                ViewGroup.LayoutParams params = shotsImage.getLayoutParams();
                params.height = metrics.widthPixels * 2 / 5;
                shotsImage.setLayoutParams(params);
            }

            if (position < mAlbumList.size()) {
                Map<String, Object> map = mAlbumList.get(position);
                String url = (String) map.get("cover_pic");
                NetworkImageView shotsImage = (NetworkImageView) convertView.findViewById(R.id.item_album);
                shotsImage.setImageUrl(url, mImageLoader);

                TextView captionView = (TextView) convertView.findViewById(R.id.text_caption_album);
                String caption = (String) map.get("caption");
                captionView.setText(caption);

                TextView countView = (TextView) convertView.findViewById(R.id.text_count_album);
                String count = (String) map.get("count");
                // The count stays a string and gets the localized suffix appended.
                countView.setText(count + getResources().getString(R.string.photo_count_suffix));
            }
            return convertView;
        }
    }


    /**
     * GET request (null body) whose success handler rebuilds mAlbumList from the response and
     * whose error handler leaves it untouched.
     */
    private class MyJsonObjectRequest extends JsonObjectRequest {
        private String cookies;

        public MyJsonObjectRequest(final String url, String cookie) {
            super(url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("Response.Listener", "url:" + url + "\tresponse:" + response.toString());
                    try {
                        // Expects data.album_list; a missing key throws JSONException, caught
                        // below with a toast.
                        JSONArray jsonArray = response.getJSONObject("data").getJSONArray("album_list");
                        // Cleared before refilling so a repeated response replaces the list rather
                        // than appending. If parsing stops partway, the list keeps the albums read
                        // up to that point.
                        mAlbumList.clear();
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            Map<String, Object> map = new HashMap<>();
                            String count = object.getJSONObject("count").getString("photos");
                            // Albums with no photos are skipped, so list indexes match grid
                            // positions only for albums with photos.
                            if (Integer.parseInt(count) > 0) {
                                map.put("album_id", object.getString("album_id"));
                                map.put("loli_id", object.getString("uid"));
                                map.put("caption", object.getString("caption"));
                                map.put("cover_pic", object.getString("cover_pic"));
                                map.put("count", count);
                                map.put("type", object.getString("type"));
                                mAlbumList.add(map);
                            }
                        }
                    } catch (JSONException error) {
                        Log.e("JSONException", error.getMessage() != null ? error.getMessage() : "");
                        Toast.makeText(MainApplication.getInstance(), R.string.json_error_prompt, Toast.LENGTH_SHORT).show();
                    }
                    // Runs after the catch too, so the grid shows whatever the list holds even
                    // after a parse error.
                    updateLayout();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("Response.ErrorListener", error.getMessage() != null ? error.getMessage() : "");
                    Toast.makeText(MainApplication.getInstance(), R.string.network_error_prompt, Toast.LENGTH_SHORT).show();
                }
            });
            // Stored for getHeaders, which Volley calls when the request is sent, after this
            // constructor has finished.
            cookies = cookie;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> map;
            // With a cookie, the headers hold only Cookie; otherwise the request's default headers
            // are used.
            if (cookies != null && cookies.length() > 0) {
                map = new HashMap<>();
                map.put("Cookie", cookies);
            } else {
                map = super.getHeaders();
            }
            return map;
        }
    }

    private GridPhotosAdapter mGridPhotosAdapter;
    private List<Map<String, Object>> mAlbumList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loli);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        MainApplication.fixedToolbarHeight(this, toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NetworkImageView imageView = (NetworkImageView)findViewById(R.id.image_avatar);
        // The caller must pass the thumbnail bytes as "thumb"; they are shown at once while the
        // avatar URL loads in updateLoliInfo.
        byte[] byteArray = getIntent().getByteArrayExtra("thumb");
        Bitmap bitmapCache = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        imageView.setImageBitmap(bitmapCache);

        // Gives the avatar the transition name "thumb" for shared-element transitions.
        ViewCompat.setTransitionName(imageView, "thumb");

        // Indexes LolisController's list; 0 if the extra is absent. The link click below looks the
        // entry up again when it happens.
        final int position = getIntent().getIntExtra("position", 0);

        TextView linkText = (TextView)findViewById(R.id.link_weibo);
        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                String loliId = LolisController.getInstance().getLolisData().getLolis().get(position).weibo_id;
                intent.setData(Uri.parse("http://m.weibo.cn/u/" + loliId));
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
            }
        });

        // Created before the adapter because getCount reads it on the first layout.
        mAlbumList = new ArrayList<>();
        ExpandableHeightGridView gridView = (ExpandableHeightGridView)findViewById(R.id.grid_albums);
        mGridPhotosAdapter = new GridPhotosAdapter();
        gridView.setAdapter(mGridPhotosAdapter);
        gridView.setOnItemClickListener(this);

        String loliName = LolisController.getInstance().getLolisData().getLolis().get(position).name;
        String loliIntro = LolisController.getInstance().getLolisData().getLolis().get(position).intro;
        TextView nameView = (TextView)findViewById(R.id.text_name);
        nameView.setText(loliName);
        TextView introView = (TextView)findViewById(R.id.text_intro);
        introView.setText(loliIntro);

        // The request starts after the adapter is attached, so the response's refresh has a grid
        // to update.
        updateLoliInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (up) finishes this activity; the call still passes on to the superclass.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    private void updateLayout() {
        if (mGridPhotosAdapter != null)
            mGridPhotosAdapter.notifyDataSetChanged();
    }

    private void updateLoliInfo() {
        int position = getIntent().getIntExtra("position", 0);

        String loliId = LolisController.getInstance().getLolisData().getLolis().get(position).weibo_id;
        String avatarUrl = LolisController.getInstance().getLolisData().getLolis().get(position).avatar_url;

        // Asks for the first page, with up to 10 albums.
        String url = "https://photo.weibo.com/albums/get_all?uid=" + loliId + "&page=1&count=" + 10;
        MyJsonObjectRequest mjr = new MyJsonObjectRequest(url, ConfigsController.getInstance().getConfigsData().getCookies());
        MainApplication.getInstance().getRequestQueue().add(mjr);

        NetworkImageView shotsImage = (NetworkImageView) findViewById(R.id.image_avatar);
        // Replaces the intent thumbnail once the full avatar has loaded through a new loader with
        // a 10-entry cache.
        shotsImage.setImageUrl(avatarUrl, new ImageLoader(MainApplication.getInstance().getRequestQueue(), new BitmapLruCache(10)));
    }

    /**
     * position is a grid position, which indexes mAlbumList directly; the three extras carry the
     * album's user id, album id and type.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, PhotosActivity.class);
        Map<String, Object> map = mAlbumList.get(position);
        intent.putExtra("uid", (String)map.get("loli_id"));
        intent.putExtra("aid", (String)map.get("album_id"));
        intent.putExtra("atype", (String)map.get("type"));
        startActivity(intent);
    }
}
