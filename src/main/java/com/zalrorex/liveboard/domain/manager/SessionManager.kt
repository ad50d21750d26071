/*
 * Coordinates one board at a time between local storage, REST calls and a Firebase live session.
 * It opens, creates, shares, joins and finishes sessions, then routes page, action, chat,
 * participant and option changes in both directions. Public methods apply a change locally through
 * the page, action, drawing, message and participant managers, and mirror it to Firebase when the
 * matching connected flag is set. Incoming Firebase data arrives through the listener fields and
 * flow collectors, which update state and call the consumer and listener properties. reset and
 * applySessionData set currentBoard and firebaseClient, which most methods read, and
 * disconnectBoard tears everything down; SyncExecutor runs the jobs that bring a board into sync.
 */
package com.zalrorex.liveboard.domain.manager

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.actions.ActivePageAction
import com.zalrorex.liveboard.actions.ChangeBackgroundAction
import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionImage
import com.zalrorex.liveboard.actions.DrawingActionUrlImage
import com.zalrorex.liveboard.actions.mappers.toAction
import com.zalrorex.liveboard.actions.mappers.toActionDto
import com.zalrorex.liveboard.domain.SessionSpendTimeLogger
import com.zalrorex.liveboard.domain.converters.toMessage
import com.zalrorex.liveboard.domain.converters.toPageDto
import com.zalrorex.liveboard.domain.converters.toParticipant
import com.zalrorex.liveboard.domain.converters.toParticipantDto
import com.zalrorex.liveboard.domain.converters.toAssessment
import com.zalrorex.liveboard.domain.converters.toDrawingEntity
import com.zalrorex.liveboard.domain.data.Assessment
import com.zalrorex.liveboard.domain.data.BoardOptions
import com.zalrorex.liveboard.domain.data.CallProvider
import com.zalrorex.liveboard.domain.data.Conference
import com.zalrorex.liveboard.domain.data.CreateBoardOptions
import com.zalrorex.liveboard.domain.data.CreatePageOptions
import com.zalrorex.liveboard.domain.data.Message
import com.zalrorex.liveboard.domain.data.Participant
import com.zalrorex.liveboard.domain.data.ParticipantStatus
import com.zalrorex.liveboard.domain.data.SessionData
import com.zalrorex.liveboard.network.data.AssessmentFirebaseDto
import com.zalrorex.liveboard.network.data.ConferenceDto
import com.zalrorex.liveboard.network.data.MessageDto
import com.zalrorex.liveboard.network.data.ParticipantDto
import com.zalrorex.liveboard.network.data.SessionOptionsDto
import com.zalrorex.liveboard.network.data.actions.ActionDto
import com.zalrorex.liveboard.network.data.actions.Temporary
import com.zalrorex.liveboard.network.firebase.FirebaseClient
import com.zalrorex.liveboard.network.firebase.FirebaseClient.ChildListener
import com.zalrorex.liveboard.network.firebase.FirebaseClient.ValueListener
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.client.SessionClient
import com.zalrorex.liveboard.pages.extensions.collectInScope
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.persistence.room.entity.PageEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.LogUtils
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * One instance holds the state of the board currently attached. The consumer and listener
 * properties are assigned by callers and may be null; in that case the matching notification is
 * simply dropped.
 */
class SessionManager(internal val application: Application) {

   /**
    * disconnectBoard cancels this scope and replaces it with a fresh IO scope. Work launched here,
    * such as sync execution and thumbnail uploads, therefore ends with the board. The thumbnails
    * generator, action upload service and page upload receive the scope that was current when they
    * were built.
    */
   internal var scope = CoroutineScope(Dispatchers.IO)
   private val sessionClient = SessionClient()
   internal val drawingManager = DrawingManager(application)
   internal val actionManager = ActionManager(application, sessionClient)
   internal val pageManager = PageManager(application)

   private val messageManager = MessageManager(application)
   private val participantManager = ParticipantManager(application)

   /**
    * Receives every action from onActionAdded except ActivePageAction, which is handled here. It
    * also receives each prepared action.
    */
   var actionConsumer: ActionConsumer? = null
   /**
    * Set from the URL returned by a successful createPublicLink; isPublicLinkCreated treats both
    * null and empty as not created.
    */
   var publicLink: String? = null
      private set

   var participantsConsumer: ParticipantsConsumer? = null
   var assessmentRemoveConsumer: AssessmentRemoveConsumer? = null

   var pagesConsumer: PagesConsumer? = null
   var temporaryActionConsumer: TemporaryActionConsumer? = null
   var messageNotificationConsumer: MessageNotificationConsumer? = null

   /**
    * Taken from SessionData in applySessionData and cleared to null by disconnectBoard.
    */
   var sessionCode: String? = null
      private set

   /**
    * Written by applyAssessment for every assessment flow value, and reset to null each time
    * connectSharedSessionListeners runs.
    */
   var assessment: Assessment? = null
      private set

   /**
    * Returns 0 until reset or applySessionData has set a board, so callers can read it before any
    * session is opened.
    */
   val boardId: Long
      get() = if (::currentBoard.isInitialized) currentBoard.id else 0

   /**
    * Assigned in applySessionData from the session's database URL. Any Firebase call made before
    * that throws UninitializedPropertyAccessException.
    */
   internal lateinit var firebaseClient: FirebaseClient
   /**
    * Built by createParticipant from the signed-in account. sendMessage, sendParticipant and the
    * participant listeners read it, so they need it set first.
    */
   lateinit var participant: Participant
      private set

   var trackPresence: Boolean = false
      private set

   /**
    * Last non-null value from offsetListener; a null update keeps the previous value.
    */
   var offset: Long = 0
      private set

   var conference: Conference? = null
      private set

   internal lateinit var firebaseDbUrl: String

   /**
    * The executor from the latest startSync; disconnectBoard drops the reference.
    */
   internal var syncExecutor: SyncExecutor? = null

   var listener: Listener? = null
   /**
    * Same guard as boardId: null before any board has been set.
    */
   val board: DrawingEntity?
      get() = if (::currentBoard.isInitialized) currentBoard else null

   private var actionUploadService: ActionUploadService? = null

   /**
    * Set by applySessionData and cleared by disconnectBoard.
    */
   internal var joinConnected: Boolean = false
   /**
    * Gates every Firebase page write in this class. It is set by connectPageListener and cleared
    * in disconnectListeners.
    */
   internal var pagesConnected: Boolean = false
   /**
    * Gates sending actions through actionUploadService. It is set by connectActionListener and
    * cleared in disconnectListeners.
    */
   internal var actionsConnected: Boolean = false
   /**
    * Set as the last step of connectSharedSessionListeners. It gates temporary actions, status
    * updates and isLiveSessionConnected.
    */
   private var sharedSessionConnected: Boolean = false
   private var sharedSessionScope: CoroutineScope? = null

   /**
    * Most methods read this without an isInitialized check, so reset or applySessionData must run
    * before them.
    */
   private lateinit var currentBoard: DrawingEntity
   internal var thumbnailsGenerator: ThumbnailsGeneratorService? = null

   /**
    * Captured from settings in reset; isOwner compares it with the board's ownerId.
    */
   private var accountId: String? = null

   private val settings = SettingsPreferencesFactory.settings

   /**
    * The status to publish. updateParticipantStatus sends only when it differs from
    * participant.status.
    */
   private var currentUserStatus: ParticipantStatus = ParticipantStatus.ONLINE

   /**
    * Page number of an ActivePageAction that arrived before its page existed locally; -1 means
    * nothing is reserved.
    */
   private var tempActivePageNumber = -1

   var sessionSpendTimeLogger: SessionSpendTimeLogger? = null

   /**
    * Mutated by applySessionData, setChatState and sessionOptionsListener; other code reads it to
    * decide chat and drawing defaults.
    */
   val boardOptions = BoardOptions()

   /**
    * Listeners may remove themselves while being notified; SafeEventArrayList keeps the iteration
    * position valid when that happens.
    */
   private val eventListeners = SafeEventArrayList()

   init {
      // Each collector runs on a new MainScope that this class never cancels, so collection lasts
      // as long as the instance. An ActivePageAction whose page is not stored locally yet is
      // remembered in tempActivePageNumber, and onPageAdd applies it later. Otherwise the
      // reservation is cleared and the active page is switched.
      actionManager.onActionAdded.collectInScope(MainScope()) { action ->
         when (action) {
            is ActivePageAction -> {
               // The non-null assertion throws NullPointerException if the action carries no page
               // number.
               val page = pageManager.getBoardPage(currentBoard.id, action.pageNumber!!)
               if (page == null) {
                  // Example: an ActivePageAction for page 5 arrives before page 5 has been
                  // downloaded, so 5 is stored here and applied when onPageAdd receives page 5.
                  tempActivePageNumber = action.pageNumber!!
                  LogUtils.log("ActivePageAction number reserved.", SessionManager::class.java)
               } else {
                  tempActivePageNumber = -1
                  // A page without an order is logged and skipped, so the active page stays
                  // unchanged.
                  if (page.order == null) {
                     LogUtils.logException(IllegalStateException("The active page order is null. sessionId: ${currentBoard.serverId}, page: $page"))
                     return@collectInScope
                  }
                  // Preparation priority is reset for the page before the consumer switches to it.
                  actionManager.resetPreparationPriorityByPageNumber(page.drawingId, page.number)
                  pagesConsumer?.onActivePageChanged(page.number)
                  LogUtils.log("ActivePageAction applied.", SessionManager::class.java)
               }
            }
            else -> {
               // Every other action type is forwarded unchanged to the consumer.
               actionConsumer?.onReceived(action)
            }
         }
      }

      actionManager.onActionPrepared.collectInScope(MainScope()) { action ->
         actionConsumer?.onActionPrepared(action)

         // An image action that has finished preparing triggers thumbnail generation for its page,
         // because the page's picture has changed.
         if (action is DrawingActionImage) {
            thumbnailsGenerator?.generateThumbnail(action.pageNumber!!)
         }
      }

      // Forwards page events to pagesConsumer. onPageAdd also completes any ActivePageAction
      // reserved by the onActionAdded collector.
      pageManager.listener = object : PageManager.Listener {
         override fun onChangeOrders(data: List<Int>) {
            pagesConsumer?.onChangeOrders(data)
         }

         override fun onPageAdd(page: PageEntity) {
            pagesConsumer?.onPageAdd(page)

            // Matches the reserved number. The reservation is cleared before the order check, so a
            // page without an order drops the reservation instead of leaving it pending.
            if (page.number == tempActivePageNumber) {
               tempActivePageNumber = -1
               LogUtils.log("TempActivePageAction applied.", SessionManager::class.java)
               if (page.order == null) {
                  LogUtils.logException(IllegalStateException("The active page order is null. sessionId: ${currentBoard.serverId}, page: $page"))
                  return
               }
               actionManager.resetPreparationPriorityByPageNumber(page.drawingId, page.number)
               pagesConsumer?.onActivePageChanged(page.number)
            }
         }

         override fun onPageUpdate(page: PageEntity) {
            pagesConsumer?.onPageUpdate(page)
         }

         override fun onPageRemoved(page: PageEntity) {
            pagesConsumer?.onPageRemoved(page)
         }
      }
   }

   fun isPublicLinkCreated(): Boolean {
      return !publicLink.isNullOrEmpty()
   }

   fun onClear() {
      disconnectBoard()
   }

   suspend fun openSessionByCode(code: String): UiResponse<*> {
      return withContext(Dispatchers.IO) {
         openSessionByCodeIo(code)
      }
   }

   suspend fun openSessionBySessionId(sessionId: String): UiResponse<*> {
      return withContext(Dispatchers.IO) {
         openSessionByIdIo(sessionId)
      }
   }

   /**
    * Creates a local board with an active page, binds the manager to it through reset, then
    * suspends until the sync executor reports. The wait's result is not inspected, so Success with
    * the board is returned once the wait resumes. A failed board creation is returned as it is.
    */
   suspend fun createSession(options: CreateBoardOptions): UiResponse<DrawingEntity> {
      return withContext(Dispatchers.IO) {
         LogUtils.log("Trying to create session", SessionManager::class)

         val boardResult = drawingManager.createBoardWithActivePage(
            name = null,
            groupId = options.groupId,
            portrait = !options.landscape
         )

         if (boardResult !is UiResponse.Success) {
            return@withContext boardResult
         }

         val board = boardResult.data

         reset(board)
         startSync().waitForRetry()

         UiResponse.Success(data = board)
      }
   }

   suspend fun openSession(
      boardId: Long
   ): UiResponse<*> {
      return withContext(Dispatchers.IO) {
         openSessionIo(boardId)
      }
   }

   suspend fun shareSession(
      boardId: Long,
      options: BoardOptions,
   ): UiResponse<*> {
      return withContext(Dispatchers.IO) {
         shareSessionIo(boardId, options)
      }
   }

   /**
    * A participant who is not the owner only detaches locally and gets Success with null. The
    * owner asks the server to finish the session and stores the returned board.
    */
   suspend fun stopSession(): UiResponse<DrawingEntity?> {
      if (!isLiveSessionConnected()) {
         LogUtils.logException(IllegalStateException("No Session is attached"))
         return UiResponse.Failure(R.string.error_no_session_connected)
      }

      if (!isOwner()) {
         disconnectBoard()
         return UiResponse.Success(data = null)
      }

      return withContext(Dispatchers.IO) {
         // Without a server id the owner's stop fails with a plain Failure and nothing is sent.
         val serverId = currentBoard.serverId ?: return@withContext UiResponse.Failure()
         // Removed before the finish request so that a session end reported meanwhile does not
         // also run endTimeListener's disconnect and CAUSE_SESSION_STOPPED callback. It is added
         // back when the request fails.
         firebaseClient.removeListener(endTimeListener)
         LogUtils.log("Trying to finish session. sessionId $serverId", SessionManager::class.java)

         when (val result = sessionClient.finish(serverId)) {
            is Success -> {
               LogUtils.log("Finish session succeeded. sessionId $serverId", SessionManager::class.java)
               // The server copy has no local row id, so the current id is copied over before the
               // update. The update then overwrites the same stored board.
               val updatedBoard = result.data.toDrawingEntity(application, currentBoard.isInitialized)
               updatedBoard.id = currentBoard.id
               DrawingManager.updateDrawing(updatedBoard)
               currentBoard = updatedBoard
               disconnectBoard()
               UiResponse.Success(data = updatedBoard)
            }
            is Failure -> {
               LogUtils.log("failed to finish session. sessionId: $serverId error: ${result.error}", SessionManager::class.java)
               firebaseClient.addSessionEndTimeListener(serverId, endTimeListener)
               UiResponse.Failure(
                  result.error.msgRes ?: R.string.error_failed_to_finish_session
               )
            }
         }
      }
   }

   /**
    * accountId is set in reset, so this compares against the account that was current when the
    * board was bound.
    */
   fun isOwner(): Boolean {
      return accountId == currentBoard.ownerId
   }

   fun isLiveSessionConnected(): Boolean {
      return sharedSessionConnected
   }

   /**
    * The list accepts duplicates; a listener added twice is notified twice per event.
    */
   fun addEventListener(eventListener: EventListener) {
      eventListeners.add(eventListener)
   }

   fun removeEventListener(eventListener: EventListener) {
      eventListeners.remove(eventListener)
   }

   /**
    * Shares the action to the current board if the board
    * is shared and active.
    */
   suspend fun addTemporaryAction(action: DrawingAction) {
      // These calls are silently ignored unless the shared session is connected and the board has
      // a server id. require then throws IllegalArgumentException for an action that does not
      // implement Temporary.
      if (!sharedSessionConnected) return
      val serverId = currentBoard.serverId ?: return
      require(action is Temporary)
      firebaseClient.addTemporaryAction(serverId, action.toActionDto())
   }

   /**
    * Same guards and Temporary requirement as addTemporaryAction.
    */
   suspend fun updateTemporaryAction(action: DrawingAction) {
      if (!sharedSessionConnected) return
      val serverId = currentBoard.serverId ?: return
      require(action is Temporary)
      firebaseClient.updateTemporaryAction(serverId, action.toActionDto())
   }

   /**
    * Same guards and Temporary requirement as addTemporaryAction.
    */
   suspend fun removeTemporaryAction(action: DrawingAction) {
      if (!sharedSessionConnected) return
      val serverId = currentBoard.serverId ?: return
      require(action is Temporary)
      firebaseClient.removeTemporaryAction(serverId, action.toActionDto())
   }

   /**
    * Shares the specified pages and all of their actions.
    * Fails if neither pages nor actions are connected.
    */
   suspend fun uploadNewPagesAndActions(pageNumbers: List<Int>): UiResponse<Unit> {
      return withContext(Dispatchers.IO) {
         if (!pagesConnected && !actionsConnected) return@withContext UiResponse.Failure()
         // A board without a server id fails even when a flag is set.
         val serverId = currentBoard.serverId ?: return@withContext UiResponse.Failure()

         pageNumbers.forEach { pageNumber ->
            if (pagesConnected) {
               // Each listed page must already exist locally; a missing page throws
               // NullPointerException.
               val page = pageManager.getBoardPage(currentBoard.id, pageNumber)!!
               firebaseClient.addPage(serverId, page.toPageDto())
            }

            if (actionsConnected) {
               val actions = ActionManager.getPageActions(currentBoard.id, pageNumber)
               for (action in actions) {
                  when (action) {
                     is ChangeBackgroundAction -> {}
                     else -> {
                        actionUploadService?.sendAction(action)
                     }
                  }
               }
            }
         }

         // One order message covers all the pages added, and it is sent only when pages are
         // connected and the list is not empty.
         if (pageNumbers.isNotEmpty() && pagesConnected) {
            sendPagesOrder()
         }

         UiResponse.Success(Unit)
      }
   }

   suspend fun saveAction(action: Action) {
      // The order is computed on the caller's dispatcher before switching to IO. Example: if the
      // board's highest stored order is 7, this action gets 8.
      action.order = actionManager.getMaxOrder(action.drawingId!!) + 1
      withContext(Dispatchers.IO) {
         actionManager.saveAction(action)

         // The action is always saved locally; it is sent only while actions are connected.
         if (actionsConnected) {
            actionUploadService?.sendAction(action)
         }
      }
   }

   suspend fun saveImageAction(imageAction: DrawingActionUrlImage, imageUri: Uri) {
      // Same order rule as saveAction: highest stored order plus one.
      imageAction.order = actionManager.getMaxOrder(imageAction.drawingId!!) + 1
      withContext(Dispatchers.IO) {
         actionManager.saveImageAction(imageAction, imageUri)

         if (actionsConnected) {
            actionUploadService?.sendAction(imageAction)
         }
      }
   }

   fun resetDownloadImageFilePriority(boardId: Long, pageNumber: Int) {
      actionManager.resetPreparationPriorityByPageNumber(
         boardId = boardId,
         pageNumber = pageNumber,
      )
   }

   /**
    * Stores an ActivePageAction marked as not uploaded and notifies pagesConsumer directly. When
    * actions are connected it is also sent, and image preparation is then reprioritised for the
    * page.
    */
   fun addActivePageAction(boardId: Long, pageNumber: Int) {
      val action = actionManager.createActivePageAction(boardId, pageNumber)
      ActionManager.insertAction(action = action, uploaded = false)
      pagesConsumer?.onActivePageChanged(pageNumber)

      if (actionsConnected) {
         actionUploadService?.sendAction(action)
      }

      actionManager.resetPreparationPriorityByPageNumber(boardId, pageNumber)

      LogUtils.log("Jumped to page. number = $pageNumber", SessionManager::class.java)
   }

   suspend fun addPageAndReorder(
      options: CreatePageOptions
   ) {
      // The new page is shown to the consumer before it is sent, then made the active page. In a
      // connected session both the page and the full order list go to Firebase.
      val page = pageManager.addPage(options)

      pagesConsumer?.onPageAdd(page)

      if (pagesConnected) {
         currentBoard.serverId?.also { serverId ->
            firebaseClient.addPage(serverId, page.toPageDto())
            sendPagesOrder()
         }
      }

      // Runs after the page exists locally and remotely, so participants receive the
      // ActivePageAction for a page they can find.
      addActivePageAction(options.boardId, page.number)

      LogUtils.log("Page added: number = ${page.number}, order = ${page.order}", SessionManager::class.java)
   }

   suspend fun setPageThumbnail(
      boardId: Long,
      pageNumber: Int,
      pageOrder: Int,
      image: Bitmap,
      modifiedDate: Long?,
   ): UiResponse<Unit> = withContext(Dispatchers.IO) {
      // Without a generator, the removal counts as done. If the generator still holds the page and
      // refuses to remove it, the thumbnail is not saved.
      val removed = thumbnailsGenerator?.removeFromQueue(pageNumber) ?: true
      if (!removed) {
         return@withContext UiResponse.Failure()
      }

      // Saved through a fresh PageManager rather than pageManager.
      val result =
         PageManager(application).savePageThumbnail(
            drawingId = boardId,
            pageNumber = pageNumber,
            pageBitmap = image,
            modifiedDate = modifiedDate
         )

      // Only the page with order 0 triggers a thumbnail upload. It also needs the current account
      // to own the board, the board to have a server id and the thumbnail file to exist.
      if (result is UiResponse.Success && pageOrder == 0) {

         DrawingManager.getBoard(boardId)?.also { board ->

            val isOwner = board.ownerId == settings.currentAccountId
            val serverId = board.serverId

            if (isOwner && serverId != null) {
               val file = FileManager.getInstance(application).getPageThumbnail(board.id, pageNumber)

               if (file.exists()) {
                  // Launched in scope without waiting, so the save result returns at once and
                  // disconnectBoard cancels any upload still running.
                  scope.launch {
                     uploadPageThumbnail(serverId, file)
                  }
               }
            }
         }
      }

      return@withContext result
   }

   suspend fun updatePageBackgroundType(
      boardId: Long,
      pageNumber: Int,
      backgroundType: String,
      backgroundColor: String,
   ) {
      // An unknown page is ignored, and so is a request whose type and colour string already match
      // the page.
      val page = pageManager.getBoardPage(boardId, pageNumber) ?: return

      if (TextUtils.equals(page.backgroundType, backgroundType) &&
         page.color == backgroundColor
      ) {
         return
      }

      page.backgroundType = backgroundType
      // Color.parseColor throws IllegalArgumentException for a string it cannot parse. In that
      // case nothing is saved or sent.
      page.backgroundColor = Color.parseColor(backgroundColor)
      page.color = backgroundColor

      pageManager.updatePage(page)

      if (pagesConnected) {
         currentBoard.serverId?.also { serverId ->
            firebaseClient.updatePageBackground(serverId, pageNumber, backgroundType, backgroundColor)
         }
      }

      LogUtils.log("Page background updated: number = ${page.number}, order = ${page.order}", SessionManager::class.java)
   }

   suspend fun changePageOrders(boardId: Long, orders: List<Int>) {
      // Reorders locally first, then sends the given order list unchanged when pages are
      // connected.
      pageManager.reorderPages(boardId, orders)

      if (pagesConnected) {
         currentBoard.serverId?.also { serverId ->
            firebaseClient.changePagesOrder(serverId, orders)
         }
      }

      LogUtils.log("Pages order changed", SessionManager::class.java)
   }

   suspend fun copyPage(boardId: Long, pageNumber: Int): UiResponse<Unit> {
      return withContext(Dispatchers.IO) {
         // Copies the page locally and then its actions onto the copy's number; a failed page copy
         // returns Failure with the unknown error message.
         val page = pageManager.copyPage(boardId, pageNumber) ?: return@withContext UiResponse.Failure(R.string.error_unknown)
         val actions = actionManager.copyPageActions(boardId, pageNumber, page.number)

         if (actionsConnected) {
            for (action in actions) {
               when (action) {
                  is ChangeBackgroundAction, is ActivePageAction -> continue
                  else -> actionUploadService?.sendAction(action)
               }
            }
         }

         // The picker shows the copy before it is sent, as when a page is added, so the pages' own
         // echo of the new order finds it listed.
         withContext(Dispatchers.Main) {
            pagesConsumer?.onPageAdd(page)

            // The copy is placed at pageNumber + 1; for example, copying page 3 requests position
            // 4 for the new page.
            pageManager.changePageOrder(boardId, page.number, pageNumber + 1)
            resetDownloadImageFilePriority(boardId, page.number)

            addActivePageAction(boardId, page.number)

            LogUtils.log("Page copied: original number = $pageNumber, copied number = ${page.number}", SessionManager::class.java)
         }

         // The page and the order are sent in two child coroutines. withContext waits for both
         // before returning Success.
         if (pagesConnected) {
            currentBoard.serverId?.also { serverId ->
               launch {
                  firebaseClient.addPage(serverId, page.toPageDto())
               }

               launch {
                  sendPagesOrder()
               }
            }
         }

         UiResponse.Success(Unit)
      }
   }

   suspend fun deletePageAndReorder(boardId: Long, pageNumber: Int) {
      // Returns when the page cannot be marked deleted. When the deleted page was active, a
      // replacement active page is chosen from the remaining pages.
      val page = pageManager.markPageDeleted(boardId, pageNumber) ?: return

      val activePageAction = ActionManager.getLastActivePageAction(boardId)

      if (activePageAction?.pageNumber == page.number) {
         val pages = PageManager.getPages(boardId)
         // An unordered page falls back to the first remaining page.
         val activePageNumber = if (page.order == null) {
            pages[0].number
         } else {
            // If the deleted page is the last page, we active the new last page.
            // Otherwise, we active the next page.
            pages[if (page.order == pages.size) pages.size - 1 else page.order!!].number
         }

         // Example: with four pages left, a deleted page of order 4 selects pages[3] and one of
         // order 1 selects pages[1].
         addActivePageAction(boardId, activePageNumber)
      }

      // Local listeners hear of the removal before Firebase is updated.
      pagesConsumer?.onPageRemoved(page)

      if (pagesConnected) {
         currentBoard.serverId?.also { serverId ->
            firebaseClient.deletePage(serverId, pageNumber)
            sendPagesOrder()
         }
      }

      LogUtils.log("Page deleted. $page", SessionManager::class.java)
   }

   /**
    * Sends the new chat state and stores what the server reports back; a null chat field counts as
    * disabled.
    */
   suspend fun setChatState(enabled: Boolean): UiResponse<Boolean> {
      return withContext(Dispatchers.IO) {
         val serverId = currentBoard.serverId ?: return@withContext UiResponse.Failure()

         LogUtils.log("Trying to change chat state. enabled: $enabled", SessionManager::class)

         if (!isLiveSessionConnected()) {
            LogUtils.log("Change chat state failed. Session isn't connected!", SessionManager::class)
            return@withContext UiResponse.Failure()
         }

         when (val result = sessionClient.setChatState(serverId, enabled)) {
            is Success -> {
               LogUtils.log("Chat state changed. enabled: ${result.data.chat}", SessionManager::class)

               // The server's value, not the requested one, becomes the local state.
               boardOptions.chatEnabled = result.data.chat ?: false

               UiResponse.Success(boardOptions.chatEnabled)
            }
            is Failure -> {
               LogUtils.log("Change chat state failed. enabled: ${result.error}", SessionManager::class)

               UiResponse.Failure(
                  result.error.msgRes ?: R.string.error_failed_to_change_chat_state
               )
            }
         }
      }
   }

   fun setScreenRecordingStarted(started: Boolean) {
      sessionSpendTimeLogger?.isScreenRecordingStarted = started
   }

   /**
    * A stopped call also clears the provider, so the logger never keeps a provider for a call that
    * is not running.
    */
   fun setCallStarted(started: Boolean, callProvider: CallProvider) {
      sessionSpendTimeLogger?.callProvider = if (started) callProvider else null
      sessionSpendTimeLogger?.isCallStarted = started
   }

   /**
    * Offline also restarts the time logger, which stops the current one and builds a new one when
    * an account is known.
    */
   suspend fun setCurrentUserOffline() {
      this.currentUserStatus = ParticipantStatus.OFFLINE
      resetLogger()
      updateParticipantStatus()
   }

   suspend fun setCurrentUserOnline() {
      this.currentUserStatus = ParticipantStatus.ONLINE
      sessionSpendTimeLogger?.setSessionHasFocus(true)
      updateParticipantStatus()
   }

   suspend fun setCurrentUserAway() {
      this.currentUserStatus = ParticipantStatus.AWAY
      sessionSpendTimeLogger?.setSessionHasFocus(false)
      updateParticipantStatus()
   }

   /**
    * Sets the permission of each stored participant individually, skipping the owner, then the
    * default for later joiners. The REST result is not checked.
    */
   suspend fun setDrawingEnabled(enabled: Boolean) {
      withContext(Dispatchers.IO) {
         val serverId = currentBoard.serverId ?: return@withContext

         if (!isLiveSessionConnected()) {
            return@withContext
         }

         participantManager.getBoardParticipants(currentBoard.id).forEach {
            enableParticipantDrawing(it.id, enabled)
         }

         sessionClient.setOnJoinDrawing(sessionId = serverId, enabled = enabled)
      }
   }

   /**
    * On Success or Failure the log messages name the public link, but the call changes the page
    * navigation state.
    */
   suspend fun setPageNavigationEnable(enabled: Boolean): UiResponse<Unit> {
      return withContext(Dispatchers.IO) {
         val serverId = currentBoard.serverId ?: return@withContext UiResponse.Failure()

         if (!isLiveSessionConnected()) {
            return@withContext UiResponse.Failure()
         }

         return@withContext when (val result = sessionClient.changePageNavigationState(sessionId = serverId, enabled = enabled)) {
            is Success -> {
               LogUtils.log("Public link created", SessionManager::class.java)
               UiResponse.Success(Unit)
            }
            is Failure -> {
               LogUtils.log("Create public link failed. ${result.error}, ", SessionManager::class.java)
               UiResponse.Failure(
                  result.error.msgRes ?: R.string.error_failed_to_change_page_navigation
               )
            }
         }
      }
   }

   /**
    * The owner's permission is never written; other ids are written only while the shared session
    * is connected.
    */
   suspend fun enableParticipantDrawing(participantId: String, enable: Boolean) {
      val serverId = currentBoard.serverId ?: return

      if (!isLiveSessionConnected()) {
         return
      }

      if (participantId != currentBoard.ownerId) {
         firebaseClient.setDrawingPermission(serverId, participantId, enable)
      }
   }

   /**
    * Sends nothing when chat is disabled or the board has no server id; participant must already
    * be set.
    */
   suspend fun sendMessage(
      message: String,
   ) {
      val serverId = currentBoard.serverId ?: return

      // The check uses boardOptions, which sessionOptionsListener keeps in step with the server.
      if (!boardOptions.chatEnabled) return

      LogUtils.log("Sending message", SessionManager::class.java)

      val messageDto =
         MessageDto().apply {
            this.text = message
            this.senderId = participant.id
            this.sender = participant.name
         }

      firebaseClient.addMessage(serverId, messageDto)
   }

   suspend fun createPublicLink(): UiResponse<String> {
      return withContext(Dispatchers.IO) {
         val serverId = currentBoard.serverId ?: return@withContext UiResponse.Failure()

         LogUtils.log("Trying to create public link", SessionManager::class.java)

         when (val result = sessionClient.createPublicLink(serverId)) {
            is Success -> {
               LogUtils.log("Public link created", SessionManager::class.java)
               publicLink = result.data.url
               UiResponse.Success(result.data.url)
            }
            is Failure -> {
               LogUtils.log("Create public link failed. ${result.error}, ", SessionManager::class.java)
               UiResponse.Failure(
                  result.error.msgRes ?: R.string.error_failed_to_create_public_link
               )
            }
         }
      }
   }

   /**
    * A board counts as shared only when it is shared, not finished and has a server id. Such a
    * board waits for sync and, on success, connects the live session. Any other board starts sync
    * without waiting and returns Success at once.
    */
   internal suspend fun joinSession(boardToJoin: DrawingEntity): UiResponse<*> {
      val isShared =
         boardToJoin.isShared && !boardToJoin.isFinished && boardToJoin.serverId != null
      reset(boardToJoin)

      if (isShared) {
         val uploadResult =
            startSync().waitForRetry()

         val serverId = boardToJoin.serverId!!
         if (uploadResult is UiResponse.Success) {
            return connectSharedSession(serverId)
         }

         // The failed sync result is returned as it is, and no live listeners are attached.
         return uploadResult
      } else {
         startSync()
      }

      return UiResponse.Success(currentBoard)
   }

   /**
    * Downloads this user's participant record, applies it and publishes it as online, then
    * attaches the live listeners. A download that fails returns its own response before any
    * listener is attached.
    */
   private suspend fun connectSharedSession(sessionId: String): UiResponse<*> {
      when (val result =
         participantManager.downloadCurrentParticipant(
            application,
            sessionId,
            firebaseDbUrl
         )) {
         is UiResponse.Success -> {
            applyParticipant(result.data)

            currentUserStatus = ParticipantStatus.ONLINE
            sendParticipant()
         }
         else -> return result
      }

      connectSharedSessionListeners()

      return UiResponse.Success(currentBoard)
   }

   /**
    * Each call replaces syncExecutor. An executor from an earlier call keeps running until its
    * scope is cancelled.
    */
   internal fun startSync(): SyncExecutor {
      val syncExecutor = SyncExecutor()
      this.syncExecutor = syncExecutor
      syncExecutor.execute()
      return syncExecutor
   }

   /**
    * Binds the manager to a downloaded session. It builds a new FirebaseClient for the session's
    * database URL and copies the session options into boardOptions.
    */
   internal fun applySessionData(session: SessionData) {
      // Set the opened board data
      currentBoard = session.board
      this.sessionSpendTimeLogger?.board = currentBoard
      this.firebaseDbUrl = session.firebaseDbUrl
      this.firebaseClient = FirebaseClient(session.firebaseDbUrl)
      this.trackPresence = session.trackPresence
      this.sessionCode = session.code

      boardOptions.chatEnabled = session.chatEnabled
      boardOptions.drawingEnabledOnJoin = session.drawingEnabledOnJoin
      // Page navigation starts disabled here and is set from the session options once
      // sessionOptionsListener reports.
      boardOptions.allowParticipantsPageNavigation = false
      boardOptions.mutedOnJoin = session.mutedOnJoin

      joinConnected = true
   }

   /**
    * Removes listeners before cancelling the scope, then installs a fresh scope. Coroutines
    * launched earlier end here, while objects that captured the old scope keep it.
    */
   fun disconnectBoard() {
      disconnectListeners()
      scope.cancel()
      scope = CoroutineScope(Dispatchers.IO)
      syncExecutor = null
      sessionCode = null
      trackPresence = false
      joinConnected = false
   }

   /**
    * Detaches the previous board first, then builds a thumbnails generator on the new scope. The
    * generator must be created after disconnectBoard, or it would hold the cancelled scope.
    */
   internal fun reset(board: DrawingEntity) {
      disconnectBoard()
      thumbnailsGenerator = ThumbnailsGeneratorService(board.id, scope, application)
      thumbnailsGenerator!!.listener =
         object : ThumbnailsGeneratorService.Listener {
            override fun onGenerateFinished(pageNumber: Int) {
               listener?.onPageThumbnailGenerated(board.id, pageNumber)
            }
         }

      currentBoard = board
      accountId = settings.currentAccountId

      resetLogger()
   }

   /**
    * Stops the current logger. When no account id is known, the stopped logger stays assigned and
    * no new one is created.
    */
   private fun resetLogger() {
      sessionSpendTimeLogger?.stopLogging()

      val accountId = accountId ?: return

      sessionSpendTimeLogger =
         SessionSpendTimeLogger(
            context = application,
            board = currentBoard,
            accountId = accountId
         )
   }

   /**
    * Attaches every live-session listener for the current board and then sets
    * sharedSessionConnected. It returns without doing anything when the board has no server id.
    * participant must be set before this, because several listeners are keyed by its id.
    */
   internal fun connectSharedSessionListeners() {
      val sessionId = currentBoard.serverId ?: return

      assessment = null

      sharedSessionScope?.cancel()

      // The new scope carries scope's Job with the Main dispatcher, so the conference and
      // assessment collectors stop when disconnectBoard cancels scope.
      sharedSessionScope = CoroutineScope(scope.coroutineContext + Dispatchers.Main)
      val coroutineScope = sharedSessionScope!!

      firebaseClient.addSessionOptionsListener(sessionId, sessionOptionsListener)

      // Only participants follow their own drawing permission; disconnectListeners applies the
      // same owner check when removing it.
      if (!isOwner()) {
         firebaseClient.addParticipantDrawingPermissionListener(sessionId, participant.id, enableDrawingEventListener)
      }

      firebaseClient.addTimeOffsetListener(offsetListener)

      coroutineScope.launch {
         firebaseClient.getConferenceDtoFlow(sessionId).collect(conferenceDtoCollector)
      }

      coroutineScope.launch {
         firebaseClient.getAssessmentFirebaseDtoFlow(sessionId).collect(assessmentFirebaseDtoCollector)
      }

      firebaseClient.addTemporaryActionListener(sessionId, temporaryActionListener)
      firebaseClient.onAssessmentRemoved(sessionId, onAssessmentRemoved)
      firebaseClient.addParticipantsListener(sessionId, participantsListener)

      firebaseClient.addSessionEndTimeListener(sessionId, endTimeListener)
      firebaseClient.addSessionStartTimeListener(sessionId, startTimeListener)

      // Null when no message is stored for the board; otherwise the stored key with '_' appended
      // is passed to the message listener.
      val lastMessageKey = MessageManager.getDrawingLastMessageKey(currentBoard.id)?.plus("_")
      firebaseClient.addMessageListener(sessionId, lastMessageKey, messageListener)

      firebaseClient.addParticipantDeviceIdListener(sessionId, participant.id, participantDeviceIdListener)
      firebaseClient.addParticipantJoinedTimeListener(sessionId, participant.id, participantLastJoinedTimeListener)

      sharedSessionConnected = true
   }

   /**
    * Starts the upload service and the remote action listener on the current scope and marks
    * actions as connected. Upload results are handled on the Main dispatcher.
    */
   internal fun connectActionListener(sessionId: String) {
      val actionListener =
         object : ActionUploadService.Listener {
            override fun onUploaded(action: Action) {
               scope.launch(Dispatchers.Main) {
                  handleUploadedAction(action)
               }
            }

            override fun onError(resId: Int?) {
               scope.launch(Dispatchers.Main) {
                  handleUploadError(resId)
               }
            }
         }

      actionUploadService =
         ActionUploadService(
            application,
            currentBoard.id,
            sessionId,
            firebaseClient,
            scope,
            actionManager,
            actionListener,
         )
      actionUploadService!!.start()

      // Listener attachment follows the service start, and the flag is set last so that saveAction
      // sends only once both are running.
      actionManager.connectListener(currentBoard.id, sessionId, firebaseClient, scope)
      actionsConnected = true
   }

   /**
    * Only the owner uploads pages; every client listens for page changes.
    */
   internal fun connectPageListener(sessionId: String) {
      if (isOwner()) {
         pageManager.startPagesUpload(currentBoard.id, sessionId, firebaseClient, scope)
      }

      pageManager.connectListener(currentBoard.id, sessionId, firebaseClient)
      pagesConnected = true
   }

   /**
    * Does nothing before the first board is set. Each flag is cleared before its teardown, so
    * calls made meanwhile stop mirroring at once.
    */
   private fun disconnectListeners() {
      if (::currentBoard.isInitialized) {
         if (actionsConnected) {
            actionsConnected = false
            actionManager.removeListener(firebaseClient)
            actionManager.removeActionPreparationService()
            actionUploadService?.stop()
            actionUploadService = null
         }

         if (pagesConnected) {
            pagesConnected = false
            pageManager.removeListener()
         }

         if (sharedSessionConnected) {
            sharedSessionConnected = false
            // Cancelling sharedSessionScope ends the conference and assessment collectors; the
            // other listeners are removed one by one below.
            sharedSessionScope?.cancel()
            val firebase = firebaseClient

            // Only participants listen the drawing permissions changed
            if (!isOwner()) {
               firebase.removeListener(enableDrawingEventListener)
            }

            firebase.removeListener(sessionOptionsListener)
            firebase.removeListener(offsetListener)
            firebase.removeListener(temporaryActionListener)
            firebase.removeListener(participantsListener)

            firebase.removeListener(endTimeListener)
            firebase.removeListener(startTimeListener)
            firebase.removeListener(messageListener)

            firebase.removeListener(participantDeviceIdListener)
            firebase.removeListener(participantLastJoinedTimeListener)
         }
      }
   }

   /**
    * checkNotNull throws IllegalStateException with the message "Not signed in" when no account is
    * current.
    */
   internal fun createParticipant() {
      val account =
         checkNotNull(AccountPreferencesFactory.accountsPreferences.getCurrentAccount()) { "Not signed in" }

      participant =
         Participant(
            id = account.accountId,
            deviceId = AccountPreferencesFactory.accountsPreferences.getUserDeviceId(),
            isOnline = true,
            name = account.name,
            profileImageUrl = account.imageUrl,
         )
   }

   /**
    * Rebuilds participant from the account and, for anyone other than the owner, takes the drawing
    * permission from the record. Without a record it falls back to the board's on-join default.
    */
   private fun applyParticipant(participantDto: ParticipantDto?) {
      createParticipant()
      if (!isOwner()) {
         participant.isDrawingEnabled =
            participantDto?.drawingEnabled ?: boardOptions.drawingEnabledOnJoin
      }

      participant.apply {
         // A joined time that is missing or not a Long becomes 0;
         // participantLastJoinedTimeListener fills it from the first reported value.
         joinedTime = (participantDto?.joinedTime as? Long) ?: 0L
         lastJoinedTime = 0L
         leftTime = null
      }
   }

   /**
    * Equal conference values are ignored, so listeners hear only real changes, including the
    * change to null.
    */
   private fun applyConference(conferenceDto: ConferenceDto?) {
      val conference = conferenceDto?.toAssessment()

      if (this.conference == conference) return

      this.conference = conference
      eventListeners.startSafeIteration { eventListener ->
         eventListener.onConferenceStateChanged(conference)
      }
   }

   /**
    * Unlike applyConference, every value is stored and passed to listeners, even when it is
    * unchanged.
    */
   private fun applyAssessment(assessmentFirebaseDto: AssessmentFirebaseDto?) {
      val assessment = assessmentFirebaseDto?.toAssessment()

      this.assessment = assessment
      eventListeners.startSafeIteration { eventListener ->
         eventListener.onAssessmentStateChanged(assessment)
      }
   }

   /**
    * Missing fields take defaults: chat and drawing-on-join default to enabled, mute and page
    * navigation to off. Listeners are notified only for chat and page navigation changes. A chat
    * change is also stored on the local board.
    */
   private var sessionOptionsListener =
      object : ValueListener<SessionOptionsDto>() {
         override fun onDataChange(data: SessionOptionsDto) {
            val chatEnabled = data.chat ?: true
            if (boardOptions.chatEnabled != chatEnabled) {
               LogUtils.log("Chat state changed. enabled = ${data.chat}", SessionManager::class.java)
               boardOptions.chatEnabled = chatEnabled
               drawingManager.updateDrawingChatState(currentBoard.id, chatEnabled)
               eventListeners.startSafeIteration { it.onChatStateChanged(chatEnabled) }
            }

            data.drawingEnabledOnJoin.let {
               val drawingEnabled = it ?: true
               if (boardOptions.drawingEnabledOnJoin != drawingEnabled) {
                  boardOptions.drawingEnabledOnJoin = drawingEnabled
               }
            }

            data.mutedOnJoin.let {
               val mutedOnJoin = it ?: false
               if (boardOptions.mutedOnJoin != mutedOnJoin) {
                  boardOptions.mutedOnJoin = mutedOnJoin
               }
            }

            data.allowParticipantsPageNavigation.let {
               val allowPageNavigation = it ?: false
               if (boardOptions.allowParticipantsPageNavigation != allowPageNavigation) {
                  LogUtils.log("Page navigation state changed. enabled = $allowPageNavigation", SessionManager::class.java)
                  boardOptions.allowParticipantsPageNavigation = allowPageNavigation
                  eventListeners.startSafeIteration { it.onPageNavigationStateChanged(allowPageNavigation) }
               }
            }
         }
      }

   /**
    * Null values are ignored; a non-null value updates participant and notifies listeners.
    */
   private var enableDrawingEventListener =
      object : ValueListener<Boolean?>() {
         override fun onDataChange(data: Boolean?) {
            data?.also {
               participant.isDrawingEnabled = it
               eventListeners.startSafeIteration { eventListener ->
                  eventListener.onDrawPermissionChanged(it)
               }
            }
         }
      }

   private var offsetListener =
      object : ValueListener<Long?>() {
         override fun onDataChange(data: Long?) {
            data?.also { offset = data }
         }
      }

   /**
    * Stores the list, then converts it in order and moves the owner to the front. Example: [A, B,
    * Owner, C] becomes [Owner, B, A, C], because the first entry is swapped to the end when the
    * owner arrives.
    */
   private var participantsListener =
      object : ValueListener<List<ParticipantDto>>() {
         override fun onDataChange(data: List<ParticipantDto>) {
            participantManager.updateSessionParticipants(currentBoard.id, data)
            val participants = mutableListOf<Participant>()
            for (participantDto in data) {
               val participant = participantDto.toParticipant()
               // When the owner comes first the list is empty, so it is simply appended and stays
               // at index 0.
               if (participantDto.id == currentBoard.ownerId && participants.size > 0) {
                  val ownerParticipant = participants[0]
                  participants[0] = participant
                  participants.add(ownerParticipant)
               } else {
                  participants.add(participant)
               }
            }
            participantsConsumer?.onParticipantsChanged(participants)
         }
      }

   private var conferenceDtoCollector = FlowCollector<ConferenceDto?> { conference ->
      applyConference(conference)
   }

   private var assessmentFirebaseDtoCollector = FlowCollector<AssessmentFirebaseDto?> { assessmentFirebaseDto ->
      applyAssessment(assessmentFirebaseDto)
   }

   /**
    * Only removals are acted on; added and changed assessments arrive through the assessment flow
    * instead.
    */
   private val onAssessmentRemoved = object : ChildListener<AssessmentFirebaseDto>() {
      override fun onChildAdded(data: AssessmentFirebaseDto) {}
      override fun onChildChanged(data: AssessmentFirebaseDto) {}
      override fun onChildRemoved(data: AssessmentFirebaseDto) {
         assessmentRemoveConsumer?.onAssessmentRemove(data.toAssessment())
      }
   }

   /**
    * A null device id means this participant was removed; a different id means another device took
    * over. Both cases detach the board and report a cause, and a matching id changes nothing.
    */
   private var participantDeviceIdListener =
      object : ValueListener<String?>() {
         override fun onDataChange(data: String?) {
            when {
               data == null -> {
                  LogUtils.log("Participant have been dropped out", SessionManager::class.java)
                  disconnectBoard()
                  listener?.onConnectionStopped(CAUSE_DROPPED_OUT)
               }
               data != AccountPreferencesFactory.accountsPreferences.getUserDeviceId() -> {
                  LogUtils.log("Participant rewrite", SessionManager::class.java)
                  disconnectBoard()
                  listener?.onConnectionStopped(CAUSE_OVERWRITE_PARTICIPANT)
               }
            }
         }
      }

   /**
    * The first reported time also becomes joinedTime while it is still 0; every value updates
    * lastJoinedTime.
    */
   private var participantLastJoinedTimeListener =
      object : ValueListener<Long?>() {
         override fun onDataChange(data: Long?) {
            data?.also {
               if (participant.joinedTime == 0L) {
                  participant.joinedTime = it
               }
               participant.lastJoinedTime = it
            }
         }
      }

   /**
    * One-shot: on the first non-null end time it removes itself, marks the locally stored board
    * finished with that time, detaches and reports CAUSE_SESSION_STOPPED. Nothing else happens
    * when no stored board has the server id.
    */
   private var endTimeListener =
      object : ValueListener<Long?>() {
         override fun onDataChange(data: Long?) {
            data?.also { endTime ->
               val serverId = currentBoard.serverId
               serverId?.also {
                  LogUtils.log("End time received. serverId = $it, endTime = $endTime", SessionManager::class.java)
                  firebaseClient.removeListener(this)
                  drawingManager.getDrawingByServerId(it)?.let { board ->
                     board.isFinished = true
                     board.endTime = data
                     DrawingManager.updateDrawing(board)
                     disconnectBoard()
                     listener?.onConnectionStopped(CAUSE_SESSION_STOPPED)
                  }
               }
            }
         }
      }

   /**
    * One-shot like endTimeListener: it removes itself and writes the start time to the stored
    * board with the current server id.
    */
   private var startTimeListener =
      object : ValueListener<Long?>() {
         override fun onDataChange(data: Long?) {
            data?.also { startTime ->
               val serverId = currentBoard.serverId
               serverId?.also {
                  LogUtils.log("Start time received. startTime = $startTime", SessionManager::class.java)
                  firebaseClient.removeListener(this)
                  drawingManager.getDrawingByServerId(it)?.let { board ->
                     board.startTime = data
                     DrawingManager.updateDrawing(board)
                  }
               }
            }
         }
      }

   /**
    * Messages without a creation time are stamped with this device's clock before storage. A
    * notification is shown only when toMessage returns a message.
    */
   private var messageListener =
      object : ChildListener<MessageDto>() {
         override fun onChildAdded(data: MessageDto) {
            if (data.createdTime == null) {
               data.createdTime = System.currentTimeMillis()
            }

            messageManager.insertMessage(currentBoard.id, data)

            data.toMessage()?.let { messageNotificationConsumer?.showNotification(it) }
         }

         override fun onChildChanged(data: MessageDto) {}
         override fun onChildRemoved(data: MessageDto) {}
      }

   /**
    * DTOs are converted to actions before reaching the consumer. A converted action that does not
    * implement Temporary throws ClassCastException.
    */
   private var temporaryActionListener =
      object : ChildListener<Temporary>() {
         override fun onChildAdded(data: Temporary) {
            var action = data
            if (action is ActionDto) {
               action = action.toAction() as Temporary
            }
            temporaryActionConsumer?.applyTemporaryAction(action)
         }

         override fun onChildChanged(data: Temporary) {
            var action = data
            if (action is ActionDto) {
               action = action.toAction() as Temporary
            }
            temporaryActionConsumer?.applyTemporaryAction(action)
         }

         override fun onChildRemoved(data: Temporary) {
            var action = data
            if (action is ActionDto) {
               action = action.toAction() as Temporary
            }
            temporaryActionConsumer?.removeTemporaryAction(action)
         }
      }

   /**
    * Sends only while the shared session is connected and when the wanted status differs from the
    * one last published.
    */
   private suspend fun updateParticipantStatus() {
      if (!sharedSessionConnected) return
      if (participant.status == currentUserStatus) return
      sendParticipant()
   }

   /**
    * Copies currentUserStatus into participant: online only for ONLINE, leftTime 0 only for
    * OFFLINE. It then clears any offline status set earlier, writes the participant and sets the
    * offline status again with the OFFLINE ordinal.
    */
   internal suspend fun sendParticipant() {
      val serverId = currentBoard.serverId ?: return

      participant.apply {
         isOnline = currentUserStatus == ParticipantStatus.ONLINE
         leftTime = if (currentUserStatus == ParticipantStatus.OFFLINE) 0 else null
         status = currentUserStatus
         statusChangeDate = 0
      }

      val participantDto = participant.toParticipantDto()

      firebaseClient.cancelParticipantOfflineStatus(serverId, participant.id)
      firebaseClient.setSessionParticipant(serverId, participantDto)
      firebaseClient.setParticipantOfflineStatus(serverId, participant.id, ParticipantStatus.OFFLINE.ordinal)
   }

   /**
    * Sends the page numbers in the order PageManager.getPages returns them; remote clients receive
    * the whole list, not a change.
    */
   internal suspend fun sendPagesOrder() {
      val serverId = currentBoard.serverId ?: return
      val orders = PageManager.getPages(currentBoard.id).map { it.number }
      firebaseClient.changePagesOrder(serverId, orders)
   }

   /**
    * Implemented by the board view. onReceived gets remote actions other than active-page changes,
    * and onActionPrepared gets every prepared action.
    */
   interface ActionConsumer {
      fun onReceived(action: Action)

      fun onUploaded(action: Action)

      fun onActionPrepared(action: DrawingAction)
   }

   /**
    * All five callbacks are made from this class: the first four on page changes, and
    * onActivePageChanged when the active page switches.
    */
   interface PagesConsumer {
      fun onPageAdd(page: PageEntity)

      fun onPageUpdate(page: PageEntity)

      fun onPageRemoved(page: PageEntity)

      fun onChangeOrders(orders: List<Int>)

      fun onActivePageChanged(number: Int)
   }

   interface TemporaryActionConsumer {
      fun applyTemporaryAction(action: Temporary)

      fun removeTemporaryAction(action: Temporary)
   }

   interface ParticipantsConsumer {
      fun onParticipantsChanged(participants: List<Participant>)
   }

   interface AssessmentRemoveConsumer {
      fun onAssessmentRemove(data: Assessment)
   }

   interface MessageNotificationConsumer {
      fun showNotification(message: Message)
   }

   /**
    * In this class, onConnectionStopped is called with a CAUSE_ constant and
    * onPageThumbnailGenerated with the bound board's id.
    */
   interface Listener {
      /**
       * Callback notifying that the board is uploaded.
       *
       * @param boardId The ID of the uploaded board
       */
      fun onBoardUploaded(boardId: Long)

      /**
       * Callback notifying that the actions are uploaded.
       *
       * @param boardId The ID of the board whose actions are uploaded
       */
      fun onActionsUploaded(boardId: Long)

      /**
       * Callback notifying that the pages are downloaded.
       *
       * @param boardId The ID of the board loaded
       */
      fun onPagesDownloadFinished(boardId: Long, response: UiResponse<Any>)

      /**
       * Callback notifying that the actions are downloaded.
       *
       * @param boardId The related board ID of actions
       * @param response The [UiResponse] of downloading
       */
      fun onActionsDownloadFinished(boardId: Long, response: UiResponse<Any>)

      /**
       * Callback notifying that the actions download has started.
       *
       * @param boardId The related board ID of actions
       */
      fun onActionsDownloadStarted(boardId: Long)

      /**
       * Callback notifying that the connection to the live session is stopped.
       *
       * @param cause One of the CAUSE_ constants
       */
      fun onConnectionStopped(cause: Int)

      /**
       * Callback notifying that the thumbnail of the page [pageNumber] is generated.
       */
      fun onPageThumbnailGenerated(boardId: Long, pageNumber: Int)
   }

   /**
    * Every callback has an empty default, so subclasses override only the events they need.
    */
   abstract class EventListener {
      /**
       * Called when the drawing permission of the current user changes.
       *
       * @param enabled Is the current user allowed to draw
       */
      open fun onDrawPermissionChanged(enabled: Boolean) {}

      /**
       * Should be called after changing chat state.
       *
       * @param enabled Is the chat enabled
       */
      open fun onChatStateChanged(enabled: Boolean) {}

      open fun onPageNavigationStateChanged(enabled: Boolean) {}

      open fun onConferenceStateChanged(conference: Conference?) {}

      open fun onAssessmentStateChanged(assessment : Assessment?) {}
   }

   /**
    * An ArrayList that tolerates removal during startSafeIteration; elements added meanwhile are
    * appended and reached in the same pass, because size is checked on each step.
    */
   private class SafeEventArrayList : ArrayList<EventListener>() {

      var iterationStarted = false

      var cursorPosition = 0

      override val size: Int
         get() = super.size

      /**
       * During iteration the cursor steps back when the removed index is at or before it. Example:
       * at cursor 2, removing index 1 moves it to 1, and the increment then lands on the element
       * formerly at index 3, so nothing is skipped or repeated.
       */
      override fun remove(element: EventListener): Boolean {
         if (iterationStarted) {
            val index = indexOf(element)
            if (index >= 0) {
               if (cursorPosition >= index) cursorPosition--
               removeAt(index)
               return true
            }
            return false
         } else {
            return super.remove(element)
         }
      }

      override fun contains(element: EventListener): Boolean {
         return super.contains(element)
      }

      override fun indexOf(element: EventListener): Int {
         return super.indexOf(element)
      }

      override fun lastIndexOf(element: EventListener): Int {
         return super.lastIndexOf(element)
      }

      override fun removeAt(index: Int): EventListener {
         return super.removeAt(index)
      }

      /**
       * Walks by index, not with an iterator, so remove can adjust the cursor without a
       * ConcurrentModificationException.
       */
      fun startSafeIteration(block: (EventListener) -> Unit) {
         iterationStarted = true
         cursorPosition = 0
         while (cursorPosition < size) {
            block(get(cursorPosition))
            cursorPosition++
         }
         iterationStarted = false
      }
   }

   /**
    * The SyncExecutor class represents an executor for syncing jobs. It allows for the
    * execution of multiple syncing jobs and provides methods for waiting for retry, executing jobs,
    * handling finish states, and creating specific jobs.
    */
   internal inner class SyncExecutor {

      /**
       * Every access is synchronized on this list, because job state callbacks and waitForRetry
       * may run on different threads.
       */
      val jobs = arrayListOf<SyncJob>()

      var finished = false
         private set

      /**
       * Set just before onFinish when all registered jobs succeed; waitForRetry reads it once
       * finished is true.
       */
      var isSuccess = false

      var finishListener: ((UiResponse<*>) -> Unit)? = null

      var attemptFailedListener: ((UiResponse<*>) -> Unit)? = null

      /**
       * On every success it checks whether all registered jobs succeeded and, if so, finishes with
       * Success. A retry state reports a connection failure to any waiting caller.
       */
      private val jobsStateListener =
         object : (SyncJob, Int) -> Unit {
            override fun invoke(job: SyncJob, state: Int) {
               when (state) {
                  SyncJob.STATE_SUCCESS -> {
                     if (synchronized(jobs) { !jobs.any { it.state != SyncJob.STATE_SUCCESS } }) {
                        isSuccess = true
                        onFinish(UiResponse.Success(Unit))
                     }
                  }
                  SyncJob.STATE_RETRY -> {
                     attemptFailedListener?.invoke(UiResponse.Failure(R.string.error_connection))
                  }
               }
            }
         }

      /**
       * Suspends the current coroutine until the retry operation is completed.
       *
       * @return UiResponse indicating the result of the retry operation.
       */
      suspend fun waitForRetry(): UiResponse<*> =
         suspendCoroutine { c ->
            if (finished) {
               // When finished already, the call resumes at once with the stored outcome and no
               // listener is installed.
               c.resume(
                  if (isSuccess) UiResponse.Success(Unit) else UiResponse.Failure()
               )
               return@suspendCoroutine
            }

            // Any job in state 1 fails the wait at once
            synchronized(jobs) {
               if (jobs.any { it.state == 1 }) {
                  c.resume(UiResponse.Failure(R.string.error_connection_failed))
                  return@suspendCoroutine
               }
            }

            // Both listeners are set before the paused jobs below are resumed, so a retry or
            // finish reported by a resumed job reaches this continuation.
            // A continuation resumes once: whichever listener fires first clears both.
            this.attemptFailedListener =
               {
                  attemptFailedListener = null
                  finishListener = null
                  c.resume(UiResponse.Failure(R.string.error_connection))
               }

            // When onFinish runs after this assignment, it takes and clears this listener itself.
            // The nullable call below then finds null, so the continuation is resumed once.
            this.finishListener =
               {
                  attemptFailedListener = null
                  finishListener = null
                  c.resume(
                     if (it is UiResponse.Success<*>) UiResponse.Success(Unit)
                     else UiResponse.Failure()
                  )
               }

            // Jobs in state 3 are resumed
            synchronized(jobs) {
               // Covers a finish that happened after the first check but before the listeners were
               // set; onFinish found no listener then, so it is invoked here instead.
               if (finished) {
                  finishListener?.invoke(
                     if (isSuccess) UiResponse.Success(Unit) else UiResponse.Failure()
                  )
                  return@suspendCoroutine
               }
               jobs.forEach { if (it.state == 3) it.resume() }
            }
         }

      /**
       * Launches the sync jobs in the manager scope.
       *
       * @return A reference to the [Job] associated with this execution.
       */
      fun execute() =
         scope.launch {
            // Launched in the manager scope, so disconnectBoard cancels the sync work.
            SessionManagerSyncExecutorExecute1(this@SessionManager, this@SyncExecutor).invoke(this)
         }

      /**
       * Called when sync is finished.
       */
      fun onFinish(result: UiResponse<*>) {
         // The flag and the listener hand-off share the lock with waitForRetry, and the listener
         // runs after the lock is released.
         val listener = synchronized(jobs) {
            finished = true
            finishListener.also { finishListener = null }
         }
         listener?.invoke(result)
      }

      /**
       * Creates a SyncJob to upload the given board.
       *
       * @param board The board to upload.
       * @return The SyncJob for the given board.
       */
      fun getUploadBoardJob(board: DrawingEntity): SyncJob {
         // Each job getter below wires the shared state listener and adds the job to jobs under
         // the lock, so the success check counts it.
         val job =
            SyncJob(
               UploadBoardJobStarter(this@SessionManager, board)
            )
         job.onStateChanged = jobsStateListener
         synchronized(jobs) { jobs.add(job) }
         return job
      }

      /**
       * Creates a SyncJob to upload the initial data of the given board.
       *
       * @param boardId The ID of the board to upload.
       * @param serverId The server id.
       * @return The SyncJob for the given board.
       */
      fun getUploadInitialDataJob(
         boardId: Long,
         serverId: String,
         firebaseClient: FirebaseClient
      ): SyncJob {
         val job =
            SyncJob(
               UploadInitialDataJobStarter(this@SessionManager, boardId, serverId, firebaseClient)
            )
         job.onStateChanged = jobsStateListener
         synchronized(jobs) { jobs.add(job) }
         return job
      }

      /**
       * Same wiring as the other job getters; the job is tracked in jobs and reports through
       * jobsStateListener.
       */
      fun getCallJoinBoardJob(sessionId: String): SyncJob {
         val job =
            SyncJob(
               SessionManagerSyncExecutorGetCallJoinBoardJobRun1(this@SessionManager, sessionId)
            )
         job.onStateChanged = jobsStateListener
         synchronized(jobs) { jobs.add(job) }
         return job
      }

      /**
       * Creates a SyncJob to download pages for a specific drawing.
       *
       * @param boardId The ID of the drawing.
       * @return The SyncJob for downloading pages.
       */
      fun getDownloadPagesJob(
         boardId: Long,
         sessionId: String,
         firebaseDbUrl: String
      ): SyncJob {
         val job =
            SyncJob(
               DownloadPagesJobStarter(this@SessionManager, boardId, sessionId, firebaseDbUrl)
            )
         job.onStateChanged = jobsStateListener
         synchronized(jobs) { jobs.add(job) }
         return job
      }

      /**
       * Creates a SyncJob to download actions for a specific drawing.
       *
       * @param boardId The ID of the drawing.
       * @return The SyncJob for downloading actions.
       */
      fun getDownloadActionsJob(
         boardId: Long,
         sessionId: String,
         firebaseClient: FirebaseClient
      ): SyncJob {
         val job =
            SyncJob(
               DownloadActionsJobStarter(this@SessionManager, boardId, sessionId, firebaseClient)
            )
         job.onStateChanged = jobsStateListener
         synchronized(jobs) { jobs.add(job) }
         return job
      }
   }

   /**
    * Values passed to Listener.onConnectionStopped: a participant overwritten by another device, a
    * participant dropped from the session, and a session that ended.
    */
   companion object {
      const val CAUSE_OVERWRITE_PARTICIPANT = 0
      const val CAUSE_DROPPED_OUT = 1
      const val CAUSE_SESSION_STOPPED = 2
   }
}
