package kr.co.sysavan.sspush.gcm;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130771984;
        public static final int circleCrop = 2130771973;
        public static final int colorScheme = 2130771985;
        public static final int imageAspectRatio = 2130771972;
        public static final int imageAspectRatioAdjust = 2130771971;
        public static final int scopeUris = 2130771986;
    }

    public static final class bool {
        public static final int sspatcher_ssipdp_use_check_signature = 2131230720;
        public static final int sspatcher_ssudid_use_external_force = 2131230721;
        public static final int sspatcher_ssudid_use_external_under_android_m = 2131230722;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131296272;
        public static final int common_google_signin_btn_text_dark_default = 2131296256;
        public static final int common_google_signin_btn_text_dark_disabled = 2131296257;
        public static final int common_google_signin_btn_text_dark_focused = 2131296258;
        public static final int common_google_signin_btn_text_dark_pressed = 2131296259;
        public static final int common_google_signin_btn_text_light = 2131296273;
        public static final int common_google_signin_btn_text_light_default = 2131296260;
        public static final int common_google_signin_btn_text_light_disabled = 2131296261;
        public static final int common_google_signin_btn_text_light_focused = 2131296262;
        public static final int common_google_signin_btn_text_light_pressed = 2131296263;
        public static final int common_plus_signin_btn_text_dark = 2131296274;
        public static final int common_plus_signin_btn_text_dark_default = 2131296264;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131296265;
        public static final int common_plus_signin_btn_text_dark_focused = 2131296266;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131296267;
        public static final int common_plus_signin_btn_text_light = 2131296275;
        public static final int common_plus_signin_btn_text_light_default = 2131296268;
        public static final int common_plus_signin_btn_text_light_disabled = 2131296269;
        public static final int common_plus_signin_btn_text_light_focused = 2131296270;
        public static final int common_plus_signin_btn_text_light_pressed = 2131296271;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837565;
        public static final int common_google_signin_btn_icon_dark = 2130837566;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837567;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837568;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837569;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837570;
        public static final int common_google_signin_btn_icon_light = 2130837571;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837572;
        public static final int common_google_signin_btn_icon_light_focused = 2130837573;
        public static final int common_google_signin_btn_icon_light_normal = 2130837574;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837575;
        public static final int common_google_signin_btn_text_dark = 2130837576;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837577;
        public static final int common_google_signin_btn_text_dark_focused = 2130837578;
        public static final int common_google_signin_btn_text_dark_normal = 2130837579;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837580;
        public static final int common_google_signin_btn_text_light = 2130837581;
        public static final int common_google_signin_btn_text_light_disabled = 2130837582;
        public static final int common_google_signin_btn_text_light_focused = 2130837583;
        public static final int common_google_signin_btn_text_light_normal = 2130837584;
        public static final int common_google_signin_btn_text_light_pressed = 2130837585;
        public static final int common_ic_googleplayservices = 2130837586;
        public static final int common_plus_signin_btn_icon_dark = 2130837587;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837588;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837589;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837590;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837591;
        public static final int common_plus_signin_btn_icon_light = 2130837592;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837593;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837594;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837595;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837596;
        public static final int common_plus_signin_btn_text_dark = 2130837597;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837598;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837599;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837600;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837601;
        public static final int common_plus_signin_btn_text_light = 2130837602;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837603;
        public static final int common_plus_signin_btn_text_light_focused = 2130837604;
        public static final int common_plus_signin_btn_text_light_normal = 2130837605;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837606;
    }

    public static final class id {
        public static final int adjust_height = 2131427328;
        public static final int adjust_width = 2131427329;
        public static final int auto = 2131427334;
        public static final int dark = 2131427335;
        public static final int icon_only = 2131427331;
        public static final int light = 2131427336;
        public static final int none = 2131427330;
        public static final int standard = 2131427332;
        public static final int wide = 2131427333;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361792;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131099648;
        public static final int common_google_play_services_enable_text = 2131099649;
        public static final int common_google_play_services_enable_title = 2131099650;
        public static final int common_google_play_services_install_button = 2131099651;
        public static final int common_google_play_services_install_text_phone = 2131099652;
        public static final int common_google_play_services_install_text_tablet = 2131099653;
        public static final int common_google_play_services_install_title = 2131099654;
        public static final int common_google_play_services_notification_ticker = 2131099655;
        public static final int common_google_play_services_unknown_issue = 2131099656;
        public static final int common_google_play_services_unsupported_text = 2131099657;
        public static final int common_google_play_services_unsupported_title = 2131099658;
        public static final int common_google_play_services_update_button = 2131099659;
        public static final int common_google_play_services_update_text = 2131099660;
        public static final int common_google_play_services_update_title = 2131099661;
        public static final int common_google_play_services_updating_text = 2131099662;
        public static final int common_google_play_services_updating_title = 2131099663;
        public static final int common_google_play_services_wear_update_text = 2131099664;
        public static final int common_open_on_phone = 2131099665;
        public static final int common_signin_button_text = 2131099666;
        public static final int common_signin_button_text_long = 2131099667;
        public static final int sspatcher_check_update = 2131099686;
        public static final int sspatcher_dlg_cancel = 2131099687;
        public static final int sspatcher_dlg_confirm = 2131099688;
        public static final int sspatcher_dlg_exit = 2131099689;
        public static final int sspatcher_dlg_retry = 2131099690;
        public static final int sspatcher_dlg_update = 2131099691;
        public static final int sspatcher_fatal_dlg_title = 2131099692;
        public static final int sspatcher_fatal_failed_to_connect_to_server = 2131099693;
        public static final int sspatcher_network_airplane = 2131099694;
        public static final int sspatcher_network_file_invalid = 2131099695;
        public static final int sspatcher_network_file_not_downloaded = 2131099696;
        public static final int sspatcher_network_not_available = 2131099697;
        public static final int sspatcher_network_timeout = 2131099698;
        public static final int sspatcher_notice_dlg_title = 2131099699;
        public static final int sspatcher_patcher_updating_now = 2131099700;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[] {2130771971, 2130771972, 2130771973};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[] {2130771984, 2130771985, 2130771986};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
