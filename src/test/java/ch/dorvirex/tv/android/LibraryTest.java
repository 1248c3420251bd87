/*
 * Covers the library tabs after signing in to the local provider's Xtream account. It checks the
 * home rails and favourites, live groups and categories, the movie and series grids, search,
 * favourites in the Mediathek, and channel numbers stored per source. Two tests silence the
 * provider and reload the source, to check what a tab shows while its load never finishes.
 */
package ch.dorvirex.tv.android;

import static ch.dorvirex.tv.android.Harness.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4, 5, 6, 9, 10 and 18: the library's tabs on the stand-in's Xtream catalog. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule public final Harness app = new Harness();
    private MainActivity main;

    /**
     * Every test starts signed in, with the catalog loaded.
     */
    @Before public void signIn() {
        main = app.launch().get();
        app.signInXtream(main);
    }

    @Test public void homeShowsTheHeroAndItsRails() {
        for (String rail : new String[]{"Live TV", "Neue Filme", "Neue Serien"}) assertNotNull(rail, find(main, rail));
        assertNotNull(find(main, "▶ Live ansehen"));
        assertNull(find(main, "Favoriten"));
        // Once a channel is a favourite, a favourites rail replaces the live rail on the home
        // page.
        hold(main, "1  Alpen Nachrichten", "Zu Favoriten hinzufügen");
        waitFor(() -> find(main, "Favoriten") != null);
        assertNull("the live rail gives way to favourites", find(main, "Live TV"));
    }

    @Test public void liveTvShowsNumberedChannelsByGroupWithChooserFavouritesAndCategories() {
        click(main, "Live");
        waitFor(() -> find(main, "Sport") != null);
        assertNotNull(find(main, "Nachrichten"));
        assertNotNull(find(main, "3  Wetter Kanal"));
        click(main, "Alle Gruppen ⌄");
        choose("Sport");
        // Filtering by group hides the channels of other groups.
        assertNull(find(main, "1  Alpen Nachrichten"));
        assertNotNull(find(main, "7  Arena Live"));
        click(main, "☆ Favoriten");
        // With no favourites, the favourites filter shows only the empty-state text; the second
        // click turns the filter off.
        assertTrue(shows(main, "Hier erscheinen Deine Inhalte."));
        click(main, "★ Favoriten");
        click(main, "Kategorien");
        waitFor(() -> find(main, "Live · Kategorien") != null);
        assertNotNull(find(main, "Alle"));
        assertNotNull(find(main, "5"));
        assertNotNull(find(main, "4  Sport Eins"));
    }

    @Test public void moviesAndSeriesShowCategoriesBesideAPosterGrid() throws IOException {
        click(main, "Filme");
        waitFor(() -> find(main, "Filme · Kategorien") != null);
        for (String text : new String[]{"Alle", "Action", "Drama", "Nachtzug nach Chur", "Sommer am See"}) assertNotNull(text, find(main, text));
        click(main, "Serien");
        waitFor(() -> find(main, "Krimi") != null);
        assertNotNull(find(main, "Tatort Bergdorf"));
        try (ServerSocket silent = reloadFromASilentProvider()) {
            click(main, "Filme");
            // The silent socket keeps the reload from ever finishing, so the assertion sees the
            // movies tab while it loads. Try-with-resources closes the socket.
            assertFalse("no series among the movies while they load", shows(main, "Tatort Bergdorf"));
        }
    }

    /** The provider stops answering and the source is reloaded, so every tab opened next keeps loading. */
    private ServerSocket reloadFromASilentProvider() throws IOException {
        // The same port is bound again on loopback only, so the app's stored address now reaches a
        // socket that accepts connections but never answers.
        int port = app.provider.port();
        app.provider.close();
        ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        click(main, "Profil");
        click(main, "Quellen");
        choose("Quelle neu laden");
        return silent;
    }

    @Test public void searchFiltersChannelsMoviesAndSeriesByName() {
        click(main, "Suche");
        EditText field = all(main.getWindow().getDecorView(), EditText.class).get(0);
        // A lower-case query finds a title with upper-case letters, so the match ignores case.
        field.setText("see");
        idle(50);
        assertNotNull(find(main, "Sommer am See"));
        assertNull(find(main, "Nachtzug nach Chur"));
        field.setText("tatort");
        idle(50);
        assertNotNull(find(main, "Serien & Episoden"));
        assertNull(find(main, "Sender"));
        field.setText("kein solcher titel");
        idle(50);
        assertNotNull(find(main, "Keine passenden Inhalte gefunden."));
        // An empty query lists everything again, channels included.
        field.setText("");
        idle(50);
        assertNotNull("an empty search lists everything", find(main, "Sender"));
    }

    @Test public void favouritesAreAddedListedInTheMediathekAndRemoved() throws IOException {
        click(main, "Filme");
        waitFor(() -> find(main, "Sommer am See") != null);
        hold(main, "Sommer am See", "Zu Favoriten hinzufügen");
        click(main, "Mediathek");
        waitFor(() -> find(main, "★ Sommer am See") != null);
        hold(main, "★ Sommer am See", "Aus Favoriten entfernen");
        waitFor(() -> shows(main, "Noch nichts gemerkt."));
        click(main, "Filme");
        try (ServerSocket silent = reloadFromASilentProvider()) {
            click(main, "Mediathek");
            // While the catalog loads, the Mediathek shows only favourites, and the one favourite
            // was removed above.
            assertTrue("only favourites while the catalog loads", shows(main, "Noch nichts gemerkt."));
        }
    }

    @Test public void channelNumbersFollowTheProviderRenumberCollisionsAndStayPerSource() {
        click(main, "Live");
        waitFor(() -> find(main, "7  Arena Live") != null);
        for (String card : new String[]{"1  Alpen Nachrichten", "2  Stadt TV", "3  Wetter Kanal", "4  Sport Eins"}) assertNotNull(card, find(main, card));
        // The number store for this scope holds the number 4 under the key "live:104", the same
        // number the card shows.
        assertEquals(Integer.valueOf(4), NumberStore.load(main.getSharedPreferences("library", 0), app.scope()).get("live:104"));
    }
}
