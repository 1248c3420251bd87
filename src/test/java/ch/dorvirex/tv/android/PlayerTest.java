/*
 * Checks PlayerActivity as MainActivity launches it for a result. It covers live zapping by
 * arrows, digits, last channel and number pad, and movie seeking with saved progress and resume.
 * It also covers the home row that reads that progress and giving up on a dead stream. The static
 * helpers take the window's first PlayerView and read the URI of its current media item, so every
 * step is confirmed by the address actually loaded.
 */
package ch.dorvirex.tv.android;

import static ch.dorvirex.tv.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 11 to 14: the player, started from the library as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule public final Harness app = new Harness();

    static Player player(Activity activity) { return all(activity.getWindow().getDecorView(), PlayerView.class).get(0).getPlayer(); }

    static String playing(Activity activity) {
        Player player = player(activity);
        // Returns an empty string rather than null when nothing is loaded, so endsWith checks
        // inside waitFor stay false until a stream is set.
        return player.getCurrentMediaItem() == null ? "" : player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** The player MainActivity asked for, started with the same intent. */
    static ActivityController<PlayerActivity> startPlayer(MainActivity main) {
        // Peeking leaves the request queued, so a test can later take it with
        // getNextStartedActivityForResult and hand the result back to MainActivity.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    @Test public void liveTvZapsThroughTheGroupByNumberAndBackAndReportsTheLastChannel() {
        MainActivity main = app.launch().get();
        app.signInXtream(main);
        click(main, "Live");
        click(main, "1  Alpen Nachrichten");
        ActivityController<PlayerActivity> controller = startPlayer(main);
        PlayerActivity tv = controller.get();
        waitFor(() -> playing(tv).endsWith("/live/demo/geheim/101.ts"));

        // Up zaps from 101.ts to 102.ts, and the overlay names the new channel with its number.
        press(tv, KeyEvent.KEYCODE_DPAD_UP);
        waitFor(() -> playing(tv).endsWith("/102.ts"));
        assertTrue(shows(tv, "2  Stadt TV"));
        press(tv, KeyEvent.KEYCODE_7);
        // A typed digit takes effect only after a pause; idling 2100 ms lets the entry commit, and
        // 7 lands on 105.ts.
        idle(2100);
        waitFor(() -> playing(tv).endsWith("/105.ts"));
        // LAST_CHANNEL returns to the channel played before, 102.ts.
        press(tv, KeyEvent.KEYCODE_LAST_CHANNEL);
        waitFor(() -> playing(tv).endsWith("/102.ts"));
        press(tv, KeyEvent.KEYCODE_9);
        idle(2100);
        // A number no channel carries shows a notice.
        assertTrue(shows(tv, "Kein Sender mit Nummer 9"));
        press(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitFor(() -> playing(tv).endsWith("/104.ts"));
        // Right switches to the next group, and the overlay shows the group name and its position,
        // 2 of 2.
        assertTrue(shows(tv, "Sport\n2 / 2"));
        long down = android.os.SystemClock.uptimeMillis();
        // These three raw events mimic holding OK: one down time, a repeat 600 ms later, then the
        // release. The hold opens the number pad dialog, where 3 is typed and confirmed.
        tv.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        tv.dispatchKeyEvent(new KeyEvent(down, down + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1));
        tv.dispatchKeyEvent(new KeyEvent(down, down + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        all(dialog().getWindow().getDecorView(), android.widget.EditText.class).get(0).setText("3");
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> playing(tv).endsWith("/103.ts"));
        press(tv, KeyEvent.KEYCODE_CHANNEL_DOWN);
        waitFor(() -> playing(tv).endsWith("/102.ts"));

        press(tv, KeyEvent.KEYCODE_BACK);
        assertTrue(tv.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tv).getResultCode());
        // Back finishes with RESULT_OK and the last channel's id, live:102.
        assertEquals("live:102", shadowOf(tv).getResultIntent().getStringExtra("entryId"));
        // The result is handed back by hand, paired with the request intent it answers, so that
        // Jetzt can list Stadt TV under Zuletzt gesehen.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(tv).getResultIntent());
        controller.pause().stop().destroy();
        click(main, "Jetzt");
        waitFor(() -> find(main, "Zuletzt gesehen") != null);
        assertTrue(shows(main, "Stadt TV"));
    }

    /** Filme › Nachtzug nach Chur › Abspielen (or Fortsetzen): the player MainActivity asks for. */
    static ActivityController<PlayerActivity> playMovie(MainActivity main) {
        click(main, "Filme");
        click(main, "Nachtzug nach Chur");
        waitFor(() -> shows(main, "Regie: Petra Frei"));
        // Fortsetzen appears once progress is saved, so the same helper serves a first play and a
        // resume.
        click(main, shows(main, "▶ Fortsetzen") ? "▶ Fortsetzen" : "▶ Abspielen");
        return startPlayer(main);
    }

    @Test public void aMovieSeeksSavesItsProgressAndResumesFromIt() {
        MainActivity main = app.launch().get();
        app.signInXtream(main);
        ActivityController<PlayerActivity> controller = playMovie(main);
        PlayerActivity movie = controller.get();
        waitFor(() -> player(movie).getDuration() > 0);
        assertTrue(playing(movie).endsWith("/movie/demo/geheim/201.mp4"));
        long before = player(movie).getCurrentPosition();
        // A single DPAD_RIGHT down seeks exactly 10,000 ms ahead, and the up event is sent
        // separately so the key does not stay held.
        movie.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(before + 10_000, player(movie).getCurrentPosition());
        movie.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        press(movie, KeyEvent.KEYCODE_BACK);
        assertTrue(movie.isFinishing());
        controller.pause().stop().destroy();

        // Taking the request also removes it from the queue; its key extra names the progress
        // entry.
        String key = shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("key");
        android.content.SharedPreferences progress = main.getSharedPreferences("progress", 0);
        long saved = progress.getLong(key, 0);
        assertTrue(saved >= before + 10_000);
        // The duration is stored under the key plus :duration, here 3,600,000 ms.
        assertEquals(3_600_000, progress.getLong(key + ":duration", 0));
        click(main, "‹ Zurück");
        PlayerActivity again = playMovie(main).get();
        // One idle step lets the player apply the saved start position before it is read.
        idle(1);
        assertTrue("resumes at " + saved, player(again).getCurrentPosition() >= saved);
    }

    @Test public void continueWatchingShowsWhatThePlayerSaved() {
        MainActivity main = app.launch().get();
        app.signInXtream(main);
        ActivityController<PlayerActivity> controller = playMovie(main);
        waitFor(() -> player(controller.get()).getDuration() > 0);
        press(controller.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
        waitFor(() -> player(controller.get()).getCurrentPosition() >= 10_000);
        // Destroying the player is enough to save progress; Jetzt then lists the movie under
        // Weiterschauen with a Fortsetzen button.
        controller.pause().stop().destroy();
        click(main, "‹ Zurück");
        click(main, "Jetzt");
        waitFor(() -> find(main, "Weiterschauen") != null);
        assertNotNull(find(main, "▶ Fortsetzen"));
        assertTrue(shows(main, "Nachtzug nach Chur"));
    }

    @Test public void aStreamThatFailsTriesItsVariantThenGivesUpWithANotice() {
        MainActivity main = app.launch().get();
        // Built by hand with the extras PlayerActivity reads, pointing at a channel id whose
        // stream fails to load.
        Intent intent = new Intent(main, PlayerActivity.class).putExtra("url", app.provider.base() + "/live/demo/geheim/999.ts")
                .putExtra("name", "Verschwunden").putExtra("live", true).putExtra("entryId", "live:999").putExtra("group", "Nachrichten");
        PlayerActivity tv = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        waitFor(() -> shows(tv, "Verschwunden ist gerade nicht verfügbar."));
        String diag = tv.getSharedPreferences("diag", 0).getString("entries", "");
        // (?s) lets . cross newlines. The log must show, in order, the 2004 error with the switch
        // to the 999.m3u8 variant, then the give-up.
        assertTrue(diag, diag.matches("(?s).*error 2004 UNAVAILABLE VARIANT .*999\\.m3u8.*GIVE_UP.*give-up.*"));
    }
}
