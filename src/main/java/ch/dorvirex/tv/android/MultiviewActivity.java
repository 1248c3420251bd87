/*
 * Runs up to four live streams side by side on a TV screen, each in its own tile with its own
 * ExoPlayer, and only one tile plays sound. A static catalog set through prepare supplies the
 * channels. The intent's entryId picks the first tile, and a full-screen picker later adds or
 * replaces tiles. Adding, replacing or removing tiles, picking the audio tile and choosing a
 * layout all end in refresh, which updates volumes, bitrate caps, labels and the control bar, then
 * calls arrange to place tiles using MultiviewLayout frames. Players exist only between onStart
 * and onStop, and the top bar hides three seconds after the last reveal unless no tile exists or
 * the picker is open.
 */
package ch.dorvirex.tv.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class MultiviewActivity extends Activity {
    /**
     * Delay in milliseconds between the last reveal and hiding the control bar.
     */
    private static final long HIDE_MS = 3_000;
    /**
     * Upper limit on tiles, enforced in choose and by disabling the add button in refresh.
     */
    static final int MAX = 4;
    /**
     * Video bitrate ceiling in bits per second for muted tiles while more than one tile is shown.
     */
    static final int BACKGROUND_BITRATE = 2_500_000;
    /**
     * Channel list shared by all instances; prepare replaces it whole and readers only get copies,
     * both under the class lock.
     */
    private static List<Entry> catalog = new ArrayList<>();

    /**
     * One tile: the entry it shows, its player (null while stopped), the tile frame, the video
     * surface inside it and the name label at bottom left.
     */
    private final class Slot {
        Entry entry;
        ExoPlayer player;
        FrameLayout tile;
        PlayerView video;
        TextView label;
    }

    /**
     * A tile's index here is the index passed to MultiviewLayout.frames and the index the picker
     * uses as the slot to replace.
     */
    private final List<Slot> slots = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Posted by reveal with HIDE_MS delay; removed whenever the bar must stay up, such as while
     * the picker is open or after onStop.
     */
    private final Runnable hide = () -> setControls(false);
    private SharedPreferences state;
    private Lists lists;
    private Artwork artwork;
    private Set<String> favorites = new HashSet<>();
    private String layout;
    /**
     * The tile with sound; it is null only when no tiles exist.
     */
    private Slot audio;
    /**
     * True between onStart and onStop; slot and choose check it to decide whether a player may be
     * created now.
     */
    private boolean started;
    private FrameLayout root, grid;
    private LinearLayout bar, empty;
    private TextView count;
    private Button add, arrange;
    /**
     * The open picker overlay, or null; key handling, hiding and Back all check it.
     */
    private View picker;

    /**
     * onCreate looks up the intent's entryId in this catalog, so entries set after the activity is
     * created aren't used for the first tile; the caller's list is copied.
     */
    static synchronized void prepare(List<Entry> entries) {
        catalog = new ArrayList<>(entries);
    }

    private static synchronized List<Entry> catalog() { return new ArrayList<>(catalog); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Turns Media3 logging off for all players in this process.
        Log.setLogLevel(Log.LOG_LEVEL_OFF);
        TvStyle.fullscreen(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        state = getSharedPreferences("library", MODE_PRIVATE);
        String scope = getIntent().getStringExtra("scope");
        // A missing scope becomes the empty string, which still prefixes the favorites key and is
        // passed to Lists.
        this.scope = scope == null ? "" : scope;
        lists = new Lists(state, this.scope);
        artwork = new Artwork();
        // Copied into a new set because the set returned by getStringSet must not be modified.
        favorites = new HashSet<>(state.getStringSet("favorites:" + this.scope, Collections.emptySet()));
        // The layout key has no scope part, so one saved arrangement applies to every scope.
        layout = state.getString("multiview:layout", "grid");

        root = new FrameLayout(this);
        root.setBackgroundColor(TvStyle.BLACK);
        setContentView(root);
        grid = new FrameLayout(this);
        grid.setClipChildren(false);
        root.addView(grid, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // arrange returns early while the grid is 0x0, so this listener reruns it when the size
        // changes, e.g. from 0x0 to 1920x1080, but not when the grid only moves at the same size.
        grid.addOnLayoutChangeListener((v, a, b, c, d, oa, ob, oc, od) -> {
            if (c - a != oc - oa || d - b != od - ob) arrange();
        });
        buildBar();
        buildEmpty();

        // Start with the entry passed in the intent, if any.
        String first = getIntent().getStringExtra("entryId");
        // An unknown or missing id leaves no tiles, and the empty screen shows; slot() attaches
        // the tile view but not the list entry, so it is added here, and no player starts because
        // started is still false until onStart.
        if (first != null) for (Entry e : catalog()) if (e.id.equals(first)) { slots.add(slot(e)); break; }
        if (!slots.isEmpty()) audio = slots.get(0);
        refresh();
    }

    private String scope;
    private int dp(int value) { return TvStyle.dp(this, value); }

    private void buildBar() {
        bar = TvStyle.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(TvStyle.shape(0xD0090A0A, 0x40FDFDFC, 48));
        TvStyle.pad(this, bar, 16, 8);
        LinearLayout left = TvStyle.column(this);
        TextView label = TvStyle.text(this, "MULTIVIEW", 12);
        label.setLetterSpacing(.15f);
        label.setTextColor(TvStyle.SECONDARY);
        label.setTypeface(TvStyle.font(this, R.font.geist_mono_regular));
        left.addView(label);
        count = TvStyle.title(this, "", 14);
        left.addView(count);
        bar.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Index -1 tells pick and choose to add rather than replace.
        add = TvStyle.button(this, "+ Sender hinzufügen", true, () -> pick(-1));
        bar.addView(add, params(WRAP_CONTENT));
        arrange = TvStyle.button(this, "", this::chooseLayout);
        bar.addView(arrange, params(WRAP_CONTENT));
        bar.addView(TvStyle.button(this, "Schliessen", this::finish), params(WRAP_CONTENT));
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
        p.setMargins(dp(32), dp(18), dp(32), 0);
        root.addView(bar, p);
    }

    /**
     * Bar buttons share a fixed 40dp height and a 10dp gap to their left.
     */
    private LinearLayout.LayoutParams params(int width) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, dp(40));
        p.leftMargin = dp(10); return p;
    }

    private void buildEmpty() {
        empty = TvStyle.column(this);
        empty.setGravity(Gravity.CENTER);
        TextView t = TvStyle.title(this, "Mehrere Sender gleichzeitig", 36);
        empty.addView(t);
        TextView hint = TvStyle.text(this, "Bis zu vier Bilder. Nur eines hat Ton – wähle es mit OK.", 16);
        hint.setTextColor(TvStyle.SECONDARY); hint.setPadding(0,dp(12),0,dp(24));
        empty.addView(hint);
        empty.addView(TvStyle.button(this, "+ Sender wählen", true, () -> pick(-1)), new LinearLayout.LayoutParams(WRAP_CONTENT, dp(46)));
        root.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Builds a tile and attaches it to the grid at zero size; arrange sets its real frame later.
     * The caller must add the returned slot to slots, and the player starts at once only if the
     * activity is started.
     */
    private Slot slot(Entry entry) {
        Slot s = new Slot(); s.entry = entry;
        s.tile = new FrameLayout(this);
        s.tile.setFocusable(true); s.tile.setClickable(true);
        s.tile.setDefaultFocusHighlightEnabled(false);
        s.tile.setId(View.generateViewId());
        s.tile.setBackgroundColor(TvStyle.BLACK);
        s.tile.setClipToOutline(true);
        // The order matters: StateListDrawable uses the first matching state set, and the empty
        // set matches every state, so it must come last.
        StateListDrawable focus = new StateListDrawable();
        focus.addState(new int[]{android.R.attr.state_focused}, TvStyle.focusRing(this, 4));
        focus.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        s.tile.setForeground(focus);
        s.video = new PlayerView(this);
        // No on-screen controls; the spinner shows whenever the stream buffers.
        s.video.setUseController(false); s.video.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        s.video.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // The tile, not the video view, takes focus, so clicks and long presses reach the tile
        // listeners.
        s.video.setFocusable(false);
        s.tile.addView(s.video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        s.label = TvStyle.title(this, "", 14);
        s.label.setBackground(TvStyle.shape(0x99090A0A, 0, 40));
        TvStyle.pad(this, s.label, 12, 6);
        s.label.setMaxLines(1); s.label.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        lp.setMargins(dp(12), 0, dp(12), dp(12));
        s.tile.addView(s.label, lp);
        // OK on a tile moves the sound to it; a long press opens the tile menu.
        s.tile.setOnClickListener(v -> { setAudio(s); reveal(); });
        s.tile.setOnLongClickListener(v -> { menu(s); return true; });
        grid.addView(s.tile, new FrameLayout.LayoutParams(0, 0));
        if (started) start(s);
        return s;
    }

    private void start(Slot s) {
        // Each start builds a fresh player and HTTP source: 15 s to connect, 20 s per read.
        DataSource.Factory upstream =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent("ARJOTV-Android/0.2")
                        .setConnectTimeoutMs(15_000)
                        .setReadTimeoutMs(20_000);
        // Decoder fallback lets playback try lower-priority decoders when the first one fails to
        // initialize.
        s.player = new ExoPlayer.Builder(this)
                .setRenderersFactory(new DefaultRenderersFactory(this).setEnableDecoderFallback(true))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(upstream))
                .build();
        s.video.setPlayer(s.player);
        s.player.setMediaItem(MediaItem.fromUri(s.entry.url)); s.player.prepare(); s.player.setPlayWhenReady(true);
        s.player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                // Skipped while finishing; the message stays until the next refresh rewrites the
                // label.
                if (!isFinishing()) s.label.setText(lists.name(s.entry) + " · nicht verfügbar");
            }
        });
    }

    /**
     * Detaches the view before releasing; clearing player lets onStart find stopped tiles, and a
     * second call does nothing.
     */
    private void stop(Slot s) {
        if (s.player == null) return;
        s.video.setPlayer(null); s.player.release(); s.player = null;
    }

    private void setAudio(Slot selected) { audio = selected; refresh(); }

    private void refresh() {
        for (Slot slot : slots) {
            boolean selected = slot == audio;
            if (slot.player != null) {
                // Only the audio tile is audible; the others keep playing at volume 0.
                slot.player.setVolume(selected ? 1 : 0);
                // Muted tiles are capped to a lower bitrate unless only one tile is shown.
                int bitrate = selected || slots.size() == 1
                        ? Integer.MAX_VALUE : BACKGROUND_BITRATE;
                // Example: with three tiles, the two muted ones are capped at 2,500,000 bps and
                // the audio tile is uncapped; a lone tile is always uncapped.
                TrackSelectionParameters parameters = slot.player.getTrackSelectionParameters()
                        .buildUpon()
                        .setMaxVideoBitrate(bitrate)
                        .build();
                slot.player.setTrackSelectionParameters(parameters);
            }
            slot.label.setText((selected ? "🔊  " : "") + lists.name(slot.entry));
            slot.label.setTextColor(selected ? TvStyle.WHITE : TvStyle.SECONDARY);
            slot.tile.setContentDescription(lists.name(slot.entry) + (selected ? ", Ton an" : ", stumm"));
        }
        // Reads e.g. "2 von 4 Sendern".
        count.setText(slots.size() + " von " + MAX + " Sendern");
        add.setEnabled(slots.size() < MAX);
        arrange.setText("Anordnung: " + MultiviewLayout.label(layout) + " ⌄");
        // Layouts only matter with two or more tiles.
        arrange.setEnabled(slots.size() > 1);
        empty.setVisibility(slots.isEmpty() ? View.VISIBLE : View.GONE);
        // Placing tiles and showing the bar follow every change, so each change restarts the hide
        // timer.
        arrange(); reveal();
    }

    private void arrange() {
        int width = grid.getWidth(), height = grid.getHeight();
        if (width == 0 || height == 0) return;
        // indexOf gives -1 when audio is null; clamping passes index 0 to the layout instead.
        int audioIndex = Math.max(0, slots.indexOf(audio));
        // Each frame is read as {x, y, width, height} in grid pixels, one per tile in slots order.
        float[][] frames = MultiviewLayout.frames(layout, slots.size(), width, height, audioIndex);
        boolean single = slots.size() == 1;
        boolean overlapping = MultiviewLayout.overlaps(layout);
        for (int i = 0; i < slots.size(); ++i) {
            Slot s = slots.get(i); float[] r = frames[i];
            boolean lifted = overlapping && i != audioIndex;
            // Flush tiles fill their frame with square corners: the only tile, or the audio tile
            // in an overlapping layout.
            boolean flush = single || (overlapping && !lifted);
            // Other tiles are inset on every side; e.g. with dp(2) = 4 px, a 960x540 frame at
            // (0,0) becomes 952x532 at (4,4).
            int gap = flush ? 0 : dp(2);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    Math.round(r[2]) - gap * 2, Math.round(r[3]) - gap * 2);
            lp.leftMargin = Math.round(r[0]) + gap; lp.topMargin = Math.round(r[1]) + gap;
            s.tile.setLayoutParams(lp);
            // Flush tiles take the rectangle from their background, others get 10dp rounded
            // corners; setClipToOutline in slot() clips the video to this shape.
            s.tile.setOutlineProvider(flush ? ViewOutlineProvider.BACKGROUND
                    : new ViewOutlineProvider() { @Override public void getOutline(View v, Outline o) {
                        o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(10)); } });
            // In overlapping layouts the non-audio tiles are raised above the audio tile.
            s.tile.setElevation(lifted ? dp(12) : 0);
            // Lifted tiles end up at a Z of 16dp in total, while the audio tile stays at 0.
            s.tile.setTranslationZ(lifted ? dp(4) : 0);
        }
    }

    /**
     * LABELS and KEYS are parallel arrays: the picked row index selects the key, which is saved
     * and applied at once.
     */
    private void chooseLayout() {
        new AlertDialog.Builder(this).setTitle("Anordnung")
            .setItems(MultiviewLayout.LABELS, (dialog, i) -> {
                layout = MultiviewLayout.KEYS[i];
                state.edit().putString("multiview:layout", layout).apply();
                refresh();
            }).setNegativeButton("Abbrechen", null).show();
    }

    /**
     * Item 0 moves sound here, item 1 opens the picker to replace this tile by its index, item 2
     * removes the tile.
     */
    private void menu(Slot s) {
        new AlertDialog.Builder(this).setTitle(lists.name(s.entry))
            .setItems(new String[]{"Ton hier", "Anderen Sender wählen …", "Entfernen"}, (d, i) -> {
                if (i == 0) setAudio(s); else if (i == 1) pick(slots.indexOf(s)); else remove(s);
            }).setNegativeButton("Schliessen", null).show();
    }

    /**
     * The player is released before the view leaves the grid. If the removed tile had sound, the
     * first remaining tile gets it. Focus then goes to the first tile, or to the empty screen when
     * none remain.
     */
    private void remove(Slot s) {
        stop(s); grid.removeView(s.tile); slots.remove(s);
        if (audio == s) audio = slots.isEmpty() ? null : slots.get(0);
        refresh();
        if (!slots.isEmpty()) slots.get(0).tile.requestFocus();
        else empty.requestFocus();
    }

    /**
     * Handles both picker outcomes. An entry already on screen is refused with a toast and nothing
     * changes. A valid replaced index reuses that tile and swaps its player; otherwise a new tile
     * is added if fewer than MAX exist, and it gets sound only when no tile had it.
     */
    private void choose(Entry entry, int replaced) {
        closePicker();
        for (Slot s : slots) if (s.entry.id.equals(entry.id)) {
            toast("Dieser Sender läuft schon im Multiview."); return; }
        // Any index outside the list, such as -1 from the add buttons, falls through to the add
        // path.
        if (replaced >= 0 && replaced < slots.size()) {
            Slot s = slots.get(replaced); stop(s); s.entry = entry; if (started) start(s); refresh();
            s.tile.requestFocus(); return;
        }
        if (slots.size() >= MAX) { toast("Es sind höchstens 4 Bilder gleichzeitig möglich."); return; }
        Slot s = slot(entry); slots.add(s); if (audio == null) audio = s; refresh(); s.tile.requestFocus();
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    // Full-screen picker: group tabs on the left, channel cards on the right.
    private void pick(int replaced) {
        closePicker();
        // Favorites form the first bucket when any exist; then come groups in the order
        // lists.ordered gives for "live". An entry can appear both in favorites and in its own
        // group.
        List<Entry> all = lists.visible(catalog());
        LinkedHashMap<String, List<Entry>> groups = new LinkedHashMap<>();
        List<Entry> favoriteEntries = new ArrayList<>();
        for (Entry entry : all) {
            if (favorites.contains(entry.id)) favoriteEntries.add(entry);
            groups.computeIfAbsent(entry.group, ignored -> new ArrayList<>()).add(entry);
        }
        List<String> labels = new ArrayList<>(); List<List<Entry>> buckets = new ArrayList<>();
        if (!favoriteEntries.isEmpty()) { labels.add("★ Favoriten"); buckets.add(favoriteEntries); }
        for (String id : lists.ordered("live", groups.keySet())) {
            labels.add(lists.groupName("live", id)); buckets.add(groups.get(id));
        }

        LinearLayout overlay = TvStyle.row(this);
        overlay.setBackgroundColor(0xF2090A0A);
        TvStyle.pad(this, overlay, 32, 24);
        overlay.setClickable(true);
        LinearLayout panel = TvStyle.column(this);
        TextView title = TvStyle.title(this, replaced >= 0 ? "Sender ersetzen" : "Sender hinzufügen", 24);
        title.setPadding(0,0,0,dp(14)); panel.addView(title);
        ScrollView scroll = new ScrollView(this); LinearLayout rows = TvStyle.column(this);
        scroll.addView(rows); panel.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        overlay.addView(panel, new LinearLayout.LayoutParams(dp(250), MATCH_PARENT));
        RecyclerView cards = new RecyclerView(this);
        // Cards are laid out four per row.
        cards.setLayoutManager(new GridLayoutManager(this, 4));
        cards.setClipToPadding(false); cards.setPadding(dp(16),dp(8),dp(8),dp(16)); cards.setItemAnimator(null);
        LinearLayout.LayoutParams cardsParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1); cardsParams.leftMargin = dp(16);
        overlay.addView(cards, cardsParams);

        List<Button> tabs = new ArrayList<>();
        for (int i = 0; i < labels.size(); ++i) {
            // The empty action is overridden below, because the click handler needs the view that
            // was clicked and the tabs list.
            List<Entry> group = buckets.get(i); Button tab = TvStyle.button(this, labels.get(i), () -> {});
            tab.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); tab.setMaxLines(1);
            tab.setEllipsize(TextUtils.TruncateAt.END);
            tab.setOnClickListener(v -> {
                // Only the clicked tab is shown as selected.
                for (Button button : tabs) button.setSelected(button == v);
                cards.setAdapter(new PickAdapter(group, replaced));
                // Posting waits until the new adapter has laid out its rows; before that, position
                // 0 has no view to focus.
                cards.post(() -> { View first = cards.getLayoutManager().findViewByPosition(0); if (first != null) first.requestFocus(); });
            });
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(MATCH_PARENT, dp(42)); l.bottomMargin = dp(6);
            rows.addView(tab, l); tabs.add(tab);
        }
        // With no visible entries there are no tabs or cards, only this note.
        if (labels.isEmpty()) panel.addView(TvStyle.text(this, "Keine Sender verfügbar.", 16));
        else { tabs.get(0).setSelected(true); cards.setAdapter(new PickAdapter(buckets.get(0), replaced)); }

        picker = overlay; root.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (!tabs.isEmpty()) tabs.get(0).requestFocus();
        // Keeps the bar up while the picker is open; setControls also refuses to hide it then.
        main.removeCallbacks(hide);
    }

    /**
     * Shows one bucket of entries as cards; replaced is handed to choose unchanged.
     */
    private final class PickAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<Entry> list; final int replaced;
        PickAdapter(List<Entry> list, int replaced) { this.list = list; this.replaced = replaced; }
        @Override public int getItemCount() { return list.size(); }
        /**
         * The row's children have fixed positions: index 0 is the logo frame holding one
         * ImageView, and index 1 is the name. onBindViewHolder reads them by these positions.
         */
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            LinearLayout row = TvStyle.column(MultiviewActivity.this); TvStyle.pad(MultiviewActivity.this, row, 6, 6);
            RecyclerView.LayoutParams params =
                    new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.setLayoutParams(params);
            FrameLayout logo = new FrameLayout(MultiviewActivity.this);
            logo.setBackground(TvStyle.shapePx(TvStyle.RAISED, 0x14FDFDFC, TvStyle.radiusPx(MultiviewActivity.this, TvStyle.R_CARD), 1));
            TvStyle.pad(MultiviewActivity.this, logo, 14, 10); logo.addView(new ImageView(MultiviewActivity.this),
                    new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            row.addView(logo, new LinearLayout.LayoutParams(MATCH_PARENT, dp(72)));
            TextView name = TvStyle.title(MultiviewActivity.this, "", 14); name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END); name.setPadding(0, dp(6), 0, 0); row.addView(name);
            TvStyle.cardFocus(row, null); row.setBackground(focusRing(MultiviewActivity.this));
            TvStyle.scaleOnFocus(row, null, focused -> TvStyle.glow(logo, focused));
            return new RecyclerView.ViewHolder(row) { };
        }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            Entry entry = list.get(pos); LinearLayout row = (LinearLayout) holder.itemView;
            FrameLayout logo = (FrameLayout) row.getChildAt(0); boolean used = false;
            // Entries already on screen get a check mark and half opacity; they stay clickable,
            // and choose rejects them with a toast.
            for (Slot s : slots) if (s.entry.id.equals(entry.id)) used = true;
            ImageView image = (ImageView) logo.getChildAt(0); artwork.load(image, entry.image, true);
            TextView name = (TextView) row.getChildAt(1); name.setText((used ? "✓ " : "") + lists.name(entry));
            row.setAlpha(used ? .5f : 1); row.setContentDescription(lists.name(entry) + (used ? ", läuft schon" : ""));
            row.setOnClickListener(v -> choose(entry, replaced));
        }
    }

    /**
     * Removing the overlay and calling reveal restarts the hide timer that pick cancelled.
     */
    private void closePicker() {
        if (picker == null) return; root.removeView(picker); picker = null; reveal();
    }

    /**
     * Card focus ring with the card radius; the catch-all transparent state comes last for the
     * same reason as in slot().
     */
    static StateListDrawable focusRing(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, TvStyle.focusRing(context, TvStyle.R_CARD));
        drawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }

    private void setControls(boolean visible) {
        // Hiding is refused while no tile exists or the picker is open; a null bar means onCreate
        // hasn't built it yet.
        if (bar == null || !visible && (slots.isEmpty() || picker != null)) return;
        // Focus on a bar button would be lost once the bar becomes invisible, so it moves first to
        // the audio tile, or to the first tile when audio is null.
        if (!visible && bar.hasFocus()) slots.get(Math.max(0, slots.indexOf(audio))).tile.requestFocus();
        bar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void reveal() { setControls(true); main.removeCallbacks(hide); main.postDelayed(hide, HIDE_MS); }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press except Back while no picker is open shows the bar and restarts the timer.
        if (event.getAction() == KeyEvent.ACTION_DOWN && picker == null && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            boolean hidden = bar.getVisibility() != View.VISIBLE; reveal();
            // When the bar was hidden, the first Up press only reveals it and is consumed, so
            // focus doesn't move.
            if (hidden && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) return true;
        }
        // The Menu key on a focused tile opens that tile's menu, like a long press.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU && picker == null) {
            View focused = getCurrentFocus(); for (Slot slot : slots) if (slot.tile == focused) { menu(slot); return true; }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Recreates the players released in onStop; refresh then applies volume and bitrate caps to
     * the new players.
     */
    @Override protected void onStart() { super.onStart(); started = true; for (Slot s : slots) if (s.player == null) start(s); refresh(); }
    /**
     * started is cleared before releasing, so no new player is created until onStart, and the
     * pending hide is dropped.
     */
    @Override protected void onStop() { started = false; for (Slot s : slots) stop(s); main.removeCallbacks(hide); super.onStop(); }
    /**
     * Back first closes the picker and returns focus to the first tile; only a Back with no picker
     * open leaves the activity.
     */
    @Override public void onBackPressed() { if (picker != null) { closePicker(); if (!slots.isEmpty()) slots.get(0).tile.requestFocus(); } else finish(); }
    /**
     * Drops every pending post on the main handler, including the hide and focus posts, then frees
     * the artwork loader.
     */
    @Override protected void onDestroy() { main.removeCallbacksAndMessages(null); if (artwork != null) artwork.close(); super.onDestroy(); }
}
