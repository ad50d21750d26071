/*
 * Turns graph state JSON into base64 images by running a JavaScript generateImage call inside a
 * page that WebViewHelper loads from DESMOS_HTML. Each request becomes a Task with a random UUID,
 * which is registered in taskExecutor while its coroutine stays suspended. The page reports back
 * through Bridge with that id, and finishTask resumes the matching continuation. The page loads
 * lazily on the first request. Tasks posted while the state is STATE_STARTING are run by
 * WebViewHelperListener.onPageLoaded. A load error moves the state to STATE_FAILED and resumes
 * every pending task with an error.
 */
package com.zalrorex.liveboard.services

import android.app.Application
import android.webkit.JavascriptInterface
import androidx.annotation.Keep
import androidx.annotation.MainThread
import com.zalrorex.liveboard.domain.SafeTaskExecutor
import com.zalrorex.liveboard.domain.TaskExecutor
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.WebViewHelper
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class GraphToImageService private constructor(
    private val application: Application
) {
    companion object {
        const val DESMOS_HTML = "/Desmos/desmos.html"

        private var instance: GraphToImageService? = null

        //states
        const val STATE_IDEAL = 0
        /**
         * Set by start() while the page loads; requests that arrive now wait in taskExecutor until
         * onPageLoaded runs them.
         */
        const val STATE_STARTING = 1
        /**
         * Stays until releaseInstance; while it lasts, convertGraphToBase64Image returns an Error
         * without suspending.
         */
        const val STATE_FAILED = 2
        /**
         * Page is loaded, so a new task is executed as soon as it is posted.
         */
        const val STATE_STARTED = 3

        @MainThread
        fun getInstance(application: Application): GraphToImageService {
            if (instance == null) {
                LogUtils.log("Initializing", GraphToImageService::class)
                instance = GraphToImageService(application)
            }
            return instance!!
        }

        /**
         * Pending tasks are resumed with "Service stopped", and the next getInstance builds a
         * fresh service in STATE_IDEAL.
         */
        fun releaseInstance() {
            instance?.stop()
            instance = null
        }

        /**
         * Example: "data:image/png;base64,iVBOR" splits into "data:image/png" and "iVBOR";
         * substring(5) drops "data:" to give mimeType "image/png".
         */
        fun extractImageDataFromDesmosImageData(base64Image: String): ImageData {
            val s = base64Image.split(";base64,")
            return ImageData(
                mimeType = s[0].substring(5, s[0].length),
                base64Image = s[1]
            )
        }
    }

    var state = STATE_IDEAL
        private set
    private val webViewHelper = WebViewHelper(application, WebViewHelperListener())
    /**
     * Immediate dispatch runs the block at once if the caller is already on the main thread, and
     * posts it otherwise.
     */
    private val dispatcher: MainCoroutineDispatcher = Dispatchers.Main.immediate
    private var taskExecutor: TaskExecutor<Task> = object : SafeTaskExecutor<Task>(application) {
        override fun onClear() {

        }
    }

    ////////////////////////////////////////////////////////
    //////////////////////////////////////////////////// service functionality (public)

    suspend fun convertGraphToBase64Image(graphState: JSONObject): Result<ImageData> {
        // Fails fast so callers do not suspend on a page that will never load.
        if (state == STATE_FAILED) {
            return Error<ImageData>(error = "Load failed")
        }
        if (state == STATE_IDEAL) {
            start()
        }
        // Suspends until finishTask or stop resumes this continuation.
        return suspendCancellableCoroutine { continuation ->
            val taskId = UUID.randomUUID().toString()
            val task = Task(
                id = taskId,
                graphState = graphState,
                continuation = continuation
            )
            // The task is registered before it runs so the callback, the onPageLoaded flush or
            // stop can find it by id.
            taskExecutor.postStart(task)
            //execute command
            if (state == STATE_STARTED) {
                postExecution(taskId, graphState)
            }
        }
    }

    ////////////////////////////////////////////////////////
    //////////////////////////////////////////////////// service functionality (private)

    /**
     * @return whether service creation is permitted
     */
    fun start(): Boolean {
        // Returns false for every state except STATE_IDEAL, so the page is loaded at most once per
        // instance.
        if (state != STATE_IDEAL) {
            return false
        }
        LogUtils.log("Starting", GraphToImageService::class)
            //set state to starting to prevent another thread to reenter this area
            state = STATE_STARTING
            // WebView work runs on the main dispatcher; success or failure comes back through
            // WebViewHelperListener.
            taskExecutor.launch(dispatcher) {
                //prepare webview engine
                webViewHelper.prepare()
                //load desmos html
                webViewHelper.loadFromAssets(DESMOS_HTML, Bridge())
            }
        return true
    }

    private fun stop() {
        // Locks the task collection so this loop does not overlap finishTask or the onPageLoaded
        // flush.
        synchronized(taskExecutor.getTasks()) {
            for (t in taskExecutor.getTasks()) {
                t.continuation?.resume(Error("Service stopped"))
            }
        }
        taskExecutor.cancel()
        // The replacement executor starts with no tasks, so the tasks resumed above are not seen
        // again.
        taskExecutor = object : TaskExecutor<Task>(application) {
            override fun onClear() {

            }
        }
    }

    /**
     * posts the execution of the task with the given [taskId]
     */
    private fun postExecution(taskId: String, graphState: JSONObject) {
        taskExecutor.launch(dispatcher) {
            executeCommand(taskId, graphState)
        }
    }

    /**
     * executes the given [taskId]
     */
    private fun executeCommand(taskId: String, graphState: JSONObject) {
        // Produces for example javascript:generateImage('<uuid>', {...}), with the JSONObject's
        // text inlined as a JavaScript object literal.
        webViewHelper.runJSCommand(buildString {
            append("javascript:generateImage")
            append("('")
            append(taskId)
            append("', ")
            append(graphState)
            append(")")
        })
    }

    /**
     * finishes the task with the given [taskId]
     */
    private fun finishTask(taskId: String, base64Image: String?, error: String?) {
        // Only the first task with a matching id is ended. Ids with no matching task are ignored.
        synchronized(taskExecutor.getTasks()) {
            for (t in taskExecutor.getTasks()) {
                if (t.id == taskId) {
                    taskExecutor.postEnd(t)
                    t.continuation?.resume(
                        if (base64Image != null) {
                            val extractImageDataFromDesmosImageData =
                                extractImageDataFromDesmosImageData(base64Image)
                            Success(extractImageDataFromDesmosImageData)
                        } else Error<ImageData>(error ?: "Invalid syntax")
                    )
                    return
                }
            }
        }
    }

    /**
     * sends a local broadcast for all other components and views depending on the service
     * can have a null [exception]
     */
    private fun postGloballyServicePrepared(exception: Exception?): Job {
        return taskExecutor.launch(dispatcher) {
            val task = LocalPostManager.Task(6)
            // The result code separates a clean load (1) from a failed one (2) for whoever
            // receives this post.
            task.result = if (exception == null) 1 else 2
            LocalPostManager.getInstance(application).postEnd(task)
        }
    }

    ////////////////////////////////////////////////////////
    //////////////////////////////////////////////////// inner classes

    @Keep
    inner class Bridge {
        @JavascriptInterface
        fun onImageRenderingFinished(taskId: String?, graphState: String, base64Image: String) {
            // JavascriptInterface methods are called off the main thread. A null id is dropped
            // because no task could match it.
            taskExecutor.launch(Dispatchers.IO) {
                if (taskId == null) return@launch
                finishTask(
                    taskId = taskId,
                    base64Image = base64Image,
                    null
                )
            }
        }
        @JavascriptInterface
        fun onError(taskId: String?, error: String) {
            taskExecutor.launch(Dispatchers.IO) {
                if (taskId == null) return@launch
                finishTask(
                    taskId = taskId,
                    null,
                    error = error
                )
            }

        }
    }

    private inner class WebViewHelperListener : WebViewHelper.Listener {
        override fun onError(e: Exception) {
            LogUtils.logException(e)
            // The failed state is set before stop, so later requests get "Load failed" rather than
            // restarting.
            state = STATE_FAILED
            postGloballyServicePrepared(e)
            stop()
        }

        override fun onPageLoaded() {
            // The state is set before the flush, so requests arriving from now on execute directly
            // instead of waiting.
            state = STATE_STARTED
            postGloballyServicePrepared(null)
            //check for pending tasks
            synchronized(taskExecutor.getTasks()) {
                // Runs each task that was queued while the page was still loading.
                for (t in taskExecutor.getTasks()) {
                    executeCommand(t.id, t.graphState)
                }
            }
        }
    }

    ////////////////////////////////////////////////////////
    //////////////////////////////////////////////////// data classes

    private class Task(
        val id: String,
        val graphState: JSONObject,
        val continuation: CancellableContinuation<com.zalrorex.liveboard.services.Result<ImageData>>? = null
    ) : TaskExecutor.Task(0, TaskExecutor.TASK_FLAG_ALL)

    /**
     * The image's MIME type and base64 payload, with the data-URL prefix removed.
     */
    class ImageData(
        val mimeType: String,
        val base64Image: String
    )

}
