package com.cydalin.geo.ui.account

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * Camera capture for the avatar picker: asks for the camera permission (request 102), then takes a
 * photo into the cache dir, shared through the app's FileProvider ("<package>.fileprovider",
 * @xml/file_paths) and returned for request 104.
 */
class PermissionHelper(private val activity: Activity) {
    private var photoUri: Uri? = null

    private fun capture() {
        val file = File(activity.cacheDir, "avatar_capture.jpg")
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        photoUri = uri
        activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 104)
    }

    /** True when the camera was started; false while the permission is being asked for. */
    fun checkPermissionsAndCapture(): Boolean {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 102)
            return false
        }
        capture()
        return true
    }

    /** The photo taken, for a successful capture result; null for anything else. */
    fun getCapturedUri(requestCode: Int, resultCode: Int, intent: Intent?): Uri? =
        if (requestCode == 104 && resultCode == Activity.RESULT_OK) photoUri else null

    /** Claims the camera permission result; starts the camera when it was granted. */
    fun handlePermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        if (requestCode != 102) return false
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) capture()
        return true
    }
}
