/*
 * Shows a full-size dialog with a WebView that loads a Desmos page from assets, loads an optional
 * starting graph into it, and hands the edited graph back to a listener. When the page finishes
 * loading, WebViewHelperListener marks the view ready and sends the original state through
 * setState. The apply button marks a render as pending and calls getImage in the page. The page
 * replies through Bridge, which posts to the main-thread handler before it touches fields, calls
 * the listener or dismisses. Together, isWebViewReady and executingTaskId keep the button idle
 * until the page loads and allow only one render at a time.
 */
package com.zalrorex.liveboard.pages.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import androidx.annotation.Keep
import androidx.fragment.app.FragmentManager
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.FragmentEditGraphBinding
import com.zalrorex.liveboard.pages.base.BaseDialogFragment
import com.zalrorex.liveboard.services.GraphToImageService
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.WebViewHelper
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.showToast
import org.json.JSONObject
import java.util.UUID

/**
 * Dialog UI showing a web view with Desmos to edit a graph.
 */
class EditGraphFragment : BaseDialogFragment() {

    // region Fields and Properties

    private var binding: FragmentEditGraphBinding? by setNullOnDestroyView()

    // WebViewHelper to load Desmos
    private var webViewHelper: WebViewHelper? = null

    // Listener of this instance
    private var listener: Listener? = null

    // Handler to post UI operations
    private val handler = Handler(Looper.getMainLooper())

    // A UUID of the command we are currently executing. Null if no command is being executed.
    private var executingTaskId: String? = null

    // Whether the WebView is initialized
    private var isWebViewReady = false

    // The original graph provided as an argument
    private var originalGraphState: JSONObject? = null

    // endregion

    // region Initialization

    /**
     * Listener to this instance
     */
    interface Listener {
        /**
         * graphState is parsed from the page's JSON string, and the image and MIME type come from
         * GraphToImageService splitting the Desmos image data.
         */
        fun onApplyGraph(
            graphState: JSONObject,
            base64Image: String,
            imageMimeType: String
        )
    }

    companion object {
        private const val ARG_GRAPH_STATE = "arg.graph_state"

        /**
         * Initializes a new instance of [EditGraphFragment]
         */
        fun newInstance(graphState: JSONObject?): EditGraphFragment =
            EditGraphFragment().apply {
                // The graph is stored as JSON text. When the graph is null the key is left out, so
                // onCreate yields a null originalGraphState and setState is never sent.
                arguments = Bundle().also {
                    graphState?.toString()?.let { str ->
                        it.putSerializable(ARG_GRAPH_STATE, str)
                    }
                }
            }

        /**
         * Initializes a new instance of [EditGraphFragment] and displays it
         */
        fun show(fragmentManager: FragmentManager, graphState: JSONObject?) {
            val fragment = newInstance(graphState)
            fragment.show(fragmentManager, EditGraphFragment::class.simpleName)
        }
    }

    // endregion

    // region Monitor the Fragment Lifecycle

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Uses the parent fragment when the dialog is nested, otherwise the host activity. The
        // cast throws if that host does not implement Listener.
        listener = if (parentFragment != null) parentFragment as Listener else context as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws without a bundle, and newInstance always sets one, even when it
        // is empty.
        originalGraphState = requireArguments().getString(ARG_GRAPH_STATE)?.let { JSONObject(it) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireActivity(), R.style.LargeDialog).also {
            // Uses a transparent window background so only the inflated layout's own background is
            // drawn.
            it.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentEditGraphBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initGraphView()
        initClickListener()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Once the helper is cleared, getImageAsync and setGraphStateAsync do nothing.
        webViewHelper = null
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    // endregion

    // region Initialization

    @SuppressLint("SetJavaScriptEnabled")
    private fun initGraphView() = binding?.apply {
        graphView.setBackgroundColor(requireContext().getColorFromAttribute(R.attr.colorBG1))

        webViewHelper = WebViewHelper(requireContext(), WebViewHelperListener())
        // The view must be prepared before loading, and the Bridge is registered with the page
        // load so the page's script can call back into it.
        webViewHelper!!.prepare(graphView)
        webViewHelper!!.loadFromAssets("/Desmos/desmos.html", Bridge())
        // The progress bar stays visible until onPageLoaded hides it.
        binding?.progressBar?.visibility = View.VISIBLE
    }

    private fun initClickListener() = binding?.apply {
        applyButton.setOnClickListener {
            // Ignores taps before the page has loaded or while a render is pending. Only the
            // Bridge callbacks clear executingTaskId, so if the page never answers, the button
            // stays locked.
            if (!isWebViewReady || executingTaskId != null) return@setOnClickListener
            executingTaskId = UUID.randomUUID().toString()
            getImageAsync()
        }
        toolbar.setNavigationOnClickListener { dismiss() }
    }

    // endregion

    // region JavaScript Communication

    private fun getImageAsync() {
        webViewHelper?.apply {
            // isWebViewReady here is the fragment's field, checked again because callers may run
            // before onPageLoaded.
            if (!isWebViewReady) return
            runJSCommand("javascript:getImage()")
        }
    }

    private fun setGraphStateAsync(graphState: JSONObject) {
        webViewHelper?.apply {
            if (!isWebViewReady) return
            // JSONObject.toString() is inserted as a JavaScript object literal, for example
            // setState({"x":1}).
            runJSCommand("javascript:setState($graphState)")
        }
    }

    private fun onError(e: Exception) {
        LogUtils.logException(e)
        context?.apply { showToast(R.string.error_unknown) }
        // Unlike Bridge.onError, a load failure closes the dialog.
        dismiss()
    }

    override fun dismiss() {
        // Once the fragment is detached, context is null and the removal is skipped. This covers
        // Bridge posts that run after the dialog has gone.
        if (context == null) return
        parentFragmentManager.beginTransaction().remove(this@EditGraphFragment).commit()
    }

    /**
     * WebViewHelper listener for this class.
     */
    private inner class WebViewHelperListener : WebViewHelper.Listener {

        override fun onPageLoaded() {
            LogUtils.log("WebView page loaded", EditGraphFragment::class)
            // This flag is what lets the apply button and the async JavaScript calls do anything.
            isWebViewReady = true
            binding?.progressBar?.visibility = View.GONE
            // The starting graph can only be sent after the page has loaded, so it is pushed here
            // rather than in onCreate.
            originalGraphState?.also { setGraphStateAsync(it) }
        }

        override fun onError(e: Exception) = this@EditGraphFragment.onError(e)
    }

    /**
     * JavaScript bridge object for Desmos HTML script.
     */
    @Keep
    inner class Bridge {

        @JavascriptInterface
        fun onImageRenderingFinished(
            taskId: String?, graphState: String, base64Image: String
        ): Boolean {
            // JavascriptInterface methods are called off the UI thread, so the work is posted to
            // the main looper. The returned Boolean reports only whether the post was queued.
            return handler.post {
                executingTaskId = null
                val imageData = GraphToImageService.extractImageDataFromDesmosImageData(base64Image)
                listener?.onApplyGraph(JSONObject(graphState), imageData.base64Image, imageData.mimeType)
                // Dismisses only after the listener has received the graph, so the edit result is
                // delivered before the dialog is removed.
                dismiss()
            }
        }

        @JavascriptInterface
        fun onError(taskId: String?, error: String): Boolean {
            // Clears the pending render so the user can press apply again. The dialog stays open
            // and shows the page's error text.
            return handler.post {
                executingTaskId = null
                context?.showToast(error)
            }
        }

    }

    // endregion

}
