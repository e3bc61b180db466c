package io.dratato.rxfirebase;

public final class R {
    private R() {}

    public static final class attr {
        public static final int buttonSize = 2130968657;

        public static final int circleCrop = 2130968671;

        public static final int colorScheme = 2130968691;

        public static final int imageAspectRatio = 2130968787;

        public static final int imageAspectRatioAdjust = 2130968788;

        public static final int scopeUris = 2130968941;

        private attr() {}
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131099703;

        public static final int common_google_signin_btn_text_dark_default = 2131099704;

        public static final int common_google_signin_btn_text_dark_disabled = 2131099705;

        public static final int common_google_signin_btn_text_dark_focused = 2131099706;

        public static final int common_google_signin_btn_text_dark_pressed = 2131099707;

        public static final int common_google_signin_btn_text_light = 2131099708;

        public static final int common_google_signin_btn_text_light_default = 2131099709;

        public static final int common_google_signin_btn_text_light_disabled = 2131099710;

        public static final int common_google_signin_btn_text_light_focused = 2131099711;

        public static final int common_google_signin_btn_text_light_pressed = 2131099712;

        private color() {}
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131230844;

        public static final int common_google_signin_btn_icon_dark = 2131230845;

        public static final int common_google_signin_btn_icon_dark_focused = 2131230846;

        public static final int common_google_signin_btn_icon_dark_normal = 2131230847;

        public static final int common_google_signin_btn_icon_light = 2131230850;

        public static final int common_google_signin_btn_icon_light_focused = 2131230851;

        public static final int common_google_signin_btn_icon_light_normal = 2131230852;

        public static final int common_google_signin_btn_text_dark = 2131230854;

        public static final int common_google_signin_btn_text_dark_focused = 2131230855;

        public static final int common_google_signin_btn_text_dark_normal = 2131230856;

        public static final int common_google_signin_btn_text_light = 2131230859;

        public static final int common_google_signin_btn_text_light_focused = 2131230860;

        public static final int common_google_signin_btn_text_light_normal = 2131230861;

        private drawable() {}
    }

    public static final class id {
        public static final int adjust_height = 2131361843;

        public static final int adjust_width = 2131361844;

        public static final int auto = 2131361858;

        public static final int dark = 2131361931;

        public static final int icon_only = 2131361991;

        public static final int light = 2131362009;

        public static final int none = 2131362063;

        public static final int standard = 2131362190;

        public static final int wide = 2131362297;

        private id() {}
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427335;

        private integer() {}
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131755092;

        public static final int common_google_play_services_enable_text = 2131755093;

        public static final int common_google_play_services_enable_title = 2131755094;

        public static final int common_google_play_services_install_button = 2131755095;

        public static final int common_google_play_services_install_text = 2131755096;

        public static final int common_google_play_services_install_title = 2131755097;

        public static final int common_google_play_services_notification_ticker = 2131755099;

        public static final int common_google_play_services_unknown_issue = 2131755100;

        public static final int common_google_play_services_unsupported_text = 2131755101;

        public static final int common_google_play_services_update_button = 2131755102;

        public static final int common_google_play_services_update_text = 2131755103;

        public static final int common_google_play_services_update_title = 2131755104;

        public static final int common_google_play_services_updating_text = 2131755105;

        public static final int common_google_play_services_wear_update_text = 2131755106;

        public static final int common_open_on_phone = 2131755107;

        public static final int common_signin_button_text = 2131755108;

        public static final int common_signin_button_text_long = 2131755109;

        private string() {}
    }

    public static final class styleable {
        public static final int[] LoadingImageView = { 2130968671, 2130968787
                , 2130968788 };

        public static final int LoadingImageView_circleCrop = 0;

        public static final int LoadingImageView_imageAspectRatio = 1;

        public static final int LoadingImageView_imageAspectRatioAdjust = 2;

        public static final int[] SignInButton = { 2130968657, 2130968691, 2130968941 };

        public static final int SignInButton_buttonSize = 0;

        public static final int SignInButton_colorScheme = 1;

        public static final int SignInButton_scopeUris = 2;

        private styleable() {}
    }
}
