/*
 * Provides RSA with PKCS#1 v1.5 padding over Base64 key strings. generateRsaKeyPair makes a
 * 1024-bit pair in a map, and the two getters turn it into Base64 of the X.509 public and PKCS#8
 * private encodings. rsaEncrypt and rsaDecrypt parse those strings back and process data in
 * blocks. Encryption splits input into 117-byte chunks and decryption reads 128-byte ciphertext
 * blocks, so both sizes fit only a 1024-bit key. CipherManager keeps the Base64 strings.
 */
package app.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class RsaUtils {

    /**
     * Expects a Base64 PKCS#8 private key and data made of 128-byte blocks, as rsaEncrypt writes
     * them; each block is decrypted on its own and the results are appended. Example: 300
     * plaintext bytes are encrypted as chunks of 117, 117 and 66, giving 384 bytes, and are read
     * back from offsets 0, 128 and 256. Empty data skips the loop and returns an empty array.
     * Checked exceptions propagate to the caller.
     */
    public static byte[] rsaDecrypt(byte[] data, String privateKeyStr)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] inputByte = Base64Utils.decodeBase64(privateKeyStr);
        //base64编码的私钥，先解码为私钥PKCS8格式
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(inputByte);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey priKey = keyFactory.generatePrivate(keySpec);
        //RSA解密
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, priKey);

        int inputLen = data.length;

        int offSet = 0;
        byte[] cache;
        int i = 0;
        // 对数据分段解密
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each pass handles one block, or the shorter tail if fewer than 129 bytes remain.
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > 128) {
                cache = cipher.doFinal(data, offSet, 128);
            } else {
                cache = cipher.doFinal(data, offSet, inputLen - offSet);
            }


            out.write(cache, 0, cache.length);
            i++;
            // The offset is recomputed from the block count, which equals advancing by 128 because
            // every block before the last is full.
            offSet = i * 128;
        }
        byte[] decryptedData = out.toByteArray();
        out.close();
        return decryptedData;

    }

    /**
     * Expects a Base64 X.509 public key. Each chunk encrypts to 128 bytes with a 1024-bit key, so
     * the output length is 128 times the chunk count. Checked exceptions are rethrown unchecked.
     */
    public static byte[] rsaEncrypt(byte[] data, String publicKeyStr) {
        try {
            byte[] inputByte = Base64Utils.decodeBase64(publicKeyStr);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(inputByte);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            int inputLen = data.length;

            int offSet = 0;
            byte[] cache;
            int i = 0;
            // 对数据分段加密
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (inputLen - offSet > 0) {
                // 117 is 128 minus the 11 bytes of PKCS#1 padding overhead, the most one 1024-bit
                // block can carry.
                if (inputLen - offSet > 117) {
                    cache = cipher.doFinal(data, offSet, 117);
                } else {
                    cache = cipher.doFinal(data, offSet, inputLen - offSet);
                }


                out.write(cache, 0, cache.length);
                i++;
                // Advances by the chunk count times 117, matching the full-chunk size above.
                offSet = i * 117;
            }
            byte[] encryptedData = out.toByteArray();
            out.close();
            return encryptedData;

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Generates a 1024-bit pair and returns the key objects under fixed map names that the getters
     * read; it also prints the public key and both string lengths.
     */
    public static Map<String, Object> generateRsaKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair kp = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) kp.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) kp.getPrivate();

        // These names must match the getters' lookups; a map without them makes the getters throw
        // NullPointerException.
        Map<String, Object> result = new HashMap<>(2);
        result.put("RSAPublicKey", publicKey);
        result.put("RSAPrivateKey", privateKey);

        String publicKeyStr = Base64Utils.encodeBase64(publicKey.getEncoded());
        String privateKeyStr = Base64Utils.encodeBase64(privateKey.getEncoded());
        System.out.println("==========" + publicKeyStr);
        System.out.println(publicKeyStr.length() + "  " + privateKeyStr.length());

        return result;
    }

    /**
     * Returns Base64 of the PKCS#8 encoding, the form rsaDecrypt parses.
     */
    public static String getPrivateKeyString(Map<String, Object> keyPair) {
        Key privateKey = (Key) keyPair.get("RSAPrivateKey");
        return Base64Utils.encodeBase64(privateKey.getEncoded());
    }

    /**
     * Returns Base64 of the X.509 encoding, the form rsaEncrypt parses.
     */
    public static String getPublicKeyString(Map<String, Object> keyPair) {
        Key publicKey = (Key) keyPair.get("RSAPublicKey");
        return Base64Utils.encodeBase64(publicKey.getEncoded());
    }

    // Rethrows any throwable unchanged, without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable reaches callers unchanged; the
        // RuntimeException return type only allows throw sneakyThrow(t) at call sites.
        throw (T) thrown;
    }

}
