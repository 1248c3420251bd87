/*
 * A JUnit rule that starts a ProviderStub on a free loopback port before each test and closes it
 * after. Static helpers drive Robolectric the way a viewer would. waitFor advances the main looper
 * and sleeps so network threads can answer. find, shows and all search the view tree by text.
 * click, hold, choose and press act on views, dialogs and keys. The login helpers chain these
 * steps: openLogin, then login, then a wait for the catalog.
 */
package ch.dorvirex.tv.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import provider.ProviderStub;

/** The provider stand-in on a free loopback port, and the app driven as a viewer drives it. */
final class Harness extends ExternalResource {
    ProviderStub provider;

    /**
     * Port 0 lets the system pick a free port; base() then gives the address the app must use.
     */
    @Override protected void before() throws Exception { provider = new ProviderStub(0, Path.of("stubs/provider/catalog.txt")); }
    @Override protected void after() { provider.close(); }

    /** The scope of the stand-in's Xtream account, as the app keys its stored state. */
    String scope() { return new Source("xtream", provider.base(), "demo", "geheim").scope(); }

    /** MainActivity started from the manifest's launcher intent. */
    ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ch.dorvirex.tv.android");
        assertNotNull("no launcher activity", intent);
        // setup takes the activity through create, start and resume; the wait then lets the first
        // screen appear.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> find(controller.get(), "Profil") != null || find(controller.get(), "Anmelden") != null);
        return controller;
    }

    /** Profil › Quellen › Anderen Zugang verwenden: the login form. */
    static void openLogin(Activity activity) {
        click(activity, "Profil");
        click(activity, "Quellen");
        choose("Anderen Zugang verwenden");
        waitFor(() -> find(activity, "Anmelden") != null);
    }

    /** Fills the login form of the chosen tab and presses Anmelden. */
    static void login(Activity activity, boolean xtream, String address, String user, String password) {
        click(activity, xtream ? "Xtream" : "M3U-Playlist");
        // Fields are taken in view-tree order: address, then user, then password on the Xtream
        // tab.
        List<EditText> fields = all(activity.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(address);
        if (xtream) { fields.get(1).setText(user); fields.get(2).setText(password); }
        click(activity, "Anmelden");
    }

    /** Signs in to the stand-in's Xtream account and waits for its catalog. */
    void signInXtream(Activity activity) {
        openLogin(activity);
        login(activity, true, provider.base(), "demo", "geheim");
        waitFor(() -> find(activity, "Neue Serien") != null);
    }

    /**
     * The loop makes up to 400 rounds. Each round advances the looper by 50 ms and sleeps 25 ms of
     * real time so background threads can reach the provider. That is up to about 20 s of looper
     * time before the test fails.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("condition not reached");
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static TextView find(Activity activity, String text) { return find(activity.getWindow().getDecorView(), text); }

    /**
     * Only shown views with exactly this text match; the first one in tree order is returned.
     */
    static TextView find(View root, String text) {
        for (TextView view : all(root, TextView.class))
            if (view.isShown() && view.getText().toString().equals(text)) return view;
        return null;
    }

    /**
     * Unlike find, a part of the text is enough, so multi-line texts can be checked.
     */
    static boolean shows(Activity activity, String part) {
        for (TextView view : all(activity.getWindow().getDecorView(), TextView.class))
            if (view.isShown() && view.getText().toString().contains(part)) return true;
        return false;
    }

    /**
     * The search is depth first with the root first, so results follow the order of the view tree.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** Clicks the view showing this text, or the clickable parent it sits in. */
    static void click(Activity activity, String text) {
        waitFor(() -> find(activity, text) != null);
        View view = find(activity, text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle(50);
    }

    /** Holds OK on the entry showing this text and picks an item of its menu. */
    static void hold(Activity activity, String text, String item) {
        // Unlike click, hold does not wait, so the text must already be shown.
        View view = find(activity, text);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        choose(item);
    }

    static AlertDialog dialog() {
        // Only the dialog opened most recently is seen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** Picks an item of the open list dialog by its label. */
    static void choose(String label) {
        AlertDialog dialog = dialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(label)) { shadowOf(list).performItemClick(i); idle(50); return; }
        fail("no item " + label);
    }

    static void press(Activity activity, int keyCode) {
        // A full press is both a down and an up event; RemoteInput sees each one through
        // dispatchKeyEvent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(10);
    }
}
