package com.elletix.club;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int icon_background = 2131034219;
        public static int purple_700 = 2131035070;
        public static int white = 2131035085;

        private color() {
        }
    }

    public static final class drawable {
        public static int badge_bg = 2131165306;
        public static int bg_glow_splash = 2131165307;
        public static int circle_avatar_bg = 2131165316;
        public static int circle_green_btn = 2131165317;
        public static int circle_red_btn = 2131165318;
        public static int dot_cyan = 2131165343;
        public static int dot_glow = 2131165344;
        public static int dot_pink = 2131165345;
        public static int dot_violet = 2131165346;
        public static int gaming_neon_ring = 2131165347;
        public static int ic_launcher_background = 2131165362;
        public static int ic_launcher_foreground = 2131165363;
        public static int progress_bg = 2131165505;
        public static int progress_bg_dark = 2131165506;
        public static int progress_bg_light = 2131165507;
        public static int progress_border = 2131165508;
        public static int progress_fill = 2131165509;
        public static int progress_fill_gold = 2131165510;
        public static int progress_fill_premium = 2131165511;
        public static int splash_gradient_glow = 2131165512;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnAccept = 2131230827;
        public static int btnDecline = 2131230828;
        public static int btnNo = 2131230829;
        public static int btnRetry = 2131230830;
        public static int btnUpdate = 2131230831;
        public static int btnYes = 2131230832;
        public static int dot1 = 2131230894;
        public static int dot2 = 2131230895;
        public static int dot3 = 2131230896;
        public static int ivCallerAvatar = 2131230975;
        public static int loadingLayout = 2131230989;
        public static int loadingProgress = 2131230990;
        public static int logoImage = 2131230991;
        public static int navBarSpacer = 2131231056;
        public static int statusBarSpacer = 2131231190;
        public static int systemStatus = 2131231196;
        public static int tvCallStatus = 2131231249;
        public static int tvCallerName = 2131231250;
        public static int tvMatchTitle = 2131231251;
        public static int webView = 2131231269;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_incoming_call = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_splash = 2131427358;
        public static int dialog_exit = 2131427375;
        public static int dialog_update = 2131427376;
        public static int no_internet = 2131427436;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755084;
        public static int google_api_key = 2131755085;
        public static int google_app_id = 2131755086;
        public static int google_crash_reporting_api_key = 2131755087;
        public static int google_storage_bucket = 2131755088;
        public static int project_id = 2131755217;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_MyApplication = 2131820671;
        public static int Theme_MyApplication = 2131821393;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {
        }
    }
}
