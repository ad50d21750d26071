/*
 * Wraps one Firebase Realtime Database so the board can read and write a live session stored under
 * sessions_v3/<sessionId>. Write methods set or update nodes for messages, pages, participants and
 * actions, and the one-shot reads return a Result whose Failure is passed through unchanged. The
 * add…Listener methods collect value or child events inside the coroutine scope owned by the
 * listener object, and removeListener stops them by cancelling that scope's children. Temporary
 * actions and participant offline status use server-side onDisconnect hooks, so the matching
 * remove or cancel call has to clear them again. Actions are written by a transaction that claims
 * the first free order slot, retrying when an attempt fails.
 */
package com.zalrorex.liveboard.network.firebase

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.zalrorex.liveboard.domain.serializers.convertToMap
import com.zalrorex.liveboard.network.data.AssessmentFirebaseDto
import com.zalrorex.liveboard.network.data.ConferenceDto
import com.zalrorex.liveboard.network.data.MessageDto
import com.zalrorex.liveboard.network.data.PageDto
import com.zalrorex.liveboard.network.data.PagesDataDto
import com.zalrorex.liveboard.network.data.ParticipantDto
import com.zalrorex.liveboard.network.data.SessionInitialDataDto
import com.zalrorex.liveboard.network.data.SessionOptionsDto
import com.zalrorex.liveboard.network.data.actions.ActionDto
import com.zalrorex.liveboard.network.data.actions.Temporary
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.util.BasicLogUtils
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.encodeToJson
import com.zalrorex.liveboard.util.toAny
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.database.DataSnapshot
import dev.gitlive.firebase.database.ServerValue
import dev.gitlive.firebase.database.database
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * Every session path is built from the single root reference created from databaseUrl. The one
 * exception is the server time offset listener.
 */
class FirebaseClient(
    databaseUrl: String
) {
    companion object {
        /**
         * This is the root node above every session. Changing it moves all reads, writes,
         * listeners and transactions to a different subtree.
         */
        private const val URI_SESSIONS = "sessions_v3"

        private const val URI_PAGES = "pages"
        /**
         * These two names are not private, so code outside the class can build the same
         * pages/orders and pages/data paths.
         */
        const val URI_PAGE_ORDERS = "orders"
        const val URI_PAGE_DATA = "data"

        private const val URI_PAGE_TYPE = "backgroundType"
        private const val URI_PAGE_COLOR = "color"
        private const val URI_PAGE_DELETED = "deleted"

        private const val URI_OPTIONS = "options"
        private const val URI_END_TIME = "endTime"
        private const val URI_START_TIME = "startTime"

        private const val URI_CONFERENCE = "conference"
        private const val URI_ASSESSMENT = "assessment"

        private const val URI_PARTICIPANTS = "participants"
        private const val URI_PARTICIPANT_DRAWING_ENABLED = "drawingEnabled"
        private const val URI_PARTICIPANT_LAST_JOINED_TIME = "lastJoinedTime"
        private const val URI_PARTICIPANT_DEVICE_ID = "deviceId"

        private const val URI_MESSAGES = "messages"
        private const val URI_INITIALIZED = "initialized"

        /**
         * Actions are keyed by their order number as a string, as addActionListener and
         * startSendActionAttempts show. Reads by key therefore follow action order.
         */
        const val URI_ACTIONS = "actions"
        private const val URI_TEMPORARY_ACTIONS = "temporaryActions"
    }

    /**
     * This root reference is created once per client. getSessionReference derives every session
     * path from it.
     */
    private val databaseReference = Firebase.database(databaseUrl).reference()

    suspend fun addMessage(sessionId: String, messageDto: MessageDto) {
        val jsonMessage = messageDto.encodeToJson()
        // The message is converted to a map via JSON so that a server timestamp placeholder can be
        // added. If encoding or decoding yields null, the method returns without writing anything.
        // Values that toAny turns into null are replaced by Unit to keep the map non-null.
        val mapMessage = jsonMessage
            ?.decodeToObject<Map<String, JsonElement>>()
            ?.mapValues { it.value.toAny() ?: Unit }
            ?: return

        // The creation time is filled in by the server
        val finalMap = mapMessage.toMutableMap().also {
            it["createdTime"] = ServerValue.TIMESTAMP
        }

        // push() makes a new key that sorts in creation order. This is what lets
        // getSessionMessages and addMessageListener resume from a known key.
        getSessionReference(sessionId)
            .child(URI_MESSAGES)
            .push()
            .setValue(finalMap)
    }

    /**
     * The page is stored under pages/data/<number>. This replaces any page already stored at that
     * number, including its deleted flag.
     */
    suspend fun addPage(sessionId: String, page: PageDto) {
        getSessionReference(sessionId)
            .child(URI_PAGES)
            .child(URI_PAGE_DATA)
            .child("${page.number}")
            .setValue(page)
    }

    /**
     * action.id must not be null, or this throws before anything is written.
     */
    suspend fun addTemporaryAction(sessionId: String, action: ActionDto) {
        val reference = getSessionReference(sessionId)
            .child(URI_TEMPORARY_ACTIONS)
            .child(action.id!!)

        // The value is written first, and then the server is told to clear it when this client
        // disconnects. removeTemporaryAction undoes both steps.
        reference.setValue(action.convertToMap())
        // The temporary action is removed when this client disconnects
        reference.onDisconnect().setValue(null)
    }

    /**
     * Replaces the whole order list. Clients registered through addPagesOrderListener receive the
     * new list.
     */
    suspend fun changePagesOrder(sessionId: String, orders: List<Int>) {
        getSessionReference(sessionId)
            .child(URI_PAGES)
            .child(URI_PAGE_ORDERS)
            .setValue(orders)
    }

    /**
     * This is a soft delete: only the deleted flag is set and the page data stays. Child listeners
     * therefore see a change, not a removal.
     */
    suspend fun deletePage(sessionId: String, pageNumber: Int) {
        getSessionReference(sessionId)
            .child(URI_PAGES)
            .child(URI_PAGE_DATA)
            .child("$pageNumber")
            .child(URI_PAGE_DELETED)
            .setValue(true)
    }

    suspend fun setDrawingPermission(sessionId: String, participantId: String, enable: Boolean) {
        getSessionReference(sessionId)
            .child(URI_PARTICIPANTS)
            .child(participantId)
            .child(URI_PARTICIPANT_DRAWING_ENABLED)
            .setValue(enable)
    }

    /**
     * Overwrites the whole pages node, so both orders and data are replaced together.
     */
    suspend fun setSessionPages(sessionId: String, pagesData: PagesDataDto) {
        getSessionReference(sessionId)
            .child(URI_PAGES)
            .setValue(pagesData)
    }

    suspend fun setSessionParticipant(sessionId: String, participantDto: ParticipantDto) {
        val participantId = participantDto.id
        // With a null id the exception is only logged, not thrown. The method returns without
        // writing, and the caller gets no signal.
        if (participantId == null) {
            IllegalArgumentException("Participant id must not be null")
                .also { BasicLogUtils.logException(exception = it) }
            return
        }

        getSessionReference(sessionId)
            .child("$URI_PARTICIPANTS/$participantId")
            .setValue(participantDto)
    }

    /**
     * The type and the color are two separate writes. A listener can observe the new type with the
     * old color between them.
     */
    suspend fun updatePageBackground(
        sessionId: String,
        pageNumber: Int,
        backgroundType: String,
        backgroundColor: String
    ) {
        getSessionReference(sessionId)
            .child(URI_PAGES)
            .child(URI_PAGE_DATA)
            .child("$pageNumber")
            .child(URI_PAGE_TYPE)
            .setValue(backgroundType)

        getSessionReference(sessionId)
            .child(URI_PAGES)
            .child(URI_PAGE_DATA)
            .child("$pageNumber")
            .child(URI_PAGE_COLOR)
            .setValue(backgroundColor)
    }

    /**
     * Unlike addTemporaryAction, no onDisconnect hook is registered here. Cleanup on disconnect
     * relies on the hook set when the action was added.
     */
    suspend fun updateTemporaryAction(sessionId: String, action: ActionDto) {
        val reference = getSessionReference(sessionId)
            .child(URI_TEMPORARY_ACTIONS)
            .child(action.id!!)

        reference.setValue(action.convertToMap())
    }

    /**
     * A Failure is rebuilt only to match the narrower return type. On success the stored value is
     * read as a nullable Long.
     */
    suspend fun getSessionEndTime(sessionId: String): Result<Long?, DatabaseException> {
        val result = getSessionReference(sessionId)
            .child(URI_END_TIME)
            .readRawValue()

        return when (result) {
            is Failure -> Failure(result.error)
            is Success -> Success(result.data.value<Long?>())
        }
    }

    /**
     * The literal "initialized" is the same key that setBoardInitialData writes through
     * URI_INITIALIZED.
     */
    suspend fun getSessionInitialized(sessionId: String): Result<Boolean?, DatabaseException> {
        val result = getSessionReference(sessionId)
            .child("initialized")
            .readRawValue()

        return when (result) {
            is Failure -> Failure(result.error)
            is Success -> Success(result.data.value<Boolean?>())
        }
    }

    suspend fun getSessionStartTime(sessionId: String): Result<Long?, DatabaseException> {
        val result = getSessionReference(sessionId)
            .child(URI_START_TIME)
            .readRawValue()

        return when (result) {
            is Failure -> Failure(result.error)
            is Success -> Success(result.data.value<Long?>())
        }
    }

    /**
     * Returns every action whose key is at or after startAt. Children that toActionDto cannot
     * convert are dropped without any error.
     */
    suspend fun getSessionActions(
        sessionId: String,
        startAt: String
    ): Result<List<ActionDto>, DatabaseException> {
        val result = getSessionReference(sessionId)
            .child(URI_ACTIONS)
            .orderByKey()
            .startAt(startAt)
            .readRawValue()

        return when (result) {
            is Failure -> Failure(result.error)
            is Success -> Success(result.data.children.mapNotNull { it.toActionDto() })
        }
    }

    /**
     * limitToLast(1) on a key-ordered query returns at most the child with the highest key. An
     * empty node gives Success(null), while a child that fails conversion gives a Failure instead.
     */
    suspend fun getSessionLastUploadedAction(
        sessionId: String
    ): Result<ActionDto?, Exception> {
        return when (
            val result = getSessionReference(sessionId)
                .child(URI_ACTIONS)
                .orderByKey()
                .limitToLast(1)
                .readRawValue()
        ) {
            is Failure -> Failure(result.error)
            is Success -> {
                val snapshot = result
                    .data
                    .children
                    .lastOrNull()
                    ?: return Success(null)

                snapshot
                    .toActionDto()
                    ?.let { Success(it) }
                    ?: Failure(Exception("Converting failed"))
            }
        }
    }

    /**
     * Resumes from a push key, so only messages created at or after that key are returned.
     */
    suspend fun getSessionMessages(sessionId: String, startAt: String): Result<List<MessageDto>, DatabaseException> {
        val result = getSessionReference(sessionId)
            .child(URI_MESSAGES)
            .orderByKey()
            .startAt(startAt)
            .readRawValue()

        return when (result) {
            is Failure -> Failure(result.error)
            is Success -> Success(result.data.toMessagesDto())
        }
    }

    suspend fun getSessionPages(sessionId: String): Result<PagesDataDto, DatabaseException> {
        val result = getSessionReference(sessionId)
            .child(URI_PAGES)
            .readRawValue()

        return when (result) {
            is Failure -> Failure(result.error)
            is Success -> Success(result.data.toPagesDataDto())
        }
    }

    /**
     * The participant id is inserted into the path as-is, so a slash in it would point at a deeper
     * node.
     */
    suspend fun getSessionParticipant(
        sessionId: String,
        participantId: String
    ): Result<ParticipantDto?, DatabaseException> {
        val result = getSessionReference(sessionId)
            .child("$URI_PARTICIPANTS/$participantId")
            .readRawValue()

        return when (result) {
            is Failure -> Failure(result.error)
            is Success -> Success(result.data.toParticipantDto())
        }
    }

    suspend fun getSessionParticipants(
        sessionId: String
    ): Result<List<ParticipantDto>, DatabaseException> {
        val result = getSessionReference(sessionId)
            .child(URI_PARTICIPANTS)
            .readRawValue()

        return when (result) {
            is Failure -> Failure(result.error)
            is Success -> Success(result.data.toParticipantsDto())
        }
    }

    /**
     * This reads .info/serverTimeOffset from Firebase.database, not from the instance built from
     * databaseUrl. The collection runs in the listener's scope.
     */
    fun addTimeOffsetListener(valueListener: ValueListener<Long?>) {
        Firebase.database
            .reference(".info/serverTimeOffset")
            .collectValueEvents(
                coroutineScope = valueListener.scope,
                onDataChange = TimeOffsetValueListener(valueListener)
            )
    }

    fun addParticipantDeviceIdListener(
        sessionId: String,
        participantId: String,
        valueListener: ValueListener<String?>
    ) {
        // The path uses the literal "participants", the same value as URI_PARTICIPANTS.
        getSessionReference(sessionId)
            .child("participants/$participantId/$URI_PARTICIPANT_DEVICE_ID")
            .collectValueEvents(
                coroutineScope = valueListener.scope,
                onDataChange = ParticipantDeviceIdValueHandler(valueListener)
            )
    }

    fun addParticipantDrawingPermissionListener(
        sessionId: String,
        participantId: String,
        valueListener: ValueListener<Boolean?>
    ) {
        getSessionReference(sessionId)
            .child("participants/$participantId/$URI_PARTICIPANT_DRAWING_ENABLED")
            .collectValueEvents(
                coroutineScope = valueListener.scope,
                onDataChange = ParticipantDrawingPermissionValueHandler(valueListener)
            )
    }

    fun addParticipantJoinedTimeListener(
        sessionId: String,
        participantId: String,
        valueListener: ValueListener<Long?>
    ) {
        getSessionReference(sessionId)
            .child(URI_PARTICIPANTS)
            .child(participantId)
            .child(URI_PARTICIPANT_LAST_JOINED_TIME)
            .collectValueEvents(
                coroutineScope = valueListener.scope,
                onDataChange = ParticipantJoinedTimeValueHandler(valueListener)
            )
    }

    /**
     * Each value listener collects in its own scope until removeListener cancels that scope's
     * children. Registering the same listener twice leaves two collections running in that scope.
     */
    fun addSessionEndTimeListener(sessionId: String, valueListener: ValueListener<Long?>) {
        getSessionReference(sessionId)
            .child(URI_END_TIME)
            .collectValueEvents(
                coroutineScope = valueListener.scope,
                onDataChange = SessionEndTimeValueHandler(valueListener)
            )
    }

    fun addSessionOptionsListener(sessionId: String, valueListener: ValueListener<SessionOptionsDto>) {
        getSessionReference(sessionId)
            .child(URI_OPTIONS)
            .collectValueEvents(
                coroutineScope = valueListener.scope,
                onDataChange = SessionOptionsValueListener(valueListener)
            )
    }

    fun addSessionStartTimeListener(sessionId: String, valueListener: ValueListener<Long?>) {
        getSessionReference(sessionId)
            .child(URI_START_TIME)
            .collectValueEvents(
                coroutineScope = valueListener.scope,
                onDataChange = SessionStartTimeValueListener(valueListener)
            )
    }

    /**
     * Writes actions, pages and the initialized flag in one updateChildren call. Other session
     * children, such as messages and participants, are left untouched.
     */
    suspend fun setBoardInitialData(sessionId: String, initialData: SessionInitialDataDto) {
        getSessionReference(sessionId)
            .updateChildren(
                mapOf(
                    URI_ACTIONS to initialData.actions,
                    URI_PAGES to initialData.pages,
                    URI_INITIALIZED to initialData.initialized,
                )
            )
    }

    /**
     * Each snapshot is mapped to a nullable DTO. Nothing is subscribed until the returned Flow is
     * collected.
     */
    fun getAssessmentFirebaseDtoFlow(sessionId: String): Flow<AssessmentFirebaseDto?> {
        return getSessionReference(sessionId)
            .child(URI_ASSESSMENT)
            .valueEvents
            .map { it.value<AssessmentFirebaseDto?>() }
    }

    fun getConferenceDtoFlow(sessionId: String): Flow<ConferenceDto?> {
        return getSessionReference(sessionId)
            .child(URI_CONFERENCE)
            .valueEvents
            .map { it.value<ConferenceDto?>() }
    }

    /**
     * Clears the value and cancels the onDisconnect hook at this path. Without the cancel, the
     * hook would stay registered on the server for this connection.
     */
    suspend fun removeTemporaryAction(sessionId: String, action: ActionDto) {
        getSessionReference(sessionId)
            .child(URI_TEMPORARY_ACTIONS)
            .child(action.id!!)
            .let {
                it.setValue(null)
                it.onDisconnect().cancel()
            }
    }

    suspend fun setParticipantOfflineStatus(
        sessionId: String,
        participantId: String,
        status: Int
    ) {
        // Nothing changes now; the server applies this update only when the connection drops.
        // statusChangeDate then holds the server time of the disconnect.
        getSessionReference(sessionId)
            .child("participants/$participantId")
            .onDisconnect()
            .updateChildren(
                mapOf(
                    "status" to status,
                    "statusChangeDate" to ServerValue.TIMESTAMP
                )
            )
    }

    /**
     * Cancels every onDisconnect operation queued at this participant path.
     */
    suspend fun cancelParticipantOfflineStatus(sessionId: String, participantId: String) {
        getSessionReference(sessionId)
            .child("participants/$participantId")
            .onDisconnect()
            .cancel()
    }

    fun addActionListener(
        sessionId: String,
        startingFromThisOrder: Int,
        childListener: ChildListener<ActionDto>
    ) {
        // The collection is launched in the listener's scope, so cancelling that scope ends it.
        // Actions are listened to from the given order number, passed as a string key.
        childListener.scope.launch {
            getSessionReference(sessionId)
                .child(URI_ACTIONS)
                .orderByKey()
                .startAt("$startingFromThisOrder")
                .collectChildEvents(
                    onChildAdded = ActionAddedHandler(childListener),
                    onChildChanged = ActionChangedHandler(childListener),
                    onChildRemoved = ActionRemovedHandler(childListener)
                )
        }
    }

    fun addMessageListener(
        sessionId: String,
        startingFromThisKey: String?,
        childListener: ChildListener<MessageDto>
    ) {
        // With a null key the query starts from the first message. Only added messages are
        // reported; changes and removals are not.
        childListener.scope.launch {
            val query = getSessionReference(sessionId)
                .child(URI_MESSAGES)
                .orderByKey()

            (startingFromThisKey?.let { query.startAt(it) } ?: query)
                .collectChildEvents(onChildAdded = MessageAddedHandler(childListener))
        }
    }

    fun addPagesOrderListener(sessionId: String, valueListener: ValueListener<List<Int>>) {
        getSessionReference(sessionId)
            .child("$URI_PAGES/$URI_PAGE_ORDERS")
            .collectValueEvents(
                coroutineScope = valueListener.scope,
                onDataChange = PagesOrderHandler(valueListener)
            )
    }

    /**
     * Reports the removal of children under the assessment node, as delivered by onChildRemoved.
     */
    fun onAssessmentRemoved(sessionId: String, childListener: ChildListener<AssessmentFirebaseDto>) {
        childListener.scope.launch {
            getSessionReference(sessionId)
                .child(URI_ASSESSMENT)
                .onChildRemoved(AssessmentRemovedListener(childListener))
        }
    }

    fun addPagesDataListener(sessionId: String, childListener: ChildListener<PageDto>) {
        childListener.scope.launch {
            getSessionReference(sessionId)
                .child("$URI_PAGES/$URI_PAGE_DATA")
                .collectChildEvents(
                    onChildAdded = PageAddedHandler(childListener),
                    onChildChanged = PageChangedHandler(childListener),
                    onChildRemoved = PageRemovedHandler(childListener)
                )
        }
    }

    fun addTemporaryActionListener(sessionId: String, childListener: ChildListener<Temporary>) {
        childListener.scope.launch {
            getSessionReference(sessionId)
                .child(URI_TEMPORARY_ACTIONS)
                .collectChildEvents(
                    onChildAdded = TemporaryActionAddedListener(childListener),
                    onChildChanged = TemporaryActionChangedListener(childListener),
                    onChildRemoved = TemporaryActionRemovedListener(childListener)
                )
        }
    }

    fun addParticipantsListener(sessionId: String, valueListener: ValueListener<List<ParticipantDto>>) {
        getSessionReference(sessionId)
            .child(URI_PARTICIPANTS)
            .collectValueEvents(
                coroutineScope = valueListener.scope,
                onDataChange = ParticipantsHandler(valueListener)
            )
    }

    /**
     * sessionId is put into the path unchanged. Every method except the time offset listener goes
     * through here.
     */
    fun getSessionReference(sessionId: String) = databaseReference.child("$URI_SESSIONS/$sessionId")

    /**
     * cancelChildren stops the running collections but leaves the scope's job active. The same
     * listener object can therefore be registered again.
     */
    fun removeListener(listener: ValueListener<*>) {
        listener.cancel()
    }

    fun removeListener(listener: ChildListener<*>) {
        listener.cancel()
    }

    interface ActionTransactionCallback {
        fun onCommitted(action: ActionDto)

        fun onError(actionId: String, exception: DatabaseException)
    }

    /**
     * Each instance owns a MainScope, so its collections run on the main dispatcher, and
     * cancelling one listener does not affect another.
     */
    abstract class ValueListener<T>() {
        val scope = MainScope()

        fun cancel() {
            scope.coroutineContext.cancelChildren()
        }

        abstract fun onDataChange(data: T)
    }

    /**
     * The scope can be injected. A shared scope means that cancel() stops every collection
     * launched in it, not just this listener's.
     */
    abstract class ChildListener<T>(val scope: CoroutineScope = MainScope()) {
        fun cancel() {
            scope.coroutineContext.cancelChildren()
        }

        abstract fun onChildAdded(data: T)

        abstract fun onChildChanged(data: T)

        abstract fun onChildRemoved(data: T)
    }
}

// region Send action

internal fun FirebaseClient.sendAction(
    sessionId: String,
    action: ActionDto,
    callback: FirebaseClient.ActionTransactionCallback
) {
    // If the action cannot be converted to a map, the method returns without calling the callback.
    // The Android SDK's ServerValue is used because the map is written through an Android
    // transaction. order and id must be non-null.
    val actionMap = action.convertToMap()?.toMutableMap() ?: return
    actionMap["createdTime"] = com.google.firebase.database.ServerValue.TIMESTAMP
    startSendActionAttempts(
        sessionId = sessionId,
        actionOrder = action.order!!,
        actionId = action.id!!,
        actionMap = actionMap,
        errorAttempts = SEND_TO_FIREBASE_TRIES,
        callback = callback
    )
}

/**
 * Writes the action at [actionOrder] only if that slot is still empty. An aborted write moves on to
 * the next order, a failed one is retried at the same order while [errorAttempts] remain.
 */
internal fun FirebaseClient.startSendActionAttempts(
    sessionId: String,
    actionOrder: Int,
    actionId: String,
    actionMap: Map<String, Any?>,
    errorAttempts: Int,
    callback: FirebaseClient.ActionTransactionCallback
) {
    // Drops to the underlying Android reference to use its Transaction.Handler API. The slot path
    // is actions/<order>.
    getSessionReference(sessionId = sessionId).child("actions")
        .child(actionOrder.toString())
        .android
        .runTransaction(object : Transaction.Handler {
            override fun doTransaction(mutableData: MutableData): Transaction.Result {
                // doTransaction can run more than once, first against the locally cached value and
                // then against the server value. Only an empty slot is claimed; an occupied one
                // aborts.
                return if (mutableData.value == null) {
                    mutableData.value = actionMap
                    Transaction.success(mutableData)
                } else {
                    Transaction.abort()
                }
            }

            override fun onComplete(
                error: DatabaseError?,
                committed: Boolean,
                dataSnapshot: com.google.firebase.database.DataSnapshot?
            ) {
                // Example: order 7 is taken, so the attempt aborts with no error and order 8 is
                // tried with the same error budget. Starting from 5, failures retry the same order
                // with 4, 3, 2, 1 and 0 attempts left; the sixth failure reports onError.
                if (!committed) {
                    if (error != null) {
                        if (errorAttempts > 0) {
                            startSendActionAttempts(
                                sessionId = sessionId,
                                actionOrder = actionOrder,
                                actionId = actionId,
                                actionMap = actionMap,
                                errorAttempts = errorAttempts - 1,
                                callback = callback
                            )
                        } else {
                            callback.onError(
                                actionId = actionId,
                                exception = error.toException()
                            )
                        }
                    } else {
                        // An abort means another client owns this slot. The search moves up one
                        // order and has no upper bound.
                        startSendActionAttempts(
                            sessionId = sessionId,
                            actionOrder = actionOrder + 1,
                            actionId = actionId,
                            actionMap = actionMap,
                            errorAttempts = errorAttempts,
                            callback = callback
                        )
                    }
                } else {
                    // The committed snapshot is converted back to an ActionDto. A null snapshot or
                    // a failed conversion throws here instead of reaching the callback.
                    callback.onCommitted(dataSnapshot!!.toActionDto()!!)
                }
            }
        })
}

// endregion

private const val SEND_TO_FIREBASE_TRIES: Int = 5
