// Stands in for the Kotlin Android Extensions views of layout activity_webview (the plugin is not available to Maven).
package kotlinx.android.synthetic.main.activity_webview

import android.app.Activity
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import com.cydalin.geo.R

val Activity.image_share: ImageView get() = findViewById<ImageView>(R.id.image_share)!!
val Activity.progressBar1: ProgressBar get() = findViewById<ProgressBar>(R.id.progressBar1)!!
val Activity.webView: WebView get() = findViewById<WebView>(R.id.webView)!!
