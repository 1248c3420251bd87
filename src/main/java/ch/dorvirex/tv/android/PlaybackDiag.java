/*
 * Records playback events: each call logs a timestamped line to logcat and appends it to a JSON
 * array in the "diag" preferences, trimming the oldest lines so at most 200 remain.
 */
package ch.dorvirex.tv.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;

/** Bounded playback-diagnostics buffer, mirrored to logcat. Keeps the last {@link #MAX}
 * lines in a preference. */
final class PlaybackDiag {
    private static final int MAX = 200;
    private PlaybackDiag() {}

    /**
     * Synchronized on the class so that two threads in this process cannot interleave their read,
     * trim and write of the stored array and drop a line.
     */
    static synchronized void log(Context c, String event, String detail) {
        String line = System.currentTimeMillis() + " " + event
                + ((detail == null || detail.isEmpty()) ? "" : " " + detail);
        Log.i("IPTV", line);
        try {
            SharedPreferences p = c.getSharedPreferences("diag", Context.MODE_PRIVATE);
            JSONArray all = new JSONArray(p.getString("entries", "[]"));
            JSONArray keep = new JSONArray();
            // Copies only the newest MAX - 1 stored lines so that the new line makes MAX. For
            // example, with 200 stored lines it starts at index 1 and keeps 199.
            for (int i = Math.max(0, all.length() - (MAX - 1)); i < all.length(); i++) keep.put(all.getString(i));
            keep.put(line);
            p.edit().putString("entries", keep.toString()).apply();
        } catch (Exception ignored) { }
    }
}
