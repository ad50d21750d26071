/*
 * Eraser settings panel that lets the user pick an eraser width with a seek bar and ask for a full
 * clear, reporting both through a Listener. After inflation it binds its views, restores the
 * stored width into the seek bar and wires the handlers; the seek bar holds width minus 20, so
 * widths run from 20 to 90 px. The label follows every progress change, while the listener hears
 * the width only when a drag ends.
 */
package com.zalrorex.liveboard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.util.Preferences;

public class EraserOptions extends ConstraintLayout {
    public interface Listener {
        void onEraserWidthSelected(int size);
        void onClearClick();
    }

    private Listener mListener;
    private AppCompatSeekBar mEraserWidthSelector;
    private TextView mEraserWidthProgress;
    private View mClearButton;
    /**
     * Raw seek bar progress, i.e. eraser width minus 20.
     */
    private int mProgress;

    public EraserOptions(@NonNull Context context) {
        super(context);
    }

    public EraserOptions(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EraserOptions(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        initLineWidthSelector();

        // Clear taps go straight to the listener, which must be set by then.
        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onClearClick();
            }
        });
    }

    private void bindViews() {
        mEraserWidthSelector = findViewById(R.id.eraser_width_selector);
        mEraserWidthProgress = findViewById(R.id.eraser_width_progress);
        mClearButton = findViewById(R.id.clear_button);
    }

    private void initLineWidthSelector() {
        // The stored default of 50 becomes progress 30; with max 70 the reachable widths are
        // 20..90 px.
        mProgress = Preferences.ERASER_WIDTH.get(getContext(), 50) - 20;
        mEraserWidthSelector.setMax(70);
        mEraserWidthSelector.setProgress(mProgress);
        // The label is set here directly because the change listener is attached only afterwards.
        String progress = mProgress + 20 + "px";
        mEraserWidthProgress.setText(progress);

        mEraserWidthSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mProgress = i;
                String progress = mProgress + 20 + "px";
                mEraserWidthProgress.setText(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The width reaches the listener only on release, with the 20 px offset added
                // back.
                mListener.onEraserWidthSelected(mProgress + 20);
            }
        });
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
