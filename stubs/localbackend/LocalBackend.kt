// Stands in for the app's own REST backend, which can't be had here: a small in-memory HTTP server
// on 127.0.0.1 answering the endpoints of the live clients (network/rest/client, network/conference)
// with the backend's envelope ({"payload":…} or {"error":{code,status,message}}) and error codes.
// It also stands in for Google's OAuth endpoints (AppAuth's auth and token exchange) and for the
// storage service behind the pre-signed upload/download URLs.
package localbackend

import android.content.Context
import android.net.Uri
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zalrorex.liveboard.R
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder

/** A refusal with the backend's error code; HTTP status and message go into the error envelope. */
class ApiException(val code: String, val status: Int, message: String) : Exception(message)

/** One request as the routes see it. */
class Call(val exchange: HttpExchange, val path: List<String>, val query: Map<String, String>, val bytes: ByteArray) {
    val body: JsonObject by lazy {
        if (bytes.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(String(bytes)).jsonObject }
            .getOrElse { throw ApiException("000002", 400, "Request body is not a JSON object") }
    }
    val bearer: String? get() = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

    fun str(key: String): String? = (body[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    fun need(key: String): String = str(key)?.takeIf { it.isNotBlank() }
        ?: throw ApiException("000002", 400, "$key is required")
    fun bool(key: String): Boolean? = (body[key] as? JsonPrimitive)?.let { it.booleanOrNull ?: it.content.toBooleanStrictOrNull() }
    fun list(key: String): List<String> =
        (body[key] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
    fun form(): Map<String, String> = parseQuery(String(bytes))
}

typealias Handler = (Call, Array<String>) -> Any?

object LocalBackend {
    private const val SERVER_KEY = "localbackend.server"

    /** The address the pre-signed URLs, public links and database URL are built on. */
    var baseUrl = ""
        private set
    lateinit var state: BackendState
        private set
    private val routes = mutableListOf<Triple<String, Regex, Handler>>()

    /**
     * Starts the server on the port of the app's setting R.string.server_base_url, with empty data;
     * returns the port. A server that an earlier Robolectric sandbox of this JVM left on the port
     * is stopped first.
     */
    @Synchronized
    fun start(context: Context): Int {
        val port = Uri.parse(context.getString(R.string.server_base_url)).port
        (System.getProperties()[SERVER_KEY] as? HttpServer)?.stop(0)
        baseUrl = "http://127.0.0.1:$port"
        state = BackendState(baseUrl)
        if (routes.isEmpty()) { accountRoutes(); boardRoutes(); mediaRoutes() }
        var server: HttpServer? = null
        for (attempt in 1..50) {
            try {
                server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0); break
            } catch (e: BindException) {
                if (attempt == 50) throw e
                Thread.sleep(200)
            }
        }
        server!!.createContext("/") { exchange -> handle(exchange) }
        server.start()
        System.getProperties()[SERVER_KEY] = server
        return port
    }

    /** Google's side: an account signed in on this device, which the OAuth stand-in authorizes. */
    fun addGoogleAccount(email: String, name: String) {
        synchronized(state) { state.googleAccounts += email to name }
    }

    /**
     * The backend's web side, where templates are made: an assessment template of the account with
     * that email; each question a map of QuestionsDto's fields. Returns its id.
     */
    fun addTemplate(ownerEmail: String, name: String, questions: List<Map<String, Any?>>, published: Boolean = true): String =
        synchronized(state) {
            val template = Template(state.newId(), state.userByEmail(ownerEmail)!!.id, name, published, questions)
            state.templates[template.id] = template
            template.id
        }

    @Synchronized
    fun stop() {
        (System.getProperties().remove(SERVER_KEY) as? HttpServer)?.stop(0)
    }

    /** Adds a route; the pattern matches the path without its "/api/vN/" prefix, "{}" is one segment. */
    fun route(method: String, pattern: String, handler: Handler) {
        routes += Triple(method, Regex(pattern.replace("{}", "([^/]+)")), handler)
    }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val path = uri.rawPath.removePrefix("/").replace(Regex("^api/v\\d+/"), "").trimEnd('/')
        val call = Call(exchange, path.split("/").map { URLDecoder.decode(it, "UTF-8") },
            parseQuery(uri.rawQuery ?: ""), exchange.requestBody.readBytes())
        try {
            val route = routes.firstOrNull { it.first == exchange.requestMethod && it.second.matches(path) }
                ?: throw ApiException("000003", 404, "Cannot ${exchange.requestMethod} /$path")
            val args = route.second.matchEntire(path)!!.groupValues.drop(1)
                .map { URLDecoder.decode(it, "UTF-8") }.toTypedArray()
            val result = synchronized(state) { route.third(call, args) }
            when (result) {
                is Raw -> send(exchange, result.status, result.contentType, result.bytes, result.headers)
                else -> send(exchange, 200, "application/json",
                    JsonObject(mapOf("payload" to json(result))).toString().toByteArray())
            }
        } catch (e: ApiException) {
            val error = JsonObject(mapOf("error" to json(mapOf("code" to e.code, "status" to e.status, "message" to e.message))))
            send(exchange, e.status, "application/json", error.toString().toByteArray())
        } catch (e: Exception) {
            val error = JsonObject(mapOf("error" to json(mapOf("code" to "000001", "status" to 500, "message" to e.toString()))))
            send(exchange, 500, "application/json", error.toString().toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray, headers: Map<String, String> = emptyMap()) {
        exchange.responseHeaders["Content-Type"] = listOf(type)
        headers.forEach { (k, v) -> exchange.responseHeaders[k] = listOf(v) }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** A response outside the envelope (storage, OAuth). */
class Raw(val status: Int, val contentType: String, val bytes: ByteArray, val headers: Map<String, String> = emptyMap())

fun parseQuery(query: String): Map<String, String> = query.split("&").filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
}

/** Kotlin values (maps, lists, primitives, JsonElements) to JSON. */
fun json(value: Any?): JsonElement = when (value) {
    null, Unit -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map { json(it) })
    else -> throw IllegalArgumentException("No JSON form for ${value::class}")
}

fun JsonElement.plain(): Any? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> if (isString) content else booleanOrNull ?: content.toLongOrNull() ?: content.toDouble()
    is JsonArray -> jsonArray.map { it.plain() }
    is JsonObject -> entries.associate { it.key to it.value.plain() }
}
