/*
 * Math tool holding a formula action; copy reuses that action and flag.
 */
package com.zalrorex.liveboard.actions

class FormulaTool(
    action: DrawingActionFormula? = null,
    isCopy: Boolean
) : MathTool<DrawingActionFormula>(action, isCopy) {

    override fun copy() = FormulaTool(action, isCopy)
}
