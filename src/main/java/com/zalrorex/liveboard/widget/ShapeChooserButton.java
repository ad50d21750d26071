/*
 * Shows a shape-picker image whose drawable state carries four custom flags (line, oval, circle
 * and rectangle), so a state-list drawable can pick the image for the current shape. The flags
 * start from XML attributes read in the inflating constructors. Each setter clears the other three
 * when it selects its own shape, and onCreateDrawableState turns the true flags into drawable
 * states whenever refreshDrawableState runs.
 */
package com.zalrorex.liveboard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrorex.liveboard.R;

public class ShapeChooserButton extends AppCompatImageView {

    // Custom states
    private final static int[] STATE_LINE = new int[]{R.attr.state_line};
    private final static int[] STATE_OVAL = new int[]{R.attr.state_oval};
    private final static int[] STATE_CIRCLE = new int[]{R.attr.state_circle};
    private final static int[] STATE_RECTANGLE = new int[]{R.attr.state_rectangle};

    // Toggle state values
    private boolean mLineSelected;
    private boolean mOvalSelected;
    private boolean mCircleSelected;
    private boolean mRectangleSelected;

    /**
     * Built from code, this constructor reads no attributes, so every flag starts false.
     */
    public ShapeChooserButton(Context context) {
        super(context);
    }

    public ShapeChooserButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public ShapeChooserButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves four extra slots beyond the caller's request, one per custom state, so
        // mergeDrawableStates has room even when all four flags are true.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 4);
        if (mLineSelected)
            mergeDrawableStates(drawableState, STATE_LINE);
        if (mOvalSelected)
            mergeDrawableStates(drawableState, STATE_OVAL);
        if (mCircleSelected)
            mergeDrawableStates(drawableState, STATE_CIRCLE);
        if (mRectangleSelected)
            mergeDrawableStates(drawableState, STATE_RECTANGLE);

        return drawableState;
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // Each state is read by its styleable name, so it doesn't depend on the order aapt gives them.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ShapeChooserLineButton, 0, 0);
        // The finally block returns the TypedArray to its pool even if a read throws.
        try {
            mOvalSelected = typedArray.getBoolean(R.styleable.ShapeChooserLineButton_state_oval, false);
            mLineSelected = typedArray.getBoolean(R.styleable.ShapeChooserLineButton_state_line, false);
            mCircleSelected = typedArray.getBoolean(R.styleable.ShapeChooserLineButton_state_circle, false);
            mRectangleSelected = typedArray.getBoolean(R.styleable.ShapeChooserLineButton_state_rectangle, false);
        } finally {
            typedArray.recycle();
        }

    }

    /**
     * Selecting a shape clears the other three. Those calls pass false, which only resets their
     * field, so they never call back here. Passing false just clears this flag.
     */
    public void setLineSelected(boolean selected) {
        mLineSelected = selected;
        if (selected) {
            setCircleSelected(false);
            setOvalSelected(false);
            setRectangleSelected(false);
            refreshDrawableState();
        }
    }

    /**
     * Same pattern as setLineSelected, with oval as the kept shape.
     */
    public void setOvalSelected(boolean selected) {
        mOvalSelected = selected;
        if (selected){
            setLineSelected(false);
            setCircleSelected(false);
            setRectangleSelected(false);
            refreshDrawableState();
        }

    }

    /**
     * Same pattern as setLineSelected, with circle as the kept shape.
     */
    public void setCircleSelected(boolean selected) {
        mCircleSelected = selected;
        if (selected) {
            setLineSelected(false);
            setOvalSelected(false);
            setRectangleSelected(false);
            refreshDrawableState();
        }
    }

    /**
     * Same pattern as setLineSelected, with rectangle as the kept shape.
     */
    public void setRectangleSelected(boolean selected) {
        mRectangleSelected = selected;
        if (selected) {
            setLineSelected(false);
            setOvalSelected(false);
            setCircleSelected(false);
            refreshDrawableState();
        }

    }

    /**
     * Returns the flag as last set, which is the value onCreateDrawableState reads.
     */
    public boolean isLineSelected() {
        return mLineSelected;
    }

    public boolean isOvalSelected() {
        return mOvalSelected;
    }

    public boolean isCircleSelected() {
        return mCircleSelected;
    }

    public boolean isRectangleSelected() {
        return mRectangleSelected;
    }
}
