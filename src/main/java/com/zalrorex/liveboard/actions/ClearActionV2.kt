package com.zalrorex.liveboard.actions

/**
 * A clear action recorded under its own name.
 */
class ClearActionV2(deserialized: Boolean) : ClearAction(deserialized) {

    /**
     * Overrides the inherited name so the two clear versions can be told apart.
     */
    override val name: String = NAME

    companion object {
        const val NAME = "clear_v2"
    }
}
