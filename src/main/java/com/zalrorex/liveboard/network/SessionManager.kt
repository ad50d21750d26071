/*
 * Keeps this device's link to one shared live board session. It shares or joins a session through
 * SessionClient over REST, then mirrors the session's realtime data from FirebaseClient listeners
 * into the local managers and out to the UI consumers. Joining runs joinSession, then
 * checkAndConnectToSession, connectToSession, downloadParticipantData, sendParticipantDto and
 * connectListeners, while shareSession sends the participant and calls connectListeners itself.
 * Both paths need applySessionDto to have set sessionId, sessionCode and sessionOwnerId first. The
 * isSessionConnected flag is set only by connectListeners and cleared only by disconnectListeners,
 * and it gates teardown. A bound conference service runs the call, and its state is reported to
 * the registered EventListeners.
 */
package com.zalrorex.liveboard.network

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.text.TextUtils
import android.widget.Toast
import com.google.firebase.database.ServerValue
import com.google.firebase.iid.FirebaseInstanceId
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.actions.ActivePageAction
import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionImage
import com.zalrorex.liveboard.actions.DrawingActionImageMeta
import com.zalrorex.liveboard.actions.Temporary
import com.zalrorex.liveboard.domain.data.MessageDto
import com.zalrorex.liveboard.domain.data.PageDto
import com.zalrorex.liveboard.domain.data.ParticipantDto
import com.zalrorex.liveboard.domain.data.SessionDto
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.MessageManager
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.domain.manager.ParticipantManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.conference.ConferenceService
import com.zalrorex.liveboard.network.conference.TwilioConferenceService
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.client.FirebaseClient
import com.zalrorex.liveboard.network.rest.client.SessionClient
import com.zalrorex.liveboard.network.rest.client.StorageClient
import com.zalrorex.liveboard.persistence.entity.PageEntity
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.Preferences
import com.zalrorex.liveboard.util.SerializationHelper
import java.io.File
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * shareSession and joinSession disconnect any current session before connecting a new one. The
 * listener objects below are single fields, so they are added and removed against whatever
 * sessionId holds at that moment.
 */
class SessionManager(private val context: Context) {

    /**
     * These values are passed to EventListener.onConnectionStopped to say why the session ended.
     * The participant entry was taken over by another device, the participant entry disappeared,
     * or the session received an end time.
     */
    companion object {
        const val CAUSE_OVERWRITE_PARTICIPANT = 0
        const val CAUSE_DROPPED_OUT = 1
        const val CAUSE_SESSION_STOPPED = 2
    }

    /**
     * sessionId, sessionCode and sessionOwnerId are lateinit and are set only by applySessionDto.
     * Reading any of them, or calling a method that uses them, before a share or join succeeds
     * throws UninitializedPropertyAccessException.
     */
    lateinit var sessionId: String
        private set
    lateinit var sessionCode: String
        private set
    lateinit var sessionOwnerId: String
        private set
    /**
     * Set only by createParticipant. isOwner, getParticipantId, the participant listeners and
     * sendMessage all read it, so they also need a share or join to have run first.
     */
    lateinit var participantDto: ParticipantDto
        private set
    /**
     * Non-null only between onServiceConnected and an unbind. isInCall, isMute, setMute and
     * isInCallRecording all answer from this field, so right after startConference they still
     * report no call until the bind completes.
     */
    private var conferenceService: ConferenceService? = null

    internal val drawingManager = DrawingManager(context)
    internal val actionManager = ActionManager(context)
    internal val pageManager = PageManager()
    internal val messageManager = MessageManager()
    private val participantManager = ParticipantManager()
    private val sessionClient = SessionClient()
    private val firebaseClient = FirebaseClient()

    /**
     * Every EventListener callback goes through startSafeIteration, so a listener may remove
     * itself or another listener from inside its callback while the loop runs.
     */
    internal val eventListeners = SafeEventArrayList()
    var pagesConsumer: PagesConsumer? = null
    var temporaryActionConsumer: TemporaryActionConsumer? = null
    var messageNotificationConsumer: MessageNotificationConsumer? = null

    /**
     * Local database id of the drawing this session maps to. It stays -1 until a share or join
     * succeeds, and it is stamped on every incoming action and page.
     */
    var drawingId = -1L
        private set
    var isSessionConnected = false
        private set
    /**
     * Mirrors the server's conference flag from conferenceListener, not whether this device is in
     * the call. joinConference and stopSession branch on it.
     */
    var isSessionCallInProgress = false
        private set
    /**
     * Starts true. applySessionDto replaces it with the session's chat flag, where a missing flag
     * counts as false. Afterwards chatStateListener (for non-owners only) and setChatState update
     * it.
     */
    var isChatEnabled = true
        private set
    /**
     * True from the moment sendParticipantDto writes the participant until
     * participantLastJoinedTimeListener accepts the next lastJoinedTime. This keeps the server
     * timestamp produced by our own write from being taken as another device joining.
     */
    private var tempParticipantFirstSend = false
    var callRejected = false
    /**
     * Has three states. Null means the link has not been fetched yet, an empty string means it was
     * fetched and no link exists, and any other value is the link itself. disconnectFromSession
     * resets it to null.
     */
    var publicLink: String? = null
        private set

    // this var gets set if new ActivePageAction arrives at the time the page of new activePageNumber
    // is not yet arrived. ActivePageNumber applies at the moment a new page with the new number is
    // added
    internal var tempActivePageNumber = -1

    // image actions whose files are not yet uploaded
    private val imageActionsToSend = LinkedList<DrawingActionImage>()

    /**
     * Receives events from the bound conference service. A failed connect and a disconnect both
     * unbind first, so isInCall is already false when listeners get onCallStopped.
     */
    private val callStateListener = object : ConferenceService.CallStateListener() {
        override fun onConnected() {
            eventListeners.startSafeIteration { it.onCallStarted() }
        }

        override fun onConnectFailed() {
            unbindConferenceService()
            eventListeners.startSafeIteration { it.onCallStopped() }
        }

        override fun onMuteStateChanged(isMuted: Boolean) {
            eventListeners.startSafeIteration { it.onMuteStateChanged(isMuted) }
        }

        override fun onDisconnected() {
            unbindConferenceService()
            eventListeners.startSafeIteration { it.onCallStopped() }
        }
    }

    /**
     * If this object is collected while a conference service is still bound, the call is left and
     * the service unbound.
     */
    protected fun finalize() {
        if (isInCall()) {
            leaveConference()
        }
    }

    /**
     * An ArrayList of EventListener whose remove keeps startSafeIteration's index correct when the
     * list shrinks in the middle of a loop.
     */
    internal class SafeEventArrayList: java.util.ArrayList<EventListener>() {

        /**
         * iterationStarted tells remove whether a loop is running. cursorPosition is the index of
         * the listener currently being called.
         */
        var iterationStarted = false
        var cursorPosition = 0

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
         * Walks by index and re-reads size on every round instead of using an iterator. Listeners
         * added during the loop are appended and still called in the same pass, and a removal does
         * not throw ConcurrentModificationException.
         */
        fun startSafeIteration(run: (EventListener) -> Unit) {
            iterationStarted = true
            cursorPosition = 0

            while (cursorPosition < size) {
                run(get(cursorPosition))
                cursorPosition++
            }

            iterationStarted = false
        }

        /**
         * During a loop, removing the element at or before the cursor shifts the later elements
         * left, so the cursor moves back one and the loop's increment lands on the right element.
         * For example, with cursor 2 and list [A,B,C,D], if C removes itself (index 2) the cursor
         * becomes 1 and the list becomes [A,B,D]; the increment brings the cursor to 2, and D is
         * called next. Removing index 3 leaves the cursor alone.
         */
        override fun remove(element: EventListener): Boolean {
            if (iterationStarted) {
                val index = this.indexOf(element)
                if (index < 0) {
                    return false
                }

                if (cursorPosition >= index) {
                    this.cursorPosition = cursorPosition - 1
                }
                this.removeAt(index)
                return true
            } else {
                return super.remove(element)
            }
        }

    }

    /**
     * Keeps conferenceService in step with the service binding. The call-state listener is
     * attached before the service is stored in conferenceService. The binder must be a
     * ConferenceService.LocalBinder, or the cast throws ClassCastException.
     */
    private val conferenceConnector = object : ServiceConnection {
        override fun onServiceDisconnected(p0: ComponentName?) {
            LogUtils.log("Conference service disconnected", SessionManager::class.java)
            conferenceService = null
        }

        override fun onServiceConnected(p0: ComponentName?, binder: IBinder?) {
            LogUtils.log("Conference service connected", SessionManager::class.java)
            binder as ConferenceService.LocalBinder
            binder.service.let {
                it.setCallStateListener(callStateListener)
                conferenceService = it
            }
        }
    }

    /**
     * Watches this participant's device id on the server. A missing value means the participant
     * entry was removed, and a value different from this device's FirebaseInstanceId means another
     * device wrote the same participant. Either case disconnects and reports its cause; a matching
     * id does nothing.
     */
    private val participantDeviceIdListener = object :
        FirebaseClient.ValueListener<String>() {
        override fun onDataChange(data: String?) {
            when {
                data == null -> {
                    LogUtils.log("Participant have been dropped out", SessionManager::class.java)
                    disconnectFromSession()
                    eventListeners.startSafeIteration { it.onConnectionStopped(CAUSE_DROPPED_OUT) }
                }
                data != FirebaseInstanceId.getInstance().id -> {
                    LogUtils.log("Participant rewrite", SessionManager::class.java)
                    disconnectFromSession()
                    eventListeners.startSafeIteration { it.onConnectionStopped(CAUSE_OVERWRITE_PARTICIPANT) }
                }
                else -> return
            }
        }

        override fun onCancelled(error: Exception) {
        }
    }

    /**
     * Detects the same participant joining elsewhere. Outside the window right after our own send,
     * a server lastJoinedTime newer than the local one means another write took over. For example,
     * with local lastJoinedTime 5000, server value 6000 and the flag false, this disconnects with
     * CAUSE_OVERWRITE_PARTICIPANT. Right after sendParticipantDto zeroed the local times, the flag
     * is true, so the server value is stored instead.
     */
    private val participantLastJoinedTimeListener =
        object : FirebaseClient.ValueListener<Long?>() {
            override fun onDataChange(data: Long?) {
                if (data == null) {
                    return
                }
                if (!tempParticipantFirstSend && participantDto.lastJoinedTime < data) {
                    LogUtils.log("Participant rewrite", SessionManager::class.java)
                    disconnectFromSession()
                    eventListeners.startSafeIteration { it.onConnectionStopped(CAUSE_OVERWRITE_PARTICIPANT) }
                    return
                }
                // sendParticipantDto zeroes joinedTime when it asks the server to stamp it, so the
                // first value received fills it in. Later values leave joinedTime unchanged.
                if (participantDto.joinedTime == 0L) {
                    participantDto.joinedTime = data
                }
                participantDto.lastJoinedTime = data
                tempParticipantFirstSend = false
            }

            override fun onCancelled(error: Exception) {
            }
        }

    /**
     * Receives session actions starting at the order that connectListeners passes in. Added and
     * changed children are handled the same way, and removals are ignored.
     */
    private val actionListener = object : FirebaseClient.ChildListener<Action>() {
        override fun onChildAdded(data: Action?) {
            applyAction(data)
        }

        override fun onChildChanged(data: Action?) {
            applyAction(data)
        }

        override fun onChildRemoved(data: Action?) {
        }

        private fun applyAction(data: Action?) {
            if (data == null) {
                return
            }
            // Every incoming action is tied to the local drawing before it is stored or compared.
            data.drawingId = drawingId
            // Image metadata is merged. An unknown id is stored through applyImageActionMeta,
            // while a known id only has its order updated, and only when that order differs.
            if (data is DrawingActionImageMeta) {
                val id = data.id
                val action = actionManager.getAction(id)
                if (action == null) {
                    actionManager.applyImageActionMeta(data)
                } else {
                    if (action.order != data.order) {
                        action.order = data.order
                        actionManager.updateAction(action)
                    }
                }
            } else if (data is ActivePageAction) {
                applyActivePageAction(data)
            } else {
                actionManager.insertAction(data)
            }
        }

        // Applies a page switch only if it is newer than the last stored one and actually changes
        // the page. The last active-page action is read before this one is inserted, so the
        // comparison is against the previous switch.
        private fun applyActivePageAction(action: ActivePageAction) {
            LogUtils.log("Trying to apply ActivePageAction. active page number = ${action.pageNumber}", SessionManager::class.java)
            val active = action.pageNumber
            if (active == null) {
                val ex =
                    IllegalArgumentException("The activePageAction pageNumber is null. id: ${action.id}, sessionId: $sessionId")
                LogUtils.logException(ex)
                return
            }
            // get last activePage
            val lastActivePageFromDrawing =
                ActionManager.getLastActivePageAction(action.drawingId)
            // action insert
            actionManager.insertAction(action)

            if (lastActivePageFromDrawing != null) {
                val lastActivePageNumberFromDrawing = lastActivePageFromDrawing.order
                val pageNumberFromEvent = action.order

                // Stale or no-op switches are stored but not applied. For example, if the last
                // stored action has order 10 and page 4, an incoming order 8 is ignored as out of
                // order, order 12 for page 4 is ignored as unchanged, and order 12 for page 5 is
                // applied.
                val orderNotAppropriate = lastActivePageNumberFromDrawing > pageNumberFromEvent
                val activeNotChanged = active == lastActivePageFromDrawing.pageNumber

                if (orderNotAppropriate || activeNotChanged) {
                    return
                }

            }

            // If the target page has not arrived yet, its number is parked in tempActivePageNumber
            // and pagesDataListener applies it when the page comes in. Otherwise the active page
            // switches now, and the consumer receives the page's order, not its number.
            if (pageManager.getPage(drawingId, active) == null) {
                tempActivePageNumber = active
                LogUtils.log("ActivePageAction reserved.", SessionManager::class.java)
            } else {
                tempActivePageNumber = -1
                pageManager.resetActivePage(drawingId, active)
                pagesConsumer?.onActivePageChanged(pageManager.getActivePageOrder(drawingId))
                LogUtils.log("ActivePageAction applied.", SessionManager::class.java)
            }
        }
    }

    /**
     * New messages are stored under the local drawing and the session code, then passed to the
     * notification consumer. Edits and removals are ignored.
     */
    private val messageListener = object : FirebaseClient.ChildListener<MessageDto>() {
        override fun onChildAdded(data: MessageDto) {
            // A message without createdTime is given the local clock, so it is stored with a time.
            if (data.createdTime == null) {
                data.createdTime = System.currentTimeMillis()
            }
            messageManager.insertMessage(drawingId, sessionCode, data)
            messageNotificationConsumer?.showNotification(data)
        }

        override fun onChildChanged(data: MessageDto) {
        }

        override fun onChildRemoved(data: MessageDto) {
        }
    }

    /**
     * The list holds page numbers in the sequence the clients write through changePagesOrder. It
     * is applied to the local pages and passed on unchanged.
     */
    private val pagesOrderListener = object : FirebaseClient.ValueListener<List<Int>>() {
        override fun onDataChange(data: List<Int>) {
            pageManager.reorderPages(drawingId, data)
            pagesConsumer?.onChangeOrders(data)
        }

        override fun onCancelled(error: Exception) {
        }
    }

    /**
     * A null value is ignored, so a missing permission node leaves isDrawingEnabled as it was.
     */
    private val enableDrawingEventListener = object : FirebaseClient.ValueListener<Boolean?>() {
        override fun onDataChange(data: Boolean?) {
            if (data != null) {
                participantDto.isDrawingEnabled = data
                eventListeners.startSafeIteration { it.onDrawPermissionChanged(data) }
            }
        }

        override fun onCancelled(error: Exception) {
        }
    }

    /**
     * A missing conference flag counts as no call in progress. Listeners are told on every update,
     * even when the value did not change.
     */
    private val conferenceListener = object : FirebaseClient.ValueListener<Boolean?>() {
        override fun onDataChange(data: Boolean?) {
            val started = data ?: false
            isSessionCallInProgress = started
            eventListeners.startSafeIteration { it.onConferanceStateChanged(started) }
        }

        override fun onCancelled(error: Exception) {
        }
    }

    /**
     * Only non-null values change the chat state. connectListeners registers this listener only
     * for non-owners.
     */
    private val chatStateListener = object : FirebaseClient.ValueListener<Boolean?>() {
        override fun onDataChange(data: Boolean?) {
            if (data != null) {
                isChatEnabled = data
                eventListeners.startSafeIteration { it.onChatStateChanged(data) }
            }
        }

        override fun onCancelled(error: Exception) {
        }
    }

    /**
     * Mirrors the server's pages into the local page store, matched by page number. Consumers are
     * told only when a page becomes visible, changes while visible, or becomes deleted.
     */
    private val pagesDataListener = object : FirebaseClient.ChildListener<PageDto>() {
        override fun onChildAdded(data: PageDto) {
            applyPageDto(data)
        }

        override fun onChildChanged(data: PageDto) {
            applyPageDto(data)
        }

        override fun onChildRemoved(data: PageDto) {
            val ex = IllegalArgumentException("onChildRemoved must not be called")
            LogUtils.logException(ex)
            applyPageDto(data)
        }

        // For a known page, the local id, active flag and order are carried over, so server data
        // does not reset them; the other fields come from the server. onPageRemoved fires only on
        // the first switch to deleted, so later updates to a deleted page report nothing. A new
        // page that arrives already deleted is stored but not shown.
        private fun applyPageDto(dto: PageDto) {
            val entity = PageManager.makePageEntityFromDto(drawingId, dto)
            val existingPage = pageManager.getPage(drawingId, dto.number)
            if (existingPage == null) {
                pageManager.insertPage(entity)
                LogUtils.log(String.format(Locale.ENGLISH, "Page added. number = %d", dto.number), SessionManager::class.java)
                if (entity.deleted != true) {
                    pagesConsumer?.onPageAdd(entity)
                }
            } else {
                entity.id = existingPage.id
                entity.active = existingPage.active
                entity.order = existingPage.order
                pageManager.updatePage(entity)
                LogUtils.log(
                    String.format(
                        Locale.ENGLISH,
                        "Page updated. number = %d, isActive = %b, deleted = %b",
                        dto.number, entity.active, entity.deleted
                    ),
                    SessionManager::class.java
                )
                if (entity.deleted == true) {
                    pageManager.markPageDeleted(context, drawingId, dto.number)
                    if (existingPage.deleted != true) {
                        pagesConsumer?.onPageRemoved(entity.order!!)
                    }
                } else {
                    pagesConsumer?.onPageUpdate(entity)
                }
            }
            // apply a deferred activePageAction once the page it points to has arrived
            if (dto.number == tempActivePageNumber) {
                // Cleared before the page is applied, so the deferred switch runs only once. For
                // example, if an ActivePageAction for page 7 arrives before the page, 7 is parked;
                // when page 7's data arrives it becomes active and the consumer gets page 7's
                // order.
                tempActivePageNumber = -1
                pageManager.resetActivePage(drawingId, dto.number)
                LogUtils.log("TempActivePageAction applied.", SessionManager::class.java)
                pagesConsumer?.onActivePageChanged(entity.order!!)
            }
        }
    }

    /**
     * Temporary actions are not stored locally. Each change goes straight to
     * temporaryActionConsumer, if one is set.
     */
    private val temporaryActionListener = object : FirebaseClient.ChildListener<Temporary>() {
        override fun onChildAdded(data: Temporary) {
            temporaryActionConsumer?.applyTemporaryAction(data)
        }

        override fun onChildChanged(data: Temporary) {
            temporaryActionConsumer?.applyTemporaryAction(data)
        }

        override fun onChildRemoved(data: Temporary) {
            temporaryActionConsumer?.removeTemporaryAction(data)
        }
    }

    private val participantsListener =
        object : FirebaseClient.ValueListener<List<ParticipantDto>>() {
            override fun onDataChange(data: List<ParticipantDto>) {
                // The whole participant list is handed over on each change, together with the
                // session owner's id.
                participantManager.updateSessionParticipants(drawingId, sessionOwnerId, data)
            }

            override fun onCancelled(error: Exception) {
            }
        }

    /**
     * Runs only once. After the first non-null end time it unregisters itself, marks the local
     * drawing finished with that time, and disconnects with CAUSE_SESSION_STOPPED. If no local
     * drawing matches sessionId, only the unregister happens.
     */
    private val endTimeListener = object : FirebaseClient.ValueListener<Long?>() {
        override fun onDataChange(data: Long?) {
            if (data == null) {
                return
            }
            LogUtils.log(
                String.format(
                    Locale.ENGLISH,
                    "End time received. serverId = %s, endTime = %d",
                    sessionId,
                    data
                ),
                SessionManager::class.java
            )
            firebaseClient.removeSessionEndTimeListener(sessionId, this)
            drawingManager.getDrawingByServerId(sessionId)?.let {
                it.isFinished = true
                it.endTime = data
                DrawingManager.updateDrawing(it)
                disconnectFromSession()
                eventListeners.startSafeIteration { listener -> listener.onConnectionStopped(CAUSE_SESSION_STOPPED) }
            }
        }

        override fun onCancelled(error: Exception) {
        }
    }

    /**
     * Also runs only once. The first non-null start time is written to the local drawing, and the
     * listener unregisters itself.
     */
    private val startTimeListener = object : FirebaseClient.ValueListener<Long?>() {
        override fun onDataChange(data: Long?) {
            if (data == null) {
                return
            }
            LogUtils.log(
                String.format(
                    Locale.ENGLISH,
                    "Start time received. startTime = %d",
                    data
                ),
                SessionManager::class.java
            )
            firebaseClient.removeSessionStartTimeListener(sessionId, this)
            drawingManager.getDrawingByServerId(sessionId)?.let {
                it.startTime = data
                DrawingManager.updateDrawing(it)
            }
        }

        override fun onCancelled(error: Exception) {
        }
    }

    /**
     * Must run before anything that uses sessionId or isOwner. The three ids are required and
     * throw NullPointerException if the server left them out. A missing chat flag disables chat.
     */
    private fun applySessionDto(dto: SessionDto) {
        sessionId = dto.id!!
        sessionCode = dto.code!!
        sessionOwnerId = dto.ownerId!!
        isChatEnabled = dto.chat ?: false
    }

    /**
     * Builds a fresh participant from the stored user preferences and this device's
     * FirebaseInstanceId, with drawing enabled and both join times at the local clock. It replaces
     * any previous participantDto, so callers copy server values over afterwards. The user id is
     * also saved as SENDER_ID.
     */
    private fun createParticipant() {
        val participantDto = ParticipantDto()
        participantDto.id = Preferences.USER_ID.get(context, null)
        participantDto.deviceId = FirebaseInstanceId.getInstance().id
        participantDto.isDrawingEnabled = true
        participantDto.joinedTime = System.currentTimeMillis()
        participantDto.lastJoinedTime = System.currentTimeMillis()
        participantDto.profileImageUrl = Preferences.USER_IMAGE_URL.get(context, null)
        participantDto.leftTime = null
        participantDto.name = Preferences.USER_NAME.get(context, "")
        participantDto.isOnline = true
        participantDto.profileImageUrl = Preferences.USER_IMAGE_URL.get(context, null)
        Preferences.SENDER_ID.set(context, participantDto.id)
        this.participantDto = participantDto
    }

    // sends the queued actions that target the just processed image and drops them from the queue
    private fun updateImageQueue(actionImage: DrawingActionImage) {
        val iterator = imageActionsToSend.iterator()
        while (iterator.hasNext()) {
            val image = iterator.next()
            // Matches queued actions whose targetId is the processed action's id. If the processed
            // action got no url, those dependents leave the queue without being sent.
            if (TextUtils.equals(actionImage.id, image.targetId)) {
                if (actionImage.imageUrl != null) {
                    // reuse the url of the uploaded target image
                    image.imageUrl = actionImage.imageUrl
                    actionManager.updateAction(image)
                    sendAction(image.convertToMeta())
                }
                iterator.remove()
            }
        }
    }

    /*
     * Pushes the new page and the current page order to the server
     */
    fun addPageAndReorder(page: PageEntity) {
        // The order sent is the page numbers in the sequence PageManager.getPages returns them for
        // this drawing. For example, pages numbered 3, 1, 2 in that sequence send [3, 1, 2]. The
        // page itself is written before the order.
        val pages = PageManager.getPages(drawingId)
        val pagesOrders = mutableListOf<Int>()
        for (entity in pages) {
            pagesOrders.add(entity.number)
        }
        val dto = PageDto.makePageDtoFromEntity(page)
        firebaseClient.addPage(sessionId, dto)
        firebaseClient.changePagesOrder(sessionId, pagesOrders)
    }

    fun updatePageType(page: PageEntity) {
        // Sends only the page number and its background type.
        firebaseClient.updatePageBackground(sessionId, page.number, page.backgroundType)
    }

    fun deletePageAndReorder(pageNumber: Int) {
        // The order list is built from the local pages before the server delete is requested.
        val pages = PageManager.getPages(drawingId)
        val pagesOrders = mutableListOf<Int>()
        for (page in pages) {
            pagesOrders.add(page.number)
        }
        firebaseClient.deletePage(sessionId, pageNumber)
        changePageOrders(pagesOrders)
    }

    fun changePageOrders(orders: List<Int>) {
        firebaseClient.changePagesOrder(sessionId, orders)
    }

    /**
     * Shares a board that already exists locally, found by its server id. Any current session is
     * disconnected before the request, even if sharing then fails. On success the local drawing is
     * rewritten from the returned session, a new participant is created and sent without server
     * timestamps, and listeners start only if that send succeeds. The send's result is returned.
     * Runs on the IO dispatcher.
     */
    suspend fun shareSession(sessionId: String): UiResponse {
        return withContext(Dispatchers.IO) {

            val drawing = drawingManager.getDrawingByServerId(sessionId)
            if (drawing == null) {
                LogUtils.logException(IllegalStateException("Drawing not found. sessionId = $sessionId"))
                return@withContext UiResponse(
                    false,
                    R.string.error_board_not_found
                )
            }

            if (isSessionConnected) {
                disconnectFromSession()
            }

            LogUtils.log("Trying to share session. drawingId = ${drawing.id}, serverId = $sessionId", SessionManager::class.java)
            when (val result = sessionClient.share(drawing.serverId)) {
                is Success -> {
                    LogUtils.log("Session shared. serverId = $sessionId", SessionManager::class.java)
                    // drawingId is set before the drawing update because the wrapped drawing takes
                    // its id from this field.
                    this@SessionManager.drawingId = drawing.id
                    val dto = result.data
                    applySessionDto(dto)
                    val updateDrawing = SessionDto.wrapToDrawing(context, dto)
                    updateDrawing.id = this@SessionManager.drawingId
                    DrawingManager.updateDrawing(updateDrawing)
                    createParticipant()

                    val resp = sendParticipantDto()
                    if (resp.success) {
                        connectListeners()
                    }
                    resp
                }
                is Failure -> {
                    LogUtils.log("Share session failed code: ${result.error.code} msg: ${result.error.getMsg()}", SessionManager::class.java)
                    UiResponse(
                        false,
                        result.error.msgStringRes ?: R.string.error_failed_to_share_board
                    )
                }
            }
        }
    }

    /**
     * Looks up the code to get the session id, then continues exactly as joinSession does. A
     * failed lookup returns the server's message resource or a generic not-found string.
     */
    suspend fun joinSessionByCode(sessionCode: String): UiResponse {
        return withContext(Dispatchers.IO) {
            LogUtils.log("Trying to find session. sessionCode = $sessionCode", SessionManager::class.java)
            when (val result = sessionClient.getByCode(sessionCode)) {
                is Success -> {
                    val sessionId = result.data.id!!
                    LogUtils.log("Session found. serverId = $sessionId", SessionManager::class.java)
                    joinSession(sessionId)
                }
                is Failure -> {
                    LogUtils.log("Find session failed. code: ${result.error.code} msg: ${result.error.getMsg()}", SessionManager::class.java)
                    UiResponse(
                        false,
                        result.error.msgStringRes ?: R.string.error_failed_to_find_session
                    )
                }
            }
        }
    }

    /**
     * Joins by server id. The local drawing is created or refreshed from the returned session
     * before the finished check, so a finished board is still saved locally while the call returns
     * failure. Connecting then goes through checkAndConnectToSession, whose result is returned.
     */
    suspend fun joinSession(sessionId: String): UiResponse {
        return withContext(Dispatchers.IO) {

            LogUtils.log("Trying to join session. sessionId = $sessionId", SessionManager::class.java)

            if (isSessionConnected) {
                disconnectFromSession()
            }

            when (val result = sessionClient.join(sessionId)) {

                is Success -> {
                    val dto = result.data
                    LogUtils.log("Join session succeeded. sessionId = ${dto.id}", SessionManager::class.java)

                    // update local session
                    val updateDrawing = SessionDto.wrapToDrawing(context, dto)
                    val localDrawing = drawingManager.getDrawingByServerId(sessionId)
                    if (localDrawing == null) {
                        LogUtils.log("Drawing not found. sessionId = $sessionId", SessionManager::class.java)
                        drawingId = drawingManager.insertDrawing(updateDrawing)
                    } else {
                        drawingId = localDrawing.id
                        updateDrawing.id = localDrawing.id
                        DrawingManager.updateDrawing(updateDrawing)
                    }

                    if (updateDrawing.isFinished) {
                        LogUtils.log("Session is finished. sessionId = $sessionId", SessionManager::class.java)
                        return@withContext UiResponse(
                            false,
                            R.string.error_board_is_finished
                        )
                    }

                    applySessionDto(dto)
                    checkAndConnectToSession()
                }
                is Failure -> {
                    LogUtils.log("Failed to join session. code: ${result.error.code} msg: ${result.error.getMsg()}", SessionManager::class.java)

                    // This one apiCode is reported with the session-full string instead of the
                    // server's own message resource.
                    if (result.error.apiCode == "130004") {
                        return@withContext UiResponse(
                            false,
                            R.string.error_join_session_is_full
                        )
                    } else {
                        return@withContext UiResponse(
                            false,
                            result.error.msgStringRes ?: R.string.error_failed_to_join_session
                        )
                    }
                }
            }
        }
    }

    /**
     * A non-owner only leaves: the call is left if one is running, the listeners are removed, and
     * success is returned without a server request. Only the owner ends the session on the server.
     */
    suspend fun stopSession(): UiResponse {
        if (!isSessionConnected) {
            val ex = IllegalStateException("No Session is attached")
            LogUtils.logException(ex)
            return UiResponse(false, R.string.error_no_session_connected)
        }

        if (isSessionCallInProgress) {
            leaveConference()
        }

        if (!isOwner()) {
            disconnectFromSession()
            return UiResponse(true)
        }

        return withContext(Dispatchers.IO) {

            // The end-time listener is removed before finishing, so the end time this request
            // produces is handled here rather than by endTimeListener. On failure the listener is
            // added back, so a finish from elsewhere is still noticed.
            firebaseClient.removeSessionEndTimeListener(sessionId, endTimeListener)
            LogUtils.log("Trying to finish session. sessionId $sessionId", SessionManager::class.java)

            when (val result = sessionClient.finish(sessionId)) {

                is Success -> {
                    LogUtils.log("Finish session succeeded. sessionId $sessionId", SessionManager::class.java)
                    val updateDrawing = SessionDto.wrapToDrawing(context, result.data)
                    updateDrawing.id = drawingId
                    DrawingManager.updateDrawing(updateDrawing)
                    disconnectFromSession()
                    UiResponse(true)
                }
                is Failure -> {
                    LogUtils.log("failed to finish session. sessionId: $sessionId msg: ${result.error.getMsg()}", SessionManager::class.java)
                    firebaseClient.addSessionEndTimeListener(sessionId, endTimeListener)
                    UiResponse(
                        false,
                        result.error.msgStringRes ?: R.string.error_failed_to_finish_session
                    )
                }
            }
        }
    }

    /**
     * Creates a link, caches it in publicLink, and also returns the url as data.
     */
    suspend fun createPublicLink(): UiResponse {
        return withContext(Dispatchers.IO) {
            when (val result = sessionClient.createPublicLink(sessionId)) {

                is Success -> {
                    publicLink = result.data.url
                    UiResponse(true, data = result.data.url)
                }

                is Failure -> {
                    UiResponse(
                        false,
                        result.error.msgStringRes ?: R.string.error_failed_to_create_public_link
                    )
                }
            }
        }
    }

    /**
     * Fetches the current link. The one apiCode handled here counts as success with no link:
     * publicLink becomes an empty string, so isPublicLinkFetched is true and isPublicLinkCreated
     * is false. Other failures return the server's message resource, which may be null.
     */
    suspend fun fetchPublicLink(): UiResponse {
        return withContext(Dispatchers.IO) {
            when (val result = sessionClient.getPublicLink(sessionId)) {

                is Success -> {
                    publicLink = result.data.url
                    UiResponse(true, data = result.data.url)
                }

                is Failure -> {
                    if (result.error.apiCode == "201001") {
                        publicLink = ""
                        UiResponse(true)
                    } else {
                        UiResponse(false, result.error.msgStringRes)
                    }
                }
            }
        }
    }

    suspend fun deletePublicLink(): UiResponse {
        return withContext(Dispatchers.IO) {
            when (val result = sessionClient.deletePublicLink(sessionId)) {

                is Success -> {
                    // The empty string records that the link is known to be absent, not that it is
                    // unknown.
                    publicLink = ""
                    UiResponse(true)
                }

                is Failure -> {
                    UiResponse(
                        false,
                        result.error.msgStringRes ?: R.string.error_failed_to_delete_public_link
                    )
                }
            }
        }
    }

    fun addEventListener(eventListener: EventListener) {
        eventListeners.add(eventListener)
    }

    fun removeEventListener(eventListener: EventListener) {
        // May be called from inside an EventListener callback; the list adjusts the running loop's
        // cursor.
        eventListeners.remove(eventListener)
    }

    /**
     * Does nothing unless connected. Otherwise it removes every session listener, leaves any call,
     * and forgets the public link. Local drawing data and the managers are left as they are.
     */
    fun disconnectFromSession() {
        if (isSessionConnected) {
            disconnectListeners()
            leaveConference()
            publicLink = null
        }
    }

    fun isPublicLinkFetched(): Boolean {
        return publicLink != null
    }

    fun isPublicLinkCreated(): Boolean {
        return !TextUtils.isEmpty(publicLink)
    }

    fun isOwner(): Boolean {
        // Compares the participant id with the session owner id, so both a participant and an
        // applied session are needed.
        return TextUtils.equals(participantDto.id, sessionOwnerId)
    }

    fun getParticipantId(): String {
        return participantDto.id
    }

    /**
     * Starts the call through the service and binds to it. conferenceService is set only when the
     * bind completes, through conferenceConnector.
     */
    fun startConference(isPrompted: Boolean) {
        TwilioConferenceService.startCall(context, sessionId, isPrompted)
        val intent = Intent(context, TwilioConferenceService::class.java)
        context.bindService(intent, conferenceConnector, Context.BIND_AUTO_CREATE)
    }

    /**
     * Starts the call only when the server flag says a call is already running, and passes
     * isPrompted as false.
     */
    fun joinConference() {
        if (isSessionCallInProgress) {
            startConference(false)
        }
    }

    fun leaveConference() {
        // With no bound service nothing happens, so finalize, stopSession and
        // disconnectFromSession can call this when no call exists.
        conferenceService?.let {
            it.leaveConference()
            unbindConferenceService()
        }
    }

    fun isMute(): Boolean {
        return conferenceService?.isMuted() ?: false
    }

    /**
     * Returns false when no service is bound, and true once the mute state has been passed to the
     * service.
     */
    fun setMute(isMute: Boolean): Boolean {
        conferenceService?.let {
            it.setMuted(isMute)
            return true
        }
        return false
    }

    fun isInCall(): Boolean {
        return conferenceService != null
    }

    fun isInCallRecording(): Boolean {
        return conferenceService?.isRecording() ?: false
    }

    /**
     * Does nothing while chat is disabled. The message is written as a map so createdTime can be
     * ServerValue.TIMESTAMP, which the database replaces with its own clock.
     */
    fun sendMessage(message: String) {
        if (!isChatEnabled) {
            return
        }
        val dto = MessageDto()
        dto.text = message
        dto.senderId = participantDto.id
        dto.sender = participantDto.name
        val map: MutableMap<String, Any?> = SerializationHelper.getInstance().convertObjectToMap(dto)
        map["createdTime"] = ServerValue.TIMESTAMP
        firebaseClient.addMessage(sessionId, map)
    }

    /**
     * The flag the server returns, not the requested one, becomes isChatEnabled. A missing flag
     * counts as false.
     */
    suspend fun setChatState(enabled: Boolean): UiResponse {
        return withContext(Dispatchers.IO) {
            when (val result = sessionClient.setChatState(sessionId, enabled)) {

                is Success -> {
                    isChatEnabled = result.data.chat ?: false
                    UiResponse(true, data = isChatEnabled)
                }

                is Failure -> {
                    UiResponse(
                        false,
                        result.error.msgStringRes ?: R.string.error_failed_to_change_chat_state
                    )
                }
            }
        }
    }

    /**
     * Does nothing while not connected. The left-time write always receives the opposite of
     * isOnline, in a separate call after the online flag.
     */
    fun setParticipantOnline(isOnline: Boolean) {
        if (!isSessionConnected) {
            return
        }
        participantDto.isOnline = isOnline
        firebaseClient.setParticipantOnline(sessionId, participantDto.id, isOnline)
        firebaseClient.setParticipantLeftTime(sessionId, participantDto.id, !isOnline)
    }

    fun enableDrawing(participantId: String, enabled: Boolean) {
        // Writes another participant's drawing permission, which that participant's
        // enableDrawingEventListener receives.
        firebaseClient.setDrawingPermission(sessionId, participantId, enabled)
    }

    fun addTemporaryAction(action: DrawingAction) {
        // Each temporary-action call requires a Temporary and throws IllegalArgumentException
        // otherwise. The action is written straight to the session, without local storage.
        require(action is Temporary)
        firebaseClient.addTemporaryAction(sessionId, action)
    }

    fun updateTemporaryAction(action: DrawingAction) {
        require(action is Temporary)
        firebaseClient.updateTemporaryAction(sessionId, action)
    }

    fun removeTemporaryAction(action: DrawingAction) {
        require(action is Temporary)
        firebaseClient.removeTemporaryAction(sessionId, action)
    }

    /**
     * Image actions are sent by id and reloaded from ActionManager, so the action must already be
     * stored locally. Other actions are written as passed in.
     */
    suspend fun addAction(action: Action) = withContext(Dispatchers.IO) {
        if (action is DrawingActionImage) {
            sendImageAction(action.id)
        } else {
            sendAction(action)
        }
    }

    /**
     * Reads the end time once before connecting. A failed read reports a join failure, and any end
     * time means the board is finished; in both cases no listeners are set up.
     */
    internal suspend fun checkAndConnectToSession(): UiResponse {
        LogUtils.log("Trying to get session end time. sessionId: $sessionId", SessionManager::class.java)

        val endTime = when (val result = firebaseClient.getSessionEndTime(sessionId)) {

            is Success -> {
                LogUtils.log("Get session end time succeeded. endTime = ${result.data}", SessionManager::class.java)
                result.data
            }

            is Failure -> {
                LogUtils.log("Failed to get session end time. serverId = $sessionId msg: ${result.error.message}", SessionManager::class.java)
                return UiResponse(false, R.string.error_failed_to_join_session)
            }
        }

        if (endTime != null) {
            return UiResponse(false, R.string.error_board_is_finished)
        }

        return connectToSession()
    }

    /**
     * Participant data is loaded and sent before the listeners are attached, because
     * connectListeners and the participant listeners read participantDto.
     */
    internal suspend fun connectToSession(): UiResponse {
        return withContext(Dispatchers.IO) {
            val downloadRes = downloadParticipantData()
            if (downloadRes.success) {
                connectListeners()
                UiResponse(true)
            } else {
                UiResponse(false, downloadRes.messageResId)
            }
        }
    }

    private fun sendAction(action: Action) {
        firebaseClient.addSessionAction(sessionId, action)
    }

    /*
     * Uploads the image file when needed before sending the image action
     */
    internal suspend fun sendImageAction(actionId: String) {
        // There are four paths. An action that already has a url is sent at once. One targeting
        // another image whose file is already queued waits. One targeting an uploaded image with
        // the same path reuses that url. Any other action uploads its own file first. The cast
        // needs a stored DrawingActionImage with this id.
        val action = actionManager.getAction(actionId) as DrawingActionImage
        if (action.imageUrl != null) {
            sendAction(action.convertToMeta())
            return
        }

        // the action targets another image
        if (action.targetId != null) {
            // the same file is already being uploaded, wait for it
            for (queueAction in imageActionsToSend) {
                if (TextUtils.equals(queueAction.imagePath, action.imagePath)) {
                    // A waiting action is sent later by updateImageQueue, but only when an action
                    // whose id equals its targetId finishes.
                    imageActionsToSend.add(action)
                    return
                }
            }

            // means is targeted to already uploaded image
            val actionTarget = actionManager.getAction(action.targetId) as DrawingActionImage?
            if (actionTarget != null
                && TextUtils.equals(actionTarget.imagePath, action.imagePath)
                && actionTarget.imageUrl != null
            ) {
                action.imageUrl = actionTarget.imageUrl
                actionManager.updateAction(action)
                sendAction(action.convertToMeta())
                return
            }
        }

        // Queued before the upload, so actions for the same file that arrive during the upload
        // find it and wait.
        imageActionsToSend.add(action)

        val uploadRes = uploadImageFile(action)
        if (uploadRes.success) {
            val url = uploadRes.data as String
            // The stored url keeps only the part before the first '?', dropping the query of the
            // upload url. For example, "path/a.png?sig=1" is stored as "path/a.png".
            val tokens = url.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            action.imageUrl = tokens[0]
            actionManager.updateAction(action)
            sendAction(action.convertToMeta())
        } else {
            // A Toast must be shown on the main thread, and this code runs on IO when called from
            // addAction.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    uploadRes.messageResId ?: R.string.error_failed_upload_actions,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Runs on success and failure alike, so the action always leaves the queue, and its
        // dependents are then either sent with the new url or dropped.
        imageActionsToSend.remove(action)
        updateImageQueue(action)
    }

    internal suspend fun sendParticipantDto(
        attachJoinedTime: Boolean = false,
        attachLastJoinedTime: Boolean = false,
        attachLeftTime: Boolean = false
    ): UiResponse {
        // At most one timestamp flag takes effect, checked in the order joinedTime,
        // lastJoinedTime, leftTime. The matching local fields are zeroed so the server value fills
        // them in later. With no flag, the local values are sent as they are.
        val map: MutableMap<String, Any?> = SerializationHelper.getInstance()
            .convertObjectToMap(participantDto)

        if (attachJoinedTime) {
            map["joinedTime"] = ServerValue.TIMESTAMP
            map["lastJoinedTime"] = ServerValue.TIMESTAMP
            participantDto.joinedTime = 0
            participantDto.lastJoinedTime = 0
        } else if (attachLastJoinedTime) {
            map["lastJoinedTime"] = ServerValue.TIMESTAMP
            participantDto.lastJoinedTime = 0
        } else if (attachLeftTime) {
            map["leftTime"] = ServerValue.TIMESTAMP
            participantDto.leftTime = 0
        }

        // Set before the write, whatever its outcome, so the next lastJoinedTime echo after it is
        // accepted.
        tempParticipantFirstSend = true
        return when (val result =
            firebaseClient.setSessionParticipant(sessionId, participantDto.id, map)) {
            is Success -> {
                UiResponse(true)
            }
            is Failure -> {
                LogUtils.log("Failed to send participant data. serverId = $sessionId msg: ${result.error.message}", SessionManager::class.java)
                UiResponse(false, R.string.error_failed_to_send_participant)
            }
        }
    }

    /**
     * Gets an upload url for the session and uploads the local file at imagePath to it. On success
     * it returns that same url as data, and sendImageAction strips its query before storing it.
     */
    internal suspend fun uploadImageFile(action: DrawingActionImage): UiResponse {
        LogUtils.log("Trying to get image credential", SessionManager::class.java)
        return when (val result = sessionClient.getImageCredentials(sessionId)) {

            is Success -> {
                val imageData = result.data
                LogUtils.log("Get image credential succeeded", SessionManager::class.java)

                LogUtils.log("Trying to upload image file", SessionManager::class.java)
                val storageClient = StorageClient()
                when (val uploadResult =
                    storageClient.uploadImageNow(imageData.url, File(action.imagePath))) {

                    is Success -> {
                        LogUtils.log("Upload image file succeeded", SessionManager::class.java)
                        UiResponse(true, data = imageData.url)
                    }

                    is Failure -> {
                        LogUtils.log("Failed to upload image file", SessionManager::class.java)
                        UiResponse(false, R.string.error_failed_upload_actions)
                    }
                }
            }

            is Failure -> {
                LogUtils.log("Failed to get image credential", SessionManager::class.java)
                UiResponse(false, R.string.error_failed_upload_actions)
            }
        }
    }

    /**
     * Loads this user's entry in the session. An existing entry keeps its joinedTime and, for
     * non-owners, its drawing permission, and only lastJoinedTime is stamped by the server. A
     * missing entry is sent with both join times stamped by the server. Owners keep drawing
     * enabled from createParticipant.
     */
    internal suspend fun downloadParticipantData(): UiResponse {
        val participantId = Preferences.USER_ID.get(context, null)
        LogUtils.log("Trying to download participant data. sessionId: $sessionId", SessionManager::class.java)
        return when (val result = firebaseClient.getSessionParticipant(sessionId, participantId)) {

            is Success -> {
                LogUtils.log("Download participant data succeeded", SessionManager::class.java)
                val participantDto = result.data
                // createParticipant replaces participantDto before isOwner runs, so the owner
                // check uses this user's id from preferences.
                createParticipant()
                val participantExists = participantDto != null

                // allow draw to dashboard
                if (!isOwner() && participantExists) {
                    this@SessionManager.participantDto.isDrawingEnabled =
                        (participantDto!!.isDrawingEnabled)
                }
                if (participantExists) {
                    this@SessionManager.participantDto.joinedTime = participantDto!!.joinedTime
                }
                sendParticipantDto(
                    attachJoinedTime = !participantExists,
                    attachLastJoinedTime = participantExists,
                    attachLeftTime = false
                )
            }

            is Failure -> {
                LogUtils.log("Failed to download participant data. sessionId: $sessionId msg: ${result.error.message}", SessionManager::class.java)
                UiResponse(false, R.string.error_failed_to_join_session)
            }
        }
    }

    /**
     * Page order, page data, drawing permission and chat state are watched only by non-owners.
     * Actions resume after what is already stored; for example, a local max action order of 41
     * starts the action listener at 42. isSessionConnected is set last, after every listener is
     * added.
     */
    internal fun connectListeners() {
        if (!isOwner()) {
            firebaseClient.addPagesOrderListener(sessionId, pagesOrderListener)
            firebaseClient.addPagesDataListener(sessionId, pagesDataListener)
            firebaseClient.addParticipantDrawingPermissionListener(
                sessionId, participantDto.id, enableDrawingEventListener
            )
            firebaseClient.addChatStateListener(sessionId, chatStateListener)
        }
        firebaseClient.addConferenceListener(sessionId, conferenceListener)

        firebaseClient.addTemporaryActionListener(sessionId, temporaryActionListener)
        firebaseClient.addParticipantsListener(sessionId, participantsListener)
        firebaseClient.addSessionEndTimeListener(sessionId, endTimeListener)
        firebaseClient.addSessionStartTimeListener(sessionId, startTimeListener)

        // The last stored message key gets a trailing underscore, so the start key differs from it
        // and sorts after it as a string. With no stored message, the listener gets null.
        var lastMessageKey = MessageManager.getDrawingLastMessageKey(drawingId)
        if (lastMessageKey != null) {
            lastMessageKey = "${lastMessageKey}_"
        }
        firebaseClient.addMessageListener(sessionId, lastMessageKey, messageListener)

        val maxOrder = actionManager.getMaxOrder(drawingId)
        firebaseClient.addActionListener(
            sessionId, maxOrder + 1, actionListener
        )

        firebaseClient.addParticipantDeviceIdListener(
            sessionId, participantDto.id, participantDeviceIdListener
        )
        firebaseClient.addParticipantJoinedTimeListener(
            sessionId, participantDto.id, participantLastJoinedTimeListener
        )

        isSessionConnected = true
    }

    /**
     * Removes the same set of listeners that connectListeners added, using the same isOwner check,
     * so the owner test must give the same answer as it did at connect time.
     */
    private fun disconnectListeners() {
        if (!isSessionConnected) {
            return
        }
        if (!isOwner()) {
            firebaseClient.removePagesOrderListener(sessionId, pagesOrderListener)
            firebaseClient.removePagesDataListener(sessionId, pagesDataListener)
            firebaseClient.removeParticipantDrawingPermissionListener(
                sessionId, participantDto.id, enableDrawingEventListener
            )
            firebaseClient.removeChatStateListener(sessionId, chatStateListener)
        }
        firebaseClient.removeConferenceListener(sessionId, conferenceListener)
        firebaseClient.removeTemporaryActionListener(sessionId, temporaryActionListener)
        firebaseClient.removeParticipantsListener(sessionId, participantsListener)
        firebaseClient.removeSessionEndTimeListener(sessionId, endTimeListener)
        firebaseClient.removeSessionStartTimeListener(sessionId, startTimeListener)
        firebaseClient.removeMessageListener(sessionId, messageListener)

        firebaseClient.removeActionListener(sessionId, actionListener)
        firebaseClient.removeParticipantDeviceIdListener(
            sessionId, participantDto.id, participantDeviceIdListener
        )
        firebaseClient.removeParticipantJoinedTimeListener(
            sessionId, participantDto.id, participantLastJoinedTimeListener
        )

        isSessionConnected = false
    }

    /**
     * Unbinds only while a service is held, then clears the field, so a second call from a
     * callback or from leaveConference does nothing.
     */
    private fun unbindConferenceService() {
        conferenceService?.let {
            LogUtils.log("Trying to Unbind ConferenceService", SessionManager::class.java)
            context.unbindService(conferenceConnector)
            conferenceService = null
        }
    }

    /**
     * Receives page events from pagesDataListener, pagesOrderListener and actionListener.
     * onPageRemoved and onActivePageChanged get a page order, while onChangeOrders gets the list
     * of page numbers.
     */
    interface PagesConsumer {
        fun onPageUpdate(page: PageEntity)
        fun onPageAdd(page: PageEntity)
        fun onPageRemoved(pageOrder: Int)
        fun onActivePageChanged(pageOrder: Int)
        fun onChangeOrders(pagesOrder: List<Int>)
    }

    /**
     * Receives the added, changed and removed temporary actions that temporaryActionListener gets
     * from the session.
     */
    interface TemporaryActionConsumer {
        fun applyTemporaryAction(temporary: Temporary)
        fun removeTemporaryAction(temporary: Temporary)
    }

    interface MessageNotificationConsumer {
        /**
         * Called for each message added after the message listener's start key.
         */
        fun showNotification(message: MessageDto)
    }

    /**
     * Every callback has an empty default, so subclasses override only what they need. The cause
     * given to onConnectionStopped is one of the CAUSE_ constants.
     */
    abstract class EventListener {
        open fun onCallStarted() {}
        open fun onCallStopped() {}
        open fun onConferanceStateChanged(started: Boolean) {}
        open fun onConnectionStopped(cause: Int) {}
        open fun onDrawPermissionChanged(isEnabled: Boolean) {}
        open fun onChatStateChanged(isEnabled: Boolean) {}
        open fun onMuteStateChanged(isMuted: Boolean) {}
    }


}
