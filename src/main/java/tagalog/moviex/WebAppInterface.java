/*
 * Gives JavaScript running in a WebView a bookmark store and a way to start the player, through
 * the methods marked @JavascriptInterface. Bookmarks are kept as one JSON array string of {title,
 * url} objects under a single SharedPreferences key. saveBookmark and removeBookmark each read
 * that string, rebuild the array and write it back, while getBookmarks hands the raw string to the
 * page. openVideoWithTitle records the video as a bookmark before it starts play.
 */
package tagalog.moviex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {

    private static final String PREF_NAME = "WebViewBookmarks";
    private static final String KEY_BOOKMARKS = "bookmark_list";

    private Context mContext;

    public WebAppInterface(Context c) {
        mContext = c;
    }

    // --- BOOKMARK FEATURES ---

    @JavascriptInterface
    public void saveBookmark(String title, String url) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The "[]" default lets the first save parse an empty array instead of failing.
        String currentData = prefs.getString(KEY_BOOKMARKS, "[]");

        try {
            JSONArray jsonArray = new JSONArray(currentData);
            // Check for duplicates
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                // Duplicates are judged by url alone, so saving a known url under a new title
                // returns early and keeps the old title.
                if (item.getString("url").equals(url)) return; 
            }
            JSONObject newBookmark = new JSONObject();
            newBookmark.put("title", title);
            newBookmark.put("url", url);
            jsonArray.put(newBookmark);
            // apply() writes to disk in the background, but the preferences object holds the new
            // string at once, so an immediate getBookmarks sees it.
            prefs.edit().putString(KEY_BOOKMARKS, jsonArray.toString()).apply();
        } catch (JSONException e) { e.printStackTrace(); }
    }

    @JavascriptInterface
    public String getBookmarks() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns the stored JSON text unparsed, or "[]" when nothing has been saved.
        return prefs.getString(KEY_BOOKMARKS, "[]");
    }

    @JavascriptInterface
    public void removeBookmark(String url) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String currentData = prefs.getString(KEY_BOOKMARKS, "[]");
        try {
            JSONArray jsonArray = new JSONArray(currentData);
            JSONArray updatedArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                // Copies every entry whose url differs, so all matching entries are dropped; an
                // unknown url rewrites the same list.
                if (!obj.getString("url").equals(url)) updatedArray.put(obj);
            }
            prefs.edit().putString(KEY_BOOKMARKS, updatedArray.toString()).apply();
        } catch (JSONException e) { e.printStackTrace(); }
    }

    // --- PLAYER NAVIGATION ---

    @JavascriptInterface
    public void openVideoWithTitle(String title, String url) {
        // First save it to the bookmark list
        saveBookmark(title, url);

        // Launch the player
        Intent intent = new Intent(mContext, play.class);
        
        // Uses the same extra keys that anime_list.openItem sends to play for http links.
        intent.putExtra("TARGET_URL", url); 
        intent.putExtra("TITLE", title);

        mContext.startActivity(intent);
    }
}
