package com.velvitor.vnn;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131820839;
        public static final int TextAppearance_Compat_Notification_Info = 2131820840;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820842;
        public static final int TextAppearance_Compat_Notification_Time = 2131820845;
        public static final int TextAppearance_Compat_Notification_Title = 2131820847;
        public static final int Widget_Compat_NotificationActionContainer = 2131820967;
        public static final int Widget_Compat_NotificationActionText = 2131820968;
    }

    public static final class string {
        private string() {
        }

        public static final int status_bar_notification_info_overflow = 2131755269;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] FontFamily = {2130968762, 2130968763, 2130968764, 2130968765, 2130968766, 2130968767};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130968760, 2130968768, 2130968769};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 2131492999;
        public static final int notification_action_tombstone = 2131493000;
        public static final int notification_template_custom_big = 2131493007;
        public static final int notification_template_icon_group = 2131493008;
        public static final int notification_template_part_chronometer = 2131493012;
        public static final int notification_template_part_time = 2131493013;
    }

    public static final class integer {
        private integer() {
        }

        public static final int status_bar_notification_info_maxnum = 2131427338;
    }

    public static final class id {
        private id() {
        }

        public static final int action_container = 2131361812;
        public static final int action_divider = 2131361815;
        public static final int action_image = 2131361817;
        public static final int action_text = 2131361829;
        public static final int actions = 2131361830;
        public static final int async = 2131361857;
        public static final int blocking = 2131361864;
        public static final int chronometer = 2131361902;
        public static final int forever = 2131361967;
        public static final int icon = 2131361988;
        public static final int icon_group = 2131361990;
        public static final int info = 2131361995;
        public static final int italic = 2131361999;
        public static final int line1 = 2131362010;
        public static final int line3 = 2131362011;
        public static final int normal = 2131362064;
        public static final int notification_background = 2131362065;
        public static final int notification_main_column = 2131362066;
        public static final int notification_main_column_container = 2131362067;
        public static final int right_icon = 2131362123;
        public static final int right_side = 2131362124;
        public static final int text = 2131362214;
        public static final int text2 = 2131362215;
        public static final int time = 2131362234;
        public static final int title = 2131362235;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 2131230963;
        public static final int notification_bg = 2131230964;
        public static final int notification_bg_low = 2131230965;
        public static final int notification_bg_low_normal = 2131230966;
        public static final int notification_bg_low_pressed = 2131230967;
        public static final int notification_bg_normal = 2131230968;
        public static final int notification_bg_normal_pressed = 2131230969;
        public static final int notification_icon_background = 2131230970;
        public static final int notification_template_icon_bg = 2131230971;
        public static final int notification_template_icon_low_bg = 2131230972;
        public static final int notification_tile_bg = 2131230973;
        public static final int notify_panel_notification_icon_bg = 2131230974;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131165268;
        public static final int compat_button_inset_vertical_material = 2131165269;
        public static final int compat_button_padding_horizontal_material = 2131165270;
        public static final int compat_button_padding_vertical_material = 2131165271;
        public static final int compat_control_corner_material = 2131165272;
        public static final int notification_action_icon_size = 2131165345;
        public static final int notification_action_text_size = 2131165346;
        public static final int notification_big_circle_margin = 2131165347;
        public static final int notification_content_margin_start = 2131165348;
        public static final int notification_large_icon_height = 2131165349;
        public static final int notification_large_icon_width = 2131165350;
        public static final int notification_main_column_padding_top = 2131165351;
        public static final int notification_media_narrow_margin = 2131165352;
        public static final int notification_right_icon_size = 2131165353;
        public static final int notification_right_side_padding_top = 2131165354;
        public static final int notification_small_icon_background_padding = 2131165355;
        public static final int notification_small_icon_size_as_large = 2131165356;
        public static final int notification_subtext_size = 2131165357;
        public static final int notification_top_pad = 2131165358;
        public static final int notification_top_pad_large_text = 2131165359;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 2131099755;
        public static final int notification_icon_bg_color = 2131099756;
        public static final int ripple_material_light = 2131099768;
        public static final int secondary_text_default_material_light = 2131099775;
    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 2130968760;
        public static final int fontProviderAuthority = 2130968762;
        public static final int fontProviderCerts = 2130968763;
        public static final int fontProviderFetchStrategy = 2130968764;
        public static final int fontProviderFetchTimeout = 2130968765;
        public static final int fontProviderPackage = 2130968766;
        public static final int fontProviderQuery = 2130968767;
        public static final int fontStyle = 2130968768;
        public static final int fontWeight = 2130968769;
    }
}
