package work.stanton.mcheyne;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f040000;
        private string() {}
    }

    public static final class drawable {
        public static int ic_back = 0x7f020000;
        public static int ic_calendar = 0x7f020001;
        public static int ic_check = 0x7f020002;
        public static int ic_launcher_fg = 0x7f020003;
        public static int ic_launcher_mono = 0x7f020004;
        public static int ic_left = 0x7f020005;
        public static int ic_media_pause = 0x7f020006;
        public static int ic_media_play = 0x7f020007;
        public static int ic_media_skip_next = 0x7f020008;
        public static int ic_media_skip_prev = 0x7f020009;
        public static int ic_media_stop = 0x7f02000a;
        public static int ic_notes = 0x7f02000b;
        public static int ic_notif = 0x7f02000c;
        public static int ic_pause = 0x7f02000d;
        public static int ic_play = 0x7f02000e;
        public static int ic_right = 0x7f02000f;
        public static int ic_settings = 0x7f020010;
        public static int ic_share = 0x7f020011;
        public static int ic_skip_next = 0x7f020012;
        public static int ic_skip_prev = 0x7f020013;
        public static int ic_stop = 0x7f020014;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() {}
    }

    public static final class color {
        public static int accent = 0x7f010000;
        public static int bg = 0x7f010001;
        public static int icon_bg = 0x7f010002;
        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;
        private style() {}
    }
}
