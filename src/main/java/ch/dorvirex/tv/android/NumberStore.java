package ch.dorvirex.tv.android;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Persists a source's channel numbers and assigns them. */
final class NumberStore {
    private NumberStore() {}

    /**
     * Each source scope has its own preference key.
     */
    private static String key(String sourceScope) { return "numbers:" + sourceScope; }

    /** The remembered numbers for a source (id -> number). */
    static Map<String, Integer> load(SharedPreferences prefs, String sourceScope) {
        Map<String, Integer> map = new HashMap<>();
        try {
            // A missing key reads as "{}", and malformed JSON leaves the map empty.
            JSONObject obj = new JSONObject(prefs.getString(key(sourceScope), "{}"));
            Iterator<String> k = obj.keys();
            while (k.hasNext()) {
                String id = k.next();
                int n = obj.optInt(id, 0);
                // Values below 1, including non-numeric ones that optInt turns into 0, are
                // dropped.
                if (n >= 1) map.put(id, n);
            }
        } catch (JSONException ignored) {}
        return map;
    }

    /** Number every live entry of this source from its remembered and pinned numbers,
     * and persist the outcome when {@code save} is set. */
    static void apply(SharedPreferences prefs, String sourceScope, List<Entry> source, boolean save) {
        // Only live channels are numbered; the source's playlist number is the preferred slot.
        List<String> ids = new ArrayList<>();
        List<Integer> sourceNumbers = new ArrayList<>();
        List<Entry> live = new ArrayList<>();
        for (Entry e : source) {
            if (e.kind.equals("live")) {
                ids.add(e.id); sourceNumbers.add(e.sourceNumber); live.add(e);
            }
        }
        ChannelNumbers.Result result = ChannelNumbers.assign(ids, sourceNumbers,
                load(prefs, sourceScope), pinned(prefs, sourceScope));
        for (Entry e : live) {
            Integer n = result.numbers.get(e.id);
            // Live entries that get no number are set to 0, which PlaybackQueue sorts as
            // unnumbered.
            e.number = n == null ? 0 : n;
        }
        if (!save) return;
        // The stored map is replaced wholesale by the result, so remembered ids missing from the
        // result are forgotten.
        JSONObject persist = new JSONObject();
        try {
            for (Map.Entry<String, Integer> e : result.numbers.entrySet()) persist.put(e.getKey(), e.getValue());
        } catch (JSONException ignored) {}
        prefs.edit().putString(key(sourceScope), persist.toString()).apply();
    }

    /** Numbers the viewer pinned for a source (id -> number). */
    static Map<String, Integer> pinned(SharedPreferences prefs, String sourceScope) {
        // Pinned numbers live under their own "pinned:" key. This class only reads them.
        Map<String, Integer> map = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(prefs.getString("pinned:" + sourceScope, "{}"));
            Iterator<String> it = obj.keys();
            while (it.hasNext()) { String k = it.next(); int v = obj.optInt(k, 0); if (v >= 1) map.put(k, v); }
        } catch (JSONException ignored) {}
        return map;
    }
}
