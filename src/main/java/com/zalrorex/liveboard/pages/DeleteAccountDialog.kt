/*
 * Runs a two-step account deletion dialog: a warning first, then a list of reasons in which the
 * last row is a free-text "other" choice. Reasons come from AccountManager in a coroutine, are
 * stored in the SettingsViewModel's LiveData, and reach the adapter through reasonsObserver. The
 * step and loading flags are saved in the instance state and replayed in the show listener after
 * recreation. The host context must implement ProgressHandler, which receives every show and
 * dismiss of the progress indicator. Confirming a reason passes it to AccountTaskExecutor and
 * closes the dialog.
 */
package com.zalrorex.liveboard.pages

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.SingleChoiceAdapter
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.manager.AccountManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.viewmodel.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DeleteAccountDialog : DialogFragment() {

    private lateinit var title: TextView
    private lateinit var warningLabel: TextView
    private lateinit var reasonsList: RecyclerView
    private lateinit var scrollView: NestedScrollView
    private lateinit var reasonEditText: EditText

    /**
     * Assigned only in the show listener, so changeToStepTow and positiveButtonClicked must not
     * run before the dialog is shown.
     */
    lateinit var positiveButton: Button
    private lateinit var adapter: SingleChoiceAdapter
    var settingsViewModel: SettingsViewModel? = null
    /**
     * Set from the host in onAttach and cleared in onDetach; calls use ?. so they do nothing after
     * detach.
     */
    private var progressHandler: ProgressHandler? = null

    /**
     * Becomes true once the reasons list is shown and is restored from state, so a recreated
     * dialog reopens on the list.
     */
    private var stepTwo = false
    /**
     * True between showProgress and dismissProgress; saved so a load cut off by recreation can be
     * started again.
     */
    private var loadingStarted = false
    private var reasonsJob: Job? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context does not implement ProgressHandler.
        progressHandler = context as ProgressHandler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel is scoped to this fragment, so loaded reasons survive recreation and the
        // observer refills the list without a new request.
        settingsViewModel = ViewModelProviders.of(this)[SettingsViewModel::class.java]
        savedInstanceState?.let {
            stepTwo = savedInstanceState.getBoolean(STATE_IS_STEP_TWO)
            loadingStarted = savedInstanceState.getBoolean(STATE_SHOW_PROGRESS)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_delete_account, null)
        bindView(view)

        reasonsList.layoutManager = LinearLayoutManager(context)
        adapter = SingleChoiceAdapter(arrayListOf(), LayoutInflater.from(context))
        reasonsList.adapter = adapter
        adapter.itemClickListener = object : SingleChoiceAdapter.ItemClickListener {
            override fun onItemClicked(id: Int, position: Int) {
                // The last row is the "other" entry added by reasonsObserver; with three loaded
                // reasons itemCount is 4, so position 3 shows the text field and enables the
                // button only for non-blank text.
                if (position == adapter.itemCount - 1) {
                    positiveButton.isEnabled = !TextUtils.isEmpty(reasonEditText.text.trim())
                    reasonEditText.visibility = View.VISIBLE
                    // Posting defers the scroll until the field's new visibility has been laid
                    // out.
                    Handler().post { scrollView.fullScroll(View.FOCUS_DOWN) }
                } else {
                    positiveButton.isEnabled = true
                    reasonEditText.visibility = View.GONE
                }
            }
        }

        // Shows progress again after recreation; the show listener later dismisses it and restarts
        // the load.
        if (loadingStarted) {
            showProgress()
        }
        settingsViewModel!!.reasonsLiveData.observe(this, reasonsObserver)

        // Both listeners are null here; replacing the positive button's click listener in the show
        // listener stops AlertDialog from closing on that click, so one button can drive both
        // steps.
        val dialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete_account_button_continue, null)
            .create()
        dialog.setOnShowListener {
            positiveButton = (this@DeleteAccountDialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener { positiveButtonClicked() }
            // Enables the button whenever the field holds non-blank text.
            reasonEditText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    positiveButton.isEnabled = !(s == null || s.isBlank())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            })
            // A restored step two takes precedence over restarting a load.
            if (stepTwo) {
                changeToStepTow()
            } else if (loadingStarted && reasonsJob?.isActive != true) {
                // A load that was running before recreation is started again here.
                dismissProgress()
                positiveButtonClicked()
            }
        }

        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        AnalyticsUtils.logEvent("delete_account_cancel")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_IS_STEP_TWO, stepTwo)
        outState.putBoolean(STATE_SHOW_PROGRESS, loadingStarted)
    }

    override fun onDetach() {
        super.onDetach()
        // Cancelling the job keeps the coroutine from touching views or the handler after detach.
        reasonsJob?.cancel()
        progressHandler = null
    }

    private fun bindView(root: View) {
        this.title = root.findViewById(R.id.deleteAccountTitle)
        warningLabel = root.findViewById(R.id.warningMessage)
        reasonsList = root.findViewById(R.id.reasonsList)
        scrollView = root.findViewById(R.id.scrollView)
        reasonEditText = root.findViewById(R.id.explanationEditText)
    }

    /**
     * Switches to the reason list and leaves the button disabled until a reason is picked.
     */
    internal fun changeToStepTow() {
        stepTwo = true
        warningLabel.visibility = View.GONE
        reasonsList.visibility = View.VISIBLE
        title.setText(R.string.delete_account_title_reason)
        positiveButton.setText(R.string.delete)
        // The first matching state set wins: enabled gives red, and the negated state_enabled
        // entry gives gray when disabled.
        positiveButton.setTextColor(
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_enabled),
                    intArrayOf(-android.R.attr.state_enabled)
                ),
                intArrayOf(
                    resources.getColor(android.R.color.holo_red_dark),
                    resources.getColor(android.R.color.darker_gray)
                )
            )
        )
        positiveButton.isEnabled = false
    }

    private fun positiveButtonClicked() {
        // Does nothing once the fragment is detached.
        val context = context ?: return

        if (!stepTwo) {
            // Reasons are already shown in the list, no need to load them
            if (reasonsList.childCount > 1) {
                changeToStepTow()
            } else {
                if (!hasNetworkConnection(context)) {
                    showToast(this, R.string.error_no_connection)
                    return
                }
                showProgress()
                // The job is kept so onDetach can cancel it and the show listener can tell whether
                // a load is still active.
                reasonsJob = CoroutineScope(Dispatchers.Main).launch {
                    val manager = AccountManager(context)
                    val response = manager.getDeleteReasons()
                    dismissProgress()
                    if (response is UiResponse.Success) {
                        // Setting the value triggers reasonsObserver, which fills the adapter
                        // before changeToStepTow shows the list.
                        settingsViewModel!!.reasonsLiveData.value = response.data
                        changeToStepTow()
                    } else if (response is UiResponse.Failure) {
                        // A failure without a string resource shows nothing; the progress is
                        // already dismissed either way.
                        response.errorStringRes?.let { showToast(this@DeleteAccountDialog, it) }
                    }
                }

            }
        } else {
            val selected = adapter.selectedItemPosition
            // Nothing selected leaves the dialog open.
            if (selected == RecyclerView.NO_POSITION) {
                return
            }

            // For the "other" row the trimmed free text is the reason; blank text returns without
            // closing.
            if (selected == adapter.itemCount - 1) {
                if (!TextUtils.isEmpty(reasonEditText.text.trim())) {
                    AnalyticsUtils.logEvent("delete_account_ok")
                    deleteAccount(context, reasonEditText.text.trim().toString())
                } else {
                    return
                }
            } else {
                AnalyticsUtils.logEvent("delete_account_ok")
                deleteAccount(context, adapter.getItem(selected))
            }
            // Runs after either branch, including when deleteAccount only showed the no-connection
            // toast.
            dismiss()
        }
    }

    private fun deleteAccount(context: Context, reason: String) {
        if (!hasNetworkConnection(context)) {
            showToast(this, R.string.error_no_connection)
            return
        }

        val application = context.applicationContext as LiveBoardApplication
        val accountTaskExecutor =
            AccountTaskExecutor.getInstance(application)
        // Deletion is handed to the executor from getInstance; this dialog does not observe any
        // result.
        accountTaskExecutor.deleteAccount(true, reason)
    }


    private val reasonsObserver = Observer<List<String>> {
        // An empty list is ignored, so the "other" row is never shown alone.
        if (it.isEmpty()) return@Observer
        val reasons = arrayListOf<String>()
        reasons.addAll(it)
        // Appended last, so its index is always itemCount - 1, which the click logic relies on;
        // two reasons become three rows with "other" at index 2.
        reasons.add(resources.getString(R.string.delete_account_button_other))
        adapter.submitList(reasons)
    }

    private fun showProgress() {
        // Keeps loadingStarted in step with the host's progress indicator so the state saved on
        // recreation is accurate.
        loadingStarted = true
        progressHandler?.showProgress()
    }

    internal fun dismissProgress() {
        loadingStarted = false
        progressHandler?.dismissProgress()
    }

    companion object {

        private const val STATE_IS_STEP_TWO = "state.is_step_two"
        private const val STATE_SHOW_PROGRESS = "state.show_progress"

        /**
         * Takes no arguments; all state comes from the saved bundle and the ViewModel.
         */
        fun newInstance(): DeleteAccountDialog {
            return DeleteAccountDialog()
        }
    }
}
