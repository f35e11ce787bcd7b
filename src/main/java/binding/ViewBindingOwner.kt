package binding

import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding

/**
 * A screen built from a view binding: it inflates the binding, then setup() runs its view, data and
 * listener steps in that order.
 */
interface ViewBindingOwner {

    fun inflateBinding(layoutInflater: LayoutInflater): ViewBinding

    fun initViews()

    fun initData()

    fun initListeners()

    fun setup() {
        initViews()
        initData()
        initListeners()
    }
}
