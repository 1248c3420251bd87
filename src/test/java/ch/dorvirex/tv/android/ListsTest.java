/*
 * Exercises the list editing under Profil and the OK-hold menus after signing in to the local
 * provider. Categories are renamed, moved, hidden and reset, and channels are hidden, renamed and
 * favoured. The home rows and tile size are changed under Darstellung and then reset. Row order is
 * compared through screen positions, and the stored settings are read back through Lists with the
 * scope from Harness.
 */
package ch.dorvirex.tv.android;

import static ch.dorvirex.tv.android.Harness.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: Meine Listen and Darstellung, and "Ausblenden" in the OK-hold menu. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    @Rule public final Harness app = new Harness();
    private MainActivity main;

    @Before public void signIn() {
        main = app.launch().get();
        app.signInXtream(main);
    }

    /**
     * Renaming goes through the hold menu and the dialog's text field, and the dialog is confirmed
     * with its positive button.
     */
    private void rename(String text, String name) {
        hold(main, text, "Umbenennen …");
        AlertDialog dialog = dialog();
        all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    /** The y position of a shown text, to compare the order of rows. */
    private int top(String text) {
        int[] at = new int[2];
        find(main, text).getLocationOnScreen(at);
        return at[1];
    }

    @Test public void categoriesAreRenamedReorderedHiddenAndReset() {
        click(main, "Profil");
        click(main, "Meine Listen");
        waitFor(() -> find(main, "Bereich: Live ⌄") != null);
        rename("Nachrichten", "News");
        assertNotNull(find(main, "News"));
        // An empty name restores the provider's own name.
        rename("News", "");
        assertNotNull("an empty name restores the original", find(main, "Nachrichten"));
        // The reset entry appears only once the order differs from the provider's.
        assertNull(find(main, "Reihenfolge des Anbieters wiederherstellen"));
        hold(main, "Sport", "Nach oben");
        idle(50);
        assertTrue(top("Sport") < top("Nachrichten"));
        // The category is already at the top, so a second move up leaves the order as it is.
        hold(main, "Sport", "Nach oben");
        idle(50);
        assertTrue("a move past the end changes nothing", top("Sport") < top("Nachrichten"));
        click(main, "Reihenfolge des Anbieters wiederherstellen");
        assertTrue(top("Nachrichten") < top("Sport"));
        // Clicking a category in the editor toggles it, and the summary line counts what stays
        // visible.
        click(main, "Sport");
        assertNotNull(find(main, "1 von 2 sichtbar · OK: ein-/ausblenden · OK halten: umbenennen, verschieben"));
        click(main, "‹ Zurück");
        click(main, "Live");
        waitFor(() -> find(main, "1  Alpen Nachrichten") != null);
        // A hidden category's channels disappear from the live tab.
        assertNull(find(main, "4  Sport Eins"));
    }

    @Test public void channelsAreHiddenRenamedAndFavoured() {
        click(main, "Live");
        waitFor(() -> find(main, "3  Wetter Kanal") != null);
        hold(main, "3  Wetter Kanal", "Ausblenden");
        assertNull(find(main, "3  Wetter Kanal"));
        click(main, "Listen bearbeiten");
        waitFor(() -> find(main, "Liste: Nachrichten ⌄") != null);
        assertNotNull(find(main, "2 von 3 sichtbar · OK: ein-/ausblenden · OK halten: Favorit, umbenennen"));
        // Clicking a hidden channel in the editor shows it again; the live tab below proves it is
        // back.
        click(main, "Wetter Kanal");
        rename("Stadt TV", "Lokal");
        hold(main, "Lokal", "Zu Favoriten hinzufügen");
        assertNotNull(find(main, "★ Lokal"));
        click(main, "‹ Zurück");
        waitFor(() -> find(main, "★ 2  Lokal") != null);
        assertNotNull(find(main, "3  Wetter Kanal"));
    }

    @Test public void jetztRowsAndTilesAreSetAndReset() {
        click(main, "Profil");
        click(main, "Darstellung");
        waitFor(() -> find(main, "Kachelgrösse") != null);
        click(main, "Kachelgrösse");
        assertNotNull(find(main, "Gross"));
        click(main, "Sendernamen unter den Kacheln");
        assertNotNull(find(main, "Aus"));
        // Clicking a row's label switches that row off on the home page.
        click(main, "Neue Filme");
        hold(main, "Neue Serien", "Nach oben");
        hold(main, "Neue Serien", "Nach oben");
        hold(main, "Titelbild", "Nach oben");
        click(main, "‹ Zurück");
        click(main, "Jetzt");
        waitFor(() -> find(main, "Neue Serien") != null);
        assertNull(find(main, "Neue Filme"));
        assertNull("names hidden under channel tiles", find(main, "1  Alpen Nachrichten"));
        assertTrue(top("Neue Serien") < top("Live TV"));
        Lists lists = new Lists(main.getSharedPreferences("library", 0), app.scope());
        // The large tile setting is read back through Lists as a width of 236.
        assertEquals(236, lists.tileWidth());
        assertEquals("hero", lists.homeOrder().get(0));

        click(main, "Profil");
        click(main, "Darstellung");
        click(main, "Standard-Aufbau wiederherstellen");
        click(main, "‹ Zurück");
        click(main, "Jetzt");
        waitFor(() -> find(main, "Neue Filme") != null);
        // After the reset, the live row is above the series row again.
        assertTrue(top("Live TV") < top("Neue Serien"));
    }
}
