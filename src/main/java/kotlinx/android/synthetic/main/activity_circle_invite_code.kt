// Stands in for the Kotlin Android Extensions views of layout activity_circle_invite_code (the plugin is not available to Maven).
package kotlinx.android.synthetic.main.activity_circle_invite_code

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.cydalin.geo.R

val Activity.button_send: TextView get() = findViewById<TextView>(R.id.button_send)!!
val Activity.code_view: TextView get() = findViewById<TextView>(R.id.code_view)!!
val Activity.image_close: ImageView get() = findViewById<ImageView>(R.id.image_close)!!
val Activity.image_code: ImageView get() = findViewById<ImageView>(R.id.image_code)!!
val Activity.text_code_error: TextView get() = findViewById<TextView>(R.id.text_code_error)!!
val Activity.text_skip: TextView get() = findViewById<TextView>(R.id.text_skip)!!
val Activity.text_title: TextView get() = findViewById<TextView>(R.id.text_title)!!
