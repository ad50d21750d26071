/*
 * Implements the suspend body that the sync executor runs for one sync pass. It asks the executor
 * for SyncJob instances, awaits them, and feeds their results into SessionManager through
 * applySessionData, the listener connections and the action preparation. Every branch ends in
 * exactly one executor.onFinish call. UI notifications are launched on Dispatchers.Main without
 * being awaited, so they can run after the steps that follow them. The pages and actions downloads
 * are started together and awaited in that order.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.domain.data.SessionData
import com.zalrorex.liveboard.persistence.models.analytic.BoardProperties
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs the full sync flow for a board: upload the board and its initial data, or join the session
 * and download its pages and actions.
 *
 * Flow:
 * - No serverId: run the upload board job → if success, upload initial data and connect listeners.
 * - With serverId: ensure join; if owner and board not initialized, check cloud and optionally
 *   upload initial data; then start download pages and actions, connect page/action listeners,
 *   and generate thumbnails when actions were downloaded.
 *
 * On success sets [SessionManager.SyncExecutor.isSuccess] true and calls [SessionManager.SyncExecutor.onFinish].
 * On failure calls onFinish with the failure response.
 */
internal class SessionManagerSyncExecutorExecute1(
    private val manager: SessionManager,
    private val executor: SessionManager.SyncExecutor
) : suspend (CoroutineScope) -> Unit {
  public override suspend fun invoke(coroutineScope: CoroutineScope):
      Unit {
    // A null serverId selects the upload path. The board is dereferenced with !! throughout, so a
    // null board throws a NullPointerException.
    val serverId: String? = this.manager.board!!.serverId
    if (serverId == null) {
      val uploadBoardResponse = executor.getUploadBoardJob(this.manager.board!!).await(coroutineScope)
      if (uploadBoardResponse is UiResponse.Success<*>) {
        // The cast assumes that a successful upload carries SessionData. The uploaded board's
        // serverId then becomes the session id for every later call on this path.
        val uploadedSessionId: String? = (uploadBoardResponse.data as SessionData).board.serverId
        if (uploadedSessionId == null)
        {
          // Without a server id no listener can be connected, so the pass ends with a generic
          // Failure.
          executor.onFinish(UiResponse.Failure())
          return
        }
        BoardProperties.sessionId = uploadedSessionId
        coroutineScope.launch(Dispatchers.Main) {
          manager.notifyBoardUploaded()
        }
        this.manager.applySessionData(uploadBoardResponse.data)
        val uploadInitialDataJob = executor.getUploadInitialDataJob(this.manager.board!!.id, uploadedSessionId,
            this.manager.firebaseClient)
        // This job is awaited in manager.scope, while the board upload above is awaited in the
        // caller's coroutineScope.
        val uploadInitialDataResponse = uploadInitialDataJob.await(this.manager.scope)
        if (uploadInitialDataResponse !is UiResponse.Success<*>) {
          executor.onFinish(uploadInitialDataResponse)
        } else {

          coroutineScope.launch(Dispatchers.Main) {
            manager.notifyActionsUploaded()
          }
          // Listeners are connected only after the initial data upload succeeds. Action
          // preparation runs between the page listener and the action listener.
          this.manager.connectPageListener(uploadedSessionId)
          this.manager.actionManager.startActionsPreparation(this.manager.board!!.id, this.manager.scope)
          this.manager.connectActionListener(uploadedSessionId)
          executor.isSuccess = true
          executor.onFinish(UiResponse.Success(Unit))
        }
      } else {
        executor.onFinish(uploadBoardResponse)
      }
    } else {
      // When a join is already connected, both the join call and applySessionData are skipped.
      if (!this.manager.joinConnected) {
        val callJoinBoardResponse = executor.getCallJoinBoardJob(serverId).await(coroutineScope)
        if (callJoinBoardResponse !is UiResponse.Success<*>) {
          executor.onFinish(callJoinBoardResponse)
          return
        }
        this.manager.applySessionData(callJoinBoardResponse.data as SessionData)
      }
      // The cloud check runs only for an owner whose board is not yet initialized. A Success whose
      // data is false uploads the local data and ends the pass. Any other data value falls through
      // to the downloads.
      if (this.manager.isOwner() && !this.manager.board!!.isInitialized) {
        val boardInitializedResponse = manager.drawingManager.getBoardInitialized(this.manager.board!!.id, serverId, this.manager.firebaseClient)
        if (boardInitializedResponse !is UiResponse.Success<*>) {
          executor.onFinish(boardInitializedResponse)
          return
        }
        if (boardInitializedResponse.data == false) {
          val uploadInitialDataJob = executor.getUploadInitialDataJob(this.manager.board!!.id, serverId,
              this.manager.firebaseClient)
          val uploadInitialDataResponse = uploadInitialDataJob.await(this.manager.scope)
          if (uploadInitialDataResponse !is UiResponse.Success<*>) {
            executor.onFinish(uploadInitialDataResponse)
          } else {
            this.manager.connectPageListener(serverId)
            this.manager.connectActionListener(serverId)
            executor.isSuccess = true
            executor.onFinish(UiResponse.Success(Unit))
          }
          // Returning here skips the download section whichever way the upload turned out.
          return
        }
      }
      // A job stays null when its listener is already connected, and that download is then treated
      // as successful.
      var downloadPagesJob: SyncJob? = null
      if (!this.manager.pagesConnected) {
        downloadPagesJob = executor.getDownloadPagesJob(this.manager.board!!.id, serverId,
            this.manager.firebaseDbUrl)
        // The job is started but not awaited, so pages and actions download concurrently.
        downloadPagesJob.start(coroutineScope)
      }
      var downloadActionsJob: SyncJob? = null
      if (!this.manager.actionsConnected) {
        coroutineScope.launch(Dispatchers.Main) {
          manager.notifyActionsDownloadStarted()
        }
        downloadActionsJob = executor.getDownloadActionsJob(this.manager.board!!.id, serverId,
            this.manager.firebaseClient)
        downloadActionsJob.start(coroutineScope)
      }
      // The result sits in a Ref so the launched notification lambda can read it. It defaults to
      // Success(Unit) so that a skipped download counts as success.
      val downloadPagesResponse = Ref.ObjectRef<Any?>()
      downloadPagesResponse.element = UiResponse.Success(Unit)
      if (downloadPagesJob != null) {
        downloadPagesResponse.element = downloadPagesJob.await(coroutineScope)
        coroutineScope.launch(Dispatchers.Main) {
          manager.notifyPagesDownloadFinished(downloadPagesResponse.element as UiResponse<Any>)
        }
        // The page listener is connected only after a successful download, so it starts from the
        // downloaded state.
        if (downloadPagesResponse.element is UiResponse.Success<*>) {
          this.manager.connectPageListener(serverId)
        }
      }
      val downloadActionsResponse = Ref.ObjectRef<Any?>()
      downloadActionsResponse.element = UiResponse.Success(Unit)
      if (downloadActionsJob != null) {
        downloadActionsResponse.element = downloadActionsJob.await(coroutineScope)
        coroutineScope.launch(Dispatchers.Main) {
          manager.notifyActionsDownloadFinished(downloadActionsResponse.element as UiResponse<Any>)
        }
        if (downloadActionsResponse.element is UiResponse.Success<*>) {
          this.manager.connectActionListener(serverId)
          // The Success data is cast to Int as the downloaded action count. For example, 0 skips
          // thumbnail generation but still starts action preparation.
          val actionsCount: Int = (downloadActionsResponse.element as UiResponse.Success<*>).data as Int
          if (actionsCount > 0) {
            // When thumbnailsGenerator is null, ?. skips generation.
            this.manager.thumbnailsGenerator?.startFullGenerating()
          }
          this.manager.actionManager.startActionsPreparation(this.manager.board!!.id, this.manager.scope)
        }
      }
      // A pages failure is reported first. If both downloads fail, only the pages response reaches
      // onFinish, even though the action listener may already be connected.
      if (downloadPagesResponse.element !is UiResponse.Success<*>) {
        val rsp = downloadPagesResponse.element as UiResponse<*>
        executor.onFinish(rsp)
      } else if (downloadActionsResponse.element !is UiResponse.Success<*>) {
        executor.onFinish(downloadActionsResponse.element as UiResponse<*>)
      } else {
        executor.isSuccess = true
        executor.onFinish(UiResponse.Success(Unit))
      }
    }
  }
}
