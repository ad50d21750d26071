/*
 * Simulates Firebase pushes by building the app's messaging service and calling onMessageReceived
 * on it directly. The notification it posts is then read back from the shadow NotificationManager.
 * Tapping replays the notification's content intent and opens the activity it starts, which must
 * be MainActivity. A URL push to the plan page must show the subscription dialog. An invitation
 * sent by a second account through the backend must target this device's registered token, and
 * tapping it opens the session's board and adds the user as a participant.
 */
package com.zalrorex.liveboard.background

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import androidx.fragment.app.FragmentActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.nextStarted
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.app
import com.zalrorex.liveboard.authentication.Steps.backend
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.background.Background.leave
import com.zalrorex.liveboard.background.Background.open
import com.zalrorex.liveboard.notification.NotificationService
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import localbackend.LocalBackend
import localbackend.Realtime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** An invitation push shows a notification whose tap joins the session on the board; a URL push opens what it names. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PushJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(app)
    }

    /** FCM hands a push to this device's messaging service; returns the notification it shows under that id. */
    private fun deliver(data: Map<String, String>, id: Int): Notification {
        // A fresh service instance for each push; only its create step runs before the message is
        // handed to it.
        Robolectric.buildService(NotificationService::class.java).create().get()
            .onMessageReceived(RemoteMessage(data, RemoteMessage.Notification("LiveBoard", "Open")))
        // The notification is looked up by the id the service posts that kind of push under.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
    }

    /** Taps the notification: the activity its content intent starts, as Android starts it. */
    private fun tap(notification: Notification): ActivityController<Activity> {
        notification.contentIntent.send()
        // nextStarted reads the activity start that the PendingIntent produced; the start is only
        // carried out once open runs it.
        val started = nextStarted()!!
        assertEquals(Steps.MAIN, started.component!!.className)
        return open(started)
    }

    @Test
    fun anInvitationPushOpensTheSessionAndAUrlPushTheLinkedScreen() {
        Background.signIn("ann@example.com").leave()

        // The link is built from the app_url resource, so the test follows whatever host that
        // resource names.
        val plan = tap(deliver(mapOf("urlToOpen" to text(R.string.app_url) + "/profile/plan"), NotificationService.OPEN_URL_NOTIFICATION_ID))
        assertTrue(waitFor { (plan.get() as FragmentActivity).supportFragmentManager.fragments.any { it is SubscriptionDialog } })
        plan.leave()

        // A second account made directly on the backend; its returned token authorises the session
        // calls below.
        val tutor = Steps.signUpOnBackend("tutor@example.com", Background.PASSWORD)
        val sessionId = backend("POST", "session", JSONObject().put("name", "Algebra"), tutor).getString("id")
        backend("POST", "session/$sessionId/share", JSONObject(), tutor)
        // The invite names this device's account by email and is sent after the session has been
        // shared.
        backend("POST", "session/$sessionId/invite", JSONObject().put("emails", JSONArray().put("ann@example.com")), tutor)
        // The backend pushes the invitation to the token this device registered
        val (token, data) = Realtime.pushes.single()
        // The push's target must be the token FirebaseMessaging gave this device, which shows that
        // sign-in registered it.
        assertEquals(FirebaseMessaging.getInstance().token.result, token)
        tap(deliver(data, NotificationService.INVITE_NOTIFICATION_ID))
        // boardOpened also closes any onboarding tour, so serverId is read from the board the tap
        // actually opened.
        assertEquals(sessionId, Background.boardOpened().serverId)
        assertTrue(LocalBackend.state.sessions[sessionId]!!.participants.contains(LocalBackend.state.userByEmail("ann@example.com")!!.id))
    }
}
