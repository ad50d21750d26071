// Stands in for the app's own backend (see LocalBackend.kt): the writes it makes to the realtime
// database and the push messages it sends.
package localbackend

/**
 * The nodes only the backend writes (options, startTime, endTime, conference, assessment under
 * sessions_v3/<id>/) and its FCM data messages.
 * HOOK: until the Firebase stand-in (dev.gitlive / com.google.firebase, helper h6) is merged, the
 * writes are kept in [nodes] and the messages in [pushes]; then they go through it.
 */
object Realtime {
    val nodes = mutableMapOf<String, Any?>()
    val pushes = mutableListOf<Pair<String, Map<String, String>>>()

    fun write(path: String, value: Any?) {
        nodes[path] = value
    }

    fun push(token: String, data: Map<String, String>) {
        pushes += token to data
    }
}
