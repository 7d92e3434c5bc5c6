package com.elnodor.car;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2131165277;
        public static int neon_button_menu = 2131165278;
        public static int neon_button_sheet = 2131165279;
        public static int neon_icon_sheet = 2131165280;

        public static int pusicar_app_icon = 2131165294;
        public static int pusicar_art_front = 2131165295;
        public static int pusicar_art_settings = 2131165296;
        public static int pusicar_art_surround = 2131165297;
        public static int pusicar_art_taxi = 2131165298;
        public static int pusicar_art_tv = 2131165299;
        public static int pusicar_art_youtube = 2131165300;
        public static int pusicar_banner_bg = 2131165301;
        public static int pusicar_card_bg = 2131165302;
        public static int pusicar_icon_front = 2131165303;
        public static int pusicar_icon_settings = 2131165304;
        public static int pusicar_icon_surround = 2131165305;
        public static int pusicar_icon_taxi = 2131165306;
        public static int pusicar_icon_tv = 2131165307;
        public static int pusicar_icon_youtube = 2131165308;
        public static int pusicar_logo = 2131165309;
        public static int pusicar_phone_bg = 2131165310;
        public static int pusicar_splash_60 = 2131165311;

        private drawable() {}
    }

    public static final class id {
        public static int activate = 2131230777;
        public static int activate_full = 2131230778;
        public static int activation_container = 2131230779;
        public static int app_version = 2131230784;
        public static int brand_splash = 2131230789;
        public static int copy_device_id = 2131230798;
        public static int detail = 2131230803;
        public static int device_id = 2131230804;
        public static int display_settings = 2131230807;
        public static int features_label = 2131230813;
        public static int license_code = 2131230826;
        public static int license_hint_label = 2131230827;
        public static int license_message = 2131230828;
        public static int license_required_label = 2131230829;
        public static int online_email = 2131230845;
        public static int online_register = 2131230846;
        public static int online_status = 2131230847;
        public static int online_update = 2131230848;
        public static int phone_content = 2131230850;
        public static int phone_logo = 2131230851;
        public static int phone_scroll = 2131230852;
        public static int product_subtitle_view = 2131230853;
        public static int product_title = 2131230854;
        public static int reconnect = 2131230858;
        public static int runtime_container = 2131230862;
        public static int splash_image = 2131230884;
        public static int splash_version = 2131230885;
        public static int status = 2131230890;
        public static int trial_banner = 2131230917;
        public static int utility_card = 2131230922;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class string {
        public static int activate = 2131492891;
        public static int activate_full = 2131492892;

        public static int app_name = 2131492894;
        public static int copy_device_id = 2131492902;
        public static int features = 2131492912;
        public static int license_code_hint = 2131492913;
        public static int license_hint = 2131492914;
        public static int license_required = 2131492915;
        public static int product_subtitle = 2131492916;
        public static int reconnect = 2131492917;
        public static int status_ready = 2131492920;
        public static int status_waiting = 2131492921;
        public static int taxi_accessibility_description = 2131492922;
        public static int taxi_app_name = 2131492923;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131558405;

        private style() {}
    }

    public static final class xml {
        public static int accessory_filter = 2131689472;

        public static int c = 2131689473;
        public static int file_paths = 2131689474;
        public static int taxi_accessibility = 2131689475;

        private xml() {}
    }
}
