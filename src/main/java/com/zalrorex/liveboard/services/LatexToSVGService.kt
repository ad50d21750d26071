/*
 * Turns LaTeX strings into SVG markup by having a WebView render them with a MathJax page loaded
 * from assets, and offers both a callback form and a suspending form. Each request becomes a Task
 * with a random UUID id that is held in the task executor. When the page reports it has loaded,
 * every pending task is sent to it as a JavaScript call. The page answers through Bridge, and the
 * answer is matched to its task by id and handed to the task's continuation or callback. The state
 * moves from STATE_IDEAL to STATE_STARTING on the first request, then to STATE_STARTED or
 * STATE_FAILED; a load error answers every pending task with an error.
 */
package com.zalrorex.liveboard.services

import android.app.Application
import android.webkit.JavascriptInterface
import androidx.annotation.Keep
import androidx.annotation.MainThread
import com.caverock.androidsvg.SVG
import com.zalrorex.liveboard.domain.SafeTaskExecutor
import com.zalrorex.liveboard.domain.TaskExecutor
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.WebViewHelper
import java.io.ByteArrayInputStream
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

class LatexToSVGService private constructor(private val application: Application) {

    /**
     * Object that is passed to the loaded page; the page reports each finished render by calling
     * onSvgRendered with the id it was given in executeCommand.
     */
    @Keep
    inner class Bridge {

        @JavascriptInterface
        fun onSvgRendered(taskId: String, svgString: String?, error: String?) {
            // Finishing happens on the IO dispatcher, and finishTask holds the task-list lock
            // while it searches.
            taskExecutor.launch(Dispatchers.IO) {
                finishTask(taskId, svgString, error)
            }
        }
    }
    

    private inner class WebViewHelperListener : WebViewHelper.Listener {
        override fun onPageLoaded() {
            // Tasks posted while the page was still loading only wait in the executor, so they are
            // all sent here; tasks posted after this point are sent by postExecution.
            state = STATE_STARTED
            postGloballyServicePrepared(null)
            taskExecutor.getTasks().forEach { task ->
                executeCommand(task.id, task.latex)
            }
        }

        override fun onError(e: Exception) {
            LogUtils.logException(e)

            // With STATE_FAILED set, later convertToSvg calls return "Load failed" at once instead
            // of queueing.
            state = STATE_FAILED
            postGloballyServicePrepared(e)
            stop()
        }
    }

    private val webViewHelper = WebViewHelper(application, WebViewHelperListener())

    /**
     * Work launched on this dispatcher runs on the main thread, and it runs without re-dispatch
     * when the caller is already there.
     */
    private val dispatcher: MainCoroutineDispatcher = Dispatchers.Main.immediate

    private var taskExecutor: TaskExecutor<Task> = object : SafeTaskExecutor<Task>(application) {
        override fun onClear() {
        }
    }

    /**
     * Each convertToSvg overload sets exactly one of continuation or callback, and postResult
     * delivers to whichever one is present.
     */
    private class Task(
        val id: String,
        val latex: String,
        val continuation: CancellableContinuation<com.zalrorex.liveboard.services.Result<String>>? = null,
        val callback: Callback? = null
    ) : TaskExecutor.Task(0, TaskExecutor.TASK_FLAG_ALL)

    interface Callback {
        fun onFinished(result: Result<String>)
    }

    companion object {
        const val STATE_IDEAL = 0
        const val STATE_STARTING = 1
        const val STATE_FAILED = 2
        const val STATE_STARTED = 3
        private const val MATHJAX_HTML = "/MathJaxAndroid/mathjax.html"

        private var instance: LatexToSVGService? = null

        /**
         * The check and the assignment of instance are not synchronized, so calls must come from
         * the main thread.
         */
        @MainThread
        fun getInstance(application: Application): LatexToSVGService {
            if (instance == null) {
                LogUtils.log("Initializing", LatexToSVGService::class)

                instance = LatexToSVGService(application)
            }

            return instance!!
        }

        /**
         * After release, the next getInstance call builds a new service that starts in
         * STATE_IDEAL.
         */
        fun releaseInstance() {
            instance?.stop()

            instance = null
        }
    }

    var state: Int = STATE_IDEAL
        private set

    /**
     * Parses the SVG text as UTF-8 into an SVG object, so the callback receives either an SVG with
     * a null message, or null with the error text.
     */
    fun convertToSvgObj(latex:String, callback:(SVG?,String?)->Unit){
        convertToSvg(latex, object :Callback{
            override fun onFinished(result: Result<String>) {
                if(result is Success){
                    val inputstream = ByteArrayInputStream(
                        result.data.toByteArray(
                            charset = Charsets.UTF_8
                        )
                    )
                    val svgObj = SVG.getFromInputStream(inputstream)
                    callback(svgObj, null)
                }
                else if(result is Error){
                    callback(null, result.error)
                }
            }
        })
    }

    /**
     * Starts loading on the first call. If the page is already running, the task is executed at
     * once; otherwise it waits in the executor until onPageLoaded.
     */
    fun convertToSvg(latex: String, callback: Callback) {
        if (state == STATE_FAILED) {
            return callback.onFinished(Error("Load failed"))
        }

        if (state == STATE_IDEAL) {
            start()
        }

        val taskId = UUID.randomUUID().toString()
        taskExecutor.postStart(Task(taskId, latex, callback = callback))

        if (state == STATE_STARTED) {
            postExecution(taskId, latex)
        }
    }

    suspend fun convertToSvg(latex: String): Result<String> {
        if (state == STATE_FAILED) {
            return Error("Load failed")
        }

        if (state == STATE_IDEAL) {
            start()
        }

        // The continuation is stored in the Task, and postResult resumes it when the page answers
        // or when stop runs.
        return suspendCancellableCoroutine { continuation ->
            val taskId = UUID.randomUUID().toString()
            taskExecutor.postStart(Task(taskId, latex, continuation = continuation))

            if (state == STATE_STARTED) {
                postExecution(taskId, latex)
            }
        }
    }

    fun start(): Boolean {
        // Returns false unless the state is STATE_IDEAL, so only one call ever begins loading the
        // page.
        if (state != STATE_IDEAL) {
            return false
        }

        LogUtils.log("Starting", LatexToSVGService::class)
        state = STATE_STARTING

        taskExecutor.launch(dispatcher) {
            webViewHelper.prepare()
            webViewHelper.loadFromAssets(MATHJAX_HTML, Bridge())
        }

        return true
    }

    /**
     * Answers every pending task with "Service stopped" while holding the list lock, then cancels
     * the executor and replaces it with a new one, so later launches still have a live scope.
     */
    private fun stop() {
        synchronized(taskExecutor.getTasks()) {
            taskExecutor.getTasks().forEach {
                postResult(it, Error("Service stopped"))
            }
        }

        taskExecutor.cancel()
        taskExecutor = object : TaskExecutor<Task>(application) {
            override fun onClear() {

            }
        }
    }

    private fun postExecution(
        taskId: String,
        latex: String
    ) {
        taskExecutor.launch(dispatcher) {
            executeCommand(taskId, latex)
        }
    }

    private fun executeCommand(taskId: String, latex: String) {
        val args = JSONObject().apply {
            put("text", latex)
        }

        // The JSONObject prints as a JSON literal with the LaTeX escaped, for example
        // renderSVG('id', {"text":"x^2"}); the id is a UUID string, so it contains only hex digits
        // and hyphens.
        val javascript = "javascript:renderSVG('$taskId', $args)"

        webViewHelper.runJSCommand(javascript)
    }

    /**
     * Ends and answers only the first task whose id matches, and ids that do not match any task
     * are ignored. A null svgString with a null error is reported as "Invalid syntax".
     */
    internal fun finishTask(taskId: String, svgString: String?, error: String?) {
        synchronized(taskExecutor.getTasks()) {
            taskExecutor.getTasks().forEach {
                if (it.id == taskId) {
                    taskExecutor.postEnd(it)
                    postResult(it, if (svgString != null) Success(svgString) else Error(error ?: "Invalid syntax"))
                    return
                }
            }
        }
    }

    // Notifies globally that preparation ended: task 2, result 1 on success and 2 on failure.
    private fun postGloballyServicePrepared(error: Exception?): Job = taskExecutor.launch(dispatcher) {
        LocalPostManager.getInstance(application).postEnd(
            LocalPostManager.Task(
                2
            ).apply {
                result = if (error == null) 1 else 2
            }
        )
    }

    private fun postResult(
        it: Task,
        result: Result<String>
    ) {
        // The continuation is resumed on whatever thread calls this method, while callbacks are
        // always launched onto the main dispatcher.
        it.continuation?.resume(result)

        it.callback?.let { callback ->
            taskExecutor.launch(dispatcher) {
                callback.onFinished(result)
            }
        }
    }
}
