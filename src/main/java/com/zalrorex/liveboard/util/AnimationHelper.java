/*
 * Static helpers that start view animations and return at once: a ValueAnimator that morphs a
 * drawer-arrow icon, and fade and open animations loaded from resources. The fade and open helpers
 * change each view's visibility from a listener callback. Visibility therefore changes later, not
 * when the helper returns.
 */
package com.zalrorex.liveboard.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

import com.zalrorex.liveboard.R;

public class AnimationHelper {

    public static void animateDrawerIcon(final DrawerArrowDrawable drawable, boolean isDrawerOpen) {
        // Runs progress from 0 to 1 when isDrawerOpen is true and from 1 to 0 otherwise, and each
        // frame's value is pushed to the drawable below.
        ValueAnimator animator = ValueAnimator.ofFloat(isDrawerOpen ? 0.0f : 1.0f, isDrawerOpen ? 1.0f : 0.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float offset = (Float) valueAnimator.getAnimatedValue();
                drawable.setProgress(offset);
            }
        });
        animator.start();
    }

    public static void animateLabelsFadeOut(Context context, final View... labels) {
        for (final View label : labels) {
            // Views that are not VISIBLE are left untouched and get no animation.
            if (label.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                animation.setAnimationListener(new AnimationListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // INVISIBLE rather than GONE keeps the label's space in the layout after
                        // the fade.
                        label.setVisibility(View.INVISIBLE);
                    }
                });
                label.startAnimation(animation);
            }
        }

    }

    public static void animateLabelsFadeIn(Context context, final View... labels) {
        for (final View label : labels) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            animation.setAnimationListener(new AnimationListenerAdapter() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Unlike the fade-out, every label is animated, and it becomes visible when
                    // the animation starts so the fade-in can be seen.
                    label.setVisibility(View.VISIBLE);
                }
            });
            label.startAnimation(animation);
        }

    }

    public static void animateButtonsFadeIn(Context context, final View... buttons) {
        for (final View button : buttons) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.dashboard_fab_open);
            animation.setAnimationListener(new AnimationListenerAdapter() {

                @Override
                public void onAnimationStart(Animation animation) {
                    button.setVisibility(View.VISIBLE);
                    // Alpha is reset too, so a button whose alpha was set to 0 still shows during
                    // and after the open animation.
                    button.setAlpha(1.0f);
                }

            });
            button.startAnimation(animation);
        }
    }

    /**
     * Empty versions of all three callbacks, so the anonymous listeners above override only the
     * one they need.
     */
    public static class AnimationListenerAdapter implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
