/*
 * Redo action named by the constant "redo", passing the deserialized flag to the base.
 */
package com.zalrorex.liveboard.actions

class RedoAction(deserialized: Boolean) : Action(deserialized) {

    override val name = NAME

    companion object {
        const val NAME = "redo"
    }
}
