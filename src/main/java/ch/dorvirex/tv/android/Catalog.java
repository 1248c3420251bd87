/*
 * Fetches channel, movie and series listings from a provider over HTTP and turns them into Entry
 * objects. Sources whose mode is not "xtream" are read once from source.address and parsed by
 * M3u.parse; xtream sources are queried through JSON endpoints built by source.api, with category
 * ids mapped to group names and playback urls built by source.stream. Every call goes through
 * request, which checks the status, unwraps gzip, reads UTF-8 and always disconnects, and json,
 * which buffers the whole body and parses one JSON value. All public methods block on network I/O
 * and report failures as exceptions, mostly IOExceptions with user-facing German messages.
 */
package ch.dorvirex.tv.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Catalog {
    private final Source source;

    public Catalog(Source source) { this.source = source; }

    /**
     * Callback that consumes the response body while request still owns the connection, so the
     * body is fully read before disconnect.
     */
    private interface Read<T> {
        T read(Reader reader) throws Exception;
    }

    private <T> T request(String url,
                          Read<T> reader) throws Exception {
        // Urls rejected by Source.isWeb fail before any connection with a message-less
        // IOException.
        if (!Source.isWeb(url)) throw new IOException();
        HttpURLConnection connection =
            (HttpURLConnection) URI.create(url).toURL()
                .openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent",
            "ARJOTV-Android/0.1");
        connection.setRequestProperty(
            "Accept-Encoding", "gzip");
        try {
            int code = connection.getResponseCode();
            // 401 and 403 get a login message; any other status outside 200–299 reports its code.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED
                || code == HttpURLConnection.HTTP_FORBIDDEN)
                throw new IOException(
                    "Anmeldung abgelehnt. Bitte Zugang prüfen.");
            if (code < 200 || code > 299)
                throw new IOException(
                    "Server antwortet nicht erfolgreich ("
                        + code + ").");
            InputStream input =
                connection.getInputStream();
            // The body is only decompressed when the server labels it gzip, since the
            // Accept-Encoding header merely requests it.
            if ("gzip".equalsIgnoreCase(
                connection.getContentEncoding()))
                input = new GZIPInputStream(input);
            // The reader is closed, closing the stream, before finally disconnects the connection.
            try (Reader body = new InputStreamReader(
                input, StandardCharsets.UTF_8)) {
                return reader.read(body);
            }
        } finally {
            connection.disconnect();
        }
    }

    private Object json(String url) throws Exception {
        return request(url, body -> {
            StringBuilder text = new StringBuilder();
            char[] chunk = new char[8192];
            int read;
            while ((read = body.read(chunk)) != -1) {
                // Checked once per chunk so a cancelled worker can abort a long download instead
                // of reading to the end.
                if (Thread.currentThread()
                    .isInterrupted())
                    throw new InterruptedIOException();
                // The limit counts characters, not bytes, so the buffered text is capped at 48 ×
                // 1024 × 1024 chars.
                if (text.length() + read
                    > 48 * 1024 * 1024)
                    throw new IOException(
                        "Serverantwort zu gross.");
                text.append(chunk, 0, read);
            }
            // nextValue returns whatever top-level value comes first, which is why every caller
            // checks its type.
            return new JSONTokener(text.toString())
                .nextValue();
        });
    }

    /**
     * Returns the account's expiry in epoch seconds, or 0 when the source is not xtream or the
     * server gives no positive exp_date.
     */
    public long authenticate() throws Exception {
        if (!source.mode.equals("xtream")) return 0;
        Object value = json(source.api(""));
        if (!(value instanceof JSONObject))
            throw new IOException("Ungültige Serverantwort.");
        JSONObject user =
            ((JSONObject) value).optJSONObject("user_info");
        // Accepts auth as the string "1" or "true"; a missing user_info block counts as rejected.
        if (user == null
            || (!user.optString("auth").equals("1")
                && !user.optString("auth").equals("true")))
            throw new IOException(
                "Anmeldung abgelehnt. Bitte Zugang prüfen.");
        String status =
            user.optString("status", "Active");
        if (!status.equalsIgnoreCase("Active"))
            throw new IOException(
                "Dein Zugang ist nicht aktiv.");
        long expires = user.optLong("exp_date", 0);
        // exp_date is in seconds; for example exp_date 1 becomes 1000 ms, which is past, so the
        // account is treated as expired.
        if (expires > 0
            && expires * 1000 <= System.currentTimeMillis())
            throw new IOException(
                "Dein Abo ist abgelaufen.");
        return Math.max(expires, 0);
    }
    private JSONArray array(String action) throws Exception {
        Object value = json(source.api(action));
        if (!(value instanceof JSONArray))
            throw new IOException(
                "Der Anbieter liefert keine gültige Liste.");
        return (JSONArray) value;
    }

    /**
     * Example: mode "movie" maps to type "vod", so categories come from get_vod_categories and
     * items from get_vod_streams; "series" uses get_series_categories and get_series, and any
     * other mode except "live" follows the series path for type.
     */
    public List<Entry> load(String mode) throws Exception {
        if (!source.mode.equals("xtream")) {
            return request(source.address,
                reader -> M3u.parse(reader, source.address));
        }
        String type = mode.equals("live") ? "live"
            : mode.equals("movie") ? "vod" : "series";
        JSONArray categories = array("get_"
            + type + "_categories");
        // Keeps category order; a duplicate category_id keeps the later name, and items with
        // unknown ids fall back to "Ohne Gruppe".
        Map<String, String> groups = new LinkedHashMap<>();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject item = categories.optJSONObject(i);
            if (item != null) groups.put(
                item.optString("category_id"),
                item.optString("category_name",
                    "Ohne Gruppe"));
        }
        JSONArray items = array(mode.equals("series")
            ? "get_series" : "get_" + type + "_streams");
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString(
                mode.equals("series")
                    ? "series_id" : "stream_id");
            // Items without a purely numeric id are skipped, so only digits reach the entry id and
            // stream url.
            if (!id.matches("[0-9]+")) continue;
            String extension = item.optString(
                "container_extension",
                mode.equals("live") ? "ts" : "mp4");
            // A container extension with anything but letters and digits is replaced by mp4.
            if (!extension.matches("[A-Za-z0-9]+"))
                extension = "mp4";
            // Ids take the form mode:id, such as "live:12"; series get an empty url because
            // playback goes through episodes, and only live entries carry the provider's num,
            // clamped at 0.
            entries.add(new Entry(
                mode + ':' + id,
                item.optString("name", "Eintrag " + id),
                groups.getOrDefault(
                    item.optString("category_id"),
                    "Ohne Gruppe"),
                mode.equals("series") ? ""
                    : source.stream(
                        mode.equals("movie")
                            ? "movie" : "live",
                        id, extension),
                mode,
                item.optString(mode.equals("series")
                    ? "cover" : "stream_icon"),
                metadata(item)).withSourceNumber(mode.equals("live")
                    ? Math.max(
                        0, item.optInt("num", 0)) : 0));
        }
        return entries;
    }

    public List<Entry> episodes(Entry series) throws Exception {
        // The provider id is everything after the first colon, so "series:42" requests
        // series_id=42.
        Object value = json(source.api("get_series_info")
            + "&series_id=" + Source.encode(series.id
                .substring(series.id.indexOf(':') + 1)));
        if (!(value instanceof JSONObject))
            throw new IOException();
        return episodes((JSONObject) value);
    }

    public List<Entry> episodes(JSONObject info)
        throws Exception {
        JSONObject seasons = info.optJSONObject(
            "episodes");
        if (seasons == null)
            throw new IOException(
                "Keine Episoden verfügbar.");
        List<Entry> episodes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        seasons.keys()
            .forEachRemaining(names::add);
        // Season keys are ordered numerically; non-numeric keys sort last, and List.sort is
        // stable, so they keep their JSON key order.
        names.sort(Comparator.comparingInt(
            Catalog::number));
        for (String season : names) {
            JSONArray values = seasons.optJSONArray(season);
            if (values == null) continue;
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < values.length(); i++)
                if (values.optJSONObject(i) != null)
                    list.add(values.optJSONObject(i));
            // Episodes within a season are ordered by episode_num, with missing numbers treated as
            // 0 and sorting first.
            list.sort(Comparator.comparingInt(item ->
                item.optInt("episode_num", 0)));
            for (JSONObject episode : list) {
                String id = episode.optString("id");
                String extension = episode.optString(
                    "container_extension", "mp4");
                if (!id.matches("[0-9]+")) continue;
                if (!extension.matches("[A-Za-z0-9]+"))
                    extension = "mp4";
                // Each episode is grouped as "Staffel <season key>" and takes its image from
                // info.movie_image when an info object exists.
                episodes.add(new Entry(
                    "episode:" + id,
                    episode.optString("title",
                        "Episode " + episode
                            .optInt("episode_num")),
                    "Staffel " + season,
                    source.stream("series", id, extension),
                    "episode",
                    episode.optJSONObject("info") == null
                        ? "" : episode.optJSONObject("info")
                            .optString("movie_image"),
                    "Episode "
                        + episode.optInt("episode_num")));
            }
        }
        return episodes;
    }

    /**
     * Non-numeric text maps to Integer.MAX_VALUE so it sorts after every real number.
     */
    static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Example: year "", releaseDate "2019-05-01", rating "7.5" gives "2019 · ★ 7.5"; the literal
     * strings "null" and a rating of "0" are dropped.
     */
    private static String metadata(JSONObject item) {
        List<String> fields = new ArrayList<>();
        String year = item.optString("year");
        if (year.isEmpty()) {
            String released = item.optString("releaseDate");
            if (released.length() >= 4)
                year = released.substring(0, 4);
        }
        if (!year.isEmpty() && !year.equals("null"))
            fields.add(year);
        String rating = item.optString("rating");
        if (!rating.isEmpty() && !rating.equals("0")
            && !rating.equals("null"))
            fields.add("★ " + rating);
        return String.join(" · ", fields);
    }

    public JSONObject detail(Entry entry) throws Exception {
        // Example: entry id "movie:17" with kind other than series requests
        // get_vod_info&vod_id=17; kind "series" uses get_series_info&series_id=.
        String id = entry.id.substring(
            entry.id.indexOf(':') + 1);
        Object value = json(source.api(entry.kind
            .equals("series") ? "get_series_info"
                : "get_vod_info") + (entry.kind
                    .equals("series") ? "&series_id="
                        : "&vod_id=")
            + Source.encode(id));
        if (!(value instanceof JSONObject))
            throw new IOException();
        return (JSONObject) value;
    }
}
