/*
 * Lists the current account's groups through GroupAdapter and reloads the list whenever it may
 * have changed. That happens on resume, on a new sort type from the activity's DashBoardViewModel,
 * and when a group-related SyncTaskExecutor task succeeds. Adapter actions open dialogs and
 * drawers in childFragmentManager. Rename and delete arrive through the listener methods, go to
 * SyncTaskExecutor, and their results loop back to the same observer.
 */
package com.zalrorex.liveboard.pages.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.GroupAdapter
import com.zalrorex.liveboard.databinding.FragmentGroupsBinding
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.MessageDialog
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.util.showDashboardSnackBar
import com.zalrorex.liveboard.pages.viewModels.DashBoardViewModel
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.widget.redesign.drawer.CreateGroupDrawerFragment
import com.zalrorex.liveboard.widget.redesign.drawer.InviteGroupDrawerFragment

/**
 * The dashboard's Groups tab (page 1 of DashboardFragment): the groups the user owns or joined,
 * each opening its GroupFragment in groupContainer; new group, rename, delete and members go
 * through the group dialogs and drawers.
 */
class GroupsFragment : Fragment(), GroupAdapter.Listener, InputDialog.Listener, DeleteDialog.GroupListener {
    /**
     * Null outside the view's lifetime; onViewCreated returns early without it.
     */
    private var binding: FragmentGroupsBinding? = null
    /**
     * reloadGroups calls it with ?., so a reload before onViewCreated does nothing; each new view
     * gets a new adapter.
     */
    private var groupAdapter: GroupAdapter? = null
    /**
     * Owned by the activity, so the sort type is shared with other fragments that use the
     * activity's view model.
     */
    private val dashBoardViewModel: DashBoardViewModel by viewModels(ownerProducer = { requireActivity() })

    companion object {
        fun newInstance() = GroupsFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentGroupsBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        groupAdapter = GroupAdapter(requireContext()).also { it.listener = this }
        binding.groupList.layoutManager = LinearLayoutManager(requireContext())
        binding.groupList.adapter = groupAdapter
        binding.newGroup.setOnClickListener { onCreateGroup() }
        binding.swipeRevealLayout.setOnRefreshListener {
            SyncTaskExecutor.getInstance(requireActivity().application).syncGroupsContacts()
            // Stops the spinner at once; the list updates later, when the sync task's result
            // reaches the observer.
            binding.swipeRevealLayout.isRefreshing = false
        }
        // Groups made, renamed, deleted or synced show once their task ends well
        SyncTaskExecutor.getInstance(requireActivity().application).addObserver(viewLifecycleOwner, { task ->
            if (task.task !in listOf(SyncTaskExecutor.TASK_ADD_CONTACTS_TO_GROUP, SyncTaskExecutor.TASK_CREATE_GROUP,
                    SyncTaskExecutor.TASK_SYNC_GROUPS_CONTACTS, SyncTaskExecutor.TASK_RENAME_GROUP, SyncTaskExecutor.TASK_DELETE_GROUP)) return@addObserver
            // Result 1 reloads from the database, result 2 shows the task's message if it has one,
            // and any other result is ignored.
            if (task.result == 1) reloadGroups() else if (task.result == 2) task.errorMsgRes?.let { showDashboardSnackBar(it) }
        }, 6)
        // Reloads with the new sort each time savedSortType emits while the view is at least
        // created.
        dashBoardViewModel.savedSortType.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.CREATED) { reloadGroups() }
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the fragment resumes, whether or not a sync task has reported.
        reloadGroups()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not keep the destroyed views.
        binding = null
    }

    private fun reloadGroups() {
        // Reads the account id on every reload, so the list follows the account that is current at
        // that moment.
        val userId = SettingsPreferencesFactory.settings.currentAccountId
        val groups = GroupContactManager.getAllGroups(userId, dashBoardViewModel.savedSortType.value, null)
        groupAdapter?.submitList(groups, userId, null)
    }

    override fun onOpenGroup(groupId: String?, groupName: String?) {
        // A row without an id opens nothing.
        groupId ?: return
        // Puts the group screen in this fragment's own container and child back stack, so back
        // returns to the list.
        childFragmentManager.beginTransaction()
            .replace(R.id.group_container, GroupFragment.newInstance(groupId))
            .addToBackStack(null)
            .commit()
    }

    override fun onRenameGroup(groupId: String) {
        InputDialog.newInstance(groupId, null, InputDialog.Item.GROUP)
            .show(childFragmentManager, InputDialog::class.java.simpleName)
    }

    override fun onDeleteGroup(groupId: String) {
        DeleteDialog.newInstance(MessageDialog.Item.GROUP, groupId)
            .show(childFragmentManager, DeleteDialog::class.java.simpleName)
    }

    override fun onCreateGroup() {
        CreateGroupDrawerFragment.showCreateGroupDialog(childFragmentManager)
    }

    override fun onOpenParticipantsDrawer(groupId: String) {
        // Passes whether GroupContactManager reports the group as the user's own.
        InviteGroupDrawerFragment.show(childFragmentManager, groupId, GroupContactManager.isMyGroup(groupId))
    }

    override fun onItemRenamed(id: String, name: String, requestCode: Int) {
        // The TASK_RENAME_GROUP result reaches the observer set up in onViewCreated, which reloads
        // the list on success.
        SyncTaskExecutor.getInstance(requireActivity().application).renameGroup(id, name)
    }

    override fun onDelete(id: String, deleteBoards: Boolean) {
        // deleteBoards is passed through unchanged; the TASK_DELETE_GROUP result reloads the list
        // the same way.
        SyncTaskExecutor.getInstance(requireActivity().application).deleteGroup(id, deleteBoards)
    }
}
