/*
 * Base class for the app's message dialogs. Each subclass supplies a layout resource, and
 * onCreateView inflates it. When a dialog window exists, onCreateView also makes the window
 * background transparent, drops the title bar and paints the root view's own background.
 * onViewCreated then binds the shared views by id, runs the subclass hooks initUiData and
 * initListeners in that order, and tints the icon from the primary button's colors; onStart sets
 * the window width from a dimension resource.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setIconColor
import com.zalrorex.liveboard.util.setViewBackground
import com.zalrorex.liveboard.widget.redesign.button.TextButton

@StabilityInferred(parameters = 0)
abstract class MessageDialog : DialogFragment() {

    abstract fun initUiData()

    abstract fun initListeners()

    /**
     * Layout resource inflated in onCreateView; when a dialog window exists, its root is cast to
     * ConstraintLayout, so the root must be one.
     */
    abstract val layoutToInflate: Int

    /**
     * Each view reference stays null until findViews runs, and also when the layout has no view
     * with the matching id, so subclasses must reach these views through safe calls.
     */
    var icon: ImageView? = null
    var title: TextView? = null
    var descriptionMessage: TextView? = null
    var checkBoxMessage: TextView? = null
    var checkBox: ImageView? = null
    var tertiaryButton: TextButton? = null
    var primaryButton: TextButton? = null

    protected var item = Item.BOARD

    override fun onStart() {
        super.onStart()
        // Without a context the width dimension cannot be read, so the window keeps its default
        // size.
        val context = context ?: return
        dialog?.window?.run {
            setLayout(getDimenValue(context, R.dimen.DIALOG_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(layoutToInflate, container, false)
        dialog?.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Window features have to be requested before content is set on the dialog, and the
            // view inflated here has not been attached to the dialog yet.
            it.requestFeature(Window.FEATURE_NO_TITLE)

            rootView.setViewBackground(
                R.attr.colorBG2,
                R.attr.colorBG5,
                R.dimen.thin_stroke_width
            )

            (rootView as ConstraintLayout).setBackgroundByAttr(
                R.attr.colorBG2,
                R.dimen.DIALOG_corner_radius
            )
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Views must be bound before the subclass hooks fill or wire them, and the icon tint reads
        // the primary button's color scheme only after both hooks have run.
        findViews(view)
        initUiData()
        initListeners()
        setIconColor()
        super.onViewCreated(view, savedInstanceState)
    }

    fun findViews(view: View) {
        icon = view.findViewById(R.id.icon)
        title = view.findViewById(R.id.title)
        descriptionMessage = view.findViewById(R.id.description_message)
        checkBoxMessage = view.findViewById(R.id.checkbox_message)
        checkBox = view.findViewById(R.id.checkbox)
        tertiaryButton = view.findViewById(R.id.tertiary_button)
        primaryButton = view.findViewById(R.id.primary_button)
    }

    protected fun setIconColor() {
        // No tint is applied if the primary button, its color scheme, its primary color or the
        // icon is missing.
        primaryButton?.colorScheme?.colorPrimary?.let { it ->
            icon?.let { it1 -> it1.setIconColor(it) }
        }
    }

    /**
     * Kind of entity a dialog concerns; subclasses read it through the protected item field, which
     * starts as BOARD.
     */
    enum class Item {
        BOARD, RECORDING, GROUP, CLEAR_DATA
    }

    companion object {
        /**
         * Shared tag and argument keys; nothing in this class reads them itself.
         */
        const val TAG = "CustomDialogFragment"
        const val ARG_DIALOG_TYPE = "arg.dialog_type"
        const val ARG_ID = "arg.item_id"
    }
}
