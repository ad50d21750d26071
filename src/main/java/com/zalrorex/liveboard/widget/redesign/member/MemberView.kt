/*
 * Inflates a member row layout into this ConstraintLayout and exposes its avatar, name, email and
 * end-icon children so callers can fill them and toggle them. Each setter first makes its child
 * visible, then writes the content, and the show and hide methods switch visibility between
 * VISIBLE and GONE. Every child reference is nullable, and each method quietly does nothing when
 * its child was not found in the inflated layout.
 */
package com.zalrorex.liveboard.widget.redesign.member

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.widget.redesign.avatar.AvatarView
import com.zalrorex.liveboard.widget.redesign.button.IconButton

/**
 * Member Layout
 *  ⤵️   ⤵️          ⤵️            ⤵️
 *  ___________________________________________________________
 * ⤵️                                                           ⤵️
 * View                                                        View
 *  _____________________
 * ⤵️                     ⤵️
 * View (avatar)           View (full_name)
 *                         View (email)
 * ⤵️                                                          ⤵️
 * View                                                        View
 */
class MemberView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    /**
     * These four fields stay null when the layout lacks the matching id, which is why every method
     * below checks for null before using them.
     */
    var avatar: AvatarView?
    var fullName: TextView?
    var email: TextView?
    var endIcon: IconButton?

    init {
        // Inflating with this as the root attaches the layout's children to this view, so view is
        // this view itself and the lookups below search its new children.
        val view = LayoutInflater.from(context).inflate(R.layout.member_layout, this)
        avatar = view.findViewById(R.id.avatar)
        fullName = view.findViewById(R.id.full_name)
        email = view.findViewById(R.id.email)
        endIcon = view.findViewById(R.id.end_icon)

        val attributeSet = context.theme.obtainStyledAttributes(attrs, R.styleable.MemberView,0, 0)
        try {
            // The try/finally makes sure the typed array is recycled and a redraw is requested
            // even if setting the background throws.
            setBackgroundByAttr(this, R.attr.colorBG2, R.dimen.MEMBER_corner_radius)
        } finally {
            attributeSet.recycle()
            invalidate()
        }
    }

    /**
     * The click listener only wraps function; if endIcon is null, no listener is registered and
     * function never runs.
     */
    fun setEndIconListener(function: () -> Unit) {
        endIcon?.setOnClickListener {
            function()
        }
    }

    fun showAvatar() {
        avatar ?: return
        avatar!!.visibility = VISIBLE
    }

    /**
     * Avatar Logic
     * Shows the avatar and passes the image url and the placeholder to it.
     */
    fun setAvatarImage(imageUrl: String?, placeholder: Drawable) {
        // The avatar is made visible before the image is passed on, so it shows even when imageUrl
        // is null, and AvatarView decides how to handle that null.
        showAvatar()
        avatar?.setAvatarImage(imageUrl, placeholder)
    }

    fun setFullName(text: String) {
        // The name is shown before the null check, so a missing view turns the whole call into a
        // no-op.
        showFullName()
        fullName ?: return
        fullName!!.text = text
    }

    fun showFullName() {
        fullName ?: return
        fullName!!.visibility = VISIBLE
    }

    fun hideFullName() {
        fullName ?: return
        fullName!!.visibility = GONE
    }

    fun setEmail(text: String) {
        showEmail()
        email ?: return
        email!!.text = text
    }

    fun showEmail() {
        email ?: return
        email!!.visibility = VISIBLE
    }

    fun hideEmail() {
        email ?: return
        email!!.visibility = GONE
    }

    fun showEndIcon() {
        endIcon ?: return
        endIcon!!.visibility = VISIBLE
    }

    /**
     * GONE, unlike INVISIBLE, takes the icon out of the layout, so constraints anchored to it
     * collapse.
     */
    fun hideEndIcon() {
        endIcon ?: return
        endIcon!!.visibility = GONE
    }


}
