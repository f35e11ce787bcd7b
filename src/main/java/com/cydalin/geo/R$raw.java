package com.cydalin.geo;

/**
 * Raw resource ids use type byte 0x0e, and sos is entry 3.
 */
public final class R$raw {
    public static int sos = 0x7f0e0003;
}
