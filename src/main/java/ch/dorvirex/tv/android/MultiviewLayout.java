package ch.dorvirex.tv.android;

/** Pure frame maths for the five multiview layouts. */
final class MultiviewLayout {
    /**
     * KEYS and LABELS are parallel: LABELS[i] is the label for KEYS[i], and index 0 is the
     * fallback used by label(). Keep both arrays in the same order and length.
     */
    static final String[] KEYS = {"grid", "focus", "stage", "strip", "pip"};
    static final String[] LABELS = {"Raster", "Fokus", "Bühne", "Reihe", "Bild in Bild"};

    private MultiviewLayout() {}

    /** German menu label for a layout key, e.g. "pip" → "Bild in Bild". Unknown keys
     * fall back to the default ("Raster"). */
    static String label(String key) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return LABELS[i];
        return LABELS[0];
    }

    /** True for layouts whose tile frames may overlap (e.g. picture-in-picture), so
     * the caller must not reject the layout for overlapping frames. */
    static boolean overlaps(String key) { return "pip".equals(key); }

    /** Tile frames [x, y, w, h] per tile, in a coordinate space of width x height,
     * for {@code count} tiles in {@code layout}; {@code focus} picks the emphasized
     * tile for the asymmetric layouts and is clamped to a valid tile index. */
    static float[][] frames(String layout, int count, float width, float height, int focus) {
        // A negative count yields an empty array instead of throwing.
        float[][] out = new float[Math.max(count, 0)][];
        if (count <= 0) return out;
        // A square box counts as landscape.
        boolean land = width >= height;
        // Safe because count is at least 1 here. For example, a focus of 7 with 3 tiles becomes 2,
        // and -1 becomes 0.
        focus = Math.min(Math.max(focus, 0), count - 1);

        // A lone tile fills the whole box, except in `strip` and `grid`, which lay it
        // out themselves below.
        if (count == 1 && !"strip".equals(layout) && !"grid".equals(layout)) {
            out[0] = new float[]{0, 0, width, height};
            return out;
        }

        switch (layout) {
        case "focus": {
            // Big tile, rest in one line at an edge.
            float bw, bh;
            // Here count is at least 2, so count - 1 never divides by zero. For example, 1920x1080
            // landscape with 3 tiles gives a focus tile of 1344x1080 and two side tiles of
            // 576x540.
            if (land) { bw = width * 0.70f; bh = height; }
            else { bw = width; bh = height * 0.62f; }
            // Counts only the non-focus tiles, so the side slots stay contiguous wherever the
            // focus tile sits in the order.
            int gutter = 0;
            for (int i = 0; i < count; i++) {
                if (i == focus) out[i] = new float[]{0, 0, bw, bh};
                else if (land) out[i] = new float[]{bw, gutter++ * (height / (count - 1)),
                        width - bw, height / (count - 1)};
                else out[i] = new float[]{gutter++ * (width / (count - 1)), bh,
                        width / (count - 1), height - bh};
            }
            break;
        }
        case "stage": {
            // One wide tile on top, row below.
            float top = height * (land ? 0.74f : 0.55f);
            int col = 0;
            for (int i = 0; i < count; i++) {
                if (i == focus) out[i] = new float[]{0, 0, width, top};
                else {
                    float cw = width / (count - 1);
                    out[i] = new float[]{col++ * cw, top, cw, height - top};
                }
            }
            break;
        }
        case "strip": {
            // Equal row (landscape) / column (portrait) fill of exactly `count` tiles.
            for (int i = 0; i < count; i++) {
                out[i] = land
                        ? new float[]{i * (width / count), 0, width / count, height}
                        : new float[]{0, i * (height / count), width, height / count};
            }
            break;
        }
        case "pip": {
            // The focus tile fills the whole canvas; every other tile becomes a 16:9
            // thumbnail anchored at the bottom-right, stacking upward.
            float margin = Math.min(width, height) * 0.04f;
            // For example, at 1920x1080: margin 43.2, thumbnail 422.4x237.6, with the first one at
            // y 799.2.
            float pipW = width * (land ? 0.22f : 0.40f);
            float pipH = pipW * 9f / 16f;
            int slot = 0;
            for (int i = 0; i < count; i++) {
                if (i == focus) {
                    out[i] = new float[]{0, 0, width, height};
                } else {
                    float x = width - margin - pipW;
                    float y = height - margin - pipH - slot * (pipH + margin / 2f);
                    out[i] = new float[]{x, y, pipW, pipH};
                    slot++;
                }
            }
            break;
        }
        case "grid":
        default: {
            int[] cols; // tiles per row
            if (count == 1) cols = new int[]{1};
            else if (count == 2) cols = land ? new int[]{2} : new int[]{1, 1};
            else if (count == 3) cols = new int[]{2, 1};
            else cols = new int[]{2, 2};
            // For example, 3 tiles at 1920x1080 give rows 540 high: two 960-wide tiles on top and
            // one 1920-wide tile below.
            float rowH = height / cols.length;
            int t = 0;
            for (int r = 0; r < cols.length; r++) {
                for (int c = 0; c < cols[r] && t < count; c++) {
                    out[t++] = new float[]{c * (width / cols[r]), r * rowH, width / cols[r], rowH};
                }
            }
            break;
        }
        }
        return out;
    }
}
