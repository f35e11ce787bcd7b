/*
 * Application entry point. Its static initializer fills RetrofitManager's settings and DNS and
 * registers the refresh-footer factory before any instance code runs. onCreate loads the account,
 * wires the auth header provider and the error handler into the RetrofitManager singleton, and
 * starts location and network monitoring. It then registers activity lifecycle callbacks and a
 * foreground listener, and initializes the attribution SDKs and the default TLS socket factory.
 * The lifecycle callbacks track live activities in a map keyed by hashCode and count starts and
 * stops. The difference between those counts gives the foreground state, and the listeners are
 * notified only when that state changes. The class also supplies an app-wide ViewModelStore and a
 * default WorkManager configuration, and it logs memory-trim signals.
 */
package com.cydalin.geo.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.cydalin.geo.R;
import com.cydalin.geo.common.CommonApplication;
import com.cydalin.geo.common.network.RetrofitManager;
import com.cydalin.geo.core.network.HttpDns;
import com.cydalin.geo.core.network.MapboxTokenHelp;
import com.cydalin.geo.core.network.NoSSLv3SocketFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import app.log.KLog;

public class MainApplication extends CommonApplication implements ViewModelStoreOwner, androidx.work.Configuration.Provider {

    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static MainApplication instance;
    /**
     * One store for the whole process, returned by getViewModelStore for as long as the
     * Application lives.
     */
    private ViewModelStore viewModelStore = new ViewModelStore(); // 创建 ViewModelStore
    /**
     * Raw map from Activity.hashCode() to Activity; ConcurrentHashMap iteration does not throw if
     * destroy callbacks remove entries while the finish loops are running.
     */
    private static final ConcurrentHashMap activities;

    /* ================= Foreground tracking ================= */
    public static int startedCount = 0;
    /**
     * Both counters only increase; foreground means more starts than stops. For example, 2 started
     * and 1 stopped is foreground, and a second stop (2 vs 2) is background.
     */
    public static int stoppedCount = 0;

    static {

        // Registered in the static block so it is in place before any refresh layout is inflated;
        // the factory runs once for each layout that needs a footer.
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, layout) -> {
            return createRefreshFooter(context, layout);
        });
        // These fields are read by RetrofitManager's interceptors on every request; mDns must be
        // set here because the shared OkHttpClient keeps whatever resolver it finds when it is
        // first built.
        RetrofitManager.VERSION_NAME = "2.5.8";
        RetrofitManager.mDns = new HttpDns();
        RetrofitManager.APP_KEY = "YOUR_APP_KEY";
        RetrofitManager.APP_SECRET = "YOUR_APP_SECRET";
        RetrofitManager.APP_PROD_ID = "YOUR_APP_PROD_ID";

        RetrofitManager.KEY_PLATFORM_ANDROID = "4";
        // Requests that carry a non-empty "GLOBAL_ERROR" header are excluded from ErrorCallback
        // reporting.
        RetrofitManager.GLOBAL_ERROR = "GLOBAL_ERROR";
        // Must be assigned in this static block because the field is static final.
        activities = new ConcurrentHashMap();
    }

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The account is loaded first, before any of the network and location wiring below.
        AccountManager accountManager = AccountManager.getInstanceHolder();
        accountManager.load();

        MapboxTokenHelp.INSTANCE.onInit(this);

        // From here on, every request gets headers from AuthHeaderProvider and reports failures to
        // ApiErrorHandler; requests made earlier in the process have neither.
        RetrofitManager.getInstance().setHeaderProvider(AuthHeaderProvider.INSTANCE);
        RetrofitManager.getInstance().setErrorCallback(ApiErrorHandler.INSTANCE);

        LocationHelper.INSTANCE.start(this);

        NetworkStateMonitor.INSTANCE.registerReceiver(this);

        // The callbacks must be registered before the first activity starts, or markStarted would
        // miss that start and the counts would not match.
        registerActivityCallbacks();

        // 初始化前台后台状态监听
        addForegroundListener(new PermissionForegroundListener());
        // Attribution SDKs and the TLS setup come last; initSsl changes only the
        // HttpsURLConnection default, not the shared OkHttpClient.
        initAppsFlyer();
        initSsl();
        initAdjust();

        KLog.error("MainApplication", "onCreate");
    }

    /* ================= 注册 Activity 生命周期监听 ================= */


    private void registerActivityCallbacks() {
        // Every activity is counted for foreground tracking and stored in the map, whether or not
        // it is locked to portrait.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                KLog.verbose("initActivity", activity + "  onActivityCreated");
                // 跳过第三方库的Activity，只锁定自己应用的Activity
                String activityClassName = activity.getClass().getName();
                // Only activities whose fully qualified class name has this prefix are locked to portrait.
                // Every activity is registered.
                if (activityClassName.startsWith("com.cydalin.geo")) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                registerActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The start count goes up before the state check, so the first started activity
                // flips the state to foreground.
                markStarted();
                KLog.debug("initActivity", activity + "  onActivityStarted");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                KLog.verbose("initActivity", activity + "  onActivityResumed");
                // Adjust is told about every resume and pause, paired one-to-one with
                // onActivityPaused.
                Adjust.onResume();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                KLog.verbose("initActivity", activity + "  onActivityPaused");
                Adjust.onPause();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Under Android's ordering, a new activity starts before the old one stops, so
                // moving between screens never drops the count difference to zero.
                markStopped();
                KLog.debug("initActivity", activity + "  onActivityStopped");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                KLog.verbose("initActivity", activity + "  onActivitySaveInstanceState");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                KLog.verbose("initActivity", activity + "  onActivityDestroyed");
                // Removal uses the same hashCode key as registerActivity.
                unregisterActivity(activity);
            }
        });

    }

    /**
     * Configures Adjust for the production environment with verbose logging, then starts it.
     */
    private void initAdjust() {

        String appToken = "YOUR_ADJUST_APP_TOKEN";

        AdjustConfig config = new AdjustConfig(this, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION, true);

        config.setLogLevel(LogLevel.VERBOSE);
        // AdjustConfig.ENVIRONMENT_SANDBOX if in development mode or AdjustConfig.ENVIRONMENT_PRODUCTION if in production mode
        Adjust.onCreate(config);
    }

    /**
     * The listener only logs each attribution key and value; init must come before start.
     */
    private void initAppsFlyer() {

        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map conversionData) {
                for (Object attrName : conversionData.keySet())
                    KLog.debug("initActivity", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                KLog.debug("initActivity", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map conversionData) {
                for (Object attrName : conversionData.keySet())
                    KLog.debug("initActivity", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                KLog.debug("initActivity", "error onAttributionFailure : " + errorMessage);
            }
        };

        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionDataListener, getApplicationContext());
        AppsFlyerLib.getInstance().start(this);
    }

    /**
     * Builds a TLSv1.2 context with the platform's default key managers, trust managers and random
     * source (all null arguments), wraps it in NoSSLv3SocketFactory, and installs it as the
     * default for HttpsURLConnection. Any failure is logged and leaves the default factory
     * unchanged.
     */
    private void initSsl() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }
    }

    /**
     * Keyed by hashCode, so unregisterActivity must use the same key to remove the entry.
     */
    private void registerActivity(Activity activity) {
        activities.put(activity.hashCode(), activity);
    }

    private void markStarted() {
        startedCount++;
        updateForegroundState();
    }

    private void markStopped() {
        stoppedCount++;
        updateForegroundState();
    }

    /**
     * Static and read directly from the counters, so it can be called before onCreate, when it
     * returns false.
     */
    public static boolean isInForeground() {
        return startedCount > stoppedCount;
    }


    /**
     * Rewrites ClassicsFooter's static label strings from the given context's resources before
     * each footer is made, so footers use that context's locale.
     */
    private static RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
        ClassicsFooter.REFRESH_FOOTER_PULLING = context.getString(R.string.srl_footer_pulling);
        ClassicsFooter.REFRESH_FOOTER_RELEASE = context.getString(R.string.srl_footer_release);
        ClassicsFooter.REFRESH_FOOTER_LOADING = context.getString(R.string.srl_header_loading);
        ClassicsFooter.REFRESH_FOOTER_REFRESHING = context.getString(R.string.srl_header_refreshing);
        ClassicsFooter.REFRESH_FOOTER_FINISH = context.getString(R.string.srl_footer_finish);
        ClassicsFooter.REFRESH_FOOTER_FAILED = context.getString(R.string.srl_footer_failed);
        ClassicsFooter.REFRESH_FOOTER_NOTHING = context.getString(R.string.srl_footer_nothing);
        return new ClassicsFooter(context);//指定为经典Footer

    }

    /**
     * Logs when the last tracked activity is destroyed.
     */
    private void unregisterActivity(Activity activity) {
        activities.remove(activity.hashCode());
        int size = activities.size();
        if (size == 0) {
            KLog.error("removeActivity", "APP was killed:");
        }
    }

    /**
     * Plain LinkedList without locking; it is read from lifecycle callbacks, which Android
     * delivers on the main thread.
     */
    private List<ForegroundListener> foregroundListeners = new LinkedList<>();

    public void addForegroundListener(ForegroundListener listener) {
        foregroundListeners.add(listener);
    }

    /**
     * Last state sent to listeners; it starts false, so the first activity start sends
     * onForegroundChanged(true).
     */
    boolean inForeground = false;

    /**
     * Notifies the listeners only on a change. For example, moving from activity A to B takes the
     * counts from 1/0 to 2/0 to 2/1, which stays foreground and sends nothing.
     */
    private void updateForegroundState() {
        if (isInForeground()) {
            if (!inForeground) {
                inForeground = true;
                for (ForegroundListener listener : foregroundListeners) {
                    listener.onForegroundChanged(inForeground);
                }
            }
        } else {
            if (inForeground) {
                inForeground = false;
                for (ForegroundListener listener : foregroundListeners) {
                    listener.onForegroundChanged(inForeground);
                }
            }
        }
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore; // 提供ViewModelStore实例
    }

    /** WorkManager starts on first use with default settings (AlarmLocationHelper's work). */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // An empty builder yields WorkManager's default settings.
        return new androidx.work.Configuration.Builder().build();
    }

    /**
     * 关闭其他页面
     */
    public void finishOtherActivities(Activity excludeActivity) {
        // Compares by reference; finish() only asks the activity to close, and the map entry is
        // removed later in onActivityDestroyed.
        for (Object baseActivity : activities.values()) {
            if (excludeActivity == baseActivity) {
                continue;
            }
            ((Activity) baseActivity).finish();
        }
    }

    /**
     * 除了指定类名，其它Activities
     */
    public void finishActivitiesExcept(String excludeClass) {
        for (Object baseActivity : activities.values()) {
            // getLocalClassName strips the application package prefix, so excludeClass must use
            // that form; for instance, with package com.cydalin.geo, activity
            // com.cydalin.geo.ui.MainActivity gives ui.MainActivity.
            String currentClassName = ((Activity) baseActivity).getLocalClassName();

            if (!currentClassName.equals(excludeClass)) {
                ((Activity) baseActivity).finish();
            }
        }
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        
        // 记录内存紧张状态
        KLog.warn("initActivity", "onTrimMemory - level: " + level);
        
        // Every listed level is logged; only COMPLETE and RUNNING_CRITICAL also request a GC, and
        // levels not listed do nothing beyond the log above.
        switch (level) {
            case TRIM_MEMORY_UI_HIDDEN:
                // UI不可见，可以释放占用内存较大的UI资源
                KLog.warn("initActivity", "Memory trim: UI_HIDDEN");
                break;
                
            case TRIM_MEMORY_BACKGROUND:
                // 应用在后台，系统可能会终止应用
                KLog.warn("initActivity", "Memory trim: BACKGROUND");
                break;
                
            case TRIM_MEMORY_MODERATE:
                // 系统内存紧张，可以释放次要资源
                KLog.warn("initActivity", "Memory trim: MODERATE");
                break;
                
            case TRIM_MEMORY_COMPLETE:
                // 应用即将被终止，尽可能释放所有可释放的内存
                KLog.warn("initActivity", "Memory trim: COMPLETE - Aggressive cleanup");
                // System.gc() is only a hint; the VM may ignore it.
                System.gc();
                break;
                
            case TRIM_MEMORY_RUNNING_MODERATE:
                // 设备运行缓慢，内存不足
                KLog.warn("initActivity", "Memory trim: RUNNING_MODERATE");
                break;
                
            case TRIM_MEMORY_RUNNING_LOW:
                // 设备运行缓慢，内存非常不足
                KLog.warn("initActivity", "Memory trim: RUNNING_LOW");
                break;
                
            case TRIM_MEMORY_RUNNING_CRITICAL:
                // 设备运行极慢，即将杀死后台进程
                KLog.warn("initActivity", "Memory trim: RUNNING_CRITICAL - Releasing caches");
                System.gc();
                break;
        }
    }

    @Override
    public void onLowMemory() {
        // Logs the event and then requests a GC, which the VM may ignore.
        super.onLowMemory();
        
        // 记录系统低内存状态
        KLog.warn("initActivity", "onLowMemory - System is running low on memory");
        
        // 提示垃圾回收
        System.gc();
    }

}
