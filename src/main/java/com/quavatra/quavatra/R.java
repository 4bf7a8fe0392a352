package com.quavatra.quavatra;

public final class R {
    private R() {}

    public static final class array {
        public static int bundled_libs = 2130771968;
        public static int load_local_libs = 2130771969;
        public static int qt_libs = 2130771970;

        private array() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;

        private mipmap() {}
    }

    public static final class string {
        public static int bundle_local_qt_libs = 2131427329;
        public static int fatal_error_msg = 2131427355;
        public static int gcm_defaultSenderId = 2131427357;
        public static int google_api_key = 2131427358;
        public static int google_app_id = 2131427359;
        public static int google_crash_reporting_api_key = 2131427360;
        public static int google_storage_bucket = 2131427361;
        public static int project_id = 2131427362;
        public static int system_libs_prefix = 2131427364;
        public static int use_local_qt_libs = 2131427365;

        private string() {}
    }

    public static final class xml {
        public static int qtprovider_paths = 2131623936;

        private xml() {}
    }
}
