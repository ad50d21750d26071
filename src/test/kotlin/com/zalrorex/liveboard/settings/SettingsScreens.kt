package com.zalrorex.liveboard.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.click
import com.zalrorex.liveboard.authentication.ScreenDriver.idle
import com.zalrorex.liveboard.authentication.ScreenDriver.type
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.pages.activities.SettingsActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Drives the settings screens as a user does: taps on what the windows show, typing, scrolling the list. */
object SettingsScreens {
    /** Signs in by email on the sign-in screens (the launcher's, unless given); returns the MainActivity intent they start. */
    fun signIn(email: String, password: String = "secret123", signIn: Activity? = null): Intent {
        Steps.device()
        val signIn = signIn ?: Steps.signInScreen()
        click(signIn, text(R.string.log_in))
        click(signIn, text(R.string.continue_with_email))
        type(signIn, 0, email)
        type(signIn, 1, password)
        click(signIn, text(R.string.log_in))
        return Steps.waitForStarted(Steps.MAIN)
    }

    /** Signs in on the sign-in screens; returns the dashboard MainActivity shows. */
    fun dashboard(email: String): Activity = ScreenDriver.start(signIn(email)).also { idle(1000) }

    /** The dashboard's account tab opens the account drawer; its account row starts SettingsActivity. */
    fun openSettings(): Activity {
        tap(view(R.id.bottom_nav_account))
        tap(view(R.id.account).also { assertTrue("the drawer's account row is off the screen", onScreen(it)) })
        return startSettings(Steps.waitForStarted(SETTINGS))
    }

    /** The intent the account drawer starts settings with. */
    val drawersIntent get() = Intent().setClassName(Steps.app, SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

    /** Starts SettingsActivity for the intent as Android does, kept so that it can be destroyed once it finishes. */
    fun startSettings(intent: Intent): Activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        .windowFocusChanged(true).also { opened += it }.get().also { idle(500) }
    private val opened = mutableListOf<ActivityController<SettingsActivity>>()
    const val SETTINGS = "com.zalrorex.liveboard.pages.activities.SettingsActivity"

    /** Android destroys an activity that finished; Robolectric leaves that to the test. */
    fun destroyFinished() = opened.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }

    /** The root views of the windows on the screen, topmost last. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.getDeclaredField("mViews").also { it.isAccessible = true }.get(instance) as List<View>).toList()
    }

    private fun tree(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(tree(view.getChildAt(i)))
    }

    /** The views shown now, topmost window first. */
    fun shown(): List<View> = windows().reversed().flatMap { tree(it).filter { v -> v.isShown }.toList() }

    fun texts() = shown().mapNotNull { (it as? TextView)?.text?.toString() }

    fun view(id: Int): View = shown().firstOrNull { it.id == id }
        ?: throw AssertionError("No view ${Steps.app.resources.getResourceName(id)} shown")

    /** The view showing the text on screen; the top window's lists are swiped up to it first, as a finger does. */
    fun view(text: String): View {
        repeat(10) {
            shown().firstOrNull { (it as? TextView)?.text?.toString() == text && onScreen(it) }?.let { return it }
            tree(windows().last()).filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { swipeUp(it) }
        }
        throw AssertionError("No view shows \"$text\" on screen; shown: ${texts()}")
    }

    private fun onScreen(view: View) = Rect().let { view.getGlobalVisibleRect(it) && it.height() == view.height }

    private fun swipeUp(list: View) {
        val seen = Rect().also { list.getGlobalVisibleRect(it) }
        val x = seen.exactCenterX()
        var time = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = list.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time.also { time += 20 }, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, seen.bottom - 10f)
        for (y in (seen.bottom - 30) downTo (seen.top + 10) step 20) touch(MotionEvent.ACTION_MOVE, y.toFloat())
        touch(MotionEvent.ACTION_UP, seen.top + 10f)
        idle()
    }

    /** A finger's tap at the view's centre, on its window. */
    fun tap(view: View) {
        idle()
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    fun tap(text: String) = tap(view(text))

    /** The back key, on the topmost window. */
    fun back() {
        val top = windows().last()
        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }
}
