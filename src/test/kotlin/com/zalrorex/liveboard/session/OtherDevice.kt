package com.zalrorex.liveboard.session

import com.google.firebase.database.DatabaseException
import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.actions.mappers.toActionDto
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.domain.converters.toParticipantDto
import com.zalrorex.liveboard.domain.data.Participant
import com.zalrorex.liveboard.domain.data.ParticipantStatus
import com.zalrorex.liveboard.network.data.MessageDto
import com.zalrorex.liveboard.network.data.PageDto
import com.zalrorex.liveboard.network.data.PagesDataDto
import com.zalrorex.liveboard.network.data.SessionInitialDataDto
import com.zalrorex.liveboard.network.data.actions.ActionDto
import com.zalrorex.liveboard.network.data.actions.Temporary
import com.zalrorex.liveboard.network.firebase.FirebaseClient
import com.zalrorex.liveboard.network.firebase.sendAction
import kotlinx.coroutines.runBlocking
import localbackend.LocalBackend
import org.json.JSONArray
import org.json.JSONObject

/**
 * Another person's device in the live session: their account on the backend, and their app's own
 * FirebaseClient and action mappers writing into the session's database what that app writes.
 */
class OtherDevice(email: String, val name: String) {
    val token: String
    val id: String
    private val firebase = FirebaseClient(LocalBackend.state.databaseUrl)
    lateinit var sessionId: String

    /** What this device's app has heard from the session: actions, pointer dots on screen, messages. */
    val actions = mutableListOf<ActionDto>()
    val dots = mutableMapOf<String, Temporary>()
    val messages = mutableListOf<String>()
    /** Its drawing permission, as the owner last set it. */
    var mayDraw: Boolean? = null

    init {
        val login = Steps.backend("POST", "auth/sign-up", JSONObject().put("email", email).put("password", "secret123")
            .put("firstName", name).put("lastName", "Ray").put("role", "tutor").put("termsAndPrivacyAccepted", true))
        token = login.getString("accessToken")
        id = login.getJSONObject("user").getString("id")
    }

    /** Its app makes a board of [pages] pages, uploads them and shares it; returns the session code. */
    fun sharesBoard(pages: Int, options: JSONObject): String {
        val session = Steps.backend("POST", "session", JSONObject().put("name", "Algebra").put("width", 1080).put("height", 1920).put("dpi", 4), token)
        sessionId = session.getString("id")
        runBlocking {
            firebase.setBoardInitialData(sessionId, SessionInitialDataDto(emptyMap(), PagesDataDto((0 until pages).toList(),
                (0 until pages).associate { "$it" to PageDto(width = 1080, height = 1920, backgroundColor = -1) }), true))
        }
        Steps.backend("POST", "session/$sessionId/share", options, token)
        listen()
        return session.getString("code")
    }

    /** Its app joins the session: the backend's join, then its participant node with the given status. */
    fun joins(sessionId: String) {
        this.sessionId = sessionId
        Steps.backend("POST", "session/$sessionId/join", token = token)
        status(ParticipantStatus.ONLINE)
        listen()
    }

    fun status(status: ParticipantStatus) = runBlocking {
        firebase.setSessionParticipant(sessionId, Participant(id, "other-device", mayDraw ?: true, name, status == ParticipantStatus.ONLINE,
            status = status).toParticipantDto())
    }

    fun draws(action: Action) = action.let {
        it.creatorId = id
        it.order = 0
        firebase.sendAction(sessionId, it.toActionDto(), object : FirebaseClient.ActionTransactionCallback {
            override fun onCommitted(action: ActionDto) = Unit
            override fun onError(actionId: String, exception: DatabaseException) = throw exception
        })
    }

    /** Holds its pointer dot on the board, or lets it go. */
    fun points(dot: Action, held: Boolean) = runBlocking {
        dot.creatorId = id
        if (held) firebase.addTemporaryAction(sessionId, dot.toActionDto()) else firebase.removeTemporaryAction(sessionId, dot.toActionDto())
    }

    /** As the owner's app, gives a participant drawing permission or takes it away. */
    fun letsDraw(userId: String, enabled: Boolean) = runBlocking { firebase.setDrawingPermission(sessionId, userId, enabled) }

    /** As the owner's app, attaches the template to its board; returns the assessment's id. */
    fun attachesAssessment(templateId: String) =
        Steps.backend("POST", "assessment", JSONObject().put("templateId", templateId).put("sessionId", sessionId), token).getString("id")

    fun startsAssessment(id: String, participants: List<String>) =
        Steps.backend("POST", "assessment/$id/start", JSONObject().put("participants", JSONArray(participants)), token)

    fun endsAssessment(id: String) = Steps.backend("POST", "assessment/$id/end", token = token)

    fun says(text: String) = runBlocking { firebase.addMessage(sessionId, MessageDto(sender = name, text = text, senderId = id)) }

    private fun listen() {
        firebase.addActionListener(sessionId, 0, object : FirebaseClient.ChildListener<ActionDto>() {
            override fun onChildAdded(data: ActionDto) { actions += data }
            override fun onChildChanged(data: ActionDto) = Unit
            override fun onChildRemoved(data: ActionDto) = Unit
        })
        firebase.addTemporaryActionListener(sessionId, object : FirebaseClient.ChildListener<Temporary>() {
            override fun onChildAdded(data: Temporary) { dots[(data as ActionDto).id!!] = data }
            override fun onChildChanged(data: Temporary) = onChildAdded(data)
            override fun onChildRemoved(data: Temporary) { dots.remove((data as ActionDto).id!!) }
        })
        firebase.addParticipantDrawingPermissionListener(sessionId, id, object : FirebaseClient.ValueListener<Boolean?>() {
            override fun onDataChange(data: Boolean?) { mayDraw = data }
        })
        firebase.addMessageListener(sessionId, null, object : FirebaseClient.ChildListener<MessageDto>() {
            override fun onChildAdded(data: MessageDto) { messages += data.text!! }
            override fun onChildChanged(data: MessageDto) = Unit
            override fun onChildRemoved(data: MessageDto) = Unit
        })
    }
}
