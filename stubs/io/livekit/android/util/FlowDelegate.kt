// Stand-in for LiveKit's io.livekit.android.util.flow (LiveKit is not served here): the current
// value of an observed property as a flow.
package io.livekit.android.util

import kotlin.reflect.KProperty0
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

val <T> KProperty0<T>.flow: Flow<T>
    get() = flowOf(get())
