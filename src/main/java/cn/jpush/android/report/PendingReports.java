/*
 * Appends each report as a type/content object to a JSON array stored as a single string in
 * private preferences; the method is synchronized so two callers cannot read the same array and
 * lose an entry.
 */
package cn.jpush.android.report;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Keeps the UDP reports that could not be sent, in the app's preferences.
public final class PendingReports {
    static final String FILE = "push_reports";
    static final String KEY = "pending";

    public static synchronized void add(Context context, String type, String content) {
        // Without a context the report is dropped.
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        try {
            JSONArray reports = new JSONArray(prefs.getString(KEY, "[]"));
            reports.put(new JSONObject().put("type", type).put("content", content));
            prefs.edit().putString(KEY, reports.toString()).commit();
        } catch (JSONException e) {
            // When the stored text is not a JSON array, the whole list is removed and the new
            // report is lost too.
            prefs.edit().remove(KEY).commit();
        }
    }
}
