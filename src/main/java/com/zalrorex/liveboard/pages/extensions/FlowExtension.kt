/*
 * Bridges coroutine flows and channels to lifecycle owners and coroutine scopes, so callers can
 * collect, emit or send without writing launch blocks. The lifecycle variants launch in the
 * owner's lifecycleScope and use repeatOnLifecycle, which cancels collection below the given state
 * and restarts it on return; the scope variants run one coroutine until the scope is cancelled.
 */
package com.zalrorex.liveboard.pages.extensions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * The consumer runs with the repeatOnLifecycle block's scope as receiver, so coroutines it
 * launches stop when the state is left.
 */
fun <T> Flow<T>.collectInLifecycle(owner: LifecycleOwner, state: Lifecycle.State, consumer: suspend CoroutineScope.(T) -> Unit) {
    owner.lifecycleScope.launch {
        owner.repeatOnLifecycle(state) {
            this@collectInLifecycle.collect { data ->
                consumer(this, data)
            }
        }
    }
}

fun <T> Flow<T>.collect(owner: LifecycleOwner, observer: Observer<T>) {
    owner.lifecycleScope.launch {
        owner.repeatOnLifecycle(Lifecycle.State.CREATED) {
            this@collect.collect {
                observer.onChanged(it)
            }
        }
    }
}

fun <T> Channel<T>.collect(owner: LifecycleOwner, observer: Observer<T>) {
    owner.lifecycleScope.launch {
        owner.repeatOnLifecycle(Lifecycle.State.CREATED) {
            // consumeEach cancels the channel once the loop ends, including when the lifecycle
            // reaches DESTROYED.
            this@collect.consumeEach { msg ->
                observer.onChanged(msg)
            }
        }
    }
}

/**
 * emit can suspend when the shared flow's buffer is full, so launching keeps the caller from
 * waiting.
 */
fun <T> MutableSharedFlow<T>.emitInScope(scope: CoroutineScope, value: T) {
    scope.launch {
        emit(value)
    }
}

fun <T> Flow<T>.collectInScope(scope: CoroutineScope, collector: FlowCollector<T>) {
    scope.launch {
        collect(collector)
    }
}

fun <T> Channel<T>.sendInScope(scope: CoroutineScope, value: T) {
    scope.launch {
        send(value)
    }
}

fun <T> Channel<T>.collectInScope(scope: CoroutineScope, collector: FlowCollector<T>) {
    scope.launch {
        // receiveAsFlow does not cancel the channel when collection stops, and with several
        // collectors each element goes to only one.
        receiveAsFlow().collect(collector)
    }
}
