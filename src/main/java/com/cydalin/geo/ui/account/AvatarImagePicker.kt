/*
 * Runs an avatar-choosing panel: show wires camera, gallery and cancel buttons in rootView, and
 * every picked or captured image URI is sent to AccountAvatarClipActivity through pickLauncher.
 * The gallery opens through the activity's own startActivityForResult with request code 101, so
 * the host activity must forward onActivityResult and onRequestPermissionsResult here. The clip
 * screen's returned URI is kept in imageUri and, outside upload mode, drawn into the avatar view.
 */
package com.cydalin.geo.ui.account

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.cydalin.geo.R

import image.AvatarLoader

import app.log.KLog

/**
 * uploadMode decides whether the clip screen gets the KEY_UPLOAD extra and whether a clip result
 * updates rootView or is only stored.
 */
class AvatarImagePicker(private val activity: AppCompatActivity, private val rootView: View, private val uploadMode: Boolean) {
    companion object {
    }

    interface DismissCallback {
        fun onDismiss()
    }

    /**
     * Set by show; until then it is null, so a permission result arriving earlier dismisses
     * nothing.
     */
    private var dismissCallback: DismissCallback? = null
    private val permissionHelper: PermissionHelper
    private val pickLauncher: ActivityResultLauncher<Intent>
    private var imageUri: Uri? = null

    init {
        permissionHelper = PermissionHelper(activity)
        // AndroidX requires registerForActivityResult before the activity reaches STARTED, so this
        // picker has to be built early, for example in onCreate.
        pickLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onPickResult(result) }
    }

    /**
     * Read-only view of the last URI returned by the clip screen; null until a clip result carries
     * data.
     */
    val imageUri2: Uri?
        get() = imageUri

    private fun launchGallery() {
        Log.d("alex", "*****************打开图库********************")
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        activity.startActivityForResult(Intent.createChooser(intent, "请选择图片"), 101)
    }

    private fun startClip(uri: Uri?) {
        KLog.info("showImageUri = $uri")
        val intent = Intent()
        intent.setClass(this.activity, AccountAvatarClipActivity::class.java)
        intent.data = uri
        if (uploadMode) {
            intent.putExtra("KEY_UPLOAD", true)
        }
        pickLauncher.launch(intent)
    }

    private fun onPickResult(result: ActivityResult) {
        val data = result.data
        val resultCode = result.resultCode
        // A result with no Intent leaves imageUri and the views untouched; an Intent without data
        // sets imageUri to null.
        if (data != null) {
            KLog.info("data = $data")
            imageUri = data.data
            val uri = imageUri
            if (!uploadMode) {
                AvatarLoader.loadAvatar(activity, uri, rootView.findViewById(R.id.image_avatar), 40)
                rootView.findViewById<ImageView>(R.id.image_avatar_tip).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.button_ok).isEnabled = true
                rootView.findViewById<TextView>(R.id.button_ok).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.text_skip).visibility = View.GONE
            }
        }
    }

    private fun onCameraClicked(callBack: DismissCallback, view: View) {
        if (permissionHelper.checkPermissionsAndCapture()) {
            callBack.onDismiss()
        }
    }

    private fun onPhotoClicked(callBack: DismissCallback, view: View) {
        launchGallery()
        callBack.onDismiss()
    }

    private fun onCancelClicked(callBack: DismissCallback, view: View) {
        callBack.onDismiss()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // A cancelled gallery pick or a null data URI starts no clip.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            val uri = intent?.data
            if (uri != null) {
                startClip(uri)
            }
        }
        // Every result, the gallery one included, is also offered to PermissionHelper, and any
        // non-null URI it returns goes to the clip screen as well.
        val uri = permissionHelper.getCapturedUri(requestCode, resultCode, intent)
        if (uri != null) {
            startClip(uri)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // PermissionHelper gets first claim on the result; only when it declines is request code
        // 103 checked, and a granted first permission opens the gallery and closes the panel.
        if (permissionHelper.handlePermissionResult(requestCode, permissions, grantResults)) {
            dismissCallback?.onDismiss()
        } else if (requestCode == 103) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchGallery()
                dismissCallback?.onDismiss()
            }
        }
    }

    fun show(callBack: DismissCallback) {
        // Each call replaces the stored callback and all three click listeners, so the latest
        // callback serves both button clicks and permission results.
        dismissCallback = callBack

        val cameraButton = rootView.findViewById<TextView>(R.id.btn_camera)
        val photoButton = rootView.findViewById<TextView>(R.id.btn_photo)
        val cancelButton = rootView.findViewById<TextView>(R.id.btn_cancel)
        cameraButton.setOnClickListener { view -> onCameraClicked(callBack, view) }
        photoButton.setOnClickListener { view -> onPhotoClicked(callBack, view) }
        cancelButton.setOnClickListener { view -> onCancelClicked(callBack, view) }
    }
}
