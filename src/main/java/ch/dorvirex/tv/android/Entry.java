/*
 * Holds one channel-list entry: fixed text fields plus a mutable number and sourceNumber set
 * through the chainable with-methods, with conversion to and from org.json objects.
 */
package ch.dorvirex.tv.android;

import org.json.JSONObject;

/** Ein Eintrag einer Kanalliste. */
public final class Entry {
    public final String id;
    public final String name;
    public final String group;
    public final String url;
    public final String kind;
    public final String image;
    public final String subtitle;

    public int number;
    public int sourceNumber;

    public Entry(String id, String name, String group, String url, String kind) {
        // Image and subtitle start empty.
        this(id, name, group, url, kind, "", "");
    }

    /** {@code image} wird nur übernommen, wenn {@link Source#isWeb} zustimmt, sonst bleibt es leer. */
    public Entry(String id, String name, String group, String url, String kind,
                 String image, String subtitle) {
        this.id = id;
        this.name = name;
        this.group = group;
        this.url = url;
        this.kind = kind;
        this.image = Source.isWeb(image) ? image : "";
        this.subtitle = subtitle;
    }

    /**
     * Only number is written, not sourceNumber, so an Entry rebuilt through from has sourceNumber
     * 0.
     */
    JSONObject json() throws Exception {
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("group", group)
                .put("url", url)
                .put("kind", kind)
                .put("image", image)
                .put("subtitle", subtitle)
                .put("number", number);
    }

    static Entry from(JSONObject o) {
        // optString yields an empty string for absent keys, and a missing number defaults to 0.
        return new Entry(o.optString("id"), o.optString("name"), o.optString("group"),
                o.optString("url"), o.optString("kind"),
                o.optString("image"), o.optString("subtitle"))
                .withNumber(o.optInt("number", 0));
    }

    /**
     * Changes this instance and returns it, so calls can be chained after construction.
     */
    Entry withNumber(int number) { this.number = number; return this; }

    Entry withSourceNumber(int n) { this.sourceNumber = n; return this; }

    @Override public String toString() { return name; }
}
