/*
 * Lets the user crop the image given by the launching intent's data URI, then either returns the
 * cropped JPEG to the caller or uploads it as the account avatar. onCreate starts a background
 * Glide decode, and the result is posted to the ClipViewLayout on the UI thread. The confirm
 * button clips that view, writes a file to the cache directory and then branches on the upload
 * flag read from the intent. In upload mode the file is Base64-encoded into a JSON body and sent
 * with RxJava. The result is returned only when the response code is 0, and the subscription is
 * disposed in onDestroy.
 */
package com.cydalin.geo.ui.account

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.log.KLog
import app.util.BackgroundExecutor
import com.bumptech.glide.Glide
import com.cydalin.geo.R
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.login.LoginViewModel
import com.cydalin.geo.ui.widget.clip.ClipViewLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.io.OutputStream
import org.json.JSONObject

class AccountAvatarClipActivity : BaseBackActivity() {

    companion object {
        /**
         * Boolean intent extra that makes confirm upload the crop instead of returning it;
         * defaults to false when absent.
         */
        private const val KEY_UPLOAD = "KEY_UPLOAD"
    }

    private lateinit var userViewModel: LoginViewModel
    private var uploadMode = false
    private var uploadDisposable: Disposable? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_clip_image;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uploadMode = intent.getBooleanExtra(KEY_UPLOAD, false)
        val mainApplication = MainApplication.getInstance()
        // The store owner is MainApplication, not this activity, so the same LoginViewModel
        // instance outlives this screen and is the one refreshed after upload.
        userViewModel = ViewModelProvider(
            mainApplication, ViewModelProvider.AndroidViewModelFactory.getInstance(
                application
            )
        )[LoginViewModel::class.java]
        initWindow()
        setStatusBarColor(R.color.black)
        val uri = intent.data
        KLog.debug("uri=$uri")
        // Glide's blocking get() cannot run on the main thread, so decoding runs on a background
        // executor and hands back through runOnUiThread.
        BackgroundExecutor.runInBackground { loadBitmap(uri) }
        this@AccountAvatarClipActivity.findViewById<TextView>(R.id.tv_confirm)
            .setOnClickListener { v: View -> this@AccountAvatarClipActivity.onConfirmClick(v) }
        this@AccountAvatarClipActivity.findViewById<TextView>(R.id.tv_cancel)
            .setOnClickListener { v: View -> this@AccountAvatarClipActivity.onCancelClick(v) }
    }

    private fun saveCroppedBitmap(): Uri {
        val bitmap =
            this@AccountAvatarClipActivity.findViewById<ClipViewLayout>(R.id.clipViewLayout).clip()
        // The timestamp gives each confirm its own file in the app cache directory.
        val saveFile = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
        val uri = Uri.fromFile(saveFile)
        var fos: OutputStream? = null
        try {
            fos = contentResolver.openOutputStream(uri)
            // If clip() returns null or the stream cannot be opened, nothing is written, but the
            // URI is still returned.
            if (fos != null && bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            }
        } catch (e: IOException) {
            Log.e("android", "Cannot open file: $uri", e)
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return uri
    }

    // 加载bitmap
    private fun loadBitmap(uri: Uri?) {
        var bis: Bitmap? = null
        try {
            // Scales the image to fill 720x1280 with a centre crop and blocks this thread until
            // done; any failure leaves bis null.
            bis = Glide.with(getContext())
                .asBitmap()
                .load(uri)
                .centerCrop()
                .submit(720, 1280).get()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Posted even on failure, so showBitmap handles a null bitmap by only logging.
        runOnUiThread { showBitmap(bis, uri) }
    }

    private fun showBitmap(bitmap: Bitmap?, uri: Uri?) {
        if (bitmap != null) {
            // Uses intent.data rather than the uri parameter; both come from the same intent in
            // this class.
            this@AccountAvatarClipActivity.findViewById<ClipViewLayout>(R.id.clipViewLayout).setImage(
                intent.data,
                bitmap
            )
        } else {
            KLog.error("error uri=$uri")
        }
    }

    private fun onConfirmClick(v: View) {
        val outputUri = saveCroppedBitmap()
        if (uploadMode) {
            uploadImage(outputUri)
        } else {
            returnResult(outputUri)
        }
    }

    private fun onCancelClick(v: View) {
        finish()
    }

    private fun returnResult(outputUri: Uri) {
        val intent = Intent()
        intent.data = outputUri
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun uploadImage(outputUri: Uri) {
        val `is` = contentResolver.openInputStream(outputUri)
        // Reads the whole file into memory; Base64.DEFAULT inserts line breaks into the encoded
        // text.
        val filedata = Base64.encodeToString(`is`?.use { it.readBytes() }, Base64.DEFAULT)
        KLog.info("json = ${filedata.length}")
        val jsonObject = JSONObject()
        jsonObject.put("avatar", filedata)
        val body = jsonObject.toString()
        val paramBody = HttpParamUtils.getInstance().getPostBody(body)

        val uploadObservable = ApiService.Builder.getApiServer()
            .requestSetUserInfo(
                AccountManager.getInstanceHolder().userInfo?.uid.toString(),
                paramBody
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        uploadDisposable = uploadObservable
            .subscribe(
                { resultResponse ->
                    KLog.info(resultResponse.toString())
                    // On a non-zero code nothing else happens, so the activity stays open.
                    if (resultResponse.code == 0) {
                        returnResult(outputUri)
                        // Refreshes the shared user info after finishing; the callback's arguments
                        // are ignored.
                        userViewModel.requestUserInfo { _, _ ->
                        }
                    }
                },
                { throwable ->
                    KLog.info(ApiErrorHandler.handleError(throwable).toString())
                    throwable.printStackTrace()
                    KLog.error(throwable.localizedMessage)
                })
    }

    override fun onDestroy() {
        // Disposing drops pending callbacks, so returnResult is not run after the activity is
        // destroyed.
        uploadDisposable?.dispose()
        super.onDestroy()
    }

}
