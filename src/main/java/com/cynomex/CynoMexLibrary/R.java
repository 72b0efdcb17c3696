package com.cynomex.CynoMexLibrary;

public final class R {
    public static final class attr {
        public static final int circleCrop = 2130772180;
        public static final int imageAspectRatio = 2130772179;
        public static final int imageAspectRatioAdjust = 2130772178;
        public static final int buttonSize = 2130772202;
        public static final int colorScheme = 2130772203;
        public static final int scopeUris = 2130772204;
    }

    public static final class color {
        public static final int color_bigview_setting_text_black = 2131427351;
        public static final int color_bigview_setting_text_grey = 2131427353;
        public static final int color_bigview_setting_text_red = 2131427354;
        public static final int color_bigview_setting_text_click = 2131427352;
        public static final int cynomex_secondary_text_material_light = 2131427688;
        public static final int common_google_signin_btn_text_dark = 2131427691;
        public static final int common_google_signin_btn_text_dark_default = 2131427374;
        public static final int common_google_signin_btn_text_dark_disabled = 2131427375;
        public static final int common_google_signin_btn_text_dark_focused = 2131427376;
        public static final int common_google_signin_btn_text_dark_pressed = 2131427377;
        public static final int common_google_signin_btn_text_light     = 2131427692;
        public static final int common_google_signin_btn_text_light_default = 2131427378;
        public static final int common_google_signin_btn_text_light_disabled = 2131427379;
        public static final int common_google_signin_btn_text_light_focused = 2131427380;
        public static final int common_google_signin_btn_text_light_pressed = 2131427381;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837788;
        public static final int common_google_signin_btn_icon_dark = 2130837789;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837790;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837791;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837792;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837793;
        public static final int common_google_signin_btn_icon_light = 2130837794;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837795;
        public static final int common_google_signin_btn_icon_light_focused = 2130837796;
        public static final int common_google_signin_btn_icon_light_normal = 2130837797;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837798;
        public static final int common_google_signin_btn_text_dark = 2130837799;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837800;
        public static final int common_google_signin_btn_text_dark_focused = 2130837801;
        public static final int common_google_signin_btn_text_dark_normal = 2130837802;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837803;
        public static final int common_google_signin_btn_text_light = 2130837804;
        public static final int common_google_signin_btn_text_light_disabled = 2130837805;
        public static final int common_google_signin_btn_text_light_focused = 2130837806;
        public static final int common_google_signin_btn_text_light_normal = 2130837807;
        public static final int common_google_signin_btn_text_light_pressed = 2130837808;
        public static final int common_ic_googleplayservices = 2130837809;

        public static final int btn_bg = 2130837720;
        public static final int btn_close = 2130837723;
        public static final int btn_close_click = 2130837724;
        public static final int btn_closeevent = 2130837725;
        public static final int btn_closeevent_click = 2130837726;
        public static final int btn_icon_set = 2130837731;
        public static final int btn_icon_share = 2130837732;
        public static final int btn_icon_view = 2130837733;
        public static final int sl_bigview_btn_bg = 2130838939;
        public static final int color_bigview_btn_bg_normal = 2130839027;
        public static final int color_bigview_btn_bg_click = 2130839026;
        public static final int box_alert = 2130837717;

        public static final int al_icon = 2130837589;
        public static final int al_icon_0_1 = 2130837590;
        public static final int al_icon_0_1_5 = 2130837591;
        public static final int al_icon_0_2 = 2130837592;
        public static final int al_icon_0_2_5 = 2130837593;
        public static final int al_icon_0_3 = 2130837594;
        public static final int al_icon_0_3_5 = 2130837595;
        public static final int al_icon_0_4 = 2130837596;
        public static final int al_icon_0_4_5 = 2130837597;
        public static final int al_icon_0_5 = 2130837598;
        public static final int al_icon_0_5_5 = 2130837599;
        public static final int al_icon_0_6 = 2130837600;
        public static final int al_icon_0_6_5 = 2130837601;
        public static final int al_icon_0_7 = 2130837602;
        public static final int al_icon_0_7_5 = 2130837603;
        public static final int al_icon_1_1 = 2130837604;
        public static final int al_icon_1_1_5 = 2130837605;
        public static final int al_icon_1_2 = 2130837606;
        public static final int al_icon_1_2_5 = 2130837607;
        public static final int al_icon_1_3 = 2130837608;
        public static final int al_icon_1_3_5 = 2130837609;
        public static final int al_icon_1_4 = 2130837610;
        public static final int al_icon_1_4_5 = 2130837611;
        public static final int al_icon_1_5 = 2130837612;
        public static final int al_icon_1_5_5 = 2130837613;
        public static final int al_icon_2_1 = 2130837614;
        public static final int al_icon_2_1_5 = 2130837615;
        public static final int al_icon_2_2 = 2130837616;
        public static final int al_icon_2_2_5 = 2130837617;
        public static final int al_icon_3_1 = 2130837618;
        public static final int al_icon_3_1_5 = 2130837619;
        public static final int al_icon_3_2 = 2130837620;
        public static final int al_icon_3_2_5 = 2130837621;
        public static final int al_icon_3_3 = 2130837622;
        public static final int al_icon_3_3_5 = 2130837623;
        public static final int al_icon_3_4 = 2130837624;
        public static final int al_icon_3_4_5 = 2130837625;
        public static final int al_icon_3_5 = 2130837626;
        public static final int al_icon_3_5_5 = 2130837627;
        public static final int al_icon_3_6 = 2130837628;
        public static final int al_icon_3_6_5 = 2130837629;
        public static final int al_icon_3_7 = 2130837630;
        public static final int al_icon_3_7_5 = 2130837631;
        public static final int al_icon_4_1 = 2130837632;
        public static final int al_icon_4_1_5 = 2130837633;
        public static final int al_icon_4_2 = 2130837634;
        public static final int al_icon_4_2_5 = 2130837635;
        public static final int al_icon_4_3 = 2130837636;
        public static final int al_icon_4_3_5 = 2130837637;
        public static final int al_icon_4_4 = 2130837638;
        public static final int al_icon_4_4_5 = 2130837639;
        public static final int al_icon_4_5 = 2130837640;
        public static final int al_icon_4_5_5 = 2130837641;
        public static final int al_icon_5_1 = 2130837642;
        public static final int al_icon_5_1_5 = 2130837643;
        public static final int al_icon_5_2 = 2130837644;
        public static final int al_icon_5_2_5 = 2130837645;
        public static final int al_icon_5_3 = 2130837646;
        public static final int al_icon_5_3_5 = 2130837647;
        public static final int al_icon_5_4 = 2130837648;
        public static final int al_icon_5_4_5 = 2130837649;
        public static final int al_icon_6_1 = 2130837650;
        public static final int al_icon_6_1_5 = 2130837651;
        public static final int al_icon_6_2 = 2130837652;
        public static final int al_icon_6_2_5 = 2130837653;
        public static final int al_icon_6_3 = 2130837654;
        public static final int al_icon_6_3_5 = 2130837655;
        public static final int al_icon_6_4 = 2130837656;
        public static final int al_icon_6_4_5 = 2130837657;
        public static final int al_icon_6_5 = 2130837658;
        public static final int al_icon_6_5_5 = 2130837659;
        public static final int al_icon_7_1 = 2130837660;
        public static final int al_icon_7_1_5 = 2130837661;
        public static final int al_icon_7_2 = 2130837662;
        public static final int al_icon_7_2_5 = 2130837663;
        public static final int al_icon_7_3 = 2130837664;
        public static final int al_icon_7_3_5 = 2130837665;
        public static final int al_icon_7_4 = 2130837666;
        public static final int al_icon_7_4_5 = 2130837667;
        public static final int al_icon_7_5 = 2130837668;
        public static final int al_icon_7_5_5 = 2130837669;
        public static final int al_icon_8_1 = 2130837670;
        public static final int al_icon_8_1_5 = 2130837671;
        public static final int al_icon_9_1 = 2130837672;
        public static final int al_icon_9_1_5 = 2130837673;
        public static final int al_icon_9_2 = 2130837674;
        public static final int al_icon_9_2_5 = 2130837675;
        public static final int al_icon_9_3 = 2130837676;
        public static final int al_icon_9_3_5 = 2130837677;
        public static final int al_icon_9_4 = 2130837678;
        public static final int al_icon_9_4_5 = 2130837679;
        public static final int al_icon_9_5 = 2130837680;
        public static final int al_icon_9_5_5 = 2130837681;
        public static final int banner_320 = 2130837700;
        public static final int pm_ad_logo_300 = 2130837975;
        public static final int pm_ad_logo_320 = 2130837976;
        public static final int pm_ad_logo_728 = 2130837977;
        public static final int pm_ic_01 = 2130837978;
        public static final int pm_ic_02 = 2130837979;
        public static final int pm_ic_03 = 2130837980;
        public static final int pm_ic_04 = 2130837981;
        public static final int pm_ic_05 = 2130837982;
        public static final int pm_ic_06 = 2130837983;
        public static final int pm_ic_07 = 2130837984;
        public static final int pm_ic_08 = 2130837985;
        public static final int pm_status_01 = 2130837986;
        public static final int pm_status_02 = 2130837987;
        public static final int pm_status_03 = 2130837988;
        public static final int pm_status_04 = 2130837989;
        public static final int pm_status_05 = 2130837990;
    }

    public static final class id {
        public static final int adjust_height = 2131558456;
        public static final int adjust_width = 2131558457;
        public static final int auto = 2131558466;

        public static final int wide = 2131558465;
        public static final int standard = 2131558464;
        public static final int dark = 2131558467;
        public static final int light = 2131558468;
        public static final int icon_only = 2131558463;
        public static final int none = 2131558424;

        public static final int b_button_share = 2131558553;
        public static final int b_button_look = 2131558552;
        public static final int b_button_setting = 2131558551;
        public static final int b_textview_subtitle = 2131558548;
        public static final int b_textview_title = 2131558547;
        public static final int b_imageview_icon = 2131558546;
        public static final int b_imageview_bigimage = 2131558550;
        public static final int b_content = 2131558549;

        public static final int AppIcon = 2131558627;
        public static final int AppName = 2131558628;
        public static final int ProMe_NotificationClickIcon = 2131558633;
        public static final int ProMe_NotificationIcon = 2131558631;
        public static final int ProMe_NotificationImage = 2131558630;
        public static final int ProMe_NotificationLayout = 2131558629;
        public static final int ProMe_NotificationLogo = 2131558634;
        public static final int ProMe_NotificationText = 2131558632;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131623940;
    }

    public static final class layout {
        public static final int bv_content = 2130903072;
        public static final int bv_basic = 2130903071;
        public static final int prome_layout = 2130903106;
    }

    public static final class string {
        public static final int app_name = 2131165297;

        public static final int common_google_play_services_enable_button = 2131165220;
        public static final int common_google_play_services_enable_text = 2131165221;
        public static final int common_google_play_services_enable_title = 2131165222;
        public static final int common_google_play_services_install_button = 2131165223;
        public static final int common_google_play_services_install_text_phone = 2131165224;
        public static final int common_google_play_services_install_text_tablet = 2131165225;
        public static final int common_google_play_services_install_title = 2131165226;
        public static final int common_google_play_services_notification_ticker = 2131165227;
        public static final int common_google_play_services_unknown_issue = 2131165228;
        public static final int common_google_play_services_unsupported_text = 2131165229;
        public static final int common_google_play_services_unsupported_title = 2131165230;
        public static final int common_google_play_services_update_button = 2131165231;
        public static final int common_google_play_services_update_text = 2131165232;
        public static final int common_google_play_services_update_title = 2131165233;
        public static final int common_google_play_services_updating_text = 2131165234;
        public static final int common_google_play_services_updating_title = 2131165235;
        public static final int common_google_play_services_wear_update_text = 2131165236;
        public static final int common_open_on_phone = 2131165237;
        public static final int common_signin_button_text = 2131165238;
        public static final int common_signin_button_text_long = 2131165239;
    }

    public static final class style {
        public static final int CynoMexDialogTheme = 2131296292;

        public static final int bv_text_content = 2131296400;
        public static final int bv_text_title = 2131296401;

        public static final int bigview_seperate_line_style = 2131296636;
        public static final int bigview_func_btn_style = 2131296635;
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        public static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust,
                R.attr.imageAspectRatio,
                        R.attr.circleCrop};
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
    }
}
