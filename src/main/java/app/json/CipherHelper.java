/*
 * Links stored circle keys to AES decryption. Keys are kept as lowercase hex, converted by
 * hexToBytes and bytesToHex, and fetched by circle id from CipherManager. They are then passed to
 * AesUtils.decryptAes, and the decrypted JSON can be parsed with Gson. Each decrypt method returns
 * null when decryption or parsing fails.
 */
package app.json;

import com.google.gson.Gson;
import com.cydalin.geo.common.address.Place;
import com.cydalin.geo.core.network.bean.TimePlace;

import java.io.ByteArrayOutputStream;

public abstract class CipherHelper {

    /**
     * bytesToHex writes these lowercase digits, and hexToBytes takes each character's value from
     * its index here, so hex input must be lowercase.
     */
    private static String HEX_CHARS = "0123456789abcdef";

    public static String decryptWithCircleKey(String input, int circleId) {
        try {
            return AesUtils.decryptAes(input, CipherManager.getInstance().getCircleKey(circleId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads two characters per byte, high nibble first, so "1f" gives 1<<4 | 15 = 31. A null or
     * odd-length string throws inside the loop and returns an empty array, which decryptAes then
     * rejects because it is not 32 bytes.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[0];
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(hex.length() / 2);
            for (int i = 0; i < hex.length(); i = i + 2) {
                int v = HEX_CHARS.indexOf(hex.charAt(i)) << 4
                        | HEX_CHARS.indexOf(hex.charAt(i + 1));
                baos.write(v);
            }
            bytes = baos.toByteArray();
        } catch (Exception e) {
        }
        return bytes;
    }

    //解密位置数据
    public static Place decryptJsonAddress(String input, int circleId, Class type) {
        try {
            input = AesUtils.decryptAes(input, CipherManager.getInstance().getCircleKey(circleId));
            // Gson builds an instance of the given class, and the result is cast to Place, so type
            // must be Place or a subtype; a failed cast is caught and gives null.
            return (Place) new Gson().fromJson(input, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same flow as decryptJsonAddress, but the result is cast to TimePlace.
     */
    public static TimePlace decryptJsonTimePlace(String input, int circleId, Class type) {
        try {
            input = AesUtils.decryptAes(input, CipherManager.getInstance().getCircleKey(circleId));
            return (TimePlace) new Gson().fromJson(input, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each byte becomes two lowercase hex digits. Masking with 0xF0 before the shift keeps the
     * sign bits out, so byte -1 (0xFF) gives "ff".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            s.append(HEX_CHARS.charAt((bytes[i] & 0xF0) >> 4))
                    .append(HEX_CHARS.charAt(bytes[i] & 0xF));
        }
        return s.toString();
    }
}
