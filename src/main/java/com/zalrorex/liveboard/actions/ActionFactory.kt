/*
 * Builds a new action from its class, always passing deserialized as false, so each result gets a
 * fresh random id from the Action constructor. DrawingAction.copy uses it to create an instance of
 * the same runtime class.
 */
package com.zalrorex.liveboard.actions

/**
 * A static factory for creating new actions.
 */
object ActionFactory {

    /**
     * The when compares Class objects by equality, so subclasses do not fall back to a parent
     * branch. For example, ClearActionV2::class.java yields a ClearActionV2, not a ClearAction.
     * Any Action class not listed here throws IllegalArgumentException, including a newly added
     * action type, until it gets its own branch.
     */
    fun newAction(actionClass: Class<out Action> ): Action = when (actionClass) {
        DrawingActionFreeV2::class.java -> DrawingActionFreeV2(false)
        DrawingActionFreeV3::class.java -> DrawingActionFreeV3(false)
        DrawingActionPointDot::class.java -> DrawingActionPointDot(false)
        DrawingActionEraseV2::class.java -> DrawingActionEraseV2(false)
        DrawingActionEraseV3::class.java -> DrawingActionEraseV3(false)
        DrawingActionLine::class.java -> DrawingActionLine(false)
        DrawingActionOval::class.java -> DrawingActionOval(false)
        DrawingActionCircle::class.java -> DrawingActionCircle(false)
        DrawingActionRectangle::class.java -> DrawingActionRectangle(false)
        DrawingActionTriangle::class.java -> DrawingActionTriangle(false)
        DrawingActionText::class.java -> DrawingActionText(false)
        DrawingActionFormula::class.java -> DrawingActionFormula(false)
        DrawingActionGraph::class.java -> DrawingActionGraph(false)
        DrawingActionLockedImage::class.java -> DrawingActionLockedImage(false)
        DrawingActionUrlImage::class.java -> DrawingActionUrlImage(false)
        ChangeBackgroundAction::class.java -> ChangeBackgroundAction(false)
        UndoAction::class.java -> UndoAction(false)
        RedoAction::class.java -> RedoAction(false)
        ClearAction::class.java -> ClearAction(false)
        ClearActionV2::class.java -> ClearActionV2(false)
        ActivePageAction::class.java -> ActivePageAction(false)
        DeleteAction::class.java -> DeleteAction(false)
        UnsupportedDrawingAction::class.java -> UnsupportedDrawingAction(false)
        DrawingActionPathShape::class.java -> DrawingActionPathShape(false)
        DrawingActionArrow::class.java -> DrawingActionArrow(false)
        else -> throw IllegalArgumentException("Unknown action")
    }
}
