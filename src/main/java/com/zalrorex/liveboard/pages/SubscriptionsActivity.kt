/*
 * Full-screen host for the subscription screen. Through SubscriptionsDialog.Listener it receives
 * the activated plan and returns it to the caller as an activity result.
 */
package com.zalrorex.liveboard.pages

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.network.data.Subscription
import com.zalrorex.liveboard.util.AnalyticsUtils

class SubscriptionsActivity : AppCompatActivity(), SubscriptionsDialog.Listener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_subscriptions)
    }

    /**
     * Returns RESULT_OK with the plan under EXTRA_RESULT_SUBSCRIPTION, where the caller reads it
     * back as a Serializable.
     */
    override fun onSubscriptionActivated(subscription: Subscription) {
        val resultIntent = Intent()
        resultIntent.putExtra(EXTRA_RESULT_SUBSCRIPTION, subscription)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Logs the cancel event. Finishing without setResult leaves the caller with RESULT_CANCELED
     * and no data.
     */
    override fun onBackPressed() {
        AnalyticsUtils.logEvent("premium_cancel")
        super.onBackPressed()
    }

    companion object {
        const val EXTRA_RESULT_SUBSCRIPTION = "extra.subscription"

        /**
         * Launch the activity for a result so the caller can read EXTRA_RESULT_SUBSCRIPTION.
         */
        @JvmStatic
        fun makeIntent(packageContext: Context): Intent {
            return Intent(packageContext, SubscriptionsActivity::class.java)
        }
    }
}
