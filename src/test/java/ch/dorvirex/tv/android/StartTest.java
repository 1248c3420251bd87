package ch.dorvirex.tv.android;

import static ch.dorvirex.tv.android.Harness.*;
import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the start from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public final Harness app = new Harness();

    @Test public void firstStartAppliesThePresetAndShowsTheLibraryWithItsProfileTiles() {
        MainActivity activity = app.launch().get();
        assertNotNull(find(activity, "Jetzt"));
        click(activity, "Profil");
        for (String tile : new String[]{"Quellen", "Meine Listen", "Darstellung", "Wiedergabe", "Kanalnummern", "Über IP Television+"})
            assertNotNull(tile, find(activity, tile));
        int icons = 0;
        for (ImageView image : all(activity.getWindow().getDecorView(), ImageView.class))
            if (image.getDrawable() instanceof BitmapDrawable) icons++;
        assertEquals(6, icons);
    }
}
