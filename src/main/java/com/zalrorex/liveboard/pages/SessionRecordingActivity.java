/*
 * Replays a recorded drawing session as a time-based player: it loads the drawing and its stored
 * actions, builds a drawing view that cannot be drawn on and is scaled to fit the screen, and
 * redraws whatever had happened by a given offset in milliseconds from the drawing's start time. A
 * CountDownTimer ticking every 250 ms calls drawActions during playback, while a linear
 * ValueAnimator moves the seek bar over the same remaining time. Seek-bar drags and the skip
 * buttons also call drawActions. filterActions updates mActivePageNumber and mLastActionCursor as
 * a side effect, and the skip buttons and their enabled states rely on that cursor.
 */
package com.zalrorex.liveboard.pages;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.actions.Action;
import com.zalrorex.liveboard.actions.ActivePageAction;
import com.zalrorex.liveboard.actions.ChangeBackgroundAction;
import com.zalrorex.liveboard.actions.ClearAction;
import com.zalrorex.liveboard.actions.DrawingAction;
import com.zalrorex.liveboard.actions.RedoAction;
import com.zalrorex.liveboard.actions.UndoAction;
import com.zalrorex.liveboard.domain.manager.ActionManager;
import com.zalrorex.liveboard.domain.manager.DrawingManager;
import com.zalrorex.liveboard.domain.manager.PageManager;
import com.zalrorex.liveboard.drawing.DrawingView;
import com.zalrorex.liveboard.persistence.entity.DrawingEntity;
import com.zalrorex.liveboard.util.DisplayMetricUtils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class SessionRecordingActivity extends AppCompatActivity {

    private static final String ARG_DRAWING_ID = "drawingId";

    private FrameLayout mCanvasLayout;
    private ImageButton mPlayButton;
    private ImageButton mSkipNextButton;
    private ImageButton mSkipPreviousButton;
    private TextView mProgressTime;
    private SeekBar mPlayerSeekBar;
    private SimpleDateFormat mFormatter;

    private ValueAnimator mSeekBarAnimator;
    private CountDownTimer mCountDownTimer;
    private DrawingView mDrawingView;
    private DrawingEntity mDrawing;
    /**
     * Every action of the drawing, in the order the ActionManager returned them; filterActions
     * stops at the first action past the current offset, so later entries are treated as not yet
     * reached.
     */
    private List<Action> mActions;
    /**
     * Actions currently applied to the drawing view, which lets drawActions append only new ones
     * instead of redrawing everything.
     */
    private List<Action> mDrawnActions;

    /**
     * Playback state the user asked for, kept while the seek bar is dragged so playback can resume
     * when the drag ends.
     */
    private boolean mPlaying;
    private int mActivePageNumber;
    /**
     * Session length in milliseconds, which is also the seek bar's maximum.
     */
    private long mDuration;
    /**
     * Index in mActions of the last action that the most recent filterActions call reached; the
     * skip buttons step one entry forward or back from it.
     */
    private int mLastActionCursor;

    /**
     * The id travels as an int extra; onCreate reads it back with a default of 0 and widens it to
     * long.
     */
    public static Intent makeIntent(Context context, int sessionId) {
        Intent intent = new Intent(context, SessionRecordingActivity.class);
        intent.putExtra(ARG_DRAWING_ID, sessionId);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_session_recording);
        bindViews();

        long drawingId = getIntent().getIntExtra(ARG_DRAWING_ID, 0);
        mDrawing = DrawingManager.getDrawing(drawingId);
        mDrawnActions = new ArrayList<>();
        mActivePageNumber = PageManager.getActivePageNumber(drawingId);
        mDuration = mDrawing.getEndTime() - mDrawing.getStartTime();
        mActions = new ActionManager(this).getActions(drawingId);

        // Sessions under an hour show minutes and seconds, longer ones hours and minutes; e.g.
        // 75,000 ms gives toHours 0, so "mm:ss" and "01:15". UTC keeps the elapsed milliseconds
        // from being shifted by the local zone offset.
        String timeFormat = (TimeUnit.MILLISECONDS.toHours(mDuration) == 0) ? "mm:ss" : "HH:mm";
        mFormatter = new SimpleDateFormat(timeFormat, Locale.getDefault());
        mFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Order matters: drawActions(0) inside initDrawingView needs mActions and mDrawing and
        // sets mLastActionCursor, which initPlayer reads when it first enables the skip-next
        // button.
        initDrawingView();
        initPlayer();


        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void bindViews() {
        mCanvasLayout = findViewById(R.id.canvas_layout);
        mPlayButton = findViewById(R.id.play_button);
        mSkipPreviousButton = findViewById(R.id.skip_previous_button);
        mSkipNextButton = findViewById(R.id.skip_next_button);
        mProgressTime = findViewById(R.id.progress_time_view);
        mPlayerSeekBar = findViewById(R.id.player_seek_bar);
    }

    /**
     * Rebuilds the canvas at the pixel size of the recording device, read from the drawing's
     * JSON-serialized DisplayMetrics, then scales it down or up to fit the current display.
     */
    public void initDrawingView() {
        Gson gson = new Gson();
        Type type = new TypeToken<DisplayMetrics>() {
        }.getType();
        DisplayMetrics displayMetrics = gson.fromJson(mDrawing.getSerializedDisplayMetrics(), type);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        mDrawingView = new DrawingView(this, displayMetrics);
        mDrawingView.setDrawingEnabled(false);

        // Four bitmaps at the recorded size are handed to the drawing view; the erase layer uses
        // RGB_565, which has no alpha channel.
        Bitmap pageBitmap1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap pageBitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap actionLayerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap eraseLayerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        mDrawingView.initBitmaps(pageBitmap1, pageBitmap2, actionLayerBitmap, eraseLayerBitmap);

        mCanvasLayout.addView(mDrawingView, new FrameLayout.LayoutParams(width, height));
        // Taking the smaller ratio keeps the aspect ratio and fits both sides; e.g. a 1080x1920
        // recording on a 1080x1080 display gives ratios 1.0 and 0.5625, so the scale is 0.5625.
        float ratioX = (float) DisplayMetricUtils.getDisplayWidth(this) / width;
        float ratioY = (float) DisplayMetricUtils.getDisplayHeight(this) / height;

        float scale = Math.min(ratioX, ratioY);
        // A pivot at 0,0 makes scaling shrink or grow from the top-left corner, so the view stays
        // anchored at the layout origin.
        mDrawingView.setPivotX(0);
        mDrawingView.setPivotY(0);
        mDrawingView.setScaleX(scale);
        mDrawingView.setScaleY(scale);

        ViewGroup.LayoutParams params = mCanvasLayout.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mCanvasLayout.setLayoutParams(params);

        // Applies actions that begin at offset 0 and initializes the cursor and active page before
        // the player is set up.
        drawActions(0);
    }

    public void initPlayer() {
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's selected state doubles as the play/pause toggle.
                if (view.isSelected()) {
                    view.setSelected(false);
                    mPlaying = false;
                    pause();
                } else {
                    view.setSelected(true);
                    mPlaying = true;
                    play();
                }
            }
        });

        mSkipNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mSkipPreviousButton.isEnabled()) {
                    mSkipPreviousButton.setEnabled(true);
                }
                // Jumps to the creation time of the action after the cursor, relative to the
                // session start. Since filterActions compares a stroke's start (created minus
                // duration), a whole stroke is drawn at this offset.
                long progress = (getNextActionCreatedTime() - mDrawing.getStartTime());
                drawActions(progress);
                mPlayerSeekBar.setProgress((int) progress);
                if (mLastActionCursor == mActions.size() - 1) {
                    view.setEnabled(false);
                }
            }
        });

        mSkipPreviousButton.setEnabled(false);
        // Skip-next starts enabled only if actions remain after the one reached at offset 0.
        mSkipNextButton.setEnabled(mLastActionCursor < mActions.size() - 1);
        mSkipPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mSkipNextButton.isEnabled()) {
                    mSkipNextButton.setEnabled(true);
                }

                long progress = (getPreviousActionCreatedTime() - mDrawing.getStartTime());
                drawActions(progress);
                mPlayerSeekBar.setProgress((int) progress);

                // Stops stepping back at the first action, or when the target time lies before the
                // session start.
                if (mLastActionCursor == 0 || progress < 0) {
                    view.setEnabled(false);
                }
            }
        });

        updateProgressTimeView(0);
        // The seek bar works directly in milliseconds, cast to int.
        mPlayerSeekBar.setMax((int) mDuration);
        mPlayerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The animator's setProgress calls also land here, so only user drags redraw;
                // during playback the timer does the drawing.
                updateProgressTimeView(progress);
                if (fromUser) {
                    drawActions((long) progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing here leaves mPlaying untouched, so onStopTrackingTouch knows whether to
                // resume.
                pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A drag that ends at the very end is handled like playback finishing.
                if (seekBar.getProgress() == mDuration) {
                    mPlaying = false;
                    mPlayButton.setSelected(false);
                    updateNextAndPreviousButtons();
                } else if (mPlaying) {
                    play();
                }
            }
        });
    }

    private void play() {
        // Pressing play at the end restarts from offset 0 with an empty canvas.
        if (mPlayerSeekBar.getProgress() == mDuration) {
            mPlayerSeekBar.setProgress(0);
            mDrawingView.clearAllActions();
            mDrawnActions.clear();
        }
        startTimer();
        startSeekBarAnimation();
        updateNextAndPreviousButtons();
    }

    private void pause() {
        stopTimer();
        stopSeekBarAnimation();
        updateNextAndPreviousButtons();
    }

    @Override
    protected void onDestroy() {
        stopTimer();
        stopSeekBarAnimation();
        super.onDestroy();
    }

    /**
     * Runs for only the remaining time and reports absolute progress on each tick; e.g. mDuration
     * 10,000 and seek bar at 4,000 give duration 6,000, and a tick with 5,000 ms left gives 6,000
     * - 5,000 + 4,000 = 5,000.
     */
    private void startTimer() {
        int seekBarProgress = mPlayerSeekBar.getProgress();
        long duration = mDuration - seekBarProgress;
        mCountDownTimer = new CountDownTimer(duration, 250) {

            @Override
            public void onTick(long millisUntilFinished) {
                long progress = duration - millisUntilFinished + seekBarProgress;
                SessionRecordingActivity.this.drawActions(progress);
            }

            @Override
            public void onFinish() {
                // Resets the play state and button once the remaining time has run out.
                mPlaying = false;
                mPlayButton.setSelected(false);
                updateNextAndPreviousButtons();
            }
        }.start();
    }

    private void stopTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    private void startSeekBarAnimation() {
        // Animates from the current position to the end over the remaining milliseconds, so with a
        // linear interpolator the seek bar advances in real time alongside the timer.
        mSeekBarAnimator = ValueAnimator.ofInt(mPlayerSeekBar.getProgress(), (int) mDuration)
                .setDuration(mDuration - mPlayerSeekBar.getProgress());
        mSeekBarAnimator.setInterpolator(new LinearInterpolator());
        mSeekBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                mPlayerSeekBar.setProgress(animatedValue);
            }
        });
        mSeekBarAnimator.start();
    }

    private void stopSeekBarAnimation() {
        if (mSeekBarAnimator != null) {
            mSeekBarAnimator.cancel();
            // Clearing the reference lets later stop calls skip the cancel.
            mSeekBarAnimator = null;
        }
    }

    /**
     * Brings the canvas to the given offset: if the active page changed, the canvas is emptied
     * first. A longer action list appends only the new tail, a shorter one, as when seeking
     * backward, clears and replays the whole list, and an equal count draws nothing. E.g. 5 drawn
     * and 7 due applies indices 5 and 6.
     */
    private void drawActions(long progress) {
        int previousActivePageNumber = mActivePageNumber;
        List<Action> actions = filterActions(progress);

        if (previousActivePageNumber != mActivePageNumber) {
            mDrawingView.clearAllActions();
            mDrawnActions.clear();
        }

        if (actions.size() > mDrawnActions.size()) {
            for (int i = mDrawnActions.size(); i < actions.size(); i++) {
                Action action = actions.get(i);
                mDrawnActions.add(action);
                applyAction(action);
            }
        } else if (actions.size() < mDrawnActions.size()) {
            mDrawingView.clearAllActions();
            // Adopts the freshly built list from filterActions as the drawn list.
            mDrawnActions = actions;
            for (Action action : actions) {
                applyAction(action);
            }
        }
    }

    private void applyAction(Action action) {
        // restore() is called before dispatch for each action type.
        action.restore();

        // ChangeBackgroundAction is excluded here because it is a DrawingAction too; without the
        // exclusion it would never reach the background branch below.
        if (action instanceof DrawingAction && !(action instanceof ChangeBackgroundAction)) {
            mDrawingView.appendDrawingAction((DrawingAction) action);
        } else if (action instanceof UndoAction) {
            mDrawingView.undo();
        } else if (action instanceof RedoAction) {
            mDrawingView.redo();
        } else if (action instanceof ChangeBackgroundAction) {
            mDrawingView.setBackgroundAction((ChangeBackgroundAction) action);
        } else if (action instanceof ClearAction) {
            mDrawingView.clear();
        }
    }

    /**
     * Collects, in order, the actions that have started by the given offset and belong to the
     * active page. A DrawingAction starts at its created time minus its duration; e.g. session
     * start 1,000 and a stroke created at 5,000 lasting 1,500 give 2,500, so it is included once
     * progress reaches 2,500. Updates mLastActionCursor and mActivePageNumber along the way.
     */
    private List<Action> filterActions(long progress) {
        List<Action> actions = new ArrayList<>();
        boolean activePageChanged = false;
        for (int i = 0; i < mActions.size(); i++) {
            Action action = mActions.get(i);
            long relCreatedTime = action.getCreatedTime() - mDrawing.getStartTime();
            if (action instanceof DrawingAction) {
                relCreatedTime -= ((DrawingAction) action).getDuration();
            }
            if (relCreatedTime > progress) {
                break;
            }
            mLastActionCursor = i;
            // Page-switch actions are never returned; they only change which page later actions
            // must belong to.
            if (action instanceof ActivePageAction) {
                activePageChanged = true;
                mActivePageNumber = action.getPageNumber();
            } else if (action.getPageNumber() == mActivePageNumber) {
                actions.add(action);
            }
        }

        if (activePageChanged) {
            // After a page switch, drops actions that belonged to an earlier active page, keeping
            // only those for the page active at the offset.
            for (Iterator<Action> iter = actions.listIterator(); iter.hasNext();) {
                Action action = iter.next();
                if (action.getPageNumber() != mActivePageNumber) {
                    iter.remove();
                }
            }
        }

        return actions;
    }

    private void updateNextAndPreviousButtons() {
        // Both skip buttons are disabled while playing; previous also needs an earlier action and
        // a cursor action created after the session start.
        mSkipPreviousButton.setEnabled(!mPlaying && mLastActionCursor > 0 && mActions.get(mLastActionCursor).getCreatedTime() > mDrawing.getStartTime());
        mSkipNextButton.setEnabled(!mPlaying && mLastActionCursor < mActions.size() - 1);
    }

    private long getNextActionCreatedTime() {
        // Callers depend on the skip-next enabled state to ensure the cursor is below the last
        // index.
        return mActions.get(mLastActionCursor + 1).getCreatedTime();
    }

    private long getPreviousActionCreatedTime() {
        return mActions.get(mLastActionCursor - 1).getCreatedTime();
    }

    private void updateProgressTimeView(long progress) {
        // With the UTC formatter, the offset reads as elapsed time; e.g. 75,000 ms under "mm:ss"
        // shows "01:15".
        String progressStr = mFormatter.format(new Date(progress));
        mProgressTime.setText(progressStr);
    }
}
