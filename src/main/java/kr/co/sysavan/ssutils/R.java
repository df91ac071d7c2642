package kr.co.sysavan.ssutils;

/** Wrapper for ssutil resources. */
public final class R {

    public static final class bool {
        public static final int sspatcher_ssipdp_use_check_signature = 0x7f080000;
        public static final int sspatcher_ssudid_use_external_force = 0x7f080001;
        public static final int sspatcher_ssudid_use_external_under_android_m = 0x7f080002;
    }

    public static final class string {
        public static final int sspatcher_check_update = 0x7f060026;
        public static final int sspatcher_dlg_cancel = 0x7f060027;
        public static final int sspatcher_dlg_confirm = 0x7f060028;
        public static final int sspatcher_dlg_exit = 0x7f060029;
        public static final int sspatcher_dlg_retry = 0x7f06002a;
        public static final int sspatcher_dlg_update = 0x7f06002b;
        public static final int sspatcher_fatal_dlg_title = 0x7f06002c;
        public static final int sspatcher_fatal_failed_to_connect_to_server = 0x7f06002d;
        public static final int sspatcher_network_airplane = 0x7f06002e;
        public static final int sspatcher_network_file_invalid = 0x7f06002f;
        public static final int sspatcher_network_file_not_downloaded = 0x7f060030;
        public static final int sspatcher_network_not_available = 0x7f060031;
        public static final int sspatcher_network_timeout = 0x7f060032;
        public static final int sspatcher_notice_dlg_title = 0x7f060033;
        public static final int sspatcher_patcher_updating_now = 0x7f060034;
    }

}
