/*
 * Menu contract for a group item: set the click and dismiss listeners, adjust rename and delete
 * visibility, then call show.
 */
package com.zalrorex.liveboard.pages

interface GroupMoreMenu {

    fun interface Listener {
        fun onMenuItemClick(id: Int)
    }

    fun interface DismissListener {
        fun onDismiss()
    }

    var listener: Listener?

    var dismissListener: DismissListener?

    fun show()

    fun setRenameVisible(visible: Boolean)

    fun setDeleteVisible(visible: Boolean)

}
