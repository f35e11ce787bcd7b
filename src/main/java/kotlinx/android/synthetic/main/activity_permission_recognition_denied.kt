// Stands in for the Kotlin Android Extensions views of layout activity_permission_recognition_denied (the plugin is not available to Maven).
package kotlinx.android.synthetic.main.activity_permission_recognition_denied

import android.app.Activity
import android.widget.ImageView
import com.cydalin.geo.R

val Activity.image_close: ImageView get() = findViewById<ImageView>(R.id.image_close)!!
