/*
 * Hosts one of two dialog fragments in its own activity, picked by an integer type in the
 * launching intent. makeIntent builds that intent, onCreate reads the type, styles the window for
 * the subscriptions case and adds the fragment once, and the fragments report back through the
 * listener methods, which close the activity; the subscription path also hands the chosen
 * subscription back as the activity result.
 */
package com.zalrorex.liveboard.pages.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.data.Subscription
import com.zalrorex.liveboard.pages.SubscriptionsDialog
import com.zalrorex.liveboard.pages.dialogs.UserQuestionsDialog
import com.zalrorex.liveboard.util.AnalyticsUtils

class DialogActivity : AppCompatActivity(),
    SubscriptionsDialog.Listener, UserQuestionsDialog.Listener {

    /**
     * Kept as a field so onBackPressed can tell which dialog is showing; -1 means no type was
     * given.
     */
    private var dialogType: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra yields -1, which the when below rejects with an exception on a fresh
        // start.
        dialogType = intent.getIntExtra(EXTRA_DIALOG_TYPE, -1)
        setContentView(R.layout.activity_dialog)

        // transparent status bar drawn over the content on lollipop+
        if (dialogType == DIALOG_SUBSCRIPTIONS) {
            with(window) {
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    statusBarColor = android.graphics.Color.TRANSPARENT
                }
                // Screens without the is720orAbove resource flag are locked to portrait; larger
                // ones may rotate.
                if (!resources.getBoolean(R.bool.is720orAbove)) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        }

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = when(dialogType) {
                DIALOG_SUBSCRIPTIONS -> {
                    // makeIntent does not set this bundle, so a caller wanting arguments must add
                    // EXTRA_BUNDLE itself; null leaves the fragment without arguments.
                    val args = intent.getBundleExtra(EXTRA_BUNDLE)
                    SubscriptionsDialog.newInstance().apply { arguments = args }
                }
                DIALOG_QUESTIONS -> UserQuestionsDialog.newInstance()
                else -> throw IllegalArgumentException("Unknown dialog type")
            }
            supportFragmentManager.beginTransaction()
                .add(R.id.container, fragment)
                .commit()
        }
    }

    /**
     * The caller receives RESULT_OK with the subscription under EXTRA_RESULT_SUBSCRIPTION.
     */
    override fun onSubscriptionActivated(subscription: Subscription) {
        val data = Intent().apply {
            putExtra(EXTRA_RESULT_SUBSCRIPTION, subscription)
        }
        setResult(RESULT_OK, data)
        finish()
    }

    override fun onUserQuestionsDialogDismissed() {
        finish()
    }

    override fun onBackPressed() {
        // Back is logged and handled only for the subscriptions dialog; for any other type the
        // press is consumed and nothing happens.
        when(dialogType) {
            DIALOG_SUBSCRIPTIONS -> {
                AnalyticsUtils.logEvent("premium_cancel")
                super.onBackPressed()
            }
        }
    }

    companion object {

        const val EXTRA_DIALOG_TYPE = "extra.dialog_type"
        const val EXTRA_BUNDLE = "extra.bundle"
        const val EXTRA_RESULT_SUBSCRIPTION = "extra.subscription"

        const val DIALOG_SUBSCRIPTIONS = 1
        const val DIALOG_QUESTIONS = 2

        @JvmStatic
        fun makeIntent(packageContext: Context, dialog: Int): Intent {
            return Intent(packageContext, DialogActivity::class.java).apply {
                putExtra(EXTRA_DIALOG_TYPE, dialog)
            }
        }
    }
}
