package com.zalrorex.liveboard.pages.screens

import androidx.annotation.CallSuper
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.zalrorex.liveboard.pages.fragments.BoardFragment

/**
 * Base board screen. This defines a screen type and its behavior
 */
abstract class BoardScreen protected constructor() {

    protected var boardFragment: BoardFragment? = null
        private set

    /**
     * This will indicate if a view is added to the screen or not.
     */
    protected var viewAdded = false

    /**
     * Sets a new board fragment as the current board fragment.
     * This will remove the screen views from the old fragment, and add them to the new fragment
     *
     * @param fragment the new board fragment
     */
    @CallSuper
    open fun setBoardFragment(fragment: BoardFragment) {
        // Re-setting the same fragment is a no-op, so the observer is never added twice.
        if (boardFragment == fragment) return
        boardFragment?.let {
            // Detach first so the old fragment's later events can't reach this screen.
            it.viewLifecycleOwner.lifecycle.removeObserver(fragmentLifecycleObs)
            onRemoveView()
            viewAdded = false
            boardFragment = null
        }
        boardFragment = fragment
        // A lifecycle already past CREATED replays ON_CREATE to a new observer, so views are added
        // right away.
        fragment.viewLifecycleOwner.lifecycle.addObserver(fragmentLifecycleObs)
    }

    /**
     * Called when the board fragment has been loaded
     */
    abstract fun onAddView(fragment: BoardFragment)

    /**
     * Called when the board fragment is about to be destroyed
     */
    abstract fun onRemoveView()

    private val fragmentLifecycleObs = object : LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        @Keep
        fun onCreate() {
            // viewAdded keeps onAddView from running twice for one fragment.
            if (!viewAdded) {
                // boardFragment is assigned before the observer is registered, so it is set here.
                onAddView(boardFragment!!)
                viewAdded = true
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        @Keep
        fun onDestroy() {
            if (viewAdded) {
                onRemoveView()
                viewAdded = false
            }

            viewAdded = false
            // The destroyed fragment is dropped; the next setBoardFragment starts without an old
            // one to detach.
            boardFragment = null
        }
    }

}
