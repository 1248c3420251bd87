/*
 * Runs the main screen of a TV player: it restores a saved source or shows a login form, loads
 * catalogue entries into memory and hands selected entries to the player and multiview activities.
 * Storage and network work runs on a two-thread pool, and results come back through runOnUiThread.
 * Each callback compares a captured generation number with the current one and drops its result
 * when they differ. The in-memory cache, the favorites, the hidden and renamed lists and the
 * history together decide what the library view shows, and the same data chooses the channel that
 * starts automatically when the screen opens.
 */
package ch.dorvirex.tv.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Two threads, so a catalogue load, a disk save queued by saveLater and a background refresh
     * can overlap. Tasks queued from inside a running task wait for a free thread.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    /**
     * Holds entries per section: "live", "movie" and "series" for the "xtream" mode, or one
     * "playlist" key for "m3u". Only the UI thread touches it; workers receive copies.
     */
    private final Map<String, List<Entry>> cache = new HashMap<>();
    private Vault vault;
    private CatalogCache diskCache;
    private Artwork artwork;
    private LibraryView library;
    private SharedPreferences state;
    private SharedPreferences progress;
    private Source source;
    private Source previousSource;
    private String kind = "home";
    private String loginMode = "xtream";
    private Set<String> favorites = new HashSet<>();
    private Lists lists;
    private List<Entry> current = new ArrayList<>();
    private List<Entry> history = new ArrayList<>();
    private boolean autoStarted;
    // Set once Back on Jetzt went to live TV, so that the next Back there asks to exit; choosing a
    // tab clears it.
    private boolean backedToTv;
    /**
     * Stamp for asynchronous work. Every step that makes pending results obsolete increments it,
     * and each callback returns early when its captured value no longer matches.
     */
    private int generation;

    /**
     * Shows a spinner first, then reads the stored source, any preset and the history on the
     * worker, because these reads may be slow. After that it builds the library or the login form
     * on the UI thread.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Turns off media3 logging for the whole process.
        Log.setLogLevel(Log.LOG_LEVEL_OFF);
        TvStyle.fullscreen(this);
        vault = new Vault(this);
        diskCache = new CatalogCache(this, vault::cacheKey);
        artwork = new Artwork();
        state = getSharedPreferences("library", MODE_PRIVATE);
        progress = getSharedPreferences("progress", MODE_PRIVATE);
        FrameLayout boot = new FrameLayout(this);
        boot.setBackgroundColor(TvStyle.BLACK);
        boot.addView(new ProgressBar(this), new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER));
        setContentView(boot);
        worker.execute(() -> {
            List<Entry> startHistory = new ArrayList<>();
            Source startSource = null;
            boolean storageError = false;
            try {
                startSource = vault.load();
                // Switch to the preset source when it applies and remember which one was applied.
                Source chosen = PresetSource.choose(
                        startSource,
                        BuildConfig.DEFAULT_PLAYLIST_URL,
                        state.getString("appliedPreset", ""));
                // Reference comparison: choose returns the same object when no preset applies, so
                // a save happens only for a real switch.
                if (chosen != startSource) {
                    vault.save(chosen);
                    // commit writes synchronously, which is acceptable here because this runs on
                    // the worker. The preset marker is stored before the source is used.
                    state.edit().putString("appliedPreset", chosen.scope()).commit();
                }
                startSource = chosen;
                if (startSource != null) startHistory = vault.history(startSource.scope());
            } catch (Exception ignored) { storageError = true; }
            final Source loaded = startSource;
            final boolean read = !storageError;
            final List<Entry> loadedHistory = startHistory;
            runOnUiThread(() -> {
                // The activity may have closed while the storage read ran.
                if (isDestroyed() || isFinishing()) return;
                // A null source with a successful read means no account is stored yet, so the form
                // opens without a message. A failed read shows the warning text instead.
                if (loaded == null) { login(read ? "" : "Gespeicherter Zugang nicht lesbar. Bitte erneut anmelden."); return; }
                source = loaded;
                history = loadedHistory;
                favorites();
                showLibrary();
                load();
            });
        });
    }

    private int dp(int value) { return TvStyle.dp(this, value); }
    /**
     * Builds one form input. Autofill is excluded and state saving is disabled, so a recreated
     * activity does not restore typed credentials.
     */
    private EditText field(LinearLayout parent, String hint, boolean secure) {
        EditText input = new EditText(this);
        input.setHint(hint); input.setTextColor(TvStyle.WHITE); input.setHintTextColor(TvStyle.SECONDARY);
        input.setTextSize(16); input.setSingleLine(true); input.setSelectAllOnFocus(true); input.setInputType(InputType.TYPE_CLASS_TEXT | (secure ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); input.setSaveEnabled(false);
        input.setId(View.generateViewId());
        input.setBackground(TvStyle.inputBackground(this));
        TvStyle.pad(this, input, 14, 10);
        // The height grows with the system font scale and never drops below 46dp. At a scale of
        // 1.0, 16*1.4+20 gives 42.4, which rounds to 42, so 46 is used. At 1.3 the result is 49dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(Math.max(46, Math.round(getResources().getConfiguration().fontScale * 16 * 1.4f + 20f))));
        params.bottomMargin = dp(10); parent.addView(input, params); return input;
    }

    /**
     * Rebuilds the whole form; switching between the two tabs calls it again. Incrementing
     * generation and clearing library stop pending loads, because load and its callbacks return
     * once library is null.
     */
    private void login(String error) {
        generation++; library = null;
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(TvStyle.BLACK); setContentView(root);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout frame = TvStyle.column(this); frame.setGravity(Gravity.CENTER); TvStyle.pad(this, frame, 32, 24);
        scroll.addView(frame, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout form = TvStyle.column(this);
        // The card width in dp is the screen width minus 64, capped at 560. A 960dp screen gives
        // 560, and a 480dp screen gives 416.
        int cardWidth = Math.min(560, Math.round(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density) - 64);
        frame.addView(form, new LinearLayout.LayoutParams(dp(cardWidth), WRAP_CONTENT));
        TextView brand = TvStyle.wordmark(this, 64);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); brandParams.gravity = Gravity.CENTER_HORIZONTAL; brandParams.bottomMargin = dp(20); form.addView(brand, brandParams);
        LinearLayout tabs = TvStyle.row(this); tabs.setBackground(TvStyle.shape(TvStyle.RAISED, TvStyle.DIVIDER, 24)); TvStyle.pad(this, tabs, 3, 3);
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)); tabsParams.bottomMargin = dp(14); form.addView(tabs, tabsParams);
        Button xtream = TvStyle.button(this, "Xtream", () -> { loginMode = "xtream"; login(""); });
        Button m3u = TvStyle.button(this, "M3U-Playlist", () -> { loginMode = "m3u"; login(""); });
        xtream.setSelected(loginMode.equals("xtream")); m3u.setSelected(loginMode.equals("m3u"));
        tabs.addView(xtream, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)); tabs.addView(m3u, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        TextView hint = TvStyle.text(this, loginMode.equals("xtream") ? "Mit Xtream-Zugangsdaten anmelden" : "Adresse Deiner M3U-Playlist", 15);
        hint.setGravity(Gravity.CENTER); hint.setTextColor(TvStyle.SECONDARY);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); hintParams.bottomMargin = dp(14); form.addView(hint, hintParams);
        EditText server = field(form, loginMode.equals("xtream") ? "Server (z. B. https://anbieter.example:8080)" : "Playlist-Adresse (https://…)", false); server.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText user = loginMode.equals("xtream") ? field(form, "Benutzername", false) : null;
        EditText password = loginMode.equals("xtream") ? field(form, "Passwort", true) : null;
        TextView warning = TvStyle.text(this, error, 14); warning.setTextColor(TvStyle.SECONDARY); warning.setGravity(Gravity.CENTER); warning.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE); form.addView(warning);
        // The real listener is attached on the next line because the lambda refers to connect,
        // which Java does not allow inside connect's own initializer.
        Button connect = TvStyle.button(this, "Anmelden", true, () -> {});
        connect.setOnClickListener(view -> {
            Source candidate;
            // The Source constructor rejects incomplete or malformed input by throwing; that keeps
            // the user on the form with a hint.
            try { candidate = new Source(loginMode, server.getText().toString(), user == null ? "" : user.getText().toString(), password == null ? "" : password.getText().toString()); }
            catch (Exception ignored) { warning.setText("Bitte HTTP-/HTTPS-Adresse und Zugang vollständig prüfen."); warning.setVisibility(View.VISIBLE); return; }
            // The button is disabled and generation is bumped, so an earlier attempt still in
            // flight can no longer switch the screen.
            connect.setEnabled(false); warning.setText("Quelle wird geprüft …"); warning.setVisibility(View.VISIBLE); int mine = ++generation;
            worker.execute(() -> {
                try {
                    // Verifies the account and fetches the live list before anything is stored.
                    // For "m3u", an empty playlist counts as a failed login.
                    Catalog catalog = new Catalog(candidate); catalog.authenticate();
                    List<Entry> livePreview = catalog.load("live");
                    NumberStore.apply(state, candidate.scope(), livePreview, true);
                    if (livePreview.isEmpty() && candidate.mode.equals("m3u")) throw new Exception();
                    // Keeps the fetched list on disk under the same key that load reads,
                    // "playlist" or "live", so the first load does not fetch it again.
                    saveLater(candidate.scope(), candidate.mode.equals("xtream") ? "live" : "playlist", livePreview);
                    List<Entry> initialHistory;
                    try { initialHistory = vault.history(candidate.scope()); } catch (Exception ignored) { initialHistory = new ArrayList<>(); }
                    final List<Entry> loadedHistory = initialHistory;
                    runOnUiThread(() -> {
                        if (mine != generation || isDestroyed() || isFinishing()) return;
                        // The source is stored only after the check succeeded and only if this
                        // attempt is still current. A storage error re-enables the button and
                        // leaves the form open.
                        try { vault.save(candidate); } catch (Exception exception) { connect.setEnabled(true); warning.setText("Der Zugang konnte nicht sicher gespeichert werden. Bitte erneut versuchen."); return; }
                        // Seeding the cache with the preview lets load show channels and
                        // auto-start at once. Because the cache is then not empty, load skips its
                        // first-load health probe.
                        source = candidate; previousSource = null; cache.clear(); cache.put(candidate.mode.equals("xtream") ? "live" : "playlist", livePreview); kind = "home"; history = loadedHistory; favorites(); showLibrary(); load();
                    });
                } catch (Exception ignored) {
                    runOnUiThread(() -> { if (mine != generation || isDestroyed()) return; connect.setEnabled(true); warning.setText("Verbindung fehlgeschlagen. Adresse, Zugang und Netzwerk prüfen."); connect.requestFocus(); });
                }
            });
        });
        LinearLayout.LayoutParams connectParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)); connectParams.topMargin = dp(6); form.addView(connect, connectParams);
        // A cancel button appears only while switching away from a working source; it restores
        // that source.
        if (previousSource != null) {
            Button cancel = TvStyle.button(this, "Abbrechen", () -> { generation++; source = previousSource; previousSource = null; showLibrary(); load(); });
            LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(42)); cancelParams.topMargin = dp(10); form.addView(cancel, cancelParams);
        }
        TextView privacy = TvStyle.text(this, "Nur Player · Keine Inhalte enthalten · Zugang lokal verschlüsselt", 12); privacy.setTextColor(TvStyle.SECONDARY); privacy.setGravity(Gravity.CENTER); privacy.setPadding(0, dp(16), 0, 0); form.addView(privacy);
        server.requestFocus();
    }

    /**
     * Reloads per-source favorites and lists. The stored set is copied into a new HashSet so it
     * can be changed.
     */
    private void favorites() {
        favorites = new HashSet<>(state.getStringSet("favorites:" + source.scope(), Collections.emptySet()));
        lists = new Lists(state, source.scope());
        if (library != null) library.setLists(lists);
    }
    /**
     * remove returns false when the id was absent, in which case it is added instead. A fresh copy
     * is written each time.
     */
    private void toggleFavorite(Entry entry) { if (!favorites.remove(entry.id)) favorites.add(entry.id); state.edit().putStringSet("favorites:" + source.scope(), new HashSet<>(favorites)).apply(); }
    /**
     * Key under which playback position is stored, passed to the player as "key". The duration
     * lives under the same key plus ":duration".
     */
    private String progressKey(Entry entry) { return Source.hash(source.scope() + "|" + entry.id); }
    private long position(Entry entry) { return progress.getLong(progressKey(entry), 0); }
    /**
     * A position of 30000 and a duration of 60000 give 0.5. The cap at 0.999 keeps a finished item
     * just short of full, and without a duration the result is 0.
     */
    private float fraction(Entry entry) { long duration = progress.getLong(progressKey(entry) + ":duration", 0); return duration > 0 ? Math.min(0.999f, (float) position(entry) / duration) : 0f; }

    /**
     * Creates a new view each time, so lists are reattached and the current section is activated
     * again.
     */
    private void showLibrary() {
        library = new LibraryView(this, artwork, new LibraryView.Actions() {
            // Choosing a tab clears the Back-to-TV flag and starts a load for the new section.
            public void navigate(String nextKind) { generation++; kind = nextKind; backedToTv = false; library.activate(kind); load(); }
            public void open(Entry entry) { MainActivity.this.open(entry); }
            public void play(Entry entry) { MainActivity.this.play(entry); }
            public void menu(Entry entry) { MainActivity.this.menu(entry); }
            public void search(String query) { if (library != null) library.filter(query); }
            public void action(String value) { MainActivity.this.action(value); }
        }, new LibraryView.Progress() {
            public float fraction(Entry entry) { return MainActivity.this.fraction(entry); }
            public long position(Entry entry) { return MainActivity.this.position(entry); }
        });
        if (lists != null) library.setLists(lists);
        setContentView(library); library.activate(kind); library.initialFocus();
    }

    /**
     * Fills the current section. Cached live data is shown at once, then a worker fills in missing
     * sections from disk or network and replaces the cache with the merged result. Stale disk hits
     * are refreshed afterwards.
     */
    private void load() {
        if (source == null || library == null) return;
        Source active = source;
        int mine = ++generation; String wanted = kind; library.setStatus("Inhalte werden geladen …");
        // Settings need no catalogue data, so the existing list is redrawn and nothing is fetched.
        if (kind.equals("settings")) { library.setStatus("IP Television+ · Deine Quellen bleiben auf diesem Gerät."); library.setData(current, favorites, history); return; }
        // Before the first auto-start, cached channels are drawn right away so playback can begin
        // without waiting for the worker.
        if (!autoStarted && (cache.containsKey("live") || cache.containsKey("playlist"))) {
            current = entriesFor(kind); library.setData(current, favorites, history); maybeAutoStart();
        }
        // A snapshot is taken so the worker never reads the map that the UI thread may change.
        Map<String, List<Entry>> known = new HashMap<>(cache);
        worker.execute(() -> {
            Map<String, List<Entry>> working = new HashMap<>(known); Set<String> stale = new HashSet<>(); boolean partial = false;
            try {
                Catalog catalog = new Catalog(active);
                // An "m3u" source has one playlist, fetched with source kind "live" and stored
                // under "playlist".
                if (active.mode.equals("m3u")) {
                    if (!working.containsKey("playlist")) {
                        working.put("playlist", obtain(active, "playlist", "live", catalog, stale));
                        startEarly(mine, "playlist", working.get("playlist"));
                    }
                } else {
                    // Home, search and favorites need all three sections, while another tab needs
                    // only its own. "movie" fetches just "movie", and "home" fetches all three.
                    // One failed section sets partial and the loop continues.
                    for (String sectionKind : wanted.equals("home") || wanted.equals("search") || wanted.equals("favorites") ? new String[]{"live", "movie", "series"} : new String[]{wanted})
                        if (!working.containsKey(sectionKind)) try {
                            working.put(sectionKind, obtain(active, sectionKind, sectionKind, catalog, stale));
                            if (sectionKind.equals("live")) startEarly(mine, sectionKind, working.get(sectionKind));
                        } catch (Exception ignored) { partial = true; }
                }
            } catch (Exception exception) { partial = true; }
            String diagnostic = null; long expires = 0;
            // Only a first load with nothing cached probes the provider. It yields a diagnostic or the
            // account's expiry for the health indicator; later refreshes keep the old indicator.
            if (known.isEmpty()) {
                try { expires = new Catalog(active).authenticate(); }
                catch (Exception exception) { diagnostic = exception.getMessage() == null ? "Anbieter nicht erreichbar." : exception.getMessage(); }
                if (diagnostic == null && partial) diagnostic = "Einige Inhalte konnten nicht geladen werden.";
            }
            final boolean failedWithoutContent = known.isEmpty(); final boolean incomplete = partial; final String finalDiagnostic = diagnostic; final long finalExpires = expires;
            runOnUiThread(() -> {
                if (mine != generation || isDestroyed() || isFinishing() || library == null) return;
                // A health of 1 means the probe succeeded, and -1 carries the diagnostic text.
                if (failedWithoutContent) library.setHealth(finalDiagnostic == null ? 1 : -1, finalDiagnostic, finalExpires);
                // The cache is replaced by the merged map, which keeps the sections known before
                // plus those just fetched.
                cache.clear(); cache.putAll(working); current = entriesFor(wanted); library.setData(current, favorites, history); maybeAutoStart();
                library.setStatus(incomplete ? "Einige Inhalte konnten nicht geladen werden. Unter Einstellungen erneut laden." : current.size() + " Inhalte · OK: öffnen · OK halten: Favoriten");
                // Sections served from stale disk data are fetched again after the screen is up.
                if (!stale.isEmpty()) refreshInBackground(active, stale);
            });
        });
    }
    /**
     * Lets the auto-start run as soon as the live list arrives, without waiting for movies and
     * series. The list is copied for the UI thread, and nothing happens once a start has occurred.
     */
    private void startEarly(int mine, String cacheKey, List<Entry> fetched) {
        if (autoStarted || fetched == null || fetched.isEmpty()) return;
        List<Entry> copy = new ArrayList<>(fetched);
        runOnUiThread(() -> {
            if (mine != generation || autoStarted || isDestroyed() || isFinishing() || library == null) return;
            cache.put(cacheKey, copy); current = entriesFor(kind); library.setData(current, favorites, history); maybeAutoStart();
        });
    }
    /**
     * Tries the disk cache first and returns its entries even when stale, marking the key in stale
     * for a later refresh. On a miss it fetches, and it saves the result only when it is
     * non-empty. Live lists also update the stored channel numbers.
     */
    private List<Entry> obtain(Source active, String cacheKey, String sourceKind, Catalog catalog, Set<String> stale) throws Exception {
        CatalogCache.Hit fresh = diskCache.load(active.scope(), cacheKey);
        if (fresh != null) {
            if (sourceKind.equals("live")) NumberStore.apply(state, active.scope(), fresh.entries, true);
            if (fresh.stale()) stale.add(cacheKey);
            return fresh.entries;
        }
        List<Entry> loaded = catalog.load(sourceKind);
        if (sourceKind.equals("live")) NumberStore.apply(state, active.scope(), loaded, true);
        if (!loaded.isEmpty()) saveLater(active.scope(), cacheKey, loaded);
        return loaded;
    }
    private void saveLater(String scope, String cacheKey, List<Entry> loaded) {
        // The list is copied before queueing, so later changes to the caller's list do not reach
        // the save.
        worker.execute(() -> diskCache.save(scope, cacheKey, new ArrayList<>(loaded)));
    }
    /**
     * Fetches each stale key again and writes it to disk. One failure abandons the whole batch and
     * nothing is merged. The merged entries reach the screen only on the next redraw that calls
     * entriesFor.
     */
    private void refreshInBackground(Source active, Set<String> stale) {
        Set<String> keys = new HashSet<>(stale);
        worker.execute(() -> {
            Map<String, List<Entry>> fresh = new HashMap<>();
            try {
                Catalog catalog = new Catalog(active);
                for (String cacheKey : keys) {
                    // The playlist key maps back to source kind "live", matching load.
                    String sourceKind = cacheKey.equals("playlist") ? "live" : cacheKey;
                    List<Entry> loaded = catalog.load(sourceKind);
                    if (sourceKind.equals("live")) NumberStore.apply(state, active.scope(), loaded, true);
                    if (!loaded.isEmpty()) {
                        diskCache.save(active.scope(), cacheKey, loaded);
                        fresh.put(cacheKey, loaded);
                    }
                }
            } catch (Exception ignored) { return; }
            runOnUiThread(() -> {
                // Identity check: a result for a source that has since been replaced is discarded.
                if (isDestroyed() || isFinishing() || source != active) return;
                cache.putAll(fresh);
            });
        });
    }
    /**
     * Order is live, then movie, then series for "xtream", or the single playlist for "m3u".
     */
    private List<Entry> allEntries() {
        List<Entry> result = new ArrayList<>();
        if (source.mode.equals("m3u")) result.addAll(cache.getOrDefault("playlist", Collections.emptyList()));
        else for (String category : new String[] {"live", "movie", "series"}) result.addAll(cache.getOrDefault(category, Collections.emptyList()));
        return result;
    }
    /**
     * Hidden entries are removed first. Home, search and settings keep everything, favorites keeps
     * ids in the set, and "series" also admits episodes. Any other section keeps entries whose
     * kind equals it, so "movie" keeps only movies.
     */
    private List<Entry> entriesFor(String section) {
        List<Entry> collected = lists == null ? allEntries() : lists.visible(allEntries());
        List<Entry> result = new ArrayList<>();
        for (Entry entry : collected) {
            if (section.equals("home") || section.equals("search") || section.equals("settings") || section.equals("favorites")
                    ? !section.equals("favorites") || favorites.contains(entry.id)
                    : (section.equals("series") ? entry.kind.equals("series") || entry.kind.equals("episode") : entry.kind.equals(section))) result.add(entry);
        }
        return result;
    }

    /**
     * Live entries play directly. Others open a detail view, and extra data is fetched only for
     * non-episode "xtream" entries; "m3u" and episodes get an empty JSON object.
     */
    private void open(Entry entry) {
        if (entry.kind.equals("live")) { play(entry); return; }
        library.showDetail(entry); int mine = ++generation;
        if (source.mode.equals("m3u") || entry.kind.equals("episode")) { library.detailInfo(entry, new JSONObject()); return; }
        Source active = source;
        worker.execute(() -> {
            try {
                // Episodes are derived from the detail response, so a series needs both steps in
                // this order.
                Catalog catalog = new Catalog(active); JSONObject info = catalog.detail(entry); List<Entry> episodes = entry.kind.equals("series") ? catalog.episodes(info) : Collections.emptyList();
                runOnUiThread(() -> { if (mine == generation && !isDestroyed() && library != null) { library.detailInfo(entry, info); if (entry.kind.equals("series")) library.episodes(entry, episodes); } });
            } catch (Exception exception) { runOnUiThread(() -> { if (mine == generation && !isDestroyed() && library != null) library.detailError(entry); }); }
        });
    }
    /**
     * For "xtream", rebuilds the stream address from the part of the id after the first colon and
     * the extension of the current URL path. An id "movie:42" with a path ending "42.mkv" yields
     * id "42" and extension "mkv". Any exception keeps the entry unchanged.
     */
    private Entry resolved(Entry entry) {
        if (!source.mode.equals("xtream") || entry.kind.equals("series")) return entry;
        try {
            String id = entry.id.substring(entry.id.indexOf(':') + 1);
            String path = URI.create(entry.url).getPath(); String extension = path.substring(path.lastIndexOf('.') + 1);
            return new Entry(entry.id, entry.name, entry.group, source.stream(entry.kind.equals("episode") ? "series" : entry.kind.equals("movie") ? "movie" : "live", id, extension), entry.kind, entry.image, entry.subtitle);
        } catch (Exception ignored) { return entry; }
    }
    private void play(Entry requested) {
        // Entries whose address is not web-based are ignored without a message. The history is
        // updated before the player starts.
        Entry entry = resolved(requested); if (!Source.isWeb(entry.url)) return; remember(entry);
        Intent intent = new Intent(this, PlayerActivity.class).putExtra("url", entry.url).putExtra("name", entry.name)
                .putExtra("live", entry.kind.equals("live")).putExtra("key", progressKey(entry))
                .putExtra("entryId", entry.id).putExtra("group", entry.group).putExtra("scope", source.scope());
        if (entry.kind.equals("live")) {
            // The channel queue is passed as an in-process token.
            intent.putExtra("queueToken", PlaybackQueue.register(
                    new PlaybackQueue(entriesFor("live"), entry, source.scope(), liveGroupOrder())));
        }
        // Request code 100 is matched in onActivityResult.
        startActivityForResult(intent, 100);
    }

    /**
     * Lists group names in the order they first appear in the visible live list, reordered by the
     * user's lists when they exist.
     */
    private List<String> liveGroupOrder() {
        Set<String> result = new LinkedHashSet<>();
        for (Entry entry : entriesFor("live")) result.add(entry.group);
        return lists == null ? new ArrayList<>(result) : lists.ordered("live", result);
    }

    /**
     * Starts at most once per activity instance, using the channel that tvEntry picks.
     */
    private void maybeAutoStart() {
        if (autoStarted || source == null || isFinishing() || isDestroyed()) return;
        Entry first = tvEntry(state.getBoolean("startLast", false));
        if (first != null) { autoStarted = true; play(first); }
    }
    /**
     * With preferLast, the newest history entry that is live and still visible wins. Otherwise the
     * lowest positive channel number wins, and numbers 0, 5 and 2 pick 2. Without any number, the
     * first visible channel is used.
     */
    private Entry tvEntry(boolean preferLast) {
        List<Entry> visible = entriesFor("live"); if (visible.isEmpty()) return null;
        if (preferLast) for (Entry recent : history) if (recent.kind.equals("live")) for (Entry entry : visible) if (entry.id.equals(recent.id)) return entry;
        Entry lowest = null; for (Entry entry : visible) if (entry.number > 0 && (lowest == null || entry.number < lowest.number)) lowest = entry;
        return lowest != null ? lowest : visible.get(0);
    }
    /**
     * Moves the entry to the front without duplicates and keeps at most 30. If the save fails, the
     * in-memory history stays updated and a toast reports it.
     */
    private void remember(Entry entry) {
        history.removeIf(previous -> previous.id.equals(entry.id)); history.add(0, entry);
        if (history.size() > 30) history = new ArrayList<>(history.subList(0, 30));
        try { vault.saveHistory(source.scope(), history); }
        catch (Exception exception) { Toast.makeText(this, "Verlauf konnte nicht sicher gespeichert werden.", Toast.LENGTH_SHORT).show(); }
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The hint appears after every return from the player, unless Back went to live TV, since
        // Back then asks to exit. The code below runs only for a successful result.
        if (request == 100 && source != null && !isFinishing() && !backedToTv) Toast.makeText(this, "Menü · Zurück: Fernsehen", Toast.LENGTH_SHORT).show();
        // The player returns the id of the channel last shown, which may differ from the one
        // launched, and that channel is recorded.
        if (request != 100 || result != RESULT_OK || data == null || source == null) return;
        String id = data.getStringExtra("entryId");
        for (Entry entry : entriesFor("live")) if (entry.id.equals(id)) { remember(entry); return; }
    }
    /**
     * Menu positions map to actions: 0 opens, 1 toggles favorite, 2 opens multiview and 3 hides.
     * Only live entries get positions 2 and 3.
     */
    private void menu(Entry entry) {
        boolean favorite = favorites.contains(entry.id);
        List<String> labels = new ArrayList<>(Arrays.asList(entry.kind.equals("series") ? "Episoden öffnen" : (entry.kind.equals("live") ? "Abspielen" : "Details öffnen"),
                favorite ? "Aus Favoriten entfernen" : "Zu Favoriten hinzufügen"));
        if (entry.kind.equals("live")) labels.addAll(Arrays.asList("Im Multiview ansehen", "Ausblenden"));
        new AlertDialog.Builder(this).setTitle(lists.name(entry)).setItems(labels.toArray(new String[0]), (dialog, choice) -> {
            if (choice == 0) open(entry); else if (choice == 1) { toggleFavorite(entry); current = entriesFor(kind); library.setData(current, favorites, history); }
            else if (choice == 2) multiview(entry);
            else { lists.setHidden(entry, true); current = entriesFor(kind); library.setData(current, favorites, history); Toast.makeText(this, "Ausgeblendet. Wieder einblenden unter Einstellungen › Meine Listen.", Toast.LENGTH_LONG).show(); }
        }).setNegativeButton("Schliessen", null).show();
    }

    /**
     * Collects every visible live channel with a resolved web address and hands the list over
     * through a static prepare call before starting. The seed id marks the first channel.
     */
    private void multiview(Entry seed) {
        if (source == null) return;
        List<Entry> playable = new ArrayList<>();
        for (Entry entry : entriesFor("live")) {
            Entry resolved = resolved(entry);
            if (Source.isWeb(resolved.url)) playable.add(resolved);
        }
        if (playable.isEmpty()) {
            Toast.makeText(this, "Noch keine Sender geladen.", Toast.LENGTH_SHORT).show();
            return;
        }
        MultiviewActivity.prepare(playable);
        Intent intent = new Intent(this, MultiviewActivity.class).putExtra("scope", source.scope());
        if (seed != null) intent.putExtra("entryId", seed.id);
        startActivity(intent);
    }
    /**
     * The editor reads all entries, including hidden ones, and each change redraws the current
     * section.
     */
    private void editLists(String view) {
        library.showPanel(new ListEditor(this, lists, view, new ListEditor.Host() {
            public List<Entry> all() { return allEntries(); }
            public Set<String> favorites() { return favorites; }
            public void toggleFavorite(Entry entry) { MainActivity.this.toggleFavorite(entry); }
            public void changed() { current = entriesFor(kind); library.setData(current, favorites, history); }
            public void close() { library.closeDetail(); }
        }));
    }
    /**
     * Dispatches action values from the library view and from sheet menus.
     */
    private void action(String value) {
        if (value.equals("back")) { onBackPressed(); return; }
        if (value.equals("lists")) { editLists(kind.equals("live") ? "channels" : "categories"); return; }
        if (value.equals("lists:home")) { editLists("home"); return; }
        if (value.equals("sources")) { sheet("Quellen", new String[]{"Quelle neu laden", "Anderen Zugang verwenden", "Gespeicherten Zugang entfernen"}, new String[]{"reload", "source", "forget"}); return; }
        if (value.equals("playback")) { sheet("Wiedergabe", new String[]{state.getBoolean("startLast", false) ? "Beim Start: zuletzt gesehener Kanal" : "Beim Start: Kanal 1", "Multiview öffnen"}, new String[]{"startmode", "multiview"}); return; }
        if (value.equals("numbers")) { new AlertDialog.Builder(this).setTitle("Kanalnummern").setMessage("Jeder Sender hat eine feste Nummer. Im Fernsehen gibst Du sie mit den Zifferntasten ein. OK halten öffnet den Nummernblock.").setPositiveButton("Schliessen", null).show(); return; }
        if (value.equals("multiview")) { multiview(null); return; }
        if (value.equals("startmode")) { boolean last = state.getBoolean("startLast", false); state.edit().putBoolean("startLast", !last).apply(); Toast.makeText(this, last ? "Beim Start: Kanal 1" : "Beim Start: zuletzt gesehener Kanal", Toast.LENGTH_SHORT).show(); return; }
        // Both caches are emptied, so everything is fetched again. Settings switch to home first
        // because load fetches nothing for settings.
        if (value.equals("reload")) { cache.clear(); diskCache.clear(); if (kind.equals("settings")) { kind = "home"; library.activate(kind); } load(); return; }
        // Keeping the old source enables the cancel button and the Back path that restores it.
        if (value.equals("source")) { previousSource = source; login(""); return; }
        if (value.equals("forget")) new AlertDialog.Builder(this).setMessage("Gespeicherten Zugang und Verlauf von diesem Fernseher entfernen?")
                .setPositiveButton("Entfernen", (d, w) -> { generation++; vault.forget(); diskCache.clear(); source = null; previousSource = null; cache.clear(); history.clear(); login(""); })
                .setNegativeButton("Abbrechen", null).show();
        if (value.equals("info")) { LinearLayout content = TvStyle.column(this); content.setPadding(dp(24), dp(8), dp(24), dp(8));
        TextView text = new TextView(this); text.setText("Design der Apple-Version mit Logo-Kacheln, grosser Startseite, Filmplakaten und Detailansichten; für Fernbedienung angepasst.\n\nXtream/M3U, Live TV, Filme, Serien/Episoden, Suche, Favoriten, Weiterschauen, Meine Listen (Ausblenden, Umbenennen, Reihenfolge, Aufbau der Startseite) und Multiview mit bis zu vier Sendern.\n\nNoch nicht enthalten: EPG, Catch-up, Kindersicherung, iCloud-Sync und VLC-Fallback. Codec-Unterstützung hängt vom Fernseher ab.\n\nKeine Inhalte, Werbung oder Analyse. Bilder und Streams kommen von Deiner Quelle. HTTPS nach Möglichkeit verwenden."); text.setTextColor(TvStyle.SECONDARY); text.setTextSize(15); content.addView(text);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); logoParams.topMargin = dp(18); content.addView(TvStyle.arjoLine(this), logoParams);
        ScrollView scroll = new ScrollView(this); scroll.addView(content); new AlertDialog.Builder(this).setTitle("IP Television+ · Google TV · 1.1.0").setView(scroll).setPositiveButton("Schliessen", null).show(); }
    }
    /**
     * Labels and values are parallel arrays, so the chosen index selects the action value.
     */
    private void sheet(String title, String[] labels, String[] values) { new AlertDialog.Builder(this).setTitle(title).setItems(labels, (dialog, choice) -> action(values[choice])).setNegativeButton("Schliessen", null).show(); }
    /**
     * Redraws after returning, for example from the player, so progress bars and history are
     * current.
     */
    @Override protected void onResume() { super.onResume(); if (library != null && source != null) library.setData(current, favorites, history); }
    /**
     * Back first closes a detail, then cancels a source switch, then returns home. From home it
     * goes to live TV once, and only the next Back there asks to exit.
     */
    @Override public void onBackPressed() {
        if (library != null && library.hasDetail()) { generation++; library.closeDetail(); return; }
        if (previousSource != null) { generation++; source = previousSource; previousSource = null; showLibrary(); load(); return; }
        if (library != null && !kind.equals("home")) { kind = "home"; library.activate(kind); load(); return; }
        // Plays the last-watched or first channel once and marks backedToTv. The next Back on home
        // skips this step and asks to exit.
        Entry live = source == null || backedToTv ? null : tvEntry(true); if (live != null) { autoStarted = true; backedToTv = true; play(live); return; }
        new AlertDialog.Builder(this).setMessage("IP Television+ beenden?").setPositiveButton("Beenden", (dialog, choice) -> finish()).setNegativeButton("Bleiben", null).show();
    }
    /**
     * Bumping generation makes pending callbacks return early, and shutdownNow interrupts running
     * work before the artwork is closed.
     */
    @Override protected void onDestroy() { generation++; worker.shutdownNow(); if (artwork != null) artwork.close(); super.onDestroy(); }
}
