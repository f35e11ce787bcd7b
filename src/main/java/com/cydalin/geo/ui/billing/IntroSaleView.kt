/*
 * A LinearLayout that inflates view_intro_sale into itself from each constructor. It has no other
 * behaviour.
 */
package com.cydalin.geo.ui.billing

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.cydalin.geo.R
import view.inflateInGroup

/**
 * 折扣价widget
 */
class IntroSaleView : LinearLayout {

    constructor(context: Context) : super(context) {
        inflateLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs
    ) {
        inflateLayout(context)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        inflateLayout(context)
    }

    /**
     * The context parameter is not read. inflateInGroup with true attaches the layout's views
     * directly as children of this view.
     */
    private fun inflateLayout(context: Context) {
        inflateInGroup(R.layout.view_intro_sale, true)
    }

}
