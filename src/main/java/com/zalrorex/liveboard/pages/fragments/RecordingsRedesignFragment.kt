/*
 * Shows a grid of recordings, either all of them or those of one group, and sends each row action
 * (open, share, rename, copy, move, delete, upload, export) to a dialog, the sync task executor or
 * the upload service. reloadContent reads the sorted and filtered list from RecordingManager,
 * resets stale upload states against the upload service's task list, and gives the list to
 * RecordingsAdapter. Results come back later: syncTaskObs gets executor tasks while the fragment
 * is resumed and reloads or shows messages, while uploadObs gets upload-service tasks while the
 * service is bound and updates single rows in place. The group id, search text and sort type are
 * fields that every reload reads; the service is bound in onStart and unbound in onStop, and the
 * executor observer is added in onResume and removed in onPause.
 */
package com.zalrorex.liveboard.pages.fragments

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import coil.ImageLoader
import coil.decode.VideoFrameDecoder
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.RecordingsAdapter
import com.zalrorex.liveboard.databinding.FragmentRecordingsBinding
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.TaskExecutor
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.pages.ProgressHandler
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.DownloadRecordingDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.ListDialog
import com.zalrorex.liveboard.pages.dialogs.MessageDialog
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.TextDialog
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.viewModels.DashBoardViewModel
import com.zalrorex.liveboard.persistence.models.CollectionSortType
import com.zalrorex.liveboard.persistence.room.entity.RecordingEntity
import com.zalrorex.liveboard.persistence.room.entity.RecordingStatus
import com.zalrorex.liveboard.persistence.room.entity.RecordingType
import com.zalrorex.liveboard.persistence.room.entity.UploadState
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.services.UploadRecordingService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.makeShowVideoIntent
import com.zalrorex.liveboard.util.makeVideoShareIntent
import com.zalrorex.liveboard.util.showDashboardSnackBar
import com.zalrorex.liveboard.util.startActivityIfFound
import com.zalrorex.liveboard.util.permission.PermissionDelegator
import com.zalrorex.liveboard.util.permission.getStorageWritePermission
import com.zalrorex.liveboard.widget.PaddingItemDecoration
import com.zalrorex.liveboard.widget.redesign.drawer.ShareRecordingDrawerFragment
import java.io.File

/**
 * Dialogs opened from itemListener report their results back through the interface overrides
 * below: rename, delete confirmation and group move. onFilter takes the search text from the host.
 */
class RecordingsRedesignFragment : Fragment(),
    Sortable,
    InputDialog.Listener,
    DeleteDialog.CollectionListener,
    ListDialog.Listener{

    /**
     * Scoped to the activity, so this view model instance is shared with the activity's other
     * fragments; its savedSortType flow drives loadContentBySortingType.
     */
    private val dashBoardViewModel: DashBoardViewModel by viewModels(ownerProducer = { requireActivity() })
    private lateinit var recordingManager: RecordingManager
    private lateinit var syncTaskExecutor: SyncTaskExecutor
    /**
     * Coil loader with a video frame decoder, so the adapter can draw thumbnails from video files.
     * It is created in onCreate and shut down in onDestroy, so it lasts as long as the fragment
     * instance.
     */
    private lateinit var loader: ImageLoader
    private lateinit var storagePermissionDelegator: PermissionDelegator

    /**
     * Set in onCreateView and never cleared here. Most callers use ?.; reloadContent uses !! only
     * after it has checked that the adapter exists, and the adapter is created from the binding.
     */
    private var binding: FragmentRecordingsBinding? = null
    private var recordingsAdapter: RecordingsAdapter? = null
    /**
     * Id of the recording waiting to be exported, kept across the storage permission request. 0
     * means no export is pending; startDownloadVideo resets it to 0.
     */
    private var tempRecordingToExportId: Long = 0

    /**
     * Snapshot taken from the upload service when it connects. reloadContent uses it to tell a
     * recording that is really uploading from one whose stored state is UPLOADING with no matching
     * task.
     */
    private var uploadTasks: List<UploadRecordingService.Task> = emptyList()

    private var groupId: String? = null
    private var isTablet: Boolean = false
    private var searchParam: String? = null
    /**
     * Read from settings when the instance is built. Values emitted later by the view model
     * replace it.
     */
    private var sortType: CollectionSortType = getSavedSortType()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so fields such as searchParam, groupId
        // and loader carry over to the recreated view.
        retainInstance = true
        // Stays null when the fragment is built with the no-argument newInstance.
        groupId = arguments?.getString(ARG_GROUP_ID)
        isTablet = resources.getBoolean(R.bool.isTablet)

        val application = requireContext().applicationContext as LiveBoardApplication
        syncTaskExecutor = SyncTaskExecutor.getInstance(application)
        recordingManager = RecordingManager(requireContext().applicationContext)

        loader = ImageLoader
            .Builder(requireContext())
            .components {
                add(VideoFrameDecoder.Factory())
            }
            .build()

        // The callback is startDownloadVideo, which onExport relies on to carry on an export after
        // the permission request; it reads tempRecordingToExportId, so onExport sets that id
        // first.
        storagePermissionDelegator = getStorageWritePermission {
            startDownloadVideo()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // initRecyclerView and onItemClick's helpers cast or use the activity as
        // AppCompatActivity, so a wrong host fails here, at attach time.
        if (context !is AppCompatActivity) {
            throw IllegalArgumentException("This fragment needs AppCompatActivity")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentRecordingsBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Order matters: reloadContent returns at once while recordingsAdapter is null, so the
        // recycler view must be set up first. The sort-type subscription then reloads again on
        // each emission.
        initRecyclerView()
        reloadContent()
        loadContentBySortingType()
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates the service if needed. The connection's onServiceConnected
        // registers uploadObs and takes the task snapshot.
        requireContext().bindService(
            Intent(requireContext(), UploadRecordingService::class.java),
            uploadRecordingConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause, so executor results are handled only while this fragment is
        // resumed.
        syncTaskExecutor.addObserver(this, syncTaskObs, 32)
    }

    override fun onPause() {
        super.onPause()
        syncTaskExecutor.removeObserver(this, syncTaskObs)
    }

    override fun onStop() {
        super.onStop()
        // Must use the same connection object that onStart passed to bindService.
        requireContext().unbindService(uploadRecordingConnection)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the adapter's reference to itemListener before the adapter is dropped with the
        // view.
        recordingsAdapter!!.recordingListener = null
        recordingsAdapter = null
    }

    override fun onDestroy() {
        super.onDestroy()
        loader.shutdown()
    }

    /**
     * A new filter changes the whole result set, so the list is reloaded and jumps to the top.
     */
    override fun onFilter(searchParam: String?) {
        this.searchParam = searchParam
        reloadContent()
        binding?.recordings?.scrollToPosition(0)
    }

    /**
     * The id comes back from InputDialog as a string; toLong throws NumberFormatException if it is
     * not numeric. The rename result comes back through syncTaskObs.
     */
    override fun onItemRenamed(id: String, name: String, requestCode: Int) {
        syncTaskExecutor.renameRecording(id.toLong(), name)
    }

    /**
     * Called after the user confirms the DeleteDialog that itemListener.onDelete opened.
     */
    override fun onDelete(id: String) {
        syncTaskExecutor.deleteRecording(id.toLong())
    }

    /**
     * Called from the ListDialog that itemListener.onMove opens; groupId is the target group
     * chosen there.
     */
    override fun onMoveDashboardItem(itemId: Long, groupId: String?) {
        syncTaskExecutor.changeRecordingGroup(itemId, groupId)
    }

    private fun initRecyclerView(): FragmentRecordingsBinding? {
        binding?.apply {
            val activity = requireActivity() as AppCompatActivity
            val orientation = resources.configuration.orientation
            // Columns: a phone has 1 in portrait and 2 in landscape; a tablet adds one, giving 2
            // and 3.
            var spanCount = if (orientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 1

            recordingsAdapter = RecordingsAdapter(activity, loader).apply {
                recordingListener = itemListener
            }

            val isTablet =  resources.getBoolean(R.bool.isTablet)
            if (isTablet) {
                spanCount += 1
            }

            val glm = GridLayoutManager(context, spanCount)
            // Rows of view type 0 take one cell; any other type, or null once the adapter is gone,
            // spans the full row. On a landscape tablet (3 columns), a type-0 row uses 1 of 3
            // cells and any other row uses all 3.
            glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val itemType = recordingsAdapter?.getItemViewType(position)
                    return if (itemType != null && itemType == 0) {
                        1
                    } else {
                        glm.spanCount
                    }
                }
            }
            recordings.adapter = recordingsAdapter
            recordings.layoutManager = glm
            recordings.itemAnimator?.removeDuration = 100
            // Converts 4dp to whole pixels. At density 2.75 this gives 11f, which becomes 11.
            val paddingPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                4f,
                recordings.resources.displayMetrics
            ).toInt()
            recordings.addItemDecoration(PaddingItemDecoration(paddingPx))
            recordingsAdapter?.apply {
                // With no group argument the list is treated as the user's own, so the adapter
                // gets isGroupOwner = true.
                val isMyGroup = if (groupId == null) true else GroupContactManager.isMyGroup(groupId!!)
                isGroupOwner = isMyGroup
            }
        }
        return binding
    }
    private fun reloadContent() {
        val adapter = recordingsAdapter ?: return
        // The list is read fresh on every reload; the loop below changes upload states on these
        // entity objects before the adapter receives them.
        val recordings = recordingManager.getRecordingsSorted(groupId, searchParam, sortType)
        // An empty list gets no bottom padding; otherwise the padding is
        // collection_padding_bottom.
        if (recordings.isEmpty()) {
            binding!!.recordings.updatePadding(0, 0, 0, 0)
        } else {
            val bottomPadding = getDimenValue(requireContext(), R.dimen.collection_padding_bottom)
            binding!!.recordings.updatePadding(0, 0, 0, bottomPadding)
        }
        // Example: A is NOT_UPLOADED, B is UPLOADING with a task whose targetId matches, and C is
        // UPLOADING with none. The flag becomes true for A, B is left alone, and C is reset and
        // also sets the flag.
        var isNeededToUpdateSyncWarning = false
        // recordings marked as uploading without an active upload task are reset to not uploaded
        for (recording in recordings) {
            val isRecordingNotUploaded = recording.uploadState == UploadState.NOT_UPLOADED
            if (isRecordingNotUploaded) {
                isNeededToUpdateSyncWarning = true
                continue
            }
            val isUploadingInProgress = recording.uploadState == UploadState.UPLOADING
            if (!isUploadingInProgress) {
                continue
            }
            var isBeingUploaded = false
            for (task in uploadTasks) {
                if (recording.id == task.targetId) {
                    isBeingUploaded = true
                    break
                }
            }
            if (!isBeingUploaded) {
                isNeededToUpdateSyncWarning = true
                recording.uploadState = UploadState.NOT_UPLOADED
            }
        }
        updateSyncWarning(isNeededToUpdateSyncWarning)
        adapter.reloadData(recordings, searchParam)
    }
    private fun loadContentBySortingType() {
        // Tied to the view lifecycle, so the subscription ends with the view. Each emitted sort
        // type replaces the field, reloads, and scrolls to the top.
        dashBoardViewModel.savedSortType.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.CREATED) {
            sortType = it
            reloadContent()
            binding?.recordings?.smoothScrollToPosition(0)
        }
    }
    private fun updateSyncWarning(isShow: Boolean) {
    }
    private fun showProgress() {
        // A nullable cast: a detached fragment (null context) does nothing, but a context that is
        // not a ProgressHandler throws ClassCastException.
        val progressHandler = this.context as ProgressHandler?
        progressHandler?.showProgress()
    }
    private fun dismissProgress() {
        val progressHandler = this.context as ProgressHandler?
        progressHandler?.dismissProgress()
    }
    /**
     * Sends each executor task by its task code. For most codes, result 1 leads to a reload and
     * result 2 leads to an error snackbar. Codes not listed here are ignored.
     */
    private val syncTaskObs: Observer<SyncTaskExecutor.Task> =
        object : Observer<SyncTaskExecutor.Task> {

            // Result 0 shows progress and result 2 hides it and shows the error, if any; both
            // return false. Only result 1 hides progress and returns true, and any other result
            // returns false and does nothing.
            private fun isSuccessOrHandle(task: TaskExecutor.Task): Boolean {
                when (task.result) {
                    0 -> {
                        showProgress()
                    }

                    1 -> {
                        dismissProgress()
                        return true
                    }

                    2 -> {
                        dismissProgress()
                        if (task.errorMsgRes != null) {
                            showDashboardSnackBar(
                                this@RecordingsRedesignFragment,
                                task.errorMsgRes!!
                            )
                        }
                    }
                }
                return false
            }

            override fun onChanged(task: SyncTaskExecutor.Task) {
                // Code 23 reloads only on result 1 and never shows progress.
                if (task.task == 23) {
                    if (task.result == 1) {
                        reloadContent()
                    }
                } else if (task.task == 22) {
                    if (task.result == 0) {
                        showProgress()
                    } else if (task.result == 1) {
                        dismissProgress()
                        reloadContent()
                    } else if (task.result == 2 || task.result == 4) {
                        dismissProgress()
                        if (task.errorMsgRes != null && task.errorMsgRes == R.string.error_max_recordings_count_reached) {
                            MixpanelService.logEvent("Create Recording above Limit")
                            navigateToUpgradeDialog(SubscriptionDialog.Source.UPLOAD_RECORDING_LIMIT)
                        } else if (task.errorMsgRes != null) {
                            showDashboardSnackBar(
                                this@RecordingsRedesignFragment,
                                task.errorMsgRes!!
                            )
                        }
                    }
                } else if (task.task == 30
                    || task.task == 27
                    || task.task == 25
                ) {
                    // Codes 30, 27 and 25 share one path: progress while result is 0, then a
                    // reload on result 1.
                    if (isSuccessOrHandle(task)) {
                        reloadContent()
                    }
                } else if (task.task == 26) {
                    if (isSuccessOrHandle(task)) {
                        // The snackbar text depends on the returned entity's shared flag; the list
                        // is reloaded either way.
                        if (task.data is RecordingEntity) {
                            val recording = task.data as RecordingEntity
                            val messageResId = if (recording.shared) {
                                R.string.recording_fragment_shared_in_group
                            } else {
                                R.string.recording_fragment_share_in_group_stopped
                            }
                            this@RecordingsRedesignFragment.showDashboardSnackBar(messageResId)
                        }
                        reloadContent()
                    }
                } else if (task.task == 33) {
                    if (task.result == 1) {
                        // Compares the data with false: only false chooses the download-started
                        // text, while true, null or any other value chooses the exported text.
                        val messageResId = if (task.data == false) {
                            R.string.recording_download_started
                        } else {
                            R.string.recording_exported
                        }
                        this@RecordingsRedesignFragment.showDashboardSnackBar(messageResId)
                    } else if (task.result == 2) {
                        if (task.errorMsgRes != null) {
                            showDashboardSnackBar(
                                this@RecordingsRedesignFragment,
                                task.errorMsgRes!!
                            )
                        }
                    }
                } else if (task.task == 28) {
                    if (task.result == 1) {
                        reloadContent()
                        // returnData must be an Int here, or the cast throws. Example: 0 groups
                        // shows the share-stopped text, while 3 groups picks the plural form for 3
                        // and formats 3 into it.
                        val groupsCount = task.returnData as Int
                        @SuppressLint("StringFormatInvalid") val messageResId =
                            if (groupsCount == 0) {
                                getString(R.string.recording_fragment_share_in_group_stopped)
                            } else {
                                resources.getQuantityString(
                                    R.plurals.recording_fragment_recording_shared,
                                    groupsCount,
                                    groupsCount
                                )
                            }
                        this@RecordingsRedesignFragment.showDashboardSnackBar(messageResId)
                    } else if (task.result == 2) {
                        if (task.errorMsgRes != null) {
                            showDashboardSnackBar(
                                this@RecordingsRedesignFragment,
                                task.errorMsgRes!!
                            )
                        }
                    }
                } else if (task.task == 24) {
                    if (isSuccessOrHandle(task)) {
                        // Only requests made with TASK_REQUEST_URI_TO_VIEW (onItemClick) open the
                        // player; a URI returned for another request code is ignored here.
                        if (task.requestCode == TASK_REQUEST_URI_TO_VIEW) {
                            val uri = task.data as Uri
                            startVideoActivity(uri)
                        }
                    }
                }
            }
        }
    /**
     * Handles only upload-service tasks with code 0. It finds the matching list item, changes its
     * upload state in place, and redraws that row if it is on screen.
     */
    private val uploadObs: Observer<UploadRecordingService.Task> = Observer { task ->
        if (task.task == 0) {
            if (task.result == 2) {
                // Result 2 opens the upgrade dialog and still goes on to mark the recording
                // NOT_UPLOADED below.
                navigateToUpgradeDialog(SubscriptionDialog.Source.UPLOAD_RECORDING_LIMIT)
            }
            val adapter = recordingsAdapter ?: return@Observer
            var isNeedUpdateSyncWarning = false
            for (item in adapter.getCurrentList()) {
                if (item !is RecordingsAdapter.RecordingItem) {
                    continue
                }
                if (item.recording.id == task.targetId) {
                    // Results 2 and 4 map to NOT_UPLOADED, 1 to UPLOADED and 0 to UPLOADING; any
                    // other result throws.
                    item.recording.uploadState = when (task.result) {
                        2,
                        4 -> {
                            UploadState.NOT_UPLOADED
                        }

                        1 -> {
                            // Reloads the stored entity so the item holds its latest fields; if
                            // the lookup returns null, the old entity is kept and only its state
                            // changes.
                            recordingManager.getRecording(task.targetId)?.run {
                                item.recording = this
                            }
                            UploadState.UPLOADED
                        }

                        0 -> {
                            UploadState.UPLOADING
                        }

                        else -> throw IllegalArgumentException("Not supported result")
                    }
                    // Without a binding, continue also skips the sync-warning check below for this
                    // item.
                    val bindingTemp =
                        binding ?: continue
                    bindingTemp.recordings.apply {
                        // Only attached child views are checked; rows off screen show the new
                        // state when they are next bound, because item.recording was changed in
                        // the list itself.
                        val n = childCount
                        for (i in 0 until n) {
                            val child = getChildAt(i)
                            val holder = getChildViewHolder(child)
                            if (holder is RecordingsAdapter.RecordingViewHolder) {
                                val recording = holder.recording
                                if (recording != null && recording.id == item.recording.id) {
                                    holder.apply {
                                        updateState(item.recording)
                                        bind(item.recording)
                                    }
                                    break
                                }
                            }
                        }
                    }
                }
                // The warning flag becomes true if any recording in the current list is
                // NOT_UPLOADED after the update.
                if (!isNeedUpdateSyncWarning && item.recording.uploadState == UploadState.NOT_UPLOADED) {
                    isNeedUpdateSyncWarning = true
                }
            }
            updateSyncWarning(isNeedUpdateSyncWarning)
        }
    }

    /**
     * Handles row actions from the adapter; it is attached in initRecyclerView and detached in
     * onDestroyView.
     */
    private val itemListener: RecordingsAdapter.RecordingListener =
        object : RecordingsAdapter.RecordingListener {
            override fun onItemClick(id: Long) {
                val context = activity ?: return
                LogUtils.log("OnItemClick id = $id", RecordingsRedesignFragment::class.java)
                val recording = recordingManager.getRecording(id)
                if (recording == null) {
                    showDashboardSnackBar(
                        this@RecordingsRedesignFragment,
                        R.string.error_recording_not_found
                    )
                    reloadContent()
                    return
                }
                AnalyticsUtils.logEvent(
                    "recording_open",
                    "recording_type",
                    if(recording.type == RecordingType.CALL_RECORDING) "call_recording" else "screen_recording")
                // Open order: a local file that exists is played directly; otherwise a recording
                // that has a server copy and is ready is fetched through the executor; a recording
                // with neither is deleted.
                if (recording.localFileName == null) {
                    //the recording is missing locally
                    if (recording.serverId == null) {
                        //recording isn't uploaded to the server, we can't do anything
                        LogUtils.logException(
                            IllegalArgumentException("Recording without serverId and local file name")
                        )
                        showDashboardSnackBar(
                            this@RecordingsRedesignFragment,
                            R.string.error_recording_not_found
                        )
                        syncTaskExecutor.deleteRecording(id)
                    } else if(ensureFileIsReady(context, recording)) {
                        // The URI arrives later as executor code 24 with this request code, and
                        // syncTaskObs then calls startVideoActivity.
                        syncTaskExecutor.getRecordingFileUri(id, TASK_REQUEST_URI_TO_VIEW, null)
                    }
                } else {
                    //check if file is exists at local files dir
                    val fileDir = FileManager.getInstance(context)
                        .getAccountDir(FileManager.AccountFilesDir.VIDEOS)
                    val filePath = File(fileDir, recording.localFileName)
                    //file is exist locally, we can show it
                    if (filePath.exists()) {
                        // The authority must match the FileProvider declared for the app, or
                        // getUriForFile throws.
                        val videoUri = FileProvider.getUriForFile(
                            context,
                            "com.zalrorex.liveboard.fileProvider", filePath
                        )
                        startVideoActivity(videoUri)
                    } else if (recording.serverId == null) {
                        showDashboardSnackBar(
                            this@RecordingsRedesignFragment,
                            R.string.error_recording_not_found
                        )
                        syncTaskExecutor.deleteRecording(id)
                    } else if (ensureFileIsReady(context, recording)){
                        syncTaskExecutor.getRecordingFileUri(id, TASK_REQUEST_URI_TO_VIEW, null)
                    }
                }
            }

            override fun onRename(id: Long, name: String?) {
                val inputDialog = InputDialog.newInstance(id, name, InputDialog.Item.RECORDING)
                inputDialog.show(
                    this@RecordingsRedesignFragment.childFragmentManager,
                    InputDialog::class.java.simpleName
                )
            }

            override fun onCopy(id: Long) {
                syncTaskExecutor.copyRecording(id)
            }

            // Same lookup as onItemClick, except a missing local file opens
            // DownloadRecordingDialog, and an existing file goes to the share chooser instead of
            // the player.
            override fun onShareFile(id: Long) {
                val context = this@RecordingsRedesignFragment.context ?: return
                val recording = recordingManager.getRecording(id)
                if (recording == null) {
                    showDashboardSnackBar(
                        this@RecordingsRedesignFragment,
                        R.string.error_recording_not_found
                    )
                    reloadContent()
                    return
                }
                if (recording.localFileName == null) {
                    //the recording is missing locally
                    if (recording.serverId == null) {
                        //recording isn't uploaded to the server, we can't do anything
                        LogUtils.logException(
                            IllegalArgumentException("Recording without serverId and local file name")
                        )
                        showDashboardSnackBar(
                            this@RecordingsRedesignFragment,
                            R.string.error_recording_not_found
                        )
                        syncTaskExecutor.deleteRecording(id)
                    } else if (ensureFileIsReady(context, recording)){
                        DownloadRecordingDialog.getInstance(id).show(
                            parentFragmentManager,
                            DownloadRecordingDialog::class.simpleName
                        )
                    }
                } else {
                    val fileDir = FileManager.getInstance(context)
                        .getAccountDir(FileManager.AccountFilesDir.VIDEOS)
                    val filePath = File(fileDir, recording.localFileName)
                    if (filePath.exists()) {
                        val videoUri = FileProvider.getUriForFile(
                            context,
                            "com.zalrorex.liveboard.fileProvider", filePath
                        )
                        shareVideoUri(videoUri)
                    }
                }
            }

            override fun onShareWithUsers(id: Long) {
                ShareRecordingDrawerFragment.newInstance(id)
                    .show(parentFragmentManager, ShareRecordingDrawerFragment::class.java.simpleName)
            }

            override fun onShareInGroup(id: Long, share: Boolean) {
                syncTaskExecutor.setRecordingInGroupSharedState(id, share)
            }

            override fun onMove(id: Long) {
                // Moving is allowed only if the current account's recordings configuration enables
                // it; a missing configuration counts as disabled and opens the upgrade dialog.
                val account =
                    AccountPreferencesFactory.accountsPreferences.getCurrentAccount() ?: return
                val allowToMove =
                    account.recordingsConfiguration?.move?.isEnabled ?: false
                if (allowToMove) {
                    val ownerId = SettingsPreferencesFactory.settings.currentAccountId
                    val groupsCount =
                        GroupContactManager.getOwnerGroupsCount(ownerId ?: "")
                    // With no owned groups there is nowhere to move to, so a text dialog explains
                    // this instead of the group list.
                    if (groupsCount == 0) {
                        if (context == null) {
                            return
                        }
                        val textDialog =
                            TextDialog.newInstance(TextDialog.Item.EMPTY_GROUPS_FOR_RECORDINGS)
                        textDialog.show(
                            this@RecordingsRedesignFragment.childFragmentManager,
                            TextDialog::class.java.simpleName
                        )
                    } else {
                        val moveDialog: ListDialog =
                            ListDialog.newInstance(id, ListDialog.ItemType.SCREEN_RECORDING.ordinal)
                        moveDialog.show(
                            this@RecordingsRedesignFragment.childFragmentManager,
                            ListDialog::class.java.simpleName
                        )
                    }
                } else {
                    navigateToUpgradeDialog(SubscriptionDialog.Source.SUBSCRIPTION)
                }
            }

            override fun onUpload(id: Long) {
                LogUtils.log("onUpload recording id = $id", RecordingsRedesignFragment::class.java)
                val context = this@RecordingsRedesignFragment.context ?: return
                UploadRecordingService.startUploading(context, id)
            }

            override fun onCancelUpload(id: Long) {
                LogUtils.log(
                    "onCancelUpload recording id = $id",
                    RecordingsRedesignFragment::class.java
                )
                val context = this@RecordingsRedesignFragment.context ?: return
                UploadRecordingService.cancelUpload(context)
            }

            override fun onDelete(id: Long) {
                val account =
                    AccountPreferencesFactory.accountsPreferences.getCurrentAccount() ?: return
                // Same rule as onMove: delete must be enabled in the account configuration. The
                // deletion itself runs only after the dialog calls back onDelete(String).
                val allowToDelete =
                    account.recordingsConfiguration?.delete?.isEnabled ?: false
                if (allowToDelete) {
                    val deleteDialog = DeleteDialog.newInstance(MessageDialog.Item.RECORDING, id)
                    deleteDialog.show(childFragmentManager, DeleteDialog::class.java.simpleName)
                } else {
                    navigateToUpgradeDialog(SubscriptionDialog.Source.SUBSCRIPTION)
                }
            }

            override fun onExport(id: Long) {
                // Stored first because the permission path finishes asynchronously through the
                // delegator callback.
                tempRecordingToExportId = id
                // The storage write permission is requested only below Android 12; on 12 and later
                // the export starts directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    storagePermissionDelegator.checkAndRequestPermission()
                } else {
                    startDownloadVideo()
                }
            }

            override fun onSortComplete() {
                binding?.recordings?.scrollToPosition(0)
            }
        }

    private val uploadRecordingConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The binder must be UploadRecordingService.LocaleBinder, or the cast throws.
            val uploadRecordingService = (service as UploadRecordingService.LocaleBinder).service
            // Registered with this fragment as the lifecycle owner, then the current task list is
            // copied so that reloadContent can check uploads.
            uploadRecordingService.addObserver(this@RecordingsRedesignFragment, uploadObs)
            uploadTasks = uploadRecordingService.getTasks()
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    private fun getSavedSortType(): CollectionSortType {
        val settings = SettingsPreferencesFactory.settings
        // Defaults to UPDATED_DATE when nothing is stored; a stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        return CollectionSortType.valueOf(settings.sortType ?: CollectionSortType.UPDATED_DATE.name)
    }
    private fun startVideoActivity(videoUri: Uri) {
        val context = activity ?: return
        val intent = makeShowVideoIntent(videoUri)
        // startActivityIfFound returns false when no app can handle the intent, and then a warning
        // snackbar is shown.
        startActivityIfFound(intent, context).also {
            if (!it) {
                showDashboardSnackBar(
                    this,
                    R.string.warning_open_video_app_not_found
                )
            }
        }
    }

    private fun shareVideoUri(videoUri: Uri) {
        activity?.apply {
            val intent = makeVideoShareIntent(videoUri)
            val chooser = Intent.createChooser(intent, "Share File")
            if (!startActivityIfFound(chooser, this)) {
                showDashboardSnackBar(
                    this@RecordingsRedesignFragment, R.string.warning_recording_share_app_not_found
                )
            }
        }
    }

    private fun startDownloadVideo() {
        // Returns if no export is pending, for example when the permission callback runs with no
        // export requested.
        if (tempRecordingToExportId == 0L) return
        val recording = recordingManager.getRecording(tempRecordingToExportId)
        if (recording == null) {
            showDashboardSnackBar(
                this@RecordingsRedesignFragment,
                R.string.error_recording_not_found
            )
            reloadContent()
            return
        }
        // A recording with a local file name is exported at once; one without must pass
        // ensureFileIsReady first.
        if (recording.localFileName != null) {
            syncTaskExecutor.exportRecording(tempRecordingToExportId)
        } else {
            val ctx = context ?: return
            if (ensureFileIsReady(ctx, recording)) {
                syncTaskExecutor.exportRecording(tempRecordingToExportId)
            }
        }
        // Cleared so that a later permission callback cannot export the same recording again.
        tempRecordingToExportId = 0
    }

    /**
     * Returns true only for statuses other than IN_PROGRESS, INITIALIZED and ERROR. While the file
     * is still being generated an alert is shown; ERROR shows a corrupted-recording snackbar.
     */
    private fun ensureFileIsReady(context: Context, recording: RecordingEntity): Boolean {
        when (recording.status) {
            RecordingStatus.IN_PROGRESS, RecordingStatus.INITIALIZED -> {
                //the recording file is still being generated
                val alertDialogBuilder = AlertDialog.Builder(context)
                alertDialogBuilder.setTitle(R.string.recording_is_generating_dialog_title)
                alertDialogBuilder.setMessage(R.string.recording_is_generation_dialog_msg)
                alertDialogBuilder.setPositiveButton(R.string.ok, null).show()
                return false
            }

            RecordingStatus.ERROR -> {
                showDashboardSnackBar(
                    this@RecordingsRedesignFragment, R.string.error_recording_corrupted
                )
                return false
            }

            else -> {
                return true
            }
        }

    }

    private fun navigateToUpgradeDialog(source: SubscriptionDialog.Source) {
        // Opens the upgrade dialog in the activity's main container, with the source that led
        // here.
        navigate(R.id.main_fragment_container, UpgradeDialog.newInstance(source))
    }

    companion object {
        private const val ARG_GROUP_ID = "arg.group_id"
        /**
         * Request code that marks a recording URI request as "open in player"; syncTaskObs checks
         * it when code 24 returns.
         */
        private const val TASK_REQUEST_URI_TO_VIEW = 1
        fun newInstance(): RecordingsRedesignFragment = RecordingsRedesignFragment()
        /**
         * Puts the group id into the arguments so onCreate can read it back under ARG_GROUP_ID.
         */
        fun newInstance(groupId: String): RecordingsRedesignFragment =
            RecordingsRedesignFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_GROUP_ID, groupId)
                }
            }
    }
}
