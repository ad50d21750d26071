/*
 * CoordinatorLayout behavior that lifts its view above a Snackbar: the layout calls the change
 * callback whenever a SnackbarLayout it depends on moves, and the removal callback slides the view
 * back over ANIMATION_DURATION milliseconds.
 */
package com.zalrorex.liveboard.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * This is used in conjunction with {@link Snackbar}. It moves up or down the view when a {@link Snackbar} becomes visible or hidden respectively.
 */
public class CustomMoveUpBehavior extends CoordinatorLayout.Behavior<View> {

    private static final long ANIMATION_DURATION = 200;

    public CustomMoveUpBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Moves the view only when the snackbar's right edge reaches past the view's left edge.
        // The offset follows the slide-in: with height 150 and translationY 50 the view moves up
        // 100, and min with 0 stops it from moving down.
        if (dependency.getRight() > child.getLeft()) {
            float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
            child.setTranslationY(translationY);
        }
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        child.animate().setDuration(ANIMATION_DURATION).translationY(0).start();
    }

}
