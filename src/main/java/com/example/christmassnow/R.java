package com.example.christmassnow;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2130968582;
        public static int wallpaper_thumbnail = 2130968596;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131230721;
        public static int wallpaper_description = 2131230809;
        public static int wallpaper_label = 2131230810;
    }

    public static final class xml {
        private xml() {
        }

        public static int wallpaper = 2131427328;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131296256;
    }
}
