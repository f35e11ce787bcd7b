/*
 * Application class that keeps a static reference to itself and, on creation, configures KLog with
 * file output and installs the crash handler.
 */
package com.cydalin.geo.common;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import app.log.CrashHandler;
import app.log.KLog;

public class CommonApplication extends MultiDexApplication {
    private static CommonApplication instance;

    public static CommonApplication getInstance() {
        return instance;
    }

    private static void setInstance(CommonApplication instance) {
        CommonApplication.instance = instance;
    }


    /**
     * The instance is set this early so getInstance works for code that runs before onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        setInstance(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setInstance(this);
        KLog.setConfig(true, "SeeU");
        KLog.setWriteToFile(true);
        CrashHandler.getInstance().init();
    }
}
