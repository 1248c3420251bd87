/*
 * Plays one stream full screen and keeps it going. onCreate builds the player and wires its state
 * and error callbacks into PlaybackGuard. Every switch goes through select, which asks the guard
 * for a delay and then posts open. open reads the URL back from the guard, so retries and variants
 * chosen there take effect. A check loop runs about once a second on the main Handler. It lets the
 * guard detect stalls and give up, and it saves the position of a movie or episode. Remote keys go
 * to RemoteInput, which calls back through Controls to zap, seek, type channel numbers or change
 * group.
 */
package ch.dorvirex.tv.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.Collections;

/**
 * Full-screen player for a live channel, a movie or an episode. Every open goes through
 * PlaybackGuard, remote keys through RemoteInput; a live channel moves through its PlaybackQueue.
 */
public final class PlayerActivity extends Activity {
    /**
     * INFO_MS is how long a notice stays up. CHECK_MS is the interval between runs of check.
     */
    private static final long INFO_MS = 4_000, CHECK_MS = 1_000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PlaybackGuard guard = new PlaybackGuard();
    /**
     * Built with an empty list, so it only buffers typed digits and their commit deadline; commit
     * resolves the number through the queue.
     */
    private final ChannelNavigator digits = new ChannelNavigator(Collections.emptyList());
    /**
     * The callbacks are kept as fields so removeCallbacks can cancel the exact Runnable that was
     * posted; a fresh method reference would not match it.
     */
    private final Runnable open = this::open;
    private final Runnable check = this::check;
    private final Runnable commit = this::commit;
    private TextView info;
    /**
     * The lambda reads info when it runs, and onCreate assigns info before anything is posted.
     */
    private final Runnable hideInfo = () -> info.setVisibility(View.GONE);
    private ExoPlayer player;
    private PlayerView video;
    private RemoteInput input;
    private SharedPreferences progress;
    private Lists lists;
    private PlaybackQueue queue;
    private Entry current;
    /**
     * token finds and later clears the PlaybackQueue; key names the saved position in the
     * "progress" preferences.
     */
    private String token, key;
    /**
     * opened turns true after the first successful setMediaItem. From then on select closes the
     * previous session first, and open resumes at the player's current position.
     */
    private boolean live, opened;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Log.setLogLevel(Log.LOG_LEVEL_OFF);
        TvStyle.fullscreen(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        live = intent.getBooleanExtra("live", false);
        key = intent.getStringExtra("key");
        token = intent.getStringExtra("queueToken");
        // When get returns null there is no queue, so zapping, recall, groups and channel numbers
        // do nothing.
        queue = PlaybackQueue.get(token);
        String scope = intent.getStringExtra("scope");
        lists = new Lists(getSharedPreferences("library", MODE_PRIVATE), scope == null ? "" : scope);
        progress = getSharedPreferences("progress", MODE_PRIVATE);
        // With a queue, the queue's current entry wins over the extras; otherwise an Entry is
        // built from the extras, with kind "live" or "movie" taken from the live flag.
        current = queue != null ? queue.current() : new Entry(intent.getStringExtra("entryId"),
                intent.getStringExtra("name"), intent.getStringExtra("group"), url, live ? "live" : "movie");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(TvStyle.BLACK);
        setContentView(root);
        video = new PlayerView(this);
        video.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        // The controller is the menu: it shows on Info or Menu only.
        video.setControllerAutoShow(false);
        // The view takes no focus, so key handling stays with dispatchKeyEvent and RemoteInput.
        video.setFocusable(false);
        root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        info = TvStyle.title(this, "", 20);
        info.setBackground(TvStyle.shape(0x99090A0A, 0, 40));
        TvStyle.pad(this, info, 18, 10);
        info.setVisibility(View.GONE);
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        infoParams.setMargins(dp(32), dp(24), dp(32), 0);
        root.addView(info, infoParams);

        // Built as MultiviewActivity.start builds its players.
        DataSource.Factory upstream =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent("ARJOTV-Android/0.2")
                        .setConnectTimeoutMs(15_000)
                        .setReadTimeoutMs(20_000);
        // Decoder fallback lets ExoPlayer try another decoder when the first one fails to
        // initialise. Every HTTP request goes through the upstream factory with its timeouts.
        player = new ExoPlayer.Builder(this)
                .setRenderersFactory(new DefaultRenderersFactory(this).setEnableDecoderFallback(true))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(upstream))
                .build();
        video.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // READY and BUFFERING are reported with elapsedRealtime, which the wall clock
                // cannot move, so the guard's timing holds across clock changes.
                if (state == Player.STATE_READY) { guard.playing(now()); PlaybackDiag.log(PlayerActivity.this, "ready", guard.url()); }
                else if (state == Player.STATE_BUFFERING) guard.buffering(now());
            }
            // Every player error goes through failed, keyed only by its error code.
            @Override public void onPlayerError(PlaybackException error) { failed(error.errorCode); }
        });
        input = new RemoteInput(new Controls());
        // Setting the result now means the caller learns the channel even if the viewer never
        // zaps.
        if (live) setResult(RESULT_OK, new Intent().putExtra("entryId", current.id));
        // select only schedules open, so the first frame may come after the guard's delay. The
        // check loop is posted once here and removed only in onDestroy.
        select(url);
        showInfo();
        main.postDelayed(check, CHECK_MS);
    }

    private int dp(int value) { return TvStyle.dp(this, value); }
    private static long now() { return SystemClock.elapsedRealtime(); }

    /** What the remote asks of the player. */
    private final class Controls implements RemoteInput.Host {
        public boolean live() { return live; }
        public boolean menuOpen() { return video.isControllerFullyVisible(); }
        public boolean pendingDigits() { return digits.hasPendingDigits(); }
        /**
         * move returns null at an end or without a move, and tune then does nothing.
         */
        public void channel(int direction) { if (queue != null) tune(queue.move(direction)); }
        /**
         * RemoteInput.target computes the new position from the current position, the duration and
         * delta.
         */
        public void seek(long delta) { player.seekTo(RemoteInput.target(player.getCurrentPosition(), player.getDuration(), delta)); }
        public void openMenu() { video.showController(); }
        public void info() { showInfo(); }
        public void commit() { PlayerActivity.this.commit(); }
        public void recall() { if (queue != null) tune(queue.previous()); }
        /**
         * Each digit restarts the commit timer at the navigator's deadline. The max keeps the
         * delay at zero when the deadline has already passed, so commit runs on the next loop
         * pass.
         */
        public void digit(int digit) {
            digits.enter(digit, now());
            show(digits.digits() + " –", INFO_MS);
            main.removeCallbacks(commit);
            main.postDelayed(commit, Math.max(0, digits.commitDeadline() - now()));
        }
        public void numberPad() {
            EditText number = new EditText(PlayerActivity.this);
            number.setInputType(InputType.TYPE_CLASS_NUMBER); number.setSingleLine(true);
            new AlertDialog.Builder(PlayerActivity.this).setTitle("Kanalnummer").setView(number)
                    .setPositiveButton("Umschalten", (dialog, which) -> {
                        // Half-typed remote digits are dropped so they cannot prefix the typed
                        // number. Each character becomes a digit by subtracting '0', and the
                        // result is committed at once instead of waiting for the timer.
                        digits.cancelDigits();
                        for (char c : number.getText().toString().toCharArray()) digits.enter(c - '0', now());
                        PlayerActivity.this.commit();
                    }).setNegativeButton("Abbrechen", null).show();
        }
        public void group(int direction) {
            if (queue == null) return;
            // There is no tune when either step returns null. After a jump the notice shows the
            // group's display name and its place, for example "3 / 7".
            ChannelNavigator.GroupPosition next = queue.neighbourGroup(current.group, direction);
            Entry first = next == null ? null : queue.startGroup(next.name);
            if (first == null) return;
            tune(first);
            show(lists.groupName("live", next.name) + "\n" + next.position + " / " + next.count, INFO_MS);
        }
    }

    /** Switches to another live channel; the result names the channel playing last. */
    private void tune(Entry entry) {
        // A null entry means the queue did not move, and the current channel stays.
        if (entry == null) return;
        current = entry;
        // The result is replaced on every tune, so the caller gets the channel that played last.
        setResult(RESULT_OK, new Intent().putExtra("entryId", entry.id));
        select(entry.url);
        showInfo();
    }

    private void commit() {
        // A pending timer is cancelled so a commit from the dialog is not repeated when the timer
        // fires.
        main.removeCallbacks(commit);
        // A timer that fires after the digits were already taken finds none and stops here.
        if (!digits.hasPendingDigits()) return;
        int number = digits.commitDigits();
        Entry target = queue == null ? null : queue.byNumber(number);
        // An unknown number only shows a notice; the current channel keeps playing.
        if (target == null) show("Kein Sender mit Nummer " + number, INFO_MS);
        else tune(queue.jump(target));
    }

    private void select(String url) {
        // A pending open from an earlier select is cancelled, so fast zapping opens only the last
        // channel.
        main.removeCallbacks(open);
        // The previous session is closed in the guard and the player stopped. On the first call
        // opened is false and there is nothing to close.
        if (opened) { guard.closed(now()); player.stop(); }
        // The guard returns how many milliseconds to wait before opening this URL.
        long delay = guard.select(url, live, PlaybackGuard.format(url), now());
        PlaybackDiag.log(this, "select", url + " +" + delay + "ms");
        main.postDelayed(open, delay);
    }

    /** Opens guard.url(); a movie or episode starts at its saved position. */
    private void open() {
        // The URL comes from the guard, not from the caller of select, so a retry or variant uses
        // whatever the guard holds now.
        String url = guard.url();
        PlaybackDiag.log(this, "open", url);
        MediaItem item = MediaItem.fromUri(url);
        try {
            // A live stream starts at its default position. A reopen of a movie keeps the current
            // position; the first open starts at the stored progress, or at 0 when none is stored.
            if (live) player.setMediaItem(item);
            else player.setMediaItem(item, opened ? player.getCurrentPosition() : progress.getLong(key, 0));
        } catch (IllegalStateException unsupported) {
            // No media source for this type in the build (HLS without media3-exoplayer-hls).
            failed(PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED);
            // opened is not set, so the next select will not try to close a session that never
            // started.
            return;
        }
        opened = true;
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void failed(int code) {
        PlaybackGuard.Decision decision = guard.error(code, now());
        PlaybackDiag.log(this, "error", code + " " + decision.kind + " " + decision.action + " " + guard.url());
        // REPREPARE keeps the same item and session and restarts at the default position. Every
        // other action closes the guard session first.
        if (decision.action == PlaybackGuard.Action.REPREPARE) { player.seekToDefaultPosition(); player.prepare(); return; }
        guard.closed(now());
        // RETRY waits delayMs, and VARIANT opens again right away. Any other action gives up.
        if (decision.action == PlaybackGuard.Action.RETRY) main.postDelayed(open, decision.delayMs);
        else if (decision.action == PlaybackGuard.Action.VARIANT) main.post(open);
        else giveUp();
    }

    private void giveUp() {
        // A retry that is still pending is cancelled so it cannot restart playback after the
        // give-up notice.
        main.removeCallbacks(open);
        player.stop();
        PlaybackDiag.log(this, "give-up", guard.url());
        // A duration of 0 keeps the notice up until another notice replaces it.
        show(lists.name(current) + " ist gerade nicht verfügbar.", 0);
    }

    /** About once a second: forgives old drops, recovers a stalled live stream, saves progress. */
    private void check() {
        long now = now();
        if (guard.stable(now)) PlaybackDiag.log(this, "stable", guard.url());
        // drained means the player is buffering with nothing left in its buffer.
        boolean drained = player.getPlaybackState() == Player.STATE_BUFFERING && player.getTotalBufferedDuration() == 0;
        // A stall reopens at once in this pass, without select's delay. Otherwise the guard may
        // decide the stall has gone on too long, and then it gives up.
        if (guard.stalled(now, drained)) {
            PlaybackDiag.log(this, "stall", guard.url());
            guard.closed(now);
            open();
        } else if (guard.stallGiveUp(now, drained)) giveUp();
        // Progress is saved only while READY, so positions reported while buffering or idle are
        // never stored.
        if (player.getPlaybackState() == Player.STATE_READY) saveProgress();
        // Rescheduling at the end keeps one chain of checks running; onDestroy removes it.
        main.postDelayed(check, CHECK_MS);
    }

    private void saveProgress() {
        // Nothing is saved for live streams, before the first open, or without a key.
        if (live || !opened || key == null) return;
        long duration = player.getDuration();
        // A negative position is stored as 0. The duration goes under key + ":duration" only when
        // it is known, which means greater than 0.
        SharedPreferences.Editor edit = progress.edit().putLong(key, Math.max(0, player.getCurrentPosition()));
        if (duration > 0) edit.putLong(key + ":duration", duration);
        edit.apply();
    }

    private void showInfo() {
        // A channel number of 4 gives "4  " in front of the name; an entry without a number gets
        // no prefix.
        String number = current.number > 0 ? current.number + "  " : "";
        show(number + lists.name(current) + "\n" + lists.groupName(Lists.area(current), current.group), INFO_MS);
    }

    /** A duration of 0 keeps the notice up. */
    private void show(String text, long duration) {
        info.setText(text);
        info.setVisibility(View.VISIBLE);
        // A hide that is already pending is cancelled, so an earlier timer cannot cut a newer
        // notice short.
        main.removeCallbacks(hideInfo);
        if (duration > 0) main.postDelayed(hideInfo, duration);
    }

    /**
     * RemoteInput gets each event first; the default handling sees only the events it does not
     * consume.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) { return input.key(event) || super.dispatchKeyEvent(event); }
    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) { return input.motion(event) || super.dispatchGenericMotionEvent(event); }

    /**
     * Progress is written before the activity leaves the foreground.
     */
    @Override protected void onPause() { saveProgress(); super.onPause(); }

    @Override protected void onDestroy() {
        // All posted work, including the check loop, is removed before the player is released, so
        // no callback touches a released player. The view lets go of the player before release.
        main.removeCallbacksAndMessages(null);
        guard.closed(now());
        PlaybackDiag.log(this, "close", guard.url());
        video.setPlayer(null);
        player.release();
        PlaybackQueue.clear(token);
        super.onDestroy();
    }
}
