/*
 * Converts a byte array to hex text, two digits per byte.
 */
package com.cydalin.geo.common.network;

public final class HttpsUtil {
    /** Lowercase hex of the bytes. */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // A negative byte such as -1 prints as "ff".
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
