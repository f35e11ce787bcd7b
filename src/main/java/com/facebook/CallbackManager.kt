package com.facebook

import android.content.Intent
import com.facebook.internal.CallbackManagerImpl

/**
 * Routes Activity.onActivityResult calls to login handling. Each Factory.create() call returns a
 * new CallbackManagerImpl, so separate callers get separate instances.
 */
interface CallbackManager {
    /**
     * Factory class for creating [CallbackManager] instances.
     */
    object Factory {
        /** Create a [CallbackManager] */
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }

    /**
     * Handles call from Activity.onActivityResult.
     * @param requestCode The request code provided to
     * Activity.onActivityResult
     * @param resultCode The result code provided to
     * Activity.onActivityResult
     * @param data The intent provided to Activity.onActivityResult
     * @return Whether the response has been handled.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    /** Data class to store values for request code, result code, and [Intent] data */
    data class ActivityResultParameters(
        val requestCode: Int,
        val resultCode: Int,
        val data: Intent?
    )
}
