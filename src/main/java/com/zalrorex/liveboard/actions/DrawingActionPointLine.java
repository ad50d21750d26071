/*
 * A temporary freehand drawing action, serialized under the type name "pointLine", whose paint
 * opacity can be changed after creation.
 */
package com.zalrorex.liveboard.actions;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(DrawingActionPointLine.NAME)
public class DrawingActionPointLine extends DrawingActionFree implements Temporary{

    public static final String NAME = "pointLine";

    protected DrawingActionPointLine(){
        this(true);
    }

    public DrawingActionPointLine(boolean realData) {
        super(realData);
    }

    /**
     * Changes the opacity of the inherited paint in place, so later renders of this action use the
     * new alpha.
     */
    public void setPaintAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public String getName() {
        return DrawingActionPointLine.NAME;
    }
}
