/*
 * Shows the about screen: a version label, two paragraphs whose embedded link phrases are tinted
 * and made clickable, and a long-press on the version that exports logs. onCreate fills the
 * version text and registers the long-press only when the SDK is Android 13 or later or
 * read-storage permission is already granted. It then builds both link paragraphs. A long-press
 * hands copyLogFiles to a background executor. That method copies the log directory, plus two
 * database directories when activity recording is enabled, into a Downloads subfolder, and repeats
 * the copies into the app's external files folder when the first log copy returns a negative
 * value.
 */
package com.cydalin.geo.ui.account

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.drive.ActivityRecordManager
import app.log.KLog
import app.util.BackgroundExecutor
import com.cydalin.geo.R
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.login.WsidWebActivity
import java.io.File

class AboutActivity: BaseBackActivity() {

    /**
     * Returns true so the long-press is consumed and no ordinary click follows; the copy is pushed
     * off the main thread because it does file I/O.
     */
    private fun onVersionLongClick(view: View): Boolean {
        BackgroundExecutor.runInBackground { copyLogFiles() }
        return true
    }

    /**
     * Targets a public Downloads subfolder named log_folder first; only the return value of the
     * log-directory copy decides whether the fallback runs, while the database copies' results are
     * not checked.
     */
    private fun copyLogFiles() {
        try {
            var dstFile: String? = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath,
                "log_folder"
            ).absolutePath

            // allfile holds the result of the log-directory copy; a negative value sends control
            // into the fallback block below.
            val allfile = FileCopier().copyDirectory(app.log.KLog.getLogDir().absolutePath, dstFile)
            // The two database directories are exported only while ActivityRecordManager.isEnabled
            // is true, in both the first attempt and the fallback.
            if (ActivityRecordManager.isEnabled) {
                FileCopier().copyDirectory("/data/data/com.vendor.geonection/databases/drive_location", dstFile)
                FileCopier().copyDirectory("/data/data/com.vendor.geonection/databases/drive_cache_location", dstFile)
            }
            // Fall back to the app-specific external directory when the public copy fails
            if (allfile < 0) {
                // The app-specific external folder needs no storage permission; the safe call
                // yields null when that directory is unavailable, and the null is passed on as the
                // destination.
                dstFile = getActivityContext().getExternalFilesDir("log_folder")?.absolutePath
                FileCopier().copyDirectory(app.log.KLog.getLogDir().absolutePath, dstFile)
                if (ActivityRecordManager.isEnabled) {
                    FileCopier().copyDirectory("/data/data/com.vendor.geonection/databases/drive_location", getActivityContext().getExternalFilesDir("log_folder")?.absolutePath)
                    FileCopier().copyDirectory("/data/data/com.vendor.geonection/databases/drive_cache_location", getActivityContext().getExternalFilesDir("log_folder")?.absolutePath)
                }
            }
        } catch (e: Throwable) {
            // Any Throwable from the copies is logged together with the fallback path and
            // swallowed, so the background task ends without reaching the UI.
            KLog.info("copy log file error!", getActivityContext().getExternalFilesDir("log_folder")?.absolutePath)
            e.printStackTrace()
        }
    }

    /**
     * Finds the privacy-policy and user-agreement phrases inside about_text_3. For each phrase
     * present, it tints the phrase and adds a ClickableSpan that opens its page in
     * WsidWebActivity. A phrase not found makes indexOf return -1, and that phrase stays plain
     * text. Example: a phrase starting at 10 with 14 characters gets both spans over 10 to 24, end
     * exclusive.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setupPrivacyText() {
        val text3 = getString(R.string.about_text_3)
        val privacyPoliceStr = getString(R.string.privacy_police)
        val userAgreeMentStr = getString(R.string.user_agreement)
        val spannableStringBuilder = SpannableStringBuilder(text3)
        val startIndex = text3.indexOf(privacyPoliceStr)
        val startIndex2 = text3.indexOf(userAgreeMentStr)

        if (startIndex >= 0) {
            spannableStringBuilder.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(this, R.color.wsid_text_privacy)
                ), startIndex, startIndex + privacyPoliceStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // This span covers the same range as the colour span; updateDrawState turns off the
            // default underline, so the link differs from the surrounding text only by colour.
            spannableStringBuilder.setSpan(object : ClickableSpan() {

                override fun onClick(widget: View) {
                    WsidWebActivity.startWithUrl(
                        getActivityContext(),
                        "https://www.vendor.example/privacy.html"
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }
            }, startIndex, startIndex + privacyPoliceStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        if (startIndex2 >= 0) {
            spannableStringBuilder.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(this, R.color.wsid_text_privacy)
                ), startIndex2, startIndex2 + userAgreeMentStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            spannableStringBuilder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WsidWebActivity.startWithUrl(
                        getActivityContext(),
                        "https://www.vendor.example/company/terms_conditions.html"
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }
            }, startIndex2, startIndex2 + userAgreeMentStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        findViewById<TextView>(R.id.about_text_3).text = spannableStringBuilder
        // LinkMovementMethod is needed for taps on a ClickableSpan to reach onClick; without it
        // the phrases would only be coloured.
        findViewById<TextView>(R.id.about_text_3).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Applies the same two-span scheme to about_text_2, using the official_web1 and official_web2
     * strings even though the local names match those in setupPrivacyText.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setupOfficialWebText() {
        val text2 = getString(R.string.about_text_2)
        val privacyPoliceStr = getString(R.string.official_web1)
        val userAgreeMentStr = getString(R.string.official_web2)
        val spannableStringBuilder = SpannableStringBuilder(text2)
        // indexOf finds only the first occurrence, so a phrase that appears twice in the paragraph
        // is linked only at its first position.
        val startIndex = text2.indexOf(privacyPoliceStr)
        val startIndex2 = text2.indexOf(userAgreeMentStr)

        if (startIndex >= 0) {
            spannableStringBuilder.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(this, R.color.wsid_text_privacy)
                ), startIndex, startIndex + privacyPoliceStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            spannableStringBuilder.setSpan(object : ClickableSpan() {

                override fun onClick(widget: View) {
                    WsidWebActivity.startWithUrl(
                        getActivityContext(),
                        "https://www.vendor.example"
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }
            }, startIndex, startIndex + privacyPoliceStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        if (startIndex2 >= 0) {
            spannableStringBuilder.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(this, R.color.wsid_text_privacy)
                ), startIndex2, startIndex2 + userAgreeMentStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            spannableStringBuilder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WsidWebActivity.startWithUrl(
                        getActivityContext(),
                        "https://app.vendor.example/share-live-location.html"
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }
            }, startIndex2, startIndex2 + userAgreeMentStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        findViewById<TextView>(R.id.about_text_2).text = spannableStringBuilder
        findViewById<TextView>(R.id.about_text_2).movementMethod = LinkMovementMethod.getInstance()
    }

    override fun getLayoutId() : Int {
        return R.layout.activity_about
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The shown version is a fixed string formatted into R.string.version rather than being
        // read from package info.
        findViewById<TextView>(R.id.about_version).text = getString(R.string.version, "2.5.8")
        // On TIRAMISU and above, the READ_EXTERNAL_STORAGE check is skipped. Below that level, the
        // export long-press is attached only if the permission is already granted; it is never
        // requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                getActivityContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            findViewById<TextView>(R.id.about_version).setOnLongClickListener { view ->
                onVersionLongClick(view)
            }
        }
        // Each setup call replaces its TextView's text with a freshly built spanned copy of the
        // string resource, so calling it again rebuilds the spans rather than stacking them.
        setupPrivacyText()
        setupOfficialWebText()
    }
}
