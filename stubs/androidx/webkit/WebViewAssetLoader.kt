// Stand-in for androidx.webkit.WebViewAssetLoader (androidx.webkit is not served here): serves the
// app's assets and resources to a WebView under https://appassets.androidplatform.net/.
package androidx.webkit

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection

class WebViewAssetLoader private constructor(private val handlers: List<Pair<String, PathHandler>>) {

    fun interface PathHandler {
        fun handle(path: String): WebResourceResponse?
    }

    class AssetsPathHandler(private val context: Context) : PathHandler {
        override fun handle(path: String): WebResourceResponse? =
            response(path) { context.assets.open(path) }
    }

    /**
     * Paths are type/name.ext, e.g. drawable/icon.png.
     */
    class ResourcesPathHandler(private val context: Context) : PathHandler {
        override fun handle(path: String): WebResourceResponse? {
            val type = path.substringBefore('/')
            val name = path.substringAfter('/').substringBeforeLast('.')
            val id = context.resources.getIdentifier(name, type, context.packageName)
            if (id == 0) return null
            return response(path) { context.resources.openRawResource(id) }
        }
    }

    class Builder {
        private val handlers = mutableListOf<Pair<String, PathHandler>>()

        fun addPathHandler(path: String, handler: PathHandler): Builder = apply { handlers.add(path to handler) }

        fun build(): WebViewAssetLoader = WebViewAssetLoader(handlers.toList())
    }

    /**
     * The response for a URL on the asset domain whose path starts with a handler's prefix, else
     * null, so the WebView loads the URL itself.
     */
    fun shouldInterceptRequest(url: Uri): WebResourceResponse? {
        if (url.scheme != "https" || url.authority != DEFAULT_DOMAIN) return null
        val path = url.path ?: return null
        for ((prefix, handler) in handlers) {
            if (path.startsWith(prefix)) return handler.handle(path.removePrefix(prefix))
        }
        return null
    }

    companion object {
        const val DEFAULT_DOMAIN = "appassets.androidplatform.net"

        private fun response(path: String, open: () -> InputStream): WebResourceResponse? = try {
            WebResourceResponse(URLConnection.guessContentTypeFromName(path) ?: "text/plain", null, open())
        } catch (e: IOException) {
            null
        }
    }
}
