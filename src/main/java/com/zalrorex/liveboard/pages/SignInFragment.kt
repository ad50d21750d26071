/*
 * Shows one form for both sign-in and sign-up. A single flag holds the current mode, and
 * switchMode() changes it by relabelling the texts and showing or hiding the name field, the
 * forgot-password link and the terms checkbox. onSignInClick() checks the input locally and then
 * passes it to the shared AccountTaskExecutor as a sign-in or sign-up call. Results come back
 * through the observer registered in onCreate, which shows failures inline or in a snackbar. Taps
 * on Google sign-in and forgot-password go to the Listener, and the mode survives recreation
 * through the saved state bundle.
 */
package com.zalrorex.liveboard.pages

import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.google.android.gms.common.SignInButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.text.ClearErrorTextWatcher
import com.zalrorex.liveboard.text.SimpleTextWatcher
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.KeyboardUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.NetworkUtil

class SignInFragment : Fragment() {

    /**
     * Set in onAttach and null until then, so callbacks reach it only through safe calls.
     */
    private var listener: Listener? = null
    private var accountTaskExecutor: AccountTaskExecutor? = null

    /**
     * True while the sign-in layout is shown and false for sign-up; only switchMode() and the
     * restore step in onViewCreated change it.
     */
    private var signInModeEnabled = true

    interface Listener {
        fun onSignInWithGoogle()
        fun onForgotPassword()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A nested fragment reports to its parent and a top-level one to its activity; the as-cast
        // throws ClassCastException when that host does not implement Listener.
        listener = if (parentFragment != null) parentFragment as Listener else context as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The executor is obtained through the application object, and accountObs is registered
        // here once per fragment instance rather than once per created view.
        accountTaskExecutor = AccountTaskExecutor.getInstance(requireContext().applicationContext as LiveBoardApplication).also {
            it.addObserver(this, accountObs, 16)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_sign_in, container, false)
        // Tapping any empty part of the form closes the soft keyboard if it is open.
        view.setOnClickListener { v -> if (KeyboardUtils.isKeyboardShown(v)) KeyboardUtils.hideKeyboard(v.context, v) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextInputLayout>(R.id.nameInputLayout).editText?.addTextChangedListener(ClearErrorTextWatcher(requireView().findViewById<TextInputLayout>(R.id.nameInputLayout)))

        // Editing the email or password clears that field's error and hides the shared error text
        // that accountObs fills, so a stale message goes away as soon as the user corrects the
        // input.
        requireView().findViewById<TextInputLayout>(R.id.emailInputLayout).editText?.addTextChangedListener(object : SimpleTextWatcher(){
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (requireView().findViewById<TextInputLayout>(R.id.emailInputLayout) != null && requireView().findViewById<TextInputLayout>(R.id.emailInputLayout).error != null) requireView().findViewById<TextInputLayout>(R.id.emailInputLayout).error = null
                if (requireView().findViewById<TextView>(R.id.errorTextView) != null && requireView().findViewById<TextView>(R.id.errorTextView).visibility == View.VISIBLE) requireView().findViewById<TextView>(R.id.errorTextView).visibility = View.GONE
            }
        })

        requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout).editText?.addTextChangedListener(object : SimpleTextWatcher(){
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout) != null && requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout).error != null) requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout).error = null
                if (requireView().findViewById<TextView>(R.id.errorTextView) != null && requireView().findViewById<TextView>(R.id.errorTextView).visibility == View.VISIBLE) requireView().findViewById<TextView>(R.id.errorTextView).visibility = View.GONE
            }
        })

        requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout).editText?.apply {
            // Only IME_ACTION_GO submits the form; returning true consumes it, while false leaves
            // every other action to its default handling.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    context?.let {
                        KeyboardUtils.hideKeyboard(it, this@apply)
                        onSignInClick()
                    }
                    true
                } else false
            }
        }

        requireView().findViewById<Button>(R.id.signInOrUpButton).setOnClickListener { onSignInClick() }

        requireView().findViewById<TextView>(R.id.signInToggleButton).setOnClickListener {
            LogUtils.log("Toggle sign in/up", SignInFragment::class)
            // The event name reflects the mode before the switch: from sign-in it logs opening
            // sign-up, otherwise opening sign-in.
            AnalyticsUtils.logEvent(if (signInModeEnabled) "sign_up_open" else "sign_up_sign_in_open")
            // An error shown for the previous mode is hidden before the layout changes.
            requireView().findViewById<TextView>(R.id.errorTextView)?.apply { if (visibility == View.VISIBLE) visibility = View.GONE }
            switchMode()
        }

        requireView().findViewById<SignInButton>(R.id.googleSignInButton).setOnClickListener {
            LogUtils.log("Sign in by google clicked", SignInFragment::class)
            AnalyticsUtils.logEvent("sign_in_with_google")
            listener?.onSignInWithGoogle()
        }

        requireView().findViewById<TextView>(R.id.forgotPasswordButton).setOnClickListener {
            LogUtils.log("Forget password clicked", SignInFragment::class)
            AnalyticsUtils.logEvent("forgot_password_open")
            listener?.onForgotPassword()
        }

        // In sign-up mode the main button can be used only while the terms are accepted; checking
        // the box also removes the error that onSignInClick sets on it.
        requireView().findViewById<CheckBox>(R.id.termsAndConditionsCheckBox).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<Button>(R.id.signInOrUpButton).isEnabled = isChecked
            if (isChecked) requireView().findViewById<CheckBox>(R.id.termsAndConditionsCheckBox).error = null
        }

        // switchMode() flips the flag, so it is set to the opposite of the mode to show
        signInModeEnabled = savedInstanceState?.getBoolean(STATE_SIGN_IN_MODE_ENABLED)?.not() ?: requireArguments().getBoolean(ARG_OPEN_SIGN_UP)
        switchMode()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the mode actually shown, which onViewCreated negates when it restores.
        outState.putBoolean(STATE_SIGN_IN_MODE_ENABLED, signInModeEnabled)
    }

    /**
     * Returns early when no view exists; both branches set the same group of widgets, so the
     * screen matches the new flag whatever state it was in before.
     */
    private fun switchMode() {
        view?: return
        if (signInModeEnabled) {
            signInModeEnabled = false
            requireView().findViewById<TextView>(R.id.signOrSignUpLabel).setText(R.string.sign_up_fragment_message)
            requireView().findViewById<TextView>(R.id.signInToggleButton).setText(R.string.sign_in)
            requireView().findViewById<Button>(R.id.signInOrUpButton).setText(R.string.sign_up)
            // In sign-up mode the button follows the checkbox, matching the checkbox's change
            // listener.
            requireView().findViewById<Button>(R.id.signInOrUpButton).isEnabled = requireView().findViewById<CheckBox>(R.id.termsAndConditionsCheckBox).isChecked
            requireView().findViewById<TextInputLayout>(R.id.nameInputLayout).visibility = View.VISIBLE
            requireView().findViewById<TextInputLayout>(R.id.nameInputLayout).requestFocus()
            requireView().findViewById<TextView>(R.id.forgotPasswordButton).visibility = View.GONE
            requireView().findViewById<CheckBox>(R.id.termsAndConditionsCheckBox).visibility = View.VISIBLE
        } else {
            signInModeEnabled = true
            requireView().findViewById<TextView>(R.id.signOrSignUpLabel).setText(R.string.sign_in_fragment_message)
            requireView().findViewById<TextView>(R.id.signInToggleButton).setText(R.string.sign_up)
            requireView().findViewById<Button>(R.id.signInOrUpButton).setText(R.string.sign_in)
            // Sign-in needs no terms acceptance, so the button is enabled again even if the box
            // was left unchecked.
            requireView().findViewById<Button>(R.id.signInOrUpButton).isEnabled = true
            requireView().findViewById<TextInputLayout>(R.id.nameInputLayout).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.forgotPasswordButton).visibility = View.VISIBLE
            requireView().findViewById<CheckBox>(R.id.termsAndConditionsCheckBox).visibility = View.GONE
        }
    }

    /**
     * Called by both the main button and the keyboard GO action; the checks run in order and stop
     * at the first failure, so each tap shows at most one error.
     */
    fun onSignInClick() {
        val view = view ?: return
        LogUtils.log("Sign in clicked", SignInFragment::class)
        // The attempt is logged before validation, so it is counted even when a check below fails.
        AnalyticsUtils.logEvent(if (signInModeEnabled) "sign_in" else "sign_up")

        val name = requireView().findViewById<TextInputLayout>(R.id.nameInputLayout).editText?.text.toString()
        val email = requireView().findViewById<TextInputLayout>(R.id.emailInputLayout).editText?.text.toString()
        val password = requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout).editText?.text.toString()

        // The name and terms checks apply only in sign-up mode, where those widgets are visible.
        if (!signInModeEnabled && name.isEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.nameInputLayout).error = getString(R.string.sign_up_fragment_error_name_required)
            return
        }

        if (email.isEmpty()){
            requireView().findViewById<TextInputLayout>(R.id.emailInputLayout).error = getString(R.string.error_email_required)
            return
        }

        // The whole string must match the platform email pattern, so text with spaces, or text
        // without an @ followed by a dotted domain, is rejected.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            requireView().findViewById<TextInputLayout>(R.id.emailInputLayout).error = getString(R.string.error_incorrect_email_address)
            return
        }

        if (password.isEmpty()){
            requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout).error = getString(R.string.error_password_required)
            return
        }

        if (!signInModeEnabled && !requireView().findViewById<CheckBox>(R.id.termsAndConditionsCheckBox).isChecked){
            requireView().findViewById<CheckBox>(R.id.termsAndConditionsCheckBox).error = "Not Accepted"
            return
        }

        val context = view.context
        // Without a connection nothing is sent, and a short snackbar is shown instead.
        if (!NetworkUtil.hasConnection(context)) {
            Snackbar.make(view, R.string.error_no_connection, Snackbar.LENGTH_SHORT).show()
            return
        }

        // Nothing is returned here; failures from these calls are shown by accountObs, not by this
        // method.
        if (signInModeEnabled)
            accountTaskExecutor?.signIn(email, password)
        else
            accountTaskExecutor?.signUp(name, email, password, true)
    }

    /**
     * Reacts only to tasks with code 1 or 4 whose result is 2 and that carry a message; code 1
     * fills the inline error text, code 4 shows a long snackbar, and every other update is
     * ignored.
     */
    private val accountObs = object : Observer<AccountTaskExecutor.Task> {
        override fun onChanged(task: AccountTaskExecutor.Task) {
            if (task.task == 1){
                if (task.result == 2 && task.errorMsgRes != null) {
                    // errorMsgRes is converted with toInt() and used as a string resource id.
                    requireView().findViewById<TextView>(R.id.errorTextView).setText(task.errorMsgRes!!.toInt())
                    requireView().findViewById<TextView>(R.id.errorTextView).visibility = View.VISIBLE
                }
            } else if (task.task == 4){
                if (task.result == 2 && task.errorMsgRes != null) {
                    Snackbar.make(requireView(), task.errorMsgRes!!.toInt(), Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    companion object {
        /**
         * Key of the creation argument that chooses whether the form opens in sign-up mode.
         */
        private const val ARG_OPEN_SIGN_UP = "arg.open_sign_up"
        /**
         * Key under which onSaveInstanceState stores the mode that is currently shown.
         */
        private const val STATE_SIGN_IN_MODE_ENABLED = "state.sign_in_mode_enabled"
        /**
         * Always supplies the argument that requireArguments() reads in onViewCreated.
         */
        @JvmStatic fun newInstance(openSignUp: Boolean) = SignInFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_OPEN_SIGN_UP, openSignUp) }
        }
    }
}
