/*
 * Shows the account's recordings as a grid, filtered by group and search text and always sorted by
 * creation date, with a banner while some recordings are not uploaded. Adapter actions reach
 * itemListener, which either calls SyncTaskExecutor directly or opens a dialog whose Listener
 * method on this fragment starts the task. Task results come back through syncTaskObs, which
 * drives progress, snackbars and reloadContent. Between onStart and onStop the fragment binds
 * UploadRecordingService, and uploadObs patches upload states in place and toggles the banner.
 * recordingsAdapter exists only while the view does, and reloadContent and uploadObs check it
 * first.
 */
package com.zalrorex.liveboard.pages.fragments

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import coil.ImageLoader
import coil.fetch.VideoFrameFileFetcher
import com.google.android.material.snackbar.Snackbar
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.RecordingsAdapter
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.TaskExecutor
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.pages.DeleteRecordingDialog
import com.zalrorex.liveboard.pages.MoveDashboardItemToGroupDialog
import com.zalrorex.liveboard.pages.ProgressHandler
import com.zalrorex.liveboard.pages.RenameItemDialog
import com.zalrorex.liveboard.pages.ShareRecordingWithContactsDialog
import com.zalrorex.liveboard.pages.WarningDialog
import com.zalrorex.liveboard.pages.dialogs.DownloadRecordingDialog
import com.zalrorex.liveboard.persistence.GeneralPreferences
import com.zalrorex.liveboard.persistence.data.SortType
import com.zalrorex.liveboard.persistence.entity.RecordingEntity
import com.zalrorex.liveboard.persistence.entity.RecordingStatus
import com.zalrorex.liveboard.persistence.entity.RecordingType
import com.zalrorex.liveboard.persistence.entity.UploadState
import com.zalrorex.liveboard.services.UploadRecordingService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.IntentUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.PermissionUtils
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.getDisplayWidth
import com.zalrorex.liveboard.widget.Filterable
import com.zalrorex.liveboard.widget.PaddingItemDecoration
import java.io.File

/**
 * A [Fragment] that lists app current recordings.
 * Should be hosted in [androidx.appcompat.app.AppCompatActivity] that implement
 * the [ProgressHandler] as control the displaying of the progress for this fragment.
 *
 * Use the [RecordingsFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class RecordingsFragment : Fragment(), Filterable, RenameItemDialog.Listener,
    DeleteRecordingDialog.Listener, MoveDashboardItemToGroupDialog.Listener,
    ShareRecordingWithContactsDialog.Listener {

    /**
     * Used only to debounce search reloads; onSearch clears every pending message on it before
     * posting a new one.
     */
    private val handler = Handler()

    /**
     * Set in initRecyclerView and cleared in onDestroyView; late callbacks that find it null do
     * nothing.
     */
    private var recordingsAdapter: RecordingsAdapter? = null

    /**
     * Recording id whose export waits for the storage permission; 0 means nothing is pending, and
     * onRequestPermissionsResult sets it back to 0 once the export starts.
     */
    private var tempRecordingToExportId: Long = 0

    private lateinit var syncTaskExecutor: SyncTaskExecutor

    private lateinit var recordingManager: RecordingManager

    /**
     * Built in onCreate with a video-frame fetcher so thumbnails can be taken from video files,
     * and shut down in onDestroy, so it outlives view recreation.
     */
    private lateinit var loader: ImageLoader

    // Search params
    private var searchParam: String? = null
    /**
     * Both values are kept even while no view exists and are applied by the next reloadContent.
     */
    private var groupId: String? = null

    /**
     * Service task list taken when the service connects; it stays empty until then, so
     * reloadContent treats every UPLOADING recording as not uploaded before the first connection.
     */
    private var uploadTasks: List<UploadRecordingService.Task> = emptyList()

    /**
     * Dispatches on the task code; where the result is passed to isSuccessOrHandle, 0 shows
     * progress, 1 dismisses it and counts as success, and 2 dismisses it and shows the task's
     * error message.
     */
    private val syncTaskObs = object : Observer<SyncTaskExecutor.Task> {
        override fun onChanged(task: SyncTaskExecutor.Task) {
            when(task.task) {
                // Task 23 only drives the pull-to-refresh spinner: 0 shows it, 1 hides it and
                // reloads the list, 2 hides it without reloading.
                23 -> when (task.result) {
                    0 ->  requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresher).isRefreshing = true
                    1 -> {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresher).isRefreshing = false
                        reloadContent()
                    }
                    2 -> requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresher).isRefreshing = false
                }
                // These codes need nothing beyond the shared progress and error handling plus a
                // reload on success.
                22, 30, 27, 25 ->
                    if (isSuccessOrHandle(task))
                        reloadContent()

                // On success, a RecordingEntity in data picks the snackbar text from its shared
                // flag; the list is reloaded whether or not data is an entity.
                26 ->
                    if (isSuccessOrHandle(task)) {
                        if(task.data is RecordingEntity) {
                            val entity = task.data as RecordingEntity
                            Snackbar.make(requireView(),
                                if (entity.shared) R.string.recording_fragment_shared_in_group else R.string.recording_fragment_share_in_group_stopped,
                                Snackbar.LENGTH_SHORT).show()
                        }

                        reloadContent()
                    }
                // Task 33 skips isSuccessOrHandle, so no progress is shown or dismissed; data
                // equal to false picks the download-started text, any other value the exported
                // text.
                33 ->
                    if(task.result == 1) {
                        val msgRes = if(task.data == false) {
                            R.string.recording_download_started
                        } else R.string.recording_exported
                        Snackbar.make(requireView(), msgRes, Snackbar.LENGTH_SHORT).show()
                    } else if(task.result == 2) {
                        task.errorMsgRes?.let {
                            Snackbar.make(requireView(), it, Snackbar.LENGTH_SHORT).show()
                        }
                    }
                // returnData is read as a count of affected contacts: 0 gives the stopped-sharing
                // text, otherwise the plural string, e.g. 3 selects the quantity form for 3 and
                // inserts 3.
                28 -> {
                    if(task.result == 1) {
                        reloadContent()
                        val affectedContacts = task.returnData as Int
                        val msg = if(affectedContacts == 0) {
                            requireContext().getString(R.string
                                .recording_fragment_share_in_group_stopped)
                        } else {
                            requireContext().resources.getQuantityString(
                                R.plurals.recording_fragment_recording_shared,
                                affectedContacts, affectedContacts)
                        }
                        Snackbar.make(requireView(), msg, Snackbar.LENGTH_SHORT).show()
                    } else {
                        if(task.result == 2) {
                            task.errorMsgRes?.let {
                                Snackbar.make(requireView(), it, Snackbar.LENGTH_SHORT).show()
                            }
                        } 
                    }
                }
                // Only request code TASK_REQUEST_URI_TO_VIEW is acted on, opening the Uri from
                // data, which may be null, in a video player; other request codes are ignored.
                24 -> if(isSuccessOrHandle(task)) {
                    when(task.requestCode) {
                        TASK_REQUEST_URI_TO_VIEW -> {
                            val uri = task.data as Uri?
                            startVideoActivity(uri)
                        }
                    }
                }
            }
        }

        /**
         * to used if you do nothing more other than validating the task and showing msgs.
         */
        private fun isSuccessOrHandle(task: TaskExecutor.Task) : Boolean {
            // Returns true only for result 1; result 0 only shows progress, and any other result
            // does nothing and returns false.
            return when (task.result) {
                1 -> {
                    dismissProgress()
                    true
                }
                2 -> {
                    dismissProgress()
                    task.errorMsgRes?.let {
                        Snackbar.make(requireView(), it, Snackbar.LENGTH_SHORT).show()
                    }
                    false
                }
                0 -> {
                    showProgress()
                    false
                }
                else -> false
            }
        }
    }

    /**
     * Handles upload task code 0 only: updates the matching recording in the adapter list and its
     * attached view, then recomputes the warning banner from every recording item.
     */
    private val uploadObs: Observer<UploadRecordingService.Task> = Observer { task ->
        if(task.task == 0) {

            // Upload result
            recordingsAdapter?.let { adapter ->
                // If all other recordings are uploaded hide the alert
                var showAlert = false

                // Update adapter's list
                for (item in adapter.currentList) {
                    // Date-header rows carry no recording and are skipped.
                    if (item !is RecordingsAdapter.RecordingItem)
                        continue

                    // Update state in entity
                    if (item.recording.id == task.targetId) {
                        // The entity in the adapter's list is changed in place. Result 0 maps to
                        // UPLOADING, 1 to UPLOADED, 2 and 4 to NOT_UPLOADED, and any other result
                        // throws IllegalArgumentException.
                        item.recording.uploadState = when (task.result) {
                            0 ->
                                UploadState.UPLOADING
                            2 ->
                                UploadState.NOT_UPLOADED
                            4 ->
                                UploadState.NOT_UPLOADED
                            1 ->
                                UploadState.UPLOADED
                            else -> throw IllegalArgumentException("Not supported result")
                        }

                        // Update in view
                        val rv = requireView().findViewById<RecyclerView>(R.id.recordingsList)
                        // Only view holders currently attached to the RecyclerView are refreshed
                        // here, matched by recording id.
                        for (i in 0 until rv.childCount) {
                            when (val holder = rv.getChildViewHolder(rv.getChildAt(i))) {
                                is RecordingsAdapter.RecordingViewHolder -> {
                                    if (holder.recording?.id == item.recording.id) {
                                        holder.updateState(item.recording)
                                        // Ends the search over child views only; the outer loop
                                        // goes on so showAlert sees every item.
                                        break
                                    }
                                }
                            }
                        }
                    }

                    // Checked for every recording after the update above, so one item still not
                    // uploaded keeps the banner; when the last failing upload succeeds, showAlert
                    // stays false and the banner hides.
                    if (item.recording.uploadState == UploadState.NOT_UPLOADED) {
                        showAlert = true
                    }
                }
                showWarningNotification(showAlert)
            }
        }
    }

    /**
     * Quick actions go straight to syncTaskExecutor, while actions needing confirmation open
     * dialogs whose Listener interfaces this fragment implements.
     */
    private val itemListener = object : RecordingsAdapter.RecordingListener {
        override fun onItemClick(recordingId: Long) {
            // Ignores the tap while the fragment has no activity.
            val ctx = activity ?: return
            LogUtils.log("OnItemClick id = $recordingId", RecordingsFragment::class.java)

            // The entity is read fresh instead of taken from the adapter, so a recording removed
            // elsewhere gives the not-found snackbar and a reload that drops it from the list.
            val recording = recordingManager.getRecording(recordingId)
            if(recording == null) {
                Snackbar.make(requireView(), R.string.error_recording_not_found,
                    Snackbar.LENGTH_SHORT).show()
                reloadContent()
                return
            }

            AnalyticsUtils.logEvent("recording_open",
                "recording_type", if(recording.type == RecordingType.CALL_RECORDING) "call_recording" else "screen_recording")

            // Three cases: no local file name (fetch from the server or delete), local file
            // present (play it), or name set but file missing (fetch if there is a serverId, else
            // delete).
            if(recording.localFileName == null) {
                if(recording.serverId == null) {
                    // Should not happen, a safe check
                    LogUtils.logException(
                        IllegalArgumentException(
                            "Recording without serverId and local file name"
                        )
                    )
                    Snackbar.make(requireView(), R.string.error_recording_not_found,
                        Snackbar.LENGTH_SHORT).show()
                    // A recording with neither a local file nor a server copy cannot be played, so
                    // it is deleted through syncTaskExecutor.
                    syncTaskExecutor.deleteRecording(recordingId)
                    return
                }

                // Fetch the video; the result arrives with the request code TASK_REQUEST_URI_TO_VIEW
                if(ensureFileIsReady(ctx, recording)) {
                    // Nothing is played here; syncTaskObs opens the Uri once a task with this
                    // request code succeeds.
                    syncTaskExecutor.getRecordingFileUri(
                        recordingId,
                        TASK_REQUEST_URI_TO_VIEW,
                        null
                    )
                }
                return
            }

            // Local recordings are looked up by file name inside the account's VIDEOS directory.
            val fileDir = FileManager.getInstance(ctx).getAccountDir(FileManager.AccountFilesDir.VIDEOS)
            val videoFile = File(fileDir, recording.localFileName!!)

            if(videoFile.exists()) {
                // The file is exposed through the app's FileProvider authority, so the player app
                // receives a content Uri rather than a file path.
                val uri = FileProvider.getUriForFile(
                    ctx, "com.zalrorex.liveboard.fileProvider", videoFile)
                startVideoActivity(uri)
            } else {
                if(recording.serverId != null){
                    // Fetch the video
                    if (ensureFileIsReady(ctx, recording)) {
                        syncTaskExecutor.getRecordingFileUri(
                            recordingId, TASK_REQUEST_URI_TO_VIEW,
                            null
                        )
                    }
                } else {
                    Snackbar.make(requireView(), R.string.error_recording_not_found,
                        Snackbar.LENGTH_SHORT).show()
                    // Same handling as a recording with no file name and no serverId.
                    syncTaskExecutor.deleteRecording(recordingId)
                }
            }
        }

        // The new name is confirmed in RenameItemDialog, and onRenameDashboardItem then starts the
        // rename task.
        override fun onRename(recordingId: Long, name: String?) {
            RenameItemDialog.newInstance(
                recordingId,
                name,
                RenameItemDialog.Item.RECORDING
            ).show(
                childFragmentManager,
                RenameItemDialog::class.java.simpleName
            )
        }

        override fun onCopy(recordingId: Long) {
            syncTaskExecutor.copyRecording(recordingId)
        }

        override fun onShare(recordingId: Long) {
            // Ignores the action while the fragment has no context.
            val ctx = context ?: return

            val recording = recordingManager.getRecording(recordingId)
            if(recording == null) {
                Snackbar.make(requireView(), R.string.error_recording_not_found,
                    Snackbar.LENGTH_SHORT).show()
                reloadContent()
                return
            }

            // Unlike onItemClick, a recording that exists only on the server is handed to
            // DownloadRecordingDialog rather than fetched for viewing.
            if(recording.localFileName == null) {
                if(recording.serverId == null) {
                    // Should not happen, a safe check
                    LogUtils.logException(
                        IllegalArgumentException(
                            "Recording without serverId and local file name"
                        )
                    )
                    Snackbar.make(requireView(), R.string.error_recording_not_found,
                        Snackbar.LENGTH_SHORT).show()
                    syncTaskExecutor.deleteRecording(recordingId)
                    return
                }


                // Download the remote file
                if(ensureFileIsReady(ctx, recording)) {
                    DownloadRecordingDialog.getInstance(recordingId).show(
                    requireFragmentManager(),
                        DownloadRecordingDialog::class.simpleName)
                }
                return
            }

            val fileDir = FileManager.getInstance(ctx)
                .getAccountDir(FileManager.AccountFilesDir.VIDEOS)
            val videoFile = File(fileDir, recording.localFileName!!)
            // Shared through the same FileProvider authority used for viewing.
            if(videoFile.exists()) {
                val uri = FileProvider.getUriForFile(
                    ctx, "com.zalrorex.liveboard.fileProvider", videoFile)
                shareVideoUri(ctx, uri)
            }
        }

        override fun onShareWithUsers(recordingId: Long) {
            ShareRecordingWithContactsDialog.newInstance(recordingId).show(
                childFragmentManager,
                ShareRecordingWithContactsDialog::class.java.simpleName
            )
        }

        // No confirmation is asked; the requested shared state is sent directly.
        override fun onShareInGroup(recordingId: Long, share: Boolean) {
            syncTaskExecutor.setRecordingInGroupSharedState(recordingId, share)
        }

        override fun onMove(recordingId: Long) {
            // Count of groups that the current account is owner of. If zero, don't show the
            // dialog, only show error. Show the dialog otherwise.
            if (GroupContactManager.getOwnerGroupsCount(GeneralPreferences.CURRENT_ACCOUNT.get(requireContext()) ?: "") == 0) {
                // The warning goes to the parent fragment manager and is not shown if that manager
                // is null.
                fragmentManager?.let {
                    WarningDialog.newInstance(R.string.error_no_group_to_move_board
                    ).show(it, WarningDialog::class.java.simpleName)
                }
            } else {
                MoveDashboardItemToGroupDialog.newInstance(
                    recordingId,
                    MoveDashboardItemToGroupDialog.ItemType.SCREEN_RECORDING.ordinal
                ).show(
                    childFragmentManager,
                    MoveDashboardItemToGroupDialog::class.java.simpleName
                )
            }
        }

        // The upload runs in UploadRecordingService; its progress and results arrive through
        // uploadObs while the service is bound.
        override fun onUpload(recordingId: Long) {
            LogUtils.log("onUpload recording id = $recordingId", RecordingsFragment::class.java)
            // Send to the service
            context?.let {
                UploadRecordingService.startUploading(it, recordingId)
            }
        }

        override fun onDelete(recordingId: Long) {
            DeleteRecordingDialog.newInstance(recordingId).show(
                childFragmentManager,
                DeleteRecordingDialog::class.java.simpleName
            )
        }

        override fun onExport(recordingId: Long) {
            // ensurePermission returns true only when the permission is already granted; otherwise
            // the id is stored in tempRecordingToExportId for onRequestPermissionsResult.
            if(PermissionUtils.ensurePermission(this@RecordingsFragment,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    PERMISSION_REQUEST_WRITE_IN_EXTERNAL_FOR_EXPORT)) {

                val recording = recordingManager.getRecording(recordingId)
                if(recording == null) {
                    Snackbar.make(requireView(), R.string.error_recording_not_found,
                        Snackbar.LENGTH_SHORT).show()
                    reloadContent()
                    return
                }
                // A recording with a local file exports directly; one without is exported only
                // when ensureFileIsReady accepts its status.
                if(recording.localFileName != null) {
                    syncTaskExecutor.exportRecording(recordingId)
                } else {
                    // Download the file first
                    val ctx = context ?: return
                    if(ensureFileIsReady(ctx, recording)) {
                        syncTaskExecutor.exportRecording(recordingId)
                    }
                }
            } else {
                tempRecordingToExportId = recordingId
            }
        }
    }

    /**
     * The executor and its observer are set up here with the fragment itself, not its view, as
     * owner; the loader is also created once per fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        syncTaskExecutor = SyncTaskExecutor.getInstance(requireContext().applicationContext as LiveBoardApplication)
        syncTaskExecutor.addObserver(this, syncTaskObs, 32)

        recordingManager = RecordingManager(requireContext().applicationContext)
        loader = ImageLoader.Builder(requireContext())
            .componentRegistry {
                add(VideoFrameFileFetcher(requireContext()))
            }.build()
    }

    /**
     * initRecyclerView casts the activity to AppCompatActivity, so any other host is rejected
     * here, at attach time.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is AppCompatActivity)
            throw IllegalArgumentException("This fragment needs AppCompatActivity")

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recordings, container, false)
    }
    /**
     * initRecyclerView must run first, since reloadContent does nothing while recordingsAdapter is
     * null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initRecyclerView()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresher).setOnRefreshListener {
            syncTaskExecutor.syncRecordings()
        }
        reloadContent()
    }

    /**
     * Bound in onStart and unbound in onStop, so upload updates are wired up only in between;
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    override fun onStart() {
        super.onStart()
        requireContext().bindService(
            Intent(requireContext(), UploadRecordingService::class.java),
            uploadRecordingConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        requireContext().unbindService(uploadRecordingConnection)
    }

    /**
     * Once the adapter is null, reloadContent, uploadObs and any pending search reload do nothing
     * until the next initRecyclerView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Remove listener to avoid memory leaks
        recordingsAdapter!!.setRecordingListener(null)
        recordingsAdapter = null

    }

    /**
     * The loader lives as long as the fragment, not its view, so it is shut down only here.
     */
    override fun onDestroy() {
        super.onDestroy()
        loader.shutdown()
    }

    /**
     * Only phones change columns here: portrait gets 2 spans and landscape 3, replacing the
     * width-based count from initRecyclerView.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if(resources.getBoolean(R.bool.isTablet))
            return // Tab works differently

        // Returns quietly if the list or its layout manager is missing.
        val rv = requireView().findViewById<RecyclerView>(R.id.recordingsList) ?: return

        val layoutManager = rv.layoutManager ?: return
        val span = if(resources.getBoolean(R.bool.isTablet)) 3 else 2

        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            (layoutManager as GridLayoutManager).spanCount = span
        else (layoutManager as GridLayoutManager).spanCount =
            span + 1 // For landscape mode show another column
    }

    /**
     * Only resumes the export stored by onExport; a denied or unrelated result leaves
     * tempRecordingToExportId unchanged.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if(requestCode == PERMISSION_REQUEST_WRITE_IN_EXTERNAL_FOR_EXPORT &&
            grantResults.isNotEmpty() && PermissionUtils.checkPermissionGranted(grantResults[0])) {
            // Permission granted: continue the pending export
            if(tempRecordingToExportId != 0L) {
                syncTaskExecutor.exportRecording(tempRecordingToExportId)
                tempRecordingToExportId = 0L
            }
        }
    }

    /**
     * Each call cancels the pending reload and schedules a new one SEARCH_DELAY_MILLIS later;
     * typing three letters 100 ms apart gives a single reload 300 ms after the last one.
     */
    override fun onSearch(searchParam: String?) {
        this.searchParam = searchParam
        handler.removeCallbacksAndMessages(null)
        if(view == null) return
        handler.postDelayed({reloadContent()}, SEARCH_DELAY_MILLIS.toLong())
    }

    /**
     * Unlike search, a group filter reloads at once; groupId is kept for every later reload.
     */
    override fun onFilter(groupId: String?) {
        this.groupId = groupId
        if(view == null) return
        reloadContent()
    }

    /**
     * These dialog callbacks forward straight to syncTaskExecutor, whose task results arrive in
     * syncTaskObs.
     */
    override fun onRenameDashboardItem(itemId: Long, name: String, requestCode: Int) {
        syncTaskExecutor.renameRecording(itemId, name)
    }

    override fun onDeleteRecording(recordingId: Long) {
        syncTaskExecutor.deleteRecording(recordingId)
    }

    override fun onMoveDashboardItem(itemId: Long, groupId: String) {
        syncTaskExecutor.changeRecordingGroup(itemId, groupId)
    }

    override fun onReShareRecordingWithContacts(
        recordingId: Long,
        addContactsId: List<String>,
        removeContactsId: List<String>,
        sharedNumber: Int
    ) {
        syncTaskExecutor.shareRecordingWith(recordingId, addContactsId, removeContactsId, sharedNumber)
    }

    //region private logic
    private fun initRecyclerView() {
        // Columns are display width divided by a minimum card width (250 dp on tablets, 180 dp on
        // phones) in integer division; if 180 dp is 480 px on a 1080 px screen, 1080 / 480 gives
        // 2.
        val ctx = requireActivity() as AppCompatActivity
        val columns = getDisplayWidth(ctx) / dpToPixel(ctx, if(resources.getBoolean(R.bool.isTablet)) 250f
        else 180f)

        recordingsAdapter = RecordingsAdapter(ctx as Context, loader).apply {
            // Each card is one column wide less 16 dp; in the example above, 540 px minus 16 dp.
            setRecordingItemWidth(getDisplayWidth(ctx) / columns - dpToPixel(ctx, 16f))
            setRecordingListener(itemListener)
        }
        // The span lookup reads this manager's current spanCount, so header rows still fill the
        // row after onConfigurationChanged changes it.
        val layoutManager = GridLayoutManager(context, columns).also {
            it.spanSizeLookup = InitRecyclerViewSpanSizeLookup(
                recordingsAdapter!!,
                it
            )
        }
        // Setup layout + arrangement
        requireView().findViewById<RecyclerView>(R.id.recordingsList).apply {
            // Tells the RecyclerView that adapter changes do not change its own size.
            setHasFixedSize(true)
            setLayoutManager(layoutManager)
            adapter = recordingsAdapter
        }

        // Shorten the remove animation
        requireView().findViewById<RecyclerView>(R.id.recordingsList).itemAnimator?.removeDuration = 100

        // 4 dp converted to pixels for the current display density, then passed to
        // PaddingItemDecoration.
        val spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            4f, resources.displayMetrics).toInt()

        requireView().findViewById<RecyclerView>(R.id.recordingsList).addItemDecoration(PaddingItemDecoration(spacing))
    }

    /**
     * Queries by the current group and search text, always sorted by creation date, toggles the
     * empty-state group, corrects stale upload states and hands the list to the adapter.
     */
    private fun reloadContent() {
        val adapter = recordingsAdapter ?: return
        val result = recordingManager.getRecordingsSorted(groupId, searchParam, SortType.CREATED_DATE)
        requireView().findViewById<Group>(R.id.noItemGroup).visibility =
            if (result.isEmpty()) View.VISIBLE else View.GONE

        var showAlert = false
        for(item in result) {
            // If recording is in uploading state and not found in list then change it to not uploaded
            // and show the alert
            if(item.uploadState == UploadState.NOT_UPLOADED) {
                showAlert = true
                continue
            }

            if(item.uploadState == UploadState.UPLOADING) {
                // For example, recording 7 marked UPLOADING while uploadTasks only target
                // recording 3 is set to NOT_UPLOADED in this result list before the adapter
                // receives it.
                if(uploadTasks.none { item.id == it.targetId }) {
                    item.uploadState = UploadState.NOT_UPLOADED
                    showAlert = true
                }
            }
        }
        // Decided from the same result list, before the adapter reload.
        showWarningNotification(showAlert)

        adapter.reloadListWithDates(result, SortType.CREATED_DATE)
    }

    /**
     * The host context is cast to ProgressHandler: a null context skips the call, while a host
     * that does not implement it makes the cast throw.
     */
    private fun showProgress() {
        val handler = context as ProgressHandler?
        handler?.showProgress()
    }

    private fun dismissProgress() {
        val handler = context as ProgressHandler?
        handler?.dismissProgress()
    }

    /**
     * Shows or hide the warning notification that tells the user some recording are not uploaded
     * NOTE: If the notification is already showed it is ignored
     */
    private fun showWarningNotification(show: Boolean) {
        // Showing adds a one-shot WarningLayoutChangeListener that sizes the list's offset from
        // the banner's height; hiding resets the spinner offset.
        if(show) {
            requireView().findViewById<TextView>(R.id.syncWarning)?.let {
                // This return leaves the whole function, so an already visible banner never gets a
                // second layout listener.
                if (it.visibility == View.VISIBLE)
                    return

                it.visibility = View.VISIBLE
                // Listen for layout change to change content padding
                it.addOnLayoutChangeListener(
                    WarningLayoutChangeListener(
                        it,
                        this
                    )
                )
            }
        } else {
            // Hide notification warning
            requireView().findViewById<TextView>(R.id.syncWarning)?.let {
                // Leaves the whole function, so offsets are reset only when the banner actually
                // goes from shown to hidden.
                if(it.visibility == View.GONE)
                    return

                it.visibility = View.GONE
            }
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresher).setProgressViewOffset(false, 0, 0)

            val rv = requireView().findViewById<RecyclerView>(R.id.recordingsList)
            if(rv != null) {
                rv.setPadding(
                    rv.paddingLeft,
                    rv.paddingLeft,
                    rv.paddingRight,
                    rv.paddingBottom
                )
            }
        }
    }

    /**
     * Start a video activity to display the recording.
     */
    private fun startVideoActivity(videoUri: Uri?) {
        // ensureApplication checks that some app handles the intent; without one a snackbar is
        // shown instead of calling startActivity.
        val ctx = context ?: return
        val intent = IntentUtils.createShowVideoIntent(ctx, videoUri)
        if(IntentUtils.ensureApplication(ctx, intent)) {
            startActivity(intent)
        } else {
            Snackbar.make(requireView(), R.string.warning_open_video_app_not_found, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Share the video with another user.
     */
    private fun shareVideoUri(context: Context, videoUri: Uri) {
        // The chooser lets the user pick the target app each time; if no app can take the intent,
        // a long toast is shown instead.
        val intent = IntentUtils.createVideoShareIntent(
            this@RecordingsFragment.activity,
            videoUri
        )

        if(IntentUtils.ensureApplication(context, intent)) {
            startActivity(Intent.createChooser(intent,
                "Share File"))
        } else {
            Toast.makeText(context, R.string.warning_recording_share_app_not_found,
                Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Ensures that the file of the given recording is ready to process. If the file is
     * currently being generated, a dialog will pop-up and shows that the file is being
     * processed, and the user should wait. If the file is corrupted, a message for that is shown.
     *
     * @return <code>true</code> when the file is ready, <code>false</code> otherwise.
     */
    private fun ensureFileIsReady(context: Context, recording: RecordingEntity): Boolean {
        // Only INITIALIZED, IN_PROGRESS and ERROR block; every other status counts as ready. The
        // dialog has only an OK button and changes no state.
        if(recording.status == RecordingStatus.IN_PROGRESS ||
            recording.status == RecordingStatus.INITIALIZED) {

            AlertDialog.Builder(context)
                .setTitle(R.string.recording_is_generating_dialog_title)
                .setMessage(R.string.recording_is_generation_dialog_msg)
                .setPositiveButton(R.string.ok, null)
                .show()
            return false

        } else {
            if(recording.status == RecordingStatus.ERROR) {
                Snackbar.make(
                    requireView(), R.string.error_recording_corrupted,
                    Snackbar.LENGTH_SHORT
                ).show()
                return false
            }
        }
        return true
    }
    //endregion

    // Recordings are always sorted by creation date
    override fun onSort(sortType: SortType) {
    }


    // # region Service binder
    private val uploadRecordingConnection = object : ServiceConnection {
        // Registers uploadObs with this fragment as owner and takes the service's task list, which
        // reloadContent uses to find stale UPLOADING states.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            (service as UploadRecordingService.LocaleBinder).also {
                it.service.addObserver(this@RecordingsFragment, uploadObs)
                uploadTasks = it.service.tasks
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }

    }
    //endregion

    companion object {
        // Only handles one request of writing to external in the current fragment
        private const val PERMISSION_REQUEST_WRITE_IN_EXTERNAL_FOR_EXPORT = 2

        /**
         * Request code that syncTaskObs matches to open the fetched Uri in a video player.
         */
        private const val TASK_REQUEST_URI_TO_VIEW = 1

        /**
         * Debounce delay for onSearch, in milliseconds.
         */
        private const val SEARCH_DELAY_MILLIS = 300

        /**
         * Creates a new instance of this fragment.
         *
         * @return A new instance of fragment RecordingsFragment.
         */
        fun newInstance(): RecordingsFragment {
            return RecordingsFragment()
        }
    }
}
