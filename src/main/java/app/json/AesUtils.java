/*
 * Wraps AES in ECB mode with PKCS7 padding around Base64 text. The two decrypt methods take Base64
 * ciphertext and return UTF-8 plaintext, and the two encrypt methods return Base64 without line
 * breaks. Every method first requires a 32-byte key (AES-256); any other length prints a message
 * and returns null. Decryption failures are printed and become null, while encryption failures are
 * rethrown unchecked through sneakyThrow.
 */
package app.json;

import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesUtils {

    /**
     * Used only to turn the string key into bytes in decryptAesStringKey, one byte per character,
     * so a 32-character key gives 32 bytes.
     */
    public static final Charset ASCII = StandardCharsets.US_ASCII;
    public static final Charset UTF_8 = StandardCharsets.UTF_8;


    /**
     * 解密 AES 字符串
     *
     * @param text 被解密字符串
     * @param Key  解密密钥
     * @return 解密后字符串
     */
    public static String decryptAesStringKey(String text, String Key) {
        String result;
        try {
            if (Key == null) {
                System.out.print("Key为空null");
                return null;
            }
            // The key string's characters are the raw key bytes, not hex or Base64, so it must
            // hold exactly 32 ASCII characters.
            byte[] btsKey = Key.getBytes(ASCII);
            // 判断Key是否为32字节
            if (btsKey.length != 32) {
                System.out.print(Key + "Key长度不是16位");
                return null;
            }
            SecretKeySpec key = new SecretKeySpec(btsKey, "AES");
            // The same transformation as the encrypt methods, so their output round-trips through
            // the decrypt methods with the same key.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Decodes without expecting line breaks, matching the encrypt output; a null text
            // throws here and the outer handler turns it into null.
            byte[] bt = Base64.decode(text.getBytes(), Base64.NO_WRAP);
            try {
                // A wrong key or damaged ciphertext usually fails the padding check here and
                // yields null instead of an exception.
                byte[] decrypted = cipher.doFinal(bt);
                result = new String(decrypted, UTF_8);

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(e.toString());
                return null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(ex.toString());
            return null;
        }
        return result;
    }

    /**
     * Same flow as decryptAesStringKey but takes raw key bytes, as returned by
     * CipherManager.getCircleKey. A null key throws on the length check and ends as null; a
     * 64-character hex key decodes to 32 bytes and passes.
     */
    public static String decryptAes(String text, byte[] Key) {
        String result;
        try {
            // 判断Key是否为32字节
            if (Key.length != 32) {
                System.out.print("Key长度不是16位");
                return null;
            }
            SecretKeySpec key = new SecretKeySpec(Key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] bt = Base64.decode(text.getBytes(), Base64.NO_WRAP);
            try {
                byte[] decrypted = cipher.doFinal(bt);
                result = new String(decrypted, UTF_8);

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(e.toString());
                return null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(ex.toString());
            return null;
        }
        return result;
    }

    /**
     * Encodes the text as UTF-8, encrypts, and returns Base64; PKCS7 pads to 16-byte blocks, so 20
     * bytes of text give 32 bytes of ciphertext, which is 44 Base64 characters.
     */
    public static String encryptAes(String text, byte[] Key) {
        try {
            // 判断Key是否为32字节
            if (Key.length != 32) {
                System.out.print("Key长度不是16位");
                return null;
            }
            SecretKeySpec key = new SecretKeySpec(Key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(text.getBytes(UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Same as encryptAes for input the caller has already turned into bytes.
     */
    public static String encryptAesBytes(byte[] text, byte[] Key) {
        try {
            // 判断Key是否为32字节
            if (Key.length != 32) {
                System.out.print("Key长度不是16位");
                return null;
            }
            SecretKeySpec key = new SecretKeySpec(Key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(text);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchanged, without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable passes through unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(t) so the
        // compiler sees the method end.
        throw (T) thrown;
    }
}
