/*
 * Maps foreground changes onto location and tracking. On entering the foreground it resumes
 * ForegroundLocationHelper updates and calls ForegroundTracker.onForeground(); on leaving it calls
 * the helper's onStart() and ForegroundTracker.onBackground().
 */
package com.cydalin.geo.core;

import com.cydalin.geo.ui.permission.ForegroundTracker;

import location.ForegroundLocationHelper;

public class PermissionForegroundListener implements ForegroundListener {

    @Override
    public void onForegroundChanged(boolean inForeground) {
        if (inForeground) {
            // 切回前台时恢复/启动定位更新
            ForegroundLocationHelper.getInstance().resumeUpdates();
            ForegroundTracker.INSTANCE.onForeground();
        } else {
            ForegroundLocationHelper.getInstance().onStart();
            ForegroundTracker.INSTANCE.onBackground();
        }
    }
}
