package kr.co.sysavan.ssiap;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class bool {
        public static final int sspatcher_ssipdp_use_check_signature=0x7f080000;
        public static final int sspatcher_ssudid_use_external_force=0x7f080001;
        public static final int sspatcher_ssudid_use_external_under_android_m=0x7f080002;
    }
    public static final class string {
        public static final int ssiap_alert_title_info=0x7f060014;
        public static final int ssiap_already_purchased=0x7f060015;
        public static final int ssiap_btn_cancel=0x7f060016;
        public static final int ssiap_btn_confirm=0x7f060017;
        public static final int ssiap_btn_no=0x7f060018;
        public static final int ssiap_btn_yes=0x7f060019;
        public static final int ssiap_canceled_purchase=0x7f06001a;
        public static final int ssiap_check_bought_history=0x7f06001b;
        public static final int ssiap_complete_purchase=0x7f06001c;
        public static final int ssiap_confirm_purchase=0x7f06001d;
        public static final int ssiap_fail_etc=0x7f06001e;
        public static final int ssiap_fail_maintenance=0x7f06001f;
        public static final int ssiap_fail_network=0x7f060020;
        public static final int ssiap_fail_restore=0x7f060021;
        public static final int ssiap_popup_title_confirm=0x7f060022;
        public static final int ssiap_processing_consume=0x7f060023;
        public static final int ssiap_processing_purchase=0x7f060024;
        public static final int ssiap_succ_restore=0x7f060025;
        public static final int sspatcher_check_update=0x7f060026;
        public static final int sspatcher_dlg_cancel=0x7f060027;
        public static final int sspatcher_dlg_confirm=0x7f060028;
        public static final int sspatcher_dlg_exit=0x7f060029;
        public static final int sspatcher_dlg_retry=0x7f06002a;
        public static final int sspatcher_dlg_update=0x7f06002b;
        public static final int sspatcher_fatal_dlg_title=0x7f06002c;
        public static final int sspatcher_fatal_failed_to_connect_to_server=0x7f06002d;
        public static final int sspatcher_network_airplane=0x7f06002e;
        public static final int sspatcher_network_file_invalid=0x7f06002f;
        public static final int sspatcher_network_file_not_downloaded=0x7f060030;
        public static final int sspatcher_network_not_available=0x7f060031;
        public static final int sspatcher_network_timeout=0x7f060032;
        public static final int sspatcher_notice_dlg_title=0x7f060033;
        public static final int sspatcher_patcher_updating_now=0x7f060034;
    }
    public static final class style {
        public static final int Theme_Transparent=0x7f070003;
    }
}
