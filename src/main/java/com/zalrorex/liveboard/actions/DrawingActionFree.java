/*
 * Records a freehand stroke as a serializable path. Touch down starts the path, each move adds a
 * quadratic curve through midpoints, and touch up ends it and stores the duration. Drawing copies
 * the path into a transient Android Path, transform moves and scales it, and simplify rebuilds it
 * from a reduced list of path actions.
 */
package com.zalrorex.liveboard.actions;

import android.graphics.Canvas;
import android.graphics.Path;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zalrorex.liveboard.drawing.SerializablePath;
import com.zalrorex.liveboard.util.SimplifyUtils;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName(DrawingActionFree.NAME)
public class DrawingActionFree extends DrawingAction {

    public static final String NAME = "free";

    /**
     * Minimum movement on either axis before a move adds a curve segment.
     */
    private static final double TOUCH_TOLERANCE = 0.3;

    protected SerializablePath mPath = new SerializablePath();
    /**
     * Transient, so it is not serialized; draw reuses it instead of allocating a Path each frame.
     */
    private transient Path mAdjustedPath = new Path();

    //it's actually not an x and y of the start point of free drawing action (path) but x and y
    //of the last touch point, used as the quadTo control point during touch move events
    @JsonProperty("x")
    private float mX;
    @JsonProperty("y")
    private float mY;
    @JsonIgnore
    private long startDrawingTime;

    public DrawingActionFree(boolean writeVersion) {
        super(writeVersion);
    }

    protected DrawingActionFree() {
        this(true);
    }

    @Override
    public void onTouchDown(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        // Read in onTouchUp to compute mDuration.
        startDrawingTime = System.currentTimeMillis();
    }

    @Override
    public void onTouchMove(float x, float y) {
        float dx = x - mX;
        float dy = y - mY;

        float cx = (mX + x)/2f; //midpoint between previous and current touch
        float cy = (mY + y)/2f;

        // Example: previous point (10,10) and touch (12,10) give dx=2, which passes, so a curve
        // with control (10,10) ends at (11,10). Moves under 0.3 on both axes add nothing but still
        // update the control point below.
        if (Math.abs(dx) >= TOUCH_TOLERANCE || Math.abs(dy) >= TOUCH_TOLERANCE){
            mPath.quadTo(mX, mY, cx, cy);
        }

        mX = x;
        mY = y;
    }

    @Override
    public void onTouchUp(float x, float y) {
        // The one-unit offset gives a non-zero final segment, so a tap with no moves still draws a
        // mark.
        mPath.lineTo(x + 1, y + 1);
        mDuration = System.currentTimeMillis() - startDrawingTime;
    }

    @Override
    public void restore() {
        mPath.restore();
    }

    @Override
    public void draw(Canvas canvas, float ratio) {
        if (!mPath.isEmpty()) {
            mAdjustedPath.reset();
            mAdjustedPath.addPath(mPath);
            canvas.drawPath(mAdjustedPath, mPaint);
        }
    }

    @Override
    public void reset() {
        super.reset();
        mPath.reset();
    }

    @Override
    public void transform(float dx, float dy, float scale) {
        mPath.transform(dx, dy, scale);
    }

    public void simplify() {
        // The actions are copied first because reset empties the path; restore then rebuilds the
        // path geometry from the simplified actions.
        ArrayList<SerializablePath.PathAction> oldActions = new ArrayList<>(mPath.getActions());
        reset();
        List<SerializablePath.PathAction> newActions = SimplifyUtils.simplifyPathActions(oldActions);
        mPath.setActions(newActions);
        restore();
        mPath.simplifyPoints();
    }

    @Override
    public String getName() {
        return NAME;
    }

    public void setPath(SerializablePath path){
        mPath = path;
    }

    public int getPathActionCount(){
        return mPath.getActions().size();
    }

}
