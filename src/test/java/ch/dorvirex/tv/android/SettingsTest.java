/*
 * Exercises Profil's menus, the encrypted catalog cache, provider health reporting and the back
 * key through full MainActivity launches against ProviderStub. After destroying one controller,
 * the tests launch again to see what persists: the start channel, the cached catalog and the
 * account state. writeCatalog builds a cache file directly so a stale copy can be planted. dot
 * finds status indicators by the prefix of their content description.
 */
package ch.dorvirex.tv.android;

import static ch.dorvirex.tv.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import provider.ProviderStub;

/** Jobs 17, 19, 20 and 21: Profil's settings, the catalog cache, provider health and the back key. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public final Harness app = new Harness();

    @Test public void sourcesPlaybackChannelNumbersAndAbout() {
        ActivityController<MainActivity> first = app.launch();
        MainActivity main = first.get();
        app.signInXtream(main);
        click(main, "Profil");
        click(main, "Quellen");
        choose("Quelle neu laden");
        // Reloading the source fetches again and returns to the Jetzt tab with an item count.
        waitFor(() -> shows(main, "8 Inhalte"));
        assertTrue(find(main, "Jetzt").isSelected());

        click(main, "Profil");
        click(main, "Quellen");
        choose("Anderen Zugang verwenden");
        // Cancelling the new-access form returns to the menu.
        click(main, "Abbrechen");
        waitFor(() -> find(main, "Quellen") != null);

        click(main, "Live");
        // Watching Stadt TV makes it the last-seen channel that the relaunch below starts.
        click(main, "2  Stadt TV");
        click(main, "Profil");
        click(main, "Wiedergabe");
        choose("Beim Start: Kanal 1");
        // The item shows the current setting, and choosing it toggles to starting with the
        // last-seen channel.
        assertEquals("Beim Start: zuletzt gesehener Kanal", ShadowToast.getTextOfLatestToast());
        click(main, "Wiedergabe");
        choose("Multiview öffnen");
        assertEquals(MultiviewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, "Kanalnummern");
        assertEquals("Kanalnummern", shadowOf(dialog()).getTitle().toString());
        click(main, "Über IP Television+");
        assertEquals("IP Television+ · Google TV · 1.1.0", shadowOf(dialog()).getTitle().toString());

        first.pause().stop().destroy();
        MainActivity again = app.launch().get();
        waitFor(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
        // With that setting, a fresh launch starts Stadt TV on its own.
        assertEquals("the last channel starts", "Stadt TV", shadowOf(again).getNextStartedActivityForResult().intent.getStringExtra("name"));
    }

    /** A catalog file as CatalogCache writes it, saved at {@code savedAt}. */
    private static void writeCatalog(File file, byte[] key, long savedAt, String entries) throws Exception {
        // Matches the cache layout: gzip of the JSON with v, t and entries, sealed with AES-GCM
        // and a 128-bit tag. The file holds the sealed length, then the 12-byte IV, then the
        // sealed bytes.
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(plain)) {
            gzip.write(("{\"v\":1,\"t\":" + savedAt + ",\"entries\":[" + entries + "]}").getBytes(StandardCharsets.UTF_8));
        }
        byte[] iv = new byte[12];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.toByteArray());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) { out.writeInt(sealed.length); out.write(iv); out.write(sealed); }
    }

    @Test public void theCatalogIsKeptEncryptedShownFirstRefreshedWhenStaleAndCleared() throws Exception {
        ActivityController<MainActivity> first = app.launch();
        MainActivity main = first.get();
        app.signInXtream(main);
        CatalogCache cache = new CatalogCache(main, new Vault(main)::cacheKey);
        // Waiting for the series catalog makes sure the sign-in has written cache files before
        // they are scanned.
        waitFor(() -> cache.load(app.scope(), "series") != null);
        File dir = new File(main.getCacheDir(), "catalog");
        // ISO-8859-1 maps every byte to one char, so a plaintext channel name would show up as a
        // substring.
        for (File file : dir.listFiles()) assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("Stadt TV"));

        first.pause().stop().destroy();
        // One minute past MAX_AGE_MS, so the planted file loads as stale.
        long stale = System.currentTimeMillis() - CatalogCache.MAX_AGE_MS - 60_000;
        // The file name is the hash of the scope plus |live, the same name CatalogCache loads
        // from.
        writeCatalog(new File(dir, Source.hash(app.scope() + "|live") + ".bin"), new Vault(main).cacheKey(), stale,
                "{\"id\":\"live:109\",\"name\":\"Alter Sender\",\"group\":\"Archiv\",\"url\":\"" + app.provider.base() + "/live/demo/geheim/109.ts\",\"kind\":\"live\",\"number\":1}");
        MainActivity again = app.launch().get();
        waitFor(() -> find(again, "Live TV") != null);
        // The planted one-entry list is shown first, and a refresh then replaces it with the five
        // live channels.
        assertTrue("the disk copy is shown first", shows(again, "Alter Sender"));
        waitFor(() -> !cache.load(app.scope(), "live").stale());
        assertEquals(5, cache.load(app.scope(), "live").entries.size());

        long saved = cache.load(app.scope(), "movie").savedAt;
        // A short sleep lets the clock advance, so the refreshed savedAt is strictly greater.
        Thread.sleep(5);
        click(again, "↻");
        waitFor(() -> cache.load(app.scope(), "movie") != null && cache.load(app.scope(), "movie").savedAt > saved);
        click(again, "Profil");
        click(again, "Quellen");
        choose("Gespeicherten Zugang entfernen");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> find(again, "Anmelden") != null);
        // Removing the saved access deletes every cache file.
        assertEquals(0, dir.listFiles().length);
    }

    @Test public void healthShowsTheExpiryAnExpiredAccountAndProviderErrors() throws Exception {
        ActivityController<MainActivity> first = app.launch();
        app.signInXtream(first.get());
        first.pause().stop().destroy();
        ActivityController<MainActivity> second = app.launch();
        // The expiry shown is 30 days ahead, in German dd.MM.yyyy form.
        String until = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        waitFor(() -> shows(second.get(), "Gültig bis " + until));
        assertNotNull(dot(second.get(), "Playlist aktiv"));
        second.pause().stop().destroy();

        // The new provider reuses the port, so the stored source address still reaches it.
        int port = app.provider.port();
        app.provider.close();
        Path expired = Files.createTempFile("catalog", ".txt");
        // Copies the provider catalog with the account line rewritten to -1, which the app reports
        // as an expired subscription.
        Files.write(expired, Files.readAllLines(Path.of("stubs/provider/catalog.txt")).stream()
                .map(line -> line.startsWith("account") ? "account | demo | geheim | -1" : line).collect(java.util.stream.Collectors.toList()));
        app.provider = new ProviderStub(port, expired);
        ActivityController<MainActivity> third = app.launch();
        waitFor(() -> dot(third.get(), "Playlist-Problem: Dein Abo ist abgelaufen.") != null);
        third.pause().stop().destroy();

        app.provider.close();
        MainActivity fourth = app.launch().get();
        // With the provider closed, any Playlist-Problem text matches, and the cached catalog
        // stays on screen.
        waitFor(() -> dot(fourth, "Playlist-Problem: ") != null);
        assertTrue("the cached catalog still shows", shows(fourth, "Stadt TV"));
    }

    /**
     * Returns the first view in the window whose content description starts with the given prefix,
     * or null if none does.
     */
    private static View dot(MainActivity main, String description) {
        for (View view : all(main.getWindow().getDecorView(), View.class))
            if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith(description)) return view;
        return null;
    }

    @Test public void backClosesTheDetailCancelsASwitchGoesHomeThenToTvThenAsksToExit() {
        MainActivity main = app.launch().get();
        app.signInXtream(main);
        click(main, "Filme");
        click(main, "Sommer am See");
        waitFor(() -> shows(main, "Regie: Marc Aebi"));
        // Back first closes an open detail and leaves the Filme tab selected.
        press(main, KeyEvent.KEYCODE_BACK);
        assertFalse(shows(main, "Regie: Marc Aebi"));
        assertTrue(find(main, "Filme").isSelected());

        click(main, "Profil");
        click(main, "Quellen");
        choose("Anderen Zugang verwenden");
        // Back cancels the source switch and returns to Profil, and the next Back goes to Jetzt.
        press(main, KeyEvent.KEYCODE_BACK);
        waitFor(() -> find(main, "Profil") != null);
        press(main, KeyEvent.KEYCODE_BACK);
        waitFor(() -> find(main, "Neue Serien") != null);
        assertTrue(find(main, "Jetzt").isSelected());

        while (shadowOf(main).getNextStartedActivityForResult() != null) continue;
        // With earlier player requests drained, Back on Jetzt starts the last channel; a second
        // Back starts nothing and asks to exit.
        press(main, KeyEvent.KEYCODE_BACK);
        assertEquals("Alpen Nachrichten", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("name"));
        press(main, KeyEvent.KEYCODE_BACK);
        assertNull("back from that channel does not start it again", shadowOf(main).getNextStartedActivityForResult());
        assertEquals("IP Television+ beenden?", shadowOf(dialog()).getMessage().toString());
        // Declining keeps the app running.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        click(main, "Profil");
        click(main, "Meine Listen");
        click(main, "Nachrichten");
        click(main, "Sport");
        click(main, "‹ Zurück");
        // After the clicks on Nachrichten and Sport in Meine Listen, Back from home starts no
        // channel and goes straight to the exit question.
        press(main, KeyEvent.KEYCODE_BACK);
        press(main, KeyEvent.KEYCODE_BACK);
        assertNull("no channel left to watch", shadowOf(main).getNextStartedActivityForResult());
        assertEquals("IP Television+ beenden?", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming exit finishes MainActivity after a short idle.
        idle(10);
        assertTrue(main.isFinishing());
    }
}
