// Stands in for the Kotlin Android Extensions views of layout activity_guest_login (the plugin is not available to Maven).
package kotlinx.android.synthetic.main.activity_guest_login

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import com.cydalin.geo.R

val Activity.layout_guest: LinearLayout get() = findViewById<LinearLayout>(R.id.layout_guest)!!
val Activity.layout_register: LinearLayout get() = findViewById<LinearLayout>(R.id.layout_register)!!
val Activity.text_create_account: TextView get() = findViewById<TextView>(R.id.text_create_account)!!
