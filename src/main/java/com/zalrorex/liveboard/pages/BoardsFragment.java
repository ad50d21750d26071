/*
 * Shows the user's boards in a grid and keeps that grid in step with local storage and background
 * work. Each search, sort or group-filter change and each relevant task result ends in
 * reloadContent, which queries DrawingManager with the current group, search and sort fields and
 * hands the list to BoardsAdapter. The sync, session and account executors are held and observed
 * only between onStart and onStop; outside that window those fields are null. Deletion has two
 * phases: the board is first marked deleted and hidden, and it is removed through the sync
 * executor only when the undo snackbar closes without its action.
 */
package com.zalrorex.liveboard.pages;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.zalrorex.liveboard.LiveBoardApplication;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.BoardsAdapter;
import com.zalrorex.liveboard.domain.AccountTaskExecutor;
import com.zalrorex.liveboard.domain.SessionTaskExecutor;
import com.zalrorex.liveboard.domain.SyncTaskExecutor;
import com.zalrorex.liveboard.domain.manager.DrawingManager;
import com.zalrorex.liveboard.domain.manager.FileManager;
import com.zalrorex.liveboard.domain.manager.PageManager;
import com.zalrorex.liveboard.pages.activities.MainActivity;
import com.zalrorex.liveboard.persistence.AccountPreferences;
import com.zalrorex.liveboard.persistence.GeneralPreferences;
import com.zalrorex.liveboard.persistence.data.DrawingMeta;
import com.zalrorex.liveboard.persistence.data.SortType;
import com.zalrorex.liveboard.persistence.entity.DrawingEntity;
import com.zalrorex.liveboard.persistence.entity.PageEntity;
import com.zalrorex.liveboard.util.AnalyticsUtils;
import com.zalrorex.liveboard.util.BoardMenuEventsHandler;
import com.zalrorex.liveboard.util.DisplayUtilKt;
import com.zalrorex.liveboard.util.IntentUtils;
import com.zalrorex.liveboard.util.LogUtils;
import com.zalrorex.liveboard.util.NetworkUtil;
import com.zalrorex.liveboard.widget.Filterable;
import com.zalrorex.liveboard.widget.PaddingItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Filterable supplies onSearch, onSort and onFilter; the dialog listener interfaces deliver
 * rename, move, PDF and thumbnail results back to this fragment.
 */
public class BoardsFragment extends Fragment
        implements Filterable,
        RenameItemDialog.Listener,
        MoveDashboardItemToGroupDialog.Listener,
        ExportPdfDialog.Listener,
        GenerateThumbnailsDialog.Listener {

    /**
     * Debounce window for onSearch: a reload runs only after 300 ms pass without another query.
     */
    private static final int SEARCH_DELAY_MILLIS = 300;

    private RecyclerView mRecyclerView;
    private BoardsAdapter mBoardsAdapter;
    private ImageView mNoBoardImage;
    private TextView mNoBoardMessage;
    private Group mNoBoardGroup;
    private BoardMenuEventsHandler mBoardMenuEventsHandler;
    private Snackbar mDeleteDrawingSnackbar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * onSearch uses this handler only for the debounced reload, so it clears all pending work on
     * the handler before posting.
     */
    private Handler mHandler = new Handler();

    /**
     * Current group filter, search text and sort order; reloadContent reads all three on every
     * reload and passes a null group or search straight to DrawingManager.
     */
    private String mGroupId;
    private String mSearchParam;
    private SortType mSortType;

    /**
     * Assigned in onStart and set back to null in onStop, so only code running between those calls
     * can use them; onRefresh checks for null and falls back to a local reload.
     */
    private SyncTaskExecutor mSyncTaskExecutor;
    private SessionTaskExecutor mSessionTaskExecutor;
    private AccountTaskExecutor mAccountTaskExecutor;

    public static BoardsFragment newInstance() {
        return new BoardsFragment();
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);

        // Rejects hosts that are not an AppCompatActivity before the menu handler is built from
        // the context.
        if (!(context instanceof AppCompatActivity)) {
            throw new IllegalArgumentException("This fragment needs AppCompatActivity");
        }

        // The menu handler for board items needs the host activity, so it is built here; onDelete
        // is overridden so that deletes go through this fragment's delete(), which hides the board
        // and offers undo.
        mBoardMenuEventsHandler = new BoardMenuEventsHandler((MainActivity) context, getChildFragmentManager()) {

            @Override
            public void onDelete(long drawingId) {
                BoardsFragment.this.delete(drawingId);
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sortValue = GeneralPreferences.INSTANCE.getSORT_TYPE().get(requireContext());
        // Any stored value other than the CREATED_DATE name, including no value at all, selects
        // UPDATED_DATE.
        mSortType = SortType.CREATED_DATE.name().equals(sortValue) ? SortType.CREATED_DATE : SortType.UPDATED_DATE;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // bindViews must run before initRecyclerView, which configures mRecyclerView, and
        // initRecyclerView must run before updateAccountSettings, which calls into mBoardsAdapter.
        bindViews(view);
        initRecyclerView();

        mNoBoardImage.setImageResource(R.drawable.ic_no_board);
        mNoBoardMessage.setText(R.string.boards_fragment_msg_no_boards);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                View view = getView();
                if (view == null) return;

                // When offline, or when the fragment is stopped and mSyncTaskExecutor is null, the
                // refresh becomes a local reload plus a no-connection message; otherwise the
                // spinner keeps running until mSyncTaskObs turns it off on a task 6 result.
                if (!BoardsFragment.this.hasConnection() || mSyncTaskExecutor == null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    reloadContent();
                    Snackbar.make(view, R.string.error_no_connection, Snackbar.LENGTH_SHORT).show();
                } else {
                    mSyncTaskExecutor.syncBoardsPreviews();
                }
            }
        });
        updateAccountSettings();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getContext() == null) return;

        // subscribe for synchronization result
        mSyncTaskExecutor = SyncTaskExecutor.getInstance((LiveBoardApplication) requireContext().getApplicationContext());
        // The executors are per-application instances; the observers are registered on every start
        // and the references are dropped again in onStop.
        mSyncTaskExecutor.addObserver(this, mSyncTaskObs, 1);

        mSessionTaskExecutor = SessionTaskExecutor.getInstance((LiveBoardApplication) requireContext().getApplicationContext());
        mSessionTaskExecutor.addObserver(this, mSessionTaskObs, 1);

        mAccountTaskExecutor = AccountTaskExecutor.getInstance((LiveBoardApplication) requireContext().getApplicationContext());
        mAccountTaskExecutor.addObserver(this, mAccountTaskObs, 16);

        // Reloads on each start so that changes made while the fragment was stopped appear.
        reloadContent();
    }

    @Override
    public void onConfigurationChanged(@NotNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tablets keep the span count chosen in initRecyclerView; only phones change columns on
        // rotation.
        if (getResources().getBoolean(R.bool.isTablet)) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        // Past the tablet check this is 2, so phones show 2 columns in portrait and 3 in
        // landscape.
        int spanCount = getResources().getBoolean(R.bool.isTablet) ? 3 : 2;

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((GridLayoutManager) layoutManager).setSpanCount(spanCount);
        } else {
            ((GridLayoutManager) layoutManager).setSpanCount(spanCount + 1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getContext() == null) return;

        // Once these are null, calls that need an executor wait until the next onStart; onRefresh
        // falls back to a local reload instead.
        mSyncTaskExecutor = null;
        mSessionTaskExecutor = null;
        mAccountTaskExecutor = null;

        // Dismissing a visible undo snackbar fires its onDismissed with a non-action event, so a
        // pending delete is committed when the fragment stops.
        if (mDeleteDrawingSnackbar != null && mDeleteDrawingSnackbar.isShown()) {
            mDeleteDrawingSnackbar.dismiss();
        }
    }

    @Override
    public void onDetach() {
        // Removes the menu handler, which holds the host activity, from the adapter.
        if (mBoardsAdapter != null) {
            mBoardsAdapter.setListener(null);
        }
        super.onDetach();
    }

    private void bindViews(View view) {
        mRecyclerView = view.findViewById(R.id.itemsList);
        mNoBoardImage = view.findViewById(R.id.noItemImage);
        mNoBoardMessage = view.findViewById(R.id.noItemMessage);
        mNoBoardGroup = view.findViewById(R.id.vg_no_board);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
    }

    private void initRecyclerView() {
        AppCompatActivity context = (AppCompatActivity) requireActivity();
        int displayWidth = DisplayUtilKt.getDisplayWidth(context);
        // Columns are how many 180 dp cells (250 dp on tablets) fit across the screen; for
        // example, a 1080 px wide phone at 3 px per dp fits 1080 / 540 = 2.
        int spanCount = displayWidth / DisplayUtilKt.dpToPixel(context, getResources().getBoolean(R.bool.isTablet) ? 250 : 180);

        mBoardsAdapter = new BoardsAdapter(context);
        // Each item is as wide as its column minus 16 dp; in the example above that is 540 - 48 =
        // 492 px.
        mBoardsAdapter.setBoardItemWidth((displayWidth / spanCount) - DisplayUtilKt.dpToPixel(context, 16f));
        mBoardsAdapter.setListener(mBoardMenuEventsHandler);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 1 stretch across the whole row and every other type takes one
                // column; the count is read on each call, so it follows later changes made in
                // onConfigurationChanged.
                return (mBoardsAdapter.getItemViewType(position) == 1)
                        ? layoutManager.getSpanCount() : 1;
            }
        });

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mBoardsAdapter);

        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        if (itemAnimator != null) {
            // Shortens remove animations to 100 ms.
            itemAnimator.setRemoveDuration(100);
        }

        int itemPadding = DisplayUtilKt.dpToPixel(context, 4f);
        mRecyclerView.addItemDecoration(new PaddingItemDecoration(itemPadding));
    }

    /**
     * Makes the adapter reread its account-dependent configuration; it does nothing when detached
     * and must not run before initRecyclerView has created mBoardsAdapter.
     */
    private void updateAccountSettings() {
        if (getContext() == null) return;
        mBoardsAdapter.reloadAccountConfig();
    }

    @Override
    public void onSearch(String query) {
        // The query is stored even when the view is gone, so the next reload still uses it.
        mSearchParam = query;

        // Each call cancels the previous pending reload, so typing "abc" quickly causes one
        // reload, 300 ms after the last key.
        mHandler.removeCallbacksAndMessages(null);
        if (getView() == null) return;

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadContent();
            }
        }, SEARCH_DELAY_MILLIS);
    }

    @Override
    public void onSort(SortType sortType) {
        // Reloads right away; reloadContent itself ignores the call before the adapter exists or
        // after detach.
        mSortType = sortType;
        reloadContent();
    }

    @Override
    public void onFilter(String groupId) {
        mGroupId = groupId;
        // The group is kept even without a view, so the next reload applies it.
        if (getView() == null) return;
        reloadContent();
    }

    @Override
    public void onRenameDashboardItem(long drawingId, @NotNull String value, int position) {
        // Needs the fragment to be started, since mSyncTaskExecutor is set only between onStart
        // and onStop.
        mSyncTaskExecutor.renameBoard(drawingId, value);
    }

    @Override
    public void onMoveDashboardItem(long drawingId, @NotNull String groupId) {
        // Moving a board needs a connection; when offline the user only sees a message and nothing
        // changes.
        if (hasConnection()) {
            mSyncTaskExecutor.changeBoardGroup(drawingId, groupId);
        } else {
            Toast.makeText(getContext(),
                    R.string.error_no_connection, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPdfCreated(@NotNull File pdfFile) {
        FragmentActivity context = getActivity();
        if (context == null) return;

        // getUriForFile turns the PDF path into a content URI under this authority, which must
        // match the app's declared FileProvider.
        Uri pdfFileUri = FileProvider.getUriForFile(
                context, "com.zalrorex.liveboard.fileProvider", pdfFile);

        Intent shareIntent = IntentUtils.createPdfShareIntent(context, pdfFileUri);
        // Lets the app picked in the chooser read the content URI without holding storage
        // permission itself.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Falls back to a snackbar when IntentUtils.ensureApplication reports that no app can take
        // the intent.
        if (IntentUtils.ensureApplication(context, shareIntent)) {
            startActivity(Intent.createChooser(shareIntent, "Share File"));
        } else {
            Snackbar.make(requireView(),
                    R.string.warning_share_pdf_app_not_found, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onThumbnailsGeneratedForShare(long boardId) {
        FragmentActivity context = getActivity();
        if (context == null) return;

        // Each page's image is looked up in the temp location by board id and page number, in the
        // order PageManager returns the pages.
        List<PageEntity> pages = PageManager.getPages(boardId);

        List<Uri> uris = new ArrayList<>();

        for (PageEntity pageEntity : pages) {
            Uri imageUri = FileProvider.getUriForFile(context, "com.zalrorex.liveboard.fileProvider",
                    FileManager.Companion.getTempPageImage(context, boardId, pageEntity.getNumber()));
            uris.add(imageUri);
        }

        Intent shareIntent = IntentUtils.createImageShareIntent(context, uris.toArray(new Uri[uris.size()]));

        if (IntentUtils.ensureApplication(context, shareIntent)) {
            startActivity(Intent.createChooser(shareIntent, "Share File"));
        } else {

            Toast.makeText(context,
                    R.string.warning_board_share_app_not_found, Toast.LENGTH_LONG).show();
        }
    }

    private Observer<SyncTaskExecutor.Task> mSyncTaskObs = new Observer<SyncTaskExecutor.Task>() {
        @Override
        public void onChanged(SyncTaskExecutor.Task task) {
            // Task 6 drives the pull-to-refresh spinner: result 0 turns it on, result 1 turns it
            // off and reloads, and result 2 turns it off and shows the task's error message if it
            // has one.
            if (task.getTask() == 6) {

                if (task.getResult() == 1) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    reloadContent();
                } else if (task.getResult() == 2) {
                    mSwipeRefreshLayout.setRefreshing(false);

                    Integer errorMsgRes = task.getErrorMsgRes();
                    if (errorMsgRes != null) {
                        Snackbar.make(requireView(), errorMsgRes, Snackbar.LENGTH_SHORT).show();
                    }
                } else if (task.getResult() == 0) {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            } else if (task.getTask() == 5
                    || task.getTask() == 2
                    || task.getTask() == 1) {

                // For tasks 5, 2 and 1 only success matters, and it triggers a reload.
                if (task.getResult() == 1) {
                    reloadContent();
                }
            } else if (task.getTask() == 7) {
                if (task.getResult() == 1) {

                    // On success of task 7, request code 2 goes on to export the target board and
                    // request code 1 goes on to share it; with either code or any other, the board
                    // is then flagged for the adapter and the list reloaded.
                    if (task.getRequestCode() == 2) {
                        mBoardMenuEventsHandler.startExportProcess(task.getTargetId());
                    } else if (task.getRequestCode() == 1) {
                        mBoardMenuEventsHandler.onShare(task.getTargetId());
                    }
                    mBoardsAdapter.setNeedReloadBoardId(task.getTargetId());
                    reloadContent();
                }
            }
        }
    };

    private Observer<SessionTaskExecutor.Task> mSessionTaskObs = new Observer<SessionTaskExecutor.Task>() {
        @Override
        public void onChanged(SessionTaskExecutor.Task task) {
            // Success of task 18 flags that board for the adapter before reloading; task 11
            // reloads only when it succeeds and its data equals 2.
            if (task.getTask() == 18) {
                if (task.getResult() == 1) {
                    mBoardsAdapter.setNeedReloadBoardId(task.getBoardId());
                    reloadContent();
                }
            } else if (task.getTask() == 11) {
                if (task.getResult() == 1
                        && ((int) task.getData() == 2)) {
                    reloadContent();
                }
            }
        }
    };

    private final Observer<AccountTaskExecutor.Task> mAccountTaskObs = new Observer<AccountTaskExecutor.Task>() {
        @Override
        public void onChanged(AccountTaskExecutor.Task task) {
            if (task.getTask() == 12
                    || task.getTask() == 10
                    || task.getTask() == 3) {
                // After tasks 12, 10 or 3 succeed, the adapter rereads account settings, and
                // request code 2 also retries the PDF export.
                if (task.getResult() == 1) {
                    updateAccountSettings();

                    if (task.getRequestCode() == 2) {
                        AccountPreferences accountPreferences = AccountPreferences.Companion.current(requireContext());
                        // With the export right and an Integer board id in the return data, the
                        // board is exported; with the right but no Integer id, nothing happens;
                        // with no account or without the right, the subscription screen opens
                        // instead.
                        if (accountPreferences != null
                                && accountPreferences.getCanExportPDF().get(requireContext())) {
                            if (task.getReturnData() instanceof Integer) {
                                Integer boardId = (Integer) task.getReturnData();
                                mBoardMenuEventsHandler.exportBoardAsPdf(boardId);
                            }
                        } else {
                            SubscriptionsDialog.showSubscriptionScreen(BoardsFragment.this, 6);
                        }
                    }
                }
            }
        }
    };

    private void reloadContent() {
        // Skips the reload before onCreateView has built the adapter and while the fragment is
        // detached.
        if (mBoardsAdapter == null) return;
        if(getContext() == null) return;
        // Pull-to-refresh is offered only to signed-in users.
        mSwipeRefreshLayout.setEnabled(isSignedIn());

        List<DrawingMeta> drawingMetas = DrawingManager.getDrawingsSorted(mGroupId, mSearchParam, mSortType);

        // The empty-state group is shown exactly when the query returns no boards, for example a
        // search that matches nothing.
        mNoBoardGroup.setVisibility(drawingMetas.isEmpty() ? View.VISIBLE : View.GONE);

        mBoardsAdapter.reloadListWithDates(drawingMetas, mSortType);
    }

    private void delete(long drawingId) {
        // first we mark drawing as deleted only to show it deleted and to give chance to undo
        DrawingEntity drawing = DrawingManager.getDrawing(drawingId);

        // An unknown id is logged and reported, and the list is reloaded so that a stale item
        // disappears.
        if (drawing == null) {
            LogUtils.logException(new IllegalArgumentException("Board not found id: " + drawingId));

            Snackbar.make(requireView(), R.string.error_board_not_found, Snackbar.LENGTH_SHORT).show();
            reloadContent();
            return;
        }

        // A board with a server id needs a connection to delete; a board that exists only locally
        // can be deleted offline.
        if (!TextUtils.isEmpty(drawing.getServerId()) && !hasConnection()) {
            Toast.makeText(getContext(), R.string.error_no_connection, Toast.LENGTH_LONG).show();
            return;
        }

        // we mark deleted to hide drawing until user press undo or snackbar dismissed
        drawing.setMarkedDeleted(true);
        DrawingManager.updateDrawing(drawing);
        reloadContent();

        if (getView() == null) return;

        // Copied into a local so the dismiss callback still has the executor after onStop has set
        // the field to null, since onStop itself dismisses this snackbar.
        SyncTaskExecutor syncTaskExecutor = mSyncTaskExecutor;
        mDeleteDrawingSnackbar = Snackbar.make(
                getView(), R.string.boards_fragment_msg_drawing_deleted, Snackbar.LENGTH_LONG)
                .setAction(R.string.boards_button_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsUtils.logEvent("board_delete_undo");

                        // user chooses to undo, unmark deleted flag to keep the drawing
                        if (drawing.isMarkedDeleted()) {
                            // Restores the board only while it is still marked, so repeated clicks
                            // change nothing further.
                            drawing.setMarkedDeleted(false);
                            DrawingManager.updateDrawing(drawing);
                            reloadContent();
                        }
                    }
                })
                .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        // Clears the field first so onStop does not try to dismiss a snackbar that
                        // is already gone; a timeout, a swipe, onStop or a newer snackbar
                        // replacing this one all count as non-action events.
                        mDeleteDrawingSnackbar = null;
                        if (event != BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION) {
                            // drawing is really deleted only once the snackbar is dismissed without undo
                            syncTaskExecutor.deleteBoard(drawingId);
                        }
                    }
                });
        mDeleteDrawingSnackbar.show();
    }

    private boolean isSignedIn() {
        // A user counts as signed in when a current account is stored in general preferences.
        return GeneralPreferences.INSTANCE.getCURRENT_ACCOUNT().get(getContext()) != null;
    }

    private boolean hasConnection() {
        // Reports no connection while the fragment is detached.
        if (getContext() == null) return false;
        return NetworkUtil.hasConnection(getContext());
    }
}
