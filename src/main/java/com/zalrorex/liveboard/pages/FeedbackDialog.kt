/*
 * Runs a rating dialog that begins with a row of five stars. A rating below five leads to a
 * comment screen; five stars leads to a prompt to rate the app in the store. The only state is
 * currentScreen and rate. Both are saved in onSaveInstanceState and restored in onViewCreated,
 * which calls the matching switch method and then rate() to rebuild the view. Each switch method
 * sets the screen field, texts, visibilities and cancelability together, and the Send handler
 * branches on currentScreen. Feedback goes to AccountManager on an IO coroutine, either on a
 * five-star tap or when Send is pressed.
 */
package com.zalrorex.liveboard.pages

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.manager.AccountManager
import com.zalrorex.liveboard.persistence.GeneralPreferences
import com.zalrorex.liveboard.util.IntentUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.abs

class FeedbackDialog: DialogFragment() {
    /**
     * Of the three screens, only RATE_IN_GOOGLE leaves the dialog cancelable.
     */
    enum class Screen { RATING, FEEDBACK, RATE_IN_GOOGLE }

    /**
     * Changed only by the three switch methods and by state restore.
     */
    private var currentScreen = Screen.RATING
    /**
     * Holds 0 to 5, where 0 means no star has been picked yet.
     */
    private var rate = 0

    companion object {
        @JvmStatic
        fun newInstance() = FeedbackDialog()

        private const val STATE_CURRENT_SCREEN = "state.current_screen"
        private const val STATE_RATE = "state.rate"
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View?
        = inflater.inflate(R.layout.dialog_feedback, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        if (savedInstanceState == null) {
            switchToEnjoyingLiveBoard()
        } else {
            // The cast relies on the bundle holding the enum that onSaveInstanceState wrote under
            // this key.
            currentScreen = savedInstanceState.getSerializable(STATE_CURRENT_SCREEN) as Screen
            rate = savedInstanceState.getInt(STATE_RATE)
            when(currentScreen) {
                Screen.RATING -> switchToEnjoyingLiveBoard()
                Screen.FEEDBACK -> switchToLeaveComment()
                Screen.RATE_IN_GOOGLE -> switchToRateInGoogle()
            }
            // Runs after the layout switch, so the restored rating shows again on the recreated
            // star views.
            rate(rate)

        }
        // Listeners are attached on every view creation, because a recreated view starts without
        // them.
        initStarButtons()

        requireView().findViewById<TextView>(R.id.laterButton).setOnClickListener {
            val context = context ?: return@setOnClickListener
            // Records when the user chose later, then closes the dialog.
            GeneralPreferences.FEEDBACK_NOT_NOW_DATE.set(context, System.currentTimeMillis())
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.sendButton).setOnClickListener {
            val context = context ?: return@setOnClickListener
	        // On the store screen, Send opens the store URL and always closes the dialog, whether
	        // or not an app can handle the link.
	        if (currentScreen == Screen.RATE_IN_GOOGLE) {
                val url = getString(R.string.play_store_url)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(url)
                }
                if (IntentUtils.ensureApplication(context, intent)) {
                    startActivity(intent)
                } else {
                    Toast.makeText(context, R.string.warning_open_url_app_not_found, Toast.LENGTH_LONG).show()
                }
                dismiss()
                return@setOnClickListener
            }

            // With no star chosen, Send does nothing.
            if (rate == 0) {
                return@setOnClickListener
            }
            // The Editable is read here but converted to text only inside the coroutine below.
            val feedback = requireView().findViewById<EditText>(R.id.feedbackEditText).text
            // A five-star rating sent from the comment screen moves on to the store prompt instead
            // of closing.
            if (rate == 5) {
                switchToRateInGoogle()
            } else {
                dismiss()
            }
            // Uses a new IO scope and the application context, so the send continues after
            // dismiss() above.
            CoroutineScope(Dispatchers.IO).launch {
                AccountManager(context.applicationContext).sendFeedback(rate, feedback.toString())
            }
        }
        // Keeps the parent from stealing vertical drags while the focused text field can still scroll
        requireView().findViewById<EditText>(R.id.feedbackEditText).setOnTouchListener(object : View.OnTouchListener {
            // One dp in pixels, for example 2 px on a density-2 screen.
            private val THRESHOLD = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
            private var prevY = 0f
            private var startY = 0f

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Touches are only managed while the field has focus; otherwise the parent handles
                // drags as usual.
                if (requireView().findViewById<EditText>(R.id.feedbackEditText).hasFocus()) {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            v.parent.requestDisallowInterceptTouchEvent(true)
                            prevY = event.y
                            startY = event.y
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // isDown means the finger moved up, so the text would scroll toward
                            // its end. For example, prevY 300 and y 290 give true, which checks
                            // canScrollVertically(1).
                            val isDown = prevY > event.y
                            // Once the drag passes the threshold from its start point and the text
                            // cannot scroll further that way, the parent may intercept again.
                            if (abs(startY - event.y) > THRESHOLD && !requireView().findViewById<EditText>(R.id.feedbackEditText).canScrollVertically(if (isDown) 1 else -1)) {
                                v.parent.requestDisallowInterceptTouchEvent(false)
                            }
                            prevY = event.y
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            // Releases the parent at the end of each gesture so the next touch
                            // starts fresh.
                            v.parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                }
                // Returns false so the EditText still gets every event for its own scrolling and
                // cursor handling.
                return false
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(STATE_CURRENT_SCREEN, currentScreen)
        outState.putInt(STATE_RATE, rate)
    }

    private fun initStarButtons() {
        requireView().findViewById<ImageView>(R.id.star1).setOnClickListener { rateAndSwitch(1) }
        requireView().findViewById<ImageView>(R.id.star2).setOnClickListener { rateAndSwitch(2) }
        requireView().findViewById<ImageView>(R.id.star3).setOnClickListener { rateAndSwitch(3) }
        requireView().findViewById<ImageView>(R.id.star4).setOnClickListener { rateAndSwitch(4) }
        requireView().findViewById<ImageView>(R.id.star5).setOnClickListener { rateAndSwitch(5) }
    }

    /**
     * On the comment screen a tap only recolors the stars. On the rating screen, five stars sends
     * feedback at once and opens the store prompt, while one to four opens the comment screen.
     */
    private fun rateAndSwitch(rate: Int) {
        val context = context ?: return
        rate(rate)
        if (currentScreen == Screen.FEEDBACK) return
        if (rate == 5) {
            CoroutineScope(Dispatchers.IO).launch {
                AccountManager(context.applicationContext).sendFeedback(rate, requireView().findViewById<EditText>(R.id.feedbackEditText).text.toString())
            }
            switchToRateInGoogle()
        } else {
            switchToLeaveComment()
        }
    }

    /**
     * Colors the first five children of starsLayout, with indices below rate dark. For example,
     * rate 3 gives dark children 0, 1 and 2 and light children 3 and 4. rate 0 leaves all five
     * light.
     */
    private fun rate(rate: Int) {
        this.rate = rate
        for (i in 0..4) {
            val color = resources.getColor(if (i < rate) R.color.feedback_star_dark_blue else R.color.feedback_star_light_blue)
            (requireView().findViewById<LinearLayout>(R.id.starsLayout).getChildAt(i) as ImageView).setColorFilter(color)
        }
    }

    /**
     * The first screen cannot be cancelled, so the user must pick a star or tap later.
     */
    private fun switchToEnjoyingLiveBoard() {
        currentScreen = Screen.RATING
        requireView().findViewById<TextView>(R.id.title).setText(R.string.feedback_dialog_title_enjoying)
        requireView().findViewById<TextView>(R.id.message).setText(R.string.feedback_dialog_msg_rate)
        requireView().findViewById<TextView>(R.id.laterButton).setText(R.string.feedback_dialog_button_maybe_later)
        requireView().findViewById<TextView>(R.id.sendButton).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.starsLayout).visibility = View.VISIBLE
        requireView().findViewById<EditText>(R.id.feedbackEditText).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.icon).visibility = View.GONE
        isCancelable = false
    }

    private fun switchToLeaveComment() {
        currentScreen = Screen.FEEDBACK
        requireView().findViewById<TextView>(R.id.title).setText(R.string.feedback_dialog_title_leave_comment)
        requireView().findViewById<TextView>(R.id.message).setText(R.string.feedback_dialog_msg_how_improve)
        requireView().findViewById<TextView>(R.id.sendButton).setText(R.string.send)
        requireView().findViewById<TextView>(R.id.laterButton).setText(R.string.feedback_dialog_button_later)
        // The stars shrink to 80% here, and no other switch method sets the scale back.
        requireView().findViewById<LinearLayout>(R.id.starsLayout).scaleX = 0.8f
        requireView().findViewById<LinearLayout>(R.id.starsLayout).scaleY = 0.8f
        requireView().findViewById<TextView>(R.id.sendButton).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.starsLayout).visibility = View.VISIBLE
        requireView().findViewById<EditText>(R.id.feedbackEditText).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.icon).visibility = View.GONE
        isCancelable = false
    }

    /**
     * The only screen that hides the stars and shows the icon, and the only one that lets the
     * dialog be cancelled.
     */
    internal fun switchToRateInGoogle() {
        currentScreen = Screen.RATE_IN_GOOGLE
        requireView().findViewById<TextView>(R.id.title).setText(R.string.feedback_dialog_title_thank)
        requireView().findViewById<TextView>(R.id.message).setText(R.string.feedback_dialog_msg_rate_on_google)
        requireView().findViewById<TextView>(R.id.sendButton).setText(R.string.feedback_dialog_button_rate)
        requireView().findViewById<TextView>(R.id.laterButton).setText(R.string.feedback_dialog_button_maybe_later)
        requireView().findViewById<TextView>(R.id.sendButton).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.starsLayout).visibility = View.GONE
        requireView().findViewById<EditText>(R.id.feedbackEditText).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.icon).visibility = View.VISIBLE
        isCancelable = true
    }
}
