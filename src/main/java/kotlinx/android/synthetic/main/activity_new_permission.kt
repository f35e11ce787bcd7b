// Stands in for the Kotlin Android Extensions views of layout activity_new_permission (the plugin is not available to Maven).
package kotlinx.android.synthetic.main.activity_new_permission

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cydalin.geo.R

/**
 * Every read calls findViewById again, so these properties work only while this layout is the
 * Activity's content. The !! throws NullPointerException for an id that is not in it, and a view
 * of another type fails the cast to the declared type.
 */
val Activity.button_continue: TextView get() = findViewById<TextView>(R.id.button_continue)!!
val Activity.image_item1_enable: ImageView get() = findViewById<ImageView>(R.id.image_item1_enable)!!
val Activity.image_item2_enable: ImageView get() = findViewById<ImageView>(R.id.image_item2_enable)!!
val Activity.image_item3_enable: ImageView get() = findViewById<ImageView>(R.id.image_item3_enable)!!
val Activity.layout_mi_bg: LinearLayout get() = findViewById<LinearLayout>(R.id.layout_mi_bg)!!
val Activity.layout_mi_start: LinearLayout get() = findViewById<LinearLayout>(R.id.layout_mi_start)!!
/**
 * This property is typed as a plain View, so any view class passes the lookup. Only View methods
 * are reachable on it without a further cast.
 */
val Activity.layout_shadow: View get() = findViewById<View>(R.id.layout_shadow)!!
/**
 * Items 1 to 3 each have an image, a text and an error view. Items 4 and 5 have only a text view.
 */
val Activity.permission_item1_error: TextView get() = findViewById<TextView>(R.id.permission_item1_error)!!
val Activity.permission_item2_error: TextView get() = findViewById<TextView>(R.id.permission_item2_error)!!
val Activity.permission_item3_error: TextView get() = findViewById<TextView>(R.id.permission_item3_error)!!
val Activity.text_item1_enable: TextView get() = findViewById<TextView>(R.id.text_item1_enable)!!
val Activity.text_item2_enable: TextView get() = findViewById<TextView>(R.id.text_item2_enable)!!
val Activity.text_item3_enable: TextView get() = findViewById<TextView>(R.id.text_item3_enable)!!
val Activity.text_item4_enable: TextView get() = findViewById<TextView>(R.id.text_item4_enable)!!
val Activity.text_item5_enable: TextView get() = findViewById<TextView>(R.id.text_item5_enable)!!
val Activity.text_skip: TextView get() = findViewById<TextView>(R.id.text_skip)!!
