package kr.co.sysavan.comico;

/** Automatic generated resource index */
public final class R {

    /** Resource identifiers for animations */
    public static final class anim {
        /**
 Identifier of the animation <code>menu_thumbnail_reverse_up</code>.
         */
        public static final int menu_thumbnail_reverse_up = 0x7f040004;
        /**
 Identifier of the animation <code>slide_in_left</code>.
         */
        public static final int slide_in_left = 0x7f040006;
        /**
 Identifier of the animation <code>slide_in_right</code>.
         */
        public static final int slide_in_right = 0x7f040007;
        /**
 Identifier of the animation <code>slide_out_left</code>.
         */
        public static final int slide_out_left = 0x7f04000a;
        /**
 Identifier of the animation <code>slide_out_right</code>.
         */
        public static final int slide_out_right = 0x7f04000b;
        /**
 Identifier of the animation <code>topmenu_down</code>.
         */
        public static final int topmenu_down = 0x7f04000d;
        /**
 Identifier of the animation <code>topmenu_reverse_down</code>.
         */
        public static final int topmenu_reverse_down = 0x7f04000e;
        /**
 Identifier of the animation <code>topmenu_reverse_up</code>.
         */
        public static final int topmenu_reverse_up = 0x7f04000f;
        /**
 Identifier of the animation <code>topmenu_up</code>.
         */
        public static final int topmenu_up = 0x7f040010;
        /**
 Identifier of the animation <code>flipx_in</code>.
         */
        public static final int flipx_in = 0x7f040002;
        /**
 Identifier of the animation <code>flipx_out</code>.
         */
        public static final int flipx_out = 0x7f040003;
        /**
 Identifier of the animation <code>slide_in_bottom</code>.
         */
        public static final int slide_in_bottom = 0x7f040005;
        /**
 Identifier of the animation <code>slide_in_top</code>.
         */
        public static final int slide_in_top = 0x7f040008;
        /**
 Identifier of the animation <code>slide_out_bottom</code>.
         */
        public static final int slide_out_bottom = 0x7f040009;
        /**
 Identifier of the animation <code>slide_out_top</code>.
         */
        public static final int slide_out_top = 0x7f04000c;
    }

    /** Resource identifiers for styles */
    public static final class style {
        /**
 Identifier of the style <code>Theme_IAPTheme</code>.
         */
        public static final int Theme_IAPTheme = 0x7f070002;
        /**
 Identifier of the style <code>Theme_Transparent</code>.
         */
        public static final int Theme_Transparent = 0x7f070003;
    }

    /** Resource identifiers for drawables */
    public static final class drawable {
        /**
 Identifier of the drawable <code>act_comicviewer_guide_horz</code>.
         */
        public static final int act_comicviewer_guide_horz = 0x7f020000;
        /**
 Identifier of a drawable resource.
         */
        public static final int junchaho = 0x7f020074;
        /**
 Identifier of the drawable <code>act_comicviewer_guide_horz_left</code>.
         */
        public static final int act_comicviewer_guide_horz_left = 0x7f020001;
        /**
 Identifier of the drawable <code>act_comicviewer_guide_vert</code>.
         */
        public static final int act_comicviewer_guide_vert = 0x7f020002;
        /**
 Identifier of the drawable <code>act_intro_default</code>.
         */
        public static final int act_intro_default = 0x7f020003;
        /**
 Identifier of the drawable <code>act_mycomic_bottom_bar</code>.
         */
        public static final int act_mycomic_bottom_bar = 0x7f020004;
        /**
 Identifier of the drawable <code>act_mycomic_box_change_nickname</code>.
         */
        public static final int act_mycomic_box_change_nickname = 0x7f020005;
        /**
 Identifier of the drawable <code>act_mycomic_downloadbar</code>.
         */
        public static final int act_mycomic_downloadbar = 0x7f020006;
        /**
 Identifier of the drawable <code>act_mycomic_downloadbar19</code>.
         */
        public static final int act_mycomic_downloadbar19 = 0x7f020007;
        /**
 Identifier of the drawable <code>act_mycomic_icon_check</code>.
         */
        public static final int act_mycomic_icon_check = 0x7f020008;
        /**
 Identifier of the drawable <code>act_mycomic_status_cashtext</code>.
         */
        public static final int act_mycomic_status_cashtext = 0x7f020009;
        /**
 Identifier of the drawable <code>act_settings_balloon</code>.
         */
        public static final int act_settings_balloon = 0x7f02000a;
        /**
 Identifier of the drawable <code>act_settings_bg</code>.
         */
        public static final int act_settings_bg = 0x7f02000b;
        /**
 Identifier of the drawable <code>act_settings_groupbox</code>.
         */
        public static final int act_settings_groupbox = 0x7f02000c;
        /**
 Identifier of the drawable <code>act_webview_btn_mycomic</code>.
         */
        public static final int act_webview_btn_mycomic = 0x7f02000d;
        /**
 Identifier of the drawable <code>act_webview_btn_retry</code>.
         */
        public static final int act_webview_btn_retry = 0x7f02000e;
        /**
 Identifier of the drawable <code>act_webview_fail_bg</code>.
         */
        public static final int act_webview_fail_bg = 0x7f02000f;
        /**
 Identifier of the drawable <code>act_webview_fail_middle_bg</code>.
         */
        public static final int act_webview_fail_middle_bg = 0x7f020010;
        /**
 Identifier of the drawable <code>box_whiteborder</code>.
         */
        public static final int box_whiteborder = 0x7f020017;
        /**
 Identifier of the drawable <code>btn_back</code>.
         */
        public static final int btn_back = 0x7f020018;
        /**
 Identifier of the drawable <code>btn_buy</code>.
         */
        public static final int btn_buy = 0x7f02001a;
        /**
 Identifier of the drawable <code>btn_cancel</code>.
         */
        public static final int btn_cancel = 0x7f02001b;
        /**
 Identifier of the drawable <code>btn_cancel_select</code>.
         */
        public static final int btn_cancel_select = 0x7f02001c;
        /**
 Identifier of the drawable <code>btn_charge</code>.
         */
        public static final int btn_charge = 0x7f02001d;
        /**
 Identifier of the drawable <code>btn_delete</code>.
         */
        public static final int btn_delete = 0x7f02001e;
        /**
 Identifier of the drawable <code>btn_delete_disable</code>.
         */
        public static final int btn_delete_disable = 0x7f02001f;
        /**
 Identifier of the drawable <code>btn_delete_normal</code>.
         */
        public static final int btn_delete_normal = 0x7f020020;
        /**
 Identifier of the drawable <code>btn_done</code>.
         */
        public static final int btn_done = 0x7f020022;
        /**
 Identifier of the drawable <code>btn_done2</code>.
         */
        public static final int btn_done2 = 0x7f020023;
        /**
 Identifier of the drawable <code>btn_download</code>.
         */
        public static final int btn_download = 0x7f020024;
        /**
 Identifier of the drawable <code>btn_download_cancel</code>.
         */
        public static final int btn_download_cancel = 0x7f020025;
        /**
 Identifier of the drawable <code>btn_edit</code>.
         */
        public static final int btn_edit = 0x7f020026;
        /**
 Identifier of the drawable <code>btn_home</code>.
         */
        public static final int btn_home = 0x7f020028;
        /**
 Identifier of the drawable <code>btn_home19</code>.
         */
        public static final int btn_home19 = 0x7f020029;
        /**
 Identifier of the drawable <code>btn_leftarrow</code>.
         */
        public static final int btn_leftarrow = 0x7f02002a;
        /**
 Identifier of the drawable <code>btn_mycomic</code>.
         */
        public static final int btn_mycomic = 0x7f02002b;
        /**
 Identifier of the drawable <code>btn_mycomic19</code>.
         */
        public static final int btn_mycomic19 = 0x7f02002c;
        /**
 Identifier of the drawable <code>btn_onoff_off</code>.
         */
        public static final int btn_onoff_off = 0x7f02002d;
        /**
 Identifier of the drawable <code>btn_onoff_on</code>.
         */
        public static final int btn_onoff_on = 0x7f02002e;
        /**
 Identifier of the drawable <code>btn_page</code>.
         */
        public static final int btn_page = 0x7f02002f;
        /**
 Identifier of the drawable <code>btn_pushbook_download</code>.
         */
        public static final int btn_pushbook_download = 0x7f020030;
        /**
 Identifier of the drawable <code>btn_pushbook_wait</code>.
         */
        public static final int btn_pushbook_wait = 0x7f020031;
        /**
 Identifier of the drawable <code>btn_rightarrow</code>.
         */
        public static final int btn_rightarrow = 0x7f020032;
        /**
 Identifier of the drawable <code>btn_select_all</code>.
         */
        public static final int btn_select_all = 0x7f020033;
        /**
 Identifier of the drawable <code>btn_setting</code>.
         */
        public static final int btn_setting = 0x7f020034;
        /**
 Identifier of the drawable <code>btn_store</code>.
         */
        public static final int btn_store = 0x7f020037;
        /**
 Identifier of the drawable <code>btn_store19</code>.
         */
        public static final int btn_store19 = 0x7f020038;
        /**
 Identifier of the drawable <code>btn_uparrow</code>.
         */
        public static final int btn_uparrow = 0x7f020039;
        /**
 Identifier of the drawable <code>btn_view</code>.
         */
        public static final int btn_view = 0x7f02003a;
        /**
 Identifier of the drawable <code>common_full_open_on_phone</code>.
         */
        public static final int common_full_open_on_phone = 0x7f02003d;
        /**
 Identifier of the drawable <code>common_ic_googleplayservices</code>.
         */
        public static final int common_ic_googleplayservices = 0x7f020052;
        /**
 Identifier of the drawable <code>common_google_signin_btn_icon_dark</code>.
         */
        public static final int common_google_signin_btn_icon_dark = 0x7f02003e;
        /**
 Identifier of the drawable <code>common_google_signin_btn_icon_dark_disabled</code>.
         */
        public static final int common_google_signin_btn_icon_dark_disabled = 0x7f02003f;
        /**
 Identifier of the drawable <code>common_google_signin_btn_icon_dark_focused</code>.
         */
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f020040;
        /**
 Identifier of the drawable <code>common_google_signin_btn_icon_dark_normal</code>.
         */
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f020041;
        /**
 Identifier of the drawable <code>common_google_signin_btn_icon_dark_pressed</code>.
         */
        public static final int common_google_signin_btn_icon_dark_pressed = 0x7f020042;
        /**
 Identifier of the drawable <code>common_google_signin_btn_icon_light</code>.
         */
        public static final int common_google_signin_btn_icon_light = 0x7f020043;
        /**
 Identifier of the drawable <code>common_google_signin_btn_icon_light_disabled</code>.
         */
        public static final int common_google_signin_btn_icon_light_disabled = 0x7f020044;
        /**
 Identifier of the drawable <code>common_google_signin_btn_icon_light_focused</code>.
         */
        public static final int common_google_signin_btn_icon_light_focused = 0x7f020045;
        /**
 Identifier of the drawable <code>common_google_signin_btn_icon_light_normal</code>.
         */
        public static final int common_google_signin_btn_icon_light_normal = 0x7f020046;
        /**
 Identifier of the drawable <code>common_google_signin_btn_icon_light_pressed</code>.
         */
        public static final int common_google_signin_btn_icon_light_pressed = 0x7f020047;
        /**
 Identifier of the drawable <code>common_google_signin_btn_text_dark</code>.
         */
        public static final int common_google_signin_btn_text_dark = 0x7f020048;
        /**
 Identifier of the drawable <code>common_google_signin_btn_text_dark_disabled</code>.
         */
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f020049;
        /**
 Identifier of the drawable <code>common_google_signin_btn_text_dark_focused</code>.
         */
        public static final int common_google_signin_btn_text_dark_focused = 0x7f02004a;
        /**
 Identifier of the drawable <code>common_google_signin_btn_text_dark_normal</code>.
         */
        public static final int common_google_signin_btn_text_dark_normal = 0x7f02004b;
        /**
 Identifier of the drawable <code>common_google_signin_btn_text_dark_pressed</code>.
         */
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f02004c;
        /**
 Identifier of the drawable <code>common_google_signin_btn_text_light</code>.
         */
        public static final int common_google_signin_btn_text_light = 0x7f02004d;
        /**
 Identifier of the drawable <code>common_google_signin_btn_text_light_disabled</code>.
         */
        public static final int common_google_signin_btn_text_light_disabled = 0x7f02004e;
        /**
 Identifier of the drawable <code>common_google_signin_btn_text_light_focused</code>.
         */
        public static final int common_google_signin_btn_text_light_focused = 0x7f02004f;
        /**
 Identifier of the drawable <code>common_google_signin_btn_text_light_normal</code>.
         */
        public static final int common_google_signin_btn_text_light_normal = 0x7f020050;
        /**
 Identifier of the drawable <code>common_google_signin_btn_text_light_pressed</code>.
         */
        public static final int common_google_signin_btn_text_light_pressed = 0x7f020051;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_icon_dark</code>.
         */
        public static final int common_plus_signin_btn_icon_dark = 0x7f020053;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_icon_dark_disabled</code>.
         */
        public static final int common_plus_signin_btn_icon_dark_disabled = 0x7f020054;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_icon_dark_focused</code>.
         */
        public static final int common_plus_signin_btn_icon_dark_focused = 0x7f020055;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_icon_dark_normal</code>.
         */
        public static final int common_plus_signin_btn_icon_dark_normal = 0x7f020056;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_icon_dark_pressed</code>.
         */
        public static final int common_plus_signin_btn_icon_dark_pressed = 0x7f020057;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_icon_light</code>.
         */
        public static final int common_plus_signin_btn_icon_light = 0x7f020058;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_icon_light_disabled</code>.
         */
        public static final int common_plus_signin_btn_icon_light_disabled = 0x7f020059;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_icon_light_focused</code>.
         */
        public static final int common_plus_signin_btn_icon_light_focused = 0x7f02005a;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_icon_light_normal</code>.
         */
        public static final int common_plus_signin_btn_icon_light_normal = 0x7f02005b;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_icon_light_pressed</code>.
         */
        public static final int common_plus_signin_btn_icon_light_pressed = 0x7f02005c;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_text_dark</code>.
         */
        public static final int common_plus_signin_btn_text_dark = 0x7f02005d;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_text_dark_disabled</code>.
         */
        public static final int common_plus_signin_btn_text_dark_disabled = 0x7f02005e;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_text_dark_focused</code>.
         */
        public static final int common_plus_signin_btn_text_dark_focused = 0x7f02005f;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_text_dark_normal</code>.
         */
        public static final int common_plus_signin_btn_text_dark_normal = 0x7f020060;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_text_dark_pressed</code>.
         */
        public static final int common_plus_signin_btn_text_dark_pressed = 0x7f020061;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_text_light</code>.
         */
        public static final int common_plus_signin_btn_text_light = 0x7f020062;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_text_light_disabled</code>.
         */
        public static final int common_plus_signin_btn_text_light_disabled = 0x7f020063;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_text_light_focused</code>.
         */
        public static final int common_plus_signin_btn_text_light_focused = 0x7f020064;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_text_light_normal</code>.
         */
        public static final int common_plus_signin_btn_text_light_normal = 0x7f020065;
        /**
 Identifier of the drawable <code>common_plus_signin_btn_text_light_pressed</code>.
         */
        public static final int common_plus_signin_btn_text_light_pressed = 0x7f020066;
        /**
 Identifier of the drawable <code>default_user_icon</code>.
         */
        public static final int default_user_icon = 0x7f020067;
        /**
 Identifier of the drawable <code>detailbook_new_icon</code>.
         */
        public static final int detailbook_new_icon = 0x7f020068;
        /**
 Identifier of the drawable <code>detailbooklist_booktitle_bg</code>.
         */
        public static final int detailbooklist_booktitle_bg = 0x7f020069;
        /**
 Identifier of the drawable <code>effect_viewable</code>.
         */
        public static final int effect_viewable = 0x7f02006a;
        /**
 Identifier of the drawable <code>effect_viewable19</code>.
         */
        public static final int effect_viewable19 = 0x7f02006b;
        /**
 Identifier of the drawable <code>empty</code>.
         */
        public static final int empty = 0x7f02006c;
        /**
 Identifier of the drawable <code>icon</code>.
         */
        public static final int icon = 0x7f02006d;
        /**
 Identifier of the drawable <code>icon_badge</code>.
         */
        public static final int icon_badge = 0x7f02006e;
        /**
 Identifier of the drawable <code>icon_cash</code>.
         */
        public static final int icon_cash = 0x7f02006f;
        /**
 Identifier of the drawable <code>icon_default_cover</code>.
         */
        public static final int icon_default_cover = 0x7f020070;
        /**
 Identifier of the drawable <code>img_emptybookshelf</code>.
         */
        public static final int img_emptybookshelf = 0x7f020071;
        /**
 Identifier of the drawable <code>img_emptybookshelf_top</code>.
         */
        public static final int img_emptybookshelf_top = 0x7f020072;
        /**
 Identifier of the drawable <code>intro_first</code>.
         */
        public static final int intro_first = 0x7f020073;
        /**
 Identifier of the drawable <code>navbar_bg</code>.
         */
        public static final int navbar_bg = 0x7f020075;
        /**
 Identifier of the drawable <code>navbar_bg19</code>.
         */
        public static final int navbar_bg19 = 0x7f020076;
        /**
 Identifier of the drawable <code>navbar_bg_gradation</code>.
         */
        public static final int navbar_bg_gradation = 0x7f020077;
        /**
 Identifier of the drawable <code>navbar_btn_freecash</code>.
         */
        public static final int navbar_btn_freecash = 0x7f020078;
        /**
 Identifier of the drawable <code>navbar_new_icon</code>.
         */
        public static final int navbar_new_icon = 0x7f020079;
        /**
 Identifier of the drawable <code>navbar_title_charge_cash</code>.
         */
        public static final int navbar_title_charge_cash = 0x7f02007a;
        /**
 Identifier of the drawable <code>navbar_title_community</code>.
         */
        public static final int navbar_title_community = 0x7f02007b;
        /**
 Identifier of the drawable <code>navbar_title_dailycomic</code>.
         */
        public static final int navbar_title_dailycomic = 0x7f02007c;
        /**
 Identifier of the drawable <code>navbar_title_freedown</code>.
         */
        public static final int navbar_title_freedown = 0x7f02007d;
        /**
 Identifier of the drawable <code>navbar_title_login</code>.
         */
        public static final int navbar_title_login = 0x7f02007e;
        /**
 Identifier of the drawable <code>navbar_title_mycomic</code>.
         */
        public static final int navbar_title_mycomic = 0x7f02007f;
        /**
 Identifier of the drawable <code>navbar_title_ranking</code>.
         */
        public static final int navbar_title_ranking = 0x7f020080;
        /**
 Identifier of the drawable <code>navbar_title_register</code>.
         */
        public static final int navbar_title_register = 0x7f020081;
        /**
 Identifier of the drawable <code>navbar_title_settings</code>.
         */
        public static final int navbar_title_settings = 0x7f020082;
        /**
 Identifier of the drawable <code>notify_redbox</code>.
         */
        public static final int notify_redbox = 0x7f020083;
        /**
 Identifier of the drawable <code>pattern_bg_cross</code>.
         */
        public static final int pattern_bg_cross = 0x7f020084;
        /**
 Identifier of the drawable <code>pattern_bg_cross_img</code>.
         */
        public static final int pattern_bg_cross_img = 0x7f020085;
        /**
 Identifier of the drawable <code>pattern_bg_diagonal</code>.
         */
        public static final int pattern_bg_diagonal = 0x7f020086;
        /**
 Identifier of the drawable <code>pattern_bg_diagonal_img</code>.
         */
        public static final int pattern_bg_diagonal_img = 0x7f020087;
        /**
 Identifier of the drawable <code>pattern_bg_diagonal_img_white</code>.
         */
        public static final int pattern_bg_diagonal_img_white = 0x7f020088;
        /**
 Identifier of the drawable <code>pattern_bg_diagonal_img_yellow</code>.
         */
        public static final int pattern_bg_diagonal_img_yellow = 0x7f020089;
        /**
 Identifier of the drawable <code>pattern_bg_diagonal_white</code>.
         */
        public static final int pattern_bg_diagonal_white = 0x7f02008a;
        /**
 Identifier of the drawable <code>pattern_bg_diagonal_yellow</code>.
         */
        public static final int pattern_bg_diagonal_yellow = 0x7f02008b;
        /**
 Identifier of the drawable <code>seekbar_bg</code>.
         */
        public static final int seekbar_bg = 0x7f02008d;
        /**
 Identifier of the drawable <code>seekbar_full</code>.
         */
        public static final int seekbar_full = 0x7f02008e;
        /**
 Identifier of the drawable <code>seekbar_thumb</code>.
         */
        public static final int seekbar_thumb = 0x7f02008f;
        /**
 Identifier of the drawable <code>tabbar_bg</code>.
         */
        public static final int tabbar_bg = 0x7f020091;
        /**
 Identifier of the drawable <code>tabbar_bg_gradation</code>.
         */
        public static final int tabbar_bg_gradation = 0x7f020092;
        /**
 Identifier of the drawable <code>tabbar_icon_15channel</code>.
         */
        public static final int tabbar_icon_15channel = 0x7f020093;
        /**
 Identifier of the drawable <code>tabbar_icon_15channel_noselected</code>.
         */
        public static final int tabbar_icon_15channel_noselected = 0x7f020094;
        /**
 Identifier of the drawable <code>tabbar_icon_15channel_selected</code>.
         */
        public static final int tabbar_icon_15channel_selected = 0x7f020095;
        /**
 Identifier of the drawable <code>tabbar_icon_19channel</code>.
         */
        public static final int tabbar_icon_19channel = 0x7f020096;
        /**
 Identifier of the drawable <code>tabbar_icon_19channel_noselected</code>.
         */
        public static final int tabbar_icon_19channel_noselected = 0x7f020097;
        /**
 Identifier of the drawable <code>tabbar_icon_19channel_selected</code>.
         */
        public static final int tabbar_icon_19channel_selected = 0x7f020098;
        /**
 Identifier of the drawable <code>tabbar_icon_community</code>.
         */
        public static final int tabbar_icon_community = 0x7f020099;
        /**
 Identifier of the drawable <code>tabbar_icon_community19</code>.
         */
        public static final int tabbar_icon_community19 = 0x7f02009a;
        /**
 Identifier of the drawable <code>tabbar_icon_community_noselected</code>.
         */
        public static final int tabbar_icon_community_noselected = 0x7f02009b;
        /**
 Identifier of the drawable <code>tabbar_icon_community_noselected19</code>.
         */
        public static final int tabbar_icon_community_noselected19 = 0x7f02009c;
        /**
 Identifier of the drawable <code>tabbar_icon_community_selected</code>.
         */
        public static final int tabbar_icon_community_selected = 0x7f02009d;
        /**
 Identifier of the drawable <code>tabbar_icon_community_selected19</code>.
         */
        public static final int tabbar_icon_community_selected19 = 0x7f02009e;
        /**
 Identifier of the drawable <code>tabbar_icon_dailycomic</code>.
         */
        public static final int tabbar_icon_dailycomic = 0x7f02009f;
        /**
 Identifier of the drawable <code>tabbar_icon_dailycomic19</code>.
         */
        public static final int tabbar_icon_dailycomic19 = 0x7f0200a0;
        /**
 Identifier of the drawable <code>tabbar_icon_dailycomic_noselected</code>.
         */
        public static final int tabbar_icon_dailycomic_noselected = 0x7f0200a1;
        /**
 Identifier of the drawable <code>tabbar_icon_dailycomic_noselected19</code>.
         */
        public static final int tabbar_icon_dailycomic_noselected19 = 0x7f0200a2;
        /**
 Identifier of the drawable <code>tabbar_icon_dailycomic_selected</code>.
         */
        public static final int tabbar_icon_dailycomic_selected = 0x7f0200a3;
        /**
 Identifier of the drawable <code>tabbar_icon_dailycomic_selected19</code>.
         */
        public static final int tabbar_icon_dailycomic_selected19 = 0x7f0200a4;
        /**
 Identifier of the drawable <code>tabbar_icon_freedown</code>.
         */
        public static final int tabbar_icon_freedown = 0x7f0200a5;
        /**
 Identifier of the drawable <code>tabbar_icon_freedown19</code>.
         */
        public static final int tabbar_icon_freedown19 = 0x7f0200a6;
        /**
 Identifier of the drawable <code>tabbar_icon_freedown_noselected</code>.
         */
        public static final int tabbar_icon_freedown_noselected = 0x7f0200a7;
        /**
 Identifier of the drawable <code>tabbar_icon_freedown_noselected19</code>.
         */
        public static final int tabbar_icon_freedown_noselected19 = 0x7f0200a8;
        /**
 Identifier of the drawable <code>tabbar_icon_freedown_selected</code>.
         */
        public static final int tabbar_icon_freedown_selected = 0x7f0200a9;
        /**
 Identifier of the drawable <code>tabbar_icon_freedown_selected19</code>.
         */
        public static final int tabbar_icon_freedown_selected19 = 0x7f0200aa;
        /**
 Identifier of the drawable <code>tabbar_icon_ranking</code>.
         */
        public static final int tabbar_icon_ranking = 0x7f0200ab;
        /**
 Identifier of the drawable <code>tabbar_icon_ranking19</code>.
         */
        public static final int tabbar_icon_ranking19 = 0x7f0200ac;
        /**
 Identifier of the drawable <code>tabbar_icon_ranking_noselected</code>.
         */
        public static final int tabbar_icon_ranking_noselected = 0x7f0200ad;
        /**
 Identifier of the drawable <code>tabbar_icon_ranking_noselected19</code>.
         */
        public static final int tabbar_icon_ranking_noselected19 = 0x7f0200ae;
        /**
 Identifier of the drawable <code>tabbar_icon_ranking_selected</code>.
         */
        public static final int tabbar_icon_ranking_selected = 0x7f0200af;
        /**
 Identifier of the drawable <code>tabbar_icon_ranking_selected19</code>.
         */
        public static final int tabbar_icon_ranking_selected19 = 0x7f0200b0;
        /**
 Identifier of the drawable <code>tutorial_01</code>.
         */
        public static final int tutorial_01 = 0x7f0200b1;
        /**
 Identifier of the drawable <code>tutorial_02</code>.
         */
        public static final int tutorial_02 = 0x7f0200b2;
        /**
 Identifier of the drawable <code>tutorial_03</code>.
         */
        public static final int tutorial_03 = 0x7f0200b3;
        /**
 Identifier of the drawable <code>tutorial_04</code>.
         */
        public static final int tutorial_04 = 0x7f0200b4;
        /**
 Identifier of the drawable <code>tutorial_05</code>.
         */
        public static final int tutorial_05 = 0x7f0200b5;
        /**
 Identifier of the drawable <code>tutorial_05_1</code>.
         */
        public static final int tutorial_05_1 = 0x7f0200b6;
        /**
 Identifier of the drawable <code>tutorial_06</code>.
         */
        public static final int tutorial_06 = 0x7f0200b7;
        /**
 Identifier of the drawable <code>tutorial_07</code>.
         */
        public static final int tutorial_07 = 0x7f0200b8;
        /**
 Identifier of the drawable <code>tutorial_08</code>.
         */
        public static final int tutorial_08 = 0x7f0200b9;
        /**
 Identifier of the drawable <code>viewer_bar_thumbnail</code>.
         */
        public static final int viewer_bar_thumbnail = 0x7f0200ba;
        /**
 Identifier of the drawable <code>viewer_common_bar_top</code>.
         */
        public static final int viewer_common_bar_top = 0x7f0200bb;
        /**
 Identifier of the drawable <code>viewer_thumbbase</code>.
         */
        public static final int viewer_thumbbase = 0x7f0200bc;
        /**
 Identifier of the drawable <code>viewer_thumbdeco_on</code>.
         */
        public static final int viewer_thumbdeco_on = 0x7f0200bd;
        /**
 Identifier of the drawable <code>viewer_thumbdeco_press</code>.
         */
        public static final int viewer_thumbdeco_press = 0x7f0200be;
    }

    /** Resource identifiers for strings */
    public static final class string {
        /**
 Identifier of the string <code>common_google_play_services_enable_button</code>.
         */
        public static final int common_google_play_services_enable_button = 0x7f060000;
        /**
 Identifier of the string <code>common_google_play_services_enable_text</code>.
         */
        public static final int common_google_play_services_enable_text = 0x7f060001;
        /**
 Identifier of the string <code>common_google_play_services_enable_title</code>.
         */
        public static final int common_google_play_services_enable_title = 0x7f060002;
        /**
 Identifier of the string <code>common_google_play_services_install_button</code>.
         */
        public static final int common_google_play_services_install_button = 0x7f060003;
        /**
 Identifier of the string <code>common_google_play_services_install_text_phone</code>.
         */
        public static final int common_google_play_services_install_text_phone = 0x7f060004;
        /**
 Identifier of the string <code>common_google_play_services_install_text_tablet</code>.
         */
        public static final int common_google_play_services_install_text_tablet = 0x7f060005;
        /**
 Identifier of the string <code>common_google_play_services_install_title</code>.
         */
        public static final int common_google_play_services_install_title = 0x7f060006;
        /**
 Identifier of the string <code>common_google_play_services_notification_ticker</code>.
         */
        public static final int common_google_play_services_notification_ticker = 0x7f060007;
        /**
 Identifier of the string <code>common_google_play_services_unknown_issue</code>.
         */
        public static final int common_google_play_services_unknown_issue = 0x7f060008;
        /**
 Identifier of the string <code>common_google_play_services_unsupported_text</code>.
         */
        public static final int common_google_play_services_unsupported_text = 0x7f060009;
        /**
 Identifier of the string <code>common_google_play_services_unsupported_title</code>.
         */
        public static final int common_google_play_services_unsupported_title = 0x7f06000a;
        /**
 Identifier of the string <code>common_google_play_services_update_button</code>.
         */
        public static final int common_google_play_services_update_button = 0x7f06000b;
        /**
 Identifier of the string <code>common_google_play_services_update_text</code>.
         */
        public static final int common_google_play_services_update_text = 0x7f06000c;
        /**
 Identifier of the string <code>common_google_play_services_update_title</code>.
         */
        public static final int common_google_play_services_update_title = 0x7f06000d;
        /**
 Identifier of the string <code>common_google_play_services_updating_text</code>.
         */
        public static final int common_google_play_services_updating_text = 0x7f06000e;
        /**
 Identifier of the string <code>common_google_play_services_updating_title</code>.
         */
        public static final int common_google_play_services_updating_title = 0x7f06000f;
        /**
 Identifier of the string <code>common_google_play_services_wear_update_text</code>.
         */
        public static final int common_google_play_services_wear_update_text = 0x7f060010;
        /**
 Identifier of the string <code>common_open_on_phone</code>.
         */
        public static final int common_open_on_phone = 0x7f060011;
        /**
 Identifier of the string <code>common_signin_button_text</code>.
         */
        public static final int common_signin_button_text = 0x7f060012;
        /**
 Identifier of the string <code>common_signin_button_text_long</code>.
         */
        public static final int common_signin_button_text_long = 0x7f060013;
        /**
 Identifier of the string <code>accept</code>.
         */
        public static final int accept = 0x7f060035;
        /**
 Identifier of the string <code>added_katalk_friend</code>.
         */
        public static final int added_katalk_friend = 0x7f060036;
        /**
 Identifier of the string <code>app_name</code>.
         */
        public static final int app_name = 0x7f060037;
        /**
 Identifier of the string <code>appintent_failed</code>.
         */
        public static final int appintent_failed = 0x7f060038;
        /**
 Identifier of the string <code>back_to_list</code>.
         */
        public static final int back_to_list = 0x7f060039;
        /**
 Identifier of the string <code>cancel</code>.
         */
        public static final int cancel = 0x7f06003a;
        /**
 Identifier of the string <code>cancel_download</code>.
         */
        public static final int cancel_download = 0x7f06003b;
        /**
 Identifier of the string <code>cannot_get_info</code>.
         */
        public static final int cannot_get_info = 0x7f06003c;
        /**
 Identifier of the string <code>cannot_move</code>.
         */
        public static final int cannot_move = 0x7f06003d;
        /**
 Identifier of the string <code>check_charge_state</code>.
         */
        public static final int check_charge_state = 0x7f06003e;
        /**
 Identifier of the string <code>close</code>.
         */
        public static final int close = 0x7f06003f;
        /**
 Identifier of the string <code>confirm</code>.
         */
        public static final int confirm = 0x7f060040;
        /**
 Identifier of the string <code>confirming</code>.
         */
        public static final int confirming = 0x7f060041;
        /**
 Identifier of the string <code>connected_3g</code>.
         */
        public static final int connected_3g = 0x7f060042;
        /**
 Identifier of the string <code>connecting</code>.
         */
        public static final int connecting = 0x7f060043;
        /**
 Identifier of the string <code>create_calendar_message</code>.
         */
        public static final int create_calendar_message = 0x7f060044;
        /**
 Identifier of the string <code>create_calendar_title</code>.
         */
        public static final int create_calendar_title = 0x7f060045;
        /**
 Identifier of the string <code>decline</code>.
         */
        public static final int decline = 0x7f060046;
        /**
 Identifier of the string <code>delete_in_list</code>.
         */
        public static final int delete_in_list = 0x7f060047;
        /**
 Identifier of the string <code>download_complete</code>.
         */
        public static final int download_complete = 0x7f060048;
        /**
 Identifier of the string <code>download_using_3g</code>.
         */
        public static final int download_using_3g = 0x7f060049;
        /**
 Identifier of the string <code>downloading</code>.
         */
        public static final int downloading = 0x7f06004a;
        /**
 Identifier of the string <code>error_bookinfo</code>.
         */
        public static final int error_bookinfo = 0x7f06004b;
        /**
 Identifier of the string <code>get_nextbookinfo</code>.
         */
        public static final int get_nextbookinfo = 0x7f06004c;
        /**
 Identifier of the string <code>katalk_not_installed</code>.
         */
        public static final int katalk_not_installed = 0x7f06004d;
        /**
 Identifier of the string <code>move</code>.
         */
        public static final int move = 0x7f06004e;
        /**
 Identifier of the string <code>move_and_read</code>.
         */
        public static final int move_and_read = 0x7f06004f;
        /**
 Identifier of the string <code>move_freecomic</code>.
         */
        public static final int move_freecomic = 0x7f060050;
        /**
 Identifier of the string <code>move_lastest_page</code>.
         */
        public static final int move_lastest_page = 0x7f060051;
        /**
 Identifier of the string <code>move_store</code>.
         */
        public static final int move_store = 0x7f060052;
        /**
 Identifier of the string <code>move_to_top10</code>.
         */
        public static final int move_to_top10 = 0x7f060055;
        /**
 Identifier of the string <code>network_problem</code>.
         */
        public static final int network_problem = 0x7f060056;
        /**
 Identifier of the string <code>network_problem_retry</code>.
         */
        public static final int network_problem_retry = 0x7f060057;
        /**
 Identifier of the string <code>no</code>.
         */
        public static final int no = 0x7f060059;
        /**
 Identifier of the string <code>no_katalk_friend</code>.
         */
        public static final int no_katalk_friend = 0x7f06005a;
        /**
 Identifier of the string <code>nospace</code>.
         */
        public static final int nospace = 0x7f06005b;
        /**
 Identifier of the string <code>nospace_notice</code>.
         */
        public static final int nospace_notice = 0x7f06005c;
        /**
 Identifier of the string <code>nospace_please</code>.
         */
        public static final int nospace_please = 0x7f06005d;
        /**
 Identifier of the string <code>notice</code>.
         */
        public static final int notice = 0x7f06005e;
        /**
 Identifier of the string <code>notice_to_restore</code>.
         */
        public static final int notice_to_restore = 0x7f06005f;
        /**
 Identifier of the string <code>open</code>.
         */
        public static final int open = 0x7f060060;
        /**
 Identifier of the string <code>optimize_space</code>.
         */
        public static final int optimize_space = 0x7f060061;
        /**
 Identifier of the string <code>payment_check_but_nofail</code>.
         */
        public static final int payment_check_but_nofail = 0x7f060062;
        /**
 Identifier of the string <code>payment_failed_exist</code>.
         */
        public static final int payment_failed_exist = 0x7f060063;
        /**
 Identifier of the string <code>payment_failed_exist_onemore</code>.
         */
        public static final int payment_failed_exist_onemore = 0x7f060064;
        /**
 Identifier of the string <code>payment_succ</code>.
         */
        public static final int payment_succ = 0x7f060065;
        /**
 Identifier of the string <code>payment_timeout</code>.
         */
        public static final int payment_timeout = 0x7f060066;
        /**
 Identifier of the string <code>please_install_sdcard</code>.
         */
        public static final int please_install_sdcard = 0x7f060067;
        /**
 Identifier of the string <code>read_from_first</code>.
         */
        public static final int read_from_first = 0x7f060069;
        /**
 Identifier of the string <code>reconnecting</code>.
         */
        public static final int reconnecting = 0x7f06006b;
        /**
 Identifier of the string <code>restore_result</code>.
         */
        public static final int restore_result = 0x7f06006c;
        /**
 Identifier of the string <code>restoring</code>.
         */
        public static final int restoring = 0x7f06006d;
        /**
 Identifier of the string <code>using</code>.
         */
        public static final int using = 0x7f060071;
        /**
 Identifier of the string <code>wait</code>.
         */
        public static final int wait = 0x7f060072;
        /**
 Identifier of the string <code>wait_bookinfo</code>.
         */
        public static final int wait_bookinfo = 0x7f060073;
        /**
 Identifier of the string <code>wait_download</code>.
         */
        public static final int wait_download = 0x7f060074;
        /**
 Identifier of the string <code>wait_initlist</code>.
         */
        public static final int wait_initlist = 0x7f060075;
        /**
 Identifier of the string <code>waiting</code>.
         */
        public static final int waiting = 0x7f060076;
        /**
 Identifier of the string <code>want_restore</code>.
         */
        public static final int want_restore = 0x7f060077;
        /**
 Identifier of the string <code>yes</code>.
         */
        public static final int yes = 0x7f060079;
        /**
 Identifier of the string <code>ssiap_alert_title_info</code>.
         */
        public static final int ssiap_alert_title_info = 0x7f060014;
        /**
 Identifier of the string <code>ssiap_already_purchased</code>.
         */
        public static final int ssiap_already_purchased = 0x7f060015;
        /**
 Identifier of the string <code>ssiap_btn_cancel</code>.
         */
        public static final int ssiap_btn_cancel = 0x7f060016;
        /**
 Identifier of the string <code>ssiap_btn_confirm</code>.
         */
        public static final int ssiap_btn_confirm = 0x7f060017;
        /**
 Identifier of the string <code>ssiap_btn_no</code>.
         */
        public static final int ssiap_btn_no = 0x7f060018;
        /**
 Identifier of the string <code>ssiap_btn_yes</code>.
         */
        public static final int ssiap_btn_yes = 0x7f060019;
        /**
 Identifier of the string <code>ssiap_canceled_purchase</code>.
         */
        public static final int ssiap_canceled_purchase = 0x7f06001a;
        /**
 Identifier of the string <code>ssiap_check_bought_history</code>.
         */
        public static final int ssiap_check_bought_history = 0x7f06001b;
        /**
 Identifier of the string <code>ssiap_complete_purchase</code>.
         */
        public static final int ssiap_complete_purchase = 0x7f06001c;
        /**
 Identifier of the string <code>ssiap_confirm_purchase</code>.
         */
        public static final int ssiap_confirm_purchase = 0x7f06001d;
        /**
 Identifier of the string <code>ssiap_fail_etc</code>.
         */
        public static final int ssiap_fail_etc = 0x7f06001e;
        /**
 Identifier of the string <code>ssiap_fail_maintenance</code>.
         */
        public static final int ssiap_fail_maintenance = 0x7f06001f;
        /**
 Identifier of the string <code>ssiap_fail_network</code>.
         */
        public static final int ssiap_fail_network = 0x7f060020;
        /**
 Identifier of the string <code>ssiap_fail_restore</code>.
         */
        public static final int ssiap_fail_restore = 0x7f060021;
        /**
 Identifier of the string <code>ssiap_popup_title_confirm</code>.
         */
        public static final int ssiap_popup_title_confirm = 0x7f060022;
        /**
 Identifier of the string <code>ssiap_processing_consume</code>.
         */
        public static final int ssiap_processing_consume = 0x7f060023;
        /**
 Identifier of the string <code>ssiap_processing_purchase</code>.
         */
        public static final int ssiap_processing_purchase = 0x7f060024;
        /**
 Identifier of the string <code>ssiap_succ_restore</code>.
         */
        public static final int ssiap_succ_restore = 0x7f060025;
        /**
 Identifier of the string <code>sspatcher_check_update</code>.
         */
        public static final int sspatcher_check_update = 0x7f060026;
        /**
 Identifier of the string <code>sspatcher_dlg_cancel</code>.
         */
        public static final int sspatcher_dlg_cancel = 0x7f060027;
        /**
 Identifier of the string <code>sspatcher_dlg_confirm</code>.
         */
        public static final int sspatcher_dlg_confirm = 0x7f060028;
        /**
 Identifier of the string <code>sspatcher_dlg_exit</code>.
         */
        public static final int sspatcher_dlg_exit = 0x7f060029;
        /**
 Identifier of the string <code>sspatcher_dlg_retry</code>.
         */
        public static final int sspatcher_dlg_retry = 0x7f06002a;
        /**
 Identifier of the string <code>sspatcher_dlg_update</code>.
         */
        public static final int sspatcher_dlg_update = 0x7f06002b;
        /**
 Identifier of the string <code>sspatcher_fatal_dlg_title</code>.
         */
        public static final int sspatcher_fatal_dlg_title = 0x7f06002c;
        /**
 Identifier of the string <code>sspatcher_fatal_failed_to_connect_to_server</code>.
         */
        public static final int sspatcher_fatal_failed_to_connect_to_server = 0x7f06002d;
        /**
 Identifier of the string <code>sspatcher_network_airplane</code>.
         */
        public static final int sspatcher_network_airplane = 0x7f06002e;
        /**
 Identifier of the string <code>sspatcher_network_file_invalid</code>.
         */
        public static final int sspatcher_network_file_invalid = 0x7f06002f;
        /**
 Identifier of the string <code>sspatcher_network_file_not_downloaded</code>.
         */
        public static final int sspatcher_network_file_not_downloaded = 0x7f060030;
        /**
 Identifier of the string <code>sspatcher_network_not_available</code>.
         */
        public static final int sspatcher_network_not_available = 0x7f060031;
        /**
 Identifier of the string <code>sspatcher_network_timeout</code>.
         */
        public static final int sspatcher_network_timeout = 0x7f060032;
        /**
 Identifier of the string <code>sspatcher_notice_dlg_title</code>.
         */
        public static final int sspatcher_notice_dlg_title = 0x7f060033;
        /**
 Identifier of the string <code>sspatcher_patcher_updating_now</code>.
         */
        public static final int sspatcher_patcher_updating_now = 0x7f060034;
        /**
 Identifier of the string <code>store_picture_message</code>.
         */
        public static final int store_picture_message = 0x7f06006e;
        /**
 Identifier of the string <code>store_picture_title</code>.
         */
        public static final int store_picture_title = 0x7f06006f;
        /**
 Identifier of the string <code>want_to_read_rightnow</code>.
         */
        public static final int want_to_read_rightnow = 0x7f060078;
        /**
 Identifier of the string <code>next_book</code>.
         */
        public static final int next_book = 0x7f060058;
        /**
 Identifier of the string <code>read_rightnow</code>.
         */
        public static final int read_rightnow = 0x7f06006a;
        /**
 Identifier of the string <code>prev_book</code>.
         */
        public static final int prev_book = 0x7f060068;
        /**
 Identifier of the string <code>move_to_store_in_comicview</code>.
         */
        public static final int move_to_store_in_comicview = 0x7f060054;
        /**
 Identifier of the string <code>move_to_freecomic_in_comicview</code>.
         */
        public static final int move_to_freecomic_in_comicview = 0x7f060053;
    }

    /** Resource identifiers for colors */
    public static final class color {
        /**
 Identifier of the color <code>common_google_signin_btn_text_dark</code>.
         */
        public static final int common_google_signin_btn_text_dark = 0x7f090010;
        /**
 Identifier of the color <code>common_google_signin_btn_text_dark_default</code>.
         */
        public static final int common_google_signin_btn_text_dark_default = 0x7f090000;
        /**
 Identifier of the color <code>common_google_signin_btn_text_dark_disabled</code>.
         */
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f090001;
        /**
 Identifier of the color <code>common_google_signin_btn_text_dark_focused</code>.
         */
        public static final int common_google_signin_btn_text_dark_focused = 0x7f090002;
        /**
 Identifier of the color <code>common_google_signin_btn_text_dark_pressed</code>.
         */
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f090003;
        /**
 Identifier of the color <code>common_google_signin_btn_text_light</code>.
         */
        public static final int common_google_signin_btn_text_light = 0x7f090011;
        /**
 Identifier of the color <code>common_google_signin_btn_text_light_default</code>.
         */
        public static final int common_google_signin_btn_text_light_default = 0x7f090004;
        /**
 Identifier of the color <code>common_google_signin_btn_text_light_disabled</code>.
         */
        public static final int common_google_signin_btn_text_light_disabled = 0x7f090005;
        /**
 Identifier of the color <code>common_google_signin_btn_text_light_focused</code>.
         */
        public static final int common_google_signin_btn_text_light_focused = 0x7f090006;
        /**
 Identifier of the color <code>common_google_signin_btn_text_light_pressed</code>.
         */
        public static final int common_google_signin_btn_text_light_pressed = 0x7f090007;
        /**
 Identifier of the color <code>common_plus_signin_btn_text_dark</code>.
         */
        public static final int common_plus_signin_btn_text_dark = 0x7f090012;
        /**
 Identifier of the color <code>common_plus_signin_btn_text_dark_default</code>.
         */
        public static final int common_plus_signin_btn_text_dark_default = 0x7f090008;
        /**
 Identifier of the color <code>common_plus_signin_btn_text_dark_disabled</code>.
         */
        public static final int common_plus_signin_btn_text_dark_disabled = 0x7f090009;
        /**
 Identifier of the color <code>common_plus_signin_btn_text_dark_focused</code>.
         */
        public static final int common_plus_signin_btn_text_dark_focused = 0x7f09000a;
        /**
 Identifier of the color <code>common_plus_signin_btn_text_dark_pressed</code>.
         */
        public static final int common_plus_signin_btn_text_dark_pressed = 0x7f09000b;
        /**
 Identifier of the color <code>common_plus_signin_btn_text_light</code>.
         */
        public static final int common_plus_signin_btn_text_light = 0x7f090013;
        /**
 Identifier of the color <code>common_plus_signin_btn_text_light_default</code>.
         */
        public static final int common_plus_signin_btn_text_light_default = 0x7f09000c;
        /**
 Identifier of the color <code>common_plus_signin_btn_text_light_disabled</code>.
         */
        public static final int common_plus_signin_btn_text_light_disabled = 0x7f09000d;
        /**
 Identifier of the color <code>common_plus_signin_btn_text_light_focused</code>.
         */
        public static final int common_plus_signin_btn_text_light_focused = 0x7f09000e;
        /**
 Identifier of the color <code>common_plus_signin_btn_text_light_pressed</code>.
         */
        public static final int common_plus_signin_btn_text_light_pressed = 0x7f09000f;
    }

    /** Resource identifiers for integers */
    public static final class integer {
        /**
 Identifier of the integer <code>google_play_services_version</code>.
         */
        public static final int google_play_services_version = 0x7f0a0000;
    }

    /** Resource identifiers for booleans */
    public static final class bool {
        /**
 Identifier of the bool <code>sspatcher_ssipdp_use_check_signature</code>.
         */
        public static final int sspatcher_ssipdp_use_check_signature = 0x7f080000;
        /**
 Identifier of the bool <code>sspatcher_ssudid_use_external_force</code>.
         */
        public static final int sspatcher_ssudid_use_external_force = 0x7f080001;
        /**
 Identifier of the bool <code>sspatcher_ssudid_use_external_under_android_m</code>.
         */
        public static final int sspatcher_ssudid_use_external_under_android_m = 0x7f080002;
    }

    /** Resource identifiers for IDs of views */
    public static final class id {
        /**
 Identifier of the ID <code>btn_home</code>.
         */
        public static final int btn_home = 0x7f0b0020;
        /**
 Identifier of the ID <code>btn_mycomic_in_nav</code>.
         */
        public static final int btn_mycomic_in_nav = 0x7f0b003b;
        /**
 Identifier of the ID <code>cover_thumbnail</code>.
         */
        public static final int cover_thumbnail = 0x7f0b0054;
        /**
 Identifier of the ID <code>img_thumb</code>.
         */
        public static final int img_thumb = 0x7f0b006c;
        /**
 Identifier of the ID <code>layout_emptybookshelf</code>.
         */
        public static final int layout_emptybookshelf = 0x7f0b0019;
        /**
 Identifier of the ID <code>comicowebview</code>.
         */
        public static final int comicowebview = 0x7f0b0039;
        /**
 Identifier of the ID <code>btn_to_horizontal</code>.
         */
        public static final int btn_to_horizontal = 0x7f0b0025;
        /**
 Identifier of the ID <code>btn_buy</code>.
         */
        public static final int btn_buy = 0x7f0b0062;
        /**
 Identifier of the ID <code>effect_viewable</code>.
         */
        public static final int effect_viewable = 0x7f0b0064;
        /**
 Identifier of the ID <code>text_downloadstat</code>.
         */
        public static final int text_downloadstat = 0x7f0b0050;
        /**
 Identifier of the ID <code>tv_badge</code>.
         */
        public static final int tv_badge = 0x7f0b003e;
        /**
 Identifier of the ID <code>btn_cancel</code>.
         */
        public static final int btn_cancel = 0x7f0b003c;
        /**
 Identifier of the ID <code>img_guide</code>.
         */
        public static final int img_guide = 0x7f0b0042;
        /**
 Identifier of the ID <code>bookviewer</code>.
         */
        public static final int bookviewer = 0x7f0b0041;
        /**
 Identifier of the ID <code>wide</code>.
         */
        public static final int wide = 0x7f0b0005;
        /**
 Identifier of the ID <code>standard</code>.
         */
        public static final int standard = 0x7f0b0004;
        /**
 Identifier of the ID <code>dark</code>.
         */
        public static final int dark = 0x7f0b0007;
        /**
 Identifier of the ID <code>auto</code>.
         */
        public static final int auto = 0x7f0b0006;
        /**
 Identifier of the ID <code>light</code>.
         */
        public static final int light = 0x7f0b0008;
        /**
 Identifier of the ID <code>none</code>.
         */
        public static final int none = 0x7f0b0002;
        /**
 Identifier of the ID <code>icon_only</code>.
         */
        public static final int icon_only = 0x7f0b0003;
        /**
 Identifier of the ID <code>adjust_height</code>.
         */
        public static final int adjust_height = 0x7f0b0000;
        /**
 Identifier of the ID <code>adjust_width</code>.
         */
        public static final int adjust_width = 0x7f0b0001;
        /**
 Identifier of the ID <code>thumb_deco_sel</code>.
         */
        public static final int thumb_deco_sel = 0x7f0b007b;
        public static final int iv_default = 0x7f0b007c;
        public static final int intro_view = 0x7f0b007d;
        public static final int tutorial_bg = 0x7f0b007e;
        public static final int tutorial_01_00 = 0x7f0b007f;
        public static final int tutorial_02_00 = 0x7f0b0080;
        public static final int tutorial_02_01 = 0x7f0b0081;
        public static final int tutorial_03_00 = 0x7f0b0082;
        public static final int tutorial_03_01 = 0x7f0b0083;
        public static final int tutorial_04_00 = 0x7f0b0084;
        public static final int tutorial_04_01 = 0x7f0b0085;
        public static final int tutorial_05_00 = 0x7f0b0086;
        public static final int tutorial_05_01 = 0x7f0b0087;
        public static final int tutorial_05_02 = 0x7f0b0088;
        public static final int tutorial_06_00 = 0x7f0b0089;
        public static final int tutorial_07_00 = 0x7f0b008a;
        public static final int tutorial_07_01 = 0x7f0b008b;
        public static final int tutorial_08_00 = 0x7f0b008c;
        /**
 Identifier of the ID <code>gridview_mycomiclist</code>.
         */
        public static final int gridview_mycomiclist = 0x7f0b0011;
        /**
 Identifier of the ID <code>icon_new</code>.
         */
        public static final int icon_new = 0x7f0b0065;
        /**
 Identifier of the ID <code>layout_cpm</code>.
         */
        public static final int layout_cpm = 0x7f0b006a;
        /**
 Identifier of the ID <code>et_custom</code>.
         */
        public static final int et_custom = 0x7f0b000d;
        /**
 Identifier of the ID <code>btn_back</code>.
         */
        public static final int btn_back = 0x7f0b0021;
        /**
 Identifier of the ID <code>switcher_mycomiclist2booklist</code>.
         */
        public static final int switcher_mycomiclist2booklist = 0x7f0b0010;
        /**
 Identifier of the ID <code>navbar</code>.
         */
        public static final int navbar = 0x7f0b0015;
        /**
 Identifier of the ID <code>btn_prev</code>.
         */
        public static final int btn_prev = 0x7f0b0045;
        /**
 Identifier of the ID <code>rb_server_beta</code>.
         */
        public static final int rb_server_beta = 0x7f0b000b;
        /**
 Identifier of the ID <code>progress_autoscene_time</code>.
         */
        public static final int progress_autoscene_time = 0x7f0b0030;
        /**
 Identifier of the ID <code>img_backcover</code>.
         */
        public static final int img_backcover = 0x7f0b0012;
        /**
 Identifier of the ID <code>btn_ani_on</code>.
         */
        public static final int btn_ani_on = 0x7f0b0029;
        /**
 Identifier of the ID <code>text_current_page</code>.
         */
        public static final int text_current_page = 0x7f0b0046;
        /**
 Identifier of the ID <code>layout_balloon</code>.
         */
        public static final int layout_balloon = 0x7f0b002e;
        /**
 Identifier of the ID <code>btn_charge</code>.
         */
        public static final int btn_charge = 0x7f0b001c;
        /**
 Identifier of the ID <code>helper_selected_w</code>.
         */
        public static final int helper_selected_w = 0x7f0b006e;
        /**
 Identifier of the ID <code>layout_btns</code>.
         */
        public static final int layout_btns = 0x7f0b005d;
        /**
 Identifier of the ID <code>layout_charge</code>.
         */
        public static final int layout_charge = 0x7f0b000f;
        /**
 Identifier of the ID <code>rb_server_real</code>.
         */
        public static final int rb_server_real = 0x7f0b000a;
        /**
 Identifier of the ID <code>rb_server_custom</code>.
         */
        public static final int rb_server_custom = 0x7f0b000c;
        /**
 Identifier of the ID <code>layout_sync_bookshelf</code>.
         */
        public static final int layout_sync_bookshelf = 0x7f0b0014;
        /**
 Identifier of the ID <code>helper_selected_b</code>.
         */
        public static final int helper_selected_b = 0x7f0b006d;
        /**
 Identifier of the ID <code>layout_wait_download</code>.
         */
        public static final int layout_wait_download = 0x7f0b004e;
        /**
 Identifier of the ID <code>layout_downloadbar</code>.
         */
        public static final int layout_downloadbar = 0x7f0b0067;
        /**
 Identifier of the ID <code>viewer_vertical</code>.
         */
        public static final int viewer_vertical = 0x7f0b0078;
        /**
 Identifier of the ID <code>btn_to_vertical</code>.
         */
        public static final int btn_to_vertical = 0x7f0b0024;
        /**
 Identifier of the ID <code>btn_ani_off</code>.
         */
        public static final int btn_ani_off = 0x7f0b002a;
        /**
 Identifier of the ID <code>layout_banner_cpm</code>.
         */
        public static final int layout_banner_cpm = 0x7f0b0053;
        /**
 Identifier of the ID <code>viewer_horizontal</code>.
         */
        public static final int viewer_horizontal = 0x7f0b0077;
        /**
 Identifier of the ID <code>btn_fourcut</code>.
         */
        public static final int btn_fourcut = 0x7f0b0028;
        /**
 Identifier of the ID <code>btn_mycomic</code>.
         */
        public static final int btn_mycomic = 0x7f0b005b;
        /**
 Identifier of the ID <code>btn_download</code>.
         */
        public static final int btn_download = 0x7f0b0051;
        /**
 Identifier of the ID <code>layout_root</code>.
         */
        public static final int layout_root = 0x7f0b0069;
        /**
 Identifier of the ID <code>pbar_download</code>.
         */
        public static final int pbar_download = 0x7f0b0052;
        /**
 Identifier of the ID <code>layout_autoscene_time</code>.
         */
        public static final int layout_autoscene_time = 0x7f0b002d;
        /**
 Identifier of the ID <code>btn_delete</code>.
         */
        public static final int btn_delete = 0x7f0b001e;
        /**
 Identifier of the ID <code>btn_view</code>.
         */
        public static final int btn_view = 0x7f0b0061;
        /**
 Identifier of the ID <code>layout_booklist</code>.
         */
        public static final int layout_booklist = 0x7f0b0013;
        /**
 Identifier of the ID <code>navbar_title</code>.
         */
        public static final int navbar_title = 0x7f0b0022;
        /**
 Identifier of the ID <code>webview</code>.
         */
        public static final int webview = 0x7f0b0057;
        /**
 Identifier of the ID <code>navbar_normal_mode</code>.
         */
        public static final int navbar_normal_mode = 0x7f0b0017;
        /**
 Identifier of the ID <code>text_book_title</code>.
         */
        public static final int text_book_title = 0x7f0b0066;
        /**
 Identifier of the ID <code>layout_thumbnail</code>.
         */
        public static final int layout_thumbnail = 0x7f0b0049;
        /**
 Identifier of the ID <code>text_cash</code>.
         */
        public static final int text_cash = 0x7f0b001b;
        /**
 Identifier of the ID <code>thumbnail_scrollview</code>.
         */
        public static final int thumbnail_scrollview = 0x7f0b0055;
        /**
 Identifier of the ID <code>text_files_size_sum</code>.
         */
        public static final int text_files_size_sum = 0x7f0b0070;
        /**
 Identifier of the ID <code>navbar_edit_mode</code>.
         */
        public static final int navbar_edit_mode = 0x7f0b0018;
        /**
 Identifier of the ID <code>icon_notreadcount</code>.
         */
        public static final int icon_notreadcount = 0x7f0b0073;
        /**
 Identifier of the ID <code>layout_icon_notreadcount</code>.
         */
        public static final int layout_icon_notreadcount = 0x7f0b0072;
        /**
 Identifier of the ID <code>thumb_deco</code>.
         */
        public static final int thumb_deco = 0x7f0b007a;
        /**
 Identifier of the ID <code>layout_menu_bottom</code>.
         */
        public static final int layout_menu_bottom = 0x7f0b004a;
        /**
 Identifier of the ID <code>pbar_spin</code>.
         */
        public static final int pbar_spin = 0x7f0b004f;
        /**
 Identifier of the ID <code>layout_loading_fail</code>.
         */
        public static final int layout_loading_fail = 0x7f0b0058;
        /**
 Identifier of the ID <code>layout_loading_now</code>.
         */
        public static final int layout_loading_now = 0x7f0b0059;
        /**
 Identifier of the ID <code>text_balloon</code>.
         */
        public static final int text_balloon = 0x7f0b002f;
        /**
 Identifier of the ID <code>btn_download_cancel</code>.
         */
        public static final int btn_download_cancel = 0x7f0b0060;
        /**
 Identifier of the ID <code>bg</code>.
         */
        public static final int bg = 0x7f0b0016;
        /**
 Identifier of the ID <code>btn_edit</code>.
         */
        public static final int btn_edit = 0x7f0b001f;
        /**
 Identifier of the ID <code>layout_menu_top</code>.
         */
        public static final int layout_menu_top = 0x7f0b0044;
        /**
 Identifier of the ID <code>thumbnail_container</code>.
         */
        public static final int thumbnail_container = 0x7f0b0056;
        /**
 Identifier of the ID <code>layout_thumbimg</code>.
         */
        public static final int layout_thumbimg = 0x7f0b006b;
        /**
 Identifier of the ID <code>layout_bg</code>.
         */
        public static final int layout_bg = 0x7f0b005c;
        /**
 Identifier of the ID <code>btn_autoscene_on</code>.
         */
        public static final int btn_autoscene_on = 0x7f0b002b;
        /**
 Identifier of the ID <code>text_point</code>.
         */
        public static final int text_point = 0x7f0b001a;
        /**
 Identifier of the ID <code>magazine_layout</code>.
         */
        public static final int magazine_layout = 0x7f0b003f;
        /**
 Identifier of the ID <code>seekbar_autoscene_time</code>.
         */
        public static final int seekbar_autoscene_time = 0x7f0b0031;
        /**
 Identifier of the ID <code>btn_setting</code>.
         */
        public static final int btn_setting = 0x7f0b0047;
        /**
 Identifier of the ID <code>btn_done_in_nav</code>.
         */
        public static final int btn_done_in_nav = 0x7f0b0023;
        /**
 Identifier of the ID <code>layout_banner_cpc_top</code>.
         */
        public static final int layout_banner_cpc_top = 0x7f0b0040;
        /**
 Identifier of the ID <code>layout_banner_cpc_bottom</code>.
         */
        public static final int layout_banner_cpc_bottom = 0x7f0b0043;
        /**
 Identifier of the ID <code>btn_reviewcomic</code>.
         */
        public static final int btn_reviewcomic = 0x7f0b005e;
        /**
 Identifier of the ID <code>btn_top10</code>.
         */
        public static final int btn_top10 = 0x7f0b0048;
        /**
 Identifier of the ID <code>btn_pushbook_wait</code>.
         */
        public static final int btn_pushbook_wait = 0x7f0b0063;
        /**
 Identifier of the ID <code>rg_server</code>.
         */
        public static final int rg_server = 0x7f0b0009;
        /**
 Identifier of the ID <code>btn_pushbook_downlaod</code>.
         */
        public static final int btn_pushbook_downlaod = 0x7f0b005f;
        /**
 Identifier of the ID <code>btn_autoscene_off</code>.
         */
        public static final int btn_autoscene_off = 0x7f0b002c;
        /**
 Identifier of the ID <code>btn_done</code>.
         */
        public static final int btn_done = 0x7f0b001d;
        /**
 Identifier of the ID <code>btn_entire</code>.
         */
        public static final int btn_entire = 0x7f0b0027;
        /**
 Identifier of the ID <code>btn_error</code>.
         */
        public static final int btn_error = 0x7f0b004b;
        /**
 Identifier of the ID <code>btn_localpush_off</code>.
         */
        public static final int btn_localpush_off = 0x7f0b0035;
        /**
 Identifier of the ID <code>btn_localpush_on</code>.
         */
        public static final int btn_localpush_on = 0x7f0b0034;
        /**
 Identifier of the ID <code>btn_retry</code>.
         */
        public static final int btn_retry = 0x7f0b005a;
        /**
 Identifier of the ID <code>btn_tapjoy</code>.
         */
        public static final int btn_tapjoy = 0x7f0b003d;
        /**
 Identifier of the ID <code>btn_volumekeymove_off</code>.
         */
        public static final int btn_volumekeymove_off = 0x7f0b0033;
        /**
 Identifier of the ID <code>btn_volumekeymove_on</code>.
         */
        public static final int btn_volumekeymove_on = 0x7f0b0032;
        /**
 Identifier of the ID <code>icon_check</code>.
         */
        public static final int icon_check = 0x7f0b0071;
        /**
 Identifier of the ID <code>img_downloadbar</code>.
         */
        public static final int img_downloadbar = 0x7f0b0068;
        /**
 Identifier of the ID <code>layout_popupwebview</code>.
         */
        public static final int layout_popupwebview = 0x7f0b0076;
        /**
 Identifier of the ID <code>layout_viewbypage</code>.
         */
        public static final int layout_viewbypage = 0x7f0b0026;
        /**
 Identifier of the ID <code>thumbnail_item_img</code>.
         */
        public static final int thumbnail_item_img = 0x7f0b0079;
    }

    /** Resource identifiers for attributes */
    public static final class attr {
        /**
 Identifier of the attribute <code>adSize</code>.
         */
        public static final int adSize = 0x7f010000;
        /**
 Identifier of the attribute <code>adSizes</code>.
         */
        public static final int adSizes = 0x7f010001;
        /**
 Identifier of the attribute <code>adUnitId</code>.
         */
        public static final int adUnitId = 0x7f010002;
        /**
 Identifier of the attribute <code>adtype</code>.
         */
        public static final int adtype = 0x7f010014;
        /**
 Identifier of the attribute <code>age</code>.
         */
        public static final int age = 0x7f010016;
        /**
 Identifier of the attribute <code>allowcall</code>.
         */
        public static final int allowcall = 0x7f01001b;
        /**
 Identifier of the attribute <code>appcode</code>.
         */
        public static final int appcode = 0x7f010013;
        /**
 Identifier of the attribute <code>buttonSize</code>.
         */
        public static final int buttonSize = 0x7f010010;
        /**
 Identifier of the attribute <code>circleCrop</code>.
         */
        public static final int circleCrop = 0x7f010005;
        /**
 Identifier of the attribute <code>colorScheme</code>.
         */
        public static final int colorScheme = 0x7f010011;
        /**
 Identifier of the attribute <code>dynamicReloadInterval</code>.
         */
        public static final int dynamicReloadInterval = 0x7f010018;
        /**
 Identifier of the attribute <code>effect</code>.
         */
        public static final int effect = 0x7f01001a;
        /**
 Identifier of the attribute <code>gender</code>.
         */
        public static final int gender = 0x7f010015;
        /**
 Identifier of the attribute <code>gps</code>.
         */
        public static final int gps = 0x7f010019;
        /**
 Identifier of the attribute <code>imageAspectRatio</code>.
         */
        public static final int imageAspectRatio = 0x7f010004;
        /**
 Identifier of the attribute <code>imageAspectRatioAdjust</code>.
         */
        public static final int imageAspectRatioAdjust = 0x7f010003;
        /**
 Identifier of the attribute <code>progressDrawable_el</code>.
         */
        public static final int progressDrawable_el = 0x7f010006;
        /**
 Identifier of the attribute <code>progressDrawable_em</code>.
         */
        public static final int progressDrawable_em = 0x7f010007;
        /**
 Identifier of the attribute <code>progressDrawable_er</code>.
         */
        public static final int progressDrawable_er = 0x7f010008;
        /**
 Identifier of the attribute <code>progressDrawable_fl</code>.
         */
        public static final int progressDrawable_fl = 0x7f010009;
        /**
 Identifier of the attribute <code>progressDrawable_fm</code>.
         */
        public static final int progressDrawable_fm = 0x7f01000a;
        /**
 Identifier of the attribute <code>progressDrawable_fr</code>.
         */
        public static final int progressDrawable_fr = 0x7f01000b;
        /**
 Identifier of the attribute <code>reloadInterval</code>.
         */
        public static final int reloadInterval = 0x7f010017;
        /**
 Identifier of the attribute <code>scopeUris</code>.
         */
        public static final int scopeUris = 0x7f010012;
        /**
 Identifier of the attribute <code>tintDisabled</code>.
         */
        public static final int tintDisabled = 0x7f01000e;
        /**
 Identifier of the attribute <code>tintNormal</code>.
         */
        public static final int tintNormal = 0x7f01000c;
        /**
 Identifier of the attribute <code>tintSelected</code>.
         */
        public static final int tintSelected = 0x7f01000f;
        /**
 Identifier of the attribute <code>tintTouch</code>.
         */
        public static final int tintTouch = 0x7f01000d;
    }

    /** Resource identifiers for layouts */
    public static final class layout {
        /**
 Identifier of the layout <code>act_developer_option</code>.
         */
        public static final int act_developer_option = 0x7f030000;
        /**
 Identifier of the layout <code>act_intro</code>.
         */
        public static final int act_intro = 0x7f030001;
        /**
 Identifier of the layout <code>act_mycomic</code>.
         */
        public static final int act_mycomic = 0x7f030002;
        /**
 Identifier of the layout <code>act_mycomic_bottom</code>.
         */
        public static final int act_mycomic_bottom = 0x7f030003;
        /**
 Identifier of the layout <code>act_mycomic_empty</code>.
         */
        public static final int act_mycomic_empty = 0x7f030004;
        /**
 Identifier of the layout <code>act_mycomic_nav_edit</code>.
         */
        public static final int act_mycomic_nav_edit = 0x7f030005;
        /**
 Identifier of the layout <code>act_mycomic_nav_normal</code>.
         */
        public static final int act_mycomic_nav_normal = 0x7f030006;
        /**
 Identifier of the layout <code>act_settings</code>.
         */
        public static final int act_settings = 0x7f030007;
        /**
 Identifier of the layout <code>act_tutorial</code>.
         */
        public static final int act_tutorial = 0x7f030008;
        /**
 Identifier of the layout <code>act_webview</code>.
         */
        public static final int act_webview = 0x7f030009;
        /**
 Identifier of the layout <code>badge_view</code>.
         */
        public static final int badge_view = 0x7f03000a;
        /**
 Identifier of the layout <code>comic_viewer</code>.
         */
        public static final int comic_viewer = 0x7f03000b;
        /**
 Identifier of the layout <code>comic_viewer_left</code>.
         */
        public static final int comic_viewer_left = 0x7f03000c;
        /**
 Identifier of the layout <code>comicowebview</code>.
         */
        public static final int comicowebview = 0x7f03000f;
        /**
 Identifier of the layout <code>comicowebview_failed</code>.
         */
        public static final int comicowebview_failed = 0x7f030010;
        /**
 Identifier of the layout <code>detailbooklist_item</code>.
         */
        public static final int detailbooklist_item = 0x7f030011;
        /**
 Identifier of the layout <code>developer_option</code>.
         */
        public static final int developer_option = 0x7f030012;
        /**
 Identifier of the layout <code>main</code>.
         */
        public static final int main = 0x7f030013;
        /**
 Identifier of the layout <code>mainframe</code>.
         */
        public static final int mainframe = 0x7f030014;
        /**
 Identifier of the layout <code>mycomiclist_item</code>.
         */
        public static final int mycomiclist_item = 0x7f030015;
        /**
 Identifier of the layout <code>popup_webview</code>.
         */
        public static final int popup_webview = 0x7f030017;
        /**
 Identifier of the layout <code>sscomicviewerview</code>.
         */
        public static final int sscomicviewerview = 0x7f030018;
        /**
 Identifier of the layout <code>thumbnailitemview</code>.
         */
        public static final int thumbnailitemview = 0x7f030019;
    }

    /** Resource identifiers for raw resources */
    public static final class raw {
        /**
 Identifier of the raw resource <code>intro_gals</code>.
         */
        public static final int intro_gals = 0x7f050000;
        /**
 Identifier of a raw resource.
         */
        public static final int kimsungmo = 0x7f050001;
        /**
 Identifier of the raw resource <code>test_option_haad</code>.
         */
        public static final int test_option_haad = 0x7f050003;
    }

    /** Resource identifiers for styleables */
    public static final class styleable {
        /**
 Index of the attribute <code>adSize</code> in <code>AdsAttrs</code>.
         */
        public static final int AdsAttrs_adSize = 0;
        /**
 Index of the attribute <code>adSizes</code> in <code>AdsAttrs</code>.
         */
        public static final int AdsAttrs_adSizes = 1;
        /**
 Index of the attribute <code>adUnitId</code> in <code>AdsAttrs</code>.
         */
        public static final int AdsAttrs_adUnitId = 2;
        /**
 Index of the attribute <code>circleCrop</code> in <code>LoadingImageView</code>.
         */
        public static final int LoadingImageView_circleCrop = 2;
        /**
 Index of the attribute <code>imageAspectRatio</code> in <code>LoadingImageView</code>.
         */
        public static final int LoadingImageView_imageAspectRatio = 1;
        /**
 Index of the attribute <code>imageAspectRatioAdjust</code> in <code>LoadingImageView</code>.
         */
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        /**
 Index of the attribute <code>android:adjustViewBounds</code> in <code>SSImageView</code>.
         */
        public static final int SSImageView_android_adjustViewBounds = 2;
        /**
 Index of the attribute <code>android:baselineAlignBottom</code> in <code>SSImageView</code>.
         */
        public static final int SSImageView_android_baselineAlignBottom = 6;
        /**
 Index of the attribute <code>android:cropToPadding</code> in <code>SSImageView</code>.
         */
        public static final int SSImageView_android_cropToPadding = 7;
        /**
 Index of the attribute <code>android:maxHeight</code> in <code>SSImageView</code>.
         */
        public static final int SSImageView_android_maxHeight = 4;
        /**
 Index of the attribute <code>android:maxWidth</code> in <code>SSImageView</code>.
         */
        public static final int SSImageView_android_maxWidth = 3;
        /**
 Index of the attribute <code>android:scaleType</code> in <code>SSImageView</code>.
         */
        public static final int SSImageView_android_scaleType = 1;
        /**
 Index of the attribute <code>android:src</code> in <code>SSImageView</code>.
         */
        public static final int SSImageView_android_src = 0;
        /**
 Index of the attribute <code>android:tint</code> in <code>SSImageView</code>.
         */
        public static final int SSImageView_android_tint = 5;
        /**
 Index of the attribute <code>android:max</code> in <code>SSImgProgressBar</code>.
         */
        public static final int SSImgProgressBar_android_max = 0;
        /**
 Index of the attribute <code>android:progress</code> in <code>SSImgProgressBar</code>.
         */
        public static final int SSImgProgressBar_android_progress = 1;
        /**
 Index of the attribute <code>progressDrawable_el</code> in <code>SSImgProgressBar</code>.
         */
        public static final int SSImgProgressBar_progressDrawable_el = 2;
        /**
 Index of the attribute <code>progressDrawable_em</code> in <code>SSImgProgressBar</code>.
         */
        public static final int SSImgProgressBar_progressDrawable_em = 3;
        /**
 Index of the attribute <code>progressDrawable_er</code> in <code>SSImgProgressBar</code>.
         */
        public static final int SSImgProgressBar_progressDrawable_er = 4;
        /**
 Index of the attribute <code>progressDrawable_fl</code> in <code>SSImgProgressBar</code>.
         */
        public static final int SSImgProgressBar_progressDrawable_fl = 5;
        /**
 Index of the attribute <code>progressDrawable_fm</code> in <code>SSImgProgressBar</code>.
         */
        public static final int SSImgProgressBar_progressDrawable_fm = 6;
        /**
 Index of the attribute <code>progressDrawable_fr</code> in <code>SSImgProgressBar</code>.
         */
        public static final int SSImgProgressBar_progressDrawable_fr = 7;
        /**
 Index of the attribute <code>tintDisabled</code> in <code>SSTintState</code>.
         */
        public static final int SSTintState_tintDisabled = 2;
        /**
 Index of the attribute <code>tintNormal</code> in <code>SSTintState</code>.
         */
        public static final int SSTintState_tintNormal = 0;
        /**
 Index of the attribute <code>tintSelected</code> in <code>SSTintState</code>.
         */
        public static final int SSTintState_tintSelected = 3;
        /**
 Index of the attribute <code>tintTouch</code> in <code>SSTintState</code>.
         */
        public static final int SSTintState_tintTouch = 1;
        /**
 Index of the attribute <code>buttonSize</code> in <code>SignInButton</code>.
         */
        public static final int SignInButton_buttonSize = 0;
        /**
 Index of the attribute <code>colorScheme</code> in <code>SignInButton</code>.
         */
        public static final int SignInButton_colorScheme = 1;
        /**
 Index of the attribute <code>scopeUris</code> in <code>SignInButton</code>.
         */
        public static final int SignInButton_scopeUris = 2;
        /**
 Index of the attribute <code>adtype</code> in <code>com_cauly_android_ad_AdView</code>.
         */
        public static final int com_cauly_android_ad_AdView_adtype = 1;
        /**
 Index of the attribute <code>age</code> in <code>com_cauly_android_ad_AdView</code>.
         */
        public static final int com_cauly_android_ad_AdView_age = 3;
        /**
 Index of the attribute <code>allowcall</code> in <code>com_cauly_android_ad_AdView</code>.
         */
        public static final int com_cauly_android_ad_AdView_allowcall = 8;
        /**
 Index of the attribute <code>appcode</code> in <code>com_cauly_android_ad_AdView</code>.
         */
        public static final int com_cauly_android_ad_AdView_appcode = 0;
        /**
 Index of the attribute <code>dynamicReloadInterval</code> in <code>com_cauly_android_ad_AdView</code>.
         */
        public static final int com_cauly_android_ad_AdView_dynamicReloadInterval = 5;
        /**
 Index of the attribute <code>effect</code> in <code>com_cauly_android_ad_AdView</code>.
         */
        public static final int com_cauly_android_ad_AdView_effect = 7;
        /**
 Index of the attribute <code>gender</code> in <code>com_cauly_android_ad_AdView</code>.
         */
        public static final int com_cauly_android_ad_AdView_gender = 2;
        /**
 Index of the attribute <code>gps</code> in <code>com_cauly_android_ad_AdView</code>.
         */
        public static final int com_cauly_android_ad_AdView_gps = 6;
        /**
 Index of the attribute <code>reloadInterval</code> in <code>com_cauly_android_ad_AdView</code>.
         */
        public static final int com_cauly_android_ad_AdView_reloadInterval = 4;
        /**
 Attributes of the styleable <code>AdsAttrs</code>.
         */
        public static final int[] AdsAttrs = {0x7f010000, 0x7f010001, 0x7f010002};
        /**
 Attributes of the styleable <code>LoadingImageView</code>.
         */
        public static final int[] LoadingImageView = {0x7f010003, 0x7f010004, 0x7f010005};
        /**
 Attributes of the styleable <code>SSImageView</code>.
         */
        public static final int[] SSImageView = {0x01010119, 0x0101011d, 0x0101011e, 0x0101011f, 0x01010120,
                0x01010121, 0x01010122, 0x01010123};
        /**
 Attributes of the styleable <code>SSImgProgressBar</code>.
         */
        public static final int[] SSImgProgressBar = {0x01010136, 0x01010137, 0x7f010006, 0x7f010007, 0x7f010008,
                0x7f010009, 0x7f01000a, 0x7f01000b};
        /**
 Attributes of the styleable <code>SSTintState</code>.
         */
        public static final int[] SSTintState = {0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f};
        /**
 Attributes of the styleable <code>SignInButton</code>.
         */
        public static final int[] SignInButton = {0x7f010010, 0x7f010011, 0x7f010012};
        /**
 Attributes of the styleable <code>com_cauly_android_ad_AdView</code>.
         */
        public static final int[] com_cauly_android_ad_AdView = {0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016,
                0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b};
    }
}
