/*
 * Base activity for screens that frame their layout between status-bar and navigation-bar spacers
 * and that react to subscription changes. onCreate sets the status bar icons for a dark background
 * and observes the account and billing executors. When an account sync tagged with
 * TASK_REQUEST_ACCOUNT_SYNC_FOR_PURCHASED_SUBSCRIPTION succeeds, or billing task 2 or 3 succeeds,
 * the matching observer shows a subscription dialog for the current paid plan. setContentView puts
 * the layout in a vertical wrapper whose spacer heights follow the window insets.
 */
package com.zalrorex.liveboard.pages.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Observer

import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.BillingTaskExecutor
import com.zalrorex.liveboard.pages.dialogs.SubscriptionActivatedDialog
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory

abstract class TopActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		WindowCompat.getInsetsController(window, window.decorView).apply {
			isAppearanceLightStatusBars = false
		}

		// The observers are property initializers, so they already exist when they are registered
		// here.
		AccountTaskExecutor.getInstance(application).addObserver(this, accountTaskObs)
		BillingTaskExecutor.getInstance(application).addObserver(this, updateAccountTaskObs)
	}

	// Wraps the content between two black spacer views sized to the status and navigation bars
	override fun setContentView(layoutResID: Int) {
		// Inflated without a parent, so the layout root's own params are dropped and replaced by
		// the weighted params below.
		val content = layoutInflater.inflate(layoutResID, null)
		val wrapper = LinearLayout(this)
		wrapper.orientation = LinearLayout.VERTICAL
		wrapper.layoutParams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT
		)

		// Starts at height 0 and takes the status bar's top inset once insets are dispatched.
		val statusBar = View(this)
		statusBar.layoutParams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			0
		)
		statusBar.setBackgroundColor(0xFF000000.toInt())
		wrapper.addView(statusBar)

		// A height of 0 with weight 1 lets the content fill whatever space the two spacers leave.
		wrapper.addView(
			content, LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				0,
				1f
			)
		)

		val navigationBar = View(this)
		navigationBar.layoutParams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			0
		)
		navigationBar.setBackgroundColor(0xFF000000.toInt())
		wrapper.addView(navigationBar)

		super.setContentView(wrapper)

		statusBar.apply {
			// The height is recomputed on every inset dispatch, such as after rotation, and the
			// insets are returned unchanged.
			ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
				val barsInset = insets.getInsets(WindowInsetsCompat.Type.statusBars())
				val layoutParams = v.layoutParams
				layoutParams.height = barsInset.top
				v.requestLayout()
				insets
			}
		}

		navigationBar.apply {
			ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
				val barsInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
				val layoutParams = v.layoutParams
				// Only the bottom inset is used, so a navigation bar on the side in landscape
				// gives this spacer height 0.
				layoutParams.height = barsInset.bottom
				v.requestLayout()
				insets
			}
		}
	}

	/**
	 * Reacts only to a successful code 12 whose caller data matches this activity and the
	 * purchase-sync request; a free account or a missing plan name shows nothing.
	 */
	private val accountTaskObs = Observer<AccountTaskExecutor.Task> { task ->
		if (task.task == 12 && task.result == 1) {
			val callerData = task.callerData
			if (callerData != null && callerData.isCaller(
					this,
					TASK_REQUEST_ACCOUNT_SYNC_FOR_PURCHASED_SUBSCRIPTION
				)
			) {
				val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
				if (account != null && !account.isSubscriptionFree) {
					val currentPlanName = account.subscriptionName
					if (currentPlanName != null) {
						SubscriptionActivatedDialog.showPlanActivatedDialog(
							supportFragmentManager, currentPlanName
						)
					}
				}
			}
		}
	}

	/**
	 * A successful code 2 or 3 on a paid account sets the task's requestCode to -1, and an
	 * upcoming plan is shown in place of the current one.
	 */
	private val updateAccountTaskObs = Observer<BillingTaskExecutor.Task> { task ->
		if (task.task == 2 || task.task == 3) {
			if (task.result == 1){
				val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
				if (account != null && !account.isSubscriptionFree) {
					task.requestCode = -1
					val futurePlanName = account.upcomingPlanName
					if (futurePlanName != null) {
						SubscriptionActivatedDialog.showPlanScheduledDialog(
							supportFragmentManager, futurePlanName, account.upcomingPlanDate
						)
					} else {
						val currentPlanName = account.subscriptionName
						if (currentPlanName != null){
							SubscriptionActivatedDialog.showPlanActivatedDialog(
								supportFragmentManager, currentPlanName
							)
						}
					}
				}
			}
		}
	}

	companion object{
		/**
		 * Request code that LaunchActivity attaches to the account sync when it returns from a
		 * completed payment.
		 */
		const val TASK_REQUEST_ACCOUNT_SYNC_FOR_PURCHASED_SUBSCRIPTION = 101
	}

}
