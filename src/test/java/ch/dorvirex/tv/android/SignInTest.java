package ch.dorvirex.tv.android;

import static ch.dorvirex.tv.android.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 3: signing in with an Xtream account or an M3U playlist. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule public final Harness app = new Harness();

    @Test public void xtreamSignInChecksTheAccountLoadsTheCatalogAndStoresItEncrypted() throws Exception {
        MainActivity activity = app.launch().get();
        openLogin(activity);
        login(activity, true, "", "demo", "geheim");
        assertTrue(shows(activity, "Bitte HTTP-/HTTPS-Adresse und Zugang vollständig prüfen."));
        login(activity, true, "ftp://127.0.0.1/", "demo", "geheim");
        assertTrue(shows(activity, "Bitte HTTP-/HTTPS-Adresse und Zugang vollständig prüfen."));
        login(activity, true, app.provider.base(), "demo", "falsch");
        waitFor(() -> shows(activity, "Verbindung fehlgeschlagen."));

        login(activity, true, app.provider.base(), "demo", "geheim");
        waitFor(() -> find(activity, "Neue Serien") != null);
        assertTrue(shows(activity, "Alpen Nachrichten"));
        assertTrue(shows(activity, "Nachtzug nach Chur"));
        assertTrue(shows(activity, "Tatort Bergdorf"));
        for (File record : new File(activity.getNoBackupFilesDir(), "vault").listFiles())
            assertFalse(record.getName(), new String(Files.readAllBytes(record.toPath()), StandardCharsets.ISO_8859_1).contains("geheim"));
        assertEquals(app.provider.base(), new Vault(activity).load().address);
    }

    @Test public void m3uSignInParsesThePlaylistAndRefusesOneWithoutEntries() {
        MainActivity activity = app.launch().get();
        openLogin(activity);
        login(activity, false, app.provider.base() + "/player_api.php", "", "");
        waitFor(() -> shows(activity, "Verbindung fehlgeschlagen."));

        login(activity, false, app.provider.base() + "/playlist.m3u", "", "");
        waitFor(() -> find(activity, "Neue Filme") != null);
        click(activity, "Live");
        waitFor(() -> shows(activity, "Sport Eins"));
        click(activity, "Serien");
        waitFor(() -> shows(activity, "Tatort Bergdorf S01E02"));
    }
}
