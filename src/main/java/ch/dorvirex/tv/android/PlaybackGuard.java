package ch.dorvirex.tv.android;

import androidx.media3.common.PlaybackException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Keeps a stream on air: remembers the variants worth trying, retries transient drops
 * with back-off, and re-prepares a stalled live stream. All timed inputs take an
 * explicit `now` so behaviour is deterministic under test. */
final class PlaybackGuard {
    enum Kind { CONNECTION, UNAVAILABLE, FORMAT, BEHIND_LIVE }
    enum Action { RETRY, VARIANT, REPREPARE, GIVE_UP }

    // Re-open floor after a connection error.
    static final long MIN_GAP_MS = 4000L;
    // Minimum pause before the first open after a quick channel switch.
    static final long ZAP_GAP_MS = 400L;
    /**
     * Waits before the first and second connection retry. The array length is the retry budget.
     */
    static final long[] RETRY_WAIT_MS = {6_000L, 12_000L};
    // Selects closer together than this count as zapping.
    static final long ZAP_WINDOW_MS = 1_500L;
    static final long STABLE_MS = 30_000L;
    static final long STALL_MS = 20_000L;
    static final int MAX_RECOVERIES = 2;
    static final long RECOVERY_WINDOW_MS = 600_000L;

    // Xtream live URL: host, user, password, stream id and an optional extension.
    private static final Pattern XTREAM_LIVE =
            Pattern.compile("^(https?://[^/]+)/(?:live/)?([^/]+)/([^/]+)/(\\d+)(?:\\.(ts|m3u8))?$");

    private boolean live;
    private List<String> urls = new ArrayList<>();
    private int index;
    /**
     * Half of MIN_VALUE keeps `now - lastSelect` and `lastClose + gap` from overflowing. The first
     * select is then not seen as zapping, and the first open has no delay.
     */
    private long lastClose = Long.MIN_VALUE / 2, lastSelect = Long.MIN_VALUE / 2;
    private long gap = ZAP_GAP_MS;   // raised to MIN_GAP_MS by a connection error, lowered again by playback
    private int retry;
    private boolean started;
    private long playingSince = -1, bufferingSince = -1;

    private final List<Long> recoveries = new ArrayList<>();

    /**
     * Any code not matched here counts as a connection error, which can be retried.
     */
    static Kind classify(int code) {
        if (code == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) return Kind.BEHIND_LIVE;
        if (code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND || code == PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED) return Kind.UNAVAILABLE;
        if (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) return Kind.UNAVAILABLE;
        if (code >= 3000 && code <= 4999) return Kind.FORMAT;
        if (code >= 6000 && code <= 6999) return Kind.FORMAT;
        return Kind.CONNECTION;
    }

    /** Candidate URLs for a live Xtream asset, most likely first. A URL that is not an
     * Xtream live path is returned unchanged. */
    static List<String> variants(String url, String format) {
        Matcher m = XTREAM_LIVE.matcher(url == null ? "" : url);
        // A non-matching URL comes back as a one-element list holding it as given.
        if (!m.matches()) return new ArrayList<>(Arrays.asList(url));
        String base = m.group(1) + "/live/" + m.group(2) + "/" + m.group(3) + "/" + m.group(4);
        // Only "m3u8" puts the HLS variant first; any other format puts ".ts" first.
        return "m3u8".equals(format)
                ? new ArrayList<>(Arrays.asList(base + ".m3u8", base + ".ts"))
                : new ArrayList<>(Arrays.asList(base + ".ts", base + ".m3u8"));
    }

    /** The format an asset URL carries, "" when it has neither extension. */
    static String format(String url) {
        if (url == null) return "";
        if (url.endsWith(".m3u8")) return "m3u8";
        if (url.endsWith(".ts")) return "ts";
        return "";
    }

    /** Start (or restart) on a channel; returns the delay before the first open. */
    long select(String streamUrl, boolean live, String advertised, long now) {
        this.live = live;
        // Non-live streams get a single URL, so there is no variant rotation.
        this.urls = live ? variants(streamUrl, advertised) : new ArrayList<>(Arrays.asList(streamUrl));
        this.index = 0;
        this.retry = 0;
        this.started = false;
        recoveries.clear();
        playingSince = -1;
        bufferingSince = -1;
        // Measured against the previous select before it is overwritten.
        boolean immediate = now - lastSelect < ZAP_WINDOW_MS;
        lastSelect = now;
        // A quick switch waits at least the zap gap, and never less than the close floor.
        return Math.max(immediate ? ZAP_GAP_MS : 0L, openDelay(now));
    }

    /** How long to wait before the next open given what the previous one left behind. */
    long openDelay(long now) { return Math.max(0, lastClose + gap - now); }

    /** The URL to open next. */
    String url() { return urls.get(index); }

    void closed(long now) { lastClose = now; }

    boolean hasStarted() { return started; }

    void playing(long now) {
        started = true;
        gap = ZAP_GAP_MS;
        bufferingSince = -1;
        // Keeps the first timestamp so continuous playback is measured. buffering() resets it.
        if (playingSince < 0) playingSince = now;
    }

    void buffering(long now) {
        if (bufferingSince < 0) bufferingSince = now;
        playingSince = -1;
    }

    /** Sustained health forgives earlier drops. */
    boolean stable(long now) {
        // Resets the retry count and returns true only if retries had been used.
        if (retry > 0 && playingSince >= 0 && now - playingSince >= STABLE_MS) {
            retry = 0;
            return true;
        }
        return false;
    }

    Decision error(int code, long now) {
        Kind kind = classify(code);
        // A behind-live error re-prepares immediately and uses no retry budget.
        if (kind == Kind.BEHIND_LIVE) return new Decision(Action.REPREPARE, 0, kind);
        if (kind == Kind.CONNECTION) gap = MIN_GAP_MS;
        // While the asset has never played, a failure can be the provider's variant:
        // try the next format instead of retrying the one that failed.
        boolean rotate = kind == Kind.FORMAT || kind == Kind.UNAVAILABLE;
        // Rotation happens only before first playback. Resetting retry gives the new variant the
        // full retry budget.
        if (!started && rotate && index + 1 < urls.size()) {
            index++;
            retry = 0;
            return new Decision(Action.VARIANT, 0, kind);
        }
        // Connection errors retry after 6 s, then 12 s; the third error gives up.
        if (kind == Kind.CONNECTION && retry < RETRY_WAIT_MS.length) {
            retry++;
            return new Decision(Action.RETRY, RETRY_WAIT_MS[retry - 1], kind);
        }
        // Format or unavailable errors after playback started, or with no variant left, give up
        // immediately.
        return new Decision(Action.GIVE_UP, 0, kind);
    }

    /** Whether to recover a stalled live stream, rate-limited over a rolling window. */
    boolean stalled(long now, boolean surfaceEnded) {
        // Acts only for live streams with an ended surface that have been buffering for at least
        // 20 s.
        if (!live || !surfaceEnded || bufferingSince < 0 || now - bufferingSince < STALL_MS) return false;
        // Recoveries older than 10 minutes are dropped, allowing at most two per rolling 10
        // minutes.
        recoveries.removeIf(t -> now - t >= RECOVERY_WINDOW_MS);
        if (recoveries.size() >= MAX_RECOVERIES) return false;
        recoveries.add(now);
        // The next stall must again last a full 20 s.
        bufferingSince = -1;
        return true;
    }

    /** True once a stall persists and the recovery budget is spent, so the stream
     * should be given up. */
    boolean stallGiveUp(long now, boolean surfaceEnded) {
        // Same preconditions as stalled(), but it only checks the budget and records nothing.
        if (!live || !surfaceEnded || bufferingSince < 0 || now - bufferingSince < STALL_MS) return false;
        recoveries.removeIf(t -> now - t >= RECOVERY_WINDOW_MS);
        return recoveries.size() >= MAX_RECOVERIES;
    }

    int retries() { return retry; }
    int recoveryCount() { return recoveries.size(); }

    static final class Decision {
        final Action action; final long delayMs; final Kind kind;
        Decision(Action action, long delayMs, Kind kind) { this.action = action; this.delayMs = delayMs; this.kind = kind; }
    }
}
