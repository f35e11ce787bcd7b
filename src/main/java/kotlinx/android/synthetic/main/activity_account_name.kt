// Stands in for the Kotlin Android Extensions views of layout activity_account_name (the plugin is not available to Maven).
package kotlinx.android.synthetic.main.activity_account_name

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.cydalin.geo.R

val Activity.text_name: EditText get() = findViewById<EditText>(R.id.text_name)!!
val Activity.button_ok: TextView get() = findViewById<TextView>(R.id.button_ok)!!
