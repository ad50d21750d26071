// Stands in for dev.gitlive:firebase-crashlytics (not served here): wraps the
// com.google.firebase.crashlytics stand-in.
package dev.gitlive.firebase.crashlytics

import dev.gitlive.firebase.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics(com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance())

class FirebaseCrashlytics internal constructor(val android: com.google.firebase.crashlytics.FirebaseCrashlytics) {
    fun log(message: String) = android.log(message)

    fun recordException(exception: Throwable) = android.recordException(exception)
}
