/*
 * Maps formula actions and carries the LaTeX text along with the shared fields: the DTO takes it
 * through its constructor, and the domain object takes it through an assignment after copyTo.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DrawingActionFormula
import com.zalrorex.liveboard.network.data.actions.DrawingActionFormulaDto

fun DrawingActionFormulaDto.toDrawingActionFormula(): DrawingActionFormula =
    DrawingActionFormula(deserialized = false).apply {
        copyTo(this)
        // this@toDrawingActionFormula is the source DTO, since a plain latex inside apply would
        // read the new action's own value.
        this.latex = this@toDrawingActionFormula.latex

    }

fun DrawingActionFormula.toDrawingActionFormulaDto(): DrawingActionFormulaDto =
    DrawingActionFormulaDto(latex).apply {
        copyTo(this)
    }
