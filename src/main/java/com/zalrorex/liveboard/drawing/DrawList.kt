/*
 * Keeps an ordered history of whiteboard drawing actions with an undo pointer, endPosition, and
 * records for three render layers (background, cached foreground and live foreground) the index
 * each must be redrawn from and whether it must be erased first. Local input enters through
 * appendAction. A full history, given as uploaded plus not-uploaded lists, enters through
 * resetList or insertAction. Undo and redo only move endPosition, so later actions stay in
 * drawings until a new action truncates them. Each change pulls the start positions back so the
 * renderer repaints only what changed. Formula actions may start latexToSVGService, and its
 * completion re-prepares the actions and calls the listener.
 */
package com.zalrorex.liveboard.drawing

import android.app.Application

import androidx.annotation.CallSuper
import androidx.lifecycle.Observer

import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.actions.BackgroundAction
import com.zalrorex.liveboard.actions.ChangeBackgroundAction
import com.zalrorex.liveboard.actions.ClearAction
import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionFormula
import com.zalrorex.liveboard.actions.DrawingActionFreeV2
import com.zalrorex.liveboard.actions.DrawingActionFreeV3
import com.zalrorex.liveboard.actions.DrawingActionImage
import com.zalrorex.liveboard.actions.DrawingActionLockedImage
import com.zalrorex.liveboard.actions.RedoAction
import com.zalrorex.liveboard.actions.UndoAction
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.services.LatexToSVGService
import com.zalrorex.liveboard.services.LocalPostManager
import com.zalrorex.liveboard.util.LogUtils

@Suppress("BooleanMethodIsAlwaysInverted")
open class DrawList(val application: Application) {

    /**
     * Called only from onJSPrepared, and only when a layer start position lags behind endPosition.
     */
    var listener: Listener? = null

    protected val latexToSVGService = LatexToSVGService.getInstance(
        application
    )

    /**
     * Contains all drawing actions
     */
    var drawings: MutableList<DrawingAction> = mutableListOf()
    /**
     * Indices in drawings of DrawingActionLockedImage entries, stored in the order the actions
     * were appended; prepareActions stops at the first index at or past lastErasePosition.
     */
    val lockedActionsPosition = mutableListOf<Int>()

    /**
     * The last position of ClearAction in drawings
     */
    var lastErasePosition = -1

    /**
     * The index of next position in drawings after last action
     */
    var endPosition = 0
    /**
     * -1 when no locked image has been recorded.
     */
    val lastLockedPosition: Int
        get() = lockedActionsPosition.lastOrNull() ?: -1

    /**
     * The cached foreground covers [cacheForegroundStartPosition, cacheForegroundEndPosition).
     * Once more than cacheStartCount actions follow the last clear, the end stays cacheStartCount
     * behind endPosition, so only the newest actions are drawn live.
     */
    var cacheForegroundStartPosition = 0
    var cacheForegroundEndPosition = 0

    /**
     * Each start is the first index the renderer still has to draw on that layer; a start equal to
     * endPosition means nothing is pending, which is what onJSPrepared checks.
     */
    var backgroundStartPosition = 0
    var foregroundStartPosition = 0
    /**
     * True means the layer is cleared before drawing from its start position instead of painting
     * on top of existing output.
     */
    var eraseBackground = true
    var eraseForeground = true
    var eraseCacheForeground = true

    /**
     * From this position, the cache of drawing foregrounds starts to accumulate
     */
    private val cacheStartCount = 20

    fun release() {
        reset()
        LocalPostManager.getInstance(application).removeObserver(localObserver)
    }

    /**
     * Call it when canvas need to be redrawn from the very beginning.
     * Erase background and cache, redraw foreground
     */
    fun setFullRedraw() {
        // Example: endPosition 30 and lastErasePosition 5 give drawCount 25, so the cache spans
        // 6..9 and the foreground restarts at 10. With only 15 actions, both cache bounds become
        // lastErasePosition + 1, leaving the cache empty.
        if(drawCount() > cacheStartCount) {
            backgroundStartPosition = lastErasePosition + 1
            eraseBackground = true
            cacheForegroundEndPosition = endPosition - cacheStartCount
            cacheForegroundStartPosition = lastErasePosition + 1
            eraseCacheForeground = true
            foregroundStartPosition = cacheForegroundEndPosition
            eraseForeground = true
        } else {
            backgroundStartPosition = lastErasePosition + 1
            eraseBackground = true
            cacheForegroundEndPosition = lastErasePosition + 1
            cacheForegroundStartPosition = lastErasePosition + 1
            eraseCacheForeground = true
            foregroundStartPosition = cacheForegroundEndPosition
            eraseForeground = true
        }
    }

    fun setRedrawBackground() {
        eraseBackground = true
        backgroundStartPosition = lastErasePosition + 1
    }

    /**
     * The foreground restarts at the cache end because earlier foreground actions belong to the
     * cache layer.
     */
    fun setRedrawForeground() {
        eraseForeground = true
        foregroundStartPosition = cacheForegroundEndPosition
    }

    /**
     * Rebuilding the cache also resets the foreground, which starts where the cache ends.
     */
    fun setRedrawForegroundCache() {
        cacheForegroundStartPosition = lastErasePosition + 1
        eraseCacheForeground = true
        foregroundStartPosition = cacheForegroundEndPosition
        eraseForeground = true
    }

    /**
     * Every action goes through appendAction with fromWs true, so per-action preparation is
     * skipped and prepareActions runs once at the end. Undo and redo entries in the lists are
     * replayed as endPosition moves.
     */
    fun resetList(uploadedActions: List<Action>, notUploadedActions: List<Action>) {
        reset()
        val uploadedSize = uploadedActions.size
        val size = uploadedSize + notUploadedActions.size
        for (i in 0 until size) {
            if (i < uploadedSize)
                appendAction(uploadedActions[i], true)
            else
                appendAction(
                    notUploadedActions[i - uploadedSize], true
                )
        }
        prepareActions()
    }

    /**
     * Merges the given actions into the current list and marks the changed positions for redraw
     */
    fun insertAction(uploadedActions: List<Action>, notUploadedActions: List<Action>) {
        // Builds the target state in a separate DrawList and compares it with the current one, so
        // redraw positions move back only as far as the differences reach.
        val updatedDrawList = DrawList(application)
        updatedDrawList.resetList(uploadedActions, notUploadedActions)
        val updatedLastErasePosition = updatedDrawList.lastErasePosition
        // A different last clear changes which actions are visible at all. The target list is
        // therefore taken whole, and resetErasePosition forces a full redraw.
        if (updatedLastErasePosition != lastErasePosition) {
            this.drawings = updatedDrawList.drawings
            endPosition = updatedDrawList.endPosition
            resetErasePosition()
            // The separate list may have registered its observer while preparing formulas, so it
            // is removed on both exits.
            LocalPostManager.getInstance(application).removeObserver(updatedDrawList.localObserver)
            return
        }
        // Entries before the last clear are not compared because they are not drawn.
        val startPosition = (if (lastErasePosition > 0) lastErasePosition else 0)
        for (i in startPosition until updatedDrawList.drawings.size) {
            // Extra target entries are appended. The chain flag tells onActionChanged whether the
            // entry lies before the target's endPosition.
            if (i >= drawings.size) {
                (updatedDrawList.drawings[i]).let {
                    drawings.add(it)
                    endPosition++
                    onActionChanged(it, i, i < updatedDrawList.endPosition)
                }
            } else {
                val updatedDrawing = updatedDrawList.drawings[i]
                if (drawings[i] != updatedDrawing) {
                    // Longer target lists insert the differing entry, equal sizes replace it
                    // (reporting both old and new), and shorter ones remove it. Example: 5 local
                    // entries against 6 target entries that differ at index 3 insert target[3]
                    // there.
                    if (updatedDrawList.drawings.size > drawings.size) {
                        drawings.add(i, updatedDrawing)
                        endPosition++
                        val isChainAction = i < updatedDrawList.endPosition
                        onActionChanged(updatedDrawing, i, isChainAction)
                    } else if (updatedDrawList.drawings.size == drawings.size) {
                        drawings[i].let { oldAction ->
                            drawings[i] = updatedDrawing
                            // The replaced entry is reported as inactive so its layer is marked
                            // for redraw.
                            onActionChanged(oldAction, i, false)
                        }
                        val isChainAction = i < updatedDrawList.endPosition
                        onActionChanged(updatedDrawing, i, isChainAction)
                    } else {
                        drawings.removeAt(i).let { removedDrawing ->
                            endPosition--
                            onActionChanged(removedDrawing, i, false)
                        }
                    }
                }
            }
        }
        // Entries between the old and new end positions changed visibility: undone ones are
        // reported with isChain false, redone ones with true.
        if (endPosition > updatedDrawList.endPosition) {
            for (i in endPosition - 1 downTo updatedDrawList.endPosition) {
                if (i >= drawings.size) {
                    continue
                }
                if (i < 0) {
                    // Logs state only; the loop continues.
                    helperLog()
                }
                onActionChanged(drawings[i], i, false)
            }
        } else if (endPosition < updatedDrawList.endPosition) {
            for (i in endPosition until updatedDrawList.endPosition) {
                if (i < 0) {
                    helperLog()
                }
                onActionChanged(drawings[i], i, true)
            }
        }
        endPosition = updatedDrawList.endPosition
        // The target's list replaces the merged one. The merge above serves only to move the
        // redraw positions.
        drawings = updatedDrawList.drawings
        // A cache end beyond the new end would cover undone actions.
        if (cacheForegroundEndPosition > endPosition) {
            resetCacheEndPosition()
        }
        LocalPostManager.getInstance(application).removeObserver(updatedDrawList.localObserver)
    }

    /**
     * @param fromWs is true when this action is added while the list is rebuilt by [resetList]
     * see [insertAction]
     */
    fun appendAction(
        action: Action, fromWs: Boolean = false
    ) {
        // ClearAction is stored in drawings as a DrawingAction, so it must be matched before the
        // DrawingAction branch. ChangeBackgroundAction is matched first and never enters the list.
        when (action) {
            is ChangeBackgroundAction -> {

            }
            is UndoAction -> {
                // setEndDrawPosition rejects positions below 0 or beyond drawings.size, so an undo
                // or redo with nothing left to move is ignored.
                setEndDrawPosition(endPosition - 1, fromWs)
            }
            is RedoAction -> {
                setEndDrawPosition(endPosition + 1, fromWs)
            }
            is ClearAction -> {
                // A local clear with endPosition 0 is dropped, while during a rebuild a clear is
                // always kept.
                if (fromWs || endPosition != 0) {
                    //Remove all actions placed after end drawing position
                    if (endPosition < drawings.size) {
                        // A new clear discards the redo tail, just as a new drawing does.
                        drawings.subList(endPosition, drawings.size).clear()
                    }
                    drawings.add(action)
                    endPosition++
                    resetErasePosition(fromWs)
                }
            }
            is DrawingAction -> {
                //Remove all actions placed after end drawing position to start
                //a new actions chain necessary.
                if (endPosition < drawings.size) {
                    drawings.subList(endPosition, drawings.size).clear()
                }
                // During a rebuild, preparation waits for prepareActions.
                if (!fromWs) {
                    prepareDrawingAction(endPosition, action)
                }
                drawings.add(action)
                endPosition++
                if (action is DrawingActionLockedImage) {
                    // Recorded after the add, so the index equals the new action's position.
                    lockedActionsPosition.add(drawings.size - 1)
                }
                // Past cacheStartCount actions, each append slides the cache end by one. During a
                // rebuild, the foreground start follows it so that only the live window is
                // pending.
                if(drawCount() > cacheStartCount) {
                    cacheForegroundEndPosition++
                    if (fromWs) {
                        foregroundStartPosition = cacheForegroundEndPosition
                    }
                }
                action.targetId?.let {
                    // The new action hides the action named by its targetId.
                    updateMovedAction(it, true)
                }
            }
        }
    }

    /**
     * @param fromWs is true when this action is added while the list is rebuilt by [resetList]
     * see [insertAction]
     */
    fun setEndDrawPosition(newPosition: Int, fromWs: Boolean = false): Boolean {
        // The valid range is 0..drawings.size inclusive. A position out of range returns false and
        // changes nothing.
        if (newPosition < 0 || newPosition > drawings.size) {
            return false
        }
        val oldPosition = endPosition

        // endPosition is set before the loops so that resetErasePosition scans only the actions
        // that remain active.
        endPosition = newPosition

        if (cacheForegroundEndPosition > endPosition) {
            // Example: with the cache ending at 10, undoing back to endPosition 8 with
            // lastErasePosition -1 gives drawCount 8, so the cache end drops to 0.
            setCacheEndDrawPosition(if(drawCount() > cacheStartCount) {
                endPosition - cacheStartCount
            } else {
                lastErasePosition + 1
            }, fromWs)
        }
        if (oldPosition > newPosition) {
            // Undo direction: each undone action marks its layer for redraw.
            for (i in oldPosition - 1 downTo newPosition) {
                // Redraw all drawings after newPosition
                when(val item = drawings[i]){
                    is ClearAction -> {
                        // Undoing the last clear makes earlier actions visible again.
                        if (lastErasePosition == i) {
                            resetErasePosition(fromWs)
                        }
                    }
                    is DrawingActionImage -> {
                        // Image actions are drawn on the background, so the whole background is
                        // redrawn.
                        backgroundStartPosition = lastErasePosition + 1
                        eraseBackground = true
                        item.targetId?.let {
                            // Shows again the action this one had hidden.
                            updateMovedAction(it, false)
                        }
                    }
                    else -> {
                        foregroundStartPosition = cacheForegroundEndPosition
                        eraseForeground = true
                        item.targetId?.let {
                            updateMovedAction(it, false)
                        }
                    }
                }
            }
        } else {
            // Redo direction: re-prepares each action and hides the actions it targets again.
            for (i in oldPosition until newPosition) {
                when (val item = drawings[i]) {
                    is ClearAction -> {
                        // A redone clear other than the current last one becomes the new last
                        // clear.
                        if (lastErasePosition != i) {
                            resetErasePosition(
                                fromWs
                            )
                        }
                    }
                    else -> {
                        if (!fromWs) {
                            prepareDrawingAction(i, item)
                        }
                        item.targetId?.let {
                            updateMovedAction(it, true)
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Searches from the newest entry, skipping clears, and sets doNotDraw on the first action with
     * actionId. It returns true when the flag changed or isWSInsert forces it, and false when the
     * flag was unchanged or no action matched.
     */
    fun updateMovedAction(
        actionId: String,
        doNotDraw: Boolean,
        isWSInsert: Boolean = false
    ): Boolean {
        for (i in drawings.size - 1 downTo 0) {
            val existingAction = drawings[i]
            if (existingAction is ClearAction) continue
            if (actionId == existingAction.id) {
                if (existingAction.doNotDraw != doNotDraw || isWSInsert) {
                    existingAction.doNotDraw = doNotDraw
                    // An action behind the last clear is not drawn, so its flag changes without
                    // any redraw.
                    if (this.lastErasePosition > i) return true
                    when (existingAction) {
                        is DrawingActionImage -> {
                            backgroundStartPosition = lastErasePosition + 1
                            eraseBackground = true
                        }
                        else -> {
                            // An action inside the cache requires the cache to be rebuilt as well.
                            if (cacheForegroundEndPosition > i) {
                                cacheForegroundStartPosition = lastErasePosition + 1
                                eraseCacheForeground = true
                            }
                            foregroundStartPosition = cacheForegroundEndPosition
                            eraseForeground = true
                        }
                    }
                    return true
                }
                return false
            }
        }
        return false
    }

    fun setRedrawActionPosition(action: DrawingAction, position: Int) {
        // A layer is redrawn only if its start is already past the position, meaning the action
        // was painted in its old state.
        if (position >= lastErasePosition) {
            if (action is DrawingActionImage) {
                if (backgroundStartPosition > position) {
                    backgroundStartPosition = lastErasePosition + 1
                    eraseBackground = true
                }
            } else {
                if(cacheForegroundEndPosition > position && cacheForegroundStartPosition > position) {
                    cacheForegroundStartPosition = lastErasePosition + 1
                    eraseCacheForeground = true
                }
                if (foregroundStartPosition > position) {
                    foregroundStartPosition = cacheForegroundEndPosition
                    eraseForeground = true
                }
            }
        }
    }

    /**
     * This function replace existing action with another one, that
     * has the same id as an existing action.
     *
     * @return true if is will be necessary redraw action, false if no.
     */
    fun replaceAction(newAction: DrawingAction): Boolean {
        // Replaces the newest non-clear entry with the same id. The replacement inherits
        // doNotDraw, so an action that was hidden stays hidden.
        for (i in drawings.size - 1 downTo 0) {
            drawings[i].let { it ->
                if (it !is ClearAction && it.id == newAction.id) {
                    newAction.doNotDraw = it.doNotDraw
                    drawings[i] = newAction

                    if (newAction.doNotDraw)
                        return false


                    // Nothing behind the last clear is drawn.
                    if (i <= lastErasePosition) {
                        return false
                    }

                    prepareDrawingAction(i, newAction)

                    // If no later background action exists, drawing can resume at i on top of the
                    // existing background instead of erasing it.
                    if (newAction is BackgroundAction) {
                        if (i < backgroundStartPosition) {
                            //If any later action in chain is background also we should redraw
                            //all background
                            for (j in i + 1 until endPosition) {
                                if (drawings[j] is BackgroundAction) {
                                    setRedrawBackground()
                                    return true
                                }
                            }
                            backgroundStartPosition = i
                        }
                    } else {
                        // A later foreground entry inside the cache would end up beneath the
                        // replacement if it were painted on top, so the whole cache is rebuilt.
                        if (i < cacheForegroundEndPosition) {
                            // Also must redraw all cache foreground
                            for (j in i + 1 until cacheForegroundEndPosition) {
                                if (drawings[j] !is BackgroundAction) {
                                    setRedrawForegroundCache()
                                    return true
                                }
                            }
                        }
                        if (i < foregroundStartPosition) {
                            // To be able to avoid redrawing if new action placed on top
                            // and don't overlap older ones we set start draw index only if newAction
                            // have no option of overlapping previous actions in the chain.
                            // If new action placed on top and overlap previous actions it can be done only
                            // of redrawing foreground.

                            for (j in i + 1 until endPosition) {
                                if (drawings[j] !is BackgroundAction) {
                                    setRedrawForeground()
                                    return true
                                }
                            }
                            foregroundStartPosition = i
                        }
                    }
                    return true
                }
            }
        }
        return false
    }

    private fun prepareActions() {
        // Prepares active actions newest first, back to the last clear, then the locked images
        // recorded before that clear.
        for (i in endPosition - 1 downTo 0) {
            when (val action = drawings[i]) {
                is ClearAction -> {
                    break
                }
                else -> {
                    prepareDrawingAction(i, action)
                }
            }
        }
        for (i in lockedActionsPosition) {
            if (i >= lastErasePosition) {
                break
            } else {
                val item = this.drawings[i] ?: continue
                prepareDrawingAction(i, item)
            }
        }
    }

    /**
     * All erase flags become true so the renderer clears every layer.
     */
    private fun reset() {
        drawings.clear()
        lockedActionsPosition.clear()
        endPosition = 0
        lastErasePosition = -1
        cacheForegroundStartPosition = 0
        cacheForegroundEndPosition = 0
        eraseCacheForeground = true
        backgroundStartPosition = 0
        foregroundStartPosition = 0
        eraseBackground = true
        eraseForeground = true
    }

    /**
     * Finds the last ClearAction below endPosition (or -1), prepares each action passed on the way
     * unless fromWs, and always ends with setFullRedraw.
     */
    private fun resetErasePosition(fromWs: Boolean = false) {
        lastErasePosition = -1
        for (i in endPosition - 1 downTo 0) {
            if (drawings[i] is ClearAction) {
                lastErasePosition = i
                break
            }
            if (!fromWs) {
                prepareDrawingAction(i, drawings[i])
            }
        }
        setFullRedraw()
    }

    /**
     * Returns true on every path.
     */
    private fun prepareDrawingAction(position: Int, drawingAction: DrawingAction): Boolean {
        when (drawingAction) {
            is DrawingActionImage -> {
                // The file is reloaded only when its name is still known.
                if (drawingAction.imageFile == null && drawingAction.imageFileName != null) {
                    //Try to restore imageFile if it was lost
                    drawingAction.imageFile =
                        FileManager.getInstance(
                            application
                        ).getImageAction(
                            drawingAction.drawingId!!, drawingAction.imageFileName!!
                        )
                }
            }
            is DrawingActionFreeV2 -> {
                drawingAction.restore()
            }
            is DrawingActionFreeV3 -> {
                drawingAction.restore()
            }
            is DrawingActionFormula -> {
                // A result of 0 marks the formula's layer for redraw. A result of 3 starts the
                // converter, and onJSPrepared prepares the actions again. Other results do nothing
                // here.
                when (drawingAction.prepare(application)) {
                    0 -> {
                        setRedrawActionPosition(drawingAction, position)
                        return true
                    }
                    3 -> {
                        // The formula waits for the LaTeX converter
                        startConverterService()
                    }
                }
            }
        }
        return true
    }

    /**
     * Pulls the start of the changed entry's layer back to index. isChain means the entry is
     * active after the change, and it shifts the other layer's start by one.
     */
    private fun onActionChanged(actionToSet: DrawingAction, index: Int, isChain: Boolean) {
        if (actionToSet is ClearAction) {
            resetErasePosition()
            return
        }
        if (actionToSet is DrawingActionImage) {
            if (backgroundStartPosition > index) {
                backgroundStartPosition = index
            }
            if (isChain) {
                foregroundStartPosition++
            }

            // A later image would be covered if this one were painted on top, so the whole
            // background is redrawn.
            for (i in index + 1 until endPosition) {
                if (drawings[i] is DrawingActionImage) {
                    backgroundStartPosition = lastErasePosition + 1
                    eraseBackground = true
                }
            }
            actionToSet.targetId?.let {
                // isWSInsert true makes updateMovedAction mark the layer even when the flag is
                // unchanged.
                updateMovedAction(it, isChain, true)
            }
        } else {
            if (foregroundStartPosition > index) {
                foregroundStartPosition = index
            }
            if (isChain) {
                backgroundStartPosition++
            }
            // A later non-image entry forces a foreground redraw, and a cache redraw too when
            // index lies inside the cache. Later images are skipped because they are on the
            // background.
            for (i in index + 1 until endPosition) {
                if (drawings[i] is DrawingActionImage) {
                    continue
                } else {
                    if(index < cacheForegroundEndPosition) {
                        cacheForegroundStartPosition = lastErasePosition + 1
                        eraseCacheForeground = true
                    }
                    foregroundStartPosition = cacheForegroundEndPosition
                    eraseForeground = true
                }
            }
            actionToSet.targetId?.let {
                updateMovedAction(it, isChain, true)
            }
        }
    }

    private fun resetCacheEndPosition() {
        // Uses the same rule as setFullRedraw and changes the cache end only when the result
        // differs.
        val newForeground = if(drawCount() > cacheStartCount) {
            endPosition - cacheStartCount
        } else {
            lastErasePosition + 1
        }
        if (newForeground == cacheForegroundEndPosition) return
        setCacheEndDrawPosition(newForeground)
    }

    /**
     * Growing the cache only moves its end. Shrinking walks the removed range from the top and
     * stops at the first entry that needs a rebuild.
     */
    private fun setCacheEndDrawPosition(newPosition: Int, fromWs: Boolean = false) {
        val oldPosition = cacheForegroundEndPosition
        cacheForegroundEndPosition = newPosition
        if (oldPosition > newPosition) {
            for (i in oldPosition - 1 downTo newPosition) {
                // Positions past the end of drawings force a cache redraw
                if (i >= drawings.size) {
                    cacheForegroundStartPosition = lastErasePosition + 1
                    eraseCacheForeground = true
                    return
                }
                // Redraw all drawings after newPosition
                when(val item = drawings[i]){
                    is ClearAction -> {
                        // Crossing the last clear recomputes it and triggers a full redraw.
                        if (lastErasePosition == i) {
                            resetErasePosition(fromWs)
                            return
                        }
                    }
                    is DrawingActionImage -> {
                        //no action
                    }
                    else -> {
                        cacheForegroundStartPosition = lastErasePosition + 1
                        eraseCacheForeground = true
                        return
                    }
                }
            }
        }
    }

    /**
     * Example: endPosition 30 and lastErasePosition 5 give 25. A clear at index 0 counts the same
     * as no clear, giving endPosition.
     */
    private fun drawCount() = endPosition - if(lastErasePosition > 0) lastErasePosition else 0


    private fun startConverterService() {
        // Registers localObserver before starting the service. It stays registered until release.
        LocalPostManager.getInstance(application).observeForever(localObserver)
        latexToSVGService.start()
    }

    private val localObserver = Observer<LocalPostManager.Task> { task ->
        if (task.task == 2) {
            if (task.result == 1) {
                onJSPrepared()
            } else if (task.result == 2) {
                onPrepareJSFailed()
            }
        }
    }

    @CallSuper
    protected open fun onJSPrepared() {
        prepareActions()
        if (backgroundStartPosition != endPosition
            || foregroundStartPosition != endPosition
        ) {
            listener?.onNeedRedraw()
        }
    }

    /**
     * Does nothing here; overrides must still call super.
     */
    @CallSuper
    protected open fun onPrepareJSFailed() {

    }

    /**
     * Diagnostic only; it changes no state.
     */
    private fun helperLog() {
        LogUtils.log(
            "DrawList data endPosition = $endPosition" +
                    "  lastErasePosition = $lastErasePosition" +
                    "  backgroundStartPosition = $backgroundStartPosition" +
                    "foregroundStartPosition = $foregroundStartPosition" +
                    "  eraseBackground = $eraseBackground" +
                    "  eraseForeground = $eraseForeground" +
                    "lastLockedPosition = $lastLockedPosition" +
                    " lockedActionsPosition.size = ${lockedActionsPosition.size}", DrawList::class.java
        )
        // The last 20 entries are logged only when the list holds more than 20.
        if (drawings.size > 20) {
            LogUtils.log(
                "drawings last 20 = ${
                    drawings.subList(
                        drawings.size - 20,
                        drawings.size
                    )
                }", DrawList::class.java
            )
        }
    }

    /**
     * Receives the redraw request made after the converter finishes.
     */
    interface Listener {
        fun onNeedRedraw()
    }
}
