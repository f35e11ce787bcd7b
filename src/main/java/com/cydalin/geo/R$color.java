package com.cydalin.geo;

/**
 * Color ids share type byte 0x05. An id is only a lookup key, and the ARGB value comes from
 * Resources or ContextCompat.getColor at runtime. Passing one of these ints straight to
 * setTextColor or a Paint makes the id itself the color value.
 */
public final class R$color {
    /**
     * Uppercase sorts before lowercase in ASCII, so this field holds entry 0. The ids below keep
     * rising in name order.
     */
    public static int DA1A2F = 0x7f050000;
    /**
     * The jump from entry 0 to 0x1c = 28 shows that entries are not dense. Never derive one color
     * id from another by arithmetic.
     */
    public static int alpha_80_white = 0x7f05001c;
    public static int black = 0x7f050023;
    public static int black_alpha_99 = 0x7f050024;
    public static int color_50b400 = 0x7f050034;
    public static int color_61B81C = 0x7f050035;
    public static int color_787880_alpha_99 = 0x7f050036;
    public static int color_accent = 0x7f050037;
    public static int color_accent_90 = 0x7f050038;
    public static int color_accent_bg = 0x7f050039;
    public static int color_accent_notify = 0x7f05003a;
    public static int color_alpha_8_86d04a = 0x7f05003b;
    public static int color_avatar_bg = 0x7f05003c;
    public static int color_avatar_default = 0x7f05003d;
    public static int color_background = 0x7f05003e;
    public static int color_background_gray = 0x7f05003f;
    public static int color_billing_foot = 0x7f050040;
    public static int color_billing_high = 0x7f050041;
    public static int color_black = 0x7f050042;
    public static int color_bottom = 0x7f050043;
    public static int color_bottom2 = 0x7f050044;
    public static int color_button_share = 0x7f050045;
    public static int color_buy_bg = 0x7f050046;
    public static int color_card_index2 = 0x7f050047;
    public static int color_dialog_bg = 0x7f050048;
    public static int color_discount = 0x7f050049;
    public static int color_f9f9f9 = 0x7f05004a;
    public static int color_geofence_radius = 0x7f05004b;
    public static int color_green = 0x7f05004c;
    public static int color_green_gray = 0x7f05004d;
    public static int color_grey_disable = 0x7f05004e;
    public static int color_indicator = 0x7f05004f;
    public static int color_indicator_high = 0x7f050050;
    public static int color_line = 0x7f050051;
    public static int color_line2 = 0x7f050052;
    public static int color_line_bar = 0x7f050053;
    public static int color_main = 0x7f050054;
    public static int color_main_10 = 0x7f050055;
    public static int color_main_15 = 0x7f050056;
    public static int color_main_20 = 0x7f050057;
    public static int color_main_50 = 0x7f050058;
    public static int color_main_bottom = 0x7f050059;
    public static int color_map_line = 0x7f05005a;
    public static int color_orange = 0x7f05005b;
    public static int color_permission_stroke = 0x7f05005c;
    public static int color_seekbar_bg = 0x7f05005d;
    public static int color_seekbar_bg2 = 0x7f05005e;
    public static int color_shadow = 0x7f05005f;
    public static int color_shadow_10 = 0x7f050060;
    public static int color_shadow_30 = 0x7f050061;
    public static int color_shadow_7 = 0x7f050062;
    public static int color_share_text = 0x7f050063;
    public static int color_spinner = 0x7f050064;
    public static int color_spinner_line = 0x7f050065;
    public static int color_text_ask_content = 0x7f050066;
    public static int color_toast = 0x7f050067;
    public static int color_transparent = 0x7f050068;
    public static int color_yellow = 0x7f050069;
    public static int color_yellow2 = 0x7f05006a;
    public static int color_yellow_disable = 0x7f05006b;
    public static int default_shadow_color = 0x7f050077;
    public static int default_shadowback_color = 0x7f050078;
    public static int default_textColor = 0x7f050079;
    /**
     * The name is the resource name as it stands. The color it resolves to is not fixed by this
     * class.
     */
    public static int e0242428 = 0x7f0500a4;
    public static int ic_launcher_background = 0x7f0500ab;
    public static int scan_bg = 0x7f05010f;
    public static int tab_guide_line = 0x7f05011a;
    public static int tab_guide_line1 = 0x7f05011b;
    public static int text_billing = 0x7f05011e;
    public static int text_billing2 = 0x7f05011f;
    public static int text_billing2_10 = 0x7f050120;
    public static int text_billing_10 = 0x7f050121;
    public static int text_billing_des = 0x7f050122;
    public static int text_deputy = 0x7f050123;
    public static int text_deputy2 = 0x7f050124;
    public static int text_describe = 0x7f050125;
    public static int text_describe2 = 0x7f050126;
    public static int text_discount = 0x7f050127;
    public static int text_drive = 0x7f050128;
    public static int text_green = 0x7f050129;
    public static int text_guide = 0x7f05012a;
    public static int text_main = 0x7f05012b;
    public static int text_main_20 = 0x7f05012c;
    public static int text_main_80 = 0x7f05012d;
    public static int text_main_press = 0x7f05012e;
    public static int text_shadow = 0x7f05012f;
    public static int text_skip = 0x7f050130;
    public static int text_tertiary = 0x7f050131;
    public static int text_yellow = 0x7f050132;
    /**
     * transparent (0x7f050135) and color_transparent (0x7f050068) are distinct ids. Comparing them
     * by id treats them as different even if both resolve to the same color.
     */
    public static int transparent = 0x7f050135;
    /**
     * These fields are not final. Reassigning one at runtime would send every later lookup through
     * it to a different resource.
     */
    public static int white = 0x7f05013c;
    public static int white_01 = 0x7f05013d;
    public static int white_72 = 0x7f05013e;
    public static int white_alpha_40 = 0x7f05013f;
    public static int white_alpha_72 = 0x7f050140;
    public static int white_alpha_88 = 0x7f050141;
    public static int wsid_alert_green_color = 0x7f050142;
    public static int wsid_bg_edit_color = 0x7f050143;
    public static int wsid_btn_green_disable = 0x7f050144;
    public static int wsid_btn_green_enable = 0x7f050145;
    public static int wsid_btn_press_color = 0x7f050146;
    public static int wsid_code_normal_color = 0x7f050147;
    public static int wsid_edit_hint_color = 0x7f050148;
    public static int wsid_error_color = 0x7f050149;
    public static int wsid_error_color2 = 0x7f05014a;
    public static int wsid_error_color_hint = 0x7f05014b;
    public static int wsid_line_color = 0x7f05014c;
    public static int wsid_main_color = 0x7f05014d;
    public static int wsid_main_color_hint = 0x7f05014e;
    public static int wsid_text_color = 0x7f05014f;
    public static int wsid_text_main = 0x7f050150;
    public static int wsid_text_main_30 = 0x7f050151;
    public static int wsid_text_main_32 = 0x7f050152;
    public static int wsid_text_main_60 = 0x7f050153;
    public static int wsid_text_main_72 = 0x7f050154;
    public static int wsid_text_privacy = 0x7f050155;
}
