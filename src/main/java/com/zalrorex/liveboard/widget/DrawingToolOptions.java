/*
 * Options panel for the board's drawing tools that shows one of three control groups (free line,
 * shape, text) and reports the user's choices through a Listener. After inflation, views are bound
 * and the click, seek bar and switch handlers are wired; applyOptionType then switches which
 * controls are visible and loads the stored width or size and color for the chosen mode from
 * Preferences. The seek bar holds an offset from getToolMinWidth, so the shown and reported width
 * is progress plus that minimum. The last free-line and shape choices are kept in fields, and the
 * free-line choice decides the seek bar range the next time FREE_LINE is applied. The fill and
 * auto-apply switches also persist their state to Preferences.
 */
package com.zalrorex.liveboard.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.colors.ColorAdapter;
import com.zalrorex.liveboard.pages.BoardActivity;
import com.zalrorex.liveboard.pages.BoardActivity.ToolType;
import com.zalrorex.liveboard.util.Preferences;

import java.util.ArrayList;
import java.util.List;

public class DrawingToolOptions extends ConstraintLayout {
    /**
     * Selects which control group applyOptionType shows; each value also picks its own title, type
     * label, width range and stored color.
     */
    public enum OptionType {
        FREE_LINE, SHAPE, TEXT
    }

    /**
     * Callbacks for user choices; most handlers call it without a null check, so setListener must
     * run before the user touches the panel, and only the color callbacks skip a missing listener.
     */
    public interface Listener {
        void onFreeLineClick(BoardActivity.ToolType actionType);
        void onShapeClick(BoardActivity.ToolType actionType);
        void onLineWidthSelected(int width);
        void onColorClick(int color);
        void onShowColorPicker();
        void onShapeStyleClick(Paint.Style style);
        void onShapeAutoApplyClick(boolean enabled);
        void onTextFontStyleClick(int fontStyle);
    }

    private Listener mListener;
    private SeekBar mLineWidthSelector;
    private TextView mLineWidthProgress;
    private TextView mTitle;
    private TextView mTypeLabel;
    private ColorAdapter mColorAdapter;

    /**
     * Mode last passed to applyOptionType; null until the first call, in which case
     * getToolMinWidth still yields 2.
     */
    private OptionType mOptionType;
    private View mMarkerShapeButton;
    private View mMarkerButton;
    private View mHighlighterButton;
    /**
     * Last free-line tool clicked; null until a click, and applyOptionType treats null like the
     * marker, with the 0..18 range and the marker width and color.
     */
    private BoardActivity.ToolType mFreeLineActionType;

    private View mShapeLineButton;
    private View mShapeOvalButton;
    private View mShapeCircleButton;
    private View mShapeRectangleButton;
    private BoardActivity.ToolType mShapeActionType;
    private View mShapeFillLabel;
    private SwitchCompat mShapeFillButton;
    private View mShapeApplyLabel;
    private SwitchCompat mShapeApplyButton;

    private View mBoldStyleButton;
    private View mItalicStyleButton;
    private Button mUnderlineStyleButton;

    /**
     * Raw seek bar progress, that is width minus getToolMinWidth; the label and the reported width
     * add the minimum back.
     */
    private int mLineWidthSelectorCurrentProgress;

    public DrawingToolOptions(@NonNull Context context) {
        super(context);
    }

    public DrawingToolOptions(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawingToolOptions(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Must run first, because every init step below reads the bound fields.
        bindViews();

        initFreeLineButtons();
        initShapeButtons();
        initTextFontButtons();
        initLineWidthSelector();
        initColorPicker();
        initFillSwitch();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Converts a width into seek bar progress, e.g. 10 becomes 8; setProgress then relabels
     * through onProgressChanged with fromUser false, so the listener is not called, and SeekBar
     * clamps values above the current max.
     */
    public void setLineWidthSize(int width) {
        mLineWidthSelector.setProgress(width - getToolMinWidth());
    }

    private void bindViews() {
        mLineWidthSelector = findViewById(R.id.toolWidthSelector);
        mLineWidthProgress = findViewById(R.id.lineWidthLabel);
        mTitle = findViewById(R.id.title);
        mTypeLabel = findViewById(R.id.typeLabel);

        mMarkerShapeButton = findViewById(R.id.markerShapeButton);
        mMarkerButton = findViewById(R.id.markerButton);
        mHighlighterButton = findViewById(R.id.highlighterButton);

        mShapeLineButton = findViewById(R.id.shapeLineButton);
        mShapeOvalButton = findViewById(R.id.shapeOvalButton);
        mShapeCircleButton = findViewById(R.id.shapeCircleButton);
        mShapeRectangleButton = findViewById(R.id.shapeRectangleButton);
        mShapeFillLabel = findViewById(R.id.fillLabel);
        mShapeFillButton = findViewById(R.id.fillShapeSwitcher);
        mShapeApplyLabel = findViewById(R.id.autoApplyLabel);
        mShapeApplyButton = findViewById(R.id.autoApplySwitcher);

        mBoldStyleButton = findViewById(R.id.boldTypeButton);
        mItalicStyleButton = findViewById(R.id.italicTypeButton);
        mUnderlineStyleButton = findViewById(R.id.underlineTypeButton);
    }

    private void initFreeLineButtons() {
        // These lookups return the same views already held in the marker fields.
        final View markerShapeButton = findViewById(R.id.markerShapeButton);
        final View markerButton = findViewById(R.id.markerButton);
        final View highlighterButton = findViewById(R.id.highlighterButton);
        // The marker starts selected, which agrees with the null mFreeLineActionType fallback in
        // applyOptionType.
        markerButton.setSelected(true);

        final List<View> freeLineButtons = new ArrayList<>();
        freeLineButtons.add(markerButton);
        freeLineButtons.add(highlighterButton);
        freeLineButtons.add(markerShapeButton);

        // One shared handler keeps the three buttons mutually exclusive: clear all, select the
        // clicked view, map its id to a ToolType, store it and notify.
        final View.OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                for (View button : freeLineButtons) {
                    button.setSelected(false);
                }
                view.setSelected(true);
                mFreeLineActionType = getFreeLineActionType(view.getId());
                mListener.onFreeLineClick(mFreeLineActionType);
            }
        };

        for (View button : freeLineButtons) {
            button.setOnClickListener(clickListener);
        }
    }

    private void initShapeButtons() {
        final List<View> shapeButtons = new ArrayList<>();
        shapeButtons.add(mShapeLineButton);
        shapeButtons.add(mShapeOvalButton);
        shapeButtons.add(mShapeCircleButton);
        shapeButtons.add(mShapeRectangleButton);

        // Same radio-style pattern as the free-line buttons; the chosen shape is kept in
        // mShapeActionType.
        final View.OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                for (View button : shapeButtons) {
                    button.setSelected(false);
                }
                view.setSelected(true);
                mShapeActionType = getShapeButtonActionType(view.getId());
                mListener.onShapeClick(mShapeActionType);
            }
        };

        for (View button : shapeButtons) {
            button.setOnClickListener(clickListener);
        }
    }

    private void initTextFontButtons() {
        View.OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each style button toggles on its own, then the whole bit set is rebuilt from all
                // three button states and reported.
                view.setSelected(!view.isSelected());
                applySelectedFontStyle();
            }
        };

        mBoldStyleButton.setOnClickListener(clickListener);
        mItalicStyleButton.setOnClickListener(clickListener);
        mUnderlineStyleButton.setOnClickListener(clickListener);
        // Adds the underline paint flag so the button's own label is drawn underlined.
        mUnderlineStyleButton.setPaintFlags(mUnderlineStyleButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void initLineWidthSelector() {
        // Seeds the cached progress from the stored marker width; applyOptionType later replaces
        // it with the stored width minus 2 for the active mode.
        mLineWidthSelectorCurrentProgress = Preferences.MARKER_WIDTH.get(getContext(), 10);
        mLineWidthSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Runs for drags and for setProgress calls alike; the label always shows progress
                // plus the minimum, e.g. progress 8 shows 10 followed by the measure suffix, while
                // only user changes (b true) reach the listener.
                mLineWidthSelectorCurrentProgress = i;

                int min = getToolMinWidth();
                String progress = (mLineWidthSelectorCurrentProgress + min) + getContext()
                        .getResources().getString(R.string.toolbar_measure_type);
                mLineWidthProgress.setText(progress);
                if (b) {
                    mListener.onLineWidthSelected(min + mLineWidthSelectorCurrentProgress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reports the width once more when the finger lifts, using the same minimum offset
                // as onProgressChanged.
                mListener.onLineWidthSelected(getToolMinWidth() + mLineWidthSelectorCurrentProgress);
            }
        });
    }

    private void initColorPicker() {
        RecyclerView colorRecyclerView = findViewById(R.id.colorRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecyclerView.setLayoutManager(layoutManager);
        // Palette colors come from a resource array; the adapter reports taps on them and requests
        // to open the full color picker.
        int[] colorGroup = getResources().getIntArray(R.array.marker_color_group);
        mColorAdapter = new ColorAdapter(getContext(), colorGroup, true, new ColorAdapter.OnColorSelectListener() {
            @Override
            public void onColorSelect(int color) {
                // Color callbacks are dropped while no listener is set.
                if (mListener != null) {
                    mListener.onColorClick(color);
                }
            }

            @Override
            public void showColorPicker() {
                if (mListener != null) {
                    mListener.onShowColorPicker();
                }
            }
        });
        colorRecyclerView.setAdapter(mColorAdapter);
    }

    private void initFillSwitch() {
        // The stored style is compared with FILL's ordinal; any other stored index counts as not
        // filled.
        boolean isFilled = Preferences.SHAPE_STROKE_STYLE_INDEX.get(getContext(), BoardActivity.SHAPE_DEFAULT_STYLE_INDEX)
                == Paint.Style.FILL.ordinal();
        // Set before the listener is attached, so restoring the saved state neither calls the
        // still unset listener nor rewrites the preference.
        mShapeFillButton.setChecked(isFilled);
        mShapeFillButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Fill disables the width selector; applyOptionType for SHAPE derives the same
                    // enabled state from the stored style.
                    mLineWidthSelector.setEnabled(false);
                    mListener.onShapeStyleClick(Paint.Style.FILL);
                    Preferences.SHAPE_STROKE_STYLE_INDEX.set(getContext(), Paint.Style.FILL.ordinal());
                } else {
                    mLineWidthSelector.setEnabled(true);
                    mListener.onShapeStyleClick(Paint.Style.STROKE);
                    Preferences.SHAPE_STROKE_STYLE_INDEX.set(getContext(), Paint.Style.STROKE.ordinal());
                }
            }
        });

        // Auto-apply is restored the same way: checked state first, listener attached afterwards.
        mShapeApplyButton.setChecked(Preferences.SHAPE_AUTO_APPLY_ENABLED.get(getContext(), false));
        mShapeApplyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mListener.onShapeAutoApplyClick(isChecked);
                Preferences.SHAPE_AUTO_APPLY_ENABLED.set(getContext(), isChecked);
            }
        });
    }

    public void applyOptionType(OptionType optionType) {
        // Stored before the switch so getToolMinWidth and getOptionType see the new mode; a null
        // mode throws NullPointerException at the switch, and any unlisted value reaches the
        // default throw.
        mOptionType = optionType;
        switch (optionType) {
            case FREE_LINE: {
                mMarkerShapeButton.setVisibility(VISIBLE);
                mMarkerButton.setVisibility(VISIBLE);
                mHighlighterButton.setVisibility(VISIBLE);

                mShapeLineButton.setVisibility(GONE);
                mShapeOvalButton.setVisibility(GONE);
                mShapeCircleButton.setVisibility(GONE);
                mShapeRectangleButton.setVisibility(GONE);
                mShapeFillLabel.setVisibility(GONE);
                mShapeFillButton.setVisibility(GONE);
                mShapeApplyLabel.setVisibility(GONE);
                mShapeApplyButton.setVisibility(GONE);

                mBoldStyleButton.setVisibility(GONE);
                mItalicStyleButton.setVisibility(GONE);
                mUnderlineStyleButton.setVisibility(GONE);

                mTitle.setText(R.string.title_marker_options);
                mTypeLabel.setText(R.string.type_marker);

                mLineWidthSelector.setEnabled(true);
                // Highlighter uses progress 0..38, i.e. widths 2..40; its stored default of 20
                // becomes progress 18.
                if (ToolType.HIGHLIGHTER.equals(mFreeLineActionType)) {
                    mLineWidthSelector.setMax(38);
                    mLineWidthSelectorCurrentProgress = Preferences.HIGHLIGHTER_WIDTH.get(getContext(), 20) - 2;
                    mLineWidthSelector.setProgress(mLineWidthSelectorCurrentProgress);
                    mColorAdapter.updateSelectedColor(Preferences.HIGHLIGHTER_COLOR.get(getContext(), Color.BLACK));
                } else {
                    // Marker, recognizable marker and the initial null tool use progress 0..18,
                    // widths 2..20; the default of 10 becomes progress 8.
                    mLineWidthSelector.setMax(18);
                    mLineWidthSelectorCurrentProgress = Preferences.MARKER_WIDTH.get(getContext(), 10) - 2;
                    mLineWidthSelector.setProgress(mLineWidthSelectorCurrentProgress);
                    mColorAdapter.updateSelectedColor(Preferences.MARKER_COLOR.get(getContext(), Color.BLACK));
                }
                break;
            }
            case SHAPE: {
                mMarkerShapeButton.setVisibility(GONE);
                mMarkerButton.setVisibility(GONE);
                mHighlighterButton.setVisibility(GONE);

                mShapeLineButton.setVisibility(VISIBLE);
                mShapeOvalButton.setVisibility(VISIBLE);
                mShapeCircleButton.setVisibility(VISIBLE);
                mShapeRectangleButton.setVisibility(VISIBLE);
                mShapeFillButton.setVisibility(VISIBLE);
                mShapeFillLabel.setVisibility(VISIBLE);
                mShapeApplyLabel.setVisibility(VISIBLE);
                mShapeApplyButton.setVisibility(VISIBLE);

                mBoldStyleButton.setVisibility(GONE);
                mItalicStyleButton.setVisibility(GONE);
                mUnderlineStyleButton.setVisibility(GONE);

                mTitle.setText(R.string.title_shape_options);
                mTypeLabel.setText(R.string.type_shape);

                mColorAdapter.updateSelectedColor(Preferences.SHAPE_COLOR.get(getContext(), Color.BLACK));
                // The width selector is enabled only for the stroke style, matching what the fill
                // switch handler does.
                boolean isFilled = Preferences.SHAPE_STROKE_STYLE_INDEX.get(getContext(), BoardActivity.SHAPE_DEFAULT_STYLE_INDEX)
                        == Paint.Style.FILL.ordinal();
                mLineWidthSelector.setEnabled(!isFilled);
                // Widths 2..20; the stored default of 15 becomes progress 13.
                mLineWidthSelector.setMax(18);
                mLineWidthSelectorCurrentProgress = Preferences.SHAPE_WIDTH.get(getContext(), 15) - 2;
                mLineWidthSelector.setProgress(mLineWidthSelectorCurrentProgress);
                break;
            }
            case TEXT: {
                mMarkerShapeButton.setVisibility(GONE);
                mMarkerButton.setVisibility(GONE);
                mHighlighterButton.setVisibility(GONE);

                mShapeLineButton.setVisibility(GONE);
                mShapeOvalButton.setVisibility(GONE);
                mShapeCircleButton.setVisibility(GONE);
                mShapeRectangleButton.setVisibility(GONE);
                mShapeFillLabel.setVisibility(GONE);
                mShapeFillButton.setVisibility(GONE);
                mShapeApplyLabel.setVisibility(GONE);
                mShapeApplyButton.setVisibility(GONE);

                mBoldStyleButton.setVisibility(VISIBLE);
                mItalicStyleButton.setVisibility(VISIBLE);
                mUnderlineStyleButton.setVisibility(VISIBLE);

                mTitle.setText(R.string.title_text_options);
                mTypeLabel.setText(R.string.type_text);

                mColorAdapter.updateSelectedColor(Preferences.TEXT_COLOR.get(getContext(), Color.BLACK));

                mLineWidthSelector.setEnabled(true);
                // Text size uses progress 0..76, sizes 2..78; the default of 20 becomes progress
                // 18.
                mLineWidthSelector.setMax(76);
                mLineWidthSelectorCurrentProgress = Preferences.TEXT_SIZE.get(getContext(), 20) - 2;
                mLineWidthSelector.setProgress(mLineWidthSelectorCurrentProgress);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown tool");
        }
    }

    // Style bits: bold = 2, italic = 1, underline = 4
    public void applySelectedFontStyle() {
        // Typeface.NORMAL is 0, so with nothing selected the listener receives 0; bold plus
        // underline, for example, gives 2 | 4 = 6.
        int textFontStyle = Typeface.NORMAL;
        if (mBoldStyleButton.isSelected()) {
            textFontStyle |= 2;
        }
        if (mItalicStyleButton.isSelected()) {
            textFontStyle |= 1;
        }
        if (mUnderlineStyleButton.isSelected()) {
            textFontStyle |= 1 << 2;
        }
        mListener.onTextFontStyleClick(textFontStyle);
    }

    /**
     * Reads the same bits back into the button states, e.g. 6 selects bold and underline and
     * clears italic; the listener is not called.
     */
    public void setSelectedFontStyle(int textFontStyle) {
        mBoldStyleButton.setSelected((textFontStyle & 2) != 0);
        mItalicStyleButton.setSelected((textFontStyle & 1) != 0);
        mUnderlineStyleButton.setSelected((textFontStyle & (1 << 2)) != 0);
    }

    /**
     * Clears all four shape buttons and then selects the one for shapeType; any non-shape ToolType
     * leaves none selected, and mShapeActionType and the listener are left untouched.
     */
    public void setSelectedShapeType(ToolType shapeType) {
        mShapeLineButton.setSelected(false);
        mShapeOvalButton.setSelected(false);
        mShapeCircleButton.setSelected(false);
        mShapeRectangleButton.setSelected(false);
        switch (shapeType) {
            case LINE:
                mShapeLineButton.setSelected(true);
                break;
            case OVAL:
                mShapeOvalButton.setSelected(true);
                break;
            case CIRCLE:
                mShapeCircleButton.setSelected(true);
                break;
            case RECTANGLE:
                mShapeRectangleButton.setSelected(true);
                break;
        }
    }

    public OptionType getOptionType() {
        return mOptionType;
    }

    public void setColorPickerColor(int color) {
        mColorAdapter.setColorPickerColor(color);
    }

    /**
     * Maps a clicked button id to its tool; an id outside the three free-line buttons gives null.
     */
    private ToolType getFreeLineActionType(int id) {
        switch (id) {
            case R.id.markerButton:
                return ToolType.MARKER;
            case R.id.highlighterButton:
                return ToolType.HIGHLIGHTER;
            case R.id.markerShapeButton:
                return ToolType.RECOGNIZABLE_MARKER;
        }
        return null;
    }

    /**
     * Maps a shape button id to its tool; ids outside the four shape buttons give null.
     */
    private ToolType getShapeButtonActionType(int id) {
        switch (id) {
            case R.id.shapeLineButton:
                return ToolType.LINE;
            case R.id.shapeOvalButton:
                return ToolType.OVAL;
            case R.id.shapeCircleButton:
                return ToolType.CIRCLE;
            case R.id.shapeRectangleButton:
                return ToolType.RECTANGLE;
        }
        return null;
    }

    /**
     * Every branch yields 2, so each mode's minimum is 2; the literal "- 2" offsets in
     * applyOptionType use this same value and must change along with it.
     */
    private int getToolMinWidth() {
        return OptionType.TEXT.equals(mOptionType) ? 2 :
                OptionType.FREE_LINE.equals(mOptionType) && ToolType.HIGHLIGHTER.equals(mFreeLineActionType) ? 2 : 2;
    }
}
