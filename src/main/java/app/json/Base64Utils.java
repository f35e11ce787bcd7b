/*
 * Converts bytes to and from Base64 text without line breaks, using Android's Base64.
 */
package app.json;

import android.util.Base64;

public abstract class Base64Utils {

    public static byte[] decodeBase64(String input) {
        return Base64.decode(input.getBytes(), Base64.NO_WRAP);
    }

    public static String encodeBase64(byte[] input) {
        return new String(Base64.encode(input, Base64.NO_WRAP));
    }


}
