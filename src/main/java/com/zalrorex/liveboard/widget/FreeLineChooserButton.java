/*
 * Image button that exposes three custom drawable states (shape marker, marker, highlighter), so a
 * state-list drawable can show which free-line tool is chosen. The flags start from XML
 * attributes. Each setter that turns one flag on clears the other two before refreshing the
 * drawable state.
 */
package com.zalrorex.liveboard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrorex.liveboard.R;

public class FreeLineChooserButton extends AppCompatImageView {
    private boolean mShapeMarkerSelected;

    private boolean mMarkerSelected;

    private boolean mHighlighterSelected;

    /**
     * Single-entry state sets that are merged into the drawable state when the matching flag is
     * on.
     */
    private static final int[] STATE_SHAPE_MARKER = {R.attr.state_shape_marker};

    private static final int[] STATE_MARKER = {R.attr.state_marker};

    private static final int[] STATE_HIGHLIGHTER = {R.attr.state_highlighter};

    public FreeLineChooserButton(Context context) {
        this(context, null);
    }

    public FreeLineChooserButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FreeLineChooserButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttrs(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves three extra slots so all three custom states fit when merged;
        // mergeDrawableStates writes into this array in place.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        if (mShapeMarkerSelected) {
            mergeDrawableStates(drawableState, STATE_SHAPE_MARKER);
        }

        if (mMarkerSelected) {
            mergeDrawableStates(drawableState, STATE_MARKER);
        }

        if (mHighlighterSelected) {
            mergeDrawableStates(drawableState, STATE_HIGHLIGHTER);
        }

        return drawableState;
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FreeLineChooserButton, 0, 0);
        try {
            // Indexes are positions in the FreeLineChooserButton styleable array; reading here
            // bypasses the setters, so XML can turn on more than one flag.
            this.mMarkerSelected = typedArray.getBoolean(1, false);
            this.mShapeMarkerSelected = typedArray.getBoolean(2, false);
            this.mHighlighterSelected = typedArray.getBoolean(0, false);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            typedArray.recycle();
        }
    }

    public void setShapeMarkerSelected(boolean shapeMarkerSelected) {
        mShapeMarkerSelected = shapeMarkerSelected;
        if (mShapeMarkerSelected) {
            // These clearing calls pass false, so they neither recurse further nor refresh; only
            // the true branch refreshes, once, after all flags are set.
            setMarkerSelected(false);
            setHighlighterSelected(false);
            refreshDrawableState();
        }
    }

    public void setMarkerSelected(boolean markerSelected) {
        mMarkerSelected = markerSelected;
        if (mMarkerSelected) {
            setShapeMarkerSelected(false);
            setHighlighterSelected(false);
            refreshDrawableState();
        }
    }

    public void setHighlighterSelected(boolean highlighterSelected) {
        mHighlighterSelected = highlighterSelected;
        if (mHighlighterSelected) {
            setShapeMarkerSelected(false);
            setMarkerSelected(false);
            refreshDrawableState();
        }
    }
}
