/*
 * Extension shortcuts for inflating a layout from a Context or into a ViewGroup.
 */
package view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun Context.inflateInContext(layoutId: Int, viewGroup: ViewGroup?): View {
    // With a non-null viewGroup the view is attached and the group itself is returned.
    return LayoutInflater.from(this).inflate(layoutId, viewGroup)
}

fun ViewGroup.inflateInGroup(layoutId: Int, attachToRoot: Boolean): View {
    return LayoutInflater.from(this.context).inflate(layoutId, this, attachToRoot)
}
