package com.zalrorex.liveboard.actions

/**
 * An action recording the current page change.
 */
class ActivePageAction(deserialized: Boolean) : Action(deserialized) {
    override val name: String
        get() = NAME

    companion object {
        /**
         * The name this action type reports through getName().
         */
        const val NAME = "activePage"
    }
}
