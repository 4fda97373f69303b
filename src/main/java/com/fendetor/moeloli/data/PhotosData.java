/*
 * Collects photo records from two differently shaped JSON replies into one paged list, and carries
 * the version code that one of them reports. addJson reads a top-level "list" and
 * "android_version_code", while addWeiboJson reads "data.photo_list" and takes the total from
 * "data.total". Both append to the same list and record the page number, so getNextPage and
 * listEnd behave the same whichever method feeds the list. Photo is Parcelable so that a single
 * record can be put into a Bundle or Intent.
 */
package com.fendetor.moeloli.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.fendetor.moeloli.moeand.MainApplication;
import com.fendetor.moeloli.moeand.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosData
{
    public static class Photo implements Parcelable{

        public String name;
        public String photo_id;
        public String album_id;
        public String user_id;

        public Photo(){}
        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one side
         * without the other shifts every string into the wrong field.
         */
        public Photo(Parcel in){
            name = in.readString();
            photo_id = in.readString();
            album_id = in.readString();
            user_id = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(photo_id);
            dest.writeString(album_id);
            dest.writeString(user_id);
        }

        public static final Parcelable.Creator<Photo> CREATOR
                = new Parcelable.Creator<Photo>() {
            @Override
            public Photo createFromParcel(Parcel source) {
                return new Photo(source);
            }

            @Override
            public Photo[] newArray(int size) {
                return new Photo[size];
            }
        };
    }

    private int mTotal = 0;
    private int mPage = 0;
    /**
     * Stays 1 until addJson gets far enough to read android_version_code; addWeiboJson never
     * changes it.
     */
    private int mVersionCode = 1;
    private List<Photo> mPhotos = new ArrayList<>();

    public boolean addJson(JSONObject json, int page)
    {
        try{

            JSONArray photos = json.getJSONArray("list");
            if(photos.length() <= 0) return false;

            // mTotal and mVersionCode are both assigned before the entries are read, so a page
            // that fails on a missing photo field still leaves these two updated while the list
            // stays unchanged.
            mTotal = 10000;
            mVersionCode = json.getInt("android_version_code");

            List<Photo> added = new ArrayList<>();
            for (int i = 0; i < photos.length(); ++i) {

                JSONObject photo = photos.optJSONObject(i);

                Photo p = new Photo();
                p.name = photo.getString("name");
                p.photo_id = photo.getString("photo_id");
                p.album_id = photo.getString("album_id");
                p.user_id = photo.getString("user_id");

                added.add(p);
            }
            // a page is appended whole or not at all, so retrying it adds no duplicates
            mPhotos.addAll(added);
            mPage = page;

            return true;
        }catch (JSONException e) {

            Log.e("JSONException", e.getMessage() != null ? e.getMessage() : "(PhotosData:addJson)--empty message");
            Toast.makeText(MainApplication.getInstance(), R.string.json_error_prompt, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    public boolean addWeiboJson(JSONObject json, int page)
    {
        try{

            JSONArray photos = json.getJSONObject("data").getJSONArray("photo_list");
            if(photos.length() <= 0) return false;

            // Here the total comes from the reply, so listEnd tracks the real count: with total 45
            // and pages of 20, 20 and 5 photos, the list reaches 45 and listEnd turns true.
            mTotal = json.getJSONObject("data").getInt("total");
            List<Photo> added = new ArrayList<>();
            for (int i = 0; i < photos.length(); ++i) {

                JSONObject photo = photos.optJSONObject(i);

                Photo p = new Photo();
                p.name = photo.getString("pic_name");
                p.photo_id = photo.getString("photo_id");
                p.album_id = photo.getString("album_id");
                p.user_id = photo.getString("uid");

                added.add(p);
            }
            // a page is appended whole or not at all, so retrying it adds no duplicates
            mPhotos.addAll(added);
            mPage = page;

            return true;
        }catch (JSONException e) {

            Log.e("JSONException", e.getMessage() != null ? e.getMessage() : "(PhotosData:addJson)--empty message");
            Toast.makeText(MainApplication.getInstance(), R.string.json_error_prompt, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    public int getNextPage() { return mPage + 1; }

    public int getTotal() { return mTotal; }

    public int getLatestVersionCode() { return mVersionCode; }

    /**
     * Returns the live list that later pages append to and clearPhotos empties, not a copy.
     */
    public List<Photo> getPhotos() { return mPhotos; }

    public boolean listEnd() {

        return mTotal <= mPhotos.size();
    }

    public void clearPhotos(){

        mTotal = 0;
        mPage = 0;
        mPhotos.clear();
    }
}
