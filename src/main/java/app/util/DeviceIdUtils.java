/*
 * Returns an id for the device, falling back to a generated one kept in the "device_id"
 * preferences file.
 */
package app.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public final class DeviceIdUtils {
    /** ANDROID_ID, or a random id kept in prefs when the device has none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) return id;
        PrefsStore store = new PrefsStore(context, "device_id");
        id = store.getString("id");
        // PrefsStore gives "" for an absent key, so an empty value means no id has been generated
        // yet; the new one is 32 hex characters.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            store.putString("id", id);
        }
        return id;
    }
}
