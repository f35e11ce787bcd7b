// Stands in for the Kotlin Android Extensions views of layout activity_login (the plugin is not available to Maven).
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.cydalin.geo.R
import com.cydalin.geo.ui.widget.WsidPasswordEditText

/**
 * Each property looks its view up with findViewById on every read, so it works only after this
 * layout is the Activity's content. The !! throws NullPointerException when no view has that id. A
 * view of a different type fails the cast to the declared type.
 */
val Activity.layout_login: RelativeLayout get() = findViewById<RelativeLayout>(R.id.layout_login)!!
val Activity.progress_bar: ProgressBar get() = findViewById<ProgressBar>(R.id.progress_bar)!!
/**
 * This property is typed ImageView, so the layout's text_back must be an ImageView or a subclass
 * of it.
 */
val Activity.text_back: ImageView get() = findViewById<ImageView>(R.id.text_back)!!
val Activity.text_create_account: TextView get() = findViewById<TextView>(R.id.text_create_account)!!
/**
 * The email and password fields are both returned as WsidPasswordEditText, not as a plain
 * EditText.
 */
val Activity.text_email: WsidPasswordEditText get() = findViewById<WsidPasswordEditText>(R.id.text_email)!!
val Activity.text_email_error: TextView get() = findViewById<TextView>(R.id.text_email_error)!!
val Activity.text_forgot: TextView get() = findViewById<TextView>(R.id.text_forgot)!!
val Activity.text_login: TextView get() = findViewById<TextView>(R.id.text_login)!!
val Activity.text_login_title: TextView get() = findViewById<TextView>(R.id.text_login_title)!!
val Activity.text_new_friend: TextView get() = findViewById<TextView>(R.id.text_new_friend)!!
val Activity.text_password: WsidPasswordEditText get() = findViewById<WsidPasswordEditText>(R.id.text_password)!!
val Activity.text_password_error: TextView get() = findViewById<TextView>(R.id.text_password_error)!!
