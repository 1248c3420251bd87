package ch.dorvirex.tv.android;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131034203;
        public static int ic_launcher_foreground = 2131034204;
        public static int ic_tile_info = 2131034205;
        public static int ic_tile_lists = 2131034206;
        public static int ic_tile_look = 2131034207;
        public static int ic_tile_numbers = 2131034208;
        public static int ic_tile_play = 2131034209;
        public static int ic_tile_sources = 2131034210;
        public static int tv_banner = 2131034300;
    }

    public static final class font {
        private font() {}

        public static int geist_medium = 2131099648;
        public static int geist_mono_regular = 2131099649;
        public static int geist_regular = 2131099650;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131558400;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131689472;
    }
}
