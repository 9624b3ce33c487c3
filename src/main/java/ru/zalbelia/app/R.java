package ru.zalbelia.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int night = 2130903055;
        public static int violet = 2130903058;

        private color() {
        }
    }

    public static final class drawable {
        public static int brand_logo = 2131034112;
        public static int ic_notification = 2131034140;
        public static int launcher_foreground = 2131034141;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131427329;
        public static int gcm_defaultSenderId = 2131427356;
        public static int google_api_key = 2131427357;
        public static int google_app_id = 2131427358;
        public static int project_id = 2131427359;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131492864;
        public static int BaseAppTheme = 2131492865;

        private style() {
        }
    }
}
