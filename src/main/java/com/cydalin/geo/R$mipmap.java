package com.cydalin.geo;

/**
 * Mipmap ids share type byte 0x0c. The shown entries run 0x00 to 0x62 with no gaps, which makes 99
 * fields. Resources still chooses the density-specific bitmap at runtime; the id does not select
 * one.
 */
public final class R$mipmap {
    /**
     * app_logo is entry 0, so its id is 0x7f0c0000. A zero entry field does not make it an empty
     * id, because only the whole int value 0 is treated as no resource.
     */
    public static int app_logo = 0x7f0c0000;
    public static int ask_close = 0x7f0c0001;
    /**
     * avatar_10, avatar_11 and avatar_14 are entries 0x02, 0x03 and 0x04. The numbers in the names
     * do not match the entry indexes.
     */
    public static int avatar_10 = 0x7f0c0002;
    public static int avatar_11 = 0x7f0c0003;
    public static int avatar_14 = 0x7f0c0004;
    public static int avatar_add_bg = 0x7f0c0005;
    public static int bg_ask = 0x7f0c0006;
    public static int card_add = 0x7f0c0007;
    public static int card_invite = 0x7f0c0008;
    public static int card_join = 0x7f0c0009;
    public static int create_circle_bg = 0x7f0c000a;
    public static int foot_bg_1 = 0x7f0c000b;
    public static int foot_bg_2 = 0x7f0c000c;
    public static int guid4_1 = 0x7f0c000d;
    public static int guide_bottom = 0x7f0c000e;
    public static int guide_detail = 0x7f0c000f;
    public static int guide_secure = 0x7f0c0010;
    public static int history_arrow = 0x7f0c0011;
    public static int history_avatar_bg = 0x7f0c0012;
    public static int history_line = 0x7f0c0013;
    public static int history_line_horizontal = 0x7f0c0014;
    public static int history_number = 0x7f0c0015;
    public static int history_number_high = 0x7f0c0016;
    public static int home_tab_line_bg = 0x7f0c0017;
    public static int ic_account_right = 0x7f0c0018;
    public static int ic_back_search = 0x7f0c0019;
    public static int ic_circle_permanent = 0x7f0c001a;
    /**
     * ic_launcher (0x1b) and ic_launcher_round (0x1c) are separate ids, and neither stands in for
     * the other.
     */
    public static int ic_launcher = 0x7f0c001b;
    public static int ic_launcher_round = 0x7f0c001c;
    public static int ic_notice = 0x7f0c001d;
    public static int ic_notify_enable = 0x7f0c001e;
    public static int ic_settings = 0x7f0c001f;
    public static int ic_switches_off = 0x7f0c0020;
    public static int ic_switches_on = 0x7f0c0021;
    public static int icon20_back = 0x7f0c0022;
    public static int icon24_about = 0x7f0c0023;
    public static int icon24_bind = 0x7f0c0024;
    public static int icon24_circel = 0x7f0c0025;
    public static int icon24_contact = 0x7f0c0026;
    public static int icon24_email = 0x7f0c0027;
    public static int icon24_google = 0x7f0c0028;
    public static int icon24_help = 0x7f0c0029;
    public static int icon24_logout = 0x7f0c002a;
    public static int icon24_setting = 0x7f0c002b;
    public static int icon24_share = 0x7f0c002c;
    public static int icon40_message = 0x7f0c002d;
    public static int icon_about = 0x7f0c002e;
    public static int icon_ask = 0x7f0c002f;
    public static int icon_avatar_default = 0x7f0c0030;
    public static int icon_avatar_default_resouce = 0x7f0c0031;
    public static int icon_back = 0x7f0c0032;
    public static int icon_child = 0x7f0c0033;
    public static int icon_friend = 0x7f0c0034;
    public static int icon_light = 0x7f0c0035;
    public static int icon_other = 0x7f0c0036;
    public static int icon_parent = 0x7f0c0037;
    public static int icon_partner = 0x7f0c0038;
    public static int icon_rotate1 = 0x7f0c0039;
    public static int icon_share_time = 0x7f0c003a;
    public static int icon_warning = 0x7f0c003b;
    public static int img_invite = 0x7f0c003c;
    public static int img_join = 0x7f0c003d;
    public static int img_map_circle = 0x7f0c003e;
    public static int img_map_rotation = 0x7f0c003f;
    public static int location_avatar = 0x7f0c0040;
    public static int location_avatar_high = 0x7f0c0041;
    public static int location_avatar_high2 = 0x7f0c0042;
    public static int location_avatar_sos = 0x7f0c0043;
    public static int location_check_in = 0x7f0c0044;
    public static int location_history = 0x7f0c0045;
    public static int login_logo = 0x7f0c0046;
    public static int map_back = 0x7f0c0047;
    public static int map_detail_braking = 0x7f0c0048;
    public static int map_detail_end = 0x7f0c0049;
    public static int map_detail_speed = 0x7f0c004a;
    public static int map_detail_start = 0x7f0c004b;
    public static int map_list_end = 0x7f0c004c;
    public static int map_list_start = 0x7f0c004d;
    public static int map_type_earth = 0x7f0c004e;
    public static int map_type_normal = 0x7f0c004f;
    public static int membership_bg = 0x7f0c0050;
    public static int membership_state = 0x7f0c0051;
    public static int membership_state2 = 0x7f0c0052;
    public static int membership_state3 = 0x7f0c0053;
    public static int new_login_bg = 0x7f0c0054;
    public static int notify_icon = 0x7f0c0055;
    public static int permission_bg = 0x7f0c0056;
    public static int place_geofence = 0x7f0c0057;
    public static int share_close = 0x7f0c0058;
    public static int sos_back = 0x7f0c0059;
    public static int sos_cover = 0x7f0c005a;
    public static int subscirbe = 0x7f0c005b;
    public static int tab_bottom_bg = 0x7f0c005c;
    public static int tab_indicator = 0x7f0c005d;
    public static int unsubscribe = 0x7f0c005e;
    public static int vip_crown = 0x7f0c005f;
    public static int wsid_bg = 0x7f0c0060;
    public static int wsid_google = 0x7f0c0061;
    /**
     * The entries are dense, but reaching the next icon by adding to an id still ties code to the
     * current name order. It breaks as soon as an icon is added or removed.
     */
    public static int wsid_login_line = 0x7f0c0062;
}
