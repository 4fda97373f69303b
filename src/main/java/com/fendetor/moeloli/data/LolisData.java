/*
 * Accumulates pages of profile entries parsed from JSON into one growing list, and remembers the
 * last page number loaded and a total that decides when paging stops. addJson appends a page,
 * getNextPage tells the caller which page to request, listEnd compares the total with the list
 * size, and clearLolis returns everything to its starting state.
 */
package com.fendetor.moeloli.data;

import android.util.Log;
import android.widget.Toast;

import com.fendetor.moeloli.moeand.MainApplication;
import com.fendetor.moeloli.moeand.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LolisData
{
    public static class Loli {

        public String name;
        public String weibo_id;
        public String nick_name;
        public String avatar_url;
        public int age;
        public String livingplace;
        public String intro;
    }

    private int mTotal = 0;
    private int mPage = 0;
    private List<Loli> mLolis = new ArrayList<>();

    /**
     * Returns false and changes nothing when "list" is empty. On a parse error, no entry is added
     * and mPage keeps its old value.
     */
    public boolean addJson(JSONObject json, int page)
    {
        try{

            JSONArray lolis = json.getJSONArray("list");
            if(lolis.length() <= 0) return false;

            // Set before any entry is read, so a page that fails parsing still leaves mTotal at
            // 10000; listEnd only turns true once the list holds that many entries.
            mTotal = 10000;
            List<Loli> added = new ArrayList<>();
            for (int i = 0; i < lolis.length(); ++i) {

                JSONObject loli = lolis.optJSONObject(i);

                Loli l = new Loli();
                l.name = loli.getString("name");
                l.weibo_id = loli.getString("id");
                l.intro = loli.getString("intro");
                l.avatar_url = loli.getString("avatar_url");

                Random rd = new Random();
                // nextInt(5) gives 0 to 4, so age falls in 4 to 8, and a new value is drawn on
                // every parse; livingplace is likewise picked at random from the four strings.
                l.age = rd.nextInt(5) + 4;
                String[] testPlaces = {"上海", "杭州", "深圳", "北京"};
                l.livingplace = testPlaces[rd.nextInt(testPlaces.length)];

                added.add(l);
            }
            mLolis.addAll(added);
            mPage = page;

            return true;
        }catch (JSONException e) {

            Log.e("JSONException", e.getMessage() != null ? e.getMessage() : "(LolisData:addJson)--empty message");
            Toast.makeText(MainApplication.getInstance(), R.string.json_error_prompt, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /**
     * Page numbers start at 1: after clearLolis mPage is 0, so the first request is for page 1.
     */
    public int getNextPage() { return mPage + 1; }

    public int getTotal() { return mTotal; }

    public List<Loli> getLolis() { return mLolis; }

    public boolean listEnd() {

        return mTotal <= mLolis.size();
    }

    public void clearLolis(){

        mTotal = 0;
        mPage = 0;
        mLolis.clear();
    }
}
