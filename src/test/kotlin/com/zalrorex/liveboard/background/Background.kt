package com.zalrorex.liveboard.background

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.click
import com.zalrorex.liveboard.authentication.ScreenDriver.type
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.app
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.board.BoardSteps
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.pages.activities.BoardActivity
import com.zalrorex.liveboard.pages.base.BaseOnBoardingFragment
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.services.RecorderService
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** What the background jobs' tests share: an account signed in on this device, and Android's part for the app's services. */
object Background {
    const val PASSWORD = "secret123"

    /** Starts the activity the intent names as Android does (created, resumed, with window focus). */
    fun open(intent: Intent): ActivityController<Activity> {
        ScreenDriver.animationsOff()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true)
    }

    /** The user leaves the screen: paused, stopped and destroyed, so it no longer observes the app's tasks. */
    fun ActivityController<Activity>.leave() {
        pause().stop().destroy()
    }

    /** An account made on the web app, signed in on this device through the sign-in screen; returns the MainActivity it reaches. */
    fun signIn(email: String): ActivityController<Activity> {
        Steps.device()
        Steps.signUpOnBackend(email, PASSWORD)
        val signIn = Steps.signInScreen()
        click(signIn, text(R.string.log_in))
        click(signIn, text(R.string.continue_with_email))
        type(signIn, 0, email)
        type(signIn, 1, PASSWORD)
        click(signIn, text(R.string.log_in))
        return open(Steps.waitForStarted(Steps.MAIN))
    }

    /** The board BoardActivity is started for, followed into it: it shows the board's first page. */
    fun boardOpened(): DrawingEntity {
        service(RecorderService::class.java)
        val board = open(Steps.waitForStarted(Steps.BOARD))
        // A tour the account has not seen shows over its own new board first; the user closes it
        ScreenDriver.idle()
        (board.get() as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<BaseOnBoardingFragment>()
            .forEach { it.requireView().findViewById<View>(R.id.cancel_button).performClick() }
        assertEquals(0, BoardSteps.drawingFragment(board.get()).getCurrentPageNumber())
        board.leave()
        return DrawingManager.getBoard(board.get().intent.getLongExtra(BoardActivity.EXTRA_DRAWING_ID, 0))!!
    }

    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /** The app's service of that class as Android keeps it: created once, and what binding to it reaches. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(type: Class<T>): T = services.getOrPut(type.name) {
        Robolectric.buildService(type).create().also {
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, type), it.get().onBind(Intent(app, type)))
        }
    }.get() as T

    /** Delivers each start command the app has sent, in order, to its service as Android does; returns their intents. */
    fun runStartedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList().onEach { intent ->
        @Suppress("UNCHECKED_CAST")
        service(Class.forName(intent.component!!.className) as Class<Service>).onStartCommand(intent, 0, ++startId)
    }
}
