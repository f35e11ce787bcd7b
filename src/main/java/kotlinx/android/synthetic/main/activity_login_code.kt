// Stands in for the Kotlin Android Extensions views of layout activity_login_code (the plugin is not available to Maven).
package kotlinx.android.synthetic.main.activity_login_code

import android.app.Activity
import android.widget.TextView
import com.cydalin.geo.R

val Activity.text_back: TextView get() = findViewById<TextView>(R.id.text_back)!!
val Activity.text_code_tip: TextView get() = findViewById<TextView>(R.id.text_code_tip)!!
val Activity.text_ok: TextView get() = findViewById<TextView>(R.id.text_ok)!!
