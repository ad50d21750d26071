/*
 * Animates a view inside a FrameLayout toward a target size by rewriting its layout params and
 * shifting its position each frame; resetView restores the size and position captured at
 * construction.
 */
package com.zalrorex.liveboard.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

/**
 * This class is used to perform resize animation
 */
public class ResizeAnimation extends Animation {

    private int mStartWidth;
    private int mTargetWidth;
    private View mView;
    private float mStartX;
    private float mStartY;


    /**
     * The start width and position are read here, so construct the animation after the view is
     * laid out.
     */
    public ResizeAnimation(View view, int targetWidth) {
        mView = view;
        mTargetWidth = targetWidth;
        mStartWidth = view.getWidth();
        mStartX = view.getX();
        mStartY = view.getY();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: from 100 to 200 at time 0.5, delta is 50, size is 150, and x and y move back
        // 25, so the horizontal center stays put. Height is set to the width as well, so the view
        // stays square throughout.
        float widthDelta = (mTargetWidth - mStartWidth) * interpolatedTime;
        int newWidth = (int) (mStartWidth + widthDelta);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mView.getLayoutParams();
        layoutParams.width = newWidth;
        layoutParams.height = newWidth;
        mView.setX(mStartX - widthDelta / 2);
        mView.setY(mStartY - widthDelta / 2);
        mView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }

    public void resetView() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mView.getLayoutParams();
        mView.setX(mStartX);
        mView.setY(mStartY);
        layoutParams.width = layoutParams.height = mStartWidth;
        mView.requestLayout();
    }

}
