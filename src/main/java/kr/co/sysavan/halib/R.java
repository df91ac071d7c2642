package kr.co.sysavan.halib;

public final class R {
    public static final class attr {
        public static final int progressDrawable_el=0x7f010006;
        public static final int progressDrawable_em=0x7f010007;
        public static final int progressDrawable_er=0x7f010008;
        public static final int progressDrawable_fl=0x7f010009;
        public static final int progressDrawable_fm=0x7f01000a;
        public static final int progressDrawable_fr=0x7f01000b;
        public static final int tintDisabled=0x7f01000e;
        public static final int tintNormal=0x7f01000c;
        public static final int tintSelected=0x7f01000f;
        public static final int tintTouch=0x7f01000d;
    }
    public static final class bool {
        public static final int sspatcher_ssipdp_use_check_signature=0x7f080000;
        public static final int sspatcher_ssudid_use_external_force=0x7f080001;
        public static final int sspatcher_ssudid_use_external_under_android_m=0x7f080002;
    }
    public static final class string {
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
    public static final class styleable {
        public static final int[] SSImageView={
        	0x01010119,0x0101011d,0x0101011e,0x0101011f,
        	0x01010120,0x01010121,0x01010122,0x01010123
        };
 
        public static final int SSImageView_android_adjustViewBounds=2;
        public static final int SSImageView_android_baselineAlignBottom=6;
        public static final int SSImageView_android_cropToPadding=7;
        public static final int SSImageView_android_maxHeight=4;
        public static final int SSImageView_android_maxWidth=3;
        public static final int SSImageView_android_scaleType=1;
        public static final int SSImageView_android_src=0;
        public static final int SSImageView_android_tint=5;
        public static final int[] SSImgProgressBar={
        	0x01010136,0x01010137,0x7f010006,0x7f010007,
        	0x7f010008,0x7f010009,0x7f01000a,0x7f01000b
        };

        public static final int SSImgProgressBar_android_max=0;
        public static final int SSImgProgressBar_android_progress=1;
        public static final int SSImgProgressBar_progressDrawable_el=2;
        public static final int SSImgProgressBar_progressDrawable_em=3;
        public static final int SSImgProgressBar_progressDrawable_er=4;
        public static final int SSImgProgressBar_progressDrawable_fl=5;
        public static final int SSImgProgressBar_progressDrawable_fm=6;
        public static final int SSImgProgressBar_progressDrawable_fr=7;
        public static final int[] SSTintState={
        	0x7f01000c,0x7f01000d,0x7f01000e,0x7f01000f
        };
 
        public static final int SSTintState_tintDisabled=2;
        public static final int SSTintState_tintNormal=0;
        public static final int SSTintState_tintSelected=3;
        public static final int SSTintState_tintTouch=1;
    }

}
