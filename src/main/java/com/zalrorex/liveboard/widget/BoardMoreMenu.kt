package com.zalrorex.liveboard.widget

import com.zalrorex.liveboard.viewmodel.BoardViewModel

/**
 * The "more" overflow menu of a board.
 */
interface BoardMoreMenu {

    /** Listener interface */
    var listener: Listener?

    /**
     * Shows the menu
     */
    fun show()

    /**
     * Updates the state of the menu backing buttons.
     */
    fun updateButtonsState(boardState: BoardViewModel.BoardState)

    /**
     * Updates the state of the share button.
     */
    fun updateShareButtonState()

    /**
     * Enables the follower mode.
     */
    fun enableFollowerMode() {}

    /**
     * Enables drawing for all.
     */
    fun enableDrawingAll() {}

    /**
     * Listener for menu events
     */
    interface Listener {
        /**
         * All eleven callbacks are abstract, so every listener must handle each menu event, even
         * ones its menu never shows.
         */
        fun onScreenRecord()
        fun onExportPdf()
        fun onRenameBoard()
        fun onDuplicateClick()
        fun onShareClick()
        fun onReShareClick()
        fun onChooseBackground()
        fun onFollowerModeClick()
        fun onEnableDrawingClick()
        fun onChatClick()
        fun onFinishSessionClick()
    }
}
