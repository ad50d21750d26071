/*
 * Shows a stored whiteboard session in read-only mode: it loads the drawing by the id passed in
 * the intent, makes sure its pages are consistent, and attaches drawing, page picker, chat and
 * participants fragments whose editing paths are disabled or ignored. Page navigation moves
 * through the picker, either by its items or by the next and previous buttons, and then asks the
 * drawing fragment to change page. Undo and redo move a per-page action cursor, which is kept in a
 * serializable sparse map so that it survives recreation and is reapplied when a page's actions
 * reload. Open panels and the selected page are saved in the instance state and applied again in
 * onStart. A sync executor, held only between onStart and onStop, posts thumbnail work and reports
 * page updates back to the picker.
 */
package com.zalrorex.liveboard.pages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrorex.liveboard.LiveBoardApplication;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.actions.DrawingAction;
import com.zalrorex.liveboard.actions.DrawingActionImage;
import com.zalrorex.liveboard.actions.DrawingActionShape;
import com.zalrorex.liveboard.actions.DrawingActionText;
import com.zalrorex.liveboard.data.PagePickerItem;
import com.zalrorex.liveboard.domain.SyncTaskExecutor;
import com.zalrorex.liveboard.domain.TaskExecutor;
import com.zalrorex.liveboard.domain.manager.DrawingManager;
import com.zalrorex.liveboard.domain.manager.MessageManager;
import com.zalrorex.liveboard.domain.manager.PageManager;
import com.zalrorex.liveboard.drawing.DrawingView;
import com.zalrorex.liveboard.persistence.entity.DrawingEntity;
import com.zalrorex.liveboard.persistence.entity.PageEntity;
import com.zalrorex.liveboard.util.FileUtility;
import com.zalrorex.liveboard.util.LogUtils;
import com.zalrorex.liveboard.util.Preferences;
import com.zalrorex.liveboard.viewmodel.BoardViewModel;
import com.zalrorex.liveboard.widget.DispatchFrameLayout;
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements the drawing, picker, chat and participants listener interfaces, but only page
 * selection, undo/redo cursor changes and closing panels do anything; the other callbacks have
 * empty bodies.
 */
public class FinishedSessionActivity extends AppCompatActivity
        implements DrawingView.OnLastActionCursorChangeListener,
        DrawingView.OnActionAddListener, DrawingView.ShowDraggableActionListener,
        DrawingView.OnHideLineWidthSelectorListener, PagePickerFragment.OnItemSelectedListener, ChatFragment.Listener,
        ParticipantsFragment.Listener {

    private static final String EXTRA_DRAWING_ID = "extra.drawingId";
    private static final String STATE_PAGE_PICKER_OPEN = "state.page_picker_open";
    private static final String STATE_CHAT_OPEN = "state.chat_open";
    private static final String STATE_PAGES_CURSOR_POSITION = "state.cursor_positions";
    private static final String STATE_SELECTED_PAGE_POSITION = "state.selected_page_position";
    /**
     * Sentinel for mSelectPage meaning no restored page is pending; picker positions start at 0,
     * so -1 cannot clash with a real position.
     */
    private static final int NOT_CHANGED = -1;

    private DrawingFragment mDrawingFragment;
    private PagePickerFragment mPagePickerFragment;
    private ChatFragment mChatFragment;
    private ParticipantsFragment mParticipantsFragment;
    private DispatchFrameLayout mDrawingFragmentContainer;
    private SwipeCollapsibleLayout mPagePickerFragmentContainer;
    private View mChatFragmentContainer;
    private View mNextPageButton;
    private View mPreviousPageButton;
    private View mPagePickerButton;
    private View mChatButton;
    private View mUndoButton;
    private View mRedoButton;
    private View mBackButton;
    /**
     * Read from the intent with a default of 0 when the extra is missing, in which case the
     * drawing lookup is expected to find nothing and the activity finishes.
     */
    private long mDrawingId;
    private BoardViewModel mViewModel;
    /**
     * Set from saved state in onCreate and cleared in onStart once the picker has been reopened,
     * so the reopen happens only once per recreation.
     */
    private boolean mOpenPagePicker;
    private boolean mOpenChat;
    private SyncTaskExecutor mSyncTaskExecutor;
    private DrawingEntity mDrawing;
    private DisplayMetrics mDrawingDisplayMetrics;
    /**
     * Maps a page number to the last undo/redo cursor chosen on that page; a page with no entry
     * keeps whatever cursor the drawing view loads.
     */
    private SerializableSparseIntArray pagesCursorPosition;
    /**
     * Decided once in onCreate; when false the chat fragment is never created and the chat button
     * is hidden and has no click listener.
     */
    private boolean mChatVisible;
    /**
     * Picker position restored from saved state, consumed by the next onStart and then reset to
     * NOT_CHANGED.
     */
    private int mSelectPage = NOT_CHANGED;
    /**
     * True only on a fresh launch without saved state, so the read-only snackbar is not shown
     * again after a rotation.
     */
    private boolean mShowMessage;
    private View mOpenParticipantsButton;
    private ViewGroup mParticipantsContainer;

    /**
     * Builds the only intent shape onCreate understands, carrying the drawing id under
     * EXTRA_DRAWING_ID.
     */
    public static Intent makeIntent(Context context, long drawingId) {
        Intent intent = new Intent(context, FinishedSessionActivity.class);
        intent.putExtra(EXTRA_DRAWING_ID, drawingId);
        return intent;
    }

    /**
     * Reacts to executor tasks with code 4 that target this drawing and report result 1, treating
     * the task data as a page number and refreshing that page in the picker; every other task is
     * ignored.
     */
    Observer<TaskExecutor.Task> mTaskObs = new Observer<TaskExecutor.Task>() {
        @Override
        public void onChanged(TaskExecutor.Task task) {
            switch (task.getTask()) {
                case 4:
                    if (task.getTarget() != mDrawingId) {
                        return;
                    }
                    if (task.getResult() == 1) {
                        final int pageNumber = (Integer) task.getData();
                        mPagePickerFragment.updatePage(pageNumber);
                    }
                    break;
            }
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_board);
        // The chat visibility is worked out before the null check, so mChatVisible can be true
        // from stored messages even when mDrawing is null, but the early return below stops any
        // fragment from being built in that case.
        mDrawingId = getIntent().getLongExtra(EXTRA_DRAWING_ID, 0);
        mDrawing = DrawingManager.getDrawing(mDrawingId);
        boolean isOwner = mDrawing != null
                && TextUtils.equals(Preferences.USER_ID.get(this, null), mDrawing.getOwnerId());
        mChatVisible = MessageManager.hasMessages(mDrawingId) || isOwner
                || (mDrawing != null && mDrawing.isChatEnabled());
        bindViews();

        // finish() inside onCreate makes the framework skip onStart and onResume, which is why
        // onDestroy has to tolerate a null mDrawingFragment.
        if (mDrawing == null) {
            sendNullDrawingLogs();
            Toast.makeText(this, "Board not found", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Gson gson = new Gson();
        Type type = new TypeToken<DisplayMetrics>() {
        }.getType();
        // The display metrics are stored as JSON on the drawing entity and are decoded through a
        // TypeToken so Gson yields a DisplayMetrics instance.
        mDrawingDisplayMetrics = gson.fromJson(mDrawing.getSerializedDisplayMetrics(), type);

        mViewModel = ViewModelProviders.of(this).get(BoardViewModel.class);

        // Runs before the fragments are built so the drawing fragment and picker see a drawing
        // with at least one page and an active page.
        correctPagesIfNeeded();

        initDrawingFragment();
        initPagePickerFragment();
        initChatFragment();
        initButtonsListener();
        initButtonsState();
        initParticipantsFragment();

        // On recreation the saved panel flags, cursor map and selected page are read back; they
        // are applied later in onStart, after the fragments exist again.
        if (savedInstanceState != null) {
            mOpenPagePicker = savedInstanceState.getBoolean(STATE_PAGE_PICKER_OPEN);
            mOpenChat = savedInstanceState.getBoolean(STATE_CHAT_OPEN);
            pagesCursorPosition = (SerializableSparseIntArray) savedInstanceState.getSerializable(STATE_PAGES_CURSOR_POSITION);
            mSelectPage = savedInstanceState.getInt(STATE_SELECTED_PAGE_POSITION);
            mShowMessage = false;
        } else {
            mShowMessage = true;
            pagesCursorPosition = new SerializableSparseIntArray();
        }
        // Defers the first page button refresh until the picker fragment reaches ON_START, because
        // the label and enabled states read the picker's selected position and page count; the
        // observer removes itself so it fires once.
        final LifecycleObserver pageFragmentLifecycleObserver = new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            void onCreate() {
                updatePageButtonsState();
                mPagePickerFragment.getLifecycle().removeObserver(this);
            }
        };
        mPagePickerFragment.getLifecycle().addObserver(pageFragmentLifecycleObserver);
        // The participants button is shown unconditionally, unlike the chat button, which depends
        // on mChatVisible.
        mOpenParticipantsButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mOpenPagePicker) {
            openPagePicker();
            mOpenPagePicker = false;
        }
        if (mOpenChat) {
            openChat();
            mOpenChat = false;
        }
        // Restores the page that was selected before recreation; the drawing changes page only
        // when the position is still within the picker items, but the picker selection is set
        // either way.
        if (mSelectPage != NOT_CHANGED) {
            List<PagePickerItem> selectItems = mPagePickerFragment.getPageItems();
            if (mSelectPage < selectItems.size()) {
                onPickerPageItemClick(selectItems.get(mSelectPage).getNumber());
            }
            mPagePickerFragment.selectPage(mSelectPage);
            mSelectPage = NOT_CHANGED;
        }

        // The executor is fetched on every start and dropped in onStop, so saveThumbnail relies on
        // being called while the activity is started.
        mSyncTaskExecutor = SyncTaskExecutor.getInstance(((LiveBoardApplication) getApplication()));
        mSyncTaskExecutor.addObserver(this, mTaskObs, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mShowMessage) {
            // The snackbar is posted 500 ms later instead of immediately, and the flag is cleared
            // at once so later resumes do not queue it again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(getWindow().getDecorView(),
                            "Viewing a finished session in Read-Only mode", Snackbar.LENGTH_LONG).show();
                }
            }, 500);
            mShowMessage = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PAGE_PICKER_OPEN, isPagePickerOpen());
        outState.putBoolean(STATE_CHAT_OPEN, isChatOpen());
        outState.putSerializable(STATE_PAGES_CURSOR_POSITION, pagesCursorPosition);
        // Saves the picker position, not the page number; onStart converts it back to a page
        // number through the picker items.
        outState.putInt(STATE_SELECTED_PAGE_POSITION, mPagePickerFragment.getSelectedPagePosition());
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSyncTaskExecutor = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bitmaps are released only when the activity is really finishing; on a configuration
        // change the fragment is found again by its tag, so its bitmaps must stay.
        if (isFinishing() && mDrawingFragment != null) mDrawingFragment.recycleBitmaps();
    }

    @Override
    public void onBackPressed() {
        // Back closes the page picker first, then the chat, and leaves the screen only when
        // neither is open; the participants panel is not part of this chain.
        if (isPagePickerOpen()) {
            closePagePicker();
        } else if (isChatOpen()) {
            closeChat();
        } else
            super.onBackPressed();
    }

    /**
     * Some of these views, such as the back and the next/previous page buttons, may be absent from
     * a layout variant, which is why later code null-checks them.
     */
    public void bindViews() {
        mDrawingFragmentContainer = findViewById(R.id.drawing_fragment_container);
        mPagePickerFragmentContainer = findViewById(R.id.page_picker_fragment_container);
        mChatFragmentContainer = findViewById(R.id.chat_fragment_container);
        mPagePickerButton = findViewById(R.id.page_picker_button);
        mChatButton = findViewById(R.id.chat_button);
        mUndoButton = findViewById(R.id.undo_button);
        mRedoButton = findViewById(R.id.redo_button);
        mBackButton = findViewById(R.id.back_button);
        mOpenParticipantsButton = findViewById(R.id.open_participants_button);
        mParticipantsContainer = findViewById(R.id.participants_container);
        mNextPageButton = findViewById(R.id.nextPageButton);
        mPreviousPageButton = findViewById(R.id.previousPageButton);
    }

    /**
     * Ensures the drawing has at least one page and at least one active page: an empty drawing
     * gets a new active page, otherwise duplicates are removed through PageManager and, if no page
     * is active, the first remaining one is marked active and saved.
     */
    private void correctPagesIfNeeded() {
        List<PageEntity> pages = PageManager.getPages(mDrawingId);
        PageManager pageManager = new PageManager();
        if (pages.isEmpty()) {
            PageEntity page = pageManager.addPage(mDrawingId);
            page.setActive(true);
            pageManager.updatePage(page);
            pages.add(page);
        } else {
            Iterator<PageEntity> iterator = pages.iterator();
            while (iterator.hasNext()) {
                PageEntity page = iterator.next();
                // Removal goes through the iterator so the list can shrink while it is being
                // walked without a ConcurrentModificationException.
                boolean removed = pageManager.removeDuplicatedPage(page);
                if (removed) {
                    iterator.remove();
                }
            }

            boolean havePageSelected = false;
            for (PageEntity page : pages) {
                if (page.getActive()) {
                    havePageSelected = true;
                    break;
                }
            }

            if (!havePageSelected) {
                // pages.get(0) is reached only in the non-empty branch, but it assumes duplicate
                // removal left at least one page in the list.
                PageEntity page = pages.get(0);
                page.setActive(true);
                pageManager.updatePage(page);
            }
        }
    }

    private void initDrawingFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        // The fragment is looked up by tag first so that after recreation the existing instance is
        // reused instead of adding a second one.
        mDrawingFragment = (DrawingFragment) fm.findFragmentByTag(DrawingFragment.class.getSimpleName());

        // While the page picker is expanded, the listener collapses it and returns true; otherwise
        // it returns false and leaves the dispatch as it is.
        mDrawingFragmentContainer.setOnPreDispatchListener(new DispatchFrameLayout.OnPreDispatchListener() {
            @Override
            public boolean onPreDispatch() {
                if (isPagePickerOpen()) {
                    closePagePickerIfShown();
                    return true;
                }
                return false;
            }
        });
        if (mDrawingFragment == null) {
            mDrawingFragment = DrawingFragment.newInstance(mDrawingId);
            fm.beginTransaction()
                    .add(R.id.drawing_fragment_container, mDrawingFragment, DrawingFragment.class.getSimpleName())
                    .commit();
        }
        // Called on both new and reused fragments, so the drawing view stays non-editable after
        // every recreation.
        mDrawingFragment.setDrawingEnabled(false);
        mDrawingFragment.setActionsChangedListener(new DrawingFragment.ActionsChangedListener() {
            @Override
            public void onActionsUpdated() {
                // When a page's actions reload, the stored cursor for that page, if any, is
                // reapplied; for example, after undoing on page 2 to cursor 5, returning to page 2
                // sets the cursor back to 5 rather than the loaded default.
                int position = pagesCursorPosition.get(mDrawingFragment.getCurrentPageNumber(), -1);
                if (position != -1)
                    mDrawingFragment.getDrawingView().setLastActionCursor(position);
            }
        });
    }

    private void initPagePickerFragment() {
        mPagePickerFragment = (PagePickerFragment) getSupportFragmentManager()
                .findFragmentByTag(PagePickerFragment.class.getSimpleName());
        if (mPagePickerFragment == null) {
            // The drawing id is narrowed to int for this factory; ids above Integer.MAX_VALUE
            // would wrap.
            mPagePickerFragment = PagePickerFragment.newInstance((int) mDrawingId, true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.page_picker_fragment_container, mPagePickerFragment, PagePickerFragment.class.getSimpleName())
                    .commit();
        }
    }

    private void initParticipantsFragment() {
        mParticipantsFragment = (ParticipantsFragment) getSupportFragmentManager()
                .findFragmentByTag(ParticipantsFragment.class.getSimpleName());
        if (mParticipantsFragment == null) {
            mParticipantsFragment = ParticipantsFragment.newInstance(mDrawingId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.participants_container, mParticipantsFragment, ParticipantsFragment.class.getSimpleName())
                    .commitAllowingStateLoss();
        }
    }

    private void initChatFragment() {
        // Leaves mChatFragment null when chat is hidden, so every chat method below must only be
        // reached when mChatVisible is true.
        if (!mChatVisible) return;

        mChatFragment = (ChatFragment) getSupportFragmentManager()
                .findFragmentByTag(ChatFragment.class.getSimpleName());
        if (mChatFragment == null) {
            mChatFragment = ChatFragment.newInstance(mDrawingId, false, true, mDrawing.isChatEnabled());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.chat_fragment_container, mChatFragment, ChatFragment.class.getSimpleName())
                    .commitAllowingStateLoss();
        }
    }

    private void initButtonsListener() {
        mPagePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPagePickerOpen()) {
                    closePagePicker();
                } else {
                    openPagePicker();
                    // A thumbnail of the current page is saved whenever the picker is opened, so
                    // the picker can show this page even if no thumbnail file existed yet.
                    saveThumbnail();
                }
            }
        });
        mUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUndoClick();
            }
        });
        mRedoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRedoClick();
            }
        });
        if (mChatVisible) {
            mChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isChatOpen()) {
                        closeChat();
                    } else {
                        openChat();
                    }
                }
            });
        }
        mOpenParticipantsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isParticipantsOpen()) {
                    closeParticipantsIfShown();
                } else {
                    openParticipants();
                }
            }
        });

        if (mBackButton != null) {
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtils.log("On back button clicked", FinishedSessionActivity.class);
                    FinishedSessionActivity.this.onBackPressed();
                }
            });
        }

        if (mNextPageButton != null && mPreviousPageButton != null) {
            mNextPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPosition = mPagePickerFragment.getSelectedPagePosition();
                    List<PagePickerItem> items = mPagePickerFragment.getPageItems();
                    // Stops at the last item; with 3 items and position 2, 2 >= 2 returns without
                    // changing anything.
                    if (currentPosition >= items.size() - 1) return;
                    PagePickerItem nextPage = items.get(currentPosition + 1);
                    mPagePickerFragment.selectPage(currentPosition + 1);
                    // The picker is selected first and the drawing then changes to the item's page
                    // number, not its position; the button states are refreshed inside
                    // onPickerPageItemClick.
                    onPickerPageItemClick(nextPage.getNumber());
                }
            });

            mPreviousPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPosition = mPagePickerFragment.getSelectedPagePosition();
                    // Stops at the first item, so position 0 never reads index -1.
                    if (currentPosition <= 0) return;
                    List<PagePickerItem> pageItems = mPagePickerFragment.getPageItems();
                    PagePickerItem previousPage = pageItems.get(currentPosition - 1);
                    mPagePickerFragment.selectPage(currentPosition - 1);
                    onPickerPageItemClick(previousPage.getNumber());
                }
            });
        }
    }

    private void initButtonsState() {
        // Every editing tool is disabled or hidden here, leaving only navigation, undo/redo, chat
        // and participants usable in this read-only view.
        findViewById(R.id.more_button).setVisibility(View.GONE);
        mChatButton.setVisibility(mChatVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.select_action_button).setEnabled(false);
        findViewById(R.id.pointer_select_button).setEnabled(false);
        findViewById(R.id.free_line_chooser_button).setEnabled(false);
        findViewById(R.id.shape_button).setEnabled(false);
        findViewById(R.id.erase_button).setEnabled(false);
        findViewById(R.id.text_button).setEnabled(false);
        findViewById(R.id.insert_image_button).setEnabled(false);
        mPagePickerButton.setVisibility(View.VISIBLE);

        // The next/previous buttons exist only in some layouts; the check covers the next button,
        // and the previous button is assumed to be present with it.
        if (mNextPageButton != null) {
            mNextPageButton.setVisibility(View.VISIBLE);
            mPreviousPageButton.setVisibility(View.VISIBLE);
            View pageHighlighter = findViewById(R.id.pagePickerHighlighter);

            if (pageHighlighter != null) pageHighlighter.setVisibility(View.VISIBLE);
        }
    }

    private void saveThumbnail() {
        final int pageNumber = mDrawingFragment.getCurrentPageNumber();

        // Skips all work when a thumbnail file already exists for this drawing and page number, so
        // reopening the picker does not regenerate it.
        boolean pageThumbnailExist = FileUtility.getPageThumbnail(this, mDrawingId, pageNumber).exists();
        if (!pageThumbnailExist) {
            Bitmap thumbnail = mDrawingFragment.createDrawingImage();
            // createDrawingImage may return null, in which case no thumbnail is queued.
            if (thumbnail == null) {
                return;
            }
            int pageOrder = mDrawingFragment.getCurrentPageOrder();
            // The page order is passed along with the number so the executor can place the
            // thumbnail; the null and false arguments are passed unchanged.
            mSyncTaskExecutor.setPageThumbnail(mDrawingId, pageNumber, pageOrder, thumbnail, null, false);
        }
    }

    private boolean isPagePickerOpen() {
        return mPagePickerFragmentContainer.isExpanded();
    }

    private void openPagePicker() {
        mPagePickerFragmentContainer.expand();
    }

    private void closePagePickerIfShown() {
        if (isPagePickerOpen()) {
            closePagePicker();
        }
    }

    private void closePagePicker() {
        mPagePickerFragmentContainer.collapse();
    }

    private void openChat() {
        // An unmeasured container reports width 0, which would make the slide start at 0;
        // measuring first gives a width to start the slide from.
        if (mChatFragmentContainer.getMeasuredWidth() == 0) {
            mChatFragmentContainer.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // The panel starts one full width to the right and slides to 0 over 150 ms, becoming
        // visible as the animation starts, so isChatOpen turns true at that point.
        mChatFragmentContainer.setTranslationX(mChatFragmentContainer.getMeasuredWidth());
        mChatFragmentContainer.animate()
                .translationX(0)
                .setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mChatFragmentContainer.setVisibility(View.VISIBLE);
                    }
                })
                .start();
        // mChatFragment is only non-null when mChatVisible is true, so this relies on openChat
        // being reached only in that case.
        mChatFragment.scrollMessagesToEnd();
    }

    private boolean isChatOpen() {
        // Openness is read from visibility; during the close animation the panel stays VISIBLE, so
        // a second tap in those 150 ms is treated as still open.
        return mChatFragmentContainer.getVisibility() == View.VISIBLE;
    }

    private void closeChat() {
        mChatFragmentContainer.setTranslationX(0);
        mChatFragmentContainer.animate()
                .translationX(mChatFragmentContainer.getMeasuredWidth())
                .setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Visibility is switched to GONE only after the slide finishes so the
                        // panel stays drawn while it moves out.
                        mChatFragmentContainer.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    @Override
    public void onLastActionCursorChanged(int lastActionCursor, int firstActionCursor, int lastActionIndex) {
        // Undo is enabled only when the cursor is more than one past the first cursor, and redo
        // while the cursor is below the last action index; for example, first 2, cursor 4 and last
        // index 6 enable both, while cursor 3 disables undo and cursor 6 disables redo.
        mUndoButton.setEnabled(lastActionCursor > firstActionCursor + 1);
        mRedoButton.setEnabled(lastActionCursor < lastActionIndex);
    }

    private void onUndoClick() {
        LogUtils.log("onUndoClick", FinishedSessionActivity.class);
        closePagePickerIfShown();
        mDrawingFragment.undo();
        // The resulting cursor is stored under the current page number so it is saved with the
        // instance state and reapplied when that page's actions reload.
        pagesCursorPosition.put(mDrawingFragment.getCurrentPageNumber(), mDrawingFragment.getDrawingView().getLastActionCursor());
    }

    private void onRedoClick() {
        LogUtils.log("onRedoClick", FinishedSessionActivity.class);
        closePagePickerIfShown();
        mDrawingFragment.redo();
        pagesCursorPosition.put(mDrawingFragment.getCurrentPageNumber(), mDrawingFragment.getDrawingView().getLastActionCursor());

    }

    /**
     * These editing and picker callbacks have empty bodies, so text, shape and image boxes,
     * drawing toggles, added actions, page deletion, page adding and sent messages have no effect
     * on this screen.
     */
    @Override
    public void showTextBox(DrawingActionText action) {

    }

    @Override
    public void showShapeBox(DrawingActionShape action) {

    }

    @Override
    public void showImageBox(DrawingActionImage action) {

    }

    @Override
    public void enableDrawing(String clientId, boolean enable) {

    }

    @Override
    public void hideLineWidthSelectorListener() {

    }

    @Override
    public void onActionAdded(DrawingAction action) {

    }

    @Override
    public void onPickerPageItemClick(int position) {
        PageManager pageManager = new PageManager();
        PageEntity page = pageManager.getPage(mDrawing.getId(), position);
        if (page != null) {
            mDrawingFragment.changePage(page.getNumber());
        }
        updatePageButtonsState();
    }

    @Override
    public void onPickerPageItemDelete(int position) {

    }

    @Override
    public void onPickerAddPageItemClick() {

    }

    /**
     * Logs the missing id, whether a user email is stored, and the ids of all local drawings, then
     * records an exception, so a missing board can be traced back to what was stored on the
     * device.
     */
    private void sendNullDrawingLogs() {
        LogUtils.log(String.format(Locale.ENGLISH, "Board id = %d", mDrawingId), FinishedSessionActivity.class);
        LogUtils.log(String.format("Is signed in = %b", !TextUtils.isEmpty(Preferences.USER_EMAIL.get(this, null))), FinishedSessionActivity.class);
        List<DrawingEntity> drawings = DrawingManager.getAllDrawings();
        List<Long> ids = new ArrayList<>();
        for (DrawingEntity drawing : drawings) {
            ids.add(drawing.getId());
        }
        LogUtils.log(String.format("Drawing ids: %s", ids), FinishedSessionActivity.class);
        LogUtils.logException(new IllegalArgumentException("Board not found"));
    }

    private void updatePageButtonsState() {
        // Layouts without the next button skip the label and button updates entirely.
        if (mNextPageButton == null) return;

        // Converts the 0-based picker position to a 1-based page; position 0 of 3 pages shows
        // "1/3", enables next and disables previous.
        int currentPage = mPagePickerFragment.getSelectedPagePosition() + 1;
        int pagesCount = mPagePickerFragment.getPagesCount();
        // The counter text is written only when the picker button is a TextView in the current
        // layout.
        if (mPagePickerButton instanceof TextView) {
            ((TextView) mPagePickerButton).setText(currentPage + "/" + pagesCount);
        }

        mNextPageButton.setEnabled(currentPage < pagesCount);
        mPreviousPageButton.setEnabled(currentPage > 1);
    }

    @Override
    public void onCloseChatClick() {
        closeChat();
    }

    @Override
    public void onSendMessageClick(String text) {

    }

    private void openParticipants() {
        // Works the same way as openChat: it measures the container if it has no width yet, then
        // slides it in from the right over 150 ms and shows it as the slide starts.
        if (mParticipantsContainer.getMeasuredWidth() == 0) {
            mParticipantsContainer.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        mParticipantsContainer.setTranslationX(mParticipantsContainer.getMeasuredWidth());
        mParticipantsContainer.animate()
                .translationX(0)
                .setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mParticipantsContainer.setVisibility(View.VISIBLE);
                    }
                })
                .start();
    }


    private boolean isParticipantsOpen() {
        return mParticipantsContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public void closeParticipantsIfShown() {
        // Returns early when the panel is already hidden so that calling this from the fragment
        // repeatedly does not replay the slide-out.
        if (!isParticipantsOpen()) {
            return;
        }
        mParticipantsContainer.setTranslationX(0);
        mParticipantsContainer.animate()
                .translationX(mParticipantsContainer.getMeasuredWidth())
                .setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mParticipantsContainer.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    @Override
    public void onInviteParticipantClick() {

    }

    @Override
    public void onChangeChatState() {

    }

    /**
     * SparseIntArray is not Serializable; this subclass adds no fields and writes and reads the
     * entries itself, so the map can be passed to putSerializable.
     */
    private static class SerializableSparseIntArray extends SparseIntArray implements Serializable {

        /**
         * Writes the entry count followed by each key and value pair in index order; for example,
         * {3→7, 5→2} is written as 2, 3, 7, 5, 2.
         */
        private void writeObject(ObjectOutputStream output) throws IOException {
            output.writeInt(size());
            for (int i = 0; i < size(); i++) {
                output.writeInt(keyAt(i));
                output.writeInt(valueAt(i));
            }
        }

        /**
         * SparseIntArray is not Serializable, so Java serialization runs its no-arg constructor
         * first and the map starts empty; the loop then reads as many key/value pairs as
         * writeObject recorded and puts them back.
         */
        private void readObject(ObjectInputStream input) throws IOException {
            for (int count = input.readInt(); count > 0; count--) {
                put(input.readInt(), input.readInt());
            }
        }
    }
}
