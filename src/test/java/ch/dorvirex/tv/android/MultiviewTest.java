/*
 * Drives multiview end to end. A long press on a channel starts it with the intent MainActivity
 * emits, and the test then adds, refocuses, replaces and removes tiles. It also checks that the
 * chosen layout survives a rebuilt activity. The add helper opens the channel picker and picks a
 * channel from the group the picker shows first, so the Sport channels need an extra group pick by
 * hand.
 */
package ch.dorvirex.tv.android;

import static ch.dorvirex.tv.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 15: Multiview, opened with "Im Multiview ansehen" on a channel. */
@RunWith(RobolectricTestRunner.class)
public class MultiviewTest {
    @Rule public final Harness app = new Harness();

    private static void add(MultiviewActivity multiview, String channel) {
        click(multiview, "+ Sender hinzufügen");
        click(multiview, channel);
    }

    @Test public void upToFourChannelsOneWithSoundInAKeptLayout() {
        MainActivity main = app.launch().get();
        app.signInXtream(main);
        hold(main, "1  Alpen Nachrichten", "Im Multiview ansehen");
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<MultiviewActivity> controller = Robolectric.buildActivity(MultiviewActivity.class, intent).setup();
        MultiviewActivity multiview = controller.get();
        // The starting channel is the one with sound, marked by the speaker prefix.
        waitFor(() -> find(multiview, "🔊  Alpen Nachrichten") != null);

        // A channel already on screen is listed with a check mark, and choosing it again only
        // raises a toast, so the count does not grow.
        add(multiview, "✓ Alpen Nachrichten");
        assertEquals("Dieser Sender läuft schon im Multiview.", ShadowToast.getTextOfLatestToast());
        add(multiview, "Stadt TV");
        add(multiview, "Wetter Kanal");
        click(multiview, "+ Sender hinzufügen");
        click(multiview, "Sport");
        click(multiview, "Sport Eins");
        // Four tiles is the cap: the counter reads 4 of 4 and the add button is disabled.
        assertEquals("4 von 4 Sendern", find(multiview, "4 von 4 Sendern").getText().toString());
        assertFalse("no fifth channel", find(multiview, "+ Sender hinzufügen").isEnabled());

        // The click goes to the label's parent, the tile itself, and clicking a tile moves the
        // sound to it.
        View tile = find(multiview, "Stadt TV");
        ((View) tile.getParent()).performClick();
        assertNotNull(find(multiview, "🔊  Stadt TV"));
        ((View) find(multiview, "Wetter Kanal").getParent()).performLongClick();
        choose("Anderen Sender wählen …");
        click(multiview, "Sport");
        click(multiview, "Arena Live");
        assertNotNull(find(multiview, "Arena Live"));
        assertNull(find(multiview, "Wetter Kanal"));
        ((View) find(multiview, "Sport Eins").getParent()).performLongClick();
        choose("Entfernen");
        assertNotNull(find(multiview, "3 von 4 Sendern"));

        click(multiview, "Anordnung: Raster ⌄");
        choose("Bühne");
        // The layout outlives the activity: a fresh instance built from the same intent opens in
        // Bühne.
        controller.pause().stop().destroy();
        MultiviewActivity again = Robolectric.buildActivity(MultiviewActivity.class, intent).setup().get();
        assertNotNull(find(again, "Anordnung: Bühne ⌄"));
    }
}
