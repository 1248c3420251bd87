package ch.dorvirex.tv.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** An ordered and cycling queue of the selected entry's live group. */
final class PlaybackQueue {
    private final List<Entry> all = new ArrayList<>();
    private final List<Entry> channels = new ArrayList<>();
    private int index;
    /** Scope of the source this queue was built from. */
    final String scope;
    private final List<String> groupOrder;
    private String previousId;

    PlaybackQueue(List<Entry> source, Entry selected, String sourceScope, List<String> groups) {
        scope = sourceScope;
        groupOrder = new ArrayList<>(groups);
        Set<String> seen = new HashSet<>();
        // Only web live channels, each id once.
        for (Entry c : source) {
            // Duplicate ids keep their first occurrence.
            if (c.kind.equals("live") && Source.isWeb(c.url) && seen.add(c.id)) all.add(c);
        }
        loadGroup(selected.group, selected);
    }

    /** Without a preferred group order. */
    PlaybackQueue(List<Entry> source, Entry selected, String sourceScope) {
        this(source, selected, sourceScope, Collections.emptyList());
    }

    private void loadGroup(String group, Entry selected) {
        channels.clear();
        for (Entry c : all) if (c.group.equals(group)) channels.add(c);
        // Order by channel number. The sort is stable, so unnumbered channels keep
        // their listed order behind the numbered ones.
        channels.sort(Comparator.comparingInt(c -> c.number > 0 ? c.number : Integer.MAX_VALUE));
        index = -1;
        for (int i = 0; i < channels.size(); i++) if (channels.get(i).id.equals(selected.id)) { index = i; break; }
        // If the selected entry is not in the filtered group, it is appended, so channels is never
        // empty and index stays valid for current().
        if (index < 0) { channels.add(selected); index = channels.size() - 1; }
    }

    Entry current() { return channels.get(index); }

    /** Step one channel, wrapping at the group edges. */
    Entry move(int delta) {
        previousId = current().id;
        // Only the sign of delta matters; each call moves exactly one step. For example, size 5 at
        // index 0 with delta -3 goes to 4.
        index = Math.floorMod(index + (delta > 0 ? 1 : -1), channels.size());
        return current();
    }

    void select(String entryId) {
        // An unknown id leaves the position unchanged.
        for (int i = 0; i < channels.size(); i++) if (channels.get(i).id.equals(entryId)) { index = i; return; }
    }

    int size() { return channels.size(); }

    /** The groups of the queued channels: those in the given group order first, in
     * that order, then the rest in source order. */
    List<String> groups() {
        Set<String> present = new LinkedHashSet<>();
        for (Entry c : all) present.add(c.group);
        List<String> ordered = new ArrayList<>();
        // remove() makes a group listed twice appear once, and it skips listed groups that have no
        // queued channel.
        for (String g : groupOrder) if (present.remove(g)) ordered.add(g);
        ordered.addAll(present);
        return ordered;
    }

    /** The group {@code delta} steps away from {@code current} in the group ring. */
    ChannelNavigator.GroupPosition neighbourGroup(String current, int delta) {
        ChannelNavigator ring = new ChannelNavigator(groups());
        ring.setCurrentGroup(current);
        return ring.neighbourGroup(delta);
    }

    /** Rebase the queue onto another group, selecting its first channel. */
    Entry startGroup(String group) {
        Entry first = null;
        // Picks the lowest number. Ties and unnumbered channels go to the earliest in source
        // order.
        for (Entry c : all) if (c.group.equals(group) && (first == null || rank(c) < rank(first))) first = c;
        // If the group has no channels, the queue and previousId are left untouched.
        if (first == null) return null;
        previousId = current().id;
        loadGroup(group, first);
        return current();
    }

    private static int rank(Entry c) { return c.number > 0 ? c.number : Integer.MAX_VALUE; }
    /** The channel with the given number, or null. */
    Entry byNumber(int n) {
        // Searches every group and returns the first match in source order.
        for (Entry c : all) if (c.number == n) return c;
        return null;
    }
    /** Jump to any channel, switching to its group when it is not in the current one. */
    Entry jump(Entry target) {
        previousId = current().id;
        for (int i = 0; i < channels.size(); i++) if (channels.get(i).id.equals(target.id)) { index = i; return current(); }
        loadGroup(target.group, target);
        return current();
    }
    /** The channel that was playing before the current one. */
    Entry previous() {
        if (previousId == null) return null;
        // jump() overwrites previousId, so repeated calls toggle between two channels.
        for (Entry c : all) if (c.id.equals(previousId)) return jump(c);
        return null;
    }
    /** The lowest-numbered live channel. */
    Entry first() {
        Entry best = null;
        // Returns null when there are no live web channels.
        for (Entry c : all) if (best == null || rank(c) < rank(best)) best = c;
        return best;
    }

    /** The running app keeps the active queue behind a random token. */
    private static PlaybackQueue active;
    private static String activeToken;

    /**
     * Registering replaces the earlier queue, so its token stops resolving.
     */
    static synchronized String register(PlaybackQueue q) {
        active = q;
        activeToken = UUID.randomUUID().toString();
        return activeToken;
    }
    static synchronized PlaybackQueue get(String token) {
        return token != null && token.equals(activeToken) ? active : null;
    }
    /**
     * A stale token does nothing, so an older holder cannot clear a newer queue.
     */
    static synchronized void clear(String token) {
        if (token != null && token.equals(activeToken)) { active = null; activeToken = null; }
    }
}
