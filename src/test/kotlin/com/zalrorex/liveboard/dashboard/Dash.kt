package com.zalrorex.liveboard.dashboard

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.widget.TextView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.click
import com.zalrorex.liveboard.authentication.ScreenDriver.idle
import com.zalrorex.liveboard.authentication.ScreenDriver.type
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps
import com.zalrorex.liveboard.authentication.Steps.signInScreen
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.services.UploadRecordingService
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Drives the dashboard's view screens as a user does: taps on what a window shows (the activity,
 * its dialogs and popups), typing into fields.
 */
object Dash {
    /** Signs in by email on the sign-in screens; returns the MainActivity they start, showing the dashboard. */
    fun signIn(email: String, password: String = "secret123"): Activity {
        BoardSteps.device()
        // Binding the declared UploadRecordingService gives its binder, as Android does
        val upload = Robolectric.buildService(UploadRecordingService::class.java).create().get()
        shadowOf(Steps.app).setComponentNameAndServiceForBindServiceForIntent(Intent(Steps.app, UploadRecordingService::class.java),
            ComponentName(Steps.app, UploadRecordingService::class.java), upload.onBind(Intent()))
        val signIn = signInScreen()
        click(signIn, text(R.string.log_in))
        click(signIn, text(R.string.continue_with_email))
        type(signIn, 0, email)
        type(signIn, 1, password)
        click(signIn, text(R.string.log_in))
        return ScreenDriver.start(Steps.waitForStarted(Steps.MAIN)).also { idle(1000) }
    }

    /** The root views of the windows on the screen, topmost last. */
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").also { it.isAccessible = true }.get(instance) as List<View>
        // The top activity's window and the dialogs and popups above it
        val top = views.indexOfLast { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION }
        return views.drop(top.coerceAtLeast(0))
    }

    private fun tree(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(tree(view.getChildAt(i)))
    }

    /** The views shown now, on every window, topmost window first. */
    fun shown(): List<View> = windows().reversed().flatMap { tree(it).filter { v -> v.isShown && v.getGlobalVisibleRect(Rect()) }.toList() }

    fun texts(): List<String> = shown().mapNotNull { (it as? TextView)?.text?.toString() }

    fun shows(text: String) = texts().any { it == text }

    fun view(text: String): View = shown().firstOrNull { (it as? TextView)?.text?.toString() == text }
        ?: throw AssertionError("No view shows \"$text\"; shown: ${texts()}")

    /** Opens the menu of the first card showing the name. */
    fun menu(name: String) = tap((view(name).parent as View).findViewById<View>(R.id.header_icon_end))

    fun <T : View> view(id: Int): T {
        @Suppress("UNCHECKED_CAST")
        return (shown().firstOrNull { it.id == id } ?: throw AssertionError("No view ${Steps.app.resources.getResourceName(id)} shown")) as T
    }

    /** A finger's tap at the view's centre, on its window. */
    fun tap(view: View) {
        idle()
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        // The finger lands on the part of the view that shows (the recording controller's button rests half past the edge)
        val shown = Rect()
        if (!view.getGlobalVisibleRect(shown)) shown.set(at[0], at[1], at[0] + view.width, at[1] + view.height)
        val x = shown.exactCenterX()
        val y = shown.exactCenterY()
        val root = view.rootView
        val time = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /** A finger drawn down from the view's top, as a user pulls a list to refresh it. */
    fun pull(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + 10f
        val root = view.rootView
        val time = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..20) root.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 16, MotionEvent.ACTION_MOVE, x, y + i * 40f, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_UP, x, y + 800f, 0))
        idle()
        // The spinner's move to its place ends in View.onAnimationEnd, which starts the refresh;
        // Robolectric's animation runner ends the animation without it, so its end is delivered here
        if (view is SwipeRefreshLayout && view.isRefreshing)
            (SwipeRefreshLayout::class.java.getDeclaredField("mRefreshListener").also { it.isAccessible = true }
                .get(view) as Animation.AnimationListener).onAnimationEnd(null)
        idle()
    }

    /** The account's token on the web app, to change its data as another device does. */
    fun webToken(email: String, password: String = "secret123"): String = Steps.backend("POST", "auth/sign-in",
        org.json.JSONObject().put("email", email).put("password", password)).getString("accessToken")

    /** A recording another device of the account uploaded; returns its id on the backend. */
    fun recordingOnBackend(token: String, name: String, groupId: String? = null): String {
        val recording = Steps.backend("POST", "recording", org.json.JSONObject().put("fileName", "$name.mp4").put("groupId", groupId), token)
        val upload = java.net.URL(recording.getString("uploadUrl")).openConnection() as java.net.HttpURLConnection
        upload.requestMethod = "PUT"
        upload.doOutput = true
        upload.outputStream.use { it.write(ByteArray(64) { i -> i.toByte() }) }
        check(upload.responseCode == 200)
        return Steps.backend("PUT", "recording/${recording.getString("id")}/uploaded", org.json.JSONObject(), token).getString("id")
    }

    fun tap(text: String) = tap(view(text))

    fun tap(id: Int) = tap(view<View>(id))

    /** Types into a field as the keyboard does: the field gets focus, then its text. */
    fun type(field: EditText, text: String) {
        field.requestFocus()
        field.setText(text)
        field.setSelection(field.text.length)
        idle()
    }

    fun waitShows(text: String) = assertTrue("\"$text\" not shown; shown: ${texts()}", waitFor { shows(text) })
}
