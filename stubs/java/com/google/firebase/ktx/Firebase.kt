// Stand-in for Firebase's Kotlin entry object, the receiver of the product extensions.
package com.google.firebase.ktx

object Firebase
