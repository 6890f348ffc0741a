package com.garrodex.guardianplugin;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int device_admin = 0x7f030000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f010000;
        public static int device_admin_desc = 0x7f010001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f020000;
    }
}
