/*
 * Adds a TextWatcher that hands the text, as a String, to the lambda after each change; the before
 * and during hooks do nothing.
 */
package com.cydalin.geo.ui.account

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

fun EditText.addAfterTextChangedListener(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Kotlin's toString on a nullable receiver turns a null Editable into the string
            // "null".
            afterTextChanged.invoke(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    })
}
