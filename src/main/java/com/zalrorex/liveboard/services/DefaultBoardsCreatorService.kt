/*
 * Builds the default board templates for the device language as local drawings, then reports the
 * outcome by local broadcast. Each start command launches execute on the service's IO scope, which
 * fetches the template list. On failure it broadcasts a failed result, marks the download finished
 * and stops. On success each template becomes a named drawing, with its thumbnail download, pages
 * and actions run as concurrent coroutines. The actions are scaled and centred to this device's
 * screen, and only then is success broadcast. onDestroy cancels the scope, and with it any work
 * still running.
 */
package com.zalrorex.liveboard.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.DisplayMetrics

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.actions.DeleteAction
import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionImage
import com.zalrorex.liveboard.actions.DrawingActionImageMeta
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.network.data.BoardData
import com.zalrorex.liveboard.network.rest.ApiErrorV2
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.client.DefaultContentClient
import com.zalrorex.liveboard.network.rest.client.SessionClient
import com.zalrorex.liveboard.network.rest.client.StorageClient
import com.zalrorex.liveboard.persistence.GeneralPreferences
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.SerializationHelper

import java.io.File
import java.util.Locale

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlin.coroutines.CoroutineContext
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DefaultBoardsCreatorService : Service(), CoroutineScope {

    companion object {
        /**
         * Action and extra key of the local broadcast; the extra carries RESULT_OK or
         * RESULT_FAILED.
         */
        const val ACTION_DEFAULT_CONTENT_DOWNLOAD_RESULT = "defaultContentDownloadResult"
        const val EXTRA_RESULT = "extra.result"

        const val RESULT_OK = "result_ok"
        const val RESULT_FAILED = "result_failed"
    }

    /**
     * coroutineContext delegates to this scope, so launch in execute runs on the IO dispatcher and
     * cancel() in onDestroy stops every coroutine the service started.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Each start launches its own run with its own startId, so stopSelf(startId) stops the service
     * only if no later start is pending.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        execute(startId)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        cancel()
    }

    private fun execute(startId: Int) = launch {
        LogUtils.log("Starting to create board templates", DefaultBoardsCreatorService::class)
        val locale = Locale.getDefault()
        // Three-letter language code used to request localized templates, for example "eng" for
        // English.
        val local = locale.getISO3Language()

        val defaultBoardsResult = DefaultContentClient().getDefaultBoards(local)
        // A null result or an ApiErrorV2 counts as failure; any other result is cast to a board
        // list below.
        if (defaultBoardsResult == null || defaultBoardsResult is ApiErrorV2) {
            LogUtils.log("Get board templates failed. $defaultBoardsResult", DefaultBoardsCreatorService::class)
            val intent = Intent().apply {
                this.action = ACTION_DEFAULT_CONTENT_DOWNLOAD_RESULT
                putExtra(EXTRA_RESULT, RESULT_FAILED)
            }
            LocalBroadcastManager.getInstance(this@DefaultBoardsCreatorService).sendBroadcast(intent)
            // The finished flag is set on failure as well as on success.
            GeneralPreferences.DEFAULT_CONTENT_DOWNLOAD_FINISHED.set(this@DefaultBoardsCreatorService, true)
            stopSelf(startId)
        } else {
            val defaultBoards = defaultBoardsResult as List<BoardData>
            val drawingManager = DrawingManager(this@DefaultBoardsCreatorService)
            val actionManager = ActionManager(this@DefaultBoardsCreatorService, SessionClient())
            val pageManager = PageManager(this@DefaultBoardsCreatorService)
            withContext(Dispatchers.IO) {
                // Launches inside this block run in the withContext scope, so withContext returns
                // only after every thumbnail, page and action coroutine for every board has
                // finished.
                defaultBoards.forEach { data ->
                    drawingManager.createEmptyDrawing().apply {
                        name = data.title
                        lastModified = System.currentTimeMillis()
                        // Name and timestamp are saved before the child coroutines start, which
                        // use the new drawing's id.
                        DrawingManager.updateDrawing(this)
                        launch {
                            downloadThumbnail(id, data.thumbnail)
                        }
                        launch {
                            pageManager.applyPages(id, data.pages)
                        }
                        // Fit the template's original screen size into this device's screen, centered
                        val type = object : TypeToken<DisplayMetrics?>() {}.type
                        // Target screen size comes from the Gson-parsed serializedDisplayMetrics,
                        // not from the template.
                        val displayMetrics: DisplayMetrics = Gson().fromJson(serializedDisplayMetrics, type)
                        val widthRatio = displayMetrics.widthPixels.toFloat() / data.displayMetrics.width
                        val heightRatio = displayMetrics.heightPixels.toFloat() / data.displayMetrics.height
                        // The smaller ratio keeps the whole template visible. For example, a
                        // 1000x2000 template on a 1080x1920 screen gives ratios 1.08 and 0.96, so
                        // ratio is 0.96, translateX is (1080-960)/2 = 60 and translateY is
                        // (1920-1920)/2 = 0.
                        val ratio = min(widthRatio, heightRatio)
                        val translateX: Float = ((displayMetrics.widthPixels.toFloat() - data.displayMetrics.width * ratio) / 2)
                        val translateY: Float = ((displayMetrics.heightPixels.toFloat() - data.displayMetrics.height * ratio) / 2)
                        launch {
                            insertActions(actionManager, id, data.actions, translateX, translateY, ratio)
                        }
                    }
                }
            }
            // Reached only after all child coroutines above have completed.
            LogUtils.log("Create board templates succeeded", DefaultBoardsCreatorService::class)
            GeneralPreferences.DEFAULT_CONTENT_DOWNLOAD_FINISHED.set(this@DefaultBoardsCreatorService, true)
            val intent = Intent().apply {
                this.action = ACTION_DEFAULT_CONTENT_DOWNLOAD_RESULT
                putExtra(EXTRA_RESULT, RESULT_OK)
            }
            LocalBroadcastManager.getInstance(this@DefaultBoardsCreatorService).sendBroadcast(intent)
            stopSelf(startId)
        }
    }

    private suspend fun downloadThumbnail(drawingId: Long, thumbnailUrl: String) {
        LogUtils.log("Trying to download page thumbnail", DefaultBoardsCreatorService::class.java)
        // The template thumbnail is stored as the thumbnail of page 0 of the new drawing.
        val file = FileManager.getInstance(this).getPageThumbnail(drawingId, 0)
        val result = StorageClient().downloadImage(thumbnailUrl, file, false)
        // Outcome is only logged, so a failed thumbnail does not stop template creation.
        if (result is Success)
            LogUtils.log("Page thumbnail downloaded", DefaultBoardsCreatorService::class.java)
        else if (result is Failure)
            LogUtils.log("Download page thumbnail failed. ${result.error}", DefaultBoardsCreatorService::class.java)
    }

    private suspend fun insertActions(
        actionManager: ActionManager,
        drawingId: Long,
        actionsData: List<HashMap<*, *>>,
        translateX: Float,
        translateY: Float,
        ratio: Float
    ) {
        val actions = ArrayList<Action>()
        // The list index becomes each action's order, so actions keep the template's sequence.
        actionsData.forEachIndexed { index, hashMap ->
            val action = makeActionFromData(hashMap, index)
            if (action != null) {
                // Image metadata is turned into a real image action, and metadata without a URL is
                // skipped entirely.
                if (action is DrawingActionImageMeta) {
                    if (action.imageUrl != null) {
                        val imageAction = action.convertToImage()
                        imageAction.drawingId = drawingId
                        // Image position gets the same scale-then-offset as other actions: x *
                        // ratio + translateX, truncated to Int.
                        imageAction.startX = (action.imageX * ratio + translateX).toInt()
                        imageAction.startY = (action.imageY * ratio + translateY).toInt()
                        actions.add(imageAction)
                        // This suspends until the download ends, so fileName is set on the already
                        // added object before applyActions runs.
                        downloadImageActionFile(imageAction, action.imageUrl)
                    }
                } else {
                    action.drawingId = drawingId
                    // Delete actions are stored without transforming.
                    if (action is DrawingAction && action !is DeleteAction) {
                        action.transform(translateX, translateY, ratio)
                    }
                    actions.add(action)
                }
            }
        }
        // All converted actions of the drawing are applied in one call, after every image download
        // has returned.
        actionManager.applyActions(drawingId, actions)
    }

    private suspend fun downloadImageActionFile(imageAction: DrawingActionImage, imageUrl: String) {
        // Target file is keyed by drawing id and action id, so drawingId must be set before this
        // call.
        val imageFile = FileManager.getInstance(this).getImageAction(imageAction.drawingId, imageAction.id)
        val result = StorageClient().downloadImage(imageUrl, imageFile)

        if (result is Success) {
            // fileName is only set on success; on failure the action is still applied without it.
            imageAction.fileName = (result.data as File).name
        } else if (result is Failure)
            LogUtils.log("Download image action file failed. ${result.error}", DefaultBoardsCreatorService::class.java)
    }

    /**
     * Returns null when the map cannot be converted, and the caller then drops that entry.
     */
    private fun makeActionFromData(actionMap: HashMap<*, *>, order: Int): Action? {
        val action = SerializationHelper.getInstance().convertMapToAction(actionMap)
        return if (action != null) {
            action.order = order
            action
        } else null
    }

}
