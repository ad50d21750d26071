/*
 * Reads and writes one database's session data through the Firebase Realtime Database SDK, mostly
 * under sessions_v3/<sessionId>, plus a presence history tree and a question tree at the top
 * level. One-shot reads and awaited writes suspend through readRawReference, readReference and
 * awaitTask, which turn Firebase callbacks into Success or Failure results; companion helpers then
 * turn raw snapshots into DTOs and actions. Many writes are fire-and-forget and report nothing
 * back. Each add*Listener registers a Firebase listener built around a ValueListener or
 * ChildListener and stores it in that wrapper, so the matching remove*Listener must get the same
 * wrapper and the same ids to detach it.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.android.gms.tasks.Task
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.actions.DrawingActionPointDot
import com.zalrorex.liveboard.actions.Temporary
import com.zalrorex.liveboard.actions.UnsupportedDrawingAction
import com.zalrorex.liveboard.domain.data.AnswerDto
import com.zalrorex.liveboard.domain.data.FirebaseQuestionDto
import com.zalrorex.liveboard.domain.data.MessageDto
import com.zalrorex.liveboard.domain.data.PageDto
import com.zalrorex.liveboard.domain.data.PagesDataDto
import com.zalrorex.liveboard.domain.data.ParticipantDto
import com.zalrorex.liveboard.domain.data.ParticipantStatus
import com.zalrorex.liveboard.network.data.BoardInitialDataDto
import com.zalrorex.liveboard.network.data.SessionOptionsDto
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.SerializationHelper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Scanner

class FirebaseClient(databaseUrl : String) {

    companion object {
        /**
         * Path segments; most are joined below sessions_v3/<sessionId> by getSessionReference,
         * while URI_PARTICIPANTS_STATUS_ARRAY and URI_QUESTIONS are read from the database root.
         */
        private const val URI_SESSIONS = "sessions_v3"
        private const val URI_ACTIONS = "actions"
        private const val URI_TEMPORARY_ACTIONS = "temporaryActions"
        private const val URI_PARTICIPANTS = "participants"
        private const val URI_PARTICIPANT_DEVICE_ID = "deviceId"
        private const val URI_PARTICIPANT_LAST_JOINED_TIME = "lastJoinedTime"
        private const val URI_MESSAGES = "messages"
        private const val URI_INITIALIZED = "initialized"
        private const val URI_CONFERENCE_IN_PROGRESS = "conferenceInProgress"
        private const val URI_PAGES = "pages"
        private const val URI_PAGE_DATA = "data"
        private const val URI_PAGE_ORDERS = "orders"
        private const val URI_PAGE_TYPE = "backgroundType"
        private const val URI_PAGE_DELETED = "deleted"
        private const val URI_END_TIME = "endTime"
        private const val URI_START_TIME = "startTime"
        private const val URI_OPTIONS = "options"

        private const val URI_PARTICIPANT_DRAWING_ENABLED = "drawingEnabled"

        private const val URI_PARTICIPANTS_STATUS_ARRAY = "sessionUserPresence"

        private const val URI_QUESTIONS = "sessionQuestion"
        private const val URI_QUESTIONS_LIST = "questions"
        private const val URI_QUESTIONS_ANSWERS_LIST = "answers"

        /**
         * Returns null when SerializationHelper cannot serialize the action; sendAction then sends
         * nothing and addTemporaryAction writes null.
         */
        private fun makeMapFromAction(action: Action): HashMap<String, Any?>?{
            return SerializationHelper.getInstance().convertActionToMap(action)
        }

        /**
         * Turns one child of the actions node into an Action, taking its order from the child key.
         * For a supported action that is not a DrawingActionPointDot, the key must parse as an
         * Int, so "12" gives order 12 and a non-numeric key throws NumberFormatException. A
         * DrawingActionPointDot keeps whatever order the conversion gave it. Returns null when the
         * map cannot be converted, and callers such as getSessionActions skip those children.
         */
        @JvmStatic
        fun makeActionFromSnapshot(snapshot: DataSnapshot): Action? {
            val actionMap = snapshot.getValue(ActionTypeIndicator())
            val action = SerializationHelper.getInstance().convertMapToAction(actionMap)
            if (action != null) {
                if (action !is UnsupportedDrawingAction) {
                    if (action !is DrawingActionPointDot) {
                        action.order = snapshot.key!!.toInt()
                    }
                }
                else {
                    // Unsupported actions may carry a non-numeric key; only numeric keys set the order
                    val orderString = snapshot.key!!.trim()
                    // Scanner.hasNextInt checks the trimmed key before toInt, so a key like "abc"
                    // leaves order untouched instead of throwing.
                    if (Scanner(orderString).hasNextInt()) {
                        action.order = orderString.toInt()
                    }
                }
            }
            return action
        }

        /**
         * Each child must deserialize to a non-null MessageDto or the !! throws. The push key
         * becomes the id.
         */
        @JvmStatic
        fun wrapMessagesToDto(snapshot: DataSnapshot): List<MessageDto> {
            val messagesDto = ArrayList<MessageDto>()
            for (messageSnapshot in snapshot.children) {
                val messageDto = messageSnapshot.getValue(MessageDto::class.java)!!
                messageDto.id = messageSnapshot.key
                // A missing createdTime is filled with this device's current clock, so such
                // messages carry the local read time rather than a server time.
                if (messageDto.createdTime == null) {
                    messageDto.createdTime = System.currentTimeMillis()
                }
                messagesDto.add(messageDto)
            }
            return messagesDto
        }

        /**
         * The SDK returns the data node as a Map when its keys are sparse and as a List when they
         * look like array indices, so both shapes are normalized into a map keyed by page number
         * as a string.
         */
        @JvmStatic
        fun wrapPagesSnapshotToDto(snapshot: DataSnapshot): PagesDataDto {
            val pagesDataDto = PagesDataDto()
            val dataSnapshot = snapshot.child(URI_PAGE_DATA)
            val data: MutableMap<String, PageDto?>? = if (dataSnapshot.value is HashMap<*, *>) {
                dataSnapshot.getValue(PageMapType())
            } else {
                // List branch: a list [null, pageA, pageB] becomes {"1": pageA, "2": pageB}; null
                // holes are dropped, so a missing page 0 has no entry.
                val firebaseData = dataSnapshot.getValue(PageListType())
                val entities = HashMap<String, PageDto?>()
                if (firebaseData != null) {
                    for (i in firebaseData.indices) {
                        firebaseData[i]?.let { entities[i.toString()] = it }
                    }
                }
                entities
            }
            pagesDataDto.data = data
            val ordersSnapshot = snapshot.child(URI_PAGE_ORDERS)
            // Orders are read as they are stored and are not checked against the keys in data.
            pagesDataDto.orders = ordersSnapshot.getValue(OrderType())
            return pagesDataDto
        }

        /**
         * Returns null when the snapshot has no value; the id comes from the snapshot key, since
         * it is not read from the stored fields.
         */
        private fun wrapParticipantSnapshotToDto(participantSnapshot: DataSnapshot): ParticipantDto? {
            val participantDto = participantSnapshot.getValue(ParticipantDto::class.java)
            if (participantDto != null) {
                val id = participantSnapshot.key ?: return null
                participantDto.id = id
            }
            return participantDto
        }

        private fun wrapParticipantsSnapshotToDto(participantsSnapshot: DataSnapshot): java.util.ArrayList<ParticipantDto> {
            val participants = java.util.ArrayList<ParticipantDto>()
            for (participantSnapshot in participantsSnapshot.children) {
                // The !! assumes each child under participants has a value, which holds for
                // children the SDK lists.
                val participantDto = wrapParticipantSnapshotToDto(participantSnapshot = participantSnapshot)!!
                participants.add(participantDto)
            }
            return participants
        }

        /**
         * The snapshot key is the question id and each child key is the answering user id,
         * matching the answers/<questionId>/<userId> path written by sendQuestionAnswer. An
         * exception is logged, and the answers gathered before it are still returned.
         */
        private fun wrapAnswerSnapshotToDto(questionAnswersSnapshot: DataSnapshot) : List<AnswerDto> {
            val answersList = java.util.ArrayList<AnswerDto>()
            try {
                val questionId = questionAnswersSnapshot.key
                if (questionId != null) {
                    for (answerSnapshot in questionAnswersSnapshot.children) {
                        val answerDto = answerSnapshot.getValue(AnswerDto::class.java)
                        if (answerDto != null) {
                            answerDto.questionId = questionId
                            answerDto.userId = answerSnapshot.key
                            answersList.add(answerDto)
                        }
                    }
                }
            }
            catch (ex: Exception) {
                LogUtils.logException(ex)
            }
            return answersList
        }
    }

    interface Callback<in T> {
        fun onSuccess(data: T)
        fun onFailure(exception: Exception)
    }

    /**
     * Holds the Firebase listener registered for this wrapper so the matching remove call can find
     * it. One wrapper should serve one registration at a time, because a second add overwrites the
     * field and leaves the first registration without a handle.
     */
    abstract class ValueListener<T>(){
        var valueEventListener: ValueEventListener? = null
        abstract fun onDataChange(data: T)
        abstract fun onCancelled(exception: Exception)
    }

    /**
     * Child-event counterpart of ValueListener; the registered ChildEventListener is kept in
     * childEventListener for the matching remove call.
     */
    @Suppress("unused")
    abstract class ChildListener<T>(){
        var childEventListener: ChildEventListener? = null
        abstract fun onChildAdded(data: T)
        abstract fun onChildChanged(data: T)
        abstract fun onChildRemoved(data: T)
    }

    /**
     * No-op ChildEventListener, so a subclass overrides only the callbacks it needs.
     */
    @Suppress("unused")
    open class SimpleChildEventListener: ChildEventListener {
        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
        override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
        override fun onCancelled(error: DatabaseError) {}
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {}
    }

    /**
     * Root of the database named by databaseUrl; every path below starts here, except the server
     * time offset, which is read from the default instance.
     */
    private val databaseReference : DatabaseReference

    init {
        val defaultInstance = FirebaseDatabase.getInstance(databaseUrl)
        databaseReference = defaultInstance.reference
    }

    /**
     * Listens on the SDK's special .info/serverTimeOffset location, which reports the estimated
     * difference in milliseconds between local and server clocks. This path uses
     * Firebase.database, the default instance, and not the one built from databaseUrl.
     */
    fun addTimeOffsetListener(valueListener: ValueListener<Long>) {
        val timeOffsetValueEventListener = TimeOffsetValueEventListener(valueListener)
        valueListener.valueEventListener = timeOffsetValueEventListener
        Firebase.database.getReference(".info/serverTimeOffset").addValueEventListener(timeOffsetValueEventListener)
    }

    /**
     * Safe to call when nothing is registered: the field is null and only the reset happens.
     */
    fun removeTimeOffsetListener(valueListener: ValueListener<Long>) {
        val timeOffsetValueEventListener = valueListener.valueEventListener
        if (timeOffsetValueEventListener != null) {
            Firebase.database.getReference(".info/serverTimeOffset").removeEventListener(timeOffsetValueEventListener)
        }
        valueListener.valueEventListener = null
    }

    /**
     * setValue replaces the whole pages node, both data and orders, with pagesData.
     */
    suspend fun setSessionPages(sessionId: String, pagesData: PagesDataDto): Result<Boolean, Exception> {
        val sessionReference = getSessionReference(sessionId)
        return await(sessionReference.child(URI_PAGES).setValue(pagesData))
    }

    /**
     * A missing pages node still yields Success, holding whatever wrapPagesSnapshotToDto builds
     * from an empty snapshot.
     */
    suspend fun getSessionPages(sessionId: String): Result<PagesDataDto, DatabaseException> {
        val sessionReference = getSessionReference(sessionId)
        return when(val pages = readRawReference(sessionReference.child(URI_PAGES))){
            is Success -> Success(wrapPagesSnapshotToDto(pages.data))
            is Failure -> Failure(pages.error)
        }
    }

    /**
     * Bridges one single-value read to a coroutine. A read cancelled by the database resumes with
     * Failure; a delivered snapshot resumes with the value converted to type, which is null when
     * the location is empty.
     */
    private inner class ReadReferenceListener<T>(private val coroutine: CancellableContinuation<Result<T?, DatabaseException>>, private val type: Class<T>, private val reference: DatabaseReference): ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
            coroutine.resume(Failure(databaseError.toException()), onCancellation = null)
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            coroutine.resume(Success(dataSnapshot.getValue(type)), onCancellation = { reference.removeEventListener(this) })
        }
    }

    /**
     * Suspends until the first value arrives. addListenerForSingleValueEvent fires at most once,
     * and invokeOnCancellation detaches the listener if the caller's coroutine is cancelled before
     * then.
     */
    internal suspend fun <T> readReference(reference: DatabaseReference, type: Class<T>): Result<T?, DatabaseException> {
        return suspendCancellableCoroutine {
            val readListener = ReadReferenceListener(it, type, reference)
            it.invokeOnCancellation {
                reference.removeEventListener(readListener)
            }
            reference.addListenerForSingleValueEvent(readListener)
        }
    }

    /**
     * Same bridge as ReadReferenceListener, but it hands back the untouched DataSnapshot so
     * callers can read keys and children themselves.
     */
    private inner class ReadRawReferenceListener(private val coroutine: CancellableContinuation<Result<DataSnapshot, DatabaseException>>): ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
            coroutine.resume(Failure(databaseError.toException()), onCancellation = null)
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            coroutine.resume(Success(dataSnapshot), onCancellation = null)
        }
    }

    /**
     * Takes a Query so ordered and limited reads such as orderByKey().startAt(...) can use it. An
     * empty location still gives Success with a snapshot that has no children.
     */
    internal suspend fun readRawReference(query: Query): Result<DataSnapshot, DatabaseException> {
        return suspendCancellableCoroutine {
            val readListener = ReadRawReferenceListener(it)
            it.invokeOnCancellation {
                query.removeEventListener(readListener)
            }
            query.addListenerForSingleValueEvent(readListener)
        }
    }

    /**
     * A successful task resumes with Success(true). A failed one resumes with Failure carrying the
     * task's exception, or a bare Exception when the task has none. A cancelled task cancels the
     * coroutine, so the caller sees a CancellationException instead of a Result.
     */
    internal suspend fun awaitTask(task: Task<Void>): Result<Boolean, Exception> {
        return suspendCancellableCoroutine { continuation ->
            task.addOnCompleteListener {
                if (task.isSuccessful) {
                    continuation.resume(Success(true), onCancellation = null)
                } else {
                    continuation.resume(Failure(task.exception ?: Exception()), onCancellation = null)
                }
            }
            task.addOnCanceledListener {
                continuation.cancel()
            }
        }
    }

    /**
     * Thin alias for awaitTask used by the write methods.
     */
    internal suspend fun await(task: Task<Void>): Result<Boolean, Exception> {
        return awaitTask(task)
    }

    /**
     * orderByKey sorts keys that parse as 32-bit integers numerically before string keys, so
     * startAt("10") returns actions 10, 11, ... and not "100" ahead of "11". Children that do not
     * convert to an Action are skipped silently.
     */
    suspend fun getSessionActions(sessionId: String, startAt: String): Result<List<Action>, DatabaseException>{
        val sessionReference = getSessionReference(sessionId)
        return when(val actionsSnapshot = readRawReference(sessionReference.child(URI_ACTIONS).orderByKey().startAt(startAt))){
            is Success -> {
                val actionList = java.util.ArrayList<Action>()
                actionsSnapshot.data.children.forEach { actionSnapshot ->
                    val action = makeActionFromSnapshot(actionSnapshot)
                    if(action is Action){
                        actionList.add(action)
                    }
                }
                Success(actionList)
            }
            is Failure -> Failure(actionsSnapshot.error)
        }
    }

    /**
     * limitToLast(1) on keys gives the action with the highest order. An empty actions node gives
     * Success(null), while a child that cannot be converted gives Failure.
     */
    suspend fun getSessionLastUploadedAction(sessionId: String): Result<Action?, Exception> {
        val sessionReference = getSessionReference(sessionId)

        return when (val actionsSnapshot = readRawReference(sessionReference.child(URI_ACTIONS).orderByKey().limitToLast(1))) {
            is Success -> {
                if (actionsSnapshot.data.childrenCount != 0L) {
                    val snapshot = actionsSnapshot.data.children.iterator().next()
                    return when (val action = makeActionFromSnapshot(snapshot)) {
                        null -> Failure(error = Exception("Converting failed"))
                        else -> Success(action)
                    }
                } else {
                    Success(null)
                }
            }
            is Failure -> Failure(error = actionsSnapshot.error)
        }
    }

    /**
     * updateChildren writes actions, pages and initialized in one multi-path update, so either all
     * three change or none do, and other session children are left alone.
     */
    suspend fun setBoardInitialData(sessionId: String, initialData: BoardInitialDataDto): Result<Boolean, Exception> {
        val sessionReference = getSessionReference(sessionId)
        val batchData = HashMap<String, Any?>()
        batchData[URI_ACTIONS] = initialData.actions
        batchData[URI_PAGES] = initialData.pages
        batchData[URI_INITIALIZED] = initialData.initialized
        return await(sessionReference.updateChildren(batchData))
    }

    /**
     * order must be set before calling, or the !! throws. If the action cannot be serialized,
     * nothing is sent and callback is never called. ServerValue.TIMESTAMP is replaced by the
     * server's clock when the write lands.
     */
    fun sendAction(sessionId: String, action: Action, callback: (Action) -> Unit) {
        val actionData = makeMapFromAction(action)
        if (actionData != null) {
            actionData["createdTime"] = ServerValue.TIMESTAMP
            val actionOrder = action.order!!
            startTransaction(sessionId, actionOrder, actionData, callback)
        }
    }

    /**
     * Claims the first free slot under actions, starting at actionOrder. Whenever the transaction
     * does not commit, it retries one order higher; a run that ends with a databaseError is logged
     * and not retried. Example: if slots 5 and 6 are taken, a send with order 5 lands at 7.
     */
    private fun startTransaction(sessionId: String, actionOrder: Int, actionData: Map<String, Any?>, callback: (Action) -> Unit) {
        // Each attempt targets actions/<actionOrder>, so the key, and with it the order read back
        // by makeActionFromSnapshot, is the slot that was finally won.
        val transactionReference = getSessionReference(sessionId).child(URI_ACTIONS).child(actionOrder.toString())
        transactionReference.runTransaction(object : Transaction.Handler {
            // The SDK may run this more than once, first against its locally cached value. Writing
            // only into an empty slot makes sure an action never overwrites another client's
            // action at the same order.
            override fun doTransaction(mutableData: MutableData): Transaction.Result {
                return when (mutableData.value) {
                    null -> {
                        mutableData.value = actionData
                        Transaction.success(mutableData)
                    }
                    else -> {
                        Transaction.abort()
                    }
                }
            }

            override fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?) {
                if (databaseError != null) {
                    LogUtils.logException(databaseError.toException())
                } else if (!committed) {
                    // Try to get the next order
                    startTransaction(sessionId, actionOrder + 1, actionData, callback)
                } else {
                    // The committed snapshot is read back so the callback gets the action with the
                    // order it actually landed at, which may be higher than the one requested.
                    callback(makeActionFromSnapshot(dataSnapshot!!)!!)
                }
            }
        } as Transaction.Handler)
    }

    /**
     * Fire-and-forget: the write result is not observed, and a failure goes unreported.
     */
    fun setDrawingPermission(sessionId: String, participantId: String, enable: Boolean){
        getSessionReference(sessionId)
                .child(URI_PARTICIPANTS)
                .child(participantId)
                .child(URI_PARTICIPANT_DRAWING_ENABLED).setValue(enable)
    }

    /**
     * Temporary actions are keyed by action.id, so add, update and remove must use the same id.
     */
    fun addTemporaryAction(sessionId: String, action: Action) {
        val temporaryActionReference = getSessionReference(sessionId).child(URI_TEMPORARY_ACTIONS).child(action.id)
        temporaryActionReference.setValue(makeMapFromAction(action))

        // Also remove the temporary action from the database when this client disconnects
        temporaryActionReference.onDisconnect().setValue(null)
    }

    /**
     * Only overwrites the value; the disconnect cleanup queued by addTemporaryAction stays in
     * place for the same id.
     */
    fun updateTemporaryAction(sessionId: String, action: Action) {
        val temporaryActionReference = getSessionReference(sessionId).child(URI_TEMPORARY_ACTIONS).child(action.id)
        temporaryActionReference.setValue(makeMapFromAction(action))
    }

    /**
     * Writing null deletes the node, which addTemporaryActionListener observers see as a removed
     * child.
     */
    fun removeTemporaryAction(sessionId: String, action: Action) {
        val temporaryActionReference = getSessionReference(sessionId).child(URI_TEMPORARY_ACTIONS).child(action.id)
        temporaryActionReference.setValue(null)

        // Also cancel onDisconnect
        temporaryActionReference.onDisconnect().cancel()
    }

    /**
     * The page is stored under its number as a string, replacing any page already stored under
     * that number.
     */
    fun addPage(sessionId: String, page: PageDto) {
        getSessionReference(sessionId).child(URI_PAGES).child(URI_PAGE_DATA).child(page.number.toString()).setValue(page)
    }

    /**
     * Writes each whole PageDto under its number, not only the background field. Pages not in the
     * list are left untouched, and an empty list returns before any write.
     */
    fun updatePagesBackground(sessionId: String, pageDtoList: List<PageDto>) {
        if (pageDtoList.isEmpty()) return

        val updatedBackgroundTypes = mutableMapOf<String,Any?>()
        for (page in pageDtoList){
            updatedBackgroundTypes[page.number.toString()] = page
        }

        getSessionReference(sessionId).child(URI_PAGES).child(URI_PAGE_DATA).updateChildren(updatedBackgroundTypes)
    }

    /**
     * Changes only the backgroundType field of one page, leaving its other fields alone.
     */
    fun updatePageBackground(sessionId: String, pageNumber: Int, backgroundType: String) {
        getSessionReference(sessionId)
            .child(URI_PAGES)
            .child(URI_PAGE_DATA)
            .child(pageNumber.toString())
            .child(URI_PAGE_TYPE)
            .setValue(backgroundType)
    }

    /**
     * Replaces the whole orders list; the SDK stores a List as an index-keyed node.
     */
    fun changePagesOrder(sessionId: String, orders: List<Int>) {
        getSessionReference(sessionId).child(URI_PAGES).child(URI_PAGE_ORDERS).setValue(orders)
    }

    /**
     * Soft delete: the page stays under data with deleted set to true, so readers such as
     * wrapPagesSnapshotToDto still return it and must check the flag.
     */
    fun deletePage(sessionId: String, pageNumber: Int) {
        getSessionReference(sessionId)
            .child(URI_PAGES)
            .child(URI_PAGE_DATA)
            .child(pageNumber.toString())
            .child(URI_PAGE_DELETED)
            .setValue(true)
    }

    /**
     * push() creates a unique key that sorts by creation time, which is why getSessionMessages and
     * addMessageListener can start from a key with orderByKey.
     */
    fun addMessage(sessionId: String, messageMap: Map<String, Any?>) {
        getSessionReference(sessionId).child(URI_MESSAGES).push().setValue(messageMap)
    }

    /**
     * Reified shortcut so the class token comes from the type argument instead of an explicit
     * Class parameter.
     */
    private suspend inline fun <reified T> DatabaseReference.readValue(): Result<T?, DatabaseException> {
        return readReference(this, T::class.java)
    }

    private suspend inline fun Query.readRawValue(): Result<DataSnapshot, DatabaseException> {
        return readRawReference(this)
    }

    /**
     * Null means the initialized flag has never been written.
     */
    suspend fun getSessionInitialized(sessionId: String): Result<Boolean?, DatabaseException>{
        val sessionReference = getSessionReference(sessionId)
        return readReference(sessionReference.child(URI_INITIALIZED),Boolean::class.java)
    }

    /**
     * Same read pattern as getSessionInitialized; null when no start time is stored.
     */
    suspend fun getSessionStartTime(sessionId: String): Result<Long?, DatabaseException>{
        val sessionReference = getSessionReference(sessionId)
        return readReference(sessionReference.child(URI_START_TIME), Long::class.java)
    }

    suspend fun getSessionEndTime(sessionId: String): Result<Long?, DatabaseException>{
        val sessionReference = getSessionReference(sessionId)
        return readReference(sessionReference.child(URI_END_TIME), Long::class.java)
    }

    /**
     * Success(null) means the participant node does not exist; Failure means the read itself
     * failed.
     */
    suspend fun getSessionParticipant(sessionId: String, participantId: String): Result<ParticipantDto?, DatabaseException>{
        val sessionReference = getSessionReference(sessionId)
        return when(val rawParticipant = readRawReference(sessionReference.child("$URI_PARTICIPANTS/$participantId"))){
            is Success -> Success(wrapParticipantSnapshotToDto(rawParticipant.data))
            is Failure -> Failure(rawParticipant.error)
        }
    }

    /**
     * Reads all participants in one snapshot, each with its id taken from the child key.
     */
    suspend fun getSessionParticipants(sessionId: String): Result<ArrayList<ParticipantDto>, DatabaseException>{
        val sessionReference = getSessionReference(sessionId)
        return when(val participants = readRawReference(sessionReference.child("$URI_PARTICIPANTS"))){
            is Success -> Success(wrapParticipantsSnapshotToDto(participants.data))
            is Failure -> Failure(participants.error)
        }
    }

    /**
     * A null id would make the path participants/null, so it is rejected, logged and returned as
     * Failure before any write.
     */
    suspend fun setSessionParticipant(sessionId: String, participantDto: ParticipantDto): Result<Boolean, Exception> {
        if (participantDto.id == null) {
            val exception = IllegalArgumentException("Participant id must not be null")
            LogUtils.logException(exception)
            return Failure(exception)
        }
        return await(
                getSessionReference(sessionId).child("$URI_PARTICIPANTS/${participantDto.id}").setValue(participantDto)
        )
    }

    /**
     * Appends an entry under a new push key in the root sessionUserPresence/<sessionId> tree,
     * outside sessions_v3, so earlier entries are kept as history.
     */
    fun sendParticipantStatus(sessionId: String, participantDto: ParticipantDto) {
        val map = mapOf(
            "status" to participantDto.status,
            "statusChangeDate" to ServerValue.TIMESTAMP,
            "userId" to participantDto.id
        )
        databaseReference
                .child("$URI_PARTICIPANTS_STATUS_ARRAY/$sessionId")
                .push().setValue(map)
    }

    /**
     * Queued on the server and applied only when this client disconnects. updateChildren changes
     * just status and statusChangeDate, keeping the rest of the participant node.
     */
    fun setParticipantOfflineStatus(sessionId: String, participantId: String){
        val map = mapOf(
            "status" to ParticipantStatus.OFFLINE.ordinal,
            "statusChangeDate" to ServerValue.TIMESTAMP
        )
        getSessionReference(sessionId).child("$URI_PARTICIPANTS/$participantId").onDisconnect().updateChildren(map)
    }

    /**
     * The push key is made now, but the entry is written only on disconnect, so a clean exit
     * leaves no history entry once it is cancelled.
     */
    fun setParticipantOfflineStatusHistory(sessionId: String, participantId: String){
        val mapToInsert = mapOf(
            "status" to ParticipantStatus.OFFLINE.ordinal,
            "statusChangeDate" to ServerValue.TIMESTAMP,
            "userId" to participantId
        )
        databaseReference
            .child("$URI_PARTICIPANTS_STATUS_ARRAY/$sessionId")
            .push()
            .onDisconnect()
            .setValue(mapToInsert)

    }

    /**
     * onDisconnect().cancel() clears queued operations at that location and all its children, so
     * the call on the sessionUserPresence/<sessionId> parent also drops the pending entry from
     * setParticipantOfflineStatusHistory.
     */
    fun cancelParticipantOfflineStatus(sessionId: String, participantId: String){
        getSessionReference(sessionId).child("$URI_PARTICIPANTS/$participantId").onDisconnect().cancel()
        databaseReference
            .child("$URI_PARTICIPANTS_STATUS_ARRAY/$sessionId")
            .onDisconnect()
            .cancel()
    }

    /**
     * startAt includes the given key, so the message with that key is returned again along with
     * the newer ones.
     */
    suspend fun getSessionMessages(sessionId: String, startAt: String): Result<List<MessageDto>, DatabaseException>{
        return when(val rawMessages = readRawReference(getSessionReference(sessionId).child("$URI_MESSAGES").orderByKey().startAt(startAt))){
            is Success -> Success(wrapMessagesToDto(rawMessages.data))
            is Failure -> Failure(rawMessages.error)
        }
    }

    /**
     * Keeps watching the participant's deviceId, reporting the current value first and then every
     * change, until removeParticipantDeviceIdListener is called with the same wrapper.
     */
    fun addParticipantDeviceIdListener(sessionId: String, participantId: String, valueListener: ValueListener<String>) {
        val participantDeviceIdValueEventListener = ParticipantDeviceIdValueEventListener(valueListener)
        valueListener.valueEventListener = participantDeviceIdValueEventListener
        getSessionReference(sessionId)
                .child("$URI_PARTICIPANTS/$participantId/$URI_PARTICIPANT_DEVICE_ID")
                .addValueEventListener(participantDeviceIdValueEventListener)
    }

    /**
     * Does nothing when the wrapper has no registered listener; the path must match the one used
     * at registration.
     */
    fun removeParticipantDeviceIdListener(sessionId: String, participantId: String, valueListener: ValueListener<String>) {
        valueListener.valueEventListener?.let { participantDeviceIdValueEventListener ->
            getSessionReference(sessionId)
            .child("$URI_PARTICIPANTS/$participantId/$URI_PARTICIPANT_DEVICE_ID")
            .removeEventListener(participantDeviceIdValueEventListener)
            valueListener.valueEventListener = null
        }
    }

    /**
     * Same register-and-store pattern as addParticipantDeviceIdListener, on the lastJoinedTime
     * field.
     */
    fun addParticipantJoinedTimeListener(sessionId: String, participantId: String, valueListener: ValueListener<Long>) {
        val participantJoinedTimeValueEventListener = ParticipantJoinedTimeValueEventListener(valueListener)
        valueListener.valueEventListener = participantJoinedTimeValueEventListener
        getSessionReference(sessionId).child(URI_PARTICIPANTS).child(participantId).child(URI_PARTICIPANT_LAST_JOINED_TIME).addValueEventListener(participantJoinedTimeValueEventListener)
    }

    /**
     * Builds the same path as the add call, child by child.
     */
    fun removeParticipantJoinedTimeListener(sessionId: String, participantId: String, valueListener: ValueListener<Long>) {
        valueListener.valueEventListener?.let { participantJoinedTimeValueEventListener ->
            getSessionReference(sessionId)
                .child(URI_PARTICIPANTS)
                .child(participantId)
                .child(URI_PARTICIPANT_LAST_JOINED_TIME)
                .removeEventListener(participantJoinedTimeValueEventListener)
            valueListener.valueEventListener = null
        }
    }

    /**
     * The query starts at the given order, so existing actions from that order up are delivered as
     * added children first, followed by new ones.
     */
    fun addActionListener(sessionId: String, startingFromThisOrder: Int, childListener: ChildListener<Action>){
        val actionsChildEventListener = ActionChildEventListener(childListener)
        childListener.childEventListener = actionsChildEventListener
        getSessionReference(sessionId).child("$URI_ACTIONS").orderByKey().startAt(startingFromThisOrder.toString()).addChildEventListener(actionsChildEventListener)
    }

    /**
     * Removal is made on the plain actions reference, while registration used an ordered query on
     * it.
     */
    fun removeActionListener(sessionId: String, childListener: ChildListener<Action> ){
        childListener.childEventListener?.let {actionChildEventListener ->
            getSessionReference(sessionId).child("$URI_ACTIONS").removeEventListener(actionChildEventListener)
            childListener.childEventListener = null
        }
    }

    /**
     * A null key listens to every message; otherwise orderByKey().startAt() limits the events to
     * messages from that push key onward, including that key itself.
     */
    fun addMessageListener(sessionId: String, startingFromThisKey: String?, childListener: ChildListener<MessageDto>){
        val messageChildEventListener = MessageChildEventListener(childListener)
        childListener.childEventListener = messageChildEventListener
        if (startingFromThisKey == null) {
            getSessionReference(sessionId).child("$URI_MESSAGES").addChildEventListener(messageChildEventListener)
        } else {
            getSessionReference(sessionId).child("$URI_MESSAGES").orderByKey().startAt(startingFromThisKey).addChildEventListener(messageChildEventListener)
        }
    }

    /**
     * Clears the stored listener only when one was registered.
     */
    fun removeMessageListener(sessionId: String, childListener: ChildListener<MessageDto>){
        childListener.childEventListener?.let{ messageChildEventListener ->
            getSessionReference(sessionId).child("$URI_MESSAGES").removeEventListener(messageChildEventListener)
            childListener.childEventListener = null
        }
    }

    /**
     * Watches the whole orders list written by changePagesOrder and delivers it whole on every
     * change.
     */
    fun addPagesOrderListener(sessionId: String, valueListener: ValueListener<List<Int>>){
        val pagesOrderValueEventListener = PagesOrderValueEventListener(valueListener)
        valueListener.valueEventListener = pagesOrderValueEventListener
        getSessionReference(sessionId).child(URI_PAGES).child(URI_PAGE_ORDERS).addValueEventListener(pagesOrderValueEventListener)
    }

    /**
     * Detaches from the same pages/orders path used for registration.
     */
    fun removePagesOrderListener(sessionId: String, valueListener: ValueListener<List<Int>>) {
        valueListener.valueEventListener?.let { pagesOrderValueEventListener ->
            getSessionReference(sessionId).child(URI_PAGES).child(URI_PAGE_ORDERS).removeEventListener(pagesOrderValueEventListener)
            valueListener.valueEventListener = null
        }
    }

    /**
     * Watches the single flag written by setDrawingPermission for this participant.
     */
    fun addParticipantDrawingPermissionListener(sessionId: String, participantId: String, valueListener: ValueListener<Boolean>) {
        val participantDrawingPermissionValueEventListener = ParticipantDrawingPermissionValueEventListener(valueListener)
        valueListener.valueEventListener = participantDrawingPermissionValueEventListener
        getSessionReference(sessionId).child("$URI_PARTICIPANTS/$participantId/$URI_PARTICIPANT_DRAWING_ENABLED").addValueEventListener(participantDrawingPermissionValueEventListener)
    }

    /**
     * The path string must be built exactly as in the add call for the removal to find the
     * listener.
     */
    fun removeParticipantDrawingPermissionListener( sessionId: String, participantId: String, valueListener: ValueListener<Boolean>) {
        valueListener.valueEventListener?.let { participantDrawingPermissionValueEventListener ->
            getSessionReference(sessionId).child("$URI_PARTICIPANTS/$participantId/$URI_PARTICIPANT_DRAWING_ENABLED").removeEventListener(participantDrawingPermissionValueEventListener)
            valueListener.valueEventListener = null
        }
    }

    /**
     * Watches the conferenceInProgress flag directly under the session.
     */
    fun addConferenceListener(sessionId: String, valueListener: ValueListener<Boolean>) {
        val conferenceValueEventListener = ConferenceValueEventListener(valueListener)
        valueListener.valueEventListener = conferenceValueEventListener
        getSessionReference(sessionId).child(URI_CONFERENCE_IN_PROGRESS).addValueEventListener(conferenceValueEventListener)
    }

    /**
     * Removes the listener and clears the stored handle only when one was registered.
     */
    fun removeConferenceListener(sessionId: String, valueListener: ValueListener<Boolean>) {
        valueListener.valueEventListener?.let { conferenceValueEventListener ->
            getSessionReference(sessionId).child(URI_CONFERENCE_IN_PROGRESS).removeEventListener(conferenceValueEventListener)
            valueListener.valueEventListener = null
        }
    }

    /**
     * Watches the whole options node of the session.
     */
    fun addSessionOptionsListener(sessionId: String, valueListener: ValueListener<SessionOptionsDto>) {
        val sessionOptionsValueEventListener = SessionOptionsValueEventListener(valueListener)
        valueListener.valueEventListener = sessionOptionsValueEventListener
        getSessionReference(sessionId).child(URI_OPTIONS).addValueEventListener(sessionOptionsValueEventListener)
    }

    /**
     * Removes the stored options listener from the session's options node.
     */
    fun removeSessionOptionsListener(sessionId: String, valueListener: ValueListener<SessionOptionsDto>) {
        valueListener.valueEventListener?.let { sessionOptionsValueEventListener ->
            getSessionReference(sessionId).child(URI_OPTIONS).removeEventListener(sessionOptionsValueEventListener)
            valueListener.valueEventListener = null
        }
    }

    /**
     * Reads every question's answers in one snapshot and flattens them into one list; each answer
     * gets its questionId and userId from the keys.
     */
    suspend fun getSessionAnswers(sessionId: String): Result<List<AnswerDto>, DatabaseException> {
        val questionsReference = databaseReference.child("$URI_QUESTIONS/$sessionId/$URI_QUESTIONS_ANSWERS_LIST")

        return when (val answers = readRawReference(questionsReference)) {
            is Success -> {
                val answersList = java.util.ArrayList<AnswerDto>()
                answers.data.children.forEach {
                    answersList.addAll(wrapAnswerSnapshotToDto(it))
                }
                Success(answersList)
            }

            is Failure -> Failure(answers.error)
        }
    }

    /**
     * Writes under answers/<questionId>/<userId>, so a second answer from the same user to the
     * same question replaces the first.
     */
    suspend fun sendQuestionAnswer(sessionId: String, answerDto: AnswerDto): Result<Boolean, Exception> {
        return await(databaseReference.child("$URI_QUESTIONS/$sessionId/$URI_QUESTIONS_ANSWERS_LIST/${answerDto.questionId}/" +
                "${answerDto.userId}").setValue(answerDto))
    }

    /**
     * Questions are read from the root sessionQuestion tree, not from below sessions_v3.
     */
    fun addQuestionListener(sessionId: String, childListener: ChildListener<FirebaseQuestionDto>) {
        val questionChildEventListener = QuestionChildEventListener(childListener)
        childListener.childEventListener = questionChildEventListener
        databaseReference.child("$URI_QUESTIONS/$sessionId/$URI_QUESTIONS_LIST").addChildEventListener(questionChildEventListener)
    }

    /**
     * Unlike most remove methods, the stored handle is cleared even when nothing was registered;
     * the outcome is the same.
     */
    fun removeQuestionListener(sessionId: String, childListener: ChildListener<FirebaseQuestionDto>){
        childListener.childEventListener?.let {questionChildEventListener ->
            databaseReference.child("$URI_QUESTIONS/$sessionId/$URI_QUESTIONS_LIST").removeEventListener(questionChildEventListener)
        }
        childListener.childEventListener = null
    }

    /**
     * Each child event covers one question, so the wrapper receives that question's answers as a
     * list.
     */
    @Suppress("unused")
    fun addQuestionAnswersListener(sessionId: String, childListener: ChildListener<List<AnswerDto>>){
        val questionChildEventListener = QuestionAnswersChildEventListener(childListener)
        childListener.childEventListener = questionChildEventListener
        databaseReference.child("$URI_QUESTIONS/$sessionId/$URI_QUESTIONS_ANSWERS_LIST").addChildEventListener(questionChildEventListener)
    }

    /**
     * Detaches from the same answers path used by addQuestionAnswersListener.
     */
    @Suppress("unused")
    fun removeQuestionAnswerListener(sessionId: String, childListener: ChildListener<List<AnswerDto>>){
        childListener.childEventListener?.let {
            databaseReference.child("$URI_QUESTIONS/$sessionId/$URI_QUESTIONS_ANSWERS_LIST").removeEventListener(it)
        }
        childListener.childEventListener = null
    }

    /**
     * Each child of pages/data is one page keyed by its number, so added, changed and removed
     * events arrive per page.
     */
    fun addPagesDataListener(sessionId: String, childListener: ChildListener<PageDto>){
        val pagesDataChildEventListener = PagesDataChildEventListener(childListener)
        childListener.childEventListener = pagesDataChildEventListener
        getSessionReference(sessionId)
            .child("$URI_PAGES/$URI_PAGE_DATA")
            .addChildEventListener(pagesDataChildEventListener)
    }

    /**
     * Removes the child listener from pages/data and then clears the stored handle.
     */
    fun removePagesDataListener(sessionId: String, childListener: ChildListener<PageDto>){
        childListener.childEventListener?.let{
            getSessionReference(sessionId)
                .child("$URI_PAGES/$URI_PAGE_DATA").removeEventListener(it)
        }
        childListener.childEventListener = null
    }

    /**
     * Temporary actions are added, replaced and deleted by the three temporary action methods
     * above, which show up here as added, changed and removed children.
     */
    fun addTemporaryActionListener(sessionId: String, childListener: ChildListener<Temporary>){
        val temporaryActionsChildEventListener = TemporaryActionChildEventListener(childListener)
        childListener.childEventListener = temporaryActionsChildEventListener
        getSessionReference(sessionId).child("$URI_TEMPORARY_ACTIONS").addChildEventListener(temporaryActionsChildEventListener)
    }

    /**
     * Removes the child listener from temporaryActions and clears the stored handle.
     */
    fun removeTemporaryActionListener(sessionId: String, childListener: ChildListener<Temporary>){
        childListener.childEventListener?.let { temporaryActionsChildEventListener ->
            getSessionReference(sessionId).child("$URI_TEMPORARY_ACTIONS").removeEventListener(temporaryActionsChildEventListener)
        }
        childListener.childEventListener = null
    }

    /**
     * Value listener on the whole participants node: any change to any participant delivers the
     * full list again.
     */
    fun addParticipantsListener(sessionId: String, valueListener: ValueListener<List<ParticipantDto>>) {
        val participantsValueEventListener = ParticipantsValueEventListener(valueListener)
        valueListener.valueEventListener = participantsValueEventListener
        getSessionReference(sessionId).child("$URI_PARTICIPANTS").addValueEventListener(participantsValueEventListener)
    }

    /**
     * Removes the listener from the participants node only when one was registered.
     */
    fun removeParticipantsListener(sessionId: String, valueListener: ValueListener<List<ParticipantDto>>) {
        valueListener.valueEventListener?.let {participantsValueEventListener ->
            getSessionReference(sessionId).child("$URI_PARTICIPANTS").removeEventListener(participantsValueEventListener)
            valueListener.valueEventListener = null
        }
    }

    /**
     * Watches the session's endTime value, the same field getSessionEndTime reads once.
     */
    fun addSessionEndTimeListener(sessionId: String, valueListener: ValueListener<Long>) {
        val endTimeValueEventListener = SessionEndTimeValueEventListener(valueListener)
        valueListener.valueEventListener = endTimeValueEventListener
        getSessionReference(sessionId).child("$URI_END_TIME").addValueEventListener(endTimeValueEventListener)
    }

    /**
     * Removes the endTime listener and clears the stored handle.
     */
    fun removeSessionEndTimeListener(sessionId: String, valueListener: ValueListener<Long>) {
        valueListener.valueEventListener?.let { endTimeValueEventListener ->
            getSessionReference(sessionId).child("$URI_END_TIME").removeEventListener(endTimeValueEventListener)
            valueListener.valueEventListener = null
        }
    }

    /**
     * Watches the session's startTime value, the same field getSessionStartTime reads once.
     */
    fun addSessionStartTimeListener(sessionId: String, valueListener: ValueListener<Long>) {
        val startTimeValueEventListener = SessionStartTimeValueEventListener(valueListener)
        valueListener.valueEventListener = startTimeValueEventListener
        getSessionReference(sessionId).child("$URI_START_TIME").addValueEventListener(startTimeValueEventListener)
    }

    /**
     * Removes the startTime listener and clears the stored handle.
     */
    fun removeSessionStartTimeListener(sessionId: String, valueListener: ValueListener<Long>) {
        valueListener.valueEventListener?.let { startTimeValueEventListener ->
            getSessionReference(sessionId).child("$URI_START_TIME").removeEventListener(startTimeValueEventListener)
            valueListener.valueEventListener = null
        }
    }

    /**
     * sessionId is inserted into the path unchanged, so a value containing "/" reaches a deeper
     * node.
     */
    private fun getSessionReference(sessionId: String): DatabaseReference {
        return databaseReference.child("$URI_SESSIONS/$sessionId")
    }
}
