/*
 * Builds a selectable card as a ConstraintLayout that inflates card_info_layout into itself, finds
 * its header, body and avatar children, and draws its own background. At construction, styled
 * attributes supply the colour scheme and whether the top corners are rounded. The background, a
 * solid GradientDrawable, is rebuilt at construction, on selection changes and when the top radius
 * is removed, and the stroke for the current state is set again right after each rebuild. Each
 * content setter makes its view visible before filling it. Clicks on the two header icons go to
 * lisetner when one is set.
 */
package com.zalrorex.liveboard.widget.redesign.card

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getCurrentColorScheme
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setConcreteCornerRadius
import com.zalrorex.liveboard.util.setStroke
import com.zalrorex.liveboard.widget.redesign.avatar.AvatarView
import com.zalrorex.liveboard.widget.redesign.button.IconButton

class CardInfo(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    /**
     * Replaced in init by the scheme read from the styled attributes; its color10 and colorDarken
     * supply the stroke colours.
     */
    private var colorScheme = ColorScheme()

    /**
     * The child view fields are nullable because findViewById returns null when the inflated
     * layout lacks that id, and every use goes through a safe call.
     */
    private val headerTitle: TextView?

    private val headerIconStart: IconButton?
    var headerIconEnd: IconButton?

    private val bodyStartIcon: ImageView?
    private val startSubTitle: TextView?
    private val endSubTitle: TextView?

    private val bodyDescription: TextView?

    var avatar: AvatarView?

    var hasTopCornerRadius: Boolean = false

    init {
        // Passing this as the root attaches the inflated children to this card, and inflate then
        // returns the card itself.
        val root = LayoutInflater.from(context).inflate(R.layout.card_info_layout, this);
        this.headerTitle = root.findViewById(R.id.header_title)

        this.headerIconStart = root.findViewById(R.id.header_icon_start)

        this.headerIconEnd = root.findViewById(R.id.header_icon_end)

        this.bodyStartIcon = root.findViewById(R.id.body_start_icon)
        this.startSubTitle = root.findViewById(R.id.body_user_name)
        this.endSubTitle = root.findViewById(R.id.body_date)

        this.bodyDescription = root.findViewById(R.id.body_description)

        this.avatar = root.findViewById(R.id.body_avatar)

        // Default style attribute and default style resource are both 0, so values come only from
        // the XML attributes and the theme.
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.CardInfo,
            0,
            0
        )

        try {
            this.colorScheme = typedArray.getCurrentColorScheme(context, 1)
            // When the attribute is absent this defaults to true, even though the field starts out
            // false.
            this.hasTopCornerRadius = typedArray.getBoolean(0, true)

            this.setBackground()
            this.setDefaultState()

            initListeners()
        } finally {
            // Recycling in finally returns the TypedArray even if reading a value or setting up
            // the views throws.
            typedArray.recycle()
            this.invalidate()
        }
    }

    /**
     * The background is rebuilt first, and then a thick darker stroke is applied when selected or
     * a thin color10 stroke when not.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        setBackground()
        if(selected){
            setActiveState()
        }else{
            setDefaultState()
        }
    }

    private fun initListeners(){
        // The lambda reads headerIconEnd again at click time, because the property is a public
        // var.
        headerIconEnd?.setOnClickListener {
            lisetner?.onEndIconListener(headerIconEnd!!)
        }
        headerIconStart?.setOnClickListener {
            lisetner?.onStartIconListener(headerIconStart!!)
        }
    }

    private fun setBackground(): Context {
        val context = this.context
        val background = GradientDrawable().also {
            it.setColor(context.getColorFromAttribute(R.attr.colorWhite))
            // With hasTopCornerRadius false only the bottom corners are rounded; the bottom radius
            // does not depend on the flag.
            val topRadius = if(hasTopCornerRadius) context.getDimenValue(R.dimen.CARD_INFO_top_radius).toFloat() else 0f
            it.setConcreteCornerRadius(
                topLeft = topRadius, topRight = topRadius,
                bottomLeft = context.getDimenValue(R.dimen.CARD_INFO_bottom_radius).toFloat(),
                bottomRight = context.getDimenValue(R.dimen.CARD_INFO_bottom_radius).toFloat()
            )
        }
        this.background = background
        return context
    }

    fun setDefaultState() {
        this.setStroke(this.colorScheme.color10)
    }

    fun setActiveState() {
        this.setStroke(this.colorScheme.colorDarken, true)
    }

    fun setHeaderTitle(title: String){
        showHeaderTitle()
        this.headerTitle?.text = title
    }

    fun hideHeaderTitle(){
        this.headerTitle?.visibility = GONE
    }

    fun showHeaderTitle(){
        this.headerTitle?.visibility = VISIBLE
    }


    /**
     * If getDrawable returns null, the icon is still shown but keeps its previous image.
     */
    fun setHeaderStartIcon(@DrawableRes drawableId: Int) {
        showHeaderStartIcon()
        AppCompatResources.getDrawable(this.context, drawableId)?.also {
            this.headerIconStart?.setIconImage(it)
        }
    }

    /**
     * INVISIBLE keeps the icon's layout space, unlike the hide methods, which use GONE and let the
     * constraints close the gap.
     */
    fun makeHeaderStartIconInvisible(){
        this.headerIconStart?.visibility = INVISIBLE
    }
    fun makeHeaderEndIconInvisible(){
        this.headerIconEnd?.visibility = INVISIBLE
    }

    fun hideHeaderStartIcon(){
        this.headerIconStart?.visibility = GONE
    }
    fun showHeaderStartIcon(){
        this.headerIconStart?.visibility = VISIBLE
    }

    fun setHeaderEndIcon(@DrawableRes drawableId: Int) {
        showHeaderEndIcon()
        AppCompatResources.getDrawable(this.context, drawableId)?.also {
            this.headerIconEnd?.setIconImage(it)
        }
    }

    fun hideHeaderEndIcon(){
        this.headerIconEnd?.visibility = GONE
    }

    fun showHeaderEndIcon(){
        this.headerIconEnd?.visibility = VISIBLE
    }

    fun setBodyStartIcon(@DrawableRes drawableId: Int) {
        showBodyStartIcon()
        this.bodyStartIcon?.setImageResource(drawableId)
    }

    fun hideBodyStartIcon(){
        this.bodyStartIcon?.visibility = GONE
    }

    fun showBodyStartIcon(){
        this.bodyStartIcon?.visibility = VISIBLE
    }

    fun setStartSubtitle(name: String) {
        showStartSubTitle()
        this.startSubTitle?.text = name
    }

    fun hideStartSubTitle(){
        this.startSubTitle?.visibility = GONE
    }

    fun showStartSubTitle(){
        this.startSubTitle?.visibility = VISIBLE
    }

    /**
     * A " / " prefix is added to the text, so "Monday" is shown as " / Monday".
     */
    fun setEndSubTitle(name: String) {
        showEndSubTitle()
        this.endSubTitle?.text = String.format(" / %s", name)
    }

    fun hideEndSubTitle(){
        this.endSubTitle?.visibility = GONE
    }

    fun showEndSubTitle(){
        this.endSubTitle?.visibility = VISIBLE
    }

    fun setDescription(description: String) {
        showDescription()
        this.bodyDescription?.text = description
    }

    fun hideBodyDescription(){
        this.bodyDescription?.visibility = GONE
    }

    fun showDescription(){
        this.bodyDescription?.visibility = VISIBLE
    }

    /**
     * A null imageUri is passed through unchanged to the avatar view, along with the placeholder.
     */
    fun setAvatar(imageUri: String?, placeholder: Drawable) {
        showAvatar()
        this.avatar?.setAvatarImage(imageUri, placeholder)

    }

    fun hideAvatar(){

        this.avatar?.visibility = GONE
    }

    fun showAvatar(){
        this.avatar?.visibility = VISIBLE
    }


    /**
     * The flag only ever moves to false here; after the rebuild, the stroke that matches
     * isSelected is restored.
     */
    fun removeTopCornerRadius() {
        hasTopCornerRadius = false
        setBackground()
        if (isSelected) setActiveState() else setDefaultState()
    }

    /**
     * Maps isThick to the thick or thin stroke width resource and resolves it to a value. Inside
     * run, this is the Context, so this@CardInfo directs the call to the view-level setStroke
     * overload that takes a colour and a width.
     */
    private fun setStroke(color: Int, isThick: Boolean = false) {
        this.context.run {
            val strokeWidth = if (isThick) R.dimen.thick_stroke_width else R.dimen.thin_stroke_width
            this@CardInfo.setStroke(color, getDimenValue(strokeWidth))
        }
    }

    /**
     * Each callback receives the header icon view that was clicked.
     */
    interface Listener {
        fun onEndIconListener(view: View)
        fun onStartIconListener(view: View)
    }

    /**
     * Null by default, in which case icon clicks do nothing.
     */
    var lisetner: Listener? = null
}
