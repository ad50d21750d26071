// Stands in for the app's own backend (see LocalBackend.kt): the writes it makes to the realtime
// database and the push messages it sends.
package localbackend

import com.google.firebase.database.FirebaseDatabase

/**
 * The nodes only the backend writes (options, startTime, endTime, conference, assessment under
 * sessions_v3/<id>/), written to the session's database (SessionDto.firebaseConfig) through the
 * Firebase stand-in; and its FCM data messages, kept in [pushes] since no push service delivers them.
 */
object Realtime {
    val pushes = mutableListOf<Pair<String, Map<String, String>>>()

    fun write(path: String, value: Any?) {
        FirebaseDatabase.getInstance(LocalBackend.state.databaseUrl).getReference(path).setValue(value)
    }

    fun push(token: String, data: Map<String, String>) {
        pushes += token to data
    }
}
