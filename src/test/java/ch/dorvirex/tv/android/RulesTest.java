/*
 * Unit cases for the rules beneath the screens, covering PlaybackGuard's retry, variant and stall
 * decisions and channel numbering with its per-source store. They also cover M3u parsing, Source
 * validation and scoping, RemoteInput key handling, PlaybackQueue navigation and tokens, the
 * encrypted CatalogCache, per-scope Lists and episode sorting. Timestamps are passed in explicitly
 * instead of waited for, so each outcome follows from the numbers given. Only the NumberStore,
 * CatalogCache and Lists cases touch Robolectric's SharedPreferences or cache directory.
 */
package ch.dorvirex.tv.android;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on, one group of cases each. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A live address in the host/live/user/password/id.ts form; the guard derives a .m3u8 variant
     * from it.
     */
    private static final String TS = "http://host:8080/live/u/p/42.ts";

    @Test public void guardRetriesConnectionDropsWithBackOffThenGivesUp() {
        PlaybackGuard guard = new PlaybackGuard();
        // select returns how long to wait in ms before opening; the first open has nothing to wait
        // for.
        assertEquals(0, guard.select(TS, true, "ts", 100_000));
        assertEquals(PlaybackGuard.Action.RETRY, guard.error(2001, 100_000).action);
        // Connection drops back off: the second 2001, at 106,000 ms, gets a 12,000 ms delay, and
        // the third, at 118,000, gives up.
        assertEquals(12_000, guard.error(2001, 106_000).delayMs);
        assertEquals(PlaybackGuard.Action.GIVE_UP, guard.error(2001, 118_000).action);
        guard.closed(118_000);
        // After a close, the next open waits out MIN_GAP_MS counted from the close, so 1,000 ms
        // later the wait is MIN_GAP_MS minus 1,000.
        assertEquals("a dropped connection keeps its floor", PlaybackGuard.MIN_GAP_MS - 1_000, guard.select(TS, true, "ts", 119_000));
        guard.playing(120_000);
        guard.closed(121_000);
        // Once playback has started again, the wait shrinks to ZAP_GAP_MS, so 100 ms after the
        // close it is ZAP_GAP_MS minus 100.
        assertEquals("playing again ends the floor", PlaybackGuard.ZAP_GAP_MS - 100, guard.select(TS, true, "ts", 121_100));
        PlaybackGuard zapping = new PlaybackGuard();
        zapping.select(TS, true, "ts", 0);
        // Two selects 1,000 ms apart with no close between them still wait the full ZAP_GAP_MS.
        assertEquals("a quick switch waits the zap gap", PlaybackGuard.ZAP_GAP_MS, zapping.select(TS, true, "ts", 1_000));
    }

    @Test public void guardTriesTheOtherVariantOnlyBeforePlaybackStarted() {
        PlaybackGuard guard = new PlaybackGuard();
        guard.select(TS, true, "ts", 0);
        // variants lists the address with the requested extension first and the original address
        // second.
        assertEquals(Arrays.asList("http://host:8080/live/u/p/42.m3u8", "http://host:8080/live/u/p/42.ts"), PlaybackGuard.variants(TS, "m3u8"));
        // Before playback starts, a 2004 switches to the m3u8 variant, and the next error has no
        // variant left, so the guard gives up.
        assertEquals(PlaybackGuard.Action.VARIANT, guard.error(2004, 10).action);
        assertTrue(guard.url().endsWith("42.m3u8"));
        assertEquals(PlaybackGuard.Action.GIVE_UP, guard.error(3003, 20).action);
        guard.select(TS, true, "ts", 10_000);
        guard.playing(10_100);
        // Once playing, 4001 gives up while 1002 re-prepares.
        assertEquals(PlaybackGuard.Action.GIVE_UP, guard.error(4001, 10_200).action);
        assertEquals(PlaybackGuard.Action.REPREPARE, guard.error(1002, 10_300).action);
        guard.select("http://host/movie/u/p/7.mp4", false, "", 20_000);
        assertEquals("a movie has one address", PlaybackGuard.Action.GIVE_UP, guard.error(2004, 20_100).action);
    }

    @Test public void guardRecoversAStalledLiveStreamTwiceInTenMinutesAndForgivesStableDrops() {
        PlaybackGuard guard = new PlaybackGuard();
        guard.select(TS, true, "ts", 0);
        guard.error(2001, 0);
        guard.playing(1_000);
        // Playback counts as stable 30 s after it began at 1,000 ms, false at 30,000 and true at
        // 31,000, and stability resets the retry count to 0.
        assertFalse(guard.stable(30_000));
        assertTrue(guard.stable(31_000));
        assertEquals(0, guard.retries());
        guard.buffering(40_000);
        // A stall is 20 s of buffering since 40,000 ms, and 59,999 is one millisecond short.
        assertFalse(guard.stalled(59_999, true));
        assertFalse("only an ended surface counts", guard.stalled(60_000, false));
        assertTrue(guard.stalled(60_000, true));
        guard.buffering(61_000);
        // Each recovery starts a fresh count: buffering again at 61,000 stalls at 81,000.
        assertTrue(guard.stalled(81_000, true));
        guard.buffering(82_000);
        // A third stall inside the window is not recovered; stallGiveUp reports it instead.
        assertFalse(guard.stalled(102_000, true));
        assertTrue(guard.stallGiveUp(102_000, true));
        PlaybackGuard movie = new PlaybackGuard();
        movie.select("http://h/movie/u/p/1.mp4", false, "", 0);
        movie.buffering(0);
        assertFalse("a movie is never recovered", movie.stalled(30_000, true));
    }

    @Test public void channelNumbersKeepWhatWasGivenPinsWinAndCollisionsAreRenumbered() {
        // Provider numbers 5, 5, 0 and 2: a keeps 5. b's duplicate and c's missing number get the
        // lowest free numbers, 1 and then 3, because d holds 2, and one duplicate is counted.
        ChannelNumbers.Result first = ChannelNumbers.assign(Arrays.asList("a", "b", "c", "d"), Arrays.asList(5, 5, 0, 2),
                Collections.emptyMap(), Collections.emptyMap());
        assertEquals(Integer.valueOf(5), first.numbers.get("a"));
        assertEquals(Integer.valueOf(1), first.numbers.get("b"));
        assertEquals(Integer.valueOf(3), first.numbers.get("c"));
        assertEquals(1, first.duplicates);
        Map<String, Integer> remembered = new HashMap<>(first.numbers), pinned = new HashMap<>();
        pinned.put("c", 5);
        // In the second pass with remembered numbers and a pin c=5, the pin beats a's remembered 5
        // and b keeps its remembered 1. a falls back to its provider 9, and the new e gets 10.
        ChannelNumbers.Result next = ChannelNumbers.assign(Arrays.asList("a", "b", "c", "d", "e"), Arrays.asList(9, 5, 0, 2, 0), remembered, pinned);
        assertEquals(Integer.valueOf(5), next.numbers.get("c"));
        assertEquals(Integer.valueOf(1), next.numbers.get("b"));
        assertEquals("a loses its number to the pin and gets the provider's", Integer.valueOf(9), next.numbers.get("a"));
        assertEquals("new channels follow the highest number", Integer.valueOf(10), next.numbers.get("e"));

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("library", 0);
        List<Entry> live = new ArrayList<>(Arrays.asList(new Entry("x", "X", "g", "http://h/1", "live").withSourceNumber(4)));
        // Numbers are kept per scope: scope-a gives x its source 4 and scope-b gives it 8
        // independently. A later source 6 in scope-a does not move the 4.
        NumberStore.apply(prefs, "scope-a", live, true);
        NumberStore.apply(prefs, "scope-b", new ArrayList<>(Arrays.asList(new Entry("x", "X", "g", "http://h/1", "live").withSourceNumber(8))), true);
        live.get(0).withSourceNumber(6);
        NumberStore.apply(prefs, "scope-a", live, true);
        assertEquals("numbers stay per source", 4, live.get(0).number);
    }

    @Test public void m3uReadsAttributesGroupsKindsAndRelativeAddresses() throws Exception {
        // The four items cover relative stream and logo paths, commas inside a quoted group and
        // inside a title, and an empty title with tvg-name and #EXTGRP. They also cover an rtmp
        // address and an empty logo.
        String playlist = "#EXTM3U\n"
                + "#EXTINF:-1 tvg-chno=\"12\" tvg-logo=\"logo.png\" group-title=\"News, Wetter\",Eins, Zwei\nstream/1.ts\n"
                + "#EXTINF:-1 tvg-name=\"Named\" group-title=\"Film\",\n#EXTGRP:Kino\nhttp://cdn/movie/u/p/2.mkv\n"
                + "#EXTINF:-1,Lost\nrtmp://cdn/3\n"
                + "#EXTINF:-1 tvg-logo=\"\",Show S01E02\nhttp://cdn/4\n";
        List<Entry> entries = M3u.parse(new StringReader(playlist), "http://host/list/all.m3u");
        // The rtmp item is dropped, leaving three.
        assertEquals(3, entries.size());
        Entry live = entries.get(0);
        // The first comma after the attributes ends them, and everything after it is the name.
        assertEquals("Eins, Zwei", live.name);
        assertEquals("News, Wetter", live.group);
        assertEquals("http://host/list/stream/1.ts", live.url);
        assertEquals("http://host/list/logo.png", live.image);
        assertEquals(12, live.sourceNumber);
        assertEquals("live", live.kind);
        assertEquals("Named", entries.get(1).name);
        // #EXTGRP takes precedence over group-title, and the /movie/ path marks the kind.
        assertEquals("Kino", entries.get(1).group);
        assertEquals("movie", entries.get(1).kind);
        assertEquals("a non-web address drops its metadata", "Show S01E02", entries.get(2).name);
        // The S01E02 title marks an episode.
        assertEquals("episode", entries.get(2).kind);
        assertEquals("an empty logo is no logo", "", entries.get(2).image);
        // With no group given, the entry falls into Ohne Gruppe.
        assertEquals("Ohne Gruppe", entries.get(2).group);
    }

    @Test public void sourcesAcceptOnlyPlainWebAddressesAndScopeByServerAndUser() {
        // Rejected in turn: a non-http scheme, credentials in the address, a fragment, no scheme
        // and no host.
        for (String bad : new String[]{"ftp://host", "http://user:pw@host", "http://host/#x", "host:8080", "http://"})
            try { new Source("m3u", bad, "", ""); fail(bad); } catch (IllegalArgumentException expected) { }
        // An Xtream source needs a password.
        try { new Source("xtream", "http://host", "u", ""); fail(); } catch (IllegalArgumentException expected) { }
        Source one = new Source("xtream", " http://host:8080/path ", "u", "p");
        // The scope depends on server and user only: path and password changes keep it, and
        // another user changes it. Spaces around the address are trimmed.
        assertEquals(one.scope(), new Source("xtream", "http://host:8080/other", "u", "new").scope());
        assertNotEquals(one.scope(), new Source("xtream", "http://host:8080", "v", "p").scope());
        // Credentials are percent-encoded in the query, so the space becomes %20 and & becomes
        // %26.
        assertEquals("http://host:8080/player_api.php?username=u&password=a%20b%26c&action=get_series", new Source("xtream", "http://host:8080", "u", "a b&c").api("get_series"));
        // Stream ids containing .. segments are refused.
        try { one.stream("live", "1/../2", "ts"); fail(); } catch (IllegalArgumentException expected) { }
    }

    /**
     * Records each host call in order; live and menu set what RemoteInput reads back.
     */
    private static final class Remote implements RemoteInput.Host {
        final List<String> calls = new ArrayList<>();
        boolean live = true, menu;
        public boolean live() { return live; }
        public boolean menuOpen() { return menu; }
        public void channel(int direction) { calls.add("channel " + direction); }
        public void seek(long delta) { calls.add("seek " + delta); }
        public void openMenu() { calls.add("menu"); }
        public void info() { calls.add("info"); }
        public void numberPad() { calls.add("pad"); }
    }

    /**
     * KeyEvent takes the down time before the event time; repeat counts the held repeats.
     */
    private static KeyEvent key(int action, int code, long down, long time, int repeat) { return new KeyEvent(down, time, action, code, repeat); }

    @Test public void remoteKeysDebounceHeldKeysAndHoldingOkOpensTheNumberPadOnce() {
        Remote host = new Remote();
        RemoteInput input = new RemoteInput(host);
        long t = SystemClock.uptimeMillis();
        // For a held Up, the down and the repeat at 300 ms each zap, while the repeat at 100 ms is
        // swallowed; every event still reports handled.
        assertTrue(input.key(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, t, t, 0)));
        assertTrue(input.key(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, t, t + 100, 1)));
        assertTrue(input.key(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, t, t + 300, 2)));
        assertTrue(input.key(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, t, t + 310, 0)));
        assertEquals(Arrays.asList("channel 1", "channel 1"), host.calls);
        host.calls.clear();
        // Holding OK for 600 ms opens the number pad once, and later repeats and the release add
        // nothing; a short tap afterwards calls info.
        input.key(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, t, t, 0));
        input.key(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, t, t + 600, 1));
        input.key(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, t, t + 700, 2));
        input.key(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, t, t + 800, 0));
        input.key(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, t + 900, t + 900, 0));
        input.key(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, t + 900, t + 950, 0));
        assertEquals(Arrays.asList("pad", "info"), host.calls);
        host.menu = true;
        // With the menu open, the arrows and Back return false and so stay with the menu.
        assertFalse("an open menu keeps the arrows", input.key(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, t, t + 2000, 0)));
        assertFalse(input.key(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, t, t + 2000, 0)));
        // target clamps: 5,000 minus 10,000 stops at 0, and 55,000 plus 10,000 stops at the 60,000
        // duration. An unknown duration of -1 with a position near Long.MAX_VALUE does not
        // overflow.
        assertEquals(0, RemoteInput.target(5_000, 60_000, -10_000));
        assertEquals(60_000, RemoteInput.target(55_000, 60_000, 10_000));
        assertEquals(Long.MAX_VALUE, RemoteInput.target(Long.MAX_VALUE - 5, -1, 10_000));
    }

    @Test public void theQueueCyclesItsGroupSwitchesGroupsAndRecallsTheLastChannel() {
        List<Entry> all = new ArrayList<>();
        // Each row is id, group and number, where 0 gives no number; a movie is added to the list
        // as well.
        String[][] rows = {{"a", "N", "3"}, {"b", "N", "1"}, {"c", "S", "0"}, {"d", "S", "2"}, {"e", "N", "0"}};
        for (String[] row : rows) all.add(new Entry(row[0], row[0], row[1], "http://h/" + row[0], "live").withNumber(Integer.parseInt(row[2])));
        all.add(new Entry("m", "m", "N", "http://h/m", "movie"));
        PlaybackQueue queue = new PlaybackQueue(all, all.get(0), "scope", Arrays.asList("S", "N"));
        // Starting at a in group N, moving forward gives e and then wraps to b.
        assertEquals("e", queue.move(1).id);
        assertEquals("b", queue.move(1).id);
        // With two groups, the neighbour is always the other group.
        assertEquals("S", queue.neighbourGroup("N", 1).name);
        assertEquals("N", queue.neighbourGroup("S", 1).name);
        // startGroup opens S at d ahead of the unnumbered c, and previous then returns b, the
        // channel played before.
        assertEquals("d", queue.startGroup("S").id);
        assertEquals("b", queue.previous().id);
        assertEquals("a", queue.byNumber(3).id);
        // jump plays the given entry, here a, found by number 3.
        assertEquals("a", queue.jump(queue.byNumber(3)).id);
        assertNull(queue.startGroup("missing"));
        // Tokens name registered queues, and clearing an older token leaves a newer registration
        // in place.
        String token = PlaybackQueue.register(queue);
        String newer = PlaybackQueue.register(new PlaybackQueue(all, all.get(1), "scope"));
        PlaybackQueue.clear(token);
        assertNull(PlaybackQueue.get(token));
        assertNotNull("a stale token clears nothing", PlaybackQueue.get(newer));
    }

    @Test public void theCatalogCacheKeepsItsEntriesAndDropsATamperedFile() throws Exception {
        byte[] key = new byte[32];
        CatalogCache cache = new CatalogCache(RuntimeEnvironment.getApplication(), () -> key);
        List<Entry> entries = new ArrayList<>();
        // 3,000 entries with distinct number and sourceNumber values show that both fields survive
        // the round trip.
        for (int i = 0; i < 3000; i++) entries.add(new Entry("live:" + i, "Sender " + i, "G", "http://h/" + i + ".ts", "live", "", "").withNumber(i).withSourceNumber(i + 1));
        cache.save("scope", "live", entries);
        CatalogCache.Hit hit = cache.load("scope", "live");
        assertEquals(3000, hit.entries.size());
        assertEquals(2999, hit.entries.get(2999).number);
        assertEquals(3000, hit.entries.get(2999).sourceNumber);
        assertFalse(hit.stale());
        // Staleness is judged from savedAt: one millisecond past MAX_AGE_MS counts as stale.
        assertTrue(new CatalogCache.Hit(entries, System.currentTimeMillis() - CatalogCache.MAX_AGE_MS - 1).stale());
        // A cache with a different key cannot open the file and returns null.
        assertNull("another key reads nothing", new CatalogCache(RuntimeEnvironment.getApplication(), () -> new byte[16]).load("scope", "live"));
        cache.save("scope", "live", entries);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "catalog/" + Source.hash("scope|live") + ".bin");
        // Offset 40 lies past the 4-byte length and 12-byte IV that precede the sealed data, so
        // flipping its low bit breaks the ciphertext; load then returns null and deletes the file.
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) { data.seek(40); data.write(data.read() ^ 1); }
        assertNull(cache.load("scope", "live"));
        assertFalse(file.exists());
    }

    @Test public void listsOrderHideAndRenamePerScope() {
        Lists lists = new Lists(RuntimeEnvironment.getApplication().getSharedPreferences("library", 0), "scope");
        // Moves C one place up among A, B and C; ordered applies that order and appends the
        // unknown D at the end.
        lists.move("live", Arrays.asList("A", "B", "C"), "C", -1);
        assertEquals(Arrays.asList("A", "C", "B", "D"), lists.ordered("live", Arrays.asList("A", "B", "C", "D")));
        Entry entry = new Entry("1", "Eins", "B", "http://h/1", "live");
        lists.setGroupHidden("live", "B", true);
        // Hiding group B for live hides only the live entry, and the movie in B stays visible.
        assertTrue(lists.visible(Arrays.asList(entry, new Entry("2", "Zwei", "B", "http://h/2", "movie"))).get(0).id.equals("2"));
        // Names are trimmed and stored per scope, and a blank rename restores the original.
        lists.rename(entry, "  Neu  ");
        assertEquals("Neu", lists.name(entry));
        assertEquals("Eins", new Lists(RuntimeEnvironment.getApplication().getSharedPreferences("library", 0), "other").name(entry));
        lists.rename(entry, " ");
        assertEquals("Eins", lists.name(entry));
    }

    @Test public void seasonsAndEpisodesAreSortedByNumber() throws Exception {
        // Season keys S, 10 and 2 sort numerically, with the non-numeric S last. Within season 2
        // the episodes follow episode_num, and the x item does not appear.
        JSONObject info = new JSONObject("{\"episodes\":{\"S\":[{\"id\":\"9\"}],\"10\":[{\"id\":\"5\",\"episode_num\":1}],"
                + "\"2\":[{\"id\":\"4\",\"episode_num\":2},{\"id\":\"x\"},{\"id\":\"3\",\"episode_num\":1,\"container_extension\":\"m/p\"}]}}");
        List<Entry> episodes = new Catalog(new Source("xtream", "http://h", "u", "p")).episodes(info);
        List<String> ids = new ArrayList<>();
        for (Entry episode : episodes) ids.add(episode.id);
        assertEquals(Arrays.asList("episode:3", "episode:4", "episode:5", "episode:9"), ids);
        // The container m/p is not used, so the address ends in .mp4.
        assertEquals("http://h/series/u/p/3.mp4", episodes.get(0).url);
        assertEquals("Staffel 2", episodes.get(0).group);
    }
}
