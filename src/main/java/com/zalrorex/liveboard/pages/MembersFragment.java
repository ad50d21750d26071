/*
 * Shows the members of the group last passed to onFilter in a grid and rebuilds that list from
 * local data in reloadContent. A reload follows each debounced search, each filter change and each
 * completed sync task. The host context must implement both ProgressHandler and Listener, because
 * onAttach casts it to each. Member edits from the adapter and the move dialog go to
 * SyncTaskExecutor only while a connection exists. Their loading, completed and error states come
 * back through mSyncTaskObs, which toggles the progress UI or the pull-to-refresh spinner and then
 * reloads or shows a snackbar.
 */
package com.zalrorex.liveboard.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zalrorex.liveboard.LiveBoardApplication;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.MembersAdapter;
import com.zalrorex.liveboard.domain.SyncTaskExecutor;
import com.zalrorex.liveboard.domain.manager.GroupContactManager;
import com.zalrorex.liveboard.persistence.AccountPreferences;
import com.zalrorex.liveboard.persistence.GeneralPreferences;
import com.zalrorex.liveboard.persistence.data.SortType;
import com.zalrorex.liveboard.persistence.entity.ContactEntity;
import com.zalrorex.liveboard.persistence.entity.GroupEntity;
import com.zalrorex.liveboard.util.AnalyticsUtils;
import com.zalrorex.liveboard.util.NetworkUtil;
import com.zalrorex.liveboard.widget.Filterable;
import com.zalrorex.liveboard.widget.PaddingItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MembersFragment extends Fragment
        implements Filterable, MembersAdapter.Listener, MoveContactToGroupDialog.Listener {
    /**
     * Column count for tablets and landscape; phones in portrait use a single column.
     */
    private static final int SPAN_COUNT = 2;
    /**
     * Quiet time after the last search change; three changes inside 300 ms produce one reload,
     * because each change cancels the pending one.
     */
    private static final int SEARCH_DELAY_MILLIS = 300;
    private RecyclerView mRecyclerView;
    private ImageView mNoContactIcon;
    private TextView mNoContactMessage;
    private Group mNoContactGroup;
    private MembersAdapter mMembersAdapter;
    private ProgressHandler mProgressHandler;
    private Listener mListener;
    private SyncTaskExecutor mSyncTaskExecutor;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Current search text; null keeps every invited email in reloadContent.
     */
    private String mSearchParam;
    /**
     * Holds only the pending debounced reload, so onSearch can drop it with
     * removeCallbacksAndMessages(null).
     */
    private Handler mHandler = new Handler();
    // Task ids 11-13 are member edits, 15 is the groups/contacts sync; results: 0 loading, 1 completed, 2 error
    private Observer<SyncTaskExecutor.Task> mSyncTaskObs = new Observer<SyncTaskExecutor.Task>() {
        @Override
        public void onChanged(SyncTaskExecutor.Task task) {
            if (task.getTask() == 13 || task.getTask() == 12 || task.getTask() == 11) {
                if (task.getResult() == 1) {
                    dismissProgress();
                    // A successful edit is reflected by rebuilding the list from local data, not
                    // by patching the adapter.
                    reloadContent();
                }
                else if (task.getResult() == 2) {
                    dismissProgress();
                    int errorMsgRes = task.getErrorMsgRes() != null ? task.getErrorMsgRes() : R.string.error_unknown;
                    Snackbar.make(requireView(), errorMsgRes, Snackbar.LENGTH_SHORT).show();
                }
                else if (task.getResult() == 0)
                    showProgress();
            } else if (task.getTask() == 15) {
                if (task.getResult() == 1) {
                    // The spinner is cleared on both success and error, so a finished sync never
                    // leaves it turning.
                    mSwipeRefreshLayout.setRefreshing(false);
                    reloadContent();
                } else if (task.getResult() == 2) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    int errorMsgRes = task.getErrorMsgRes() != null ? task.getErrorMsgRes() : R.string.error_sync_members;
                    Snackbar.make(requireView(), errorMsgRes, Snackbar.LENGTH_SHORT).show();
                } else if (task.getResult() == 0) {
                    // The loading state turns the spinner on whichever caller started the sync,
                    // not only after a pull gesture.
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            }
        }
    };
    /**
     * Account id read once in onCreate; used for the owner checks, and when it is null
     * reloadContent disables pull-to-refresh.
     */
    private String mUserId;
    /**
     * Selected group; null disables the remove buttons and skips both the non-own-group branch and
     * the invited-email lookup in reloadContent.
     */
    @Nullable
    private String mGroupId;

    public static MembersFragment newInstance() {
        return new MembersFragment();
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        mProgressHandler = (ProgressHandler) context;
        mListener = (Listener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserId = GeneralPreferences.INSTANCE.getCURRENT_ACCOUNT().get(requireContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        bindViews(rootView);
        initRecyclerView();

        mSyncTaskExecutor = SyncTaskExecutor.getInstance((LiveBoardApplication) requireContext().getApplicationContext());
        // The observer is registered again each time the view is recreated; the arguments are
        // passed through as given.
        mSyncTaskExecutor.addObserver(this, mSyncTaskObs, 6);

        mNoContactIcon.setImageResource(R.drawable.ic_no_contact);
        mNoContactMessage.setText(R.string.members_fragment_msg_no_members);
        // Offline, the refresh shows the toast and stops the spinner at once, since no task 15
        // update will arrive to clear it.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (hasConnectionOrShowToast()) {
                    mSyncTaskExecutor.syncGroupsContacts();
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // Safe to reload here because initRecyclerView above has already created the adapter that
        // reloadContent requires.
        reloadContent();
        return rootView;
    }

    @Override
    public void onConfigurationChanged(@NotNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isTablet =  getResources().getBoolean(R.bool.isTablet);
        if(isTablet) return;

        GridLayoutManager manager  = (GridLayoutManager) mRecyclerView.getLayoutManager();
        if(manager == null) return;

        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) manager.setSpanCount(1);
        else manager.setSpanCount(SPAN_COUNT);
    }

    @Override
    public void onDetach() {
        // After detach, showProgress and dismissProgress become no-ops because they null-check
        // mProgressHandler.
        super.onDetach();
        mProgressHandler = null;
        mListener = null;
    }

    /**
     * Remove buttons are enabled only when a group is selected and the current account owns it.
     */
    private void updateButtonsStat() {
        if(mGroupId != null && GroupContactManager.isUserGroupOwner(mUserId, mGroupId))
            mMembersAdapter.setRemoveButtonsEnabled(true);
        else
            mMembersAdapter.setRemoveButtonsEnabled(false);
    }

    /**
     * Tablets and landscape start with SPAN_COUNT columns plus an 8dp item decoration; on a screen
     * with density 2.0, for example, 8dp becomes 16px.
     */
    private void initRecyclerView() {
        mMembersAdapter = new MembersAdapter(requireContext(), this);
        updateButtonsStat();

        int spanCount = 1;
        boolean isTablet =  getResources().getBoolean(R.bool.isTablet);
        if (isTablet || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            spanCount = SPAN_COUNT;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
            mRecyclerView.addItemDecoration(new PaddingItemDecoration(padding));
        }

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(mMembersAdapter);
        // Zeroes the left, top and right padding and keeps the bottom padding from the layout.
        mRecyclerView.setPadding(0, 0, 0, mRecyclerView.getPaddingBottom());
        // With 2 columns, a type-2 item fills the row alone while other items sit two per row;
        // with 1 column every item takes one span either way.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = mMembersAdapter.getItemViewType(position);
                // view type 2 spans the whole row
                if (type == 2) return gridLayoutManager.getSpanCount();
                return 1;
            }
        });
    }

    private void bindViews(View view) {
        mRecyclerView = view.findViewById(R.id.itemsList);

        mNoContactIcon = view.findViewById(R.id.noItemImage);
        mNoContactMessage = view.findViewById(R.id.noItemMessage);
        mNoContactGroup = view.findViewById(R.id.noContactGroup);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
    }

    @Override
    public void onSearch(final String newSearchParam) {
        mSearchParam = newSearchParam;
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
    public void onSort(SortType newSortType) {

    }

    @Override
    public void onFilter(String newFilterParam) {
        String oldGroupId = mGroupId;
        mGroupId = newFilterParam;
        if (getView() == null) return;

        reloadContent();
        updateButtonsStat();
        if(!TextUtils.equals(oldGroupId, mGroupId)) mMembersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMoveContact(String contactId) {
        if (getContext() == null) return;

        int ownerGroupsCount = GroupContactManager.Companion.getOwnerGroupsCount(mUserId);
        if (ownerGroupsCount == 0) {
            FragmentManager fm = getFragmentManager();
            if (fm == null) return;

            WarningDialog.newInstance(R.string.error_no_group_to_move_member)
                    .show(fm, WarningDialog.class.getSimpleName());
            return;
        }

        // The child fragment manager makes this fragment the dialog's parent, so its listener
        // callbacks arrive here.
        MoveContactToGroupDialog.newInstance(contactId).show(getChildFragmentManager(),
                MoveContactToGroupDialog.class.getSimpleName());
    }

    @Override
    public void onRemoveContact(final String contactId) {
        if (mGroupId != null) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.remove_member_dialog_title)
                    .setMessage(R.string.remove_member_dialog_msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsUtils.logEvent("member_delete_ok");
                            onRemoveContactFromGroups(contactId, Collections.singletonList(mGroupId));
                        }
                    })
                    .setNegativeButton(R.string.no, (dialog, which) ->
                            AnalyticsUtils.logEvent("member_delete_cancel"))
                    .create()
                    .show();
        }
    }

    @Override
    public void onMoveContactToGroup(String contactId, List<String> newGroupIds) {
        // Offline, the request is dropped after the toast.
        if (hasConnectionOrShowToast()) mSyncTaskExecutor.moveContactToGroups(contactId, newGroupIds);
    }

    @Override
    public void onRemoveContactFromGroups(String contactId, List<String> groupIds) {
        // Offline, the request is dropped after the toast.
        if (hasConnectionOrShowToast()) mSyncTaskExecutor.removeContactFromGroups(contactId, groupIds);
    }

    /**
     * Returns before the view or the adapter exists. When the selected group is not one isMyGroup
     * accepts, it is looked up locally; a missing group calls dropFromGroup and leaves the list as
     * it was. Otherwise the owner's contact and a ContactEntity built from the current account's
     * name, email and image are appended.
     */
    private void reloadContent() {
        Context context = getContext();
        if (context == null) return;
        if (mMembersAdapter == null) return;

        mSwipeRefreshLayout.setEnabled(mUserId != null);

        GroupContactManager manager = new GroupContactManager(context);
        List<ContactEntity> groupMembers = manager.getContactsInGroup(mGroupId, mSearchParam);

        if (mGroupId != null && !GroupContactManager.isMyGroup(context, mGroupId)) {
            GroupEntity group = GroupContactManager.getGroup(mGroupId);
            if (group == null) {
                mListener.dropFromGroup();
                return;
            }
            ContactEntity owner = manager.getContact(group.getOwnerId());
            if (owner != null) groupMembers.add(owner);

            AccountPreferences currentPref = AccountPreferences.Companion.current(context);
            if (currentPref != null) {
                ContactEntity user = new ContactEntity();
                user.setName(currentPref.getName().get(context));
                user.setEmail(currentPref.getEmail().get(context));
                user.setImageUrl(currentPref.getImageUrl().get(context));
                groupMembers.add(user);
            }
        }

        List<String> nonUserMembers = new ArrayList<>();
        if (mGroupId != null) {
            String invitedEmails = GroupContactManager.getGroup(mGroupId).getInvitedEmails();
            if (!TextUtils.isEmpty(invitedEmails)) {
                String[] emails = invitedEmails.split(",");
                for (String invitedEmail : emails) {
                    if (mSearchParam == null || invitedEmail.contains(mSearchParam))
                        nonUserMembers.add(invitedEmail);
                }
            }
        }
        // The empty state appears only when both the contacts and the invited emails are empty.
        mNoContactGroup.setVisibility(groupMembers.isEmpty() && nonUserMembers.isEmpty() ? View.VISIBLE : View.GONE);

        mMembersAdapter.submitList(groupMembers, nonUserMembers);
    }

    private void showProgress() {
        if (mProgressHandler != null) mProgressHandler.showProgress();
    }

    private void dismissProgress() {
        if (mProgressHandler != null) mProgressHandler.dismissProgress();
    }

    /**
     * Returns false without a toast when detached; offline it shows a long toast and returns
     * false.
     */
    private boolean hasConnectionOrShowToast() {
        Context context = getContext();
        if (context == null) return false;

        if (!NetworkUtil.hasConnection(context)) {
            Toast.makeText(context, R.string.error_no_connection, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Implemented by the host activity; dropFromGroup is called when the selected group no longer
     * exists locally.
     */
    public interface Listener {
        void dropFromGroup();
    }
}
