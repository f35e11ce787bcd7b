/*
 * Runs a scanner screen on top of FullCaptureActivity. It adds an endlessly sweeping scan-line
 * animation and a back button to the inherited views. When a scan result arrives, it returns the
 * text to the caller in a result Intent and closes. Callers read the text through getResultKey()
 * rather than the literal key.
 */
package com.cydalin.geo.ui.add.scan

import android.content.Intent
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import app.log.KLog
import app.util.DensityUtils
import com.cydalin.geo.R

class LiteCaptureActivity : FullCaptureActivity() {
    companion object {
        /**
         * Exposes the private extra key, so the launching screen can read the scanned text from
         * the returned Intent.
         */
        fun getResultKey() = resultExtraKey
        private val resultExtraKey = "SCAN_RESULT"
    }

    override fun initViews() {
        super.initViews()

        // The scan line moves between -offset and +offset
        val scanLineLocate = DensityUtils.dpToPx(this, 120.0f)
        // Moves only along Y, from -offset to +offset. For example, at a density of 2, 120 dp
        // becomes 240 px, so the line travels 480 px in each 6-second pass.
        val animation1 = TranslateAnimation(0f, 0f, -scanLineLocate.toFloat(), scanLineLocate.toFloat())
        animation1.duration = 6000
        // A count of -1 repeats without end, and with the default repeat mode each pass starts
        // again from the top.
        animation1.repeatCount = -1
        animation1.fillAfter = true
        animation1.isFillEnabled = true
        animation1.interpolator = LinearInterpolator()
        findViewById<ImageView>(R.id.image_scan).startAnimation(animation1)

        findViewById<ImageView>(R.id.image_back).setOnClickListener { onBackClick(it) }
    }

    private fun onBackClick(v: View?) {
        this.finish()
    }

    override fun onResultCallback(result: String): Boolean {
        KLog.info("onResultCallback = $result")
        val resIntent = Intent()
        resIntent.putExtra(resultExtraKey, result)
        // The extra and result code 101 must be set before finish() for the caller to receive
        // them. The value returned by the super call is passed through unchanged.
        setResult(101, resIntent)
        finish()
        return super.onResultCallback(result)
    }

    override fun getTorchViewId(): Int {
        return 0
    }

    override fun getLayoutId(): Int {
       return R.layout.activity_circle_join_scan
    }
}
