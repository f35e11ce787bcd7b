// Stands in for the Kotlin Android Extensions views of layout circle_setting_holder_fragment (the plugin is not available to Maven).
package kotlinx.android.synthetic.main.circle_setting_holder_fragment

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.cydalin.geo.R

val Activity.recycle_view: RecyclerView get() = findViewById<RecyclerView>(R.id.recycle_view)!!
