package ch.dorvirex.tv.android;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Navigation &uuml;ber Kan&auml;le und Gruppen: Senderwechsel innerhalb der Gruppe,
 * Gruppenwechsel, Direktanwahl per Ziffern und R&uuml;cksprung zum vorigen Kanal.
 */
final class ChannelNavigator {
    /** Wie lange bei Direktanwahl auf weitere Ziffern gewartet wird. */
    static final long DIGIT_WINDOW_MS = 2_000;

    /** Mehr Ziffern werden nicht angenommen. */
    static final int MAX_DIGITS = 4;

    static final class Item {
        final String id;
        final int number;
        Item(String id, int number) { this.id = id; this.number = number; }
    }

    static final class GroupPosition {
        final String name;
        final int position;
        final int count;
        GroupPosition(String name, int position, int count) {
            this.name = name;
            this.position = position;
            this.count = count;
        }
        @Override public boolean equals(Object other) {
            return other instanceof GroupPosition
                    && ((GroupPosition) other).name.equals(name)
                    && ((GroupPosition) other).position == position
                    && ((GroupPosition) other).count == count;
        }
        @Override public int hashCode() { return Objects.hash(name, position, count); }
    }

    private List<String> groups;
    private List<Item> items = new ArrayList<>();
    private String currentGroup;
    private String currentId;
    private String previousId;

    private final StringBuilder digits = new StringBuilder();
    /**
     * Long.MIN_VALUE means no digits are pending, and commitDeadline returns it unchanged.
     */
    private long lastDigitAt = Long.MIN_VALUE;

    ChannelNavigator(List<String> groups) {
        // A copy, so later changes to the caller's list do not reorder the groups.
        this.groups = new ArrayList<>(groups);
    }

    /** Reihenfolge der Gruppen neu setzen. */
    void setGroups(List<String> groups) {
        this.groups = new ArrayList<>(groups);
    }

    void setCurrentGroup(String group) { currentGroup = group; }

    String currentGroup() { return currentGroup; }

    /** Kanaele der gewaehlten Gruppe, nach Nummer sortiert. */
    List<Item> items() { return items; }

    /** Gerade laufender Kanal in der aktuellen Gruppe. */
    Item current() {
        for (Item item : items) if (item.id.equals(currentId)) return item;
        return null;
    }

    /**
     * Gruppe setzen und ihre Kanaele uebernehmen, nach Nummer sortiert. Gewaehlt wird der
     * Kanal mit der Kennung {@code last}, hilfsweise der erste.
     *
     * @return der zu startende Kanal, oder {@code null} bei leerer Gruppe
     */
    Item load(String group, List<Item> orderedItems, String last) {
        currentGroup = group;
        items = new ArrayList<>(orderedItems);
        // List.sort is stable, so items with equal numbers keep the order they were given in.
        items.sort(Comparator.comparingInt(item -> item.number));

        Item target = null;
        // A null or unknown last falls back to the first item.
        for (Item item : items) if (item.id.equals(last)) { target = item; break; }
        if (target == null && !items.isEmpty()) target = items.get(0);
        return select(target);
    }

    /**
     * Zum naechsten ({@code +1}) oder vorigen ({@code -1}) Kanal seiner Gruppe. Voller
     * Kreis ueber den Rand hinweg.
     */
    Item zap(int direction) {
        if (items.isEmpty()) return null;
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            // There is no break, so with repeated ids the last match wins.
            if (items.get(i).id.equals(currentId)) index = i;
        }
        // If the current channel is not in this group, both directions go to the first item.
        if (index < 0) return select(items.get(0));
        // With a single item, previousId is left as it is.
        if (items.size() == 1) return current();
        // Example: index 0, direction -1 and 5 items give floorMod(-1, 5) = 4, the last item.
        return select(items.get(Math.floorMod(index + direction, items.size())));
    }

    /**
     * Die naechste ({@code +1}) oder vorige ({@code -1}) Gruppe, ohne sie schon zu setzen.
     *
     * @return der Zielplatz, oder {@code null} ohne Gruppen
     */
    GroupPosition neighbourGroup(int direction) {
        if (groups.isEmpty()) return null;
        int index = currentGroup == null ? -1 : groups.indexOf(currentGroup);
        // With no known group, +1 yields the first group (-1 + 1 = 0) and -1 yields the last one
        // (0 - 1 wraps to size - 1).
        if (index < 0) index = direction < 0 ? 0 : -1;
        int target = Math.floorMod(index + direction, groups.size());
        // position is 1-based, for display as "position of count".
        return new GroupPosition(groups.get(target), target + 1, groups.size());
    }

    /** Platz der gerade gewaehlten Gruppe in der Liste, oder {@code null} ohne Treffer. */
    GroupPosition groupPosition() {
        int index = currentGroup == null ? -1 : groups.indexOf(currentGroup);
        if (index < 0) return null;
        return new GroupPosition(currentGroup, index + 1, groups.size());
    }

    /** Gewaehlter Kanal, sofern zur aktuellen Gruppe gehoerig. */
    Item select(String id) {
        for (Item item : items) if (item.id.equals(id)) return select(item);
        return null;
    }

    /** Springt zum vorigen Kanal zurueck. */
    Item recallPrevious() {
        String target = previousId;
        // Only found if the previous channel is in the current group. Calling it twice swaps back,
        // since select stores the channel being left.
        return target == null ? null : select(target);
    }

    /** Merkt sich den verlassenen Kanal als Rueckkehr-Ziel. */
    private Item select(Item item) {
        if (item == null) return null;
        // Selecting the current channel again keeps the recall target.
        if (!item.id.equals(currentId)) {
            previousId = currentId;
            currentId = item.id;
        }
        return item;
    }

    /** Ob gerade Ziffern gesammelt werden. */
    boolean hasPendingDigits() { return digits.length() > 0; }

    /** Bisherige Ziffernfolge, oder leer. */
    String digits() { return digits.toString(); }

    /**
     * Nimmt eine Ziffer an. Eine fuehrende Null wird ignoriert; jenseits von
     * {@link #MAX_DIGITS} Ziffern verlaengert eine Eingabe nur die Wartezeit.
     */
    void enter(int digit, long at) {
        if (digit < 0 || digit > 9) return;
        // A leading zero never starts an entry.
        if (digits.length() == 0 && digit == 0) return;
        // Past MAX_DIGITS, digits are dropped but the wait restarts.
        if (digits.length() < MAX_DIGITS) digits.append(digit);
        lastDigitAt = at;
    }

    /** Zeitpunkt, ab dem die Ziffernfolge abgelaufen ist. */
    long commitDeadline() {
        // Example: a last digit at 10_000 gives a deadline of 12_000.
        return lastDigitAt == Long.MIN_VALUE ? Long.MIN_VALUE : lastDigitAt + DIGIT_WINDOW_MS;
    }

    /** Ganze Ziffernfolge als Zahl abholen und die Sammlung schliessen. */
    int commitDigits() {
        // At most four digits, so the value is at most 9999 and cannot overflow.
        int number = digits.length() == 0 ? 0 : Integer.parseInt(digits.toString());
        cancelDigits();
        return number;
    }

    void cancelDigits() {
        digits.setLength(0);
        lastDigitAt = Long.MIN_VALUE;
    }
}
