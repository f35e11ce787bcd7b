/*
 * Starts navigation to a coordinate in the Google Maps app when that package is installed, and
 * otherwise shows a toast asking the user to install it.
 */
package com.cydalin.geo.ui.circle

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import app.ui.dialog.ToastUtil
import com.google.android.gms.maps.model.LatLng
import com.cydalin.geo.R

object MapNavigationHelper {
    /**
     * Collects the names of the packages returned by getInstalledPackages(0) and checks for an
     * exact match.
     */
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        val pm = context.packageManager
        val pInfo: List<PackageInfo> =
            pm.getInstalledPackages(0)
        val packages: MutableList<String> = ArrayList()
        for (i in pInfo.indices) {
            packages.add(pInfo[i].packageName)
        }
        return packages.contains(packageName)
    }

    /**
     * Returns true only once the navigation activity has started; a missing package or any
     * exception falls through to the toast and false. For latitude 1.5 and longitude 2.25 the URI
     * is google.navigation:q=1.5,2.25.
     */
    fun openNavigation(context: Context, latlng: LatLng): Boolean {
        try {
            if (isPackageInstalled(context, "com.google.android.apps.maps")) {
                val uri = Uri.parse("google.navigation:q=${latlng.latitude},${latlng.longitude}")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setPackage("com.google.android.apps.maps")
                context.startActivity(intent)
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ToastUtil.showToast(context, context.getString(R.string.google_map_install), 0)
        return false
    }
}
