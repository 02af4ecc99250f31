package com.tormerix.sja;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;

        public static int purple_200 = 2131034188;

        public static int purple_500 = 2131034189;

        public static int purple_700 = 2131034190;

        public static int teal_200 = 2131034203;

        public static int teal_700 = 2131034204;

        public static int white = 2131034209;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165278;

        public static int ic_launcher_foreground = 2131165279;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int add_project_amount = 2131558427;

        public static int add_project_back = 2131558428;

        public static int add_project_color = 2131558429;

        public static int add_project_created_at = 2131558430;

        public static int add_project_desc = 2131558431;

        public static int add_project_edit = 2131558432;

        public static int add_project_enter_name = 2131558433;

        public static int add_project_hourly_rate = 2131558434;

        public static int add_project_manager = 2131558435;

        public static int add_project_name = 2131558436;

        public static int add_project_name_exists = 2131558437;

        public static int add_project_new = 2131558438;

        public static int add_project_save = 2131558439;

        public static int add_project_save_back = 2131558440;

        public static int add_project_save_continue = 2131558441;

        public static int add_project_saved = 2131558442;

        public static int add_project_status = 2131558443;

        public static int app_name = 2131558445;

        public static int backup_action_title = 2131558446;

        public static int backup_cancel = 2131558447;

        public static int backup_change_password = 2131558448;

        public static int backup_close = 2131558449;

        public static int backup_cloud = 2131558450;

        public static int backup_cloud_coming_soon = 2131558451;

        public static int backup_cloud_login = 2131558452;

        public static int backup_cloud_need_login = 2131558453;

        public static int backup_cloud_not_available = 2131558454;

        public static int backup_cloud_sync_desc = 2131558455;

        public static int backup_cloud_unavailable_msg = 2131558456;

        public static int backup_completed = 2131558457;

        public static int backup_confirm = 2131558458;

        public static int backup_confirm_password_label = 2131558459;

        public static int backup_count = 2131558460;

        public static int backup_count_display = 2131558461;

        public static int backup_delete_backup = 2131558462;

        public static int backup_export = 2131558463;

        public static int backup_export_failed = 2131558464;

        public static int backup_export_success = 2131558465;

        public static int backup_failed = 2131558466;

        public static int backup_file_management = 2131558467;

        public static int backup_latest = 2131558468;

        public static int backup_local_desc = 2131558469;

        public static int backup_local_disabled = 2131558470;

        public static int backup_local_enabled = 2131558471;

        public static int backup_local_encrypted = 2131558472;

        public static int backup_local_security_note = 2131558473;

        public static int backup_need_password = 2131558474;

        public static int backup_no_files = 2131558475;

        public static int backup_not_backed_up = 2131558476;

        public static int backup_now = 2131558477;

        public static int backup_password = 2131558478;

        public static int backup_password_label = 2131558479;

        public static int backup_password_mismatch = 2131558480;

        public static int backup_password_not_set = 2131558481;

        public static int backup_password_set = 2131558482;

        public static int backup_password_too_short = 2131558483;

        public static int backup_reset_anyway = 2131558484;

        public static int backup_reset_password_danger = 2131558485;

        public static int backup_reset_password_title = 2131558486;

        public static int backup_reset_password_warning = 2131558487;

        public static int backup_restore = 2131558488;

        public static int backup_restore_confirm = 2131558489;

        public static int backup_restore_danger = 2131558490;

        public static int backup_restore_failed = 2131558491;

        public static int backup_restore_msg = 2131558492;

        public static int backup_restore_success = 2131558493;

        public static int backup_restore_title = 2131558494;

        public static int backup_set_password = 2131558495;

        public static int backup_set_password_desc = 2131558496;

        public static int backup_set_password_title = 2131558497;

        public static int backup_sort_saved = 2131558498;

        public static int backup_subtitle = 2131558499;

        public static int backup_support = 2131558500;

        public static int backup_title = 2131558501;

        public static int common_unknown_project = 2131558511;

        public static int dialog_amount = 2131558514;

        public static int dialog_cancel = 2131558515;

        public static int dialog_color = 2131558516;

        public static int dialog_confirm = 2131558517;

        public static int dialog_edit_project = 2131558518;

        public static int dialog_hourly_rate = 2131558519;

        public static int dialog_manager = 2131558520;

        public static int dialog_new_project = 2131558521;

        public static int dialog_project_desc = 2131558522;

        public static int dialog_project_name = 2131558523;

        public static int dialog_save = 2131558524;

        public static int dialog_status = 2131558525;

        public static int edit_record_cancel = 2131558527;

        public static int edit_record_confirm = 2131558528;

        public static int edit_record_hours = 2131558529;

        public static int edit_record_note = 2131558530;

        public static int edit_record_project = 2131558531;

        public static int edit_record_select_project = 2131558532;

        public static int edit_record_title = 2131558533;

        public static int fmt_date_format = 2131558534;

        public static int fmt_date_with_weekday = 2131558535;

        public static int fmt_hours_ago = 2131558536;

        public static int fmt_just_now = 2131558537;

        public static int fmt_minutes_ago = 2131558538;

        public static int fmt_short_date = 2131558539;

        public static int fmt_weekday_fri = 2131558540;

        public static int fmt_weekday_mon = 2131558541;

        public static int fmt_weekday_sat = 2131558542;

        public static int fmt_weekday_sun = 2131558543;

        public static int fmt_weekday_thu = 2131558544;

        public static int fmt_weekday_tue = 2131558545;

        public static int fmt_weekday_wed = 2131558546;

        public static int home_10min_warning = 2131558547;

        public static int home_cancel = 2131558548;

        public static int home_confirm_delete = 2131558549;

        public static int home_confirm_save = 2131558550;

        public static int home_confirm_save_btn = 2131558551;

        public static int home_delete = 2131558552;

        public static int home_delete_record_msg = 2131558553;

        public static int home_duration_label = 2131558554;

        public static int home_no_records = 2131558555;

        public static int home_not_started = 2131558556;

        public static int home_note_label = 2131558557;

        public static int home_notifications = 2131558558;

        public static int home_pause = 2131558559;

        public static int home_project_label = 2131558560;

        public static int home_quick_add = 2131558561;

        public static int home_record_content = 2131558562;

        public static int home_recording = 2131558563;

        public static int home_reset = 2131558564;

        public static int home_select_project = 2131558565;

        public static int home_start = 2131558566;

        public static int home_stop = 2131558567;

        public static int home_today_records = 2131558568;

        public static int home_total_hours = 2131558569;

        public static int home_unknown_project = 2131558570;

        public static int home_welcome = 2131558571;

        public static int nav_backup = 2131558631;

        public static int nav_home = 2131558632;

        public static int nav_projects = 2131558633;

        public static int nav_stats = 2131558634;

        public static int profile_agree_prefix = 2131558637;

        public static int profile_and = 2131558638;

        public static int profile_auto_backup = 2131558639;

        public static int profile_auto_backup_desc = 2131558640;

        public static int profile_back_to_login = 2131558641;

        public static int profile_backup_file_mgmt = 2131558642;

        public static int profile_backup_mgmt_title = 2131558643;

        public static int profile_backup_now = 2131558644;

        public static int profile_backup_size = 2131558645;

        public static int profile_cancel = 2131558646;

        public static int profile_close = 2131558647;

        public static int profile_cloud_backup = 2131558648;

        public static int profile_cloud_backup_desc = 2131558649;

        public static int profile_cloud_backup_tab = 2131558650;

        public static int profile_confirm_new_password = 2131558651;

        public static int profile_confirm_password = 2131558652;

        public static int profile_delete_backup = 2131558653;

        public static int profile_email = 2131558654;

        public static int profile_file_count = 2131558655;

        public static int profile_files_count = 2131558656;

        public static int profile_forgot_password = 2131558657;

        public static int profile_go_login = 2131558658;

        public static int profile_have_account = 2131558659;

        public static int profile_last_backup = 2131558660;

        public static int profile_local_backup_enabled = 2131558661;

        public static int profile_local_backup_note = 2131558662;

        public static int profile_local_backup_tab = 2131558663;

        public static int profile_login = 2131558664;

        public static int profile_logout = 2131558665;

        public static int profile_new_password = 2131558666;

        public static int profile_no_account = 2131558667;

        public static int profile_no_backup_files = 2131558668;

        public static int profile_not_backed_up = 2131558669;

        public static int profile_password = 2131558670;

        public static int profile_privacy = 2131558671;

        public static int profile_pro_desc = 2131558672;

        public static int profile_pro_title = 2131558673;

        public static int profile_register = 2131558674;

        public static int profile_register_now = 2131558675;

        public static int profile_register_subtitle = 2131558676;

        public static int profile_register_title = 2131558677;

        public static int profile_reset_password = 2131558678;

        public static int profile_reset_password_subtitle = 2131558679;

        public static int profile_reset_password_title = 2131558680;

        public static int profile_save = 2131558681;

        public static int profile_send = 2131558682;

        public static int profile_send_code = 2131558683;

        public static int profile_smtp_from = 2131558684;

        public static int profile_smtp_host = 2131558685;

        public static int profile_smtp_password = 2131558686;

        public static int profile_smtp_port = 2131558687;

        public static int profile_smtp_settings = 2131558688;

        public static int profile_smtp_title = 2131558689;

        public static int profile_smtp_username = 2131558690;

        public static int profile_sync_backup = 2131558691;

        public static int profile_tagline = 2131558692;

        public static int profile_terms = 2131558693;

        public static int profile_verification_code = 2131558694;

        public static int profile_verified = 2131558695;

        public static int profile_verify_code = 2131558696;

        public static int profile_welcome = 2131558697;

        public static int project_all = 2131558698;

        public static int project_cancel = 2131558699;

        public static int project_confirm_by_name = 2131558700;

        public static int project_confirm_delete = 2131558701;

        public static int project_confirm_delete_btn = 2131558702;

        public static int project_created_at = 2131558703;

        public static int project_delete = 2131558704;

        public static int project_delete_msg = 2131558705;

        public static int project_detail_amount = 2131558706;

        public static int project_detail_back = 2131558707;

        public static int project_detail_cancel = 2131558708;

        public static int project_detail_color = 2131558709;

        public static int project_detail_confirm_delete = 2131558710;

        public static int project_detail_delete = 2131558711;

        public static int project_detail_delete_record_msg = 2131558712;

        public static int project_detail_edit = 2131558713;

        public static int project_detail_manager = 2131558714;

        public static int project_detail_no_records = 2131558715;

        public static int project_detail_rate = 2131558716;

        public static int project_detail_rate_format = 2131558717;

        public static int project_detail_records = 2131558718;

        public static int project_detail_title = 2131558719;

        public static int project_detail_total_hours = 2131558720;

        public static int project_filter = 2131558721;

        public static int project_management = 2131558722;

        public static int project_name_error = 2131558723;

        public static int project_name_label = 2131558724;

        public static int project_new = 2131558725;

        public static int project_search_placeholder = 2131558726;

        public static int project_summary = 2131558727;

        public static int project_total_hours = 2131558728;

        public static int quick_add_back = 2131558729;

        public static int quick_add_cancel = 2131558730;

        public static int quick_add_confirm = 2131558731;

        public static int quick_add_hours = 2131558732;

        public static int quick_add_hours_exceed = 2131558733;

        public static int quick_add_invalid_hours = 2131558734;

        public static int quick_add_note_label = 2131558735;

        public static int quick_add_note_placeholder = 2131558736;

        public static int quick_add_project = 2131558737;

        public static int quick_add_save = 2131558738;

        public static int quick_add_select_project = 2131558739;

        public static int quick_add_success = 2131558740;

        public static int quick_add_title = 2131558741;

        public static int stats_by_project = 2131558749;

        public static int stats_by_time = 2131558750;

        public static int stats_cancel = 2131558751;

        public static int stats_confirm = 2131558752;

        public static int stats_day = 2131558753;

        public static int stats_hours = 2131558754;

        public static int stats_month = 2131558755;

        public static int stats_month_format = 2131558756;

        public static int stats_monthly_dist = 2131558757;

        public static int stats_next_year = 2131558758;

        public static int stats_prev_year = 2131558759;

        public static int stats_project_comparison = 2131558760;

        public static int stats_project_ratio = 2131558761;

        public static int stats_quarterly_dist = 2131558762;

        public static int stats_select_project = 2131558763;

        public static int stats_this_month = 2131558764;

        public static int stats_this_week = 2131558765;

        public static int stats_title = 2131558766;

        public static int stats_total = 2131558767;

        public static int stats_week = 2131558768;

        public static int status_active = 2131558769;

        public static int status_archived = 2131558770;

        public static int status_paused = 2131558772;
    }

    public static final class style {
        private style() {}

        public static int Theme_Sja = 2131624207;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131755008;

        public static int data_extraction_rules = 2131755009;
    }
}
