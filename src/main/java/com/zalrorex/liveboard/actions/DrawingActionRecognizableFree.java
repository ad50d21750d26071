/*
 * Freehand stroke built on DrawingActionFreeV3 that also tracks its bounding box while drawn.
 * createActionForRecognition returns a separate copy with its own paint, shifted so the box starts
 * at the origin, with the stroke width rescaled to the box size.
 */
package com.zalrorex.liveboard.actions;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class DrawingActionRecognizableFree extends DrawingActionFreeV3 {

    private float mStartX;
    private float mStartY;
    private float mEndX;
    private float mEndY;

    public DrawingActionRecognizableFree(boolean writeVersion) {
        super(writeVersion);
    }

    @Override
    public void onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        // The box starts as the single touch point, and move and up events only widen it.
        mStartX = mEndX = x;
        mStartY = mEndY = y;
    }

    @Override
    public void onTouchMove(float x, float y) {
        super.onTouchMove(x, y);
        updateHorizontalCoordinates(x);
        updateVerticalCoordinates(y);
    }

    @Override
    public void onTouchUp(float x, float y) {
        super.onTouchUp(x, y);
        updateHorizontalCoordinates(x);
        updateVerticalCoordinates(y);
    }

    public DrawingActionRecognizableFree createActionForRecognition(){
        DrawingActionRecognizableFree action = new DrawingActionRecognizableFree(false);
        action.setPaint(new Paint(getPaint()));
        action.setPoints(createAdjustPointsToStart());
        action.mStartX = 0;
        action.mStartY = 0;
        // The end is the box size plus one stroke width, matching the half-width shift given to
        // every point. Example: box x from 100 to 340 with stroke 10 moves points by -100+5, and
        // end X becomes 250.
        action.mEndX = mEndX - mStartX + action.getPaint().getStrokeWidth();
        action.mEndY = mEndY - mStartY + action.getPaint().getStrokeWidth();
        action.restore();

        // Stroke width is an eighth of the smaller side: with end 250 by 100, min(10.42, 4.17)*3 =
        // 12.5, truncated to 12.
        int strokeWidth = (int) (Math.min(action.getEndX() / 24f, action.mEndY / 24f) * 3f);
        action.getPaint().setStrokeWidth(strokeWidth);

        return action;
    }

    private void updateHorizontalCoordinates(float x){
        if (x < mStartX){
            mStartX = x;
        }
        if (x > mEndX){
            mEndX = x;
        }
    }

    private void updateVerticalCoordinates(float y){
        if (y < mStartY){
            mStartY = y;
        }
        if (y > mEndY){
            mEndY = y;
        }
    }

    public float getStartX() {
        return mStartX;
    }

    public float getStartY() {
        return mStartY;
    }

    public float getEndX() {
        return mEndX;
    }

    public float getEndY() {
        return mEndY;
    }

    private List<Float> createAdjustPointsToStart(){
        List<Float> newPoints = new ArrayList<>();
        float strokeWidth = getPaint().getStrokeWidth();
        List<Float> points = getPoints();
        // Points are flattened x,y pairs, so the loop steps by two and shifts both coordinates by
        // half the stroke width.
        for (int i = 0; i < points.size(); i += 2){
            float x = points.get(i) - mStartX;
            float y = points.get(i + 1) - mStartY + (strokeWidth / 2f);
            newPoints.add(x + (strokeWidth / 2f));
            newPoints.add(y);
        }
        return newPoints;
    }

}
