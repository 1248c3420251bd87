/*
 * Drives the app under Robolectric against the local provider through Harness: sign in, open a
 * movie's detail and a series' seasons. It checks the shown text and the intent that would start
 * the player. Each test launches MainActivity, signs in through the login form, then clicks by
 * label and waits for the asynchronously loaded text.
 */
package ch.dorvirex.tv.android;

import static ch.dorvirex.tv.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 8: a movie's detail and a series with its seasons and episodes. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    @Rule public final Harness app = new Harness();

    @Test public void aMovieDetailShowsTheProviderInfoAndPlays() {
        MainActivity main = app.launch().get();
        app.signInXtream(main);
        click(main, "Filme");
        click(main, "Nachtzug nach Chur");
        // The detail loads asynchronously, so the test waits for it before checking the rest of
        // the text.
        waitFor(() -> shows(main, "Regie: Petra Frei"));
        assertTrue(shows(main, "Thriller\n\nEin Zug, eine Nacht, ein Verdacht.\n\nBesetzung: Anna Berg, Luca Moser"));
        click(main, "▶ Abspielen");
        // Nothing plays under Robolectric; the test reads the URL from the intent that
        // MainActivity started for a result.
        Intent player = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(app.provider.base() + "/movie/demo/geheim/201.mp4", player.getStringExtra("url"));
        // The default of true makes this check fail unless MainActivity set live to false.
        assertFalse(player.getBooleanExtra("live", true));
    }

    @Test public void aSeriesListsItsSeasonsAndAnEpisodePlays() {
        MainActivity main = app.launch().get();
        app.signInXtream(main);
        click(main, "Serien");
        click(main, "Tatort Bergdorf");
        // At first only the first season's episodes are shown; the third episode appears only
        // after the season is changed.
        waitFor(() -> find(main, "Staffel 1 ⌄") != null);
        assertNotNull(find(main, "Der Anfang"));
        assertNotNull(find(main, "Die Spur"));
        assertNull(find(main, "Neuer Winter"));
        click(main, "Staffel 1 ⌄");
        // The season label opens a list dialog, and choose picks the second season from it.
        choose("Staffel 2");
        click(main, "Neuer Winter");
        Intent player = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(app.provider.base() + "/series/demo/geheim/3003.mp4", player.getStringExtra("url"));
    }
}
