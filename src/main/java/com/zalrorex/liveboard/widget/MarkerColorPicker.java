/*
 * Lists the marker colours from a resource array in a horizontal RecyclerView. It passes the
 * adapter's colour-choice and show-picker callbacks on to listeners set from outside. The list is
 * built in onFinishInflate, so the layout must hold a RecyclerView with id recycler_view.
 * updateColor depends on the adapter made there, so it only works after inflation is done.
 */
package com.zalrorex.liveboard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.colors.ColorAdapter;

public class MarkerColorPicker extends FrameLayout {
    private ColorAdapter mColorAdapter;
    private OnMarkerColorSelectListener mMarkerColorSelectListener;
    private OnShowColorPickerListener mShowColorPickerListener;
    public MarkerColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation is finished, which is why this setup is done here and
        // not in the constructor.
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        int colors[] = getResources().getIntArray(R.array.markerColorList);
        // The fields are read when each callback fires, so listeners set or replaced after
        // inflation still get the events, and a null listener drops them.
        ColorAdapter.OnColorSelectListener listener = new ColorAdapter.OnColorSelectListener() {
            @Override
            public void onColorSelect(int color) {
                if (mMarkerColorSelectListener != null){
                    mMarkerColorSelectListener.onMarkerColorSelect(color);
                }
            }

            @Override
            public void showColorPicker() {
                if (mShowColorPickerListener != null) {
                    mShowColorPickerListener.showColorPicker();
                }
            }
        };
        mColorAdapter = new ColorAdapter(getContext(), colors, true, listener, com.zalrorex.liveboard.colors.Type.FILL);
        recyclerView.setAdapter(mColorAdapter);
    }

    /**
     * May be called at any time; passing null stops colour events from being passed on.
     */
    public void setMarkerColorSelectListener(OnMarkerColorSelectListener markerColorSelectListener) {
        mMarkerColorSelectListener = markerColorSelectListener;
    }

    /**
     * May be called at any time; passing null stops show-picker requests from being passed on.
     */
    public void setShowColorPickerListener(OnShowColorPickerListener showColorPickerListener) {
        mShowColorPickerListener = showColorPickerListener;
    }

    /**
     * mColorAdapter is null until onFinishInflate has run, so calling this earlier throws a
     * NullPointerException.
     */
    public void updateColor(int color) {
        mColorAdapter.updateSelectedColor(color);
    }

    //Interfaces
    public interface OnMarkerColorSelectListener {
        /**
         * Gets the colour int the adapter reported as chosen.
         */
        void onMarkerColorSelect(int color);
    }

    public interface OnShowColorPickerListener {
        /**
         * Called when the adapter asks for the full colour picker.
         */
        void showColorPicker();
    }
}
