package com.zalrorex.liveboard.board

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.CreateBoardOptions
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import org.junit.Assert.assertTrue

/** The tools' steps: touches as a finger gives them (through the view's window, at its place there), and what the board keeps. */
object ToolSteps {
    private fun send(root: View, action: Int, points: List<Pair<Float, Float>>, down: Long, at: Long) {
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second; pressure = 1f; size = 1f } }
        val event = MotionEvent.obtain(down, at, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        root.dispatchTouchEvent(event)
        event.recycle()
    }

    /** A point of the view (in its own coordinates) in its window. */
    fun onScreen(view: View, x: Float, y: Float): Pair<Float, Float> {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        return at[0] + x to at[1] + y
    }

    /** A finger that moves through the points (view coordinates) and lifts. */
    fun drag(view: View, vararg points: Pair<Float, Float>) {
        val root = view.rootView
        val start = SystemClock.uptimeMillis()
        val screen = points.map { onScreen(view, it.first, it.second) }
        send(root, MotionEvent.ACTION_DOWN, listOf(screen.first()), start, start)
        screen.forEachIndexed { i, p -> if (i > 0) send(root, MotionEvent.ACTION_MOVE, listOf(p), start, start + 20L * i) }
        send(root, MotionEvent.ACTION_UP, listOf(screen.last()), start, start + 20L * screen.size)
        ScreenDriver.idle()
    }

    /** Two fingers that move from one pair of points to the other in steps (view coordinates). */
    fun pinch(view: View, from: List<Pair<Float, Float>>, to: List<Pair<Float, Float>>) {
        val root = view.rootView
        val start = SystemClock.uptimeMillis()
        fun at(step: Int) = from.indices.map { i -> onScreen(view, from[i].first + (to[i].first - from[i].first) * step / 10, from[i].second + (to[i].second - from[i].second) * step / 10) }
        send(root, MotionEvent.ACTION_DOWN, at(0).take(1), start, start)
        send(root, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), at(0), start, start + 10)
        for (step in 1..10) send(root, MotionEvent.ACTION_MOVE, at(step), start, start + 10L + 20 * step)
        send(root, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), at(10), start, start + 240)
        send(root, MotionEvent.ACTION_UP, at(10).take(1), start, start + 250)
        ScreenDriver.idle()
    }

    /** A short tap at the view's centre, which must be shown to be tapped. */
    fun tap(view: View) {
        ScreenDriver.idle()
        assertTrue("$view is not shown", view.isShown && view.width > 0 && view.height > 0)
        tap(view, view.width / 2f, view.height / 2f)
    }

    /** The views of the type in the view's tree. */
    fun <T> views(view: View, type: Class<T>): List<T> = (if (type.isInstance(view)) listOf(type.cast(view)) else emptyList()) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it), type) } } ?: emptyList())

    /** The view with the id that shows on the screen (option screens and toolbars repeat ids). */
    fun <T : View> shown(activity: Activity, id: Int): T {
        ScreenDriver.idle()
        @Suppress("UNCHECKED_CAST")
        return views(activity.window.decorView, View::class.java).single { it.id == id && it.isShown } as T
    }

    /** What the view shows, drawn into a bitmap. */
    fun drawn(view: View): Bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /** The board's ratio of its page to the 960px reference page, by which the tools scale their sizes. */
    fun ratio(activity: Activity) = ViewModelProvider(activity as FragmentActivity)[BoardViewModel::class.java].ratio.value

    fun tap(activity: Activity, id: Int) = tap(shown<View>(activity, id))

    /** A short tap at a point of the view. */
    fun tap(view: View, x: Float, y: Float) {
        val root = view.rootView
        val start = SystemClock.uptimeMillis()
        val point = listOf(onScreen(view, x, y))
        send(root, MotionEvent.ACTION_DOWN, point, start, start)
        send(root, MotionEvent.ACTION_UP, point, start, start + 50)
        ScreenDriver.idle()
    }

    /** Taps the list's item at the position. */
    fun tapItem(activity: Activity, id: Int, position: Int) = tapItem(shown<RecyclerView>(activity, id), position)

    fun tapItem(list: RecyclerView, position: Int) {
        ScreenDriver.idle()
        tap(list.findViewHolderForAdapterPosition(position)!!.itemView)
    }

    /** A board made as the dashboard's create drawer makes it. */
    fun newBoard(): DrawingEntity = BoardSteps.taskResult<DrawingEntity>(SessionTaskExecutor.TASK_CREATE_SESSION) {
        createSession(CreateBoardOptions(landscape = false), BoardOpenType.CreateBoardType.Portrait)
    }.first

    /** The actions the page keeps in storage, oldest first. */
    fun saved(boardId: Long, page: Int = 0): List<Action> = ActionManager.getPageActions(boardId, page)
}
