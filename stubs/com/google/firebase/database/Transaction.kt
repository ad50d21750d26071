// Stands in for com.google.firebase.database.Transaction and MutableData of the Firebase Realtime
// Database Android SDK (not served here).
package com.google.firebase.database

class Transaction private constructor() {

    interface Handler {
        fun doTransaction(currentData: MutableData): Result

        fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?)
    }

    class Result internal constructor(val isSuccess: Boolean)

    companion object {
        @JvmStatic
        fun success(resultData: MutableData): Result = Result(true)

        @JvmStatic
        fun abort(): Result = Result(false)
    }
}

class MutableData internal constructor(var value: Any?)
