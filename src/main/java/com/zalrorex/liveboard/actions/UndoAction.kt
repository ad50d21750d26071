/*
 * Action whose name is the constant "undo"; its deserialized flag goes straight to the base
 * Action.
 */
package com.zalrorex.liveboard.actions

class UndoAction(deserialized: Boolean) : Action(deserialized) {
    override val name: String = NAME

    companion object {
        const val NAME: String = "undo"
    }
}
