package com.galnotra.sdk.base.i18n;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int liliht_park_sdk_scan = 2131820689;

        public static int lilith_park_sdk_email_not_receive = 2131820692;
        public static int lilith_park_sdk_email_not_receive_step_0 = 2131820693;
        public static int lilith_park_sdk_email_not_receive_step_1 = 2131820694;
        public static int lilith_park_sdk_email_not_receive_step_2 = 2131820695;
        public static int lilith_park_sdk_email_not_receive_step_3 = 2131820696;
        public static int lilith_park_sdk_email_not_receive_step_4 = 2131820697;

        public static int lilith_park_sdk_scan_login_camera_guest = 2131820698;
        public static int lilith_park_sdk_scan_login_camera_guest_confirm = 2131820699;
        public static int lilith_park_sdk_scan_login_camera_perimission = 2131820700;
        public static int lilith_park_sdk_scan_login_camera_perimission_confirm = 2131820701;

        public static int lilith_park_sdk_scan_result_title = 2131820702;

        public static int lilith_park_sdk_uiless_bind_context = 2131820703;

        public static int lilith_park_sdk_uiless_email_login_has_register_context = 2131820706;
        public static int lilith_park_sdk_uiless_forbidden_register = 2131820707;

        public static int lilith_psp_customer_service_email_message = 2131820710;
        public static int lilith_psp_customer_service_title = 2131820711;

        public static int lilith_sdk_abroad_cancel_account = 2131820714;

        public static int lilith_sdk_abroad_err_acti_code_format = 2131820718;

        public static int lilith_sdk_abroad_err_acti_not_correct = 2131820719;

        public static int lilith_sdk_abroad_err_connection = 2131820720;

        public static int lilith_sdk_abroad_err_login_bound = 2131820721;

        public static int lilith_sdk_abroad_err_network = 2131820722;
        public static int lilith_sdk_abroad_login_register_forbid_for_ip = 2131820723;

        public static int lilith_sdk_abroad_protocol_cancel = 2131820724;
        public static int lilith_sdk_abroad_protocol_data_rights_content = 2131820725;
        public static int lilith_sdk_abroad_protocol_data_rights_content1 = 2131820726;
        public static int lilith_sdk_abroad_protocol_data_rights_content2 = 2131820727;
        public static int lilith_sdk_abroad_protocol_data_rights_content3 = 2131820728;
        public static int lilith_sdk_abroad_protocol_data_rights_content4 = 2131820729;
        public static int lilith_sdk_abroad_protocol_data_rights_content5 = 2131820730;
        public static int lilith_sdk_abroad_protocol_data_rights_content6 = 2131820731;
        public static int lilith_sdk_abroad_protocol_data_rights_title = 2131820732;
        public static int lilith_sdk_abroad_protocol_dma_statement = 2131820733;
        public static int lilith_sdk_abroad_protocol_manage_rule = 2131820734;
        public static int lilith_sdk_abroad_protocol_ok = 2131820735;
        public static int lilith_sdk_abroad_protocol_policy = 2131820736;
        public static int lilith_sdk_abroad_protocol_terms = 2131820737;
        public static int lilith_sdk_abroad_protocol_tips = 2131820738;
        public static int lilith_sdk_abroad_protocol_warning = 2131820739;

        public static int lilith_sdk_abroad_register_forbid_for_ip = 2131820740;
        public static int lilith_sdk_abroad_register_or_login_forbid = 2131820741;

        public static int lilith_sdk_abroad_server_lilith_login_valid_failed = 2131820742;
        public static int lilith_sdk_abroad_server_user_forbidden = 2131820743;
        public static int lilith_sdk_abroad_server_user_login_risk = 2131820744;
        public static int lilith_sdk_abroad_server_user_register_risk = 2131820745;

        public static int lilith_sdk_abroad_special_characters = 2131820746;
        public static int lilith_sdk_abroad_special_characters_list = 2131820747;

        public static int lilith_sdk_abuse_prevention_notice_age_limit = 2131820748;

        public static int lilith_sdk_abuse_prevention_notice_children_notice = 2131820749;

        public static int lilith_sdk_abuse_prevention_notice_children_notlogin_thistime = 2131820750;
        public static int lilith_sdk_abuse_prevention_notice_children_timeout = 2131820751;
        public static int lilith_sdk_accept_and_continue = 2131820752;
        public static int lilith_sdk_account_activate = 2131820753;
        public static int lilith_sdk_account_activate_content = 2131820754;
        public static int lilith_sdk_account_activate_fail = 2131820755;

        public static int lilith_sdk_account_banned = 2131820756;

        public static int lilith_sdk_account_delete = 2131820757;
        public static int lilith_sdk_account_device_manager = 2131820758;
        public static int lilith_sdk_account_no_permission = 2131820759;

        public static int lilith_sdk_account_profile_account_bind = 2131820760;
        public static int lilith_sdk_account_profile_account_id = 2131820761;
        public static int lilith_sdk_account_profile_contact_support = 2131820762;
        public static int lilith_sdk_account_profile_copy_success = 2131820763;
        public static int lilith_sdk_account_profile_identified = 2131820764;
        public static int lilith_sdk_account_profile_logout = 2131820765;
        public static int lilith_sdk_account_profile_logout_guest_tips = 2131820766;
        public static int lilith_sdk_account_profile_logout_tips = 2131820767;
        public static int lilith_sdk_account_profile_not_verified = 2131820768;
        public static int lilith_sdk_account_profile_recent_login = 2131820769;
        public static int lilith_sdk_account_profile_system_permissions = 2131820770;
        public static int lilith_sdk_account_profile_verified = 2131820771;
        public static int lilith_sdk_account_profile_verify_identity = 2131820772;
        public static int lilith_sdk_account_profile_view_benefits = 2131820773;
        public static int lilith_sdk_account_profile_visitor_account = 2131820774;

        public static int lilith_sdk_account_token_invalid = 2131820775;
        public static int lilith_sdk_account_user_center = 2131820776;
        public static int lilith_sdk_agreement_pay = 2131820784;
        public static int lilith_sdk_agreement_pay_err_alipay_not_installed = 2131820785;
        public static int lilith_sdk_agreement_pay_err_already_signed = 2131820786;
        public static int lilith_sdk_agreement_pay_err_get_sign_status_fail = 2131820787;
        public static int lilith_sdk_agreement_pay_err_not_exist = 2131820788;
        public static int lilith_sdk_agreement_pay_sign_fail = 2131820789;
        public static int lilith_sdk_agreement_pay_sign_sucess = 2131820790;
        public static int lilith_sdk_agreement_pay_unsign_fail = 2131820791;
        public static int lilith_sdk_agreement_pay_unsign_success = 2131820792;


        public static int lilith_sdk_auto_login_day_ago = 2131820796;
        public static int lilith_sdk_auto_login_hour_ago = 2131820799;
        public static int lilith_sdk_auto_login_just_now = 2131820800;
        public static int lilith_sdk_auto_login_min_ago = 2131820802;

        public static int lilith_sdk_bind_email = 2131820809;
        public static int lilith_sdk_bind_phone_has_bound = 2131820810;
        public static int lilith_sdk_bind_phone_one_key_bind = 2131820811;
        public static int lilith_sdk_bind_phone_title = 2131820812;
        public static int lilith_sdk_cancel_login = 2131820813;



        public static int lilith_sdk_college_verification = 2131820815;

        public static int lilith_sdk_college_verification_fail = 2131820816;

        public static int lilith_sdk_current_account = 2131820818;
        public static int lilith_sdk_disagree = 2131820828;
        public static int lilith_sdk_disagree_and_exit = 2131820829;

        public static int lilith_sdk_discord_not_install = 2131820830;
        public static int lilith_sdk_domestic_err_network = 2131820831;
        public static int lilith_sdk_domestic_err_third_party_auth = 2131820832;
        public static int lilith_sdk_domestic_err_third_party_login_not_installed = 2131820833;
        public static int lilith_sdk_domestic_err_third_party_pay = 2131820834;
        public static int lilith_sdk_domestic_err_third_party_pay_not_installed = 2131820835;
        public static int lilith_sdk_domestic_err_token_illegal = 2131820836;
        public static int lilith_sdk_domestic_err_unknown = 2131820837;
        public static int lilith_sdk_domestic_err_user_not_found = 2131820838;
        public static int lilith_sdk_domestic_err_user_registered = 2131820839;
        public static int lilith_sdk_domestic_faceid_identity_error = 2131820840;
        public static int lilith_sdk_domestic_identify_account_has_bind = 2131820841;
        public static int lilith_sdk_domestic_identify_already = 2131820842;
        public static int lilith_sdk_domestic_identify_check_unpass = 2131820843;
        public static int lilith_sdk_domestic_identify_id_hint_v2 = 2131820844;
        public static int lilith_sdk_domestic_identify_name_hint_v2 = 2131820845;
        public static int lilith_sdk_domestic_identify_succ = 2131820846;
        public static int lilith_sdk_domestic_identify_too_much = 2131820847;
        public static int lilith_sdk_domestic_identify_userid_too_much = 2131820848;
        public static int lilith_sdk_domestic_no_identity_info = 2131820849;

        public static int lilith_sdk_domestic_pay_ali = 2131820850;
        public static int lilith_sdk_domestic_pay_ali_scan = 2131820851;
        public static int lilith_sdk_domestic_pay_contract = 2131820852;
        public static int lilith_sdk_domestic_pay_huabei = 2131820853;
        public static int lilith_sdk_domestic_pay_more = 2131820854;
        public static int lilith_sdk_domestic_pay_pay = 2131820855;
        public static int lilith_sdk_domestic_pay_recommend = 2131820856;
        public static int lilith_sdk_domestic_pay_success = 2131820857;
        public static int lilith_sdk_domestic_pay_title = 2131820858;
        public static int lilith_sdk_domestic_pay_value = 2131820859;
        public static int lilith_sdk_domestic_pay_virtual = 2131820860;
        public static int lilith_sdk_domestic_pay_wechat_scan = 2131820861;
        public static int lilith_sdk_domestic_pay_wxchat = 2131820862;
        public static int lilith_sdk_domestic_protocol_content = 2131820863;
        public static int lilith_sdk_domestic_protocol_content_1 = 2131820864;
        public static int lilith_sdk_domestic_protocol_content_2 = 2131820865;
        public static int lilith_sdk_domestic_protocol_title = 2131820866;
        public static int lilith_sdk_domestic_qq_name = 2131820867;
        public static int lilith_sdk_domestic_update_ali_error_has_bound = 2131820868;
        public static int lilith_sdk_domestic_update_ali_error_no_platform_account = 2131820869;
        public static int lilith_sdk_domestic_wechat_login_name = 2131820870;
        public static int lilith_sdk_domestic_weibo_login_name = 2131820871;
        public static int lilith_sdk_duplicate_lilith_bind = 2131820872;
        public static int lilith_sdk_email_bindfail = 2131820873;
        public static int lilith_sdk_email_hasbind = 2131820874;
        public static int lilith_sdk_email_mailhasbind = 2131820875;
        public static int lilith_sdk_err_account_already_linked = 2131820876;
        public static int lilith_sdk_err_account_deleted = 2131820877;
        public static int lilith_sdk_err_connection = 2131820878;
        public static int lilith_sdk_err_empty_phone_number = 2131820879;
        public static int lilith_sdk_err_google_pay_not_valid = 2131820880;
        public static int lilith_sdk_err_google_payment_billingmanager_null = 2131820881;
        public static int lilith_sdk_err_google_payment_develop_error = 2131820882;
        public static int lilith_sdk_err_google_payment_error = 2131820883;
        public static int lilith_sdk_err_google_payment_item_not_owned = 2131820884;
        public static int lilith_sdk_err_google_payment_item_unavailable = 2131820885;
        public static int lilith_sdk_err_google_payment_not_safe = 2131820886;
        public static int lilith_sdk_err_google_payment_purchase_failed = 2131820887;
        public static int lilith_sdk_err_google_payment_purchase_list_null = 2131820888;
        public static int lilith_sdk_err_google_payment_purchase_null = 2131820889;
        public static int lilith_sdk_err_google_payment_purchase_sign_invalid = 2131820890;
        public static int lilith_sdk_err_google_payment_purchase_state_invalid = 2131820891;
        public static int lilith_sdk_err_google_payment_remote_call_failed = 2131820892;
        public static int lilith_sdk_err_google_payment_service_disconnect = 2131820893;
        public static int lilith_sdk_err_google_payment_service_unavailable = 2131820894;
        public static int lilith_sdk_err_google_payment_time_out = 2131820895;
        public static int lilith_sdk_err_google_payment_token_invalid = 2131820896;
        public static int lilith_sdk_err_google_payment_user_cancel = 2131820897;
        public static int lilith_sdk_err_invalid_phone_number = 2131820898;
        public static int lilith_sdk_err_send_code_error = 2131820899;
        public static int lilith_sdk_err_sms_limit = 2131820900;
        public static int lilith_sdk_exit_login_alert = 2131820901;
        public static int lilith_sdk_facebook_login_facebook_version_limit = 2131820904;
        public static int lilith_sdk_facebook_login_name = 2131820905;
        public static int lilith_sdk_facebook_login_require_update = 2131820906;
        public static int lilith_sdk_google_login_name = 2131820911;
        public static int lilith_sdk_google_play_games_login_name = 2131820913;
        public static int lilith_sdk_input_email_hint = 2131820917;
        public static int lilith_sdk_input_email_number_error = 2131820918;
        public static int lilith_sdk_input_phone_number_hint = 2131820919;
        public static int lilith_sdk_instagram_not_install = 2131820920;
        public static int lilith_sdk_internet_issues = 2131820921;


        public static int lilith_sdk_local_account_delete = 2131820924;
        public static int lilith_sdk_local_account_delete_confirm = 2131820925;
        public static int lilith_sdk_local_accounts = 2131820926;
        public static int lilith_sdk_login_again = 2131820927;
        public static int lilith_sdk_login_agreement_alert = 2131820928;
        public static int lilith_sdk_login_bind_account_activate_content = 2131820929;
        public static int lilith_sdk_login_bind_crypto_phone_tip = 2131820930;
        public static int lilith_sdk_login_bind_phone_tip = 2131820931;
        public static int lilith_sdk_login_bind_use_another_phone = 2131820932;
        public static int lilith_sdk_login_bind_use_phone = 2131820933;
        public static int lilith_sdk_login_by_code = 2131820934;
        public static int lilith_sdk_login_by_password = 2131820935;
        public static int lilith_sdk_login_fail = 2131820936;
        public static int lilith_sdk_login_google_not_valid = 2131820937;
        public static int lilith_sdk_login_plan_b_email = 2131820938;
        public static int lilith_sdk_login_plan_b_fb = 2131820939;
        public static int lilith_sdk_login_plan_b_google = 2131820940;
        public static int lilith_sdk_login_plan_b_line = 2131820941;
        public static int lilith_sdk_login_plan_b_steam = 2131820942;
        public static int lilith_sdk_login_plan_b_tiktok = 2131820943;
        public static int lilith_sdk_login_plan_b_twitter = 2131820944;
        public static int lilith_sdk_network_connect_failed = 2131820945;

        public static int lilith_sdk_new_bind_account = 2131820947;
        public static int lilith_sdk_new_bind_account_content = 2131820948;
        public static int lilith_sdk_new_bind_account_dialog_content_has_bind_tips = 2131820949;
        public static int lilith_sdk_new_bind_account_dialog_content_tourist_skip_tips = 2131820950;
        public static int lilith_sdk_new_bind_account_dialog_content_tourist_tips = 2131820951;
        public static int lilith_sdk_new_change_pass = 2131820952;
        public static int lilith_sdk_new_email = 2131820953;
        public static int lilith_sdk_new_forget_pass = 2131820954;
        public static int lilith_sdk_new_input_account = 2131820955;
        public static int lilith_sdk_new_input_new_pass = 2131820956;
        public static int lilith_sdk_new_input_pass = 2131820957;
        public static int lilith_sdk_new_input_verification_code = 2131820958;

        public static int lilith_sdk_new_lilith_account_vip_no_lilith = 2131820959;

        public static int lilith_sdk_new_login = 2131820960;
        public static int lilith_sdk_new_login_account_content = 2131820961;
        public static int lilith_sdk_new_login_account_content_forbidden = 2131820962;
        public static int lilith_sdk_new_pass = 2131820964;
        public static int lilith_sdk_new_pass_change_success = 2131820965;
        public static int lilith_sdk_new_resend_verification_code = 2131820966;
        public static int lilith_sdk_new_scanlogin_dialog_content_tourist_skip_tips = 2131820967;
        public static int lilith_sdk_new_set_pass = 2131820968;
        public static int lilith_sdk_new_switch_account = 2131820969;
        public static int lilith_sdk_new_unbind = 2131820970;
        public static int lilith_sdk_new_verification_code_login = 2131820971;
        public static int lilith_sdk_new_verification_code_send = 2131820972;
        public static int lilith_sdk_old_password_error = 2131820973;
        public static int lilith_sdk_one_key_auth_failed = 2131820974;
        public static int lilith_sdk_operations_too_frequent = 2131820975;
        public static int lilith_sdk_password_format_error = 2131820978;
        public static int lilith_sdk_password_format_tips = 2131820979;
        public static int lilith_sdk_pgs_validate_fail = 2131820981;
        public static int lilith_sdk_phone_action_btn_submit = 2131820982;
        public static int lilith_sdk_protocol_childsafety = 2131820984;
        public static int lilith_sdk_protocol_personal_info = 2131820985;
        public static int lilith_sdk_protocol_privacy_outline = 2131820986;

        public static int lilith_sdk_protocol_third_share_info = 2131820989;

        public static int lilith_sdk_quit_game = 2131820992;
        public static int lilith_sdk_request_param_error = 2131820994;

        public static int lilith_sdk_resend = 2131820995;
        public static int lilith_sdk_retry = 2131820996;
        public static int lilith_sdk_scan_login_no_qrcode_detected = 2131820997;
        public static int lilith_sdk_select_account = 2131820998;
        public static int lilith_sdk_send_captcha_fail = 2131820999;
        public static int lilith_sdk_send_captcha_limit = 2131821000;
        public static int lilith_sdk_server_account_status_invalid = 2131821001;
        public static int lilith_sdk_server_captcha_limit = 2131821003;
        public static int lilith_sdk_server_internal_error = 2131821004;
        public static int lilith_sdk_server_internal_error_new = 2131821005;
        public static int lilith_sdk_server_user_not_found = 2131821006;
        public static int lilith_sdk_set_password_succ_tip = 2131821007;
        public static int lilith_sdk_sp_uiless_domestic_bind_user_forbidden = 2131821009;
        public static int lilith_sdk_sp_uiless_domestic_login_content = 2131821010;
        public static int lilith_sdk_sp_uiless_domestic_login_content_forbidden = 2131821011;
        public static int lilith_sdk_sp_uiless_pgs_unlink = 2131821012;
        public static int lilith_sdk_sp_uiless_sdk_pgs_link = 2131821013;
        public static int lilith_sdk_sp_uiless_switch_or_link_switch_content = 2131821014;
        public static int lilith_sdk_sp_uiless_swith_or_link_linked_label = 2131821015;
        public static int lilith_sdk_third_login_fail = 2131821017;
        public static int lilith_sdk_third_phone_verify_failed = 2131821018;

        public static int lilith_sdk_twitter_login_name = 2131821020;
        public static int lilith_sdk_twitter_not_install = 2131821021;
        public static int lilith_sdk_uiless_web_pay_voucher_not_enough = 2131821022;

        public static int lilith_sdk_verification_code = 2131821023;
        public static int lilith_sdk_verify_code_fail = 2131821024;
        public static int lilith_sdk_verify_fail = 2131821025;
        public static int lilith_sdk_verify_failed = 2131821026;
        public static int lilith_sdk_vietnam_once_limit = 2131821028;
        public static int lilith_sdk_vietnam_one_day_limit = 2131821029;
        public static int lilith_sdk_wechat_bind_union_mismatch = 2131821031;
    }
}
