/*
 * Lets the user pick a page background pattern: grid, lines, dots or none. The starting mode
 * arrives as a string argument and is parsed in onCreate; that result preselects its button. Each
 * tap on a mode button goes through onClick, which clears all four buttons and records the tap in
 * mNewSelectedType. Apply reports the choice to the host only when it differs from the starting
 * mode, Apply to all always reports, and Cancel reports nothing. The host activity must implement
 * GridSelectListener.
 */
package com.zalrorex.liveboard.pages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.drawing.PageBackgroundType;

import org.jetbrains.annotations.NotNull;

public class SelectGridModeDialog extends DialogFragment implements View.OnClickListener {

    private static final String KEY_SELECTED_MODE = "key.selected.grid";

    private View mGridButton;
    private View mDotsButton;
    private View mRowsButton;
    private View mNoneButton;
    private View mApplyButton;
    private View mApplyToAllButton;
    private View mCancelButton;

    private GridSelectListener mGridSelectListener;
    /**
     * The mode in effect when the dialog opened; mNewSelectedType stays null until the user taps a
     * mode button.
     */
    private PageBackgroundType mSelectedType;
    private PageBackgroundType mNewSelectedType;

    public interface GridSelectListener {
        /**
         * gridType is the enum constant's name, for example "GRID"; applyToAll tells a single-page
         * change from a change to every page.
         */
        void onSelectGridType(String gridType, boolean applyToAll);
    }

    public static SelectGridModeDialog newInstance(String selectedMode) {
        Bundle args = new Bundle();
        args.putString(KEY_SELECTED_MODE, selectedMode);

        SelectGridModeDialog selectGridModeDialog = new SelectGridModeDialog();
        selectGridModeDialog.setArguments(args);
        return selectGridModeDialog;
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);

        // The hosting context is cast directly, so a host that does not implement
        // GridSelectListener fails here with ClassCastException.
        mGridSelectListener = (GridSelectListener) getContext();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        String modeFromKey = args.getString(KEY_SELECTED_MODE);
        mSelectedType = PageBackgroundType.Companion.fromString(modeFromKey);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated against the container with attachToRoot false; the DialogFragment attaches the
        // returned view itself.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_select_grid, container, false);
        bindViews(view);
        mGridButton.setOnClickListener(this);
        mDotsButton.setOnClickListener(this);
        mRowsButton.setOnClickListener(this);
        mNoneButton.setOnClickListener(this);

        // NONE and any other value both mark the none button.
        switch (mSelectedType) {
            case GRID:
                mGridButton.setSelected(true);
                break;
            case LINE:
                mRowsButton.setSelected(true);
                break;
            case DOT:
                mDotsButton.setSelected(true);
                break;
            case NONE:
            default:
                mNoneButton.setSelected(true);
                break;
        }

        mApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No callback fires when nothing was tapped or the original mode was tapped again;
                // for example, opened with DOT, tapping DOT and pressing Apply only dismisses.
                if (mNewSelectedType != null && mNewSelectedType != mSelectedType)
                    mGridSelectListener.onSelectGridType(mNewSelectedType.name(), false);
                SelectGridModeDialog.this.dismiss();
            }
        });

        mApplyToAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This reports even an unchanged choice, falling back to the starting mode; for
                // example, opened with LINE and no tap, it calls onSelectGridType("LINE", true).
                if (mNewSelectedType == null) {
                    if (mSelectedType != null)
                        mGridSelectListener.onSelectGridType(mSelectedType.name(), true);
                } else
                    mGridSelectListener.onSelectGridType(mNewSelectedType.name(), true);
                SelectGridModeDialog.this.dismiss();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectGridModeDialog.this.dismiss();
            }
        });

        return view;
    }


    private void bindViews(View parent) {
        mGridButton = parent.findViewById(R.id.gridModeButton);
        mDotsButton = parent.findViewById(R.id.dotsModeButton);
        mRowsButton = parent.findViewById(R.id.rowsModeButton);
        mNoneButton = parent.findViewById(R.id.noneModeButton);
        mApplyButton = parent.findViewById(R.id.applyButton);
        mApplyToAllButton = parent.findViewById(R.id.applyToAll);
        mCancelButton = parent.findViewById(R.id.cancelButton);
    }

    /**
     * Shared handler for the four mode buttons only; the action buttons have their own listeners.
     */
    @Override
    public void onClick(View view) {
        // Clearing first keeps exactly one mode button selected after the switch.
        resetAll();
        switch (view.getId()) {
            case R.id.gridModeButton:
                mNewSelectedType = PageBackgroundType.GRID;
                mGridButton.setSelected(true);
                break;
            case R.id.rowsModeButton:
                mNewSelectedType = PageBackgroundType.LINE;
                mRowsButton.setSelected(true);
                break;
            case R.id.dotsModeButton:
                mNewSelectedType = PageBackgroundType.DOT;
                mDotsButton.setSelected(true);
                break;
            // Any unexpected id is treated as NONE.
            case R.id.noneModeButton:
            default:
                mNewSelectedType = PageBackgroundType.NONE;
                mNoneButton.setSelected(true);
        }

    }

    /**
     * Touches only the four mode buttons, never Apply, Apply to all or Cancel.
     */
    private void resetAll() {
        mGridButton.setSelected(false);
        mDotsButton.setSelected(false);
        mRowsButton.setSelected(false);
        mNoneButton.setSelected(false);
    }

}
