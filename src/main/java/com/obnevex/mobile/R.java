package com.obnevex.mobile;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }

        public static int brand_medallion = 0x7f040000;
        public static int ic_notification = 0x7f040016;
        public static int launcher_medallion = 0x7f040017;
    }

    public static final class raw {
        private raw() { }

        public static int isrg_root_x1 = 0x7f080001;
    }

    public static final class string {
        private string() { }

        public static int gcm_defaultSenderId = 0x7f090013;
        public static int google_api_key = 0x7f090014;
        public static int google_app_id = 0x7f090015;
        public static int project_id = 0x7f090016;
    }

    public static final class style {
        private style() { }

        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() { }

        public static int data_extraction_rules = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
    }
}
