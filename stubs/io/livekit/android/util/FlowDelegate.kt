// Stand-in for LiveKit's io.livekit.android.util.flow (LiveKit is not served here): the current
// value of an observed property as a state flow.
package io.livekit.android.util

import kotlin.reflect.KProperty0
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

val <T> KProperty0<T>.flow: StateFlow<T>
    get() = MutableStateFlow(get())
