/*
 * Decides when a prompt, shown through NpsDialog, may appear, and keeps that decision in one
 * singleton. checkAndShow is the gate. It loads the preferences, then requires another circle in
 * the cache, an account older than 15 days and a passed SHOW_TIME before it calls the listener.
 * Callers reach it after a delay through show, or once per mark through the pending-on-start and
 * pending-on-resume flag pairs. postponeShow and postponeShowLonger push SHOW_TIME forward, and
 * showDialog opens the dialog only when the network is available.
 */
package com.cydalin.geo.ui.nps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import app.log.KLog;
import app.util.DateUtils2;

import com.cydalin.geo.common.network.NetUtils;
import com.cydalin.geo.core.AccountManager;
import com.cydalin.geo.core.CircleCacheManager;
import com.cydalin.geo.core.network.bean.UserInfoBean;

public class NpsManager {

    public static final NpsManager INSTANCE = new NpsManager();
    /**
     * Set only inside checkAndShow, so getShowTime and both postpone methods need checkAndShow to
     * have run before them.
     */
    private SharedPreferences prefs;
    private OnNpsShowListener listener = null;
    /**
     * Application context, also set by checkAndShow, used by showDialog for its network check.
     */
    private Context appContext;

    /**
     * Each pending flag is set by its mark method and cleared by the matching check method, so one
     * mark leads to at most one checkAndShow.
     */
    private boolean pendingOnResume = false;

    private boolean pendingOnStart = false;


    private NpsManager() {
    }

    public static NpsManager getInstance() {
        return INSTANCE;
    }


    private void checkAndShow(Context context) {
        // Taking the application context keeps this long-lived singleton from holding on to an
        // Activity.
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("NPS_SHARE_NAME", Context.MODE_PRIVATE);

        if (!CircleCacheManager
                .Companion
                .getInstance()
                .hasOtherCircle()) {
            return;
        }


        //判断在创建时间15天之后
        long cur = System.currentTimeMillis();
        // Defaulting createTime to now makes the 15-day test below fail, so no prompt appears
        // without user info.
        long createTime = cur;
        UserInfoBean bean = AccountManager.Companion.getInstanceHolder().getUserInfo();
        if (bean != null) {
            createTime = bean.created_at_timestamp;
        }
        // 15 days is 1,296,000,000 ms, and the L suffixes keep the product in long arithmetic.
        // Because the timestamp is compared directly with currentTimeMillis, it is taken as
        // milliseconds.
        if (System.currentTimeMillis() <= createTime + 15 * 24 * 3600L * 1000L) {
            return;
        }

        //判断计划后的显示时间
        long showTime = getShowTime();
        KLog.info("showTime=" + DateUtils2.formatDateTimeFull(showTime)
                + "  cur=" + DateUtils2.formatDateTimeFull(System.currentTimeMillis()));
        // A stored 0, meaning nothing was postponed yet, never blocks.
        if (System.currentTimeMillis() <= showTime) {
            return;
        }

        // With no listener set, the checks still run but nothing is shown.
        if (listener != null) {
            listener.onNpsShow();
        }
    }

    public long getShowTime() {
        return prefs.getLong("SHOW_TIME", 0);
    }

    public void checkPendingOnStart(Context context) {
        if (pendingOnStart) {
            pendingOnStart = false;
            checkAndShow(context);
        }
    }

    public void markPendingOnStart() {
        pendingOnStart = true;
    }

    public void postponeShow() {
        // 60 days ahead is 5,184,000,000 ms. The value is written only if it is later than the
        // stored time, so a longer postponement already in place is kept.
        long showTime = System.currentTimeMillis() + 60 * 24 * 3600L * 1000L;
        if (showTime > getShowTime()) {
            prefs.edit()
                    .putLong("SHOW_TIME", showTime)
                    .apply();
        }
    }

    public void postponeShowLonger() {
        // 90 days ahead, always overwriting the stored time.
        long showTime = System.currentTimeMillis() + 90 * 24 * 3600L * 1000L;
        prefs.edit()
                .putLong("SHOW_TIME", showTime)
                .apply();
    }

    public void checkPendingOnResume(Context context) {
        if (pendingOnResume) {
            pendingOnResume = false;
            checkAndShow(context);
        }
    }

    public void markPendingOnResume() {
        pendingOnResume = true;
    }

    /**
     * Checks on the main looper, once delayMs has passed, whether the prompt may show.
     */
    public static void show(Context context, long delayMs) {
        // The posted task runs checkAndShow, and so the listener, on the main thread, against the
        // singleton's state.
        new Handler(Looper.getMainLooper()).postDelayed(() -> INSTANCE.checkAndShow(context), delayMs);
    }

    public void setListener(OnNpsShowListener listener) {
        this.listener = listener;
    }


    public void showDialog(FragmentManager manager, String tag) {
        // appContext is null until checkAndShow has run.
        if (NetUtils.isNetworkAvailable(appContext)) {
            NpsDialog dialog = new NpsDialog();
            dialog.show(manager, tag);
        }
    }


    public interface OnNpsShowListener {
        void onNpsShow();
    }

}
