package br.com.zenneren.car;

public final class R {

    private R() {
    }

    public static final class layout {

        public static int video_surface = 0x7f09001c;

        private layout() {
        }
    }

    public static final class drawable {

        public static int official_logo = 0x7f050066;

        public static int app_icon = 0x7f050000;

        public static int launch_mark = 0x7f050058;

        private drawable() {
        }
    }

    public static final class xml {

        public static int data_extraction_rules = 0x7f0e0000;

        public static int network_security_config = 0x7f0e0001;

        public static int update_paths = 0x7f0e0002;

        private xml() {
        }
    }

    public static final class style {

        public static int AppTheme = 0x7f0c0000;

        private style() {
        }
    }
}
