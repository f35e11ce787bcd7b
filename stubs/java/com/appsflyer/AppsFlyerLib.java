// Stand-in for the AppsFlyer SDK: keeps the key and listener and a per-install id in the app's
// preferences; there is no attribution server, so the listener hears nothing.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    public String devKey;
    public AppsFlyerConversionListener listener;
    public boolean started;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
        return this;
    }

    public void start(Context context) {
        started = true;
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences p = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String id = p.getString("uid", null);
        if (id == null) {
            id = System.currentTimeMillis() + "-" + UUID.randomUUID().getMostSignificantBits();
            p.edit().putString("uid", id).apply();
        }
        return id;
    }
}
