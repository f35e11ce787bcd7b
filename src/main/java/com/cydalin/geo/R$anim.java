package com.cydalin.geo;

/**
 * Animation ids share the top bytes 0x7f01; only the low 16 bits, the entry index, differ.
 */
public final class R$anim {
    public static int fast_fade_in = 0x7f01001e;
    public static int fast_fade_out = 0x7f01001f;
    public static int rotate_loading = 0x7f010024;
    public static int scan_anim = 0x7f010025;
}
