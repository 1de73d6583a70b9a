package sk.weltadex.quiettube;

public final class R {
    private R() {
    }

    public static final class color {
        public static int shadowtube_icon_background = 0x7f03000b;

        private color() {
        }
    }

    public static final class drawable {
        public static int nav_account = 0x7f050051;
        public static int nav_home = 0x7f050052;
        public static int nav_library = 0x7f050053;
        public static int nav_search = 0x7f050054;
        public static int shadowtube_banner = 0x7f050061;
        public static int shadowtube_foreground = 0x7f050062;
        public static int shadowtube_mark = 0x7f050063;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int QuietTubeTheme = 0x7f0e0020;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f100000;

        private xml() {
        }
    }
}
