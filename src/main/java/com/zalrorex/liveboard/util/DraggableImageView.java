/*
 * Shows a bitmap that the user can pan with one finger and pinch-zoom with two, and returns the
 * part of the image visible inside the view as a new bitmap. Touch handling updates mImageMatrix
 * for drawing while also tracking the image's left and top offset in view pixels (mImageX,
 * mImageY), its right and bottom overhang past the view edge (mImageEndX, mImageEndY) and the
 * cumulative scale. Drags are committed to those offsets when a finger lifts or a second finger
 * lands, and zooms when the scale gesture ends. getImageBitmap and getImageX/Y read them to crop
 * the drawing cache. The drawable must be a BitmapDrawable, since every size lookup casts to it.
 */
package com.zalrorex.liveboard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Draggable image view.
 */
public class DraggableImageView extends ImageView {
    /**
     * Max zoom coefficient.
     */
    private static final float MAX_ZOOM_COEFFICIENT = 1.5f;
    /**
     * Min zoom coefficient.
     */
    private static final float MIN_ZOOM_COEFFICIENT = 0.1f;

    /**
     * Touch type.
     */
    private enum TouchType {
        /**
         * DRAG while one finger pans and ZOOM while a scale gesture runs; mTouchType is null when
         * neither is active.
         */
        DRAG, ZOOM
    }

    /**
     * Touch type.
     */
    private TouchType mTouchType;
    /**
     * Scale gesture detector.
     */
    private ScaleGestureDetector mGestureDetector;
    /**
     * Image matrix.
     */
    private Matrix mImageMatrix = new Matrix();
    /**
     * Saved image matrix.
     */
    private Matrix mSavedImageMatrix = new Matrix();

    /**
     * Start point.
     */
    private PointF mStartPoint = new PointF();
    /**
     * Scale factor.
     */
    private float mScaleFactor = 1f;

    /**
     * Image x.
     */
    private float mImageX;
    /**
     * Image y.
     */
    private float mImageY;
    /**
     * Translate x.
     */
    private float mTranslateX;
    /**
     * Translate y.
     */
    private float mTranslateY;

    /**
     * Image end x.
     */
    private float mImageEndX;
    /**
     * Image end y.
     */
    private float mImageEndY;

    /**
     * Constructor.
     * @param context Context.
     */
    public DraggableImageView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor.
     * @param context Context.
     * @param attrs Attributes.
     */
    public DraggableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor.
     * @param context Context.
     * @param attrs Attributes.
     * @param defStyleAttr Default style attribute.
     */
    public DraggableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Initializes view.
     */
    public void init() {
        // The drawing cache must be on, because getImageBitmap crops the cache bitmap rather than
        // the source bitmap.
        setDrawingCacheEnabled(true);
        mGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mImageMatrix = new Matrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        // Resets scale and offsets for the new bitmap and centers it on any axis where it is
        // smaller than the view. For example, a 600-pixel-wide bitmap in a 1000-pixel view gets
        // mImageX 200 and mImageEndX -200, the gap on the right.
        mImageMatrix.reset();
        mScaleFactor = 1f;
        mImageX = 0;
        mImageY = 0;
        mImageEndX = 0;
        mImageEndY = 0;

        if (getBitmapWidth() < getWidth()) {
            mImageX = (getWidth() - getScaledImageWidth()) / 2;
            mImageEndX = -mImageX;
        }

        if (getBitmapHeight() < getHeight()) {
            mImageY = (getHeight() - getScaledImageHeight()) / 2;
            mImageEndY = -mImageY;
        }

        mImageMatrix.postTranslate(mImageX, mImageY);
        setImageMatrix(mImageMatrix);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // The scale detector sees each event first, so onScaleBegin can switch to ZOOM before the
        // ACTION_MOVE case below decides whether to pan.
        mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchType = TouchType.DRAG;
                // Saves the matrix and touch point so each move recomputes the pan from this start
                // rather than adding up per-event deltas.
                mSavedImageMatrix.set(mImageMatrix);
                mStartPoint.set(event.getX(), event.getY());
                mTranslateX = 0;
                mTranslateY = 0;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                mTouchType = TouchType.ZOOM;
                // A second finger ends the drag: the pan done so far is folded into the stored
                // offsets and cleared, so it is not counted again on release.
                mImageX += mTranslateX;
                calculateImageEndX();
                mImageY += mTranslateY;
                calculateImageEndY();
                mTranslateX = 0;
                mTranslateY = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mTouchType == TouchType.DRAG) {
                    // Restores the saved matrix and applies the total offset from the start point;
                    // a finger moved from (100,100) to (130,90) translates by (30,-10).
                    mImageMatrix.set(mSavedImageMatrix);
                    mTranslateX = event.getX() - mStartPoint.x;
                    mTranslateY = event.getY() - mStartPoint.y;
                    mImageMatrix.postTranslate(mTranslateX, mTranslateY);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Only a finished drag commits its translation here; after a zoom, onScaleEnd has
                // already updated the offsets.
                if (mTouchType == TouchType.DRAG) {
                    mImageX += mTranslateX;
                    calculateImageEndX();
                    mImageY += mTranslateY;
                    calculateImageEndY();
                }
                mTouchType = null;
                break;
        }

        setImageMatrix(mImageMatrix);

        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true;
    }

    public Bitmap getImageBitmap() {
        int startX;
        int startY;
        int imageWidth;
        int imageHeight;

        // Crops the drawing cache to the visible part of the image on each axis. When the image is
        // narrower than the view, the crop starts at its left edge and is trimmed by whatever
        // hangs off either side; otherwise it spans the view minus any gap on the left or right.
        // For example, view 1000, scaled width 600 and mImageX -100 give startX 0 and width 500.
        if (getScaledImageWidth() < getWidth()) {
            startX = (int) mImageX;
            imageWidth = (int) getScaledImageWidth();

            if (mImageX < 0) {
                imageWidth += mImageX;
                startX = 0;
            } else if (mImageEndX > 0) {
                imageWidth -= mImageEndX;
            }
        } else {
            startX = 0;
            imageWidth = getWidth();

            if (mImageX > 0) {
                startX = (int) mImageX;
                imageWidth = getWidth() - startX;
            } else if (mImageEndX < 0) {
                imageWidth += mImageEndX;
            }
        }

        if (getScaledImageHeight() < getHeight()) {
            startY = (int) mImageY;
            imageHeight = (int) getScaledImageHeight();

            if (mImageY < 0) {
                imageHeight += mImageY;
                startY = 0;
            } else if (mImageEndY > 0) {
                imageHeight -= mImageEndY;
            }
        } else {
            startY = 0;
            imageHeight = getHeight();

            if (mImageY > 0) {
                startY = (int) mImageY;
                imageHeight = getHeight() - startY;
            } else if (mImageEndY < 0) {
                imageHeight += mImageEndY;
            }
        }

        // Copies the source bitmap's alpha flag onto the crop so it reports transparency as the
        // original does.
        boolean hasAlpha = ((BitmapDrawable) getDrawable()).getBitmap().hasAlpha();
        Bitmap result = Bitmap.createBitmap(getDrawingCache(), startX, startY, imageWidth, imageHeight);
        result.setHasAlpha(hasAlpha);

        return result;
    }

    /**
     * Calculates image end x.
     */
    private void calculateImageEndX() {
        // Positive when the image's right edge lies past the view's right edge and negative for a
        // gap: scaled width 1200, view 1000 and mImageX -100 give 100.
        mImageEndX = getScaledImageWidth() - getWidth() + mImageX;
    }

    /**
     * Calculates image end y.
     */
    private void calculateImageEndY() {
        mImageEndY = getScaledImageHeight() - getHeight() + mImageY;
    }

    /**
     * Gets scaled image width.
     * @return Scaled image width.
     */
    public float getScaledImageWidth() {
        return mScaleFactor * getBitmapWidth();
    }

    /**
     * Gets scaled image height.
     * @return Scaled image height.
     */
    public float getScaledImageHeight() {
        return mScaleFactor * getBitmapHeight();
    }

    /**
     * Gets bitmap width.
     * @return Bitmap width.
     */
    private float getBitmapWidth() {
        return ((BitmapDrawable) getDrawable()).getBitmap().getWidth();
    }

    /**
     * Gets bitmap height.
     * @return Bitmap height.
     */
    private float getBitmapHeight() {
        return ((BitmapDrawable) getDrawable()).getBitmap().getHeight();
    }

    /**
     * Gets image x.
     * @return Image x.
     */
    public float getImageX() {
        // Clamps to 0 when the image starts left of the view, matching the crop start used by
        // getImageBitmap.
        return mImageX < 0 ? 0 : mImageX;
    }

    /**
     * Gets image y.
     * @return Image y.
     */
    public float getImageY() {
        return mImageY < 0 ? 0 : mImageY;
    }

    /**
     * Scale listener.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Width.
         */
        private float width;
        /**
         * Height.
         */
        private float height;


        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // width and height start at the view size and grow with each scale step, tracking how
            // a view-sized box around the center pivot is stretched.
            mTouchType = TouchType.ZOOM;
            width = getWidth();
            height = getHeight();

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mTouchType == TouchType.ZOOM) {
                // Each step's factor is clamped to 0.1 through 1.5 and applied around the view
                // center; the offsets are scaled here and shifted for the pivot once the gesture
                // ends.
                float scaleFactor = Math.max(MIN_ZOOM_COEFFICIENT, Math.min(detector.getScaleFactor(), MAX_ZOOM_COEFFICIENT));
                mImageMatrix.postScale(scaleFactor, scaleFactor, getWidth() / 2, getHeight() / 2);
                mScaleFactor *= scaleFactor;

                width *= scaleFactor;
                height *= scaleFactor;

                mImageX = mImageX * scaleFactor;
                mImageY = mImageY * scaleFactor;
            }

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            mTouchType = null;

            // Completes the center-pivot correction: scaling by s about center c moves x to x*s -
            // c*(s-1), which is the scaled offset minus half the growth of the view-sized box. For
            // example, view 1000, mImageX 200 and total scale 2 give 400 - 500 = -100.
            mImageX = mImageX - (width - getWidth()) / 2f;
            calculateImageEndX();

            mImageY = mImageY - (height - getHeight()) / 2f;
            calculateImageEndY();
        }
    }
}
