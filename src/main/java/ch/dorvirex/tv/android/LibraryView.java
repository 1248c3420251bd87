/*
 * Builds the main browsing screen of a TV app as one vertical layout: a top bar with brand, tab
 * navigation and playlist health, a tools row with the page title and filter buttons, a hidden
 * search field, and a stage below them. The stage shows one of three things: a vertical list of
 * sections (hero, rails, notices, settings), a category split with a list beside a grid, or a
 * detail page or panel laid over both. The host pushes state in through setData, setLists,
 * setStatus, setHealth, activate and filter. render rebuilds the sections from the current tab,
 * mode, group, query and favourite filter, and applyStage then picks the visible stage child.
 * Clicks and key presses are passed out through the Actions callbacks, and Progress supplies the
 * resume data behind badges, labels and progress bars.
 */
package ch.dorvirex.tv.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A LinearLayout that owns all of its child views and keeps the browsing state (tab, mode, group,
 * query, detail) in fields. It is built for the main thread only: its Handler is bound to the main
 * looper.
 */
final class LibraryView extends LinearLayout {
    /**
     * Callbacks to the host. navigate gets a tab key. action gets command names such as "reload",
     * "lists", "multiview", "back" or a settings tile key. search gets the raw query on every
     * keystroke.
     */
    interface Actions { void navigate(String kind); void open(Entry entry); void play(Entry entry); void menu(Entry entry); void action(String name); void search(String query);}
    /**
     * position is read in milliseconds: a value above 1000 counts as started and switches labels
     * to resume wording. fraction is read as 0..1 and scaled onto a 0..1000 progress bar.
     */
    interface Progress {long position(Entry entry); float fraction(Entry entry);}
    /**
     * Tab buttons are kept in insertion order under their navigation key, so activate can mark the
     * active one and initialFocus can find it.
     */
    private final Artwork artwork; private final Actions actions; private final Progress progress; private final Map<String, Button> tabs = new LinkedHashMap<>();
    private final LinearLayout tools; private final TextView title; private final EditText search; private final RecyclerView content; private final TextView status;
    private final List<Section> sections = new ArrayList<>();
    /**
     * One pool shared by every horizontal rail, so card holders are reused across rails. View
     * types 0 (channel) and 1 (poster) match CardAdapter.getItemViewType, and each keeps up to 40
     * holders.
     */
    private final RecyclerView.RecycledViewPool cards = new RecyclerView.RecycledViewPool();
    /**
     * Private copies made by setData. history also decides the "ZULETZT GESEHEN" hero badge.
     */
    private List<Entry> entries = new ArrayList<>(), history = new ArrayList<>();
    private Set<String> favorites = new HashSet<>();
    /**
     * kind is the active tab key. selectedGroup "Alle" means no group filter. mode is "Sender" or
     * "Kategorien" and only changes live behaviour. favoriteOnly limits lists to favourite ids.
     */
    private String kind = "home", selectedGroup = "Alle", query = "", mode = "Sender"; private boolean favoriteOnly;
    /**
     * detail is the entry whose detail page is open. detailPlot and episodeHost are the parts of
     * that page that detailInfo and episodes fill in later. heroEntry is the entry currently shown
     * in the hero.
     */
    private Entry detail, heroEntry; private LinearLayout episodeHost; private TextView detailPlot;
    /**
     * Either the detail scroll page or a panel passed to showPanel. It is removed from the stage
     * by closeDetail.
     */
    private View detailView;
    private final Activity activity;
    /**
     * Overscan insets, scaled through TvStyle.px from 80 and 60. Most paddings use the larger of
     * these and a minimum.
     */
    private int ox, oy;
    /**
     * Episodes grouped by their group field, keyed in arrival order. selectedSeason is the key
     * being shown. expiryText is appended to statusText in the status line.
     */
    private final Map<String, List<Entry>> seasons = new LinkedHashMap<>(); private String selectedSeason = ""; private String statusText = "", expiryText = "";
    private View healthDot;
    /**
     * Index into heroItems. render clamps it, and the hero's next button advances it.
     */
    private int heroIndex;
    /**
     * True while category mode shows splitView instead of the section list. It is reset at the
     * start of each render.
     */
    private final FrameLayout stage; private boolean split;
    private final LinearLayout splitView;
    /**
     * Replaced by setLists. The first instance reads the private "library" preferences.
     */
    private Lists lists;
    private final CategoryAdapter catAdapter = new CategoryAdapter();
    private final CardAdapter gridAdapter = new CardAdapter(true);
    private final RecyclerView catList, gridView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pending debounced grid
     * refresh.
     */
    private final Runnable applyCategory = this::refreshGrid;
    /**
     * Adapter position of the grid card that last had focus. Focus returns here when the grid is
     * entered again or a detail closes.
     */
    private int lastGridPos;
    /**
     * The last grouped values passed to updateSplit. They feed the category list counts and the
     * grid contents.
     */
    private LinkedHashMap<String, List<Entry>> splitGroups = new LinkedHashMap<>();
    private List<Entry> splitAll = new ArrayList<>();
    /**
     * A fingerprint of the last split contents, used to skip rebuilding an unchanged split while
     * it holds focus.
     */
    private String splitSignature = "";
    /**
     * Candidates for the hero banner, rebuilt on every home render.
     */
    private List<Entry> heroItems = new ArrayList<>();

    LibraryView(Activity activity, Artwork artwork, Actions actions, Progress progress) {
        // Until the host calls setLists, group names, ordering and visibility come from this
        // default instance.
        super(activity); this.activity = activity; this.artwork = artwork; this.actions = actions; this.progress = progress; lists = new Lists(activity.getSharedPreferences("library", Activity.MODE_PRIVATE), "");
        // The limits are per view type, so 40 channel holders and 40 poster holders can wait for
        // reuse.
        cards.setMaxRecycledViews(0, 40); cards.setMaxRecycledViews(1, 40);
        // Clipping is off so focused cards can scale beyond their parents.
        setOrientation(VERTICAL); setBackgroundColor(TvStyle.BLACK); setClipChildren(false); ox = Math.round(TvStyle.px(activity, 80)); oy = Math.round(TvStyle.px(activity, 60));
        FrameLayout top = new FrameLayout(activity);
        // The bottom padding is fixed at 14dp; only the top and sides follow the overscan insets.
        top.setPadding(Math.max(ox, d(28)), Math.max(oy, d(14)), Math.max(ox, d(28)), d(14));
        LinearLayout brand = TvStyle.row(activity); brand.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(brand, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL)); brand.addView(TvStyle.wordmark(activity, 32), new LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        LinearLayout nav = TvStyle.row(activity); nav.setTag("main_navigation"); nav.setGravity(Gravity.CENTER); nav.setBackground(TvStyle.shape(0xE61A1B1D, TvStyle.DIVIDER, 40)); TvStyle.pad(activity, nav, 4, 4);
        String[] keys = {"home", "live", "movie", "series", "favorites", "search", "settings"}; String[] labels = {"Jetzt", "Live", "Filme", "Serien", "Mediathek", "Suche", "Profil"};
        // Each tab is created with the key as a local variable, so every lambda calls navigate
        // with its own key. The labels array must stay parallel to keys.
        for (int i = 0; i < keys.length; i++) { String key = keys[i]; Button b = TvStyle.button(activity, labels[i], () -> actions.navigate(key)); b.setTextSize(14); b.setPadding(d(13), 0, d(13), 0); nav.addView(b, new LayoutParams(WRAP_CONTENT, d(40))); tabs.put(key, b); }
        HorizontalScrollView navScroll = new HorizontalScrollView(activity); navScroll.setHorizontalScrollBarEnabled(false); navScroll.addView(nav, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        // The 125dp side margins keep the centred navigation clear of the brand on the left and
        // the status row on the right. The scroll view lets it scroll when it is wider.
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER); navParams.leftMargin = d(125); navParams.rightMargin = d(125); top.addView(navScroll, navParams);
        top.addView(playlistStatus(activity), new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL)); addView(top, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        tools = TvStyle.row(activity); tools.setGravity(Gravity.CENTER_VERTICAL);
        tools.setPadding(Math.max(ox, d(32)), d(6), Math.max(ox, d(32)), d(6));
        // The title has weight 1, so the tool buttons added by activate line up to its right.
        // activate assumes the title stays child 0.
        title = TvStyle.title(activity, "Jetzt", 28); tools.addView(title, new LayoutParams(0, d(44), 1));
        addView(tools, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        search = new EditText(activity); search.setHint("Sender, Filme und Serien suchen"); search.setSingleLine(); search.setTextSize(18); search.setTextColor(TvStyle.WHITE);
        search.setHintTextColor(TvStyle.SECONDARY);
        search.setBackground(TvStyle.inputBackground(activity)); TvStyle.pad(activity, search, 16, 12);
        // Saving is disabled so a restored instance state does not put old text back and fire the
        // watcher with a stale query.
        search.setId(View.generateViewId()); search.setSaveEnabled(false);
        // Each keystroke only stores the query and reports it to the host; the list is not
        // re-rendered here. filter is the path that applies a query and calls render.
        search.addTextChangedListener(new TextWatcher() { public void onTextChanged(CharSequence s, int a, int b, int c) { query = s.toString(); actions.search(query); } public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void afterTextChanged(Editable s) {} });
        // The field stays hidden until activate switches to the "search" tab.
        LayoutParams searchParams = new LayoutParams(MATCH_PARENT, d(52)); searchParams.setMargins(Math.max(ox, d(32)), d(8), Math.max(ox, d(32)), d(12)); addView(search, searchParams); search.setVisibility(GONE);
        // The stage takes all height left over by weight. Its children are stacked in order:
        // content, splitView, any detail or panel, and the status overlay. The status overlay is
        // added last so it draws on top.
        stage = new FrameLayout(activity); addView(stage, new LayoutParams(MATCH_PARENT, 0, 1));
        // The bottom padding equals the status overlay's height budget, so the last rail can
        // scroll out from under the fading status line.
        content = new RecyclerView(activity); content.setLayoutManager(new LinearLayoutManager(activity)); content.setItemAnimator(null); content.setClipToPadding(false); content.setClipChildren(false); content.setPadding(Math.max(0, ox - d(32)), d(2), 0, d(24) + oy + d(12)); content.setId(View.generateViewId());
        content.setAdapter(new SectionAdapter()); stage.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        status = TvStyle.text(activity, "", 12); status.setTextColor(TvStyle.SECONDARY); status.setPadding(Math.max(ox, d(32)), d(36), Math.max(ox, d(32)), oy);
        // Fades from transparent to near black, so status text stays readable over content
        // scrolled beneath it.
        status.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00090A0A, 0xE6090A0A, TvStyle.BLACK}));
        // These paddings are shared by catList and gridView, so both end above the status overlay
        // and line up with the side inset.
        int bottomUnderlay = d(24) + oy + d(12), sideUnderlay = Math.max(ox, d(32));
        splitView = TvStyle.row(activity); splitView.setVisibility(GONE);
        catList = new RecyclerView(activity); catList.setLayoutManager(new LinearLayoutManager(activity));
        catList.setItemAnimator(null); catList.setClipToPadding(false); catList.setClipChildren(false);
        catList.setPadding(sideUnderlay, d(8), d(8), bottomUnderlay);
        catList.setId(View.generateViewId()); catList.setAdapter(catAdapter);
        // The list width is 8dp + side inset + 400 units through TvStyle.px; the grid takes the
        // remaining width by weight.
        splitView.addView(catList, new LayoutParams(d(8) + sideUnderlay + Math.round(TvStyle.px(activity, 400)), MATCH_PARENT));
        // Starts with five columns; refreshGrid switches between four and five depending on the
        // tab.
        gridView = new RecyclerView(activity); gridView.setLayoutManager(new GridLayoutManager(activity, 5));
        gridView.setItemAnimator(null); gridView.setClipToPadding(false); gridView.setClipChildren(false);
        gridView.setPadding(d(16), d(8), sideUnderlay, bottomUnderlay); gridView.setId(View.generateViewId());
        gridView.setAdapter(gridAdapter); splitView.addView(gridView, new LayoutParams(0, MATCH_PARENT, 1));
        stage.addView(splitView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        stage.addView(status, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Builds the right-hand status row: the health dot, kept in healthDot for setHealth, and a
     * reload button that sends the action "reload".
     */
    private LinearLayout playlistStatus(Activity activity) {
        LinearLayout row = TvStyle.row(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        healthDot = new View(activity); healthDot.setBackground(dot(0)); healthDot.setContentDescription("Playlist wird geprüft");
        LayoutParams dotParams = new LayoutParams(d(12), d(12)); dotParams.setMargins(d(10), 0, d(10), 0); row.addView(healthDot, dotParams);
        Button reload = TvStyle.button(activity, "↻", () -> actions.action("reload")); reload.setContentDescription("Playlist aktualisieren");
        reload.setTextSize(14); reload.setPadding(d(13), 0, d(13), 0); row.addView(reload, new LayoutParams(WRAP_CONTENT, d(40))); return row;
    }

    /**
     * Maps a health state to a dot. Negative gives a hollow ring stroked in SIGNAL, at least 2px
     * wide. Positive gives a filled SIGNAL dot. Zero gives a filled BORDER dot while checking.
     */
    private GradientDrawable dot(int state) {
        GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); if (state < 0) {
            d.setColor(Color.TRANSPARENT); d.setStroke(Math.max(2, d(2)), TvStyle.SIGNAL); return d;
        }
        d.setColor(state > 0 ? TvStyle.SIGNAL : TvStyle.BORDER); return d;
    }

    /**
     * expires is in epoch seconds. Zero or less clears the expiry note, a moment already past
     * shows "Abo abgelaufen", and a later one shows a German-format day. The sign of state chooses
     * both the dot and the spoken description.
     */
    void setHealth(int state, String error, long expires) {
        healthDot.setBackground(dot(state));
        healthDot.setContentDescription(state > 0 ? "Playlist aktiv" : state < 0 ? "Playlist-Problem: " + error : "Playlist wird geprüft");
        // Seconds are multiplied by 1000 to give the milliseconds that Date and currentTimeMillis
        // use. The long literal keeps the product in long arithmetic.
        long expiresMs = expires * 1000L, timeLeft = expiresMs - System.currentTimeMillis();
        if (expires <= 0L) expiryText = "";
        else if (timeLeft <= 0L) expiryText = "Abo abgelaufen";
        else expiryText = "Gültig bis " + new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date(expiresMs));
        // Re-applies the last status text, so the new expiry note appears without the host
        // resending the status.
        setStatus(statusText);
    }
    /**
     * Extra size for an enlarged system font. With fontScale 1.3 and maximum 130 it gives
     * round(0.3 × 130) = 39. With a scale of 1 or less it gives 0.
     */
    private int fontExtra(int maximum) {
        float scale = getResources().getConfiguration().fontScale;
        return Math.max(0, Math.round((scale - 1f) * maximum));
    }

    private int d(int v) { return TvStyle.dp(activity, v); }
    /**
     * Title text for a tab key. Any key not listed, including "settings", gets "Einstellungen".
     */
    private static String label(String key) { switch (key) { case "home": return "Jetzt"; case "live": return "Live"; case "movie": return "Filme"; case "series": return "Serien"; case "favorites": return "Mediathek"; case "search": return "Suche"; default: return "Einstellungen"; } }

    /**
     * Switches the toolbar to a tab. If the tab changed, it clears detail, filters and hero index,
     * then marks the tab, sets the title, shows or hides tools and search, and rebuilds the tool
     * buttons. It does not render: filter buttons set their field and call activate(kind) with the
     * same kind, keeping the filters, and then call render.
     */
    void activate(String value) {
        if (hasDetail()) closeDetail();
        // keep is true when the same tab is activated again. This is how tool buttons refresh
        // their labels without resetting the filters they just changed.
        boolean keep = kind.equals(value); kind = value;
        if (!keep) { selectedGroup = "Alle"; favoriteOnly = false; query = ""; mode = "Sender"; search.setText(""); heroIndex = 0; }
        // Category mode always applies to movies and series, and to live only in "Kategorien"
        // mode. render uses the same rule.
        tabs.forEach((k, b) -> b.setSelected(k.equals(kind))); boolean hasCategoryMode = kind.equals("movie") || kind.equals("series") || (kind.equals("live") && mode.equals("Kategorien"));
        title.setText(hasCategoryMode ? label(kind) + " · Kategorien" : label(kind));
        tools.setVisibility(kind.equals("home") ? GONE : VISIBLE);
        search.setVisibility(kind.equals("search") ? VISIBLE : GONE);
        // The focused item is about to be destroyed; remember its label so focus can follow the
        // rebuild.
        View restore = tools.findFocus();
        String restoreLabel = restore instanceof TextView ? ((TextView) restore).getText().toString() : null;
        while (tools.getChildCount() > 1) tools.removeViewAt(1);
        // The Sender and Kategorien buttons set mode and rebuild. Only the button matching the
        // current mode is marked selected.
        if (kind.equals("live")) { Button sender = TvStyle.button(activity, "Sender", () -> {mode = "Sender"; activate(kind); render();}); sender.setSelected(mode.equals("Sender")); addTool(sender); Button categories = TvStyle.button(activity, "Kategorien", () -> {mode = "Kategorien"; activate(kind); render();}); categories.setSelected(mode.equals("Kategorien")); addTool(categories); addTool(TvStyle.button(activity, "▦ Multiview", () -> actions.action("multiview"))); }
        if (kind.equals("live") || kind.equals("movie") || kind.equals("series")) {
            // Only live gets a group chooser in the toolbar; movies and series choose groups in
            // the split list instead. The label shows the display name of the chosen group.
            if (kind.equals("live")) addTool(TvStyle.button(activity, selectedGroup.equals("Alle") ? "Alle Gruppen ⌄" : lists.groupName(areaOf(kind), selectedGroup) + " ⌄", this::chooseGroup));
            // The favourite toggle flips favoriteOnly. Its label changes between ☆ and ★, so after
            // a toggle focus usually falls back to the first tool.
            Button favorite = TvStyle.button(activity, favoriteOnly ? "★ Favoriten" : "☆ Favoriten", () -> { favoriteOnly = !favoriteOnly; activate(kind); render(); }); favorite.setSelected(favoriteOnly); addTool(favorite); addTool(TvStyle.button(activity, "Listen bearbeiten", () -> actions.action("lists")));
        }
        // Focus is matched by button text. If no rebuilt button has the old text, the first tool
        // gets focus, so focus never drops out of the toolbar.
        if (restoreLabel != null) {
            boolean restored = false;
            for (int i = 1; i < tools.getChildCount(); i++) { View child = tools.getChildAt(i); if (child instanceof TextView && restoreLabel.equals(((TextView) child).getText().toString())) { child.requestFocus(); restored = true; break; } }
            if (!restored && tools.getChildCount() > 1) tools.getChildAt(1).requestFocus();
        }
        // Only a real tab change resets the scroll position and the remembered grid card.
        if (!keep) { content.scrollToPosition(0); lastGridPos = 0; }
    }

    private void addTool(Button button) { LayoutParams params = new LayoutParams(WRAP_CONTENT, d(40)); params.leftMargin = d(8); tools.addView(button, params); }
    /**
     * Copies all three inputs, so later changes to the caller's collections do not show until the
     * next setData. Then it renders.
     */
    void setData(List<Entry> all, Set<String> favoriteIds, List<Entry> recent) { entries = new ArrayList<>(all); favorites = new HashSet<>(favoriteIds); history = new ArrayList<>(recent); render(); }
    /**
     * The raw value is kept in statusText, so setHealth can rebuild the line when the expiry note
     * changes.
     */
    void setStatus(String value) { statusText = value; status.setText(expiryText.isEmpty() ? value : value + " · " + expiryText); }
    /**
     * New list settings change names, order, visibility and tile sizes, so everything is rendered
     * again.
     */
    void setLists(Lists value) { lists = value; render(); }
    /**
     * Lists knows three areas. Movie and series keep their own; every other kind, including home,
     * search and favourites, maps to "live".
     */
    private String areaOf(String value) { return value.equals("movie") || value.equals("series") ? value : "live"; }

    /**
     * Buckets entries by group while keeping first-seen order, then rebuilds the map in the order
     * lists.ordered gives for the current tab's area. For example, groups B, A, B give {B: 2
     * entries, A: 1 entry} before reordering. Each list keeps the input order of its entries.
     */
    private LinkedHashMap<String, List<Entry>> grouped(List<Entry> values) {
        LinkedHashMap<String, List<Entry>> found = new LinkedHashMap<>(), ordered = new LinkedHashMap<>();
        for (Entry entry : values) found.computeIfAbsent(entry.group, ignored -> new ArrayList<>()).add(entry);
        for (String group : lists.ordered(areaOf(kind), found.keySet())) ordered.put(group, found.get(group)); return ordered;
    }

    /**
     * Requires kind to be one of the seven tab keys; otherwise there is no button to focus.
     */
    void initialFocus() { tabs.get(kind).requestFocus(); }
    void filter(String value) { query = value; render(); }
    /**
     * The dialog lists "Alle" first, then the groups of all entries in list order. The chosen
     * index maps back through values, so the stored group is the raw key, not the display label.
     * Choosing also forces mode to "Sender", so live shows group rails filtered to that group.
     */
    private void chooseGroup() { List<String> values = new ArrayList<>(); values.add("Alle"); values.addAll(grouped(entries).keySet()); String[] labels = new String[values.size()]; for (int i = 0; i < labels.length; i++) labels[i] = i == 0 ? "Alle" : lists.groupName(areaOf(kind), values.get(i)); new AlertDialog.Builder(activity).setTitle("Kategorie wählen").setItems(labels, (dialog, which) -> { selectedGroup = values.get(which); mode = "Sender"; activate(kind); render(); content.scrollToPosition(0); }).setNegativeButton("Abbrechen", null).show(); }
    /**
     * Exact match on entry.kind, except that "series" also accepts "episode". Search and
     * favourites use this to put episodes in the series rail.
     */
    private List<Entry> ofKind(List<Entry> source, String wanted) { List<Entry> output = new ArrayList<>(); for (Entry entry : source) if (wanted.equals("series") ? entry.kind.equals("series") || entry.kind.equals("episode") : entry.kind.equals(wanted)) output.add(entry); return output; }
    /**
     * Copies at most the first maximum entries; a shorter list is copied whole. For example, 25
     * live entries with a limit of 20 give the first 20.
     */
    private List<Entry> limit(List<Entry> source, int maximum) { return new ArrayList<>(source.subList(0, Math.min(maximum, source.size()))); }
    private List<Entry> favorites(List<Entry> source) { List<Entry> output = new ArrayList<>(); for (Entry entry : source) if (favorites.contains(entry.id)) output.add(entry); return output; }
    /**
     * Empty lists add no section, so no heading ever appears without cards.
     */
    private void rail(String name, List<Entry> list, boolean poster) { if (!list.isEmpty()) sections.add(new Section(name, list, poster)); }

    /**
     * Rebuilds sections from the current state. Home assembles hero and rails from history,
     * favourites and entries. Other tabs filter entries, then either switch to the split or build
     * rails. When nothing is produced, an empty notice is added. The section list is cleared
     * first, and split is set again only in category mode.
     */
    private void render() {
        sections.clear();
        split = false;
        if (kind.equals("settings")) { sections.add(Section.settings()); refresh(); return; }
        if (kind.equals("home")) {
            List<Entry> continueWatching = new ArrayList<>();
            // History entries become resume candidates when they are not live and Progress reports
            // more than 1000 ms watched.
            for (Entry entry : history) if (!entry.kind.equals("live") && progress.position(entry) > 1000) continueWatching.add(entry);
            List<Entry> lastLive = limit(ofKind(lists.visible(history), "live"), 1), favoriteItems = favorites(entries), continueWatchingVisible = lists.visible(continueWatching);
            // Hero candidates in priority order: up to three resumable titles, the last live
            // channel, then favourite live channels not already included. If there are none, it
            // falls back to the first four live entries, then the first four of any kind. For
            // example, two resumable titles, last channel X and favourites X and Y give [r1, r2,
            // X, Y].
            heroItems = new ArrayList<>(); heroItems.addAll(limit(continueWatchingVisible, 3)); heroItems.addAll(lastLive); for (Entry item : ofKind(favoriteItems, "live")) if (heroItems.stream().noneMatch(hero -> hero.id.equals(item.id))) heroItems.add(item); if (heroItems.isEmpty()) heroItems.addAll(limit(ofKind(entries, "live"), 4)); if (heroItems.isEmpty()) heroItems.addAll(limit(entries, 4));
            // Which home sections appear, and in what order, comes from lists.visibleSections.
            // Keys not handled below add nothing.
            for (String key : lists.visibleSections()) switch (key) {
                // The clamp covers a list that shrank since the last render. For example,
                // heroIndex 4 with three candidates becomes 2.
                case "hero": if (!heroItems.isEmpty()) {heroIndex = Math.min(heroIndex, heroItems.size() - 1); heroEntry = heroItems.get(heroIndex); sections.add(Section.hero(heroEntry));} break;
                case "continue": rail("Weiterschauen", continueWatchingVisible, false); break;
                case "last": rail("Zuletzt gesehen", lastLive, false); break;
                case "favorites": rail("Favoriten", favoriteItems, false); break;
                // The general live rail only appears when there are no favourites, since the
                // favourites rail already shows the user's channels.
                case "live": if (favoriteItems.isEmpty()) rail("Live TV", limit(ofKind(entries, "live"), 20), false); break;
                case "movies": rail("Neue Filme", limit(ofKind(entries, "movie"), 20), true); break;
                case "series": rail("Neue Serien", limit(ofKind(entries, "series"), 20), true); break;
            }
        } else {
            // The needle is lowercased with the root locale, and the display names are lowercased
            // the same way below, so matching is case-insensitive and does not depend on the
            // device locale.
            List<Entry> values = new ArrayList<>(); String needle = query.toLowerCase(Locale.ROOT); boolean categoryMode = kind.equals("movie") || kind.equals("series") || (kind.equals("live") && mode.equals("Kategorien"));
            // Matching is case-insensitive on the display name from Lists; an empty query matches
            // every entry. Entries of another kind, or outside the favourites in Mediathek, are left
            // out, since the previous tab's entries stay until the new tab has loaded.
            for (Entry entry : kind.equals("live") || kind.equals("movie") || kind.equals("series") ? ofKind(entries, kind) : entries) if (categoryMode || selectedGroup.equals("Alle") || entry.group.equals(selectedGroup)) if (!(favoriteOnly || kind.equals("favorites")) || favorites.contains(entry.id)) if (lists.name(entry).toLowerCase(Locale.ROOT).contains(needle)) values.add(entry);
            // Category mode shows a category list beside a grid instead of rails.
            if (categoryMode && !values.isEmpty()) {
                // Category mode with results bypasses rails and refresh: updateSplit notifies the
                // adapters and applies the stage itself. An empty result falls through to the
                // empty notice.
                split = true;
                updateSplit(grouped(values), values);
                return;
            }
            // Search and Mediathek split their results into three rails by kind; episodes join the
            // series rail through ofKind.
            if (kind.equals("search") || kind.equals("favorites")) {
                rail("Sender", ofKind(values, "live"), false);
                rail("Filme", ofKind(values, "movie"), true);
                rail("Serien & Episoden", ofKind(values, "series"), true);
            } else {
                // Outside category mode, each group gets one rail in list order. Live rails use
                // channel cards and the others use posters.
                if (!categoryMode) grouped(values).forEach((name, list) -> rail(name, list, !kind.equals("live")));
            }
        }
        // An empty Mediathek gets its own hint, added before the generic notice so that one is
        // skipped.
        if (sections.isEmpty() && kind.equals("favorites")) sections.add(Section.empty("Noch nichts gemerkt.", "Halte OK bei einem Sender, Film oder einer Serie gedrückt und wähle «Favorit». Er erscheint dann hier."));
        // Every other empty result gets a generic notice whose wording depends on search and home.
        // Its section always offers a reload button.
        if (sections.isEmpty()) sections.add(Section.empty(kind.equals("search") ? "Keine passenden Inhalte gefunden." : "Hier erscheinen Deine Inhalte.", kind.equals("home") ? "Füge Favoriten hinzu oder starte einen Sender, Film oder eine Serie." : "Wähle eine andere Kategorie oder lade die Quelle erneut."));
        refresh();
    }

    /**
     * The whole section list is rebound, since render replaces every section.
     */
    private void refresh() { content.getAdapter().notifyDataSetChanged(); applyStage(); }

    /**
     * Any detail page or panel hides both list views. Otherwise split decides between the section
     * list and the category split.
     */
    private void applyStage() {
        boolean view = hasDetail();
        content.setVisibility(view || split ? GONE : VISIBLE);
        splitView.setVisibility(view || !split ? GONE : VISIBLE);
    }

    /**
     * Installs new split data. It builds a signature from kind, mode, the favourites hash, the
     * total count and each group's display name and size. When that signature matches the last one
     * and the split holds focus, the list and grid are left untouched. Otherwise the category list
     * and grid are rebuilt.
     */
    private void updateSplit(LinkedHashMap<String, List<Entry>> groups, List<Entry> all) {
        // An unchanged split that holds focus is not rebuilt, so the rebuild cannot steal focus.
        StringBuilder key = new StringBuilder(kind + "|" + mode + "|" + favorites.hashCode() + "|" + all.size());
        // An example key is "live|Kategorien|h|120|Sport:40|News:80", where h is the favourites
        // hash. Any renamed group or changed count gives a different key.
        for (Map.Entry<String, List<Entry>> entry : groups.entrySet()) key.append('|').append(lists.groupName(areaOf(kind), entry.getKey())).append(':').append(entry.getValue().size());
        boolean keepFocus = key.toString().equals(splitSignature) && splitView.hasFocus();
        splitSignature = key.toString();
        splitGroups = groups; splitAll = all;
        // A selected group that vanished from the new data falls back to "Alle", so the grid never
        // looks up a missing key.
        if (!selectedGroup.equals("Alle") && !groups.containsKey(selectedGroup)) selectedGroup = "Alle";
        // The section list was cleared in render, so its adapter is notified even though it is
        // about to be hidden.
        content.getAdapter().notifyDataSetChanged(); applyStage();
        if (keepFocus) return;
        catAdapter.update(); refreshGrid();
    }

    /**
     * Shows the selected group in the grid and cancels any pending debounce, since the refresh
     * happens now. Live uses channel cards in four columns; movies and series use posters in five.
     */
    private void refreshGrid() {
        handler.removeCallbacks(applyCategory);
        List<Entry> values = selectedGroup.equals("Alle") ? splitAll : splitGroups.get(selectedGroup);
        // A missing group gives an empty grid rather than a null list.
        if (values == null) values = Collections.emptyList();
        // Live TV uses four columns of channel cards, movies and series five columns of posters.
        boolean tvCategories = kind.equals("live"); boolean poster = !tvCategories;
        ((GridLayoutManager) gridView.getLayoutManager()).setSpanCount(tvCategories ? 4 : 5);
        // update also records selectedGroup in lastGroup, which focusGrid compares against later.
        gridAdapter.update(values, poster);
        // Each new category starts at the top.
        gridView.scrollToPosition(0);
        lastGridPos = 0;
    }

    // Switching the category keeps focus in the list.
    private void selectCategory(String value) {
        // Refocusing the row of the group already shown does nothing, unless the grid is empty and
        // still needs filling.
        if (value.equals(selectedGroup) && gridAdapter.getItemCount() > 0) return;
        selectedGroup = value;
        // The row highlight changes at once; only the grid reload waits for the debounce.
        catAdapter.markSelected();
        // Debounced: moving down the category list fires a focus change for every row passed over.
        handler.removeCallbacks(applyCategory);
        // Each focus move restarts the 150 ms timer, so scrolling through ten rows quickly reloads
        // the grid once, for the row where focus stops.
        handler.postDelayed(applyCategory, 150);
    }

    /**
     * Returns true when focus moved or will move into the grid, and false when the grid is empty.
     * A key listener using it then leaves the key event unconsumed.
     */
    private boolean focusGrid() {
        // The highlighted category may differ from what the grid shows while the debounce is
        // still pending.
        boolean changed = selectedGroup != null && gridAdapter.lastGroup != null && !gridAdapter.lastGroup.equals(selectedGroup);
        if (changed) { refreshGrid(); }
        if (gridAdapter.getItemCount() == 0) return false;
        // After a fresh refresh the holders do not exist yet, so focusing waits for a post after
        // layout.
        if (changed) { gridView.post(this::focusGridNow); return true; }
        return focusGridNow();
    }

    /**
     * Focuses the remembered card, clamped into range. For example, lastGridPos 12 in a grid of 8
     * targets position 7. If that card is not laid out, it scrolls there and retries after a post.
     */
    private boolean focusGridNow() {
        int target = Math.max(0, Math.min(lastGridPos, gridAdapter.getItemCount() - 1));
        RecyclerView.ViewHolder holder = gridView.findViewHolderForAdapterPosition(target);
        if (holder != null) return holder.itemView.requestFocus();
        // scrollToPosition is asynchronous, so focus is requested once the holder exists.
        gridView.scrollToPosition(target);
        gridView.post(() -> { RecyclerView.ViewHolder h = gridView.findViewHolderForAdapterPosition(target); if (h != null) h.itemView.requestFocus(); });
        return true;
    }

    private boolean focusList() {
        // A selected group not in the list gives -1, which is clamped to row 0, "Alle".
        int target = Math.max(0, catAdapter.names.indexOf(selectedGroup));
        RecyclerView.ViewHolder holder = catList.findViewHolderForAdapterPosition(target);
        if (holder != null) return holder.itemView.requestFocus();
        catList.scrollToPosition(target);
        catList.post(() -> { RecyclerView.ViewHolder h = catList.findViewHolderForAdapterPosition(target); if (h != null) h.itemView.requestFocus(); });
        return true;
    }

    /**
     * Returns focus to the main content after a detail closes. In the split it prefers the last
     * grid card and falls back to the category list. The post lets applyStage's visibility change
     * lay out first.
     */
    private void focusMain() {
        if (!split) { content.requestFocus(); return; }
        gridView.post(() -> {
            // The state may change before the post runs; by then a new detail may be open or the
            // split gone.
            if (hasDetail() || !split) return;
            RecyclerView.ViewHolder holder = gridView.findViewHolderForAdapterPosition(lastGridPos);
            if (holder == null || !holder.itemView.requestFocus()) focusList();
        });
    }

    /**
     * Builds the hero banner: dimmed artwork under two gradients, a channel logo for live entries,
     * a badge, the title, a subtitle, primary and favourite buttons, and a next control when there
     * are several candidates. It is rebuilt on every bind, so it always reflects the current
     * favourites and progress.
     */
    private View hero(Entry entry) {
        FrameLayout hero = new FrameLayout(activity); hero.setBackgroundColor(TvStyle.RAISED);
        ImageView art = new ImageView(activity); artwork.load(art, entry.image, false); art.setScaleType(ImageView.ScaleType.CENTER_CROP); art.setAlpha(.6f); hero.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View left = new View(activity); left.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{TvStyle.BLACK, 0xE6090A0A, 0x40090A0A})); hero.addView(left, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View bottom = new View(activity); bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00090A0A, 0x60090A0A, TvStyle.BLACK})); hero.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (entry.kind.equals("live")) { ImageView logo = new ImageView(activity); artwork.load(logo, entry.image, true); FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(d(235), d(140), Gravity.RIGHT | Gravity.TOP); params.setMargins(0, d(30), d(50), 0); hero.addView(logo, params); }
        LinearLayout copy = TvStyle.column(activity); copy.setGravity(Gravity.BOTTOM);
        // The badge uses the first case that applies: resumable non-live title, then favourite,
        // then an entry found in history, then "LIVE TV".
        String badge = (!entry.kind.equals("live") && progress.position(entry) > 1000) ? "WEITERSCHAUEN" : favorites.contains(entry.id) ? "FAVORIT" : history.stream().anyMatch(item -> item.id.equals(entry.id)) ? "ZULETZT GESEHEN" : "LIVE TV";
        TextView label = TvStyle.text(activity, badge, 12); label.setLetterSpacing(.18f); label.setTextColor(TvStyle.SECONDARY); label.setTypeface(TvStyle.font(activity, R.font.geist_mono_regular)); copy.addView(label);
        TextView heroTitle = TvStyle.title(activity, lists.name(entry), 40); heroTitle.setMaxLines(2); heroTitle.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams heroTitleParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); heroTitleParams.topMargin = d(8); copy.addView(heroTitle, heroTitleParams);
        // With an empty subtitle the group name is shown instead; the same rule is used on the
        // detail page.
        TextView heroSubtitle = TvStyle.text(activity, entry.subtitle.isEmpty() ? entry.group : entry.subtitle, 16); heroSubtitle.setTextColor(TvStyle.SECONDARY); heroSubtitle.setMaxLines(1); heroSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams heroSubtitleParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); heroSubtitleParams.topMargin = d(8); copy.addView(heroSubtitle, heroSubtitleParams);
        LinearLayout buttons = TvStyle.row(activity); LayoutParams row = new LayoutParams(MATCH_PARENT, d(44)); row.topMargin = d(18); copy.addView(buttons, row);
        // Series open their detail page and everything else plays. The label also shows whether
        // play resumes, using the same 1000 ms rule.
        Button primary = TvStyle.button(activity, entry.kind.equals("live") ? "▶ Live ansehen" : entry.kind.equals("series") ? "Episoden öffnen" : progress.position(entry) > 1000 ? "▶ Fortsetzen" : "▶ Abspielen", true, () -> { if (entry.kind.equals("series")) actions.open(entry); else actions.play(entry); }); buttons.addView(primary, new LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        Button fav = TvStyle.button(activity, favorites.contains(entry.id) ? "★ Favorit" : "☆ Zu Favoriten", () -> actions.menu(entry)); fav.setContentDescription("Favorit verwalten: " + lists.name(entry)); LayoutParams favoriteParams = new LayoutParams(WRAP_CONTENT, MATCH_PARENT); favoriteParams.leftMargin = d(12); buttons.addView(fav, favoriteParams);
        // The right margin of 290dp keeps the text clear of the logo and the next control.
        FrameLayout.LayoutParams copyParams = new FrameLayout.LayoutParams(d(540), MATCH_PARENT, Gravity.LEFT | Gravity.BOTTOM); copyParams.setMargins(d(32), d(20), d(290), d(42)); hero.addView(copy, copyParams);
        if (heroItems.size() > 1) {
            // Wraps around: on the third of three candidates, next goes back to the first. The
            // full render rebuilds the hero with the new entry.
            Button next = TvStyle.button(activity, "›", () -> { heroIndex = (heroIndex + 1) % heroItems.size(); render(); }); next.setContentDescription("Nächstes Titelbild");
            FrameLayout.LayoutParams nextParams = new FrameLayout.LayoutParams(d(44), d(44), Gravity.RIGHT | Gravity.BOTTOM); nextParams.setMargins(0, 0, d(32), d(46)); hero.addView(next, nextParams);
            TextView count = TvStyle.text(activity, (heroIndex + 1) + " / " + heroItems.size(), 12); count.setTextColor(TvStyle.SECONDARY);
            FrameLayout.LayoutParams countParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM); countParams.bottomMargin = d(12); hero.addView(count, countParams);
        }
        return hero;
    }

    // Six first-level tiles in two rows of three.
    private View settingsPanel() {
        // Side padding is 16dp less than the usual inset, because each tile adds an 8dp margin on
        // both sides.
        LinearLayout page = TvStyle.column(activity); int sidePad = Math.max(ox, d(32));
        page.setPadding(sidePad - d(16), d(8), sidePad - d(16), d(24));
        // Each row holds an action key sent to actions.action on click, a title, a description and
        // an icon resource. The key "lists:home" shows that keys may carry a sub-target.
        Object[][] tiles = {
            new Object[]{"sources", "Quellen", "Zugang neu laden, wechseln oder entfernen", R.drawable.ic_tile_sources},
            new Object[]{"lists", "Meine Listen", "Kategorien, Sender und Startseite ordnen", R.drawable.ic_tile_lists},
            new Object[]{"lists:home", "Darstellung", "Kachelgrösse und Sendernamen", R.drawable.ic_tile_look},
            new Object[]{"playback", "Wiedergabe", "Start, Kanal und Multiview", R.drawable.ic_tile_play},
            new Object[]{"numbers", "Kanalnummern", "So wählst Du Sender per Zahl", R.drawable.ic_tile_numbers},
            new Object[]{"info", "Über IP Television+", "Version, Funktionen und Hinweise", R.drawable.ic_tile_info}
        };
        // Rows take three tiles each, so the tile count must be a multiple of three. The six tiles
        // give two rows.
        for (int start = 0; start < tiles.length; start += 3) {
            LinearLayout row = TvStyle.row(activity);
            for (int i = 0; i < 3; i++) {
                Object[] tile = tiles[start + i];
                // Tile height is scaled through TvStyle.px, like the icon sizes, rather than
                // through d.
                int height = Math.round(TvStyle.px(activity, 120));
                LayoutParams params = new LayoutParams(0, height, 1); params.setMargins(d(8), d(8), d(8), d(8));
                row.addView(settingsTile((String) tile[0], (String) tile[1], (String) tile[2], (Integer) tile[3]), params);
            }
            page.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        TextView facts = TvStyle.text(activity, "IP Television+ · Google TV · 1.1.0\nKeine Inhalte · Keine Werbung · Keine Analyse", 14); facts.setTextColor(TvStyle.SECONDARY);
        facts.setPadding(d(8), d(20), 0, d(12)); page.addView(facts);
        LayoutParams sign = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT); sign.leftMargin = d(8); page.addView(TvStyle.arjoLine(activity), sign); return page;
    }

    /**
     * Builds one clickable settings row: a round icon, a title and a two-line description, and a
     * chevron. Its spoken description joins the title and description.
     */
    private View settingsTile(String action, String titleText, String description, int icon) {
        LinearLayout tile = TvStyle.row(activity); tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setPadding(d(20), d(16), d(20), d(16));
        int iconSize = Math.round(TvStyle.px(activity, 64));
        ImageView image = new ImageView(activity); image.setImageResource(icon);
        int inset = Math.round(TvStyle.px(activity, 18)); image.setPadding(inset, inset, inset, inset);
        GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(TvStyle.RAISED);
        // The icon is decorative; the tile's content description already names the action.
        image.setBackground(circle); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tile.addView(image, new LayoutParams(iconSize, iconSize));

        LinearLayout copy = TvStyle.column(activity);
        LayoutParams copyParams = new LayoutParams(0, WRAP_CONTENT, 1); copyParams.leftMargin = d(16); copyParams.rightMargin = d(8);
        tile.addView(copy, copyParams);
        TextView heading = TvStyle.title(activity, titleText, 20); heading.setMaxLines(1); heading.setEllipsize(TextUtils.TruncateAt.END); copy.addView(heading);
        TextView detail = TvStyle.text(activity, description, 14); detail.setTextColor(TvStyle.SECONDARY); detail.setMaxLines(2); detail.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams detailParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); detailParams.topMargin = d(4); copy.addView(detail, detailParams);
        TextView chevron = TvStyle.text(activity, "›", 20); chevron.setTextColor(TvStyle.SECONDARY); tile.addView(chevron);

        TvStyle.cardFocus(tile, null, TvStyle.GRAPHITE);
        tile.setContentDescription(titleText + ", " + description); tile.setOnClickListener(view -> actions.action(action)); return tile;
    }

    /**
     * True for both a detail page and a plain panel, since both hide the list stage.
     */
    boolean hasDetail() { return detail != null || detailView != null; }

    // Shows a full-screen panel in place of the list; any previous detail or panel is closed first.
    void showPanel(View panel) { closeDetail(); detailView = panel; applyStage(); stage.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); }

    /**
     * Returns the open panel only when it is not a detail page; detail pages leave detailView set,
     * so that is checked through detail.
     */
    View panel() { return detail == null ? detailView : null; }

    /**
     * Clears all detail state, removes the view and restores the list stage and focus. Calling it
     * with nothing open is harmless; showPanel, showDetail and activate call it first.
     */
    void closeDetail() {
        detail = null; detailPlot = null; episodeHost = null; seasons.clear();
        if (detailView != null) stage.removeView(detailView);
        detailView = null;
        applyStage(); focusMain();
    }

    /**
     * Builds the detail page for an entry. detailPlot starts with a loading note, and episodeHost
     * starts empty. detailInfo, detailError and episodes fill them later, and each checks the
     * entry id, so responses for a detail that has since closed are ignored.
     */
    void showDetail(Entry entry) {
        closeDetail();
        detail = entry;
        // The list stage is hidden before the page is added, so the two never show together.
        applyStage();
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); LinearLayout page = TvStyle.column(activity);
        page.setPadding(Math.max(ox, d(32)), d(20), Math.max(ox, d(32)), d(20) + oy); scroll.addView(page); detailView = scroll;
        stage.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        Button back = TvStyle.button(activity, "‹ Zurück", () -> actions.action("back")); LayoutParams backParams = new LayoutParams(WRAP_CONTENT, d(40)); backParams.bottomMargin = d(20); page.addView(back, backParams);
        LinearLayout header = TvStyle.row(activity); page.addView(header); ImageView cover = new ImageView(activity); cover.setBackground(TvStyle.shapePx(TvStyle.GRAPHITE, 0, TvStyle.radiusPx(activity, TvStyle.R_CARD), 0)); cover.setClipToOutline(true); artwork.load(cover, entry.image, false);
        header.addView(cover, new LayoutParams(d(150), d(225)));
        LinearLayout copy = TvStyle.column(activity); LayoutParams copyParams = new LayoutParams(0, WRAP_CONTENT, 1); copyParams.leftMargin = d(28); header.addView(copy, copyParams);
        TextView heading = TvStyle.title(activity, entry.name, 30); heading.setMaxLines(3); copy.addView(heading);
        TextView subtitle = TvStyle.text(activity, entry.subtitle.isEmpty() ? entry.group : entry.subtitle, 16); subtitle.setTextColor(TvStyle.SECONDARY); subtitle.setPadding(0, d(12), 0, d(18)); copy.addView(subtitle);
        // Non-series entries focus the play button; series have none and focus the back button
        // instead.
        if (!entry.kind.equals("series")) { Button play = TvStyle.button(activity, progress.position(entry) > 1000 ? "▶ Fortsetzen" : "▶ Abspielen", true, () -> actions.play(entry)); copy.addView(play, new LayoutParams(WRAP_CONTENT, d(46))); play.requestFocus(); }
        else back.requestFocus();
        Button detailFavorite = TvStyle.button(activity, favorites.contains(entry.id) ? "★ Favorit verwalten" : "☆ Zu Favoriten", () -> actions.menu(entry));
        LayoutParams favoriteParams = new LayoutParams(WRAP_CONTENT, d(42)); favoriteParams.topMargin = d(12); copy.addView(detailFavorite, favoriteParams);
        // Episodes show their group as the plot line rather than the loading note.
        detailPlot = TvStyle.text(activity, entry.kind.equals("episode") ? entry.group : "Details werden geladen …", 16); detailPlot.setTextColor(TvStyle.SECONDARY); detailPlot.setPadding(0, d(16), 0, 0); copy.addView(detailPlot);
        page.addView(episodeHost = TvStyle.column(activity));
    }

    /**
     * Fills the plot text from a response's "info" object. genre, plot, cast and director are read
     * in that order, blank values and the literal text "null" are skipped, and paragraphs are
     * joined by blank lines. For example, a genre and a director give "<genre>\n\nRegie:
     * <director>".
     */
    void detailInfo(Entry entry, JSONObject response) {
        if (detail == null || !detail.id.equals(entry.id) || detailPlot == null) return;
        JSONObject info = response.optJSONObject("info"); if (info == null) { detailPlot.setText("Keine weiteren Angaben des Anbieters."); return; }
        List<String> lines = new ArrayList<>(); for (String key : new String[]{"genre", "plot", "cast", "director"}) { String value = info.optString(key); if (!value.isEmpty() && !value.equals("null")) lines.add((key.equals("cast") ? "Besetzung: " : key.equals("director") ? "Regie: " : "") + value); }
        detailPlot.setText(lines.isEmpty() ? "Keine weiteren Angaben des Anbieters." : String.join("\n\n", lines));
    }

    /**
     * Replaces the loading text with an error note, but only while the same entry's page is still
     * open.
     */
    void detailError(Entry entry) { if (detail != null && detail.id.equals(entry.id) && detailPlot != null) detailPlot.setText("Details konnten nicht geladen werden. Die Wiedergabe bleibt verfügbar."); }

    /**
     * Groups episodes into seasons by their group field in arrival order and shows the first one.
     * An empty list shows a notice and leaves seasons empty, so renderEpisodes is never reached
     * without a key.
     */
    void episodes(Entry entry, List<Entry> values) {
        if (detail == null || !detail.id.equals(entry.id) || episodeHost == null) return;
        seasons.clear(); for (Entry episode : values) seasons.computeIfAbsent(episode.group, ignored -> new ArrayList<>()).add(episode);
        if (values.isEmpty()) { episodeHost.addView(TvStyle.text(activity, "Keine Episoden verfügbar.", 18)); return; }
        selectedSeason = seasons.keySet().iterator().next(); renderEpisodes();
    }

    /**
     * Replaces the chooser and rows with the current season. The chooser dialog lists season keys
     * in arrival order and re-renders on a pick.
     */
    private void renderEpisodes() {
        episodeHost.removeAllViews();
        Button chooser = TvStyle.button(activity, selectedSeason + " ⌄", () -> { String[] names = seasons.keySet().toArray(new String[0]); new AlertDialog.Builder(activity).setTitle("Staffel wählen").setItems(names, (dialog, which) -> { selectedSeason = names[which]; renderEpisodes(); }).setNegativeButton("Abbrechen", null).show(); });
        LayoutParams chooserParams = new LayoutParams(WRAP_CONTENT, d(44)); chooserParams.setMargins(0, d(24), 0, d(14)); episodeHost.addView(chooser, chooserParams);
        // Numbering restarts at 1 for every season and follows the order the episodes arrived in.
        int number = 0; for (Entry episode : seasons.get(selectedSeason)) {
            LinearLayout row = TvStyle.row(activity); row.setGravity(Gravity.CENTER_VERTICAL); TvStyle.pad(activity, row, 16, 14);
            TextView order = TvStyle.text(activity, String.valueOf(++number), 20); order.setTextColor(TvStyle.SECONDARY); row.addView(order, new LayoutParams(d(44), WRAP_CONTENT));
            LinearLayout text = TvStyle.column(activity); text.addView(TvStyle.title(activity, episode.name, 17)); long resume = progress.position(episode);
            // Resume time is shown in whole minutes through integer division: 150000 ms becomes "2
            // Min.".
            TextView meta = TvStyle.text(activity, resume > 1000 ? "Fortsetzen ab " + (resume / 60000) + " Min." : episode.subtitle, 13); meta.setTextColor(TvStyle.SECONDARY); text.addView(meta); row.addView(text, new LayoutParams(0, WRAP_CONTENT, 1)); row.addView(TvStyle.text(activity, "▶", 20)); TvStyle.cardFocus(row, null);
            row.setContentDescription(episode.name); row.setOnClickListener(v -> actions.play(episode));
            row.setOnLongClickListener(v -> { actions.menu(episode); return true; });
            LayoutParams rowParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); rowParams.bottomMargin = d(10); episodeHost.addView(row, rowParams);
        }
    }

    // Rails get their own recycled holders; hero, notice and settings are rebuilt into a plain host.
    private final class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Each section is one row; its view type is the section's type constant.
         */
        @Override public int getItemCount() { return sections.size(); }
        @Override public int getItemViewType(int position) { return sections.get(position).type; }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Rails get a dedicated holder that keeps its inner RecyclerView. Every other type
            // shares a plain FrameLayout host that is cleared and refilled on each bind.
            if (type == Section.RAIL) return new RailHolder();
            FrameLayout host = new FrameLayout(activity);
            host.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            return new RecyclerView.ViewHolder(host) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Section section = sections.get(position);
            if (holder instanceof RailHolder) { ((RailHolder) holder).bind(section); return; }
            FrameLayout host = (FrameLayout) holder.itemView;
            host.removeAllViews();
            // The hero is 340dp tall plus up to 130dp extra when the system font is enlarged.
            if (section.type == Section.HERO) host.addView(hero(section.list.get(0)), new FrameLayout.LayoutParams(MATCH_PARENT, d(340 + fontExtra(130))));
            if (section.type == Section.EMPTY) {
                LinearLayout textBlock = TvStyle.column(activity); TvStyle.pad(activity, textBlock, 32, 46);
                textBlock.addView(TvStyle.title(activity, section.name, 24));
                TextView subtitle = TvStyle.text(activity, section.description, 17); subtitle.setTextColor(TvStyle.SECONDARY); subtitle.setPadding(0, d(12), 0, d(24)); textBlock.addView(subtitle);
                textBlock.addView(TvStyle.button(activity, "Quelle neu laden", () -> actions.action("reload")), new LayoutParams(WRAP_CONTENT, d(46)));
                host.addView(textBlock);
            }
            // The settings panel is built anew on each bind, like the hero.
            if (section.type == Section.SETTINGS) host.addView(settingsPanel());
        }
    }

    /**
     * One row of the section list. type is 0 (RAIL) unless a factory sets it. poster selects the
     * card style for rails.
     */
    private static final class Section {
        static final int RAIL = 0, HERO = 1, EMPTY = 3, SETTINGS = 4;

        int type; String name, description = ""; List<Entry> list; boolean poster;
        Section(String name, List<Entry> list, boolean poster) { this.name = name; this.list = list; this.poster = poster; }
        /**
         * The hero entry travels as a one-element list and is read back with list.get(0) when
         * bound.
         */
        static Section hero(Entry entry) { Section result = new Section("", Collections.singletonList(entry), false); result.type = HERO; return result; }
        static Section empty(String title, String body) { Section result = new Section(title, Collections.emptyList(), false); result.type = EMPTY; result.description = body; return result; }
        static Section settings() { Section result = new Section("Einstellungen", Collections.emptyList(), false); result.type = SETTINGS; return result; }
    }

    /**
     * A rail: a heading above a horizontal RecyclerView. Its card adapter draws holders from the
     * shared cards pool. bound remembers the name of the section last bound.
     */
    private final class RailHolder extends RecyclerView.ViewHolder {
        final TextView heading; final RecyclerView rail; final CardAdapter adapter = new CardAdapter(false);
        String bound;

        RailHolder() {
            super(TvStyle.column(activity)); ((LinearLayout) itemView).setClipChildren(false); heading = TvStyle.title(activity, "", 20);
            TvStyle.pad(activity, heading, 32, 4); ((LinearLayout) itemView).addView(heading); rail = new RecyclerView(activity);
            LinearLayoutManager layout = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
            // Five cards are prefetched, so a rail scrolled into view shows its first cards
            // without waiting.
            layout.setInitialPrefetchItemCount(5);
            rail.setLayoutManager(layout);
            rail.setItemAnimator(null); rail.setClipToPadding(false); rail.setClipChildren(false);
            // Nested scrolling is disabled, so horizontal rails do not interfere with scrolling
            // the outer vertical list.
            rail.setPadding(d(28), d(10), d(28), d(16)); rail.setNestedScrollingEnabled(false); rail.setHasFixedSize(true);
            rail.setRecycledViewPool(cards); rail.setAdapter(adapter); ((LinearLayout) itemView).addView(rail, new LayoutParams(MATCH_PARENT, d(180)));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        /**
         * On home, search and favourites, section names are fixed labels. On other tabs they are
         * group keys shown through lists.groupName.
         */
        void bind(Section section) {
            boolean queryResult = kind.equals("search") || kind.equals("favorites"); boolean home = kind.equals("home");
            heading.setText(home || queryResult ? section.name : lists.groupName(areaOf(kind), section.name));
            // Poster rails are 312dp plus up to 60dp for large fonts. Channel rails are the tile
            // height plus labels plus 34dp. For example, tileWidth 160 with names shown at font
            // scale 1 gives 90 + 58 + 34 = 182dp.
            int tileWidth = lists.tileWidth(), labels = lists.showNames() ? fontExtra(30) + 58 : 0, height = d(section.poster ? 312 + fontExtra(60) : tileWidth * 9 / 16 + labels + 34);
            if (rail.getLayoutParams().height != height) { rail.getLayoutParams().height = height; rail.requestLayout(); }
            // A rebound rail keeps its scroll position; only a different rail snaps back to its
            // first card.
            boolean samePosition = section.name.equals(bound) && adapter.poster == section.poster;
            // bound is updated before the adapter swaps its list, so the next bind can compare
            // with this one.
            bound = section.name; adapter.update(section.list, section.poster);
            if (!samePosition) rail.scrollToPosition(0);
        }
    }

    // Category list: focusing a row selects it, which reloads the grid.
    private final class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Row 0 is always "Alle"; the rest are group keys in the order of splitGroups.
         */
        List<String> names = new ArrayList<>();

        void update() {
            names = new ArrayList<>(); names.add("Alle"); names.addAll(splitGroups.keySet());
            notifyDataSetChanged();
        }

        // Updates the selected state of the visible rows without rebinding the list.
        void markSelected() {
            // Rows carry their group key as a tag from onBindViewHolder. Only attached rows are
            // touched, and off-screen rows pick up the state when bound.
            for (int i = 0; i < catList.getChildCount(); i++) { View v = catList.getChildAt(i); v.setSelected(selectedGroup.equals(v.getTag())); }
        }

        @Override public int getItemCount() { return names.size(); }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = TvStyle.row(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(d(20), 0, d(20), 0);
            TextView nameView = TvStyle.title(activity, "", 20); nameView.setMaxLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.END); row.addView(nameView, new LayoutParams(0, WRAP_CONTENT, 1));
            TextView countView = TvStyle.text(activity, "", 14); countView.setTextColor(TvStyle.SECONDARY);
            LayoutParams countParams = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT); countParams.leftMargin = d(12);
            row.addView(countView, countParams);
            // Focused and selected rows get distinct backgrounds
            StateListDrawable states = new StateListDrawable();
            // States are checked in order, so a row that is both focused and selected shows the
            // focus style.
            states.addState(new int[]{android.R.attr.state_focused}, TvStyle.focusShape(activity, TvStyle.GRAPHITE, TvStyle.R_CONTROL));
            states.addState(new int[]{android.R.attr.state_selected}, TvStyle.shapePx(TvStyle.GRAPHITE, TvStyle.BORDER, TvStyle.radiusPx(activity, TvStyle.R_CONTROL), 1));
            states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
            row.setBackground(states); row.setFocusable(true); row.setClickable(true); row.setId(View.generateViewId());
            row.setDefaultFocusHighlightEnabled(false);
            RecyclerView.LayoutParams rowParams = new RecyclerView.LayoutParams(MATCH_PARENT, Math.round(TvStyle.px(activity, 72)));
            rowParams.bottomMargin = d(6); row.setLayoutParams(rowParams);
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String name = names.get(position);
            LinearLayout row = (LinearLayout) holder.itemView;
            boolean isAll = position == 0;
            // "Alle" counts every entry in the split; other rows count their own group.
            int count = (isAll ? splitAll : splitGroups.get(name)).size();
            String display = isAll ? "Alle" : lists.groupName(areaOf(kind), name);
            ((TextView) row.getChildAt(0)).setText(display);
            ((TextView) row.getChildAt(1)).setText(String.valueOf(count));
            row.setTag(name);
            row.setSelected(name.equals(selectedGroup));
            row.setContentDescription(display + ", " + count);
            // Focusing a row selects its group through the debounce in selectCategory.
            row.setOnFocusChangeListener((view, focused) -> { if (focused) selectCategory(name); });
            // OK moves into the grid. The boolean result is only needed by the key listener.
            row.setOnClickListener(view -> focusGrid());
            // Right crosses the list into the grid.
            row.setOnKeyListener((view, keyCode, event) -> keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN && focusGrid());
        }
    }

    private final class CardAdapter extends RecyclerView.Adapter<CardHolder> {
        /**
         * fluid is true only for the grid adapter: its cards fill their column and size by aspect
         * ratio. lastGroup is the group this adapter last showed.
         */
        final boolean fluid; List<Entry> list = Collections.emptyList(); boolean poster; String lastGroup;
        CardAdapter(boolean fluid) { this.fluid = fluid; setHasStableIds(true); }

        /**
         * Rebinds everything; lastGroup records which group these values came from.
         */
        void update(List<Entry> values, boolean posters) { list = values; poster = posters; lastGroup = selectedGroup; notifyDataSetChanged(); }

        // Stable ids derived from the entry id.
        @Override public long getItemId(int position) { String id = list.get(position).id; return ((long) id.hashCode() << 32) ^ id.length(); }
        @Override public int getItemCount() { return list.size(); }
        /**
         * The view type follows the whole adapter's poster flag, so a shared pool keeps poster and
         * channel holders apart.
         */
        @Override public int getItemViewType(int position) { return poster ? 1 : 0; }
        @Override public CardHolder onCreateViewHolder(ViewGroup parent, int type) { return new CardHolder(type == 1, fluid); }
        @Override public void onBindViewHolder(CardHolder holder, int position) { holder.bind(list.get(position)); }
    }

    // Sizes its height from its width by a fixed ratio.
    private static final class AspectFrame extends FrameLayout {
        private final float ratio;
        AspectFrame(Activity activity, float ratio) { super(activity); this.ratio = ratio; }
        /**
         * The height spec is ignored: height is the width times the ratio. A width of 200 with
         * ratio 1.5 gives 300.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.round(width * ratio), MeasureSpec.EXACTLY));
        }
    }

    /**
     * One card: framed artwork with a progress bar and a hover caption, then a name and a meta
     * line. Grid cards also track focus for lastGridPos and hand Left at the first column to the
     * category list.
     */
    private final class CardHolder extends RecyclerView.ViewHolder {
        final boolean fluid;
        final boolean poster; final LinearLayout card; final FrameLayout frame; final ImageView image; final TextView name, meta, caption; final ProgressBar bar;

        CardHolder(boolean poster, boolean fluid) {
            super(TvStyle.column(activity)); this.poster = poster; this.fluid = fluid; card = (LinearLayout) itemView; card.setClipChildren(false); card.setClipToPadding(false); TvStyle.pad(activity, card, 6, 6);
            // Posters are 144dp wide; channel cards use the tile width from Lists.
            int width = poster ? 144 : lists.tileWidth();
            RecyclerView.LayoutParams cardParams = new RecyclerView.LayoutParams(fluid ? MATCH_PARENT : d(width), WRAP_CONTENT); cardParams.setMargins(fluid ? d(8) : d(5), d(4), fluid ? d(8) : d(9), d(4)); card.setLayoutParams(cardParams);
            // Grid frames keep 2:3 for posters and 16:9 for channels. Rail frames get fixed
            // heights instead.
            frame = fluid ? new AspectFrame(activity, poster ? 1.5f : 9f / 16f) : new FrameLayout(activity); frame.setDuplicateParentStateEnabled(true); frame.setClipToOutline(true);
            StateListDrawable ring = new StateListDrawable();
            ring.addState(new int[]{android.R.attr.state_focused}, TvStyle.focusRing(activity, TvStyle.R_CARD));
            ring.addState(new int[0], TvStyle.shapePx(Color.TRANSPARENT, 0x14FDFDFC, TvStyle.radiusPx(activity, TvStyle.R_CARD), 1));
            frame.setForeground(ring);
            frame.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{TvStyle.GRAPHITE, TvStyle.RAISED}) {{setCornerRadius(TvStyle.radiusPx(activity, TvStyle.R_CARD));}});
            // Rail frame heights: posters 198dp, channel cards width × 9 / 16. For example, 160
            // gives 90dp.
            card.addView(frame, new LinearLayout.LayoutParams(MATCH_PARENT, fluid ? WRAP_CONTENT : d(poster ? 198 : width * 9 / 16)));
            image = new ImageView(activity);
            frame.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setProgressTintList(ColorStateList.valueOf(TvStyle.SIGNAL));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x40FFFFFF));
            // 1000 steps match the fraction × 1000 set in bind.
            bar.setMax(1000);
            frame.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, d(4), Gravity.BOTTOM));
            // The caption only appears on focus, and only when the name below the card is hidden.
            caption = TvStyle.title(activity, "", 13);
            caption.setBackground(TvStyle.shape(0x99090A0A, 0, 40));
            TvStyle.pad(activity, caption, 10, 4);
            caption.setMaxLines(1);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            caption.setVisibility(View.GONE);
            FrameLayout.LayoutParams captionParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);
            captionParams.setMargins(d(8), 0, d(8), d(10));
            frame.addView(caption, captionParams);
            name = TvStyle.title(activity, "", 14);
            name.setMaxLines(poster ? 2 : 1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            nameParams.topMargin = d(8);
            card.addView(name, nameParams);
            meta = TvStyle.text(activity, "", 12);
            meta.setMaxLines(1);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            meta.setTextColor(TvStyle.SECONDARY);
            LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            metaParams.topMargin = d(4);
            card.addView(meta, metaParams);
            card.setFocusable(true);
            card.setClickable(true);
            card.setId(View.generateViewId());
            card.setDefaultFocusHighlightEnabled(false);
            // On focus, the caption appears only when it has text, which bind gives it only when
            // the labels below are hidden.
            TvStyle.scaleOnFocus(card, null, hasFocus -> {
                caption.setVisibility(hasFocus && caption.getText().length() > 0 ? View.VISIBLE : View.GONE);
                TvStyle.glow(frame, hasFocus);
                // Track where focus was, so the grid can return to the same card
                if (fluid && hasFocus) { int at = getAdapterPosition(); if (at >= 0) lastGridPos = at; }
            }, TvStyle.CARD_SCALE);
            // Left off the edge crosses into the category list.
            if (fluid) card.setOnKeyListener((view, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Column is position modulo span. With five columns, position 10 is in the
                    // first column and moves to the list, while position 11 keeps the normal Left
                    // behaviour.
                    int position = getAdapterPosition(); int span = ((GridLayoutManager) gridView.getLayoutManager()).getSpanCount();
                    if (position >= 0 && position % span == 0 && focusList()) return true;
                }
                return false;
            });
        }

        void bind(Entry entry) {
            // Recycled rail cards may come from a different tile width, so their width and frame
            // height are corrected here when lists.tileWidth changed.
            int cardWidth = d(poster ? 144 : lists.tileWidth());
            if (!fluid && card.getLayoutParams().width != cardWidth) { card.getLayoutParams().width = cardWidth; frame.getLayoutParams().height = poster ? d(198) : cardWidth * 9 / 16; card.requestLayout(); }
            boolean live = entry.kind.equals("live");
            // Names below the card show for posters, for non-live entries, and for live entries
            // when Lists enables names.
            boolean shown = poster || !live || lists.showNames();
            // Live entries are prefixed with their channel number
            String number = live && entry.number > 0 ? entry.number + "  " : "", displayName = number + lists.name(entry); artwork.load(image, entry.image, live);
            // Live logos get inset padding of a tenth of the tile width, at least 10: 160 gives
            // 16dp across and 12dp vertically. 80 gives the minimum, 10. Other artwork fills the
            // frame.
            int inset = live ? d(Math.max(10, lists.tileWidth() / 10)) : 0; image.setPadding(inset, inset * 3 / 4, inset, inset * 3 / 4);
            // The meta line uses the subtitle. Without one, live cards show their group's display
            // name and others show nothing.
            name.setText((favorites.contains(entry.id) ? "★ " : "") + displayName); meta.setText(entry.subtitle.isEmpty() ? (live ? lists.groupName(areaOf(entry.kind), entry.group) : "") : entry.subtitle);
            name.setVisibility(shown ? VISIBLE : GONE); meta.setVisibility(shown ? VISIBLE : GONE);
            // Shown on focus only, when the name below is hidden
            caption.setText(shown ? "" : displayName);
            // A fraction of 0.25 sets progress to 250; zero or less hides the bar.
            float position = progress.fraction(entry); bar.setVisibility(position > 0 ? VISIBLE : GONE); bar.setProgress((int) (position * 1000));
            card.setContentDescription(displayName + (favorites.contains(entry.id) ? ", Favorit" : ""));
            // OK opens the entry and a long press opens its menu. Both callbacks are reset on each
            // bind, so recycled holders always act on their current entry.
            card.setOnClickListener(v -> actions.open(entry));
            card.setOnLongClickListener(v -> { actions.menu(entry); return true; });
        }
    }
}
