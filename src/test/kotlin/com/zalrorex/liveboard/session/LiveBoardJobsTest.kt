/*
 * Runs whole live-session scenarios on this device's screens, while an OtherDevice plays the
 * second person over the backend and the session's database. Each test starts a fresh
 * LocalBackend. It then either opens the owner's board here (ownersBoard, then share) and lets an
 * OtherDevice join by the session id, or has an OtherDevice share a board and joins it here by
 * code with joinsByCode. Screens are read through helpers that collect every TextView's text.
 * Conditions that arrive asynchronously are polled with ScreenDriver.waitFor. session() assumes
 * the backend holds exactly one session.
 */
package com.zalrorex.liveboard.session

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.ActionFactory
import com.zalrorex.liveboard.actions.ActivePageAction
import com.zalrorex.liveboard.actions.DrawingActionLine
import com.zalrorex.liveboard.actions.DrawingActionPointDot
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.board.BoardSteps.drawingFragment
import com.zalrorex.liveboard.board.BoardSteps.openAsDashboard
import com.zalrorex.liveboard.board.BoardSteps.signedIn
import com.zalrorex.liveboard.board.BoardSteps.taskResult
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.CreateBoardOptions
import com.zalrorex.liveboard.domain.data.CreatePageOptions
import com.zalrorex.liveboard.domain.data.ParticipantStatus
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.network.data.actions.ActivePageActionDto
import com.zalrorex.liveboard.pages.InviteDialog
import com.zalrorex.liveboard.pages.dialogs.ShareBoardDialog
import com.zalrorex.liveboard.pages.fragments.BoardFragment
import com.zalrorex.liveboard.pages.fragments.chat.ChatFragment
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import kotlinx.coroutines.runBlocking
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The live session as users drive it from the open board. This device runs the app's
 * screens; the other participant is an OtherDevice writing what its app writes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveBoardJobsTest {
    @Before
    fun start() {
        // Each test gets a fresh backend before any account or board is made.
        LocalBackend.start(Steps.app)
    }

    /**
     * single() fails the test when no BoardFragment, or more than one, is attached.
     */
    private fun boardFragment(board: FragmentActivity) =
        board.supportFragmentManager.fragments.filterIsInstance<BoardFragment>().single()

    private inline fun <reified T : Fragment> child(board: FragmentActivity): T {
        // Idling first lets pending fragment transactions commit, so a dialog just opened by a
        // click is already in the child manager.
        ScreenDriver.idle()
        return boardFragment(board).childFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /**
     * Walks depth first with the view itself first: a group holding two leaf views gives [group,
     * first, second].
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Only TextViews contribute, and that includes EditTexts since EditText is a TextView; any
     * other leaf view gives nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The participants list's row that shows the text. */
    private fun row(invite: View, text: String): View {
        // Only rows the RecyclerView has laid out are searched, and single() fails when the text
        // is in no row or in more than one.
        val list = invite.findViewById<RecyclerView>(R.id.participants_recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it) }.single { text in texts(it) }
    }

    private fun session() = LocalBackend.state.sessions.values.single()

    /** The owner's new board, open as the dashboard opens it. */
    private fun ownersBoard(pro: Boolean = false, prepare: (DrawingEntity) -> Unit = {}): FragmentActivity {
        // A paid plan, as Google Play hands the purchase to the backend.
        if (pro) Steps.backend("POST", "payment/google", JSONObject().put("purchaseToken", "play-1").put("productId", "liveboard.pro.monthly"),
            Steps.signUpOnBackend("owner@example.com", "secret123"))
        // With pro, the owner's account already exists from signUpOnBackend above, so signedIn
        // signs in instead of signing up.
        signedIn("owner@example.com", signUp = !pro)
        // The board is created by the session executor's create task, and .first of its result is
        // the new board entity.
        val board = taskResult<DrawingEntity>(SessionTaskExecutor.TASK_CREATE_SESSION) {
            createSession(CreateBoardOptions(landscape = false), BoardOpenType.CreateBoardType.Portrait)
        }.first
        // prepare runs before the board opens, so the pages and actions it adds are already stored
        // when the board loads.
        prepare(board)
        return openAsDashboard(board.id)
    }

    /** The owner shares the open board from the more menu's share entry and the share dialog. */
    private fun share(board: FragmentActivity) {
        moreMenu(board, R.id.share)
        child<ShareBoardDialog>(board).dialog!!.findViewById<View>(R.id.shareButton).performClick()
        // share() returns only after the invite button is shown on the board.
        assertTrue(ScreenDriver.waitFor { board.findViewById<View>(R.id.invite_button).isShown })
    }

    /** Taps the entry of the phone's more menu (a bottom sheet). */
    private fun moreMenu(board: FragmentActivity, entry: Int) {
        board.findViewById<View>(R.id.more_menu_button).performClick()
        // Idling after each tap lets the bottom sheet appear, so getLatestDialog finds it, and
        // then lets the entry's action run.
        ScreenDriver.idle()
        ShadowDialog.getLatestDialog().findViewById<View>(entry).performClick()
        ScreenDriver.idle()
    }

    /** This device signs in as a new participant and joins by the code, as the dashboard's join does. */
    private fun joinsByCode(email: String, code: String, signUp: Boolean = true): FragmentActivity {
        signedIn(email, signUp)
        // Runs the join task by code, then opens its board entity the same way any dashboard board
        // is opened.
        val joined = taskResult<DrawingEntity>(SessionTaskExecutor.TASK_JOIN_SESSION) {
            openSessionByCode(code, BoardOpenType.JoinBoardTypes.Code)
        }.first
        return openAsDashboard(joined.id)
    }

    /** A finger pressed on the view and moved along at height y; lifted when [lift]. */
    private fun drag(view: View, y: Float, lift: Boolean = true) {
        // All events share one downTime, as a single gesture needs.
        val down = SystemClock.uptimeMillis()
        (0..10).forEach { i ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Sends eleven events 20 ms apart, all at height y: i=0 is DOWN at x=100, i=1..9 are
            // MOVEs from x=130 to x=370, and i=10 is UP at x=400. With lift false, the UP is
            // skipped and the finger stays down.
            if (i < 10 || lift) view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20L, action, 100f + i * 30f, y, 0))
        }
        ScreenDriver.idle()
    }

    /** A finger's stroke across the drawing surface at height y. */
    private fun stroke(board: FragmentActivity, y: Float) = drag(board.findViewById(R.id.drawingView), y)

    /**
     * Builds a horizontal line from (0,300) to (800,300) with a random id, so lines made by
     * separate calls never clash.
     */
    private fun line(page: Int) = (ActionFactory.newAction(DrawingActionLine::class.java) as DrawingActionLine).apply {
        id = java.util.UUID.randomUUID().toString(); pageNumber = page; startX = 0f; startY = 300f; endX = 800f; endY = 300f
    }

    @Test
    fun theOwnerSharesAndANewDeviceJoinsByTheCodeAndSeesThePagesAndActions() {
        // The second page and a line on it are stored before the board opens, so the joining
        // device has two pages and one action to load.
        val board = ownersBoard { created ->
            val manager = SessionTaskExecutor.getInstance(Steps.app).sessionManager
            runBlocking {
                manager.addPageAndReorder(CreatePageOptions(created.id))
                manager.saveAction(line(1).apply { drawingId = created.id })
            }
        }
        share(board)
        board.findViewById<View>(R.id.invite_button).performClick()
        val invite = child<InviteDialog>(board).requireView()
        // Waits until the dialog shows the session's code and the backend has issued a public link
        // code.
        assertTrue(ScreenDriver.waitFor { session().code in texts(invite) && session().publicLinkCode != null })
        // Some text in the dialog must be a link ending in that public link code.
        assertTrue(texts(invite).any { it.endsWith("/" + session().publicLinkCode) })
        board.finish()

        // The new device has both pages and shows the owner's page with its line.
        val joined = joinsByCode("new@example.com", session().code)
        val drawing = drawingFragment(joined)
        // The joining device gets both pages, lands on page 1 (the page added in prepare) and
        // holds that page's single line.
        assertEquals(2, PageManager.getPages(boardFragment(joined).viewModel.board.id).size)
        assertEquals(1, drawing.getCurrentPageNumber())
        assertEquals(1, drawing.getActionsCount())
    }

    @Test
    fun aStrokeAndAPointerDotReachTheOtherBoard() {
        val board = ownersBoard()
        share(board)
        // Bob joins with the session id directly, then listens to the session's actions, dots,
        // messages and his own drawing permission.
        val bob = OtherDevice("bob@example.com", "Bob").apply { joins(session().id) }
        // Drawn here, heard there.
        board.findViewById<View>(R.id.freeLineButton).performClick()
        stroke(board, 400f)
        // Only actions from another creator count, so Bob's own writes cannot satisfy the wait.
        assertTrue(ScreenDriver.waitFor { bob.actions.any { it.creatorId != bob.id && it.pageNumber == 0 } })
        // Drawn there, shown here.
        val drawing = drawingFragment(board)
        // The count is taken before Bob draws, so the check does not depend on what the board
        // already held.
        val before = drawing.getActionsCount()
        bob.draws(line(0))
        assertTrue(ScreenDriver.waitFor { drawing.getActionsCount() == before + 1 })
        // The owner's own pointer, from the select tool's options: Bob sees it while it is held.
        board.findViewById<View>(R.id.selectorButton).apply { performClick(); performClick() }
        ScreenDriver.idle()
        // After two taps on the selector, the options layout holds exactly one shown RecyclerView;
        // its item at position 1 is the pointer choice tapped next.
        val choices = descendants(board.findViewById(R.id.optionsLayout)).filterIsInstance<RecyclerView>().single { it.isShown }
        choices.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val pointers = board.findViewById<ViewGroup>(R.id.draggablePointerView)
        // lift false keeps the finger down, so the dot stays held and Bob sees it.
        drag(pointers, 500f, lift = false)
        assertTrue(ScreenDriver.waitFor { bob.dots.isNotEmpty() })
        // The UP is sent by hand at x=400, where the drag's own UP would have been, and Bob's dot
        // map must then empty.
        pointers.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 400f, 500f, 0))
        assertTrue(ScreenDriver.waitFor { bob.dots.isEmpty() })
        // Bob's pointer dot shows with his name while he holds it, and goes when he lets go.
        val dot = (ActionFactory.newAction(DrawingActionPointDot::class.java) as DrawingActionPointDot).apply {
            id = "bobs-dot"; pageNumber = 0; x = 200f; y = 200f
        }
        // Bob holds his dot by writing it as a temporary action, and lets go by removing it.
        bob.points(dot, held = true)
        assertTrue(ScreenDriver.waitFor { pointers.isShown && "Bob" in texts(pointers) })
        bob.points(dot, held = false)
        assertTrue(ScreenDriver.waitFor { "Bob" !in texts(pointers) })
    }

    @Test
    fun chatBothWaysThenTheOwnerTurnsChatOff() {
        val board = ownersBoard()
        share(board)
        val bob = OtherDevice("bob@example.com", "Bob").apply { joins(session().id) }
        // Bob's message pops up over the board while the chat is closed, and is in the chat.
        bob.says("hi")
        // A message that arrives while the chat is closed is searched for on the whole window,
        // because it is shown over the board.
        assertTrue(ScreenDriver.waitFor { "hi" in texts(board.window.decorView) })
        moreMenu(board, R.id.chat)
        val chat = child<ChatFragment>(board).requireView()
        assertTrue(ScreenDriver.waitFor { "hi" in texts(chat) })
        chat.findViewById<EditText>(R.id.message_editor).setText("hello")
        chat.findViewById<View>(R.id.send_button).performClick()
        // A message sent here must both reach Bob's listener and appear in this chat.
        assertTrue(ScreenDriver.waitFor { "hello" in bob.messages && "hello" in texts(chat) })
        // The owner turns chat off from the chat's more menu.
        chat.findViewById<View>(R.id.more_menu_button).performClick()
        ScreenDriver.idle()
        // This tap turns chat off; the wait checks both the backend's chat flag and the chat's
        // disabled notice.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.enableChatButton).performClick()
        assertTrue(ScreenDriver.waitFor { !session().chat && chat.findViewById<View>(R.id.disabled_message).isShown })
        board.finish()
        // On Bob's own device the chat is closed now: no editor to send with.
        val joined = joinsByCode("bob@example.com", session().code, signUp = false)
        moreMenu(joined, R.id.chat)
        val closed = child<ChatFragment>(joined).requireView()
        assertTrue(closed.findViewById<View>(R.id.disabled_message).isShown)
        assertFalse(closed.findViewById<View>(R.id.message_editor).isShown)
    }

    @Test
    fun theOwnerTakesAndGivesDrawingPermissionAndLeadsThePages() {
        val tutor = OtherDevice("tutor@example.com", "Tess")
        // The tutor shares two pages with chat on, drawing enabled on join, and free page
        // navigation.
        val code = tutor.sharesBoard(2, JSONObject().put("chat", true).put("drawingEnabledOnJoin", true).put("allowParticipantsPageNavigation", true))
        val board = joinsByCode("bob@example.com", code)
        val pen = board.findViewById<View>(R.id.freeLineButton)
        assertTrue(pen.isShown && pen.isEnabled)
        // The session lists a single participant, this device's Bob, and the tutor uses that id to
        // set his permission.
        val me = session().participants.single()
        tutor.letsDraw(me, false)
        // Without permission the pen is hidden, not merely disabled; it shows again once
        // permission returns.
        assertTrue(ScreenDriver.waitFor { !pen.isShown })
        tutor.letsDraw(me, true)
        assertTrue(ScreenDriver.waitFor { pen.isShown })
        // Page navigation is allowed: Bob turns the pages himself.
        board.findViewById<View>(R.id.next_page_button).performClick()
        assertTrue(ScreenDriver.waitFor { drawingFragment(board).getCurrentPageNumber() == 1 })
        board.findViewById<View>(R.id.previous_page_button).performClick()
        assertTrue(ScreenDriver.waitFor { drawingFragment(board).getCurrentPageNumber() == 0 })
        // Follower mode: the tutor turns page navigation off and goes to the second page.
        Steps.backend("PUT", "session/${tutor.sessionId}/participants-page-navigation", JSONObject().put("allowParticipantsPageNavigation", false), tutor.token)
        // Navigation was turned off on the backend just above, so the tutor's active-page action
        // moves Bob to page 1 on his own board.
        tutor.draws(ActionFactory.newAction(ActivePageAction::class.java).apply { id = "to-page-1"; pageNumber = 1 })
        assertTrue(ScreenDriver.waitFor { drawingFragment(board).getCurrentPageNumber() == 1 })
        // Joining again while navigation is off: no page buttons.
        board.finish()
        val followed = joinsByCode("bob@example.com", code, signUp = false)
        // When Bob rejoins with navigation off, the pen is still shown because permission was
        // given back above, but both page buttons are hidden.
        assertTrue(followed.findViewById<View>(R.id.freeLineButton).isShown)
        assertFalse(followed.findViewById<View>(R.id.next_page_button).isShown || followed.findViewById<View>(R.id.previous_page_button).isShown)
    }

    @Test
    fun theOwnerInvitesByEmailSeesPresenceAndRemovesAParticipant() {
        val board = ownersBoard()
        share(board)
        board.findViewById<View>(R.id.invite_button).performClick()
        val invite = child<InviteDialog>(board).requireView()
        invite.findViewById<EditText>(R.id.invite_input).setText("carl@example.com")
        invite.findViewById<View>(R.id.invite_button).performClick()
        // The invite must be stored on the backend and also listed in the dialog.
        assertTrue(ScreenDriver.waitFor { "carl@example.com" in session().invitedEmails && "carl@example.com" in texts(invite) })
        // Bob joins: online, then offline.
        val bob = OtherDevice("bob@example.com", "Bob").apply { joins(session().id) }
        // Bob's row must show his name and the online status text from the app's strings.
        assertTrue(ScreenDriver.waitFor { "Bob" in texts(invite) && text(R.string.participants_status_online) in texts(invite) })
        // Writing OFFLINE to his participant node must turn the shown status text to offline.
        bob.status(ParticipantStatus.OFFLINE)
        assertTrue(ScreenDriver.waitFor { text(R.string.participants_status_offline) in texts(invite) })
        val bobsRow = row(invite, "Bob")
        // The remove button in Bob's own row must drop him from the session and from the list.
        bobsRow.findViewById<View>(R.id.removeButton).performClick()
        assertTrue(ScreenDriver.waitFor { bob.id !in session().participants && "Bob" !in texts(invite) })
    }

    @Test
    fun theOwnerStopsAndTheParticipantsBoardTurnsReadOnly() {
        val tutor = OtherDevice("tutor@example.com", "Tess")
        // The board has one page and drawing enabled on join, so the pen starts enabled.
        val code = tutor.sharesBoard(1, JSONObject().put("drawingEnabledOnJoin", true))
        val board = joinsByCode("bob@example.com", code)
        assertTrue(board.findViewById<View>(R.id.freeLineButton).isEnabled)
        // The session is ended through the backend, as the owner's app would end it.
        Steps.backend("POST", "session/${tutor.sessionId}/finish", token = tutor.token)
        assertTrue(ScreenDriver.waitFor { text(R.string.message_session_stopped) in texts(ShadowDialog.getLatestDialog().window!!.decorView) })
        // Once the stopped notice is shown, the pen is disabled.
        assertFalse(board.findViewById<View>(R.id.freeLineButton).isEnabled)
        val drawing = drawingFragment(board)
        val before = drawing.getActionsCount()
        // A stroke on the stopped board adds no action.
        stroke(board, 400f)
        assertEquals(before, drawing.getActionsCount())
    }

    @Test
    fun theOwnersControlsFromTheBoardReachTheSession() {
        // This owner is on a paid plan, bought through the backend's Google payment call before
        // signing in.
        val board = ownersBoard(pro = true)
        share(board)
        val bob = OtherDevice("bob@example.com", "Bob").apply { joins(session().id) }
        board.findViewById<View>(R.id.invite_button).performClick()
        val invite = child<InviteDialog>(board).requireView()
        // Bob starts with drawing permission, as his permission listener reports true.
        assertTrue(ScreenDriver.waitFor { "Bob" in texts(invite) && bob.mayDraw == true })
        // Bob's drawing permission from his row, off and on again.
        row(invite, "Bob").findViewById<View>(R.id.enableDrawingButton).performClick()
        // The first tap on Bob's drawing button turns his permission off and leaves the button not
        // activated; the row is looked up afresh for each check, and a second tap turns permission
        // back on.
        assertTrue(ScreenDriver.waitFor { bob.mayDraw == false && !row(invite, "Bob").findViewById<View>(R.id.enableDrawingButton).isActivated })
        row(invite, "Bob").findViewById<View>(R.id.enableDrawingButton).performClick()
        assertTrue(ScreenDriver.waitFor { bob.mayDraw == true })
        // Page navigation from the menu's drawer: free, then followed again.
        for (allowed in listOf(true, false)) {
            // The first tap on the drawer's navigation entry must make navigation allowed, so it
            // starts off; the second tap turns it off again.
            invite.findViewById<View>(R.id.menu_button).performClick()
            ScreenDriver.idle()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.pageNavigationButton).performClick()
            assertTrue(ScreenDriver.waitFor { session().allowParticipantsPageNavigation == allowed })
        }
        // The owner adds a page and goes there: the participant is led to it.
        invite.findViewById<View>(R.id.close_button).performClick()
        ScreenDriver.idle()
        // With the invite closed, the next-page tap takes the owner to page 1, and Bob must hear
        // an active-page action for that page.
        board.findViewById<View>(R.id.next_page_button).performClick()
        assertTrue(ScreenDriver.waitFor { bob.actions.any { it is ActivePageActionDto && it.pageNumber == 1 } })
        // The owner finishes the session from the more menu: the board is left, the session ended.
        moreMenu(board, R.id.finish_session)
        // Finishing from the more menu must end the session on the backend and close the board's
        // activity.
        assertTrue(ScreenDriver.waitFor { session().finished && board.isFinishing })
    }
}
