/*
 * Overlay widget that lets the user choose a background color and a background pattern (none, grid
 * or lines) and forwards each choice to an OnDrawListener. onFinishInflate wires a RadioGroup of
 * pattern options and a horizontal RecyclerView of colors from the bg_color_group array resource
 * to that listener, so setDrawListener must be called before the user interacts.
 * updateSelectedStates syncs the controls with a drawing's current state. show places the card
 * near a touch point, and hideIfNeeded removes it.
 */
package com.zalrorex.liveboard.widget;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.colors.ColorAdapter;
import com.zalrorex.liveboard.drawing.DrawingView;
import com.zalrorex.liveboard.util.DisplayMetricUtils;

public class BackgroundColorPicker extends FrameLayout {
    private CardView mBackgroundPickerContainer;
    private OnDrawListener mDrawListener;
    private ColorAdapter mColorAdapter;
    private RadioGroup mRadioGroup;

    public BackgroundColorPicker(Context context) {
        super(context);
    }

    public BackgroundColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackgroundColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBackgroundPickerContainer = (CardView) findViewById(R.id.background_picker_container);
        final RecyclerView colorRecyclerView = (RecyclerView) findViewById(R.id.colors_recycler_view);
        mRadioGroup = (RadioGroup) findViewById(R.id.background_type_group);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each known radio id maps to one BackgroundGridType; any other id, such as the
                // value reported when the group is cleared, is ignored.
                switch (checkedId) {
                    case R.id.background_type_none:
                        mDrawListener.drawType(DrawingView.BackgroundGridType.NONE);
                        break;
                    case R.id.background_type_grid:
                        mDrawListener.drawType(DrawingView.BackgroundGridType.GRID);
                        break;
                    case R.id.background_type_line:
                        mDrawListener.drawType(DrawingView.BackgroundGridType.LINE);
                        break;
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecyclerView.setLayoutManager(layoutManager);
        int[] colors = getResources().getIntArray(R.array.bg_color_group);
        mColorAdapter = new ColorAdapter(getContext(), colors, new ColorAdapter.OnColorSelectLIstener() {
            @Override
            public void onColorSelect(int colorValue) {
                mDrawListener.drawColor(colorValue);
            }
        });
        colorRecyclerView.setAdapter(mColorAdapter);
    }

    /**
     * The type is matched against the enum constant names, and anything that is neither GRID nor
     * LINE, including null, selects the third child. Checking a button that was not already
     * checked also fires the group's change listener, so mDrawListener receives a drawType call
     * from here too.
     */
    public void updateSelectedStates(int backgroundColor, String type) {
        mColorAdapter.updateSelectedColor(backgroundColor);
        RadioButton button;
        if (TextUtils.equals(type, DrawingView.BackgroundGridType.GRID.name())) {
            button = (RadioButton) mRadioGroup.getChildAt(0);
        } else if (TextUtils.equals(type, DrawingView.BackgroundGridType.LINE.name())) {
            button = (RadioButton) mRadioGroup.getChildAt(1);
        } else {
            button = (RadioButton) mRadioGroup.getChildAt(2);
        }
        button.setChecked(true);
    }

    public void show(int startX, int startY) {
        setVisibility(VISIBLE);
        float bottomMargin = getResources().getDimensionPixelOffset(R.dimen.color_picker_margin_bottom);
        // Places the card above the touch point: its bottom edge sits bottomMargin pixels above
        // startY, and it is centered horizontally on startX.
        float y = startY - mBackgroundPickerContainer.getHeight() - bottomMargin;
        float x = startX - mBackgroundPickerContainer.getWidth() / 2;
        int screenWidth = DisplayMetricUtils.getDisplayWidth(getContext());
        // If the card would run past the right screen edge, it is shifted left so its right edge
        // ends 20 pixels inside. For example, width 300, startX 1000 and screen 1080 give x 850
        // and an overflow of 70, so x becomes 760 and the right edge 1060.
        if (x + mBackgroundPickerContainer.getWidth() > screenWidth) {
            x -= (x + mBackgroundPickerContainer.getWidth() - screenWidth) + 20;
        }
        mBackgroundPickerContainer.setX(x);
        mBackgroundPickerContainer.setY(y);
    }

    public void hideIfNeeded() {
        if (getVisibility() == VISIBLE) {
            hide();
        }
    }

    public void setDrawListener(OnDrawListener listener) {
        this.mDrawListener = listener;
    }

    private void hide() {
        setVisibility(GONE);
    }

    public interface OnDrawListener {
        void drawColor(int color);

        void drawType(DrawingView.BackgroundGridType type);
    }
}
