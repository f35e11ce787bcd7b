/*
 * Activity base that sets a view binding's root as its content after BaseActivity has configured
 * the system bars, then calls afterBind, whose default runs ViewBindingOwner's setup.
 */
package com.cydalin.geo.ui

import android.os.Bundle
import androidx.viewbinding.ViewBinding
import binding.ViewBindingOwner

abstract class BasevbActivity<VB : ViewBinding> : BaseActivity(), ViewBindingOwner {

    private var viewBinding: VB? = null

    protected fun binding(): VB? {
        return viewBinding
    }

    /**
     * Same value as binding(); null until onCreate has inflated it.
     */
    protected val binding: VB? get() = viewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // inflateBinding comes from ViewBindingOwner; its result is cast to the subclass's binding
        // type.
        viewBinding = inflateBinding(layoutInflater) as VB?
        setContentView(viewBinding?.root)
        afterBind()
    }

    open fun afterBind() {
        super<ViewBindingOwner>.setup()
    }
}
