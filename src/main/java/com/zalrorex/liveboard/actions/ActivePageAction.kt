package com.zalrorex.liveboard.actions

/**
 * An action recording the current page change.
 */
class ActivePageAction(deserialized: Boolean) : Action(deserialized) {
    override fun getName(): String {

        return NAME
    }

    companion object {
        /**
         * The name this action type reports through getName().
         */
        const val NAME = "activePage"
    }
}
