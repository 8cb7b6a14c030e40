package com.dorroro.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int alpha_bg = 2131099676;
        public static int alpha_line = 2131099678;
        public static int alpha_gold = 2131099677;
        public static int alpha_muted = 2131099679;
        public static int alpha_bar = 2131099675;
        public static int alpha_tab_color = 2131099680;
        public static int ic_launcher_background = 2131099711;
    }

    public static final class drawable {
        private drawable() {}
        public static int alpha_logo = 2131230801;
        public static int alpha_button = 2131230800;
        public static int ic_tab_signals = 2131230823;
        public static int ic_tab_tools = 2131230825;
        public static int ic_tab_bots = 2131230822;
        public static int ic_tab_wallet = 2131230826;
        public static int ic_tab_subscribe = 2131230824;
        public static int splash = 2131230841;
        public static int ic_launcher_foreground = 2131230821;
        public static int ic_launcher_background = 2131230820;
    }

    public static final class id {
        private id() {}
        public static int alpha_root = 2131296318;
        public static int alpha_lock = 2131296317;
        public static int alpha_unlock = 2131296321;
        public static int alpha_tabs_divider = 2131296320;
        public static int alpha_tabs = 2131296319;
        public static int tab_signals = 2131296424;
        public static int tab_tools = 2131296426;
        public static int tab_bots = 2131296423;
        public static int tab_wallet = 2131296427;
        public static int tab_subscribe = 2131296425;
        public static int webview = 2131296464;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492892;
        public static int capacitor_bridge_layout_main = 2131492893;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820545;
        public static int config = 2131820544;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int package_name = 2131623986;
        public static int custom_url_scheme = 2131623973;
        public static int title_activity_main = 2131623989;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;
    }

    public static final class style {
        private style() {}
        public static int AlphaTab = 2131689474;
        public static int AppTheme_NoActionBarLaunch = 2131689480;
        public static int AppTheme_NoActionBar = 2131689479;
        public static int AppTheme = 2131689478;
    }
}
