/*
 * Lets the end drawer take touch gestures only when they start inside its own area. That area is a
 * strip as wide as the drawer at the right edge, below the action bar. Sizes are measured once
 * after inflation. mIntersected carries the result of each ACTION_DOWN over to the later moves of
 * the same gesture.
 */
package com.zalrorex.liveboard.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalrorex.liveboard.R;

public class CustomDrawerLayout extends DrawerLayout {

    private int mActionBarHeight;
    private int mDrawerViewWidth;
    private boolean mIntersected;

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The action bar is 64 dp on tablets and 48 dp otherwise, turned into pixels, e.g. 48 dp
        // at density 2 gives 96 px.
        mActionBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                getContext().getResources().getBoolean(R.bool.isTablet) ? 64 : 48,
                getContext().getResources().getDisplayMetrics());
        mDrawerViewWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.drawer_view_width);
    }

    /**
     * While the end drawer is open, intercepts only gestures that start inside the drawer area
     * below the action bar.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The parent is always called first, so DrawerLayout's own handling still runs for every
        // event even when its answer is ignored.
        boolean parent = super.onInterceptTouchEvent(ev);
        if (isDrawerOpen(GravityCompat.END)) {
            // With width 1080, drawer width 300 and bar height 96, the area runs from (780, 96) to
            // (1080, height).
            RectF rect = new RectF(getWidth() - mDrawerViewWidth, mActionBarHeight, getWidth(), getHeight());
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(rect.contains(ev.getX(), ev.getY())) {
                        mIntersected = true;
                    } else {
                        mIntersected = false;
                        // A touch that starts outside the area is never intercepted, so the views
                        // under it receive the whole gesture.
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves follow what the down event decided: the parent decides only if the
                    // gesture began inside the area.
                    if (mIntersected) break;
                    return false;
                case MotionEvent.ACTION_UP:
                    // The flag is reset for the next gesture, and the up event always goes to the
                    // children.
                    mIntersected = false;
                    return false;
            }
        }
        // Reached when the drawer is closed, for a down or move the parent decides, and for any
        // other action.
        return parent;
    }
}
