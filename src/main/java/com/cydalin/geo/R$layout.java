package com.cydalin.geo;

/**
 * Layout ids are the values that LayoutInflater.inflate and setContentView take. They are static
 * but not final, so they cannot be switch case labels. Reassigning one would make later inflations
 * load a different layout.
 */
public final class R$layout {
    /**
     * Worked example: 0x7f0b001c splits into package byte 0x7f, type byte 0x0b and entry 0x001c =
     * 28. Every field here shares the first two parts.
     */
    public static int activity_about = 0x7f0b001c;
    public static int activity_account_avatar = 0x7f0b001d;
    /**
     * Each field name must match its resource name exactly, as with activity_account_menbership.
     * Renaming only one side leaves code pointing at a name that no longer exists.
     */
    public static int activity_account_menbership = 0x7f0b001e;
    public static int activity_account_name = 0x7f0b001f;
    public static int activity_account_set = 0x7f0b0020;
    public static int activity_base_between_bar = 0x7f0b0021;
    public static int activity_base_full_contain_back = 0x7f0b0022;
    public static int activity_billing = 0x7f0b0023;
    public static int activity_check_in_maps = 0x7f0b0024;
    public static int activity_circle_admin = 0x7f0b0025;
    public static int activity_circle_guide = 0x7f0b0026;
    public static int activity_circle_guide_first = 0x7f0b0027;
    public static int activity_circle_guide_second = 0x7f0b0028;
    public static int activity_circle_invite_code = 0x7f0b0029;
    public static int activity_circle_join = 0x7f0b002a;
    public static int activity_circle_join_scan = 0x7f0b002b;
    public static int activity_clip_image = 0x7f0b002c;
    public static int activity_commom_set = 0x7f0b002d;
    public static int activity_delete_account = 0x7f0b002e;
    public static int activity_drive_detail = 0x7f0b002f;
    public static int activity_drive_single = 0x7f0b0030;
    public static int activity_faq_guide = 0x7f0b0031;
    public static int activity_geo_address = 0x7f0b0032;
    public static int activity_geofence_add = 0x7f0b0033;
    public static int activity_geofence_type = 0x7f0b0034;
    public static int activity_guest_login = 0x7f0b0035;
    public static int activity_help = 0x7f0b0036;
    public static int activity_history_tab = 0x7f0b0037;
    public static int activity_login = 0x7f0b0038;
    public static int activity_login_code = 0x7f0b0039;
    public static int activity_login_code_verify = 0x7f0b003a;
    public static int activity_maps = 0x7f0b003b;
    public static int activity_maps_drawer = 0x7f0b003c;
    public static int activity_new_login = 0x7f0b003d;
    public static int activity_new_permission = 0x7f0b003e;
    public static int activity_notice_main = 0x7f0b003f;
    public static int activity_notify_set = 0x7f0b0040;
    public static int activity_permission = 0x7f0b0041;
    public static int activity_permission_denied = 0x7f0b0042;
    public static int activity_permission_recognition_denied = 0x7f0b0043;
    public static int activity_reset_psd = 0x7f0b0044;
    public static int activity_secure = 0x7f0b0045;
    public static int activity_sos = 0x7f0b0046;
    public static int activity_sos_detail = 0x7f0b0047;
    public static int activity_sos_fail = 0x7f0b0048;
    public static int activity_sos_main = 0x7f0b0049;
    public static int activity_splash = 0x7f0b004a;
    public static int activity_still_detail = 0x7f0b004b;
    public static int activity_webview = 0x7f0b004c;
    public static int bar_chart_item = 0x7f0b004d;
    public static int battery_view = 0x7f0b004e;
    public static int bind_toast = 0x7f0b004f;
    public static int circle_create_fragment = 0x7f0b0050;
    public static int circle_drive_fragment = 0x7f0b0051;
    public static int circle_drive_member_fragment = 0x7f0b0052;
    public static int circle_drive_report_fragment = 0x7f0b0053;
    public static int circle_geofence_fragment = 0x7f0b0054;
    public static int circle_geofence_fragment_empty = 0x7f0b0055;
    public static int circle_geofence_guide = 0x7f0b0056;
    public static int circle_setting_fragment = 0x7f0b0057;
    public static int circle_setting_holder_fragment = 0x7f0b0058;
    public static int circle_setting_location_fragment = 0x7f0b0059;
    public static int circle_setting_member_fragment = 0x7f0b005a;
    /**
     * Entries skip from 0x5b to 0x5d here. Code that picks a marker layout must name the field
     * rather than step from a neighbour.
     */
    public static int custom_avatar = 0x7f0b005b;
    public static int custom_footprint_marker = 0x7f0b005d;
    public static int custom_history_marker = 0x7f0b005e;
    public static int custom_history_marker_high = 0x7f0b005f;
    public static int custom_map_marker = 0x7f0b0060;
    public static int custom_map_marker_high = 0x7f0b0061;
    public static int custom_map_rotate = 0x7f0b0062;
    public static int custom_sos_marker_high = 0x7f0b0063;
    /**
     * Entries jump from 0x63 to 0x73 between custom_sos_marker_high and this field. Layout ids
     * cannot be walked by index.
     */
    public static int dialog_ask = 0x7f0b0073;
    public static int dialog_christmas = 0x7f0b0074;
    public static int dialog_common = 0x7f0b0075;
    public static int dialog_discount = 0x7f0b0076;
    public static int dialog_discount_sale = 0x7f0b0077;
    public static int dialog_edit = 0x7f0b0078;
    public static int dialog_hard_braking = 0x7f0b0079;
    public static int dialog_high_speed = 0x7f0b007a;
    public static int dialog_history_data_load_error = 0x7f0b007b;
    public static int dialog_joined_circle = 0x7f0b007c;
    public static int dialog_keepalive_faq = 0x7f0b007d;
    public static int dialog_map_check_in = 0x7f0b007e;
    public static int dialog_map_type = 0x7f0b007f;
    public static int dialog_ok_tips = 0x7f0b0080;
    public static int dialog_permission_guide = 0x7f0b0081;
    public static int dialog_permission_skip = 0x7f0b0082;
    public static int dialog_process = 0x7f0b0083;
    public static int dialog_share_location = 0x7f0b0084;
    public static int dialog_share_location_new = 0x7f0b0085;
    public static int dialog_unknown_location = 0x7f0b0086;
    public static int dialog_upgrade = 0x7f0b0087;
    public static int dialog_webview = 0x7f0b0088;
    public static int drive_map_bubble = 0x7f0b0089;
    public static int feedback_fragment = 0x7f0b008b;
    public static int fragment_commom_set = 0x7f0b008c;
    public static int fragment_container_activity = 0x7f0b008d;
    public static int fragment_foot_print = 0x7f0b008e;
    public static int fragment_foot_print_guide = 0x7f0b008f;
    public static int fragment_foot_print_new = 0x7f0b0090;
    public static int fragment_history_maps = 0x7f0b0091;
    public static int fragment_history_maps_old = 0x7f0b0092;
    public static int fragment_maps = 0x7f0b0093;
    public static int fragment_notice = 0x7f0b0094;
    public static int fragment_notice_list = 0x7f0b0095;
    public static int fragment_notice_tab = 0x7f0b0096;
    public static int fragment_show_self_map = 0x7f0b0097;
    public static int item_add_menber = 0x7f0b0099;
    public static int item_address_list = 0x7f0b009a;
    public static int item_billing_animation = 0x7f0b009b;
    public static int item_card_view = 0x7f0b009c;
    public static int item_card_view_new = 0x7f0b009d;
    public static int item_circle_add_view = 0x7f0b009e;
    public static int item_circle_view = 0x7f0b009f;
    public static int item_drive_list = 0x7f0b00a0;
    public static int item_drive_list_header = 0x7f0b00a1;
    public static int item_feedback_type_view = 0x7f0b00a2;
    public static int item_footprint_header = 0x7f0b00a3;
    public static int item_footprint_list = 0x7f0b00a4;
    public static int item_geofence_list = 0x7f0b00a5;
    public static int item_history_bicycle = 0x7f0b00a6;
    public static int item_history_drive = 0x7f0b00a7;
    public static int item_history_foot = 0x7f0b00a8;
    public static int item_history_header = 0x7f0b00a9;
    public static int item_history_list = 0x7f0b00aa;
    public static int item_history_list_header = 0x7f0b00ab;
    public static int item_history_more = 0x7f0b00ac;
    public static int item_history_still = 0x7f0b00ad;
    public static int item_history_subscribe = 0x7f0b00ae;
    public static int item_history_unkown = 0x7f0b00af;
    public static int item_member_location_view = 0x7f0b00b0;
    public static int item_menber_list = 0x7f0b00b1;
    public static int item_notice_list = 0x7f0b00b2;
    public static int item_notice_list_check_in = 0x7f0b00b3;
    public static int item_notice_tab = 0x7f0b00b4;
    public static int item_notify_set = 0x7f0b00b5;
    public static int item_safety_tab = 0x7f0b00b6;
    public static int item_set_holder_view = 0x7f0b00b7;
    public static int item_set_member_view = 0x7f0b00b8;
    public static int item_wait_list = 0x7f0b00b9;
    public static int layout_avatar_popupwindow = 0x7f0b00ba;
    public static int layout_circle_info = 0x7f0b00bb;
    public static int layout_circle_info2 = 0x7f0b00bc;
    public static int layout_circle_invite_guide = 0x7f0b00bd;
    public static int layout_circle_join_guide = 0x7f0b00be;
    public static int layout_circle_popup = 0x7f0b00bf;
    public static int layout_countdown_sale = 0x7f0b00c0;
    public static int layout_drawer_content = 0x7f0b00c1;
    public static int layout_drawer_holder = 0x7f0b00c2;
    public static int layout_feedback_type = 0x7f0b00c3;
    public static int layout_feedback_type_dialog = 0x7f0b00c4;
    public static int layout_foot_print_bottom = 0x7f0b00c5;
    public static int layout_foot_print_bottom2 = 0x7f0b00c6;
    public static int layout_identifying_code = 0x7f0b00c7;
    public static int layout_nps = 0x7f0b00c8;
    public static int layout_sos_anim = 0x7f0b00c9;
    public static int layout_sos_guide0 = 0x7f0b00ca;
    public static int layout_sos_guide1 = 0x7f0b00cb;
    public static int layout_toast = 0x7f0b00cc;
    public static int list_share_item = 0x7f0b00cd;
    public static int main_map_activity = 0x7f0b00ce;
    /**
     * The gap from 0xce to 0x117 (206 to 279) is wider still. Any set of layouts has to be built
     * by listing the fields explicitly.
     */
    public static int tab_item_layout = 0x7f0b0117;
    public static int view_billing_page = 0x7f0b0127;
    public static int view_countdown = 0x7f0b0128;
    public static int view_guide_page = 0x7f0b0129;
    public static int view_guide_sercure = 0x7f0b012a;
    public static int view_intro_sale = 0x7f0b012b;
    public static int wsid_widget_icon_edittext = 0x7f0b012c;
    /**
     * This is the last field and the highest layout entry, 0x12d = 301.
     */
    public static int zxl_capture = 0x7f0b012d;
}
