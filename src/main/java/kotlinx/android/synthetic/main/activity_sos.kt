// Stands in for the Kotlin Android Extensions views of layout activity_sos (the plugin is not available to Maven).
package kotlinx.android.synthetic.main.activity_sos

import android.app.Activity
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.cydalin.geo.R

val Activity.button_start: TextView get() = findViewById<TextView>(R.id.button_start)!!
val Activity.viewpager: ViewPager get() = findViewById<ViewPager>(R.id.viewpager)!!
