package com.talsaza.school;

/**
 * Resource IDs.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131165277;
        public static int ic_refresh = 2131165278;
        public static int ic_tab_home = 2131165282;
        public static int ic_tab_attendance = 2131165280;
        public static int ic_tab_academics = 2131165279;
        public static int ic_tab_fees = 2131165281;
        public static int ic_tab_results = 2131165284;
        public static int ic_tab_more = 2131165283;
        public static int ic_tab_students = 2131165285;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
    }
}
