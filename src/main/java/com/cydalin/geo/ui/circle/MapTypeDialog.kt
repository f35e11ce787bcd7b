/*
 * Turns a given view into a button that opens a full-width map type picker and stores the choice
 * in the KEY_MAP_TYPE preferences file. Constructing the object is enough, because init registers
 * the click listener. A click is tracked, then the picker is built from dialog_map_type. Only the
 * option that is not currently stored gets a listener. Picking it saves the new type, dismisses
 * the picker and then runs the callback, so the caller can redraw the map.
 */
package com.cydalin.geo.ui.circle

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker

open class MapTypeDialog(private val mView: View, private val callback: () -> Unit) {

    companion object {
        // Map types: 1 = street, 4 = satellite; a stored 2 is read as 4
        fun getMapType(context: Context): Int {
            val preferences = context.getSharedPreferences(
                "KEY_MAP_TYPE",
                Context.MODE_PRIVATE
            )
            // A missing key yields 1, so a fresh install starts on the street map.
            val value = preferences.getInt("KEY_MAP_TYPE", 1)
            if (value == 2) {
                return 4
            }
            return value
        }

        fun setMapType(context: Context, type: Int) {
            val preferences = context.getSharedPreferences(
                "KEY_MAP_TYPE",
                Context.MODE_PRIVATE
            )
            preferences.edit().putInt("KEY_MAP_TYPE", type).apply()
        }
    }

    init {
        mView.setOnClickListener {
            onMapButtonClick(it)
        }
    }

    private fun onMapButtonClick(view: View) {
        AnalyticsTracker.getInstance().trackEventParams("Map_ClickMap")
        // The picker needs an Activity, so the view's context is cast. A view whose context is not
        // an Activity throws ClassCastException here.
        showMapTypeDialog(view.context as Activity)
    }

    private fun showMapTypeDialog(activity: Activity) {
        val typeView: View =
            LayoutInflater.from(activity).inflate(R.layout.dialog_map_type, null)

        val dialog =
            DialogFactory.getInstance().createCommonDialog(
                typeView,
                activity
            )
        dialog.setCanceledOnTouchOutside(true)
        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            val decorView = dialogWindow.decorView
            // Zero decor padding plus MATCH_PARENT width makes the picker span the whole screen
            // width instead of keeping the default window insets.
            decorView.setPadding(0, 0, 0, 0)
            val lp = dialogWindow.attributes
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            dialogWindow.attributes = lp
        }
        val type = getMapType(activity)
        // Any stored value other than 1 counts as satellite. In that case the earth checkmark
        // stays visible and only the street tile is clickable.
        if (type == 1) {
            typeView.findViewById<ImageView>(R.id.image_earth_selected).visibility = View.GONE
            typeView.findViewById<ImageView>(R.id.image_type_earth).setOnClickListener{
                onSatelliteSelected(dialog, it)
            }
        } else {
            typeView.findViewById<ImageView>(R.id.image_normal_selected).visibility = View.GONE
            typeView.findViewById<ImageView>(R.id.image_type_normal).setOnClickListener{
                onStreetSelected(dialog, it)
            }
        }
    }

    private fun onSatelliteSelected(dialog: CustomDialog, view: View) {
        AnalyticsTracker.getInstance().trackEventParams(
            "MapType_Done",
            "MapType_Done",
            "Satellite"
        )
        setMapType(view.context, 4)
        dialog.dismiss()
        // The callback runs after apply, so a getMapType call inside it already reads the new
        // value, such as 4.
        callback.invoke()
    }

    private fun onStreetSelected(dialog: CustomDialog, view: View) {
        AnalyticsTracker.getInstance().trackEventParams("MapType_Done", "MapType_Done", "Street")
        setMapType(view.context, 1)
        dialog.dismiss()
        callback.invoke()
    }


}
