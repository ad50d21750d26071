/*
 * Shows the user's recordings in a grid, filtered by group and search text, and lets each item be
 * opened, shared, renamed, copied, moved or deleted. Reads go straight through RecordingManager,
 * while syncing, copying, deleting and fetching a file Uri go to SyncTaskExecutor. Its task
 * updates come back through one observer that toggles progress and reloads the list. Search and
 * filter values are stored in fields and applied by reloadContent, which does nothing until
 * onCreateView builds the adapter. A recording without a local file is validated and then fetched
 * asynchronously, and mShareFetchedUri decides whether the arriving Uri is shared or played.
 */
package com.zalrorex.liveboard.pages;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zalrorex.liveboard.LiveBoardApplication;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.DashboardAdapter;
import com.zalrorex.liveboard.domain.SyncTaskExecutor;
import com.zalrorex.liveboard.domain.TaskExecutor;
import com.zalrorex.liveboard.domain.manager.GroupContactManager;
import com.zalrorex.liveboard.domain.manager.RecordingManager;
import com.zalrorex.liveboard.persistence.entity.RecordingEntity;
import com.zalrorex.liveboard.persistence.entity.RecordingStatus;
import com.zalrorex.liveboard.persistence.entity.RecordingType;
import com.zalrorex.liveboard.util.AnalyticsUtils;
import com.zalrorex.liveboard.util.FileUtility;
import com.zalrorex.liveboard.util.IntentUtils;
import com.zalrorex.liveboard.util.LogUtils;
import com.zalrorex.liveboard.util.Preferences;
import com.zalrorex.liveboard.widget.Filterable;
import com.zalrorex.liveboard.widget.PaddingItemDecoration;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the adapter's item callbacks and the result callbacks of the rename, delete and move
 * dialogs it opens.
 */
public class RecordingsFragment extends Fragment
        implements Filterable, DashboardAdapter.Listener,
        RenameDashboardItemDialog.Listener,
        DeleteRecordingDialog.Listener, MoveDashbordItemToGroupDialog.Listener {
    /**
     * Debounce window for onSearch: a reload runs only after 300 ms pass with no newer query.
     */
    private static final int SEARCH_DELAY_MILLIS = 300;

    private String mGroupId;
    private String mSearchParam;
    private SyncTaskExecutor mSyncTaskExecutor;
    private RecordingManager mRecordingManager;

    private RecyclerView mRecyclerView;
    private DashboardAdapter mDashboardAdapter;
    private ImageView mNoRecordingImage;
    private TextView mNoRecordingMessage;
    private Group mNoRecordingGroup;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Holds only the pending debounced search reload, which onSearch cancels and re-posts on every
     * call.
     */
    private Handler mHandler = new Handler();

    // Set by the last request for a recording Uri: true when it came from onShare.
    private boolean mShareFetchedUri;

    // Task results: 1 = finished, 2 = error, anything else = still running.
    private Observer<TaskExecutor.Task> mSyncTaskObs = task -> {
        // Tasks 21 and 24 are handled alike: the blocking progress indicator while running, a list
        // reload on success, and a short snackbar on error when the task carries a message.
        if (task.getTask() == 21) {
            if (task.getResult() == 1) {
                dismissProgress();
                reloadContent();
            } else if (task.getResult() == 2) {
                dismissProgress();

                if (task.getErrorMsgRes() != null) {
                    // requireView throws IllegalStateException if an error update arrives while
                    // the fragment has no view.
                    Snackbar.make(requireView(), task.getErrorMsgRes(), Snackbar.LENGTH_SHORT)
                            .show();
                }
            } else {
                showProgress();
            }
        } else if (task.getTask() == 22) {
            // Task 22 drives the swipe-refresh spinner instead of the progress indicator, and on
            // error it only stops the spinner without any message.
            if (task.getResult() == 1) {
                mSwipeRefreshLayout.setRefreshing(false);
                reloadContent();
            } else if (task.getResult() == 2) {
                mSwipeRefreshLayout.setRefreshing(false);
            } else {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        } else if (task.getTask() == 24) {
            if (task.getResult() == 1) {
                dismissProgress();
                reloadContent();
            } else if (task.getResult() == 2) {
                dismissProgress();

                if (task.getErrorMsgRes() != null) {
                    Snackbar.make(requireView(), task.getErrorMsgRes(), Snackbar.LENGTH_SHORT)
                            .show();
                }
            } else {
                showProgress();
            }
        } else if (task.getTask() == 23) {
            // Task 23 carries the fetched file Uri in its data and, on success, shares it when
            // requested by onShare or opens it in a video player otherwise.
            if (task.getResult() == 1) {
                dismissProgress();
                Context ctx = getContext();
                // With no context the Uri goes to startVideoActivity, which itself returns when
                // the context is null, so nothing is opened.
                if (mShareFetchedUri && ctx != null) {
                    shareVideoUri(ctx, (Uri) task.getData());
                } else {
                    startVideoActivity((Uri) task.getData());
                }
            } else if (task.getResult() == 2) {
                dismissProgress();

                if (task.getErrorMsgRes() != null) {
                    Snackbar.make(requireView(), task.getErrorMsgRes(), Snackbar.LENGTH_SHORT)
                            .show();
                }
            } else {
                showProgress();
            }
        }
    };

    public static RecordingsFragment newInstance() {
        return new RecordingsFragment();
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);

        // initRecyclerView casts the host to AppCompatActivity for the adapter, so a wrong host is
        // rejected here at attach time rather than later.
        if (!(context instanceof AppCompatActivity))
            throw new IllegalArgumentException("This fragment needs AppCompatActivity");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both the shared executor and the recording manager are given the application context
        // rather than the activity.
        mSyncTaskExecutor = SyncTaskExecutor.getInstance((LiveBoardApplication) requireContext()
                .getApplicationContext());
        mSyncTaskExecutor.addObserver(this, mSyncTaskObs, 32);
        mRecordingManager = new RecordingManager(requireContext().getApplicationContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);

        bindViews(root);
        initRecyclerView();

        mNoRecordingImage.setImageResource(R.drawable.ic_no_recording);
        mNoRecordingMessage.setText(R.string.no_recordings_message);

        // Pull to refresh only starts a sync; stopping the spinner and reloading the grid are left
        // to the task updates handled in mSyncTaskObs.
        mSwipeRefreshLayout.setOnRefreshListener(() -> mSyncTaskExecutor.syncRecordings());

        // Applies any group or search text that onFilter or onSearch stored before the view
        // existed.
        reloadContent();

        return root;
    }

    /**
     * Adjusts the grid column count on phones: the base count in portrait,
     * one more column otherwise. Tablets keep their layout unchanged.
     */
    @Override
    public void onConfigurationChanged(@NotNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        final int ONE_ROW_LANDSCAPE = 3;
        final int ONE_ROW_PORTRAIT = 2;

        if (isTablet) {
            return;
        }

        // The cast below relies on initRecyclerView having installed a GridLayoutManager.
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();

        if(lm == null) {
            return;
        }

        // Tablets returned above, so this always picks ONE_ROW_PORTRAIT: 2 columns in portrait and
        // 3 otherwise, matching the phone counts in initRecyclerView.
        int codeName = getResources().getBoolean(R.bool.isTablet) ? ONE_ROW_LANDSCAPE : ONE_ROW_PORTRAIT;

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((GridLayoutManager) lm).setSpanCount(codeName);
        } else {
            ((GridLayoutManager) lm).setSpanCount(codeName + 1);
        }
    }

    @Override
    public void onSearch(String newText) {
        // The query is stored even without a view, so the reload in onCreateView picks it up.
        mSearchParam = newText;
        // Dropping pending callbacks restarts the delay on each call: typing "a" then "b" within
        // 300 ms gives one reload, 300 ms after "b".
        mHandler.removeCallbacksAndMessages(null);

        if (getView() == null)
            return;

        mHandler.postDelayed(this::reloadContent, SEARCH_DELAY_MILLIS);
    }

    @Override
    public void onFilter(String searchParam) {
        // Kept as the group id passed to getRecordingsSorted and to the move dialog.
        mGroupId = searchParam;

        if (getView() == null)
            return;

        reloadContent();
    }

    @Override
    public void onItemClick(long recordingId) {
        FragmentActivity ctx = getActivity();

        if (ctx == null) {
            return;
        }

        LogUtils.log(String.format("OnItemClick id = %s", recordingId), RecordingsFragment.class);

        // Re-reads the entity because the shown list may be stale; a missing row shows an error
        // and refreshes the grid.
        RecordingEntity recording = mRecordingManager.getRecording(recordingId);

        if (recording == null) {
            Snackbar.make(requireView(), R.string.error_recording_not_found, Snackbar.LENGTH_SHORT)
                    .show();
            reloadContent();

            return;
        }

        AnalyticsUtils.logEvent("recording_open", "recording_type",
                recording.getType() == RecordingType.CALL_RECORDING ?
                        "call_recording":"screen_recording");

        // Without a local file name the recording has to be fetched: after validation the Uri is
        // requested and later opened in the task 23 branch of mSyncTaskObs.
        if (TextUtils.isEmpty(recording.getLocalFileName())) {
            if (!checkRecordingForValidation(ctx, recording)) {
                return;
            }

            mShareFetchedUri = false;
            mSyncTaskExecutor.getRecordingFileUri(recordingId);
        } else {
            File theFile = new File(FileUtility.getRootDir(ctx, FileUtility.FilePathType.VIDEOS),
                    recording.getLocalFileName());

            // A local name with no file behind it shows an error and removes the recording through
            // the executor.
            if (!theFile.exists()) {
                Snackbar.make(requireView(), R.string.error_recording_not_found, Snackbar.LENGTH_SHORT)
                        .show();

                mSyncTaskExecutor.deleteRecording(recordingId);
                return;
            }

            // The authority must match a FileProvider declared in the manifest, otherwise
            // getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(ctx, "com.zalrorex.liveboard.fileProvider", theFile);
            startVideoActivity(uri);
        }
    }

    @Override
    public void onRename(long dashboardItemId, String currentName) {
        // Shown through the child fragment manager so the dialog's onAttach finds this fragment as
        // its parent Listener.
        RenameDashboardItemDialog.newInstance(dashboardItemId, currentName,
                DashboardAdapter.ItemType.SCREEN_RECORDING.ordinal())
                .show(getChildFragmentManager(), RenameDashboardItemDialog.class.getSimpleName());
    }

    @Override
    public void onExportAsPdf(long drawingPropId) { }

    @Override
    public void onCopy(long dashboardItemId) {
        if (getContext() == null) {
            return;
        }

        mSyncTaskExecutor.copyRecording(dashboardItemId);
    }

    @Override
    public void onShare(long recordingId) {
        Context ctx = getContext();

        if (ctx == null) {
            return;
        }

        RecordingEntity recording = mRecordingManager.getRecording(recordingId);

        if (recording == null) {
            Snackbar.make(requireView(), R.string.error_recording_not_found, Snackbar.LENGTH_SHORT)
                    .show();
            reloadContent();

            return;
        }

        // Same fetch path as onItemClick, but the flag set below makes the observer share the
        // arriving Uri instead of playing it.
        if (TextUtils.isEmpty(recording.getLocalFileName())) {
            if (!checkRecordingForValidation(ctx, recording)) {
                return;
            }

            mShareFetchedUri = true;
            mSyncTaskExecutor.getRecordingFileUri(recordingId);
        } else {
            File theFile = new File(FileUtility.getRootDir(ctx, FileUtility.FilePathType.VIDEOS),
                    recording.getLocalFileName());

            // Unlike onItemClick, a missing local file returns here with no message and no delete.
            if (!theFile.exists()) {
                return;
            }

            Uri uri = FileProvider.getUriForFile(ctx, "com.zalrorex.liveboard.fileProvider",
                    theFile);
            shareVideoUri(ctx, uri);
        }
    }

    @Override
    public void onMove(long dashboardItemId) {
        // When the current user has no groups there is no move target, so a warning dialog is
        // shown instead of the picker.
        if (GroupContactManager.getMyGroups(Preferences.USER_ID.get(getContext(), "")).isEmpty()) {
            FragmentManager fm = getFragmentManager();

            if (fm == null) {
                return;
            }

            WarningDialog.newInstance(R.string.no_group_to_move_board)
                    .show(fm, WarningDialog.class.getSimpleName());
        } else {
            MoveDashbordItemToGroupDialog.newInstance(dashboardItemId, mGroupId,
                    DashboardAdapter.ItemType.SCREEN_RECORDING.ordinal())
                    .show(getChildFragmentManager(), MoveDashbordItemToGroupDialog.class.getSimpleName());
        }
    }

    @Override
    public void onDelete(long dashboardItemId) {
        DeleteRecordingDialog.newInstance(dashboardItemId)
                .show(getChildFragmentManager(), DeleteRecordingDialog.class.getSimpleName());
    }

    @Override
    public void onRenameDashboardItem(long dashboardItemId, String newName) {
        // Renames through the manager and reloads straight away rather than waiting on an executor
        // task.
        mRecordingManager.changeRecordingName(dashboardItemId, newName);
        reloadContent();
    }

    @Override
    public void onDeleteRecording(long recordingId) {
        // Deletion runs through the executor, so any refresh depends on its task updates reaching
        // mSyncTaskObs.
        mSyncTaskExecutor.deleteRecording(recordingId);
    }

    @Override
    public void onChooseBoardGroup(long item, String groupId) {
        RecordingManager.changeRecordingGroup(item, groupId);
        reloadContent();
    }

    private void bindViews(View source) {
        mRecyclerView = source.findViewById(R.id.recycler_view);
        mNoRecordingImage = source.findViewById(R.id.noItemImage);
        mNoRecordingMessage = source.findViewById(R.id.noItemMessage);
        mNoRecordingGroup = source.findViewById(R.id.noItemGroup);
        mSwipeRefreshLayout = source.findViewById(R.id.swipe_refresh_layout);
    }

    private void initRecyclerView() {
        // 2 columns on phones and 3 on tablets, plus one in landscape: a tablet in landscape gets
        // 4.
        int itemsPerRow = getResources().getBoolean(R.bool.isTablet) ? 3 : 2;

        itemsPerRow = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? itemsPerRow + 1 : itemsPerRow;

        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), itemsPerRow);
        mDashboardAdapter = new DashboardAdapter((AppCompatActivity) requireActivity(), this);
        mDashboardAdapter.setItemCountLabel(R.plurals.item_label_recording_count);

        // Date header items take the whole row so each date starts a new line; every other item
        // fills one cell.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (mDashboardAdapter.getItemViewType(position) ==
                        DashboardAdapter.ItemType.DATE.ordinal()) {
                    // Read live, so it follows later span changes made in onConfigurationChanged.
                    return layoutManager.getSpanCount();
                }

                return 1;
            }
        });

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mDashboardAdapter);

        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();

        if (animator != null) {
            animator.setRemoveDuration(100);
        }

        // 4 dp converted to pixels for the current screen, for example 8 px at density 2.0, with
        // any fraction dropped by the cast.
        int decorationSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4.0f, getResources().getDisplayMetrics());
        mRecyclerView.addItemDecoration(new PaddingItemDecoration(decorationSize));
    }

    private void reloadContent() {
        // Guards calls that arrive before onCreateView has built the adapter, such as early
        // observer updates.
        if (mDashboardAdapter == null) {
            return;
        }

        List<RecordingEntity> recordings = mRecordingManager.getRecordingsSorted(mGroupId,
                mSearchParam, Filterable.SortType.NEWEST);
        // The empty-state image and message show only when the query returns no recordings.
        mNoRecordingGroup.setVisibility(recordings.isEmpty() ? View.VISIBLE : View.GONE);
        List<DashboardAdapter.DashboardItem> dataSource = DashboardAdapter.convertToDashboardItems(recordings);

        mDashboardAdapter.submitList(dataSource);
    }

    private void showProgress() {
        // The host activity must implement ProgressHandler; the cast is unchecked, and the context
        // is null only when detached.
        ProgressHandler ph = (ProgressHandler) getContext();

        if (ph != null) {
            ph.showProgress();
        }
    }

    private void dismissProgress() {
        ProgressHandler ph = (ProgressHandler) getContext();

        if (ph != null) {
            ph.dismissProgress();
        }
    }

    private void startVideoActivity(Uri videoUri) {
        Context ctx = getContext();

        if (ctx == null) {
            return;
        }

        Intent fileIntent = IntentUtils.createShowVideoIntent(ctx, videoUri);

        if (IntentUtils.ensureApplication(ctx, fileIntent)) {
            startActivity(fileIntent);
        } else {
            Snackbar.make(requireView(), R.string.warning_open_video_app_not_found,
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    private void shareVideoUri(Context ctx, Uri videoUri) {
        // Wrapped in a chooser so the user picks the target app each time.
        Intent intent = IntentUtils.createVideoShareIntent(getActivity(), videoUri);

        if (IntentUtils.ensureApplication(ctx, intent)) {
            startActivity(Intent.createChooser(intent, "Share File"));
        } else {
            Toast.makeText(ctx, R.string.warning_recording_share_app_not_found, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private boolean checkRecordingForValidation(Context ctx, RecordingEntity item) {
        // Returns true only for a recording with a server id whose status is none of IN_PROGRESS,
        // INITIALIZED or ERROR; the first two show a dialog and ERROR shows a snackbar.
        if (!TextUtils.isEmpty(item.getServerId())) {
            if (item.getStatus() == RecordingStatus.IN_PROGRESS ||
                    item.getStatus() == RecordingStatus.INITIALIZED) {
                new AlertDialog.Builder(ctx)
                        .setTitle(R.string.dialog_title_recording_is_generating)
                        .setMessage(R.string.dialog_message_recording_is_generating)
                        .setPositiveButton(R.string.ok, null)
                        .show();

                return false;
            } else if (item.getStatus() == RecordingStatus.ERROR) {
                Snackbar.make(requireView(), R.string.error_recording_corrupted, Snackbar.LENGTH_SHORT)
                        .show();
                return false;
            } else {
                return true;
            }
        } else {
            // No local file and no server id leaves nothing to fetch, so this is logged and
            // reported as invalid without any message to the user.
            LogUtils.logException(new IllegalArgumentException("Recording doesn't have " +
                    "localFileName and serverId."));
        }

        return false;
    }

    @Override
    public void onDetach() {
        // Drops the adapter's reference to this fragment as listener once it leaves its host.
        mDashboardAdapter.removeListener();
        super.onDetach();
    }
}
