package ch.dorvirex.tv.android;

import static ch.dorvirex.tv.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1, the start from the launcher, and the stored access (Vault) it comes back with. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public final Harness app = new Harness();

    @Test public void firstStartAppliesThePresetOnceAndShowsTheLibraryWithItsProfileTiles() throws Exception {
        ActivityController<MainActivity> first = app.launch();
        MainActivity activity = first.get();
        assertEquals(BuildConfig.DEFAULT_PLAYLIST_URL, new Vault(activity).load().address);
        click(activity, "Profil");
        for (String tile : new String[]{"Quellen", "Meine Listen", "Darstellung", "Wiedergabe", "Kanalnummern", "Über IP Television+"})
            assertNotNull(tile, find(activity, tile));
        int icons = 0;
        for (ImageView image : all(activity.getWindow().getDecorView(), ImageView.class))
            if (image.getDrawable() instanceof BitmapDrawable) icons++;
        assertEquals(6, icons);

        app.signInXtream(activity);
        first.pause().stop().destroy();
        app.launch();
        assertEquals("the preset is applied only once", app.provider.base(), new Vault(activity).load().address);
    }

    @Test public void aSavedSourceComesBackWithItsHistoryAndDiskCacheAndTheTvChannelStarts() {
        ActivityController<MainActivity> first = app.launch();
        app.signInXtream(first.get());
        click(first.get(), "Live");
        click(first.get(), "2  Stadt TV");
        assertEquals(PlayerActivity.class.getName(), shadowOf(first.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        first.pause().stop().destroy();
        app.provider.close();

        MainActivity activity = app.launch().get();
        waitFor(() -> find(activity, "Zuletzt gesehen") != null);
        assertTrue("channels from the disk cache", shows(activity, "Stadt TV"));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Alpen Nachrichten", started.getStringExtra("name"));
        assertTrue(started.getBooleanExtra("live", false));
    }

    @Test public void anUnreadableStoredAccessAsksForTheLoginAndForgetLeavesNoAccess() throws Exception {
        ActivityController<MainActivity> first = app.launch();
        app.signInXtream(first.get());
        first.pause().stop().destroy();
        try (RandomAccessFile record = new RandomAccessFile(new File(first.get().getNoBackupFilesDir(), "vault/source"), "rw")) {
            record.seek(20);
            record.write(record.read() ^ 1);
        }
        ActivityController<MainActivity> second = app.launch();
        MainActivity activity = second.get();
        assertTrue(shows(activity, "Gespeicherter Zugang nicht lesbar. Bitte erneut anmelden."));

        login(activity, true, app.provider.base(), "demo", "geheim");
        waitFor(() -> find(activity, "Neue Serien") != null);
        click(activity, "Profil");
        click(activity, "Quellen");
        choose("Gespeicherten Zugang entfernen");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> find(activity, "Anmelden") != null);
        second.pause().stop().destroy();
        assertNull(new Vault(activity).load());
        MainActivity third = app.launch().get();
        assertNotNull(find(third, "Anmelden"));
        assertFalse(shows(third, "nicht lesbar"));
    }
}
