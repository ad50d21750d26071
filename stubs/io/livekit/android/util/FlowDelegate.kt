// Stand-in for LiveKit's io.livekit.android.util.flow (LiveKit is not served here): the state flow
// behind an observed property of a room, participant or track publication, so the app's collectors
// see each change (a participant joining or leaving, a track muted or unmuted).
package io.livekit.android.util

import kotlin.jvm.internal.CallableReference
import kotlin.reflect.KProperty0
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What the stand-in's objects offer: the state flow behind each of their observable properties. */
interface FlowObservable {
    fun flowOf(property: String): StateFlow<*>?
}

/** The flow of a bound property (`room::state.flow`); a property that nothing changes gives its current value. */
@Suppress("UNCHECKED_CAST")
val <T> KProperty0<T>.flow: StateFlow<T>
    get() = ((this as? CallableReference)?.boundReceiver as? FlowObservable)?.flowOf(name) as? StateFlow<T>
        ?: MutableStateFlow(get())
