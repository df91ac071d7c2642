package kr.co.sysavan.sspush;

public final class R {
	public static final class string {
		public final static int sspatcher_check_update = 0x7f060026;
		public final static int sspatcher_dlg_cancel = 0x7f060027;
		public final static int sspatcher_dlg_confirm = 0x7f060028;
		public final static int sspatcher_dlg_exit = 0x7f060029;
		public final static int sspatcher_dlg_retry = 0x7f06002a;
		public final static int sspatcher_dlg_update = 0x7f06002b;
		public final static int sspatcher_fatal_dlg_title = 0x7f06002c;
		public final static int sspatcher_fatal_failed_to_connect_to_server = 0x7f06002d;
		public final static int sspatcher_network_airplane = 0x7f06002e;
		public final static int sspatcher_network_file_invalid = 0x7f06002f;
		public final static int sspatcher_network_file_not_downloaded = 0x7f060030;
		public final static int sspatcher_network_not_available = 0x7f060031;
		public final static int sspatcher_network_timeout = 0x7f060032;
		public final static int sspatcher_notice_dlg_title = 0x7f060033;
		public final static int sspatcher_patcher_updating_now = 0x7f060034;
	}
	public static final class bool {
		public final static int sspatcher_ssipdp_use_check_signature = 0x7f080000;
		public final static int sspatcher_ssudid_use_external_force = 0x7f080001;
		public final static int sspatcher_ssudid_use_external_under_android_m = 0x7f080002;
	}
}
