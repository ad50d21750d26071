/*
 * Builds the tooltip balloons of a product tour, one per StepType. getBalloon applies shared
 * styling, then adjusts the overlay shape and arrow for the step and for tablets, and fills title,
 * description and primary button text through setUiData. Callers then attach handlers with the
 * Balloon extensions onPrimaryActionClick and onSecondaryActionClick. Each handler logs an
 * analytics event, runs the caller's callback and dismisses the balloon. The skip handler also
 * marks the current account as having passed the tour.
 */
package com.zalrorex.liveboard.util

import android.content.Context
import android.widget.TextView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.widget.redesign.button.TextButton
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.overlay.BalloonOverlayRect
import com.skydoves.balloon.overlay.BalloonOverlayRoundRect

object BalloonUtil {

    fun getBalloon(context: Context, type: StepType): Balloon {
        val displayMetrics = context.resources
        val orientation = displayMetrics.configuration.orientation
        val isTablet = displayMetrics.getBoolean(R.bool.isTablet)
        // Dimension resources come back in pixels, and dividing by density gives dp, the unit the
        // builder's width and corner radius take. For example, 320 px at density 2.0 gives 160.
        val width = displayMetrics.getDimension(R.dimen.DIALOG_width) / displayMetrics.displayMetrics.density
        val cornerRadius = displayMetrics.getDimension(R.dimen.DIALOG_corner_radius) / displayMetrics.displayMetrics.density
        val builder = Balloon.Builder(context)
            .setWidth(width.toInt())
            .setLayout(R.layout.window_overlay_tour)
            .setIsVisibleOverlay(true)
            .setCornerRadius(cornerRadius)
            .setOverlayColorResource(R.color.gray_overlay)
            .setArrowOrientation(ArrowOrientation.BOTTOM)
            .setBalloonAnimation(BalloonAnimation.OVERSHOOT)
            .setDismissWhenTouchOutside(false)
            .setDismissWhenOverlayClicked(false)
            .setDismissWhenShowAgain(true)
            .setArrowColor(context.getColor(R.color.gray_100))

        // Each branch overrides the builder defaults above. The arrow stays on the BOTTOM edge
        // unless a branch sets TOP, and its position stays at the library default unless a branch
        // sets it.
        when (type) {
            StepType.CREATE_BOARD_EMPTY -> {
                val radius = getDimenValue(context, R.dimen.BTN_M_corner_radius).toFloat()
                builder.setOverlayShape(BalloonOverlayRoundRect(radius, radius))
                // The arrow position is a fraction along the balloon's edge, so 0.8 puts the arrow
                // at 80% of the width.
                builder.setArrowPosition(0.8f)
                // Overrides the shared setDismissWhenShowAgain(true). With false, showing this
                // balloon again does not dismiss it first.
                builder.setDismissWhenShowAgain(false)
            }
            StepType.CREATE_BOARD -> {
                val radius = getDimenValue(context, R.dimen.BTN_M_corner_radius).toFloat()
                builder.setOverlayShape(BalloonOverlayRoundRect(radius, radius))
                builder.setDismissWhenShowAgain(true)
            }
            StepType.ADD_STUDENTS -> {
                val radius = getDimenValue(context, R.dimen.BTN_S_corner_radius).toFloat()
                builder.setOverlayShape(BalloonOverlayRoundRect(radius, radius))
                builder.setDismissWhenShowAgain(false)
                // Tablets flip the arrow to the top edge and move it to 0.63. Phones keep the
                // bottom arrow at 0.75.
                if (isTablet){
                    builder.setArrowOrientation(ArrowOrientation.TOP)
                    builder.setArrowPosition(0.63f)
                } else {
                    builder.setArrowPosition(0.75f)
                }
            }
            StepType.INVITE -> {
                // INVITE uses a plain rectangular overlay and keeps the default arrow position.
                builder.setOverlayShape(BalloonOverlayRect)
                builder.setArrowOrientation(ArrowOrientation.TOP)
            }
            StepType.CALL -> {
                val radius = getDimenValue(context, R.dimen.BTN_S_corner_radius).toFloat()
                builder.setOverlayShape(BalloonOverlayRoundRect(radius, radius))
                if(isTablet){
                    builder.setArrowOrientation(ArrowOrientation.TOP)
                    builder.setArrowPosition(0.5f)
                } else {
                    builder.setArrowPosition(0.9f)
                }
            }
        }

        // setUiData must run on the built balloon, because it writes into that balloon's content
        // view.
        return builder.build().also {
            setUiData(it, context, type)
        }
    }

    /**
     * CREATE_BOARD_EMPTY and CREATE_BOARD share the same texts. The initial empty strings are
     * always replaced, because the when covers every step.
     */
    private fun setUiData(balloon: Balloon, context: Context, step: StepType) {
        var title = ""
        var description = ""

        when (step) {
            StepType.CREATE_BOARD_EMPTY,
            StepType.CREATE_BOARD -> {
                title = context.getString(R.string.product_tour_1_step_title)
                description = context.getString(R.string.product_tour_1_step_description)
            }
            StepType.ADD_STUDENTS -> {
                title = context.getString(R.string.product_tour_3_step_title)
                description = context.getString(R.string.product_tour_3_step_description)
            }
            StepType.INVITE -> {
                title = context.getString(R.string.product_tour_4_step_title)
                description = context.getString(R.string.product_tour_4_step_description)
            }
            StepType.CALL -> {
                title = context.getString(R.string.product_tour_5_step_title)
                description = context.getString(R.string.product_tour_5_step_description)
            }
        }

        balloon.getContentView().run {
            findViewById<TextView>(R.id.title).text = title
            findViewById<TextView>(R.id.description).text = description
            // Only CALL, the last enum value, gets the finish label. Every other step shows next.
            findViewById<TextView>(R.id.primary_button).text = if (step == StepType.CALL)
                context.getString(R.string.product_tour_action_button_finish) else
                context.getString(R.string.product_tour_action_button_next)
        }
    }

    /**
     * Setting the listener replaces any earlier one on primary_button. The caller's function runs
     * before dismiss, so it sees the balloon still showing.
     */
    fun Balloon.onPrimaryActionClick(type: StepType, function: () -> Unit) {
        val contentView = getContentView()
        val primaryButton = contentView.findViewById<TextButton>(R.id.primary_button)
        primaryButton.setOnClickListener {
            val name = when (type) {
                StepType.CREATE_BOARD_EMPTY,
                StepType.CREATE_BOARD -> "Get started"
                StepType.ADD_STUDENTS -> "Add People"
                StepType.INVITE -> "Invite"
                StepType.CALL -> "Start Call"
            }
            // Only CALL maps to "Start Call", so this string check equals testing for the CALL
            // step and selects the finish event.
            if (name == "Start Call") {
                MixpanelService.logEvent("Product Tour Finish Click") {
                    addParam("step", name)
                }
            } else {
                MixpanelService.logEvent("Product Tour Next Click") {
                    addParam("step", name)
                }
            }
            function()
            dismiss()
        }
    }

    /**
     * The skip action is wired to the tertiary_button view. The callback is optional, and null
     * simply skips the invoke.
     */
    fun Balloon.onSecondaryActionClick(type: StepType, function: (() -> Unit)? = null) {
        val contentView = getContentView()
        val secondaryButton = contentView.findViewById<TextButton>(R.id.tertiary_button)
        secondaryButton.setOnClickListener {
            val name = when (type) {
                StepType.CREATE_BOARD_EMPTY,
                StepType.CREATE_BOARD -> "Get started"
                StepType.ADD_STUDENTS -> "Add People"
                StepType.INVITE -> "Invite"
                StepType.CALL -> "Start Call"
            }
            MixpanelService.logEvent("Product Tour Skip Click") {
                addParam("step", name)
            }
            // With no current account, the tour flag is not set, but the event is still logged and
            // the balloon is still dismissed.
            AccountPreferencesFactory.accountsPreferences.getCurrentAccount()?.run {
                isPassedProductTour = true
            }
            function?.invoke()
            dismiss()
        }
    }

    enum class StepType {
        CREATE_BOARD_EMPTY,
        CREATE_BOARD,
        ADD_STUDENTS,
        INVITE,
        CALL
    }

}
