/*
 * Builds the app's general settings screen from an XML preference resource, covering account
 * details, screen-recording quality and drawing options. onCreatePreferences runs a fixed
 * sequence: it seeds missing stored defaults, inflates the XML, binds each preference to a field,
 * attaches listeners and then fills the account rows from AccountPreferences. Later account and
 * billing results arrive through observers registered on the shared AccountTaskExecutor and
 * BillingTaskExecutor instances, and these re-run the same visibility and summary logic. The host
 * activity must implement ProgressHandler, and it is held only between attach and detach so
 * billing callbacks can show or dismiss progress.
 */
package com.zalrorex.liveboard.pages.fragments

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.BillingTaskExecutor
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.pages.ChangePasswordDialog
import com.zalrorex.liveboard.pages.DeleteAccountDialog
import com.zalrorex.liveboard.pages.ProgressHandler
import com.zalrorex.liveboard.pages.activities.MainActivity
import com.zalrorex.liveboard.pages.dialogs.SignOutDialog
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.extensions.showDialog
import com.zalrorex.liveboard.pages.viewModels.SignOutViewModel
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.ScreenRecorder
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.showToast

/**
 * Every preference field is nullable because it is only filled by bindPreferences during
 * onCreatePreferences; the listener and refresh code dereferences them with !!, so none of it may
 * run before that point.
 */
class GeneralSettingsFragment: PreferenceFragmentCompat() {
    /**
     * Account preferences
     */
    private var accountNamePreference: EditTextPreference? = null
    private var emailPreference: Preference? = null
    private var changePasswordButton: Preference? = null
    private var subscriptionButton: Preference? = null
    private var restorePurchaseButton: Preference? = null
    private var signOutButton: Preference? = null
    private var deleteAccountButton: Preference? = null
    /**
     * Recording preferences
     */
    private var recordingCategory: Preference? = null
    private var recordingQualityPreference: ListPreference? = null
    private var recordAudioPreference: SwitchPreference? = null
    private var audioQualityPreference: ListPreference? = null
    /**
     * Drawing preferences
     */
    private var boardRotationPreference: SwitchPreference? = null
    private var palmRejectionPreference: SwitchPreference? = null
    private var penSmoothingPreference: SwitchPreference? = null
    private var progressHandler: ProgressHandler? = null
    /**
     * View models
     */
    private val signOutViewModel: SignOutViewModel by viewModels()
    /**
     * Both stores are taken from their factories when the fragment is constructed, so they are
     * ready before any lifecycle callback uses them.
     */
    private val settings: Settings = SettingsPreferencesFactory.settings
    private val accountPreferences: AccountPreferences = AccountPreferencesFactory.accountsPreferences
    /**
     * Billing
     */
    private lateinit var billingTaskExecutor: BillingTaskExecutor
    /**
     * Drawing
     */
    private lateinit var drawingManager: DrawingManager

    companion object {
        fun newInstance(): GeneralSettingsFragment =
            GeneralSettingsFragment()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host context does not implement
        // ProgressHandler, so any activity showing this fragment must implement it.
        progressHandler = context as ProgressHandler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The executor is shared per application; registering with this fragment as owner ties
        // billingObs to the fragment lifecycle rather than to its view, which is why
        // updateSubscriptionButton checks for a view.
        billingTaskExecutor = BillingTaskExecutor.getInstance(requireActivity().application)
        billingTaskExecutor.addObserver(this, billingObs)
        drawingManager = DrawingManager(requireContext())
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        // The defaults are seeded before addPreferencesFromResource, so each key already holds a
        // value by the time the preferences are inflated and initRecordingCategory reads settings.
        setDefaultValues()
        addPreferencesFromResource(R.xml.pref_general)
        bindPreferences()
        initButtonsListener()
        initRecordingCategory()
        initObservers()
        onAccountChanged()
        // The whole delete-account title is recolored by one ForegroundColorSpan from index 0 to
        // its length, with flags 0; the title resource itself is unchanged.
        with(deleteAccountButton!!) {
            val deleteText = title.toString()
            val spannableString = SpannableString(deleteText)
            val redColor = ContextCompat.getColor(context, android.R.color.holo_red_dark)
            spannableString.setSpan(ForegroundColorSpan(redColor), 0, spannableString.length, 0)
            title = spannableString
        }

    }

    override fun onStart() {
        super.onStart()
        val app = requireContext().applicationContext as LiveBoardApplication
        // Registration happens on every start with this fragment as lifecycle owner, so
        // account-task results reach accountTaskObs only while the fragment is attached.
        AccountTaskExecutor.getInstance(app).addObserver(this, accountTaskObs, 16)

    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the handler here means any billing result delivered after detach reaches
        // progressHandler through the safe calls and does nothing.
        progressHandler = null
    }
    /**
     * PRIVATE FUNCTIONS
     */
    private fun setDefaultValues() {
        // Each block writes the declared default only when the key is absent, so a value the user
        // already stored is never overwritten, even if it equals false or another falsy value.
        if (!settings.preferenceExist(settings.isAudioRecordingEnabledPreference.key)) {
            settings.isAudioRecordingEnabled = settings.isAudioRecordingEnabledPreference.defaultValue
        }

        if (!settings.preferenceExist(settings.isBoardRotationEnabledPreference.key)) {
            settings.isBoardRotationEnabled = settings.isBoardRotationEnabledPreference.defaultValue
        }

        if (!settings.preferenceExist(settings.isPalmRejectionEnabledPreference.key)) {
            settings.isPalmRejectionEnabled = settings.isPalmRejectionEnabledPreference.defaultValue
        }

        if (!settings.preferenceExist(settings.isSimplifyActionsEnabledPreference.key)) {
            settings.isSimplifyActionsEnabled = settings.isSimplifyActionsEnabledPreference.defaultValue
        }

        if (!settings.preferenceExist(settings.recordingQualityPreference.key)) {
            settings.recordingQuality = settings.recordingQualityPreference.defaultValue
        }

        if (!settings.preferenceExist(settings.audioQualityPreference.key)) {
            settings.audioQuality = settings.audioQualityPreference.defaultValue
        }
    }

    private fun bindPreferences() {
        with(this) {
            // The "as" casts are non-nullable, so a missing key or a preference of another type in
            // pref_general throws here instead of leaving the field null.
            accountNamePreference = findPreference<Preference>("ACCOUNT_NAME") as EditTextPreference
            emailPreference = findPreference("ACCOUNT_EMAIL")
            changePasswordButton = findPreference(this.getString(R.string.change_password))
            subscriptionButton = findPreference(getString(R.string.pref_subscription_plan))
            restorePurchaseButton = findPreference(getString(R.string.pref_restore_purchase))
            deleteAccountButton = findPreference(getString(R.string.pref_delete_account))
            recordingCategory = findPreference(getString(R.string.pref_recording_options_title))
            recordingQualityPreference = findPreference<Preference>(settings.recordingQualityPreference.key) as ListPreference
            recordAudioPreference = findPreference<Preference>(settings.isAudioRecordingEnabledPreference.key) as SwitchPreference
            audioQualityPreference = findPreference<Preference>(settings.audioQualityPreference.key) as ListPreference
            boardRotationPreference = findPreference<Preference>(settings.isBoardRotationEnabledPreference.key) as SwitchPreference
            palmRejectionPreference = findPreference<Preference>(settings.isPalmRejectionEnabledPreference.key) as SwitchPreference
            penSmoothingPreference = findPreference<Preference>(settings.isSimplifyActionsEnabledPreference.key) as SwitchPreference
            signOutButton = findPreference(this.getString(R.string.sign_out))
        }
    }

    private fun initButtonsListener() {
        with(this) {
            // The listener always returns true, so the edited text is stored locally even when
            // onNameChanged rejects it for being blank or offline.
            accountNamePreference!!.onPreferenceChangeListener = Preference.OnPreferenceChangeListener {_, value ->
                onNameChanged(value)
                true
            }

            changePasswordButton!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // When the fragment is no longer attached to an activity the click is treated as
                // consumed and nothing happens.
                val activity = activity ?: return@OnPreferenceClickListener true

                if (activity.hasNetworkConnection()) {
                    navigate(R.id.settings_fragment_container, ChangePasswordDialog())
                } else {
                    showToast(R.string.error_no_connection)
                }
                true
            }

            deleteAccountButton!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Without a fragment manager the click is consumed silently; otherwise the delete
                // dialog is shown under its class simple name as tag.
                val manager = fragmentManager ?: return@OnPreferenceClickListener true
                DeleteAccountDialog.newInstance().show(manager, DeleteAccountDialog::class.java.simpleName)
                true
            }

            signOutButton!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val dialog = SignOutDialog()
                showDialog(dialog, childFragmentManager)
                true
            }

            // The analytics event is logged before the connection check, so it counts attempts
            // made offline too; the progress and outcome are reported later through billingObs.
            restorePurchaseButton!!.setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
                val context = context ?: return@OnPreferenceClickListener true
                AnalyticsUtils.logEvent("restore_purchase")
                if (context.hasNetworkConnection()) {
                    billingTaskExecutor.restorePurchases()
                } else {
                    showToast(R.string.error_no_connection)
                }
                true
            })

            boardRotationPreference!!.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, kotlinNewValue ->
                    val newValue = kotlinNewValue as Boolean
                    AnalyticsUtils.logEvent("board_rotation_changed", "enabled", if(newValue) "yes" else "no")
                    true
                }

            palmRejectionPreference!!.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    AnalyticsUtils.logEvent("board_rotation_changed", "enabled", if(newValue as Boolean) "yes" else "no")
                    true
                }
            penSmoothingPreference!!.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    AnalyticsUtils.logEvent("pen_smoothing_changed", "enabled", if(newValue as Boolean) "yes" else "no")
                    true
                }
            subscriptionButton!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                AnalyticsUtils.logEvent("settings_open_subscription")
                openSubscriptionScreen()
                true
            }
        }

    }

    private fun initRecordingCategory() {
        // The stored quality is applied before the listener is attached, so the initial summary
        // comes from settings and the Boolean result is ignored here.
        this.setRecordingQualityValue(settings.recordingQuality)
        recordingQualityPreference!!.onPreferenceChangeListener = recordingResolutionPreferenceChangeListener
        this.setAudioQualityValue(settings.audioQuality)
        audioQualityPreference!!.onPreferenceChangeListener = audioQualityPreferenceChangeListener
        recordAudioPreference!!.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                AnalyticsUtils.logEvent("record_audio_changed", "enabled", if(newValue as Boolean) "yes" else "no")
                true
            }
    }

    private fun setRecordingQualityValue(newQuality: String?): Boolean {
        // newQuality must be one of the list's entry values, because the index from
        // findIndexOfValue is used unchecked to read entryValues and entries.
        val selectedQualityIndex = recordingQualityPreference!!.findIndexOfValue(newQuality)
        val value = recordingQualityPreference!!.entryValues[selectedQualityIndex].toString()
        // entry values look like "<prefix>_<resolution>"
        val rotation = value.split("_".toRegex()).toTypedArray()[1]
        // The display metrics and the parsed number decide support; on success the summary shows
        // the human-readable entry at the same index.
        return if (ScreenRecorder.isResolutionSupported(resources.displayMetrics, rotation.toInt())) {
            recordingQualityPreference!!.summary = recordingQualityPreference!!.entries[selectedQualityIndex]
            true
        } else {
            showToast(R.string.error_recording_resolution_not_supported, longDuration = true)
            // Returning false from a change listener makes the ListPreference keep its previous
            // value, so an unsupported resolution is never stored.
            false
        }
    }

    private val recordingResolutionPreferenceChangeListener =
        Preference.OnPreferenceChangeListener { preference, newValue ->
            AnalyticsUtils.logEvent("change_video_quality_ok", "quality", newValue.toString())
            // The listener's result is exactly the support check, so the new value is accepted
            // only when setRecordingQualityValue returns true.
            this@GeneralSettingsFragment.setRecordingQualityValue(newValue.toString())
        }

    private fun setAudioQualityValue(newQuality: String): Boolean {
        // Support is checked before looking up the index, so an unsupported value never reaches
        // the entries lookup; a supported value must still appear in the list's entry values.
        return if (ScreenRecorder.isAudioQualitySupported(newQuality)) {
            val index = audioQualityPreference!!.findIndexOfValue(newQuality)
            audioQualityPreference!!.summary = audioQualityPreference!!.entries[index]
            true
        } else {
            showToast(R.string.error_audio_quality_not_supported, longDuration = true)
            false
        }
    }

    private val audioQualityPreferenceChangeListener =
        Preference.OnPreferenceChangeListener { preference, newValue ->
            AnalyticsUtils.logEvent("change_audio_quality_ok", "quality", newValue.toString())
            // As with the recording listener, returning false rejects the change and keeps the
            // earlier audio quality.
            this@GeneralSettingsFragment.setAudioQualityValue(newValue.toString())
        }

    private fun initObservers() {
        // Each confirmation emitted by the sign-out view model runs onSignOutClick; the result of
        // signing out comes back later through accountTaskObs.
        signOutViewModel.onConfirmButtonClick.collect(this) {
            onSignOutClick()
        }
    }

    private fun onAccountChanged() {
        val account = accountPreferences.getCurrentAccount()
        // With no account the subscription is treated as free, but every account row is hidden
        // anyway because hasAccount is false.
        val isSubFree = account?.isSubscriptionFree ?: true
        val hasAccount = account != null

        accountNamePreference!!.isVisible = hasAccount
        emailPreference!!.isVisible = hasAccount
        // Restore is shown only for a signed-in account with a free subscription; for example a
        // paid account hides it while a free one shows it.
        restorePurchaseButton!!.isVisible = hasAccount && isSubFree
        subscriptionButton!!.isVisible = hasAccount
        signOutButton!!.isVisible = hasAccount
        deleteAccountButton!!.isVisible = hasAccount

        if (account != null) {
            val name = account.name
            accountNamePreference!!.text = name
            accountNamePreference!!.summary = name
            emailPreference!!.summary = account.email
            // A null subscriptionName is shown as the literal text "Free".
            subscriptionButton!!.summary = account.subscriptionName ?: "Free"
        } else {
            // The change-password row is only hidden here, never made visible again by this
            // method, so its visibility with an account comes from the XML.
            changePasswordButton!!.isVisible = false
            deleteAccountButton!!.isVisible = false
        }
    }

    private fun onNameChanged(newValue: Any?) {
        // The checks run in a fixed order: detached fragment, no current account, unchanged name,
        // no connection, then blank name; only a value passing all of them reaches changeUsername.
        val context = context ?: return
        val name = newValue?.toString()
        val account = accountPreferences.getCurrentAccount() ?: return

        if (account.name == name) {
            return
        }
        // The analytics event is logged once the name differs, before the connection and blank
        // checks, so rejected edits are counted too.
        AnalyticsUtils.logEvent("change_account_name_ok")
        if (!context.hasNetworkConnection()) {
            showToast(R.string.error_no_connection)
            return
        }

        if (name.isNullOrBlank()) {
            showToast(R.string.empty_display_name_warning)
            return
        }

        val app = context.applicationContext as LiveBoardApplication
        // The summary is not updated here; accountTaskObs refreshes it from the stored account
        // once the executor reports task 7 with result 1.
        AccountTaskExecutor.getInstance(app).changeUsername(name)
    }

    private val billingObs = Observer<BillingTaskExecutor.Task> { task ->
        when (task.task) {
            // restore purchases
            4 -> when (task.result) {
                0 -> {
                    // If no progress handler is attached the observer returns early; otherwise
                    // progress stays visible until a later result for the same task dismisses it.
                    progressHandler?.showProgress() ?: return@Observer
                }
                1 -> {
                    progressHandler?.dismissProgress()
                    // requireContext throws if the fragment is detached when this result arrives.
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.purchase_restored_dialog_title)
                        .setMessage(R.string.purchase_restored_dialog_msg)
                        .setPositiveButton(R.string.ok, null)
                        .create().show()
                    updateSubscriptionButton()
                }
                2,
                4 -> {
                    progressHandler?.dismissProgress()
                    // Only the no-item-purchased message gets a dialog; any other error resource,
                    // or none, falls back to a generic toast.
                    if (task.errorMsgRes != null && task.errorMsgRes == R.string.error_no_item_purchased) {
                        AlertDialog.Builder(requireContext())
                            .setTitle(R.string.error_no_item_purchased)
                            .setMessage(R.string.restore_error_dialog_msg)
                            .setPositiveButton(R.string.ok, null)
                            .create().show()
                    } else {
                        showToast(
                            R.string.error_unknown
                        )
                    }
                }
            }
            // For this task only result 1 is handled, and it just refreshes the subscription row;
            // every other task or result value is ignored by this observer.
            1 -> when(task.result) {
                1 -> {
                    updateSubscriptionButton()
                }
            }
        }
    }

    private val accountTaskObs = Observer<AccountTaskExecutor.Task> { task ->
        when (task.task) {
            // Task 7 refreshes only the name summary from the stored account, and the observer
            // returns when no account is stored.
            7 -> if (task.result == 1) {
                val account = accountPreferences.getCurrentAccount() ?: return@Observer
                accountNamePreference!!.summary = account.name
            }
            9,
            11,
            20 -> if(task.result == 1){
                // These task values rebuild the whole account section, recomputing visibility and
                // summaries from the stored account.
                onAccountChanged()
            }
        }
    }

    private fun openSubscriptionScreen() {
        // The log entry is tagged with MainActivity's class although the navigation happens from
        // this fragment.
        LogUtils.log("Open subscription screen", MainActivity::class.java)
        navigate(R.id.settings_fragment_container, SubscriptionFragment.newInstance())
    }

    private fun updateSubscriptionButton() {
        // Billing results can arrive while the fragment exists without a view, so the refresh is
        // skipped then.
        view ?: return
        val account = accountPreferences.getCurrentAccount()
        val isSubFree = account?.isSubscriptionFree ?: true

        // Unlike onAccountChanged this does not check for an account, so with no account the
        // restore row is made visible because isSubFree defaults to true.
        restorePurchaseButton!!.isVisible = isSubFree
        subscriptionButton!!.summary = account?.subscriptionName ?: "Free"
    }

    private fun onSignOutClick() {
        val context = context ?: return
        val app = context.applicationContext as LiveBoardApplication

        // Sign-out goes through the shared executor; when it reports one of the account tasks
        // handled by accountTaskObs, the account rows are rebuilt.
        AccountTaskExecutor.getInstance(app).signOut()
    }
}
