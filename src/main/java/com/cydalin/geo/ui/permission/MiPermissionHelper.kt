package com.cydalin.geo.ui.permission

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.log.KLog

/**
 * MIUI's own switches that the onboarding page asks for: autostart and pop-ups from the
 * background. Where MIUI's screen is absent, the app's system details page opens instead.
 */
object MiPermissionHelper {
    private const val SECURITY_CENTER = "com.miui.securitycenter"

    /** MIUI sets ro.miui.ui.version.name; other systems leave it empty. */
    fun isMiui(): Boolean = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, "ro.miui.ui.version.name").toString().isNotEmpty()
    } catch (e: Exception) {
        false
    }

    fun openMiAutoStart(context: Context) = open(
        context, Intent().setClassName(SECURITY_CENTER, "com.miui.permcenter.autostart.AutoStartManagementActivity")
    )

    fun openMiBgSettings(context: Context) = open(
        context, Intent("miui.intent.action.APP_PERM_EDITOR")
            .setClassName(SECURITY_CENTER, "com.miui.permcenter.permissions.PermissionsEditorActivity")
            .putExtra("extra_pkgname", context.packageName)
    )

    private fun open(context: Context, miIntent: Intent) {
        val intent = if (BatteryOptimizationHelper.isIntentResolvable(context, miIntent)) miIntent
        else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        // The context may be the application, so the screen gets a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            KLog.error("exception:$e")
        }
    }
}
