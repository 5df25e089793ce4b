package com.lorverix.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ink = 0x7f03000c;
        public static int gold = 0x7f03000b;
        public static int vermilion = 0x7f030016;
        public static int surface = 0x7f030013;
        public static int paper = 0x7f030010;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f05005a;
        public static int ic_launcher_foreground = 0x7f05005b;
        public static int ic_launcher_monochrome = 0x7f05005c;
        public static int ic_logo = 0x7f05005d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Lorverix = 0x7f0d0036;
        public static int Theme_Lorverix_Splash = 0x7f0d0037;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
        public static int file_paths = 0x7f0f0002;
        public static int network_security_config = 0x7f0f0003;
    }

}
