package com.cydalin.geo;

/**
 * Dimension ids share type byte 0x06. The number in names like dp_15 is not enforced here, because
 * the size is read from resources at runtime.
 */
public final class R$dimen {
    public static int activity_horizontal_margin = 0x7f060052;
    public static int activity_vertical_margin = 0x7f060053;
    public static int dp_0 = 0x7f060092;
    public static int dp_15 = 0x7f060093;
    public static int dp_4 = 0x7f060094;
    public static int dp_5 = 0x7f060095;
    public static int layout_horizontal_margin = 0x7f0600a3;
    public static int map_circle_height = 0x7f0600a4;
    public static int navigation_bar_margin = 0x7f06018b;
    public static int status_bar_margin = 0x7f0601a2;
    public static int text_margin = 0x7f0601af;
}
