// Stands in for the Kotlin Android Extensions views of layout activity_circle_join (the plugin is not available to Maven).
package kotlinx.android.synthetic.main.activity_circle_join

import android.app.Activity
import android.widget.TextView
import com.cydalin.geo.R
import com.cydalin.geo.ui.widget.code.VerificationCodeView

val Activity.code_view: VerificationCodeView get() = findViewById<VerificationCodeView>(R.id.code_view)!!
val Activity.text_code_error: TextView get() = findViewById<TextView>(R.id.text_code_error)!!
val Activity.text_scan: TextView get() = findViewById<TextView>(R.id.text_scan)!!
val Activity.text_skip: TextView get() = findViewById<TextView>(R.id.text_skip)!!
