/*
 * Shows seven bar items, labelled Sunday through Saturday in upper case, whose heights and number
 * labels follow a list of counts. The items are inflated once in init and kept in barViews, so
 * setBarColor and setNumberList address them by index, with index 0 being Sunday.
 */
package com.cydalin.geo.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.cydalin.geo.R

import java.util.ArrayList

class BarChartView : LinearLayout {

    constructor(context: Context?): super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 80 dp at density 2.625 gives
     * 210.5, stored as 210.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    /**
     * Both lists are filled in init, which runs from each constructor body after these
     * initializers, so they are ready by then.
     */
    private val barViews = ArrayList<View>()
    private val weekTitles = ArrayList<Int>()
    fun init() {

        weekTitles.add(R.string.sunday)
        weekTitles.add(R.string.monday)
        weekTitles.add(R.string.tuesday)
        weekTitles.add(R.string.wednesday)
        weekTitles.add(R.string.thursday)
        weekTitles.add(R.string.friday)
        weekTitles.add(R.string.saturday)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        for (i in 0 until 7) {
            val view = inflater.inflate(R.layout.bar_chart_item, this, false)
            barViews.add(view)
            addView(view)
            // set title text
            val text_title = view.findViewById<TextView>(R.id.text_week)
            val title = context.getString(weekTitles[i])
            text_title.text = title.uppercase()
        }
    }



    fun setBarColor(@DrawableRes id: Int) {
        val size = barViews.size
        for (i in 0 until size) {
            barViews[i].findViewById<ImageView>(R.id.image_icon).setImageResource(id)
        }
    }

    fun setNumberList(numberList: List<Int>) {

        val maxH = dpToPx(context,80f)
        // Each count step is a fifth of 80 dp: at density 2 that is 32 px, so a count of 3 draws a
        // 96 px bar and a count of 5 reaches the full 80 dp.
        val unit = maxH/5
        for (i in numberList.indices) {
            // Counts past the seventh have no bar and are ignored.
            if(i < barViews.size) {
                barViews[i].findViewById<TextView>(R.id.text_number).text = numberList[i].toString()
                barViews[i].findViewById<ImageView>(R.id.image_icon).layoutParams.height = numberList[i] * unit


                // Reassigning layoutParams requests a new layout, which changing only the height
                // field does not do.
                val lp = barViews[i].findViewById<ImageView>(R.id.image_icon).layoutParams
                lp.height = numberList[i] * unit
                barViews[i].findViewById<ImageView>(R.id.image_icon).layoutParams = lp



            }
        }
    }
}
