// Stands in for com.google.firebase:firebase-analytics (not served here): there is no analytics
// service, so events and user data go to logcat.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    private var userId: String? = null

    fun logEvent(name: String, params: Bundle?) {
        Log.d(TAG, "event $name ${params ?: ""} (user $userId)")
    }

    fun setUserId(id: String?) {
        userId = id
    }

    fun setUserProperty(name: String, value: String?) {
        Log.d(TAG, "user property $name = $value")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
