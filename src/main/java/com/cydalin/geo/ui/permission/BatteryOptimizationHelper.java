/*
 * Offers a dialog that sends the user to the system request to exempt this app from battery
 * optimizations. requestIgnoreBatteryOptimization shows it only on API 24 or later, when the app
 * is not yet exempt and some activity can handle the request intent. Confirming dismisses the
 * dialog and starts that intent. The other two static methods are the checks it relies on.
 */
package com.cydalin.geo.ui.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import app.ui.dialog.CustomDialog;
import app.ui.dialog.DialogFactory;
import app.log.KLog;

import com.cydalin.geo.R;

import java.util.List;

/**
 * Helper class which asks user to disable battery optimizations for application
 */
public abstract class BatteryOptimizationHelper {
    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY, the filter that implicit
     * startActivity uses; false for a null or empty result.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        // Verify it resolves
        PackageManager packageManager = context.getPackageManager();
        @SuppressLint("QueryPermissionsNeeded") List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities != null && activities.size() > 0;
    }

    /**
     * Returns the shown dialog, or null when any condition fails, so callers must check for null.
     */
    public static CustomDialog requestIgnoreBatteryOptimization(final Activity activity) {
        CustomDialog dialog = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isIgnoringBatteryOptimizations(activity)) {
            @SuppressLint("BatteryLife") final Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The request action needs a package: URI naming the app to exempt.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            // Skips the dialog on devices where no settings screen handles the action.
            if (isIntentResolvable(activity, intent)) {
                dialog = DialogFactory.getInstance().showDialogWithFlag(
                        activity,
                        "",
                        activity.getResources().getString(R.string.permission_white_doze),
                        R.string.battery_ok, R.string.cancel,
                        true, new DialogFactory.DialogListener() {
                            @Override
                            public void onConfirm(CustomDialog customDialog, String input) {
                                customDialog.dismiss();

                                try {
                                    // A failure to open the settings screen is logged and
                                    // otherwise ignored.
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    KLog.error("exception:" + e.toString());
                                }

                            }

                            // Cancelling leaves the setting as it is.
                            @Override
                            public void onCancel() {
                            }
                        });
            }
        }

        return dialog;
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // Starts as true because the exemption API exists only from API 23, so older versions are
        // reported as already exempt.
        boolean isIgnoring = true;
        PowerManager powerMan = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isIgnoring = powerMan.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return isIgnoring;
    }

}
