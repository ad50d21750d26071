/*
 * Turns touch events into drag positions for a view, reporting on each move where the view should
 * sit so the grabbed point stays under the finger. Moving the view itself is left to the listener.
 */
package com.zalrorex.liveboard.widget;

import android.view.MotionEvent;
import android.view.View;

public class TouchMoveHandler implements View.OnTouchListener {

    private float deltaX;
    private float deltaY;
    private OnMoveListener moveListener;

    @Override
    public boolean onTouch(View v, final MotionEvent event) {
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                // Offset from the view's position to the finger, e.g. a view at x 100 touched at
                // raw x 130 gives deltaX 30.
                deltaX = x - v.getX();
                deltaY = y - v.getY();
                break;

            case MotionEvent.ACTION_UP:
                deltaX = 0;
                deltaY = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                // Continuing the example, a finger at raw x 200 yields newX 170. A listener must
                // be set before the first move event.
                float newX = x - deltaX;
                float newY = y - deltaY;

                moveListener.onMove(newX, newY);
                break;
            default:
                // Other actions are not consumed.
                return false;
        }
        return true;
    }

    public void setMoveListener(OnMoveListener onMoveListener) {
        this.moveListener = onMoveListener;
    }

    public interface OnMoveListener {
        void onMove(float x, float y);
    }
}
