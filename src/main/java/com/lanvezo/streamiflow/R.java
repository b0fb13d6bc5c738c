package com.lanvezo.streamiflow;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131099733;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_logo = 2131230802;
        public static int ic_launcher_foreground = 2131230922;
        public static int launch_background = 2131230923;
        public static int tv_banner = 2131230943;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131820655;
        public static int google_api_key = 2131820656;
        public static int google_app_id = 2131820657;
        public static int google_crash_reporting_api_key = 2131820658;
        public static int google_storage_bucket = 2131820659;
        public static int project_id = 2131820676;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131886274;
        public static int NormalTheme = 2131886275;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132017154;

        private xml() {
        }
    }

    private R() {
    }
}
