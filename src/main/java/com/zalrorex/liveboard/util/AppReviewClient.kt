/*
 * Wraps the Play in-app review flow: init creates a ReviewManager and asynchronously requests a
 * ReviewInfo, which is stored only if the request succeeds. startReviewFlow launches the review
 * with that stored ReviewInfo, so until init's request has completed successfully it does nothing.
 * Failures are only logged.
 */
package com.zalrorex.liveboard.util

import android.app.Activity
import android.content.Context
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.zalrorex.liveboard.util.LogUtils.log

object AppReviewClient {

    var manager: ReviewManager? = null
    var reviewInfo: ReviewInfo? = null

    fun init(context: Context) {
        manager = ReviewManagerFactory.create(context).also {
            val request = it.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    log(this, "We got the ReviewInfo object")
                    reviewInfo = task.result // We got the ReviewInfo object
                } else {
                    // When the failure is not a ReviewException, the literal 10 is logged in place
                    // of a Play error code.
                    val reviewErrorCode = if (task.exception is ReviewException) (task.exception as ReviewException).errorCode else 10
                    log(this, "The error code is = $reviewErrorCode")
                }
            }
        }
    }

    fun startReviewFlow(activity: Activity) {
        // Stays null, and so skips the launch, until the request started in init succeeds.
        reviewInfo?.let {
            val flow = manager?.launchReviewFlow(activity, it)
            flow?.addOnCompleteListener {
                log(this, "Rating is complete ${it.result}")
            }
        }
    }
}
