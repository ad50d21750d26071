/*
 * Builds a toolbar of copy, edit and delete buttons by inflating toolbar_formula into this
 * ConstraintLayout, then lets the host attach one click callback per button and show or hide the
 * copy button. Each setter replaces that button's earlier listener, and a null callback leaves a
 * listener that does nothing on click.
 */
package com.zalrorex.liveboard.widget.redesign.toolbar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.widget.redesign.button.IconButton

class FormulaToolBar(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    val settings: Settings = SettingsPreferencesFactory.settings

    private val inflater = LayoutInflater.from(context)

    /**
     * Nullable because findViewById gives null when the layout lacks the id; the setters and the
     * visibility toggle then do nothing.
     */
    private var copy: IconButton? = null
    private var edit: IconButton? = null
    private var delete: IconButton? = null

    init {
        // Because a root is passed, inflate attaches the layout to this toolbar and returns the
        // toolbar itself, so the elevation below lands on this view.
        val view = inflater.inflate(R.layout.toolbar_formula, this)
        clipChildren = false
        view.elevation = 3f
        copy = view.findViewById(R.id.copy)
        edit = view.findViewById(R.id.edit)
        delete = view.findViewById(R.id.delete)
    }

    fun onCopyClick(onClicked: (() -> Unit)?) {
        copy?.setOnClickListener { onClicked?.invoke() }
    }

    fun onEditClicked(onClicked: (() -> Unit)?) {
        edit?.setOnClickListener { onClicked?.invoke() }
    }

    fun onDeleteClick(onClicked: (() -> Unit)?) {
        delete?.setOnClickListener { onClicked?.invoke() }
    }

    fun updateCopyButtonVisibility(isVisible: Boolean) {
        // Returns quietly when no copy button was found, so the !! below only runs on a found
        // view.
        copy ?: return
        copy!!.visibility =  if (isVisible) View.VISIBLE else View.GONE
    }

}
