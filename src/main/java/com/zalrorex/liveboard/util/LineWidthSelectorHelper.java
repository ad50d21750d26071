/*
 * Drives a pop-up line width seek bar for the marker, highlighter and eraser tools, keeping seek
 * bar progress as the width minus a per-tool minimum. showSeekBar positions the container, loads
 * the tool's saved width from Preferences and starts a 3000 ms hide timer. Releasing the thumb
 * reports the width to the listener and restarts the timer. hideSeekBar, run by the timer or by a
 * later showSeekBar, hides the container and saves the width. The listener must be set and
 * showSeekBar called before the user can release the thumb, since onStopTrackingTouch uses both.
 */
package com.zalrorex.liveboard.util;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.SeekBar;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.pages.BoardActivity;

/**
 * {@link LineWidthSelector} helper.
 */
public class LineWidthSelectorHelper {
    /**
     * Hide width select delay.
     */
    private static final int HIDE_WIDTH_SELECT_DELAY = 3000;
    /**
     * Marker delta.
     */
    private static final int MARKER_DELTA = 5;
    /**
     * Eraser delta.
     */
    private static final int ERASER_DELTA = 20;

    /**
     * Context.
     */
    private Context mContext;

    /**
     * Active tool.
     */
    private BoardActivity.ActiveTool mActiveTool;
    /**
     * Seekbar container.
     */
    private View mSeekbarContainer;
    /**
     * Line width selector.
     */
    private LineWidthSelector mLineWidthSelector;
    /**
     * Handler.
     */
    private Handler mHandler = new Handler();
    /**
     * Current progress.
     */
    private int mCurrentProgress;
    /**
     * Line width select listener.
     */
    private OnLineWidthSelectListener mLineWidthSelectListener;

    /**
     * Hide width select task.
     */
    private Runnable mHideWidthSelectTask = new Runnable() {
        @Override
        public void run() {
            // Runs on mHandler's thread after the delay; hideSeekBar also saves the current width.
            hideSeekBar();
        }
    };

    /**
     * Constructor.
     * @param context Context.
     * @param contentView Content view.
     */
    public LineWidthSelectorHelper(Context context, View contentView) {
        mContext = context;

        mSeekbarContainer = contentView.findViewById(R.id.line_width_selector_container);

        mLineWidthSelector = (LineWidthSelector) contentView.findViewById(R.id.line_width_selector);
        // Progress changes only update the preview drawable; the width is reported once the thumb
        // is released.
        mLineWidthSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mCurrentProgress = progress;
                mLineWidthSelector.updateLineDrawable(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancels the pending hide so the bar does not disappear while the user is
                // dragging.
                stopLineWidthSelectTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts progress back to a width by adding the tool's minimum: marker progress
                // 7 reports 12, and highlighter or eraser progress 7 reports 27.
                int delta;
                switch (mActiveTool) {
                    case MARKER:
                        delta = MARKER_DELTA;
                        break;
                    case HIGHLIGHTER:
                    case ERASE:
                        delta = ERASER_DELTA;
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown tool");
                }
                mLineWidthSelectListener.onLineWidthSelect(mCurrentProgress + delta);
                startLineWidthSelectTimer();
            }
        });
    }

    /**
     * Shows seekbar.
     * @param activeTool Active tool to show for.
     * @param centerX Seekbar center x
     */
    public void showSeekBar(BoardActivity.ActiveTool activeTool, int centerX) {
        // Hiding before mActiveTool is overwritten saves the previous tool's width under that
        // tool's preference.
        if (mActiveTool != null) {
            stopLineWidthSelectTimer();
            hideSeekBar();
        }

        mSeekbarContainer.setVisibility(View.VISIBLE);

        int containerWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.line_width_container_width);
        // Centers the container on centerX; a position left of zero is replaced by 20 pixels, and
        // no limit applies on the right side.
        int containerPosition = centerX - containerWidth / 2;
        mSeekbarContainer.setX(containerPosition < 0 ? 20f : containerPosition);

        mActiveTool = activeTool;

        int minLineWidth;
        switch (mActiveTool) {
            case MARKER:
                minLineWidth = MARKER_DELTA;
                // Preferences hold full widths, so progress is the width minus the minimum; a
                // saved marker width of 12 gives progress 7.
                mCurrentProgress = Preferences.MARKER_WIDTH.get(mContext, MARKER_DELTA) - MARKER_DELTA;
                break;

            case HIGHLIGHTER:
                minLineWidth = ERASER_DELTA;
                mCurrentProgress = Preferences.HIGHLIGHTER_WIDTH.get(mContext, ERASER_DELTA) - ERASER_DELTA;
                break;

            case ERASE:
                minLineWidth = ERASER_DELTA;
                mCurrentProgress = Preferences.ERASER_WIDTH.get(mContext, ERASER_DELTA) - ERASER_DELTA;
                break;

            default:
                throw new IllegalArgumentException("Unknown tool");
        }
        mLineWidthSelector.setLineMinWidth(minLineWidth);
        mLineWidthSelector.setProgress(mCurrentProgress);
        mLineWidthSelector.updateLineDrawable(mCurrentProgress);
        mLineWidthSelector.updateLineColor(ContextCompat.getColor(mContext, R.color.toolbar_button_background_color));

        // Auto-hide starts as soon as the bar is shown, so it disappears after 3000 ms unless the
        // user touches it.
        startLineWidthSelectTimer();
    }

    /**
     * Hides width select controls.
     */
    public void hideSeekBar() {
        // The visibility check makes repeated calls harmless: the width is saved only when the bar
        // was visible, and mActiveTool is set by then whenever showSeekBar made it visible.
        if (mSeekbarContainer.getVisibility() != View.GONE) {
            mSeekbarContainer.setVisibility(View.GONE);

            switch (mActiveTool) {
                case MARKER:
                    Preferences.MARKER_WIDTH.set(mContext, mCurrentProgress + MARKER_DELTA);
                    break;

                case HIGHLIGHTER:
                    Preferences.HIGHLIGHTER_WIDTH.set(mContext, mCurrentProgress + ERASER_DELTA);
                    break;

                case ERASE:
                    Preferences.ERASER_WIDTH.set(mContext, mCurrentProgress + ERASER_DELTA);
                    break;

                default:
                    throw new IllegalArgumentException("Unknown tool");
            }
        }
    }

    /**
     * Sets line width select listener.
     * @param lineWidthSelectListener Line width select listener.
     */
    public void setLineWidthSelectListener(OnLineWidthSelectListener lineWidthSelectListener) {
        mLineWidthSelectListener = lineWidthSelectListener;
    }

    /**
     * Starts line width select timer.
     */
    public void startLineWidthSelectTimer() {
        // Posts the hide task on the handler created with this helper, which uses the looper of
        // the thread that constructed it.
        mHandler.postDelayed(mHideWidthSelectTask, HIDE_WIDTH_SELECT_DELAY);
    }

    /**
     * Stops line width select timer.
     */
    public void stopLineWidthSelectTimer() {
        // Removes every pending post of the hide task, not just the most recent one.
        mHandler.removeCallbacks(mHideWidthSelectTask);
    }

    /**
     * Line width select listener.
     */
    public interface OnLineWidthSelectListener {
        /**
         * Called when line width is selected.
         * @param lineWidth Line width.
         */
        void onLineWidthSelect(int lineWidth);
    }
}
