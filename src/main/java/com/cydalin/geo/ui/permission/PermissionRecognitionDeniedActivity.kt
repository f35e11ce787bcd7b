/*
 * Shown after the activity recognition permission has been finally denied. It sends the user to
 * this app's system details settings and closes itself on return once the permission is found
 * granted. The close icon finishes it without checking anything.
 */
package com.cydalin.geo.ui.permission

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.core.content.ContextCompat
import com.cydalin.geo.R
import com.cydalin.geo.ui.BaseBackActivity
import kotlinx.android.synthetic.main.activity_permission_recognition_denied.*
import app.log.KLog

/**
 * @description 步数识别权限授权被拒后的界面
 */
class PermissionRecognitionDeniedActivity : BaseBackActivity() {
    override fun getLayoutId() = R.layout.activity_permission_recognition_denied
    /**
     * This code marks the return from the settings screen in onActivityResult.
     */
    private val requestCode = 0x12

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
        image_close.visibility = View.VISIBLE
        image_close.setOnClickListener {
            finish()
        }

    }

    fun onSetPermission(view: View) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)
        )
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the permission is still not granted, the page stays open so the user can try again.
        if (requestCode == this.requestCode) {
            if (isRecognitionGranted()) {
                finish()
                KLog.info("permission success")
            }
        }
    }

    private fun isRecognitionGranted(): Boolean {
        val version = Build.VERSION.SDK_INT
        // Below API 29 activity recognition is not a runtime permission, so it counts as granted.
        if (version <= 28) {
            return true
        }
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACTIVITY_RECOGNITION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return true
    }
}
