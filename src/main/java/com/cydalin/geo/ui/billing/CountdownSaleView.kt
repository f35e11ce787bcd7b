/*
 * Shows a remaining time as six separate digit views, two each for hours, minutes and seconds.
 * Every constructor inflates the layout and looks up the digit views, so setCountdownTime can be
 * called on any instance.
 */
package com.cydalin.geo.ui.billing

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.cydalin.geo.R
import view.inflateInContext

class CountdownSaleView : LinearLayoutCompat {

    private var hour1: AppCompatTextView? = null
    private var hour2: AppCompatTextView? = null
    private var min1: AppCompatTextView? = null
    private var min2: AppCompatTextView? = null
    private var sec1: AppCompatTextView? = null
    private var sec2: AppCompatTextView? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    private fun initViews() {
        context.inflateInContext(R.layout.layout_countdown_sale, this)
        hour1 = findViewById(R.id.tvHour1)
        hour2 = findViewById(R.id.tvHour2)
        min1 = findViewById(R.id.tvMin1)
        min2 = findViewById(R.id.tvMin2)
        sec1 = findViewById(R.id.tvSec1)
        sec2 = findViewById(R.id.tvSec2)
    }

    constructor(context: Context) : super(context) {
        initViews()
    }

    fun setCountdownTime(seconds: Long) {
        // Hours are not wrapped at 24. For example, 3725 gives h = 1, m = 62 % 60 = 2, s = 5,
        // which formats to "01", "02" and "05".
        val h = seconds / 60 / 60
        val m = seconds / 60 % 60
        val s = seconds % 60
        val bh = String.format("%02d", h)
        val bm = String.format("%02d", m)
        val bs = String.format("%02d", s)

        // Only the first two characters of each padded part are shown, so the display fits values
        // from 0 up to 99:59:59.
        hour1?.text = bh.substring(0, 1)
        hour2?.text = bh.substring(1, 2)
        min1?.text = bm.substring(0, 1)
        min2?.text = bm.substring(1, 2)
        sec1?.text = bs.substring(0, 1)
        sec2?.text = bs.substring(1, 2)
    }
}
