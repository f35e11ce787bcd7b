/*
 * Holds per-user key material in one process-wide instance, backed by SharedPreferences named
 * after the signed-in user's uid. It stores an RSA key pair as Base64 strings, a flag for whether
 * the public key still needs uploading, and one AES key per circle as hex. The constructor loads
 * these for the current user and creates a key pair if none is stored. updateRsaKey rebinds to
 * whichever user is signed in, so after a user change it must run before the other methods read
 * the new user's file. Until some user is found, prefs stays null and the key accessors need that
 * first.
 */
package app.json;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.log.AppEnvironment;
import app.log.KLog;
import com.cydalin.geo.core.AccountManager;
import com.cydalin.geo.core.network.bean.UserInfoBean;

import java.util.Map;
import java.util.Set;

public class CipherManager {

    /**
     * Created when the class loads, so the constructor reads the account state at the first use of
     * CipherManager.
     */
    private static final CipherManager INSTANCE = new CipherManager();

    /**
     * Stays 0 until a signed-in user is found.
     */
    private int userId = 0;
    private Context context = AppEnvironment.getContext();
    private SharedPreferences prefs;

    private String privateKey;// 私钥
    private String publicKey;// 公钥

    /**
     * Saved as PUBLIC_UPLOAD. It is set true each time updateRsaKey runs with a user and cleared
     * only by markPublicKeyUploaded.
     */
    private boolean publicKeyPending;

    private CipherManager() {
        final UserInfoBean userInfo = AccountManager.Companion.getInstanceHolder().getUserInfo();
        if (userInfo != null) {
            userId = userInfo.uid;
            prefs = context.getSharedPreferences("SECURE_KEY" + userId, Context.MODE_PRIVATE);
            // The default true means a new user file starts with its public key pending upload.
            publicKeyPending = prefs.getBoolean("PUBLIC_UPLOAD", true);
            publicKey = prefs.getString("KEY_PUBLIC", "");
            privateKey = prefs.getString("KEY_PRIVATE", "");
            KLog.info("#main0 CipherManager init " + userId + "  " + publicKey);
            if (TextUtils.isEmpty(publicKey)) {
                KLog.warn("#main0 PublicKey is empty");
                // Re-reads the same file, finds no public key, generates and saves a new pair, and
                // sets the pending flag to true.
                updateRsaKey();
            }
        }
    }

    public static CipherManager getInstance() {
        return INSTANCE;
    }

    public void markPublicKeyUploaded() {
        KLog.info("#main0 alreadyUploadPublicKey " + publicKey);
        publicKeyPending = false;
        // Saved so the uploaded state survives a restart.
        prefs.edit().putBoolean("PUBLIC_UPLOAD", publicKeyPending).apply();
    }

    /**
     * Returns the stored hex key as bytes. A groupId with no saved key gives an empty array, which
     * decryptAes rejects by length, so the decryption returns null.
     */
    public byte[] getCircleKey(int groupId) {
        String key = prefs.getString("CIRCLE_KEY" + groupId, "");
        KLog.verbose("#main circleId=" + groupId);
        return CipherHelper.hexToBytes(key);
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public boolean isPublicKeyPending() {
        return publicKeyPending;
    }

    public void clearCircleKeys() {
        // Removes every entry with the CIRCLE_KEY prefix and keeps the RSA keys and the upload
        // flag.
        Set<String> prefKeys = prefs.getAll().keySet();
        for (String k : prefKeys) {
            if (k.startsWith("CIRCLE_KEY")) {
                prefs.edit().remove(k).apply();
            }
        }
    }

    /**
     * Overwrites any earlier key for the group in the lowercase hex form that getCircleKey
     * decodes; a 32-byte key becomes 64 characters.
     */
    public void saveCircleKey(int groupId, byte[] key) {
        String hexKey = CipherHelper.bytesToHex(key);
        KLog.info("#main circleId=" + groupId);
        prefs.edit().putString("CIRCLE_KEY" + groupId, hexKey).apply();
    }

    /**
     * Rebinds to the current user's file, marks the public key pending even when it keeps the
     * stored pair, and reloads both keys. A new 1024-bit pair is generated only when no public key
     * is stored. With no user signed in, nothing changes. If generation fails, the error is
     * printed and the fields keep the values read from prefs.
     */
    public void updateRsaKey() {
        UserInfoBean userInfo = AccountManager.Companion.getInstanceHolder().getUserInfo();
        if (userInfo != null) {
            userId = userInfo.uid;
            KLog.info("#main updateRsaKey " + userId);
            prefs = context.getSharedPreferences("SECURE_KEY" + userId, Context.MODE_PRIVATE);
            publicKeyPending = true;
            prefs.edit().putBoolean("PUBLIC_UPLOAD", publicKeyPending).apply();

            publicKey = prefs.getString("KEY_PUBLIC", "");
            privateKey = prefs.getString("KEY_PRIVATE", "");
            if (TextUtils.isEmpty(publicKey)) {
                try {
                    Map<String, Object> keys = RsaUtils.generateRsaKeyPair();
                    publicKey = RsaUtils.getPublicKeyString(keys);
                    privateKey = RsaUtils.getPrivateKeyString(keys);
                    prefs.edit()
                            .putString("KEY_PUBLIC", publicKey)
                            .putString("KEY_PRIVATE", privateKey)
                            .apply();
                    KLog.info("#main0 updateRsaKey init " + userId + "  " + publicKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
