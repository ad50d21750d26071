/*
 * Lists the contacts for the selected group and search text in a grid, lets group owners remove
 * contacts and lets users move contacts into groups they own. Each reloadContent asks
 * GroupContactManager for the list. Membership changes go to the bound SyncService as tasks, and
 * the fragment observes those tasks so that a result of 1 triggers a reload. The service is bound
 * in onStart and unbound in onStop. Pull-to-refresh asks the host activity, through SyncHandler,
 * to sync groups and contacts.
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

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.ContactsAdapter;
import com.zalrorex.liveboard.domain.SyncService;
import com.zalrorex.liveboard.domain.manager.GroupContactManager;
import com.zalrorex.liveboard.persistence.entity.ContactEntity;
import com.zalrorex.liveboard.util.NetworkUtil;
import com.zalrorex.liveboard.util.Preferences;
import com.zalrorex.liveboard.widget.Filterable;
import com.zalrorex.liveboard.widget.PaddingItemDecoration;

import java.util.Collections;
import java.util.List;

public class ContactsFragment extends Fragment implements ContactsAdapter.Listener, MoveContactToGroupDialog.Listener,
    Filterable {

  private ContactsAdapter mContactsAdapter;
  private RecyclerView mRecyclerView;
  private View mEmptyContentContainer;
  private ImageView mEmptyContentImage;
  private TextView mEmptyContentMessage;
  private SwipeRefreshLayout mSwipeRefreshLayout;
  /**
   * Set from the arguments in onCreateView and later replaced by onSearch and onFilter; every
   * reload passes mGroupId and mSearchParam to getContacts.
   */
  private String mSearchParam, mGroupId, mUserId;
  /**
   * Used only to debounce searches; the no-argument constructor ties it to the looper of the
   * thread that creates the fragment.
   */
  private Handler mHandler = new Handler();
  /**
   * Set in onServiceConnected and used by the move and remove callbacks to start tasks.
   */
  private SyncService mSyncService;
  /**
   * The host activity, cast in onAttach and cleared in onDetach, which is why onRefresh checks it
   * for null.
   */
  private SyncHandler mSyncHandler;

  private ServiceConnection mSyncServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      mSyncService = ((SyncService.LocaleBinder) service).getService();
      // Observe already existent tasks
      for (SyncService.Task task : mSyncService.getTasksByWhom(4)) {
        task.observe(ContactsFragment.this, mTaskObs);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // no-op
    }
  };

  private Observer<SyncService.Task> mTaskObs = new Observer<SyncService.Task>() {
    @Override
    public void onChanged(SyncService.Task task) {
      // Only a task result of 1 reloads the list; any other result leaves the list as it is.
      if (task.result == 1)
        reloadContent();
    }
  };

  /**
   * Arguments are kept across fragment recreation, so onCreateView restores the initial search
   * text and group from them.
   */
  public static ContactsFragment newInstance(String searchParam, String groupId) {
    Bundle args = new Bundle();
    args.putString("arg.search_param", searchParam);
    args.putString("arg.group_id", groupId);
    ContactsFragment fragment = new ContactsFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement SyncHandler, or this cast throws ClassCastException.
    mSyncHandler = (SyncHandler) context;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_contacts, null);
    bindViews(rootView);
    initRecyclerView();
    mEmptyContentImage.setImageResource(R.drawable.ic_person_black_48dp);
    mEmptyContentMessage.setText(R.string.no_contact_added);
    Bundle args = getArguments();
    if (args != null) {
      mSearchParam = args.getString("arg.search_param", null);
      mGroupId = args.getString("arg.group_id", null);
    }
    // Read after the arguments so that the ownership check below has both the user id and the
    // group id.
    mUserId = Preferences.USER_ID.get(getContext(), null);
    reloadContent();
    // Remove buttons show only when the signed-in user owns the selected group; onFilter repeats
    // this check whenever the group changes.
    if (GroupContactManager.isUserGroupOwner(mUserId, mGroupId)) {
      mContactsAdapter.setRemoveButtonsEnabled(true);
    } else {
      mContactsAdapter.setRemoveButtonsEnabled(false);
    }
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Without a connection or a host, the spinner is turned off at once because no sync will
        // run to end it.
        if (hasConnection() && mSyncHandler != null) {
          mSyncHandler.syncGroupsAndContacts();
        } else {
          mSwipeRefreshLayout.setRefreshing(false);
        }
      }
    });
    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Binds on every start and unbinds on every stop, so the connection spans the visible period;
    // BIND_AUTO_CREATE creates the service if it is not running.
    getContext().bindService(new Intent(getContext(), SyncService.class), mSyncServiceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onStop() {
    super.onStop();
    getContext().unbindService(mSyncServiceConnection);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Tablets keep two columns in every orientation, which matches initRecyclerView.
    if (getResources().getBoolean(R.bool.is_tablet))
      return;
    // On phones: one column in portrait, two in landscape.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
      ((GridLayoutManager) mRecyclerView.getLayoutManager()).setSpanCount(1);
    else
      ((GridLayoutManager) mRecyclerView.getLayoutManager()).setSpanCount(2);
  }

  private void initRecyclerView() {
    mContactsAdapter = new ContactsAdapter(getContext(), this);
    // Two columns unless the device is a phone in portrait: a phone in landscape gets 2, a phone
    // in portrait gets 1, a tablet always gets 2.
    int columnNumber = 2;
    if (!getResources().getBoolean(R.bool.is_tablet) &&
        getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      columnNumber = 1;
    }
    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnNumber);
    mRecyclerView.setLayoutManager(layoutManager);
    mRecyclerView.setAdapter(mContactsAdapter);
    // 12 dp converted to pixels, e.g. 24 px at density 2.0, and passed to PaddingItemDecoration as
    // the item spacing.
    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
    mRecyclerView.addItemDecoration(new PaddingItemDecoration(padding));
  }

  private void bindViews(View rootView) {
    mRecyclerView = rootView.findViewById(R.id.recycler_view);
    mEmptyContentImage = rootView.findViewById(R.id.empty_content_image);
    mEmptyContentMessage = rootView.findViewById(R.id.empty_content_message);
    mEmptyContentContainer = rootView.findViewById(R.id.empty_content_container);
    mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
  }

  /**
   * Sorting is part of the Filterable interface but has no effect in this fragment.
   */
  @Override
  public void onSort(Filterable.SortType sortType) {
  }

  @Override
  public void onSearch(String searchParam) {
    mSearchParam = searchParam;
    // Debounces the search: each call cancels the pending reload and schedules a new one 300 ms
    // later, so typing "abc" quickly reloads once, with "abc".
    mHandler.removeCallbacksAndMessages(null);
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        reloadContent();
      }
    }, 300);
  }

  @Override
  public void onFilter(String groupId) {
    // A filter can arrive when there is no context; in that case mGroupId is left unchanged and
    // nothing is reloaded.
    if (getContext() == null)
      return;
    mGroupId = groupId;
    // Stops any refresh spinner left over from the previous group.
    mSwipeRefreshLayout.setRefreshing(false);
    reloadContent();
    if (GroupContactManager.isUserGroupOwner(mUserId, mGroupId)) {
      // setRemoveButtonsEnabled is called only when the enabled state actually changes.
      if (!mContactsAdapter.isRemoveButtonEnabled())
        mContactsAdapter.setRemoveButtonsEnabled(true);
    } else {
      if (mContactsAdapter.isRemoveButtonEnabled())
        mContactsAdapter.setRemoveButtonsEnabled(false);
    }
  }

  @Override
  public void onMoveContact(final String contactId) {
    Context context = getContext();
    if (context == null)
      return;
    // Moving a contact needs at least one group owned by the user; with none, a warning is shown
    // through this fragment's own manager instead of the group picker.
    if (GroupContactManager.getMyGroups(Preferences.USER_ID.get(context, "")).size() == 0) {
      WarningDialog.newInstance(R.string.no_personal_groups_available)
          .show(getFragmentManager(), WarningDialog.class.getSimpleName());
      return;
    }
    // Shown through the child fragment manager, so the dialog is nested under this fragment, which
    // implements MoveContactToGroupDialog.Listener.
    MoveContactToGroupDialog.newInstance(contactId)
        .show(getChildFragmentManager(), MoveContactToGroupDialog.class.getSimpleName());
  }

  @Override
  public void onRemoveContact(final String contactId) {
    // Removal applies only to the group currently shown; with no group selected, the tap does
    // nothing.
    if (mGroupId != null)
      onRemoveContactFromGroups(contactId, Collections.singletonList(mGroupId));
  }

  @Override
  public void onMoveContactToGroup(String contactId, List<String> groupIds) {
    // When offline, hasConnection shows a toast and the move is dropped; when online, the returned
    // task is observed so that a result of 1 reloads the list.
    if (!hasConnection())
      return;
    mSyncService.moveContactToGroups(contactId, groupIds).observe(this, mTaskObs);
  }

  @Override
  public void onRemoveContactFromGroups(String contactId, List<String> groupIds) {
    if (!hasConnection())
      return;
    mSyncService.removeContactFromGroups(contactId, groupIds).observe(this, mTaskObs);
  }

  private void reloadContent() {
    // This is called from delayed search runnables and task observers as well; the checks skip the
    // work when there is no context or before initRecyclerView has created the adapter.
    if (getContext() == null || mContactsAdapter == null)
      return;
    // Pull-to-refresh is enabled only while a user email is stored.
    mSwipeRefreshLayout.setEnabled(isSignedIn());
    GroupContactManager groupContactManager = new GroupContactManager(getContext());
    List<ContactEntity> contacts = groupContactManager.getContacts(mGroupId, mSearchParam);
    // The empty-state image and message show only when the query returns no contacts.
    mEmptyContentContainer.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
    mContactsAdapter.submitList(contacts);
  }

  private boolean isSignedIn() {
    return Preferences.USER_EMAIL.get(getContext(), null) != null;
  }

  private boolean hasConnection() {
    // Returns false and shows a long toast when offline, so callers only need to return.
    if (!NetworkUtil.hasConnection(getContext())) {
      Toast.makeText(getContext(), R.string.no_internet_connection_toast, Toast.LENGTH_LONG).show();
      return false;
    }
    return true;
  }

  @Override
  public void onDetach() {
    // Cleared so that onRefresh no longer calls into the activity after the fragment is detached.
    mSyncHandler = null;
    super.onDetach();
  }
}
