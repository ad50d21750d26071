/*
 * Shows the user's drawings as a grid and reloads them from DrawingManager whenever the search
 * text, group filter or sort order changes. Item actions go to one of three places: the hosting
 * activity (sync, PDF export, progress), the Listener (rejoin) or a bound SyncService (download,
 * copy, server delete). The list itself is always read locally in reloadContent. Network work runs
 * as observable SyncService tasks, and one observer, mTaskObs, handles all of them: it toggles the
 * host's progress indicator, then opens the resulting screen or refreshes the list. The service is
 * bound in onStart and unbound in onStop, and mSyncService stays null until onServiceConnected
 * first runs.
 */
package com.zalrorex.liveboard.pages;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.DashboardAdapter;
import com.zalrorex.liveboard.domain.SyncService;
import com.zalrorex.liveboard.domain.manager.DrawingManager;
import com.zalrorex.liveboard.domain.manager.PageManager;
import com.zalrorex.liveboard.persistence.entity.DrawingEntity;
import com.zalrorex.liveboard.util.AnalyticsUtils;
import com.zalrorex.liveboard.util.LogUtils;
import com.zalrorex.liveboard.util.NetworkUtil;
import com.zalrorex.liveboard.util.Preferences;
import com.zalrorex.liveboard.widget.Filterable;
import com.zalrorex.liveboard.widget.PaddingItemDecoration;

import java.util.List;

/**
 * The search, sort and filter callbacks all store their new value and then rebuild the list
 * through reloadContent.
 */
public class SessionsFragment extends Fragment implements DashboardAdapter.Listener,
        RenameDashboardItemDialog.Listener, Filterable {

    private RecyclerView mRecyclerView;
    private ImageView mEmptyContentImage;
    private TextView mEmptyContentMessage;
    private View mEmptyContentContainer;
    private DashboardAdapter mDashboardAdapter;
    /**
     * Both start from the fragment arguments, are replaced by onSearch and onFilter, and are
     * passed unchanged to DrawingManager.getDrawingsSorted.
     */
    private String mSearchParam;
    private String mGroupId;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set while a delete-undo snackbar is on screen and cleared in its onDismissed callback.
     */
    private Snackbar mDeleteDrawingSnackbar;
    private SortType mSortType;
    private Listener mListener;
    /**
     * Created on the thread that constructs the fragment and used only to debounce onSearch.
     */
    private Handler mHandler = new Handler();
    /**
     * Both handlers come from the host activity in onAttach and are set to null in onDetach.
     */
    private SyncHandler mSyncHandler;
    private PdfExportHandler mPdfExportHandler;
    /**
     * Assigned in onServiceConnected, so it is null until the first connection.
     */
    private SyncService mSyncService;

    /**
     * onCreateView reads these arguments back, so the keys here must match the keys used there.
     */
    public static SessionsFragment newInstance(String searchParam, String groupId, int boardId) {
        Bundle bundle = new Bundle();
        bundle.putString("arg.search_param", searchParam);
        bundle.putString("arg.group_id", groupId);
        bundle.putInt("arg.live_board_id", boardId);
        SessionsFragment fragment = new SessionsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment takes precedence over the activity as Listener; if the chosen object
        // does not implement it, the cast throws ClassCastException and attaching fails.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : context);
        // The activity itself must implement SyncHandler and PdfExportHandler, even when a parent
        // fragment supplies the Listener.
        mSyncHandler = (SyncHandler) context;
        mPdfExportHandler = (PdfExportHandler) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_boards, null);
        bindViews(view);
        // initRecyclerView creates mDashboardAdapter, and reloadContent returns early until it
        // exists, so this call must come before the reload below.
        initRecyclerView();
        mEmptyContentImage.setImageResource(2131230905);
        mEmptyContentMessage.setText(R.string.sessions_empty);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mSearchParam = bundle.getString("arg.search_param", null);
            mGroupId = bundle.getString("arg.group_id", null);
        }
        // A missing or unrecognised stored value falls back to NAME; for example, a stored
        // "OLDEST" selects OLDEST, while any other string selects NAME.
        String sortType = Preferences.SORT_TYPE.get(getContext(), SortType.NAME.name());
        if (SortType.NEWEST.name().equals(sortType)) {
            mSortType = SortType.NEWEST;
        } else if (SortType.OLDEST.name().equals(sortType)) {
            mSortType = SortType.OLDEST;
        } else {
            mSortType = SortType.NAME;
        }
        reloadContent();
        // Pull-to-refresh asks the host to sync only when online. Otherwise the spinner stops at
        // once, and hasConnection has already shown its toast.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (hasConnection() && mSyncHandler != null) {
                    mSyncHandler.syncBoards();
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed, and the binding lasts only from start to
        // stop.
        getContext().bindService(new Intent(getContext(), SyncService.class), mSyncServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unbindService(mSyncServiceConnection);
        // Dismissing here fires onDismissed with an event other than DISMISS_EVENT_ACTION, so a
        // pending delete is still sent to the server.
        if (mDeleteDrawingSnackbar != null && mDeleteDrawingSnackbar.isShown()) {
            mDeleteDrawingSnackbar.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablets keep their column count across rotations. On phones, portrait gets 2 columns and
        // landscape 3, matching initRecyclerView.
        if (getResources().getBoolean(R.bool.isTablet)) return;
        int spanCount = getResources().getBoolean(R.bool.isTablet) ? 3 : 2;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((GridLayoutManager)mRecyclerView.getLayoutManager()).setSpanCount(spanCount);
        } else {
            ((GridLayoutManager)mRecyclerView.getLayoutManager()).setSpanCount(spanCount + 1);
        }
    }

    @Override
    public void onSearch(String searchParam) {
        this.mSearchParam = searchParam;
        // Each call cancels the pending reload, so a burst of typing reloads only once, 300 ms
        // after the last call. For example, three calls 100 ms apart give a single reload 300 ms
        // after the third.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadContent();
            }
        }, 300);
    }

    @Override
    public void onSort(SortType sortType) {
        this.mSortType = sortType;
        reloadContent();
    }

    @Override
    public void onFilter(String groupId) {
        mGroupId = groupId;
        // Stops any running refresh spinner before the newly filtered list is shown.
        mSwipeRefreshLayout.setRefreshing(false);
        reloadContent();
    }

    @Override
    public void onItemClick(long id) {
        AnalyticsUtils.logEvent("Open drawing");
        LogUtils.log(String.format("OnItemClick. id = %s", id), SessionsFragment.class);
        DrawingEntity drawing = DrawingManager.getDrawing(id);
        // Offline, a finished drawing opens only if its pages are stored locally. An unfinished
        // one only shows a warning, after hasConnection's own toast.
        if (!hasConnection()) {
            if (drawing.isFinished()) {
                if (!PageManager.pagesExist(id)) {
                    Toast.makeText(getContext(), getString(R.string.drawing_not_loaded), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = FinishedSessionActivity.makeIntent(getActivity(), id);
                getActivity().startActivityForResult(intent, 100);
            } else {
                Toast.makeText(getContext(), getString(R.string.finished_session_warning), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Online, a finished drawing is first downloaded as a service task, and mTaskObs opens it
        // when the task reports result 1. An unfinished drawing goes to the listener to rejoin.
        // The click is ignored while the service is not yet bound.
        if (drawing.isFinished()) {
            if (mSyncService == null) return;
            mSyncService.downloadBoardData(drawing.getId(), 3)
                    .observe(this, mTaskObs);
        } else {
            mListener.onRejoin(drawing);
        }
    }

    @Override
    public void onCopy(long id, int type) {
        if (hasConnection()) {
            // Nothing happens offline apart from the toast. Online, the copy task's progress and
            // outcome are handled by mTaskObs.
            mSyncService.copyBoard(id).observe(this, mTaskObs);
        }
    }

    @Override
    public void onExportAsPdf(long id) {
        mPdfExportHandler.onExportAsPdf(id);
    }

    @Override
    public void onShare(long id, int type) {

    }

    @Override
    public void onMove(long id, int type) {

    }

    @Override
    public void onRename(long id, String name, int type) {

    }

    @Override
    public void onDelete(long id, final int type) {
        // Only items whose view type is BOARD are handled, and other types do nothing. Offline,
        // the delete is refused after hasConnection's toast.
        if (DashboardAdapter.ViewType.BOARD.ordinal() == type) {
            AnalyticsUtils.logEvent("Delete", "Item type", "Drawing");
            if (hasConnection()) {
                delete(id);
            }
        }
    }

    /**
     * Deletes in two phases. The drawing is marked deleted locally at once, so the reload hides
     * it. The server delete waits until the snackbar is dismissed by any event other than pressing
     * its undo action.
     */
    private void delete(long id) {
        final DrawingEntity drawing = DrawingManager.getDrawing(id);
        drawing.setMarkedDeleted(true);
        DrawingManager.updateDrawing(drawing);
        reloadContent();
        mDeleteDrawingSnackbar = Snackbar.make(getView(), R.string.drawing_deleted, Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo clears the local flag and restores the list item. Pressing the
                        // action then dismisses the snackbar with DISMISS_EVENT_ACTION, so the
                        // server delete is skipped.
                        if (drawing.isMarkedDeleted()) {
                            drawing.setMarkedDeleted(false);
                            DrawingManager.updateDrawing(drawing);
                            reloadContent();
                        }
                        AnalyticsUtils.logEvent("Undo delete drawing");
                    }
                })
                .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Cleared first, so onStop no longer finds a snackbar to dismiss.
                        mDeleteDrawingSnackbar = null;
                        // Delete on the server unless the user pressed undo
                        if (event != BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION) {
                            mSyncService.deleteBoard(drawing.getId());
                        }
                    }
                });
        mDeleteDrawingSnackbar.show();
    }

    @Override
    public void onRenameDashboardItem(long id, String title, int type) {

    }

    private void reloadContent() {
        // Returns early before onCreateView has built the adapter, or once the fragment has no
        // context, so such calls change nothing.
        if (mDashboardAdapter == null || getContext() == null) return;
        // Pull-to-refresh is available only when a user email is stored.
        mSwipeRefreshLayout.setEnabled(isSignedIn());
        List<DrawingEntity> data = DrawingManager.getDrawingsSorted(mGroupId, true, mSearchParam, mSortType);
        // The empty-state view appears whenever the query returns no drawings, including when the
        // search text alone excludes every drawing.
        mEmptyContentContainer.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
        mDashboardAdapter.submitList(DashboardAdapter.mapToDashboardItem(data));
    }

    private void bindViews(View view) {
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mEmptyContentImage = view.findViewById(R.id.empty_content_image);
        mEmptyContentMessage = view.findViewById(R.id.empty_content_message);
        mEmptyContentContainer = view.findViewById(R.id.empty_content_container);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
    }

    private void initRecyclerView() {
        // Columns: 2 on a phone in portrait, 3 on a phone in landscape, and 3 on a tablet in
        // either orientation.
        int spanCount = getResources().getBoolean(R.bool.isTablet) ? 3 : 2;
        if (!getResources().getBoolean(R.bool.isTablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount += 1;
        }
        mDashboardAdapter = new DashboardAdapter(getActivity(), this);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(mDashboardAdapter);
        mRecyclerView.getItemAnimator().setRemoveDuration(100);
        // 12 dp converted to pixels for the current screen density, for example 36 px at density
        // 3.0.
        int paddingPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        mRecyclerView.addItemDecoration(new PaddingItemDecoration(paddingPx));
    }

    /**
     * On connect, the observer is re-attached to every task the service returns for the value 3,
     * the same value onItemClick passes to downloadBoardData. A download started before a stop
     * therefore still reaches mTaskObs after restart.
     */
    private ServiceConnection mSyncServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder b) {
            mSyncService = ((SyncService.LocaleBinder)b).getService();
            List<SyncService.Task> tasks = mSyncService.getTasksByWhom(3);
            for (SyncService.Task task : tasks) {
                task.observe(SessionsFragment.this, mTaskObs);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Results 2 and 1 both hide progress. For result 1 the task code then decides the next step: 8
     * opens BoardActivity with request code 100, 7 opens FinishedSessionActivity, and any other
     * code reloads the list. Any other result shows progress.
     */
    private Observer<SyncService.Task> mTaskObs = new Observer<SyncService.Task>() {
        @Override
        public void onChanged(SyncService.Task task) {
            if (task.result == 2) {
                dismissProgress();
            } else if (task.result == 1) {
                dismissProgress();
                if (task.task == 8) {
                    Intent intent = BoardActivity.makeIntent(getActivity(), task.target);
                    getActivity().startActivityForResult(intent, 100);
                } else if (task.task == 7) {
                    Intent intent = FinishedSessionActivity.makeIntent(getActivity(), task.target);
                    startActivity(intent);
                } else {
                    reloadContent();
                }
            } else {
                showProgress();
            }
        }
    };

    private void showProgress() {
        // The host context must implement ProgressHandler. After detach the context is null, and
        // the null check then skips the call.
        ProgressHandler progressHandler = (ProgressHandler)getContext();
        if (progressHandler != null) {
            progressHandler.showProgress();
        }
    }

    private void dismissProgress() {
        ProgressHandler progressHandler = (ProgressHandler)getContext();
        if (progressHandler != null) {
            progressHandler.dismissProgress();
        }
    }

    private boolean isSignedIn() {
        // Signed in here means only that a user email is stored in preferences.
        return Preferences.USER_EMAIL.get(getContext(), null) != null;
    }

    private boolean hasConnection() {
        // Shows its own toast when offline, so callers return false without a message of their
        // own.
        if (!NetworkUtil.hasConnection(getContext())) {
            Toast.makeText(getContext(), R.string.no_internet_connection_massage, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onDetach() {
        // Runs before super.onDetach, while getContext() still returns the host, so any progress
        // shown through it is hidden.
        dismissProgress();
        mDashboardAdapter.removeListener();
        mSyncHandler = null;
        mPdfExportHandler = null;
        super.onDetach();
    }

    /**
     * Supplied by the parent fragment or, when there is none, the activity, as chosen in onAttach.
     */
    public interface Listener {
        public void onRejoin(DrawingEntity item);
    }

}
