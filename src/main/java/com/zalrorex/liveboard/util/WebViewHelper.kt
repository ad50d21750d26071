/*
 * Sets up a WebView that serves app assets and resources from a local HTTPS origin, loads pages
 * from assets and runs JavaScript in them. It reports finished page loads and console errors to a
 * Listener. prepare must run first, since loadFromAssets and runJSCommand use the lateinit
 * webView. A failure inside prepare goes to onError instead of being thrown.
 */
package com.zalrorex.liveboard.util

import android.content.Context
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewAssetLoader.AssetsPathHandler
import androidx.webkit.WebViewAssetLoader.ResourcesPathHandler

class WebViewHelper(private val context: Context, private val listener: Listener) {

    private lateinit var webView: WebView

    interface Listener {
        fun onError(e: Exception)
        fun onPageLoaded()
    }

    fun prepare(webViewInstance: WebView? = null) {
        try {
            LogUtils.log("Preparing", WebViewHelper::class)
            webView = webViewInstance ?: WebView(context)
            webView.settings.javaScriptEnabled = true
            webView.webChromeClient = LocalWebChromeClient()
            // Maps the /assets/ and /res/ paths of the loader's default domain to app assets and
            // resources, and the client below routes each request through it.
            val assetLoader = WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", AssetsPathHandler(context))
                .addPathHandler("/res/", ResourcesPathHandler(context))
                .build()
            webView.webViewClient = LocalWebViewClient(assetLoader = assetLoader)
        } catch (e: Exception) {
            listener.onError(e)
        }
    }

    fun loadFromAssets(path: String, bridge: Any?) {
        // The URL is the loader's default host plus the /assets prefix, so path must start with a
        // slash, e.g. "/board/index.html".
        webView.loadUrl("https://appassets.androidplatform.net/assets$path")
        if (bridge != null) {
            // Page scripts reach the bridge object under the name Bridge.
            webView.addJavascriptInterface(bridge, "Bridge")
        }
    }

    fun runJSCommand(command: String) {
        // With a null callback, any result of the script is discarded.
        webView.evaluateJavascript(command, null)
    }

    private inner class LocalWebChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            // Only ERROR-level console messages become listener errors, and every message still
            // goes on to the default handling.
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                listener.onError(
                    RuntimeException(
                        "WebView Error lineNumber: ${consoleMessage.lineNumber()} " +
                                "sourceId: ${consoleMessage.sourceId()} " +
                                "message: ${consoleMessage.message()}"
                    )
                )
            }
            return super.onConsoleMessage(consoleMessage)
        }
    }

    private inner class LocalWebViewClient(private val assetLoader: WebViewAssetLoader) :
        WebViewClient() {
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            // Returns null for URLs outside the mapped paths, letting the WebView load them
            // normally.
            return assetLoader.shouldInterceptRequest(request.url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Runs after every finished page load, so the listener may be called more than once.
            listener.onPageLoaded()
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)

            // Load errors are only logged and never reach the listener.
            LogUtils.log("WebView Received error: $error", WebViewHelper::class.java)
        }
    }
}
