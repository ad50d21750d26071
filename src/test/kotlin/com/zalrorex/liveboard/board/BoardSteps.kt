package com.zalrorex.liveboard.board

import android.app.Activity
import android.content.ComponentName
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.pages.DrawingFragment
import com.zalrorex.liveboard.pages.activities.BoardActivity
import com.zalrorex.liveboard.pages.fragments.BoardFragment
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.RecorderService
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The steps the board's job tests share: a signed-in account, and opening a board as the dashboard does. */
object BoardSteps {
    private val owner = object : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
    }

    /** The device's RecorderService, which binding it gives; a start of it runs there. */
    lateinit var recorder: RecorderService

    /** The device as Steps.device(), where binding the declared RecorderService gives its binder as Android does. */
    fun device() {
        Steps.device()
        recorder = Robolectric.buildService(RecorderService::class.java).create().get()
        shadowOf(Steps.app).setComponentNameAndServiceForBindService(
            ComponentName(Steps.app, RecorderService::class.java), recorder.onBind(null))
    }

    /** An account made on the web app (unless it exists, with the plan bought there, if given), signed in here as the sign-in screen does it. */
    fun signedIn(email: String, signUp: Boolean = true, plan: String? = null) {
        device()
        if (signUp) Steps.signUpOnBackend(email, "secret123")
        plan?.let { synchronized(LocalBackend.state) { LocalBackend.state.userByEmail(email)!!.planId = it } }
        var signedIn = false
        AccountTaskExecutor.getInstance(Steps.app).apply {
            addObserver(owner) { if (it.task == AccountTaskExecutor.TASK_SIGN_IN && it.result == 1) signedIn = true }
            signIn(email, "secret123")
        }
        assertTrue(ScreenDriver.waitFor { signedIn })
        assertEquals(email, AccountPreferencesFactory.accountsPreferences.getCurrentAccount()?.email)
    }

    /** The result data of the session task, once it has ended well. */
    fun <T> taskResult(task: Int, start: SessionTaskExecutor.() -> Unit): Pair<T, Any?> {
        var ended: SessionTaskExecutor.Task? = null
        val executor = SessionTaskExecutor.getInstance(Steps.app)
        executor.addObserver(owner) { if (it.task == task && it.result == 1) ended = it }
        executor.start()
        assertTrue("task $task did not end", ScreenDriver.waitFor(20_000) { ended != null })
        @Suppress("UNCHECKED_CAST")
        return (ended!!.data as T) to ended!!.returnData
    }

    /** Opens the board as MainActivity.openBoard does: the session opened, then BoardActivity started for it. */
    fun openAsDashboard(boardId: Long): FragmentActivity {
        val (board, type) = taskResult<DrawingEntity>(SessionTaskExecutor.TASK_OPEN_SESSION) { openSession(boardId, BoardOpenType.List) }
        return ScreenDriver.start(BoardActivity.makeIntent(Steps.app, board.id, type as BoardOpenType)) as FragmentActivity
    }

    fun drawingFragment(board: Activity): DrawingFragment {
        ScreenDriver.idle()
        val boardFragment = (board as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<BoardFragment>().single()
        return boardFragment.childFragmentManager.fragments.filterIsInstance<DrawingFragment>().single()
    }
}
