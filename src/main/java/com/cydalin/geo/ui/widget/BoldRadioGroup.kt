/*
 * Makes the checked child's text bold and all other children normal, while still passing check
 * changes on to a listener set from outside.
 */
package com.cydalin.geo.ui.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.RadioGroup
import android.widget.TextView

class BoldRadioGroup : RadioGroup, RadioGroup.OnCheckedChangeListener {

    constructor(context: Context?): super(context) {
        super.setOnCheckedChangeListener(this)
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
        super.setOnCheckedChangeListener(this)
    }

    /**
     * The group keeps itself as the real listener and only stores the outside one, so the styling
     * cannot be replaced.
     */
    override fun setOnCheckedChangeListener(listener: OnCheckedChangeListener) {
        externalListener = listener
        super.setOnCheckedChangeListener(this)
    }

    private var externalListener: OnCheckedChangeListener? = null
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        externalListener?.onCheckedChanged(group, checkedId)
        if (group.childCount > 0) {
            for (index in 0 until group.childCount) {
                // Every child must be a TextView, such as a RadioButton, or the cast throws; a
                // checkedId of -1 leaves all of them normal.
                val label = group.getChildAt(index) as TextView
                if (label.id == checkedId) {
                    label.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                } else {
                    label.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                }
            }
        }
    }
}
