package com.garritia.game;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050079;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700d3;
        public static int ic_launcher_foreground = 0x7f0700d4;
        public static int splash = 0x7f0701fa;

        private drawable() {}
    }

    public static final class id {
        public static int main_root = 0x7f09019d;
        public static int webview = 0x7f090419;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11003d;
        public static int custom_url_scheme = 0x7f110056;
        public static int package_name = 0x7f1100c9;
        public static int title_activity_main = 0x7f1101bb;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f12000c;
        public static int AppTheme_NoActionBar = 0x7f12000d;
        public static int AppTheme_NoActionBarLaunch = 0x7f12000e;

        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f140000;
        public static int csj_file_paths = 0x7f140001;
        public static int file_paths = 0x7f140002;
        public static int gdt_file_path = 0x7f140003;
        public static int network_security_config = 0x7f140004;

        private xml() {}
    }
}
