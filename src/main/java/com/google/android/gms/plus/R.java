package com.google.android.gms.plus;

public final class R {

    public static final class attr {
        public static final int circleCrop = 2130772030;
        public static final int imageAspectRatio = 2130772029;
        public static final int imageAspectRatioAdjust = 2130772028;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131623968;
        public static final int common_signin_btn_dark_text_default = 2131623969;
        public static final int common_signin_btn_dark_text_disabled = 2131623970;
        public static final int common_signin_btn_dark_text_focused = 2131623971;
        public static final int common_signin_btn_dark_text_pressed = 2131623972;
        public static final int common_signin_btn_default_background = 2131623973;
        public static final int common_signin_btn_light_text_default = 2131623974;
        public static final int common_signin_btn_light_text_disabled = 2131623975;
        public static final int common_signin_btn_light_text_focused = 2131623976;
        public static final int common_signin_btn_light_text_pressed = 2131623977;
        public static final int common_signin_btn_text_dark = 2131624029;
        public static final int common_signin_btn_text_light = 2131624030;
    }

    public static final class drawable {
        public static final int cast_ic_notification_0 = 2130837600;
        public static final int cast_ic_notification_1 = 2130837601;
        public static final int cast_ic_notification_2 = 2130837602;
        public static final int cast_ic_notification_connecting = 2130837603;
        public static final int cast_ic_notification_on = 2130837604;
        public static final int common_full_open_on_phone = 2130837607;
        public static final int common_ic_googleplayservices = 2130837608;
        public static final int common_signin_btn_icon_dark = 2130837609;
        public static final int common_signin_btn_icon_disabled_dark = 2130837610;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837611;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837612;
        public static final int common_signin_btn_icon_disabled_light = 2130837613;
        public static final int common_signin_btn_icon_focus_dark = 2130837614;
        public static final int common_signin_btn_icon_focus_light = 2130837615;
        public static final int common_signin_btn_icon_light = 2130837616;
        public static final int common_signin_btn_icon_normal_dark = 2130837617;
        public static final int common_signin_btn_icon_normal_light = 2130837618;
        public static final int common_signin_btn_icon_pressed_dark = 2130837619;
        public static final int common_signin_btn_icon_pressed_light = 2130837620;
        public static final int common_signin_btn_text_dark = 2130837621;
        public static final int common_signin_btn_text_disabled_dark = 2130837622;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837623;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837624;
        public static final int common_signin_btn_text_disabled_light = 2130837625;
        public static final int common_signin_btn_text_focus_dark = 2130837626;
        public static final int common_signin_btn_text_focus_light = 2130837627;
        public static final int common_signin_btn_text_light = 2130837628;
        public static final int common_signin_btn_text_normal_dark = 2130837629;
        public static final int common_signin_btn_text_normal_light = 2130837630;
        public static final int common_signin_btn_text_pressed_dark = 2130837631;
        public static final int common_signin_btn_text_pressed_light = 2130837632;
        public static final int ic_plusone_medium_off_client = 2130837743;
        public static final int ic_plusone_small_off_client = 2130837744;
        public static final int ic_plusone_standard_off_client = 2130837745;
        public static final int ic_plusone_tall_off_client = 2130837746;
    }

    public static final class id {
        public static final int adjust_height = 2131689489;
        public static final int adjust_width = 2131689488;
        public static final int cast_notification_id = 2131689508;
        public static final int none = 2131689475;
        public static final int normal = 2131689472;
        public static final int wrap_content = 2131689498;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131558406;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131165184;
    }

    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131231050;
        public static final int auth_google_play_services_client_google_display_name = 2131231051;
        public static final int cast_notification_connected_message = 2131231052;
        public static final int cast_notification_connecting_message = 2131231053;
        public static final int cast_notification_disconnect = 2131231054;
        public static final int common_android_wear_notification_needs_update_text = 2131230734;
        public static final int common_android_wear_update_text = 2131230735;
        public static final int common_android_wear_update_title = 2131230736;
        public static final int common_google_play_services_api_unavailable_text = 2131230737;
        public static final int common_google_play_services_enable_button = 2131230738;
        public static final int common_google_play_services_enable_text = 2131230739;
        public static final int common_google_play_services_enable_title = 2131230740;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131230741;
        public static final int common_google_play_services_install_button = 2131230742;
        public static final int common_google_play_services_install_text_phone = 2131230743;
        public static final int common_google_play_services_install_text_tablet = 2131230744;
        public static final int common_google_play_services_install_title = 2131230745;
        public static final int common_google_play_services_invalid_account_text = 2131230746;
        public static final int common_google_play_services_invalid_account_title = 2131230747;
        public static final int common_google_play_services_needs_enabling_title = 2131230748;
        public static final int common_google_play_services_network_error_text = 2131230749;
        public static final int common_google_play_services_network_error_title = 2131230750;
        public static final int common_google_play_services_notification_needs_update_title = 2131230751;
        public static final int common_google_play_services_notification_ticker = 2131230752;
        public static final int common_google_play_services_sign_in_failed_text = 2131230753;
        public static final int common_google_play_services_sign_in_failed_title = 2131230754;
        public static final int common_google_play_services_unknown_issue = 2131230755;
        public static final int common_google_play_services_unsupported_text = 2131230756;
        public static final int common_google_play_services_unsupported_title = 2131230757;
        public static final int common_google_play_services_update_button = 2131230758;
        public static final int common_google_play_services_update_text = 2131230759;
        public static final int common_google_play_services_update_title = 2131230760;
        public static final int common_google_play_services_updating_text = 2131230761;
        public static final int common_google_play_services_updating_title = 2131230762;
        public static final int common_open_on_phone = 2131230763;
        public static final int common_signin_button_text = 2131230764;
        public static final int common_signin_button_text_long = 2131230765;
    }

    public static final class style {
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] LoadingImageView = {2130772028, 2130772029, 2130772030};
    }
}
