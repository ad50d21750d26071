/*
 * Inflates a notification layout into this ConstraintLayout and tints it with a color scheme read
 * from the theme and the XML attributes. During construction the child views are looked up first,
 * then colorScheme is resolved, then setColors applies it to the title, both icons, the action
 * button and the background, so that order must hold. The title, subtitle, icon and button setters
 * make their child visible before filling it, and the show and hide methods switch between VISIBLE
 * and GONE. The action button receives the same colorScheme, and setActionButton applies it again
 * before resetting the button to its default state.
 */
package com.zalrorex.liveboard.widget.redesign.notification

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.getCurrentColorScheme
import com.zalrorex.liveboard.util.setIconColor
import com.zalrorex.liveboard.widget.redesign.button.TextButton

/**
 * Notification layout:


|  ____________________________________________________________________________________________|
| |  ___________________________                                                              |
| | |         Title             |                                                             |
| | |____________________________|                                                             |
| |   _______________________                                                                 |
| |  |  Button - TextButton  |                                                                |
| |  |_______________________|                                                                |
| |  ______________________                                                                   |
| | |Subtitle                |                                                                |
| |                                                                                            |
| |_____________________________________________________________________________________________                                                |


 *
 *
 */
class NotificationView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    /**
     * Starts as a default ColorScheme and is replaced in init. setColors and setActionButton read
     * whatever value it holds when they are called, so assigning a new scheme only takes effect
     * after one of them runs again.
     */
    internal var colorScheme = ColorScheme()

    /**
     * Each child stays null when the inflated layout lacks its id, so every method guards with ?.
     * or an early return.
     */
    var startIcon: ImageView?
    var title: TextView?
    var subTitle: TextView?
    var actionButton: TextButton?
    var endIcon: ImageView?

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.notification_view, this)
        startIcon = view.findViewById(R.id.start_icon)
        title = view.findViewById(R.id.title)
        subTitle = view.findViewById(R.id.sub_title)
        actionButton = view.findViewById(R.id.notification_action)
        endIcon = view.findViewById(R.id.end_icon)

        // The scheme comes from the NotificationLayout styleable attributes, resolved against the
        // current theme.
        val attributeSet = context.theme.obtainStyledAttributes(attrs, R.styleable.NotificationLayout,0, 0)
        colorScheme = getCurrentColorScheme(attributeSet, context, 0)


        // This must stay after the findViewById calls above, because setColors writes to the child
        // views they found.
        setColors()

    }

    /**
     * function is nullable and is checked on each click, so passing null leaves a listener that
     * does nothing, and a null actionButton means no listener is registered at all.
     */
    fun setOnActionButtonClickListener(function: (() -> Unit)?) {
        actionButton?.setOnClickListener {
            function?.let { it() }
        }
    }

    internal fun setColors() {
        context
        title?.setTextColor(colorScheme.colorPrimary)
        startIcon?.let { setIconColor(it, colorScheme.colorPrimary) }
        endIcon?.let { setIconColor(it, colorScheme.colorPrimary) }

        // Hands the scheme to the button; setActionButton assigns it again before the button's
        // state is reset.
        actionButton?.colorScheme = colorScheme

        // The background uses colorTpt, while the title and icons use colorPrimary.
        setBackgroundColor(colorScheme.colorTpt)

    }

    /////////////
    // Title
    fun setTitle(text:String) {
        showTitle()
        title ?: return
        title!!.text = text
    }

    fun showTitle() {
        title ?: return
        title!!.visibility = VISIBLE
    }

    fun hideTitle() {
        title ?: return
        title!!.visibility = GONE
    }
    // Title
    /////////////

    /////////////
    // SubTitle
    fun setSubTitle(text:String) {
        showSubTitle()
        subTitle ?: return
        subTitle!!.text = text
    }

    fun showSubTitle() {
        subTitle ?: return
        subTitle!!.visibility = VISIBLE
    }

    fun hideSubTitle() {
        subTitle ?: return
        subTitle!!.visibility = GONE
    }
    // SubTitle
    /////////////


    /////////////////
    // Notification Button
    fun setActionButton(text: String) {
        // The button is shown first and the current scheme is assigned again, so a scheme changed
        // after construction reaches it. setDefaultState runs last, after both the text and the
        // scheme are in place.
        showNotificationButton()
        actionButton?.text = text
        actionButton?.colorScheme = this.colorScheme
        actionButton?.setDefaultState()
    }

    fun disableActionButton() {
        // This only changes the button's state and leaves it visible; a later setActionButton call
        // returns it to the default state.
        actionButton?.setDisableState()
    }

    fun showNotificationButton() {
        actionButton ?: return
        actionButton!!.visibility = VISIBLE
    }

    fun hideNotificationButton() {
        actionButton ?: return
        actionButton!!.visibility = GONE
    }
    // Notification Button
    /////////////////


    /////////////
    // Start Icon
    fun setStartIcon(@DrawableRes drawableId: Int) {
        // The icon is made visible before the drawable is set, so a previously hidden icon appears
        // whenever this is called.
        showStartIcon()
        startIcon?.setImageResource(drawableId)
    }

    fun showStartIcon() {
        startIcon ?: return
        startIcon!!.visibility = VISIBLE
    }

    fun hideStartIcon() {
        startIcon ?: return
        startIcon!!.visibility = GONE
    }
    // Start Icon
    /////////////

    //////////////
    // End Icon
    fun setEndIcon(@DrawableRes drawableId: Int) {
        showEndIcon()
        endIcon?.setImageResource(drawableId)
    }

    fun showEndIcon() {
        endIcon ?: return
        endIcon!!.visibility = VISIBLE
    }

    /**
     * GONE removes the end icon from the layout, so views constrained to it shift into its space.
     */
    fun hideEndIcon() {
        endIcon ?: return
        endIcon!!.visibility = GONE
    }
    // End Icon
    /////////////

}
