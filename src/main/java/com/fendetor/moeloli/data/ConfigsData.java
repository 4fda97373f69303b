/*
 * Turns a JSON object whose "list" array holds key/value entries into one cookie string of
 * "key=value;" pairs, which getCookies returns. A parse failure is logged, shown as a toast and
 * reported by returning false.
 */
package com.fendetor.moeloli.data;

import android.util.Log;
import android.widget.Toast;

import com.fendetor.moeloli.moeand.MainApplication;
import com.fendetor.moeloli.moeand.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigsData
{
    private String cookies;

    public String getCookies() { return this.cookies; }

    public boolean parseData(JSONObject json)
    {
        try {

            // Cleared first so each call replaces earlier cookies rather than extending them; an
            // empty list yields "" and true, while a failure midway leaves the pairs read before
            // it.
            cookies = "";
            JSONArray cooks = json.getJSONArray("list");
            for(int i = 0; i < cooks.length(); ++i) {
               JSONObject cook = cooks.optJSONObject(i);
                String key = cook.getString("key");
                String value = cook.getString("value");
                cookies += key + "=" + value + ";";
            }

            return true;
        }
        catch(JSONException e) {

            Log.e("JSONException", e.getMessage() != null ? e.getMessage() : "(ConfigsData:parseCookies)--empty message");
            Toast.makeText(MainApplication.getInstance(), R.string.json_error_prompt, Toast.LENGTH_SHORT).show();
        }

        return false;
    }
}
