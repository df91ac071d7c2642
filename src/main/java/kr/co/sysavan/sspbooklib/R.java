package kr.co.sysavan.sspbooklib;

public final class R {

    public static final class styleable {
        public static final int SSImageView_android_adjustViewBounds = 2;
        public static final int SSImageView_android_baselineAlignBottom = 6;
        public static final int SSImageView_android_cropToPadding = 7;
        public static final int SSImageView_android_maxHeight = 4;
        public static final int SSImageView_android_maxWidth = 3;
        public static final int SSImageView_android_scaleType = 1;
        public static final int SSImageView_android_src = 0;
        public static final int SSImageView_android_tint = 5;
        public static final int SSImgProgressBar_android_max = 0;
        public static final int SSImgProgressBar_android_progress = 1;
        public static final int SSImgProgressBar_progressDrawable_el = 2;
        public static final int SSImgProgressBar_progressDrawable_em = 3;
        public static final int SSImgProgressBar_progressDrawable_er = 4;
        public static final int SSImgProgressBar_progressDrawable_fl = 5;
        public static final int SSImgProgressBar_progressDrawable_fm = 6;
        public static final int SSImgProgressBar_progressDrawable_fr = 7;
        public static final int SSTintState_tintDisabled = 2;
        public static final int SSTintState_tintNormal = 0;
        public static final int SSTintState_tintSelected = 3;
        public static final int SSTintState_tintTouch = 1;
        public static final int[] SSImageView = {16843033, 16843037, 16843038, 16843039, 16843040, 16843041, 16843042, 16843043};
        public static final int[] SSImgProgressBar = {16843062, 16843063, R.attr.progressDrawable_el, R.attr.progressDrawable_em, R.attr.progressDrawable_er, R.attr.progressDrawable_fl, R.attr.progressDrawable_fm, R.attr.progressDrawable_fr};
        public static final int[] SSTintState = {R.attr.tintNormal, R.attr.tintTouch, R.attr.tintDisabled, R.attr.tintSelected};
    }

    public static final class string {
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

    public static final class layout {
        public static final int sscomicviewerview = 2130903064;
    }

    public static final class id {
        public static final int viewer_horizontal = 2131427447;
        public static final int viewer_vertical = 2131427448;
    }

    public static final class bool {
        public static final int sspatcher_ssipdp_use_check_signature = 2131230720;
        public static final int sspatcher_ssudid_use_external_force = 2131230721;
        public static final int sspatcher_ssudid_use_external_under_android_m = 2131230722;
    }

    public static final class attr {
        public static final int progressDrawable_el = 2130771974;
        public static final int progressDrawable_em = 2130771975;
        public static final int progressDrawable_er = 2130771976;
        public static final int progressDrawable_fl = 2130771977;
        public static final int progressDrawable_fm = 2130771978;
        public static final int progressDrawable_fr = 2130771979;
        public static final int tintDisabled = 2130771982;
        public static final int tintNormal = 2130771980;
        public static final int tintSelected = 2130771983;
        public static final int tintTouch = 2130771981;
    }
}
