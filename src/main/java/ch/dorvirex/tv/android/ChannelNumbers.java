package ch.dorvirex.tv.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Vergibt Sendernummern, ohne zwei Sendern dieselbe Zahl zu geben.
 */
final class ChannelNumbers {
    private ChannelNumbers() {}

    /** Ergebnis der Vergabe mit der Zahl angegebener Nummern, die schon vergeben waren. */
    static final class Result {
        final Map<String, Integer> numbers;
        final int duplicates;
        Result(Map<String, Integer> numbers, int duplicates) {
            this.numbers = numbers;
            this.duplicates = duplicates;
        }
    }

    /**
     * Vergibt Nummern in drei Stufen.
     *
     * <ol>
     *   <li>feste Zuordnungen, zuerst aus {@code pinned}, dann aus {@code remembered};</li>
     *   <li>die angegebenen Kanalnummern, sofern frei;</li>
     *   <li>fortlaufende Vergabe fuer alles uebrige: ab 1 ohne feste Zuordnungen, sonst ab
     *       der hoechsten vergebenen Nummer + 1.</li>
     * </ol>
     *
     * @param ids      Kanal-Kennungen in Quellreihenfolge
     * @param explicit angegebene Nummer je Kanal, gleiche Reihenfolge wie {@code ids}
     * @param remembered feste Zuordnungen, nach {@code pinned} angewandt
     * @param pinned feste Zuordnungen, zuerst angewandt
     */
    static Result assign(List<String> ids, List<Integer> explicit,
                         Map<String, Integer> remembered, Map<String, Integer> pinned) {
        Map<String, Integer> numbers = new HashMap<>();
        Set<Integer> taken = new HashSet<>();
        int duplicates = 0;
        
        // Feste Zuordnungen entscheiden zuerst.
        for (String id : ids) {
            // pinned runs first and so wins every conflict. A remembered mapping to a number
            // already taken is ignored and not counted as a duplicate.
            Integer fixed = pinned.get(id);
            if (fixed != null) take(numbers, taken, id, fixed);
        }
        for (String id : ids) {
            Integer fixed = remembered.get(id);
            if (fixed != null) take(numbers, taken, id, fixed);
        }

        // Dann was die Kanalliste an Nummern anbietet.
        List<String> leftover = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            if (numbers.containsKey(id)) continue;

            // A missing, null or short explicit list counts as 0, and so does a declared value
            // below 1. Such channels are numbered in sequence.
            int declared = explicit != null && i < explicit.size() && explicit.get(i) != null
                    ? explicit.get(i) : 0;
            if (declared >= 1) {
                // duplicates counts only declared numbers that collided; those channels are
                // numbered in sequence.
                if (!take(numbers, taken, id, declared)) {
                    duplicates++;
                    leftover.add(id);
                }
            } else {
                leftover.add(id);
            }
        }

        // Fortlaufende Vergabe für den Rest, vergebene Nummern werden übersprungen.
        int next = remembered.isEmpty() && pinned.isEmpty() ? 1
                : 1 + (taken.isEmpty() ? 0 : Collections.max(taken));
        for (String id : leftover) {
            // Skips an id that appears twice in ids.
            if (numbers.containsKey(id)) continue;
            while (taken.contains(next)) next++;
            numbers.put(id, next);
            taken.add(next);
            next++;
        }
        return new Result(numbers, duplicates);
    }

    private static boolean take(Map<String, Integer> numbers, Set<Integer> taken, String id, int number) {
        // An id keeps its first number, and numbers below 1 are refused.
        if (number < 1 || numbers.containsKey(id) || taken.contains(number)) return false;
        numbers.put(id, number);
        taken.add(number);
        return true;
    }
}
