/*
 * Tracks, in static flags, whether the app has gone to the background and whether the map screen
 * exists. On return to the foreground, it opens PermissionDeniedActivity in a new task when
 * location permission is missing. onBackground and the map hooks only set flags; onForeground
 * reads them.
 */
package com.cydalin.geo.ui.permission;

import android.content.Context;
import android.content.Intent;

import app.log.AppEnvironment;
import app.log.KLog;

import com.cydalin.geo.core.PermissionCheck;

public final class ForegroundTracker {

    public static final ForegroundTracker INSTANCE = new ForegroundTracker();

    /**
     * Static, so these flags are shared by every caller.
     */
    private static boolean isBackground = false;
    private static boolean isMapCreated = false;

    private ForegroundTracker() {
    }

    public final void onBackground() {
        isBackground = true;

        KLog.debug("onBackground isBackground=" + isBackground);
    }

    public final void onForeground() {
        KLog.debug("onForeground " +
                "isBackground=" + isBackground + "  isMapOnCreate=" + isMapCreated);
        Context context = AppEnvironment.getContext();
        // The screen opens only if a context is available, a map exists and the app was
        // backgrounded earlier.
        if (context != null && isMapCreated && isBackground) {
            if (PermissionCheck.INSTANCE.isLocationPermissionMissing(context)) {

                Intent intent = new Intent(context, PermissionDeniedActivity.class);
                intent.putExtra("KEY_CLOSE", true);
                intent.putExtra("KEY_FOREGROUND", true);
                intent.putExtra("KEY_TO_MAP", false);
                // Required because the context from AppEnvironment may not be an Activity, and
                // starting an activity from a non-Activity context needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    public final void onMapCreate() {
        isMapCreated = true;

        KLog.debug("onMapOnCreate isBackground=" + isBackground);
    }

    public final void onMapDestroy() {
        isMapCreated = false;
        KLog.debug("onMapOnDestroy isBackground=" + isBackground);

    }

}
