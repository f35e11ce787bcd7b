/*
 * A horizontal-or-vertical compound view that inflates a countdown layout holding three text views
 * and can run a seconds countdown that reports each value to a listener on the main thread. Each
 * tick launches a new coroutine that reports, waits one second, then calls itself with one less.
 * When the count reaches zero it stores the current time in preferences and restarts from a full
 * day.
 */
package com.cydalin.geo.ui.billing

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.cydalin.geo.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.PrefsStore
import view.inflateInGroup

class CountdownView : LinearLayoutCompat {

    interface CountdownListener {
        fun onTimeChanged(timeOut: Long)
    }

    /**
     * Created lazily, so the preferences file is only opened when the countdown first reaches
     * zero.
     */
    private val tinyDB: PrefsStore by lazy { PrefsStore(context, "billing_sale") }
    private var offTimeView1: AppCompatTextView? = null
    private var offTimeView2: AppCompatTextView? = null
    private var offTimeView3: AppCompatTextView? = null
    private var listener: CountdownListener? = null
    /**
     * Stores the moment the countdown last reached zero, in epoch milliseconds.
     */
    private val saleTimeKey = "keySaleTime"


    // Counts down once per second; at zero the sale start time is stored and a new day-long countdown begins
    private fun countdownEvent(timeOut: Long) {
        GlobalScope.launch {
            var remaining = timeOut
            withContext(Dispatchers.Main) {
                listener?.onTimeChanged(timeOut)
            }
            // The chain continues only while a listener is attached; once it is null, no further
            // tick is scheduled.
            if (listener != null) {
                delay(1000)
                if (remaining <= 0) {
                    tinyDB.putLong(saleTimeKey, System.currentTimeMillis())
                    // Example: a call with 1 reports 1, waits, then recurses with 0. That call
                    // reports 0, stores the time and restarts at 86399, which is 24 × 3600 − 1
                    // seconds.
                    countdownEvent(86399L)
                } else {
                    countdownEvent(--remaining)
                }
            }
        }
    }


    constructor(context: Context) : super(context) {
        initViews(context, null);
    }

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs
    ) {
        initViews(context, attrs);
    }

    /**
     * The context is force-unwrapped, so passing null throws a NullPointerException.
     */
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context!!, attrs, defStyleAttr) {
        initViews(context, attrs);
    }

    private fun initViews(context: Context?, attrs: AttributeSet?) {
        inflateInGroup(R.layout.view_countdown, true)
        this.offTimeView1 = findViewById(R.id.tvOffTime1)
        this.offTimeView2 = findViewById(R.id.tvOffTime2)
        this.offTimeView3 = findViewById(R.id.tvOffTime3)
    }
}
