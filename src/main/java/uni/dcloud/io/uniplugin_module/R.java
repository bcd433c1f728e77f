package uni.dcloud.io.uniplugin_module;

public final class R {
    private R() {}

    public static final class drawable {
        public static int float_bg=2131099837;
        public static int float_bottom_answer_bg=2131099838;
        public static int float_bottom_bg=2131099839;
        public static int float_bottom_buy_btn_bg=2131099840;
        public static int float_bottom_continue_btn_bg=2131099841;
        public static int float_bottom_line=2131099842;
        public static int float_bottom_subject_bg=2131099843;
        public static int float_btn_bg=2131099844;
        public static int float_btn_bg_red=2131099845;
        public static int float_btn_hand=2131099846;
        public static int float_icon_close=2131099847;
        public static int float_icon_scale=2131099848;
        public static int float_pane_bg=2131099849;
        public static int float_window_bg=2131099850;
        public static int notice_icon=2131099859;
        public static int round_arrow_back_ios_new_24=2131099874;
        public static int setup_btn=2131099875;
        public static int toast_bg=2131099891;

        private drawable() {}
    }
    public static final class id {
        public static int answer_layout=2131165255;
        public static int back=2131165257;
        public static int btn=2131165265;
        public static int content=2131165294;
        public static int float_bar=2131165364;
        public static int iv_close=2131165395;
        public static int iv_scale=2131165402;
        public static int pb_loading=2131165440;
        public static int shadow_left=2131165480;
        public static int tv_answer=2131165542;
        public static int tv_btn=2131165544;
        public static int tv_center_tip=2131165546;
        public static int tv_issue=2131165554;
        public static int tv_ocr=2131165556;
        public static int tv_recharge=2131165559;
        public static int tv_subject_number=2131165564;
        public static int tv_subject_title=2131165565;

        private id() {}
    }
    public static final class layout {
        public static int activity_setup=2131361820;
        public static int float_bottom=2131361862;
        public static int float_law=2131361863;

        private layout() {}
    }
    public static final class string {
        public static int app_name=2131558427;
        public static int error_answer=2131558731;

        private string() {}
    }
    public static final class style {
        public static int SetupTheme=2131624141;

        private style() {}
    }
}
