package com.zalrorex.liveboard.authentication

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Drives the compose screens of an activity's window the way a user does, through the actions
 * their elements offer (a tap, typing into a field).
 */
object ScreenDriver {

    /** Lets the main thread run its messages and frames for a while. */
    fun idle(millis: Long = 300) {
        repeat((millis / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    /** Idles until the condition holds or the time runs out; background work (the server) needs time. */
    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            idle(100)
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    private fun roots(view: View, into: MutableList<ViewRootForTest>) {
        if (view is ViewRootForTest) into += view
        if (view is ViewGroup) for (i in 0 until view.childCount) roots(view.getChildAt(i), into)
    }

    fun nodes(activity: Activity): List<SemanticsNode> {
        val roots = mutableListOf<ViewRootForTest>()
        roots(activity.window.decorView, roots)
        return roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }

    fun shows(activity: Activity, text: String) = texts(activity).any { it == text }

    /** Taps the element that shows the text. */
    fun click(activity: Activity, text: String) {
        idle()
        val node = nodes(activity).first { node ->
            SemanticsActions.OnClick in node.config &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the n-th input field of the screen (counted from the top, from 0). */
    fun type(activity: Activity, field: Int, text: String) {
        idle()
        val fields = nodes(activity).filter { SemanticsActions.SetText in it.config }
            .sortedBy { it.boundsInRoot.top }
        fields[field].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
        // The frame a device draws after typing: the field's text is laid out anew
        mutableListOf<ViewRootForTest>().also { roots(activity.window.decorView, it) }.forEach { it.measureAndLayoutForTest() }
    }

    /** The activity the program asked to start last, if any (Robolectric records it). */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Android's test devices run with animations off: the sign-in screen's board animation loops
     * forever, and Robolectric's looper would play it without end when it idles.
     */
    fun animationsOff() {
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /** Starts an activity for the intent as Android does: created, resumed, with window focus. */
    fun start(intent: Intent): Activity {
        animationsOff()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get()
    }

    /** Starts each activity the program asks for in turn, until one stays; returns that one. */
    fun follow(first: Activity): Activity {
        var current = first
        while (true) {
            idle()
            current = start(nextStarted() ?: return current)
        }
    }

    /** Draws the activity's window into a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
