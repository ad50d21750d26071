/*
 * Eraser stroke that reuses the freehand path recording and drawing of DrawingActionFree,
 * differing only by the "erase" type name used for JSON and getName.
 */
package com.zalrorex.liveboard.actions;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(DrawingActionErase.NAME)
public class DrawingActionErase extends DrawingActionFree {

    public static final String NAME = "erase";

    protected DrawingActionErase() {
        this(true);
    }

    public DrawingActionErase(boolean writeVersion) {
        super(writeVersion);
    }

    @Override
    public String getName() {
        return NAME;
    }

}
