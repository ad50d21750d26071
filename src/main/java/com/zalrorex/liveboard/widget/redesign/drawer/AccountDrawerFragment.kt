/*
 * Shows a bottom-sheet account menu. Its header shows the current account's avatar, name, email
 * and subscription badge, and each row opens a screen, a URL or a dialog, or changes view-model
 * state, then closes the sheet. The binding is inflated in onCreateView and kept in a nullable
 * field. onViewCreated then fills the header from a coroutine and wires the listeners, and both
 * steps expect the binding to already exist. Callers open the drawer through show().
 */
package com.zalrorex.liveboard.widget.redesign.drawer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DrawerAccountBinding
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.pages.activities.SettingsActivity
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.persistence.sharedPreferences.Account
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.util.ColorGradations
import com.zalrorex.liveboard.util.EnumTypes
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.image.createParticipantDefaultIconRedesign
import com.zalrorex.liveboard.util.openUrl
import com.zalrorex.liveboard.viewmodel.MainActivityViewModel
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

class AccountDrawerFragment : BaseDrawer() {

    private val accountPreferences: AccountPreferences = AccountPreferencesFactory.accountsPreferences
    private val activityViewModel: MainActivityViewModel by activityViewModels()

    /**
     * Set in onCreateView; initAccount and initClickListeners read it with !!, so they must only
     * run after the view is inflated.
     */
    private var binding: DrawerAccountBinding? = null

    companion object {
        /**
         * Uses the class simple name as the fragment tag, so a lookup by that tag finds the open
         * drawer.
         */
        fun show(fragmentManager: FragmentManager) {
            AccountDrawerFragment().show(fragmentManager, AccountDrawerFragment::class.java.simpleName)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DrawerAccountBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initAccount()
        initClickListeners()
    }

    /**
     * Returns the binding at once, before the coroutine has loaded the account. If
     * getCurrentAccount yields null, the header keeps its layout defaults and no subscription
     * badge is set.
     */
    private fun initAccount(): DrawerAccountBinding {
        return binding!!.let { binding ->
            lifecycleScope.launch {
                // The coroutine is tied to the fragment's lifecycleScope, so the header update is
                // cancelled if the fragment is destroyed first.
                accountPreferences.getCurrentAccount()?.let { account ->
                    binding.account.setAvatarImage(
                        account.imageUrl.toString(),
                        createParticipantDefaultIconRedesign(
                            requireContext(),
                            account.name
                        )
                    )
                    // Joins the two name parts with one space, so "Ana" and "Lee" show as "Ana
                    // Lee".
                    binding.account.setTitle("${account.firstName} ${account.lastName}")
                    binding.account.setSubTitle(account.email)
                    initSubscriptions(account)
                }
            }
            binding
        }
    }

    /**
     * Every listener follows the same order: it logs, starts its action, then dismisses the
     * drawer.
     */
    private fun initClickListeners(): DrawerAccountBinding {
        return binding!!.let { binding ->
            binding.account.setOnClickListener {
                LogUtils.log("Trying to open settings", AccountDrawerFragment::class.java)
                // The header and the settings row both lead to SettingsActivity.
                openScreenByActivity(SettingsActivity::class)
                dismiss()
            }
            binding.settings.setOnClickListener {
                LogUtils.log("Trying to open settings", AccountDrawerFragment::class.java)
                openScreenByActivity(SettingsActivity::class)
                dismiss()
            }
            binding.tutorials.setOnClickListener {
                LogUtils.log("Trying to open tutorials", AccountDrawerFragment::class.java)
                openSocialScreenByUrl(getString(R.string.tutorials_youtube))
                dismiss()
            }
            binding.subscription.setOnClickListener {
                LogUtils.log("Trying to open plans screen", AccountDrawerFragment::class.java)
                // The SUBSCRIPTION source is passed into the dialog, which is placed in the host's
                // main_fragment_container.
                SubscriptionDialog.newInstance(SubscriptionDialog.Source.SUBSCRIPTION)
                    .also { dialog ->
                        navigate(R.id.main_fragment_container, dialog)
                    }
                dismiss()
            }
            binding.productTour.setOnClickListener {
                LogUtils.log("Trying to open plans screen", AccountDrawerFragment::class.java)
                // The view model is activity-scoped, so this state change reaches the host
                // activity after the drawer is gone.
                activityViewModel.changeProductTourState(MainActivityViewModel.ProductTourStates.MANUAL)
                dismiss()
            }
            binding.facebook.setOnClickListener {
                LogUtils.log("Trying to open facebook", AccountDrawerFragment::class.java)
                openSocialScreenByUrl(getString(R.string.social_facebook))
                dismiss()
            }
            binding.instagram.setOnClickListener {
                LogUtils.log("Trying to open instagram", AccountDrawerFragment::class.java)
                openSocialScreenByUrl(getString(R.string.social_instagram))
                dismiss()
            }
            binding.youtube.setOnClickListener {
                LogUtils.log("Trying to open youtube channel", AccountDrawerFragment::class.java)
                openSocialScreenByUrl(getString(R.string.social_youtube))
                dismiss()
            }
            binding.community.setOnClickListener {
                LogUtils.log("Trying to open Facebook community", AccountDrawerFragment::class.java)
                openSocialScreenByUrl(getString(R.string.social_facebook_community))
                dismiss()
            }
            binding.haveQuestion.setOnClickListener {
                LogUtils.log("Write support email clicked", AccountDrawerFragment::class.java)

                // The cast requires the app's Application class to be LiveBoardApplication,
                // otherwise the click throws ClassCastException.
                SyncTaskExecutor.getInstance(requireActivity().application as LiveBoardApplication)
                    .generateLogFile()

                dismiss()
            }
            binding
        }
    }

    override fun onResume() {
        super.onResume()
        // Request a layout from the view
        view?.requestLayout()
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP together, an instance already in the task is brought forward
     * and gets the intent, and the activities above it are removed; otherwise a new one starts.
     */
    private fun openScreenByActivity(activity: KClass<out Activity>) {
        Intent(requireContext(), activity.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            startActivity(this)
        }
    }

    private fun openSocialScreenByUrl(link: String) {
        requireActivity().openUrl(link)
    }

    /**
     * Reads the field rather than a captured binding, so once the field is cleared it returns null
     * without touching views. The badge and its colour are set only when subscriptionName is
     * non-null. The colour is the INFO entry of ColorGradations, and !! throws if that entry is
     * missing.
     */
    private fun initSubscriptions(account: Account): DrawerAccountBinding? {
        return this.binding?.apply {
            account.subscriptionName?.let {
                subscription.setLabelBadge(it)
                subscription.setLabelColor(ColorGradations(requireContext()).colors[EnumTypes.INFO]!!)
            }
        }
    }

}
