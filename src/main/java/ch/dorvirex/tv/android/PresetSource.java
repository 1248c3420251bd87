package ch.dorvirex.tv.android;

/** Picks the source a preset URL resolves to. A non-empty preset wins unless it
 * names the saved source. */
final class PresetSource {
    static Source choose(Source saved, String presetUrl, String savedScope) {
        if (presetUrl == null || presetUrl.isEmpty()) return saved;
        Source preset = new Source("m3u", presetUrl, "", "");
        // Equal scopes return the saved object itself rather than the freshly built preset.
        return preset.scope().equals(savedScope) ? saved : preset;
    }
}
