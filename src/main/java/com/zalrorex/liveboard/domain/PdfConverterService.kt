/*
 * Converts boards to PDF files and PDF files to boards inside a started Android service, keeping
 * one reference to the latest export task and one to the latest import task. Callers start work
 * through the companion helpers, which build intents that onStartCommand dispatches by action to a
 * new PdfExportTask or PdfImportTask. Both tasks do their heavy work in doInBackground, push
 * progress through the shared taskExecutor as a Task with done and from counts, and post a final
 * result in onPostExecute before calling stopSelf with their start id. A bound client reaches the
 * service through LocaleBinder to observe export progress or cancel the running work.
 */
package com.zalrorex.liveboard.domain

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.util.TypedValue

import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.ActionFactory
import com.zalrorex.liveboard.actions.DrawingActionLockedImage
import com.zalrorex.liveboard.data.Corner
import com.zalrorex.liveboard.domain.data.CreatePageOptions
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.data.DisplayMetricsModel
import com.zalrorex.liveboard.network.data.toDisplayMetrics
import com.zalrorex.liveboard.network.rest.client.SessionClient
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.persistence.room.entity.getUsedColor
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.LocalPostManager
import com.zalrorex.liveboard.util.IOUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.PageImageGenerator
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.defaultJsonConfiguration
import com.zalrorex.liveboard.util.getFileName
import com.shockwave.pdfium.PdfPasswordException
import com.shockwave.pdfium.PdfiumCore

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.android.parcel.Parcelize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The task fields hold only the most recent task of each kind, so cancel() and a repeated start
 * request can reach it.
 */
class PdfConverterService : Service() {

    companion object {
        /**
         * Intent action and extra keys shared by the helpers below and onStartCommand; the action
         * string selects which task runs.
         */
        private const val ACTION_PDF_EXPORT = "liveboard.intent.action.PDF_EXPORT"
        private const val EXTRA_DRAWING_ID = "extra.drawing_id"

        private const val ACTION_PDF_IMPORT = "liveboard.intent.action.PDF_IMPORT"
        private const val EXTRA_IMPORT_CONFIGS = "extra.import_configs"

        /**
         * Starts the service at once with the import action; ImportPdfConfigs is Parcelable, so it
         * travels inside the intent and is read back with getParcelableExtra.
         */
        fun startImportPdf(context: Context, importConfigs: ImportPdfConfigs) {
            val service = Intent(context, PdfConverterService::class.java)
            service.action = ACTION_PDF_IMPORT
            service.putExtra(EXTRA_IMPORT_CONFIGS, importConfigs)
            context.startService(service)
        }

        /**
         * Only builds the export intent, so the caller decides when to start it; on the receiving
         * side a missing drawing id extra reads as 0.
         */
        fun getExportPdfIntent(context: Context?, drawingId: Long): Intent {
            val service = Intent(context, PdfConverterService::class.java)
            service.action = ACTION_PDF_EXPORT
            service.putExtra(EXTRA_DRAWING_ID, drawingId)
            return service
        }
        /**
         * Pixel length given to the longer side of every imported PDF page; the shorter side
         * follows the page's aspect ratio.
         */
        private const val DEFAULT_MAX_SIZE = 1280

        /**
         * Task type keys that tag Task objects posted to taskExecutor, so observers can tell
         * export progress from import progress.
         */
        const val TASK_EXPORT_PDF = 1
        const val TASK_IMPORT_PDF = 2

        /**
         * Values placed in Task.errorCode when opening an encrypted PDF fails: the first when no
         * password was supplied, the second when one was supplied but rejected.
         */
        const val ERROR_CODE_NEED_PASSWORD = 1
        const val ERROR_CODE_INCORRECT_PASSWORD = 2
    }

    /**
     * Created in onCreate, before any onStartCommand or bind call reaches the service, and shared
     * by both task kinds for every start, progress and end notification.
     */
    internal lateinit var taskExecutor: TaskExecutor<Task>
    private var pdfExportTask: PdfExportTask? = null
    private var pdfImportTask: PdfImportTask? = null

    override fun onCreate() {
        super.onCreate()
        taskExecutor = object : TaskExecutor<Task>(application) {
            override fun onClear() {
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return LocaleBinder()
    }

    /**
     * A new request cancels a still-running task of the same kind first, then replaces the stored
     * reference, so only the newest import and newest export are tracked. An unknown action
     * throws. START_NOT_STICKY tells the system not to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        when (intent.action) {
            ACTION_PDF_IMPORT -> {
                LogUtils.log("Start import pdf task", PdfConverterService::class.java)
                pdfImportTask?.run {
                    if (!isCanceled) {
                        cancel()
                    }
                }
                // The extra is required; a missing one throws a NullPointerException here.
                val configs = intent.getParcelableExtra<ImportPdfConfigs>(EXTRA_IMPORT_CONFIGS)!!
                PdfImportTask(startId, configs).apply {
                    execute()
                    pdfImportTask = this
                }
            }
            ACTION_PDF_EXPORT -> {
                LogUtils.log("Start export pdf task", PdfConverterService::class.java)
                pdfExportTask?.run {
                    if (!isCanceled) {
                        cancel()
                    }
                }
                val drawingId = intent.getLongExtra(EXTRA_DRAWING_ID, 0)
                // The local shadows the field; the field is assigned before execute so cancel()
                // can reach the task at once.
                val pdfExportTask = PdfExportTask(startId, drawingId)
                this.pdfExportTask = pdfExportTask
                pdfExportTask.execute()
            }
            else -> {
                throw IllegalStateException("Not supported action: ${intent.action}")
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Observers are registered only under TASK_EXPORT_PDF, so this does not deliver import
     * progress.
     */
    fun addObserver(lifecycleOwner: LifecycleOwner, observer: Observer<Task>) {
        taskExecutor.addObserver(lifecycleOwner, observer, TASK_EXPORT_PDF)
    }

    /**
     * Cancels at most one task per call, checking export before import, and returns true only if
     * something was actually cancelled; false means neither task is running or both were already
     * cancelled.
     */
    fun cancel(): Boolean {
        pdfExportTask?.run {
            if (!isCanceled) {
                LogUtils.log("cancel export pdf", PdfConverterService::class)
                cancel()
                return true
            }
        }
        pdfImportTask?.run {
            if (!isCanceled) {
                LogUtils.log("cancel import pdf", PdfConverterService::class)
                cancel()
                return true
            }
        }
        return false
    }

    /**
     * Renders every page of one board into an in-memory PdfDocument, writes it to the board's
     * cached PDF file and returns that file, or null on a missing board, cancellation or
     * IOException.
     */
    inner class PdfExportTask(
        private val startId: Int,
        private val drawingId: Long
    ) : CoroutineTask<Void, File?>() {

        val task = Task(TASK_EXPORT_PDF)
        val pageImageGenerator = PageImageGenerator(application)

        @StringRes
        private var errorRes: Int = 0

        override suspend fun doInBackground(params: Array<out Void>): File? {
            LogUtils.log("doInBackground", PdfExportTask::class)
            val pdfDocument = PdfDocument()
            var outputStream: FileOutputStream? = null
            try {
                // A missing board sets the not-found message, cancels the task and returns null
                // before any page is drawn.
                val drawing = DrawingManager.getBoard(drawingId)
                if (drawing == null) {
                    errorRes = com.zalrorex.liveboard.R.string.error_board_not_found
                    LogUtils.logException(IllegalArgumentException("Drawing not found. id = $drawingId"))
                    cancel()
                    return null
                }
                val pages = PageManager.getPages(drawing.id)
                // The board must carry serialized display metrics; a null value throws
                // NullPointerException, which the IOException handler below does not catch. These
                // saved metrics supply both the fallback page size and the unit conversion below.
                val displayMetricsString  = drawing.serializedDisplayMetrics!!
                val json = defaultJsonConfiguration
                val displayMetricsModel = displayMetricsString.decodeToObject(DisplayMetricsModel.serializer(), json)!!
                val displayMetrics = displayMetricsModel.toDisplayMetrics()

                // Converts 5 millimetres into pixels using the board's saved density, so stroke
                // widths in the PDF match the device the board was drawn on.
                val drawingStrokeWidthInPixel = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_MM,
                    5f,
                    displayMetrics
                )
                // Two layers per page: an opaque RGB_565 background and a transparent ARGB_8888
                // layer, both drawn by drawPageWithGrid. The two canvases are reused and only
                // re-pointed at new bitmaps.
                var pageBitmap: Bitmap? = null
                var pageActionsBitmap: Bitmap? = null
                val pageCanvas = Canvas()
                val pageActionsCanvas = Canvas()
                for ((index, page) in pages.withIndex()) {
                    val pageWidth: Int
                    val pageHeight: Int
                    when {
                        // Pages without a stored size take the saved screen size, e.g. 1080 by
                        // 1920 for a board saved on such a display.
                        page.width != null && page.height != null -> {
                            pageWidth = page.width!!
                            pageHeight = page.height!!
                        }
                        else -> {
                            pageWidth = displayMetrics.widthPixels
                            pageHeight = displayMetrics.heightPixels
                        }
                    }
                    // The first page always allocates both bitmaps at its own size.
                    if (pageBitmap == null  || pageActionsBitmap == null) {
                        pageActionsBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888)
                        pageActionsCanvas.setBitmap(pageActionsBitmap)
                        pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565)
                        pageCanvas.setBitmap(pageBitmap)
                    } else {
                        // On Android 8.1 and newer the bitmaps are recycled and recreated for
                        // every page; on older versions they are reused while consecutive pages
                        // share a size and replaced when width or height changes. Both canvases
                        // are re-pointed at the new bitmaps so later drawing never touches
                        // recycled memory.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 || pageBitmap.width != pageWidth || pageBitmap.height != pageHeight) {
                            pageBitmap.recycle()
                            pageActionsBitmap.recycle()
                            pageActionsBitmap = Bitmap.createBitmap(
                                pageWidth,
                                pageHeight,
                                Bitmap.Config.ARGB_8888
                            )
                            pageActionsCanvas.setBitmap(pageActionsBitmap)
                            pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565)
                            pageCanvas.setBitmap(pageBitmap)
                        }
                    }

                    // Clearing is needed because reused bitmaps still hold the previous page: the
                    // background takes the page's colour and the action layer returns to fully
                    // transparent.
                    pageBitmap!!.eraseColor(page.getUsedColor())
                    pageActionsBitmap!!.eraseColor(Color.TRANSPARENT)

                    pageImageGenerator.drawPageWithGrid(
                        pageCanvas,
                        pageActionsCanvas,
                        page,
                        drawingStrokeWidthInPixel
                    )
                    // PDF page numbers are 1-based, so the first board page becomes page 1.
                    val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, index+1).create()
                    val pdfPage = pdfDocument.startPage(pageInfo)
                    // finishPage sits in finally so the page is closed even if drawing fails,
                    // since PdfDocument refuses to start another page while one is open.
                    try {
                        // This local shadows the outer pageCanvas and belongs to the PDF page; the
                        // background is drawn first and the action layer on top of it.
                        var pageCanvas = pdfPage.canvas
                        pageCanvas.drawBitmap(pageBitmap, 0f, 0f, null)
                        pageCanvas.drawBitmap(pageActionsBitmap, 0f, 0f, null)
                    } finally {
                        pdfDocument.finishPage(pdfPage)
                    }

                    // Cancellation is checked after each finished page, so a cancelled export
                    // stops before reporting progress or writing any file.
                    if (isCanceled) return null

                    // Progress is posted on the main thread with done as a 1-based count, e.g. 3
                    // of 10 after the third page.
                    withContext(Dispatchers.Main) {
                        onProgressUpdate(index + 1, pages.size)
                    }

                }

                if (isCanceled) return null
                // The file name falls back to the board id when the board has no name; an existing
                // file of that name is deleted first so the new PDF replaces it.
                val file = FileManager.getBoardPdfCachedFile(this@PdfConverterService, drawing.name ?: drawing.id.toString())
                if (file.exists()) {
                    file.delete()
                }

                outputStream = FileOutputStream(file)
                pdfDocument.writeTo(outputStream)
                pdfDocument.close()
                return file
            } catch (e: IOException) {
                LogUtils.log("IOException while exporting pdf. msg: ${e.message}", PdfConverterService::class.java)
                LogUtils.logException(e)
                errorRes = R.string.error_unknown
                cancel()
            } finally {
                // Closes the output stream on every path, including early returns.
                IOUtils.close(outputStream)
            }
            return null
        }

        /**
         * Takes done and total as the first two arguments, both required non-null; nothing is
         * posted once the task is cancelled.
         */
        fun onProgressUpdate(vararg integers: Int?) {
            if (!isCanceled) {
                task.done = integers[0]!!
                task.from = integers[1]!!
                taskExecutor.post(task)
            }
        }

        /**
         * Posts the end of the export with the file, which may be null, then stops the service for
         * this start id; stopSelf with an id stops only if no newer start request has arrived
         * since.
         */
        override fun onPostExecute(result: File?) {
            LogUtils.log("onPostExecute", PdfExportTask::class)
            taskExecutor.postEnd(
                task,
                UiResponse.Success(result)
            )
            stopSelf(startId)
        }

    }

    /**
     * Imports pages from a PDF as locked image actions on a new or existing board and returns the
     * board id, or -1 on failure or cancellation.
     */
    inner class PdfImportTask(
        private val startId: Int,
        private val configs: ImportPdfConfigs
    ) : CoroutineTask<Void, Long?>() {

        @StringRes
        private var errorRes: Int = 0
        private var errorCode: Int = 0
        /**
         * Per-task manager instances used to create boards and pages and to roll them back on
         * cancel; companion functions of DrawingManager and ActionManager are used alongside them.
         */
        private var drawingManager = DrawingManager(this@PdfConverterService)
        private var pageManager = PageManager(this@PdfConverterService)
        private var actionManager = ActionManager(this@PdfConverterService, SessionClient())
        private val fileManager = FileManager.getInstance(this@PdfConverterService)

        val task = Task(TASK_IMPORT_PDF)
        /**
         * Numbers of the pages this task added, in order; used both to roll them back on cancel
         * and as the Success payload.
         */
        private val addedPageNumbers = mutableListOf<Int>()

        /**
         * The start notification is posted when the task is constructed, so observers see it
         * before onStartCommand calls execute.
         */
        init {
            taskExecutor.postStart(task)
        }


        override suspend fun doInBackground(params: Array<out Void>): Long? {
            LogUtils.log("doInBackground", PdfImportTask::class)

            var fileDescriptor: ParcelFileDescriptor? = null
            var pdfiumCore: PdfiumCore? = null
            var pdfDocument: com.shockwave.pdfium.PdfDocument? = null
            var pageActionsBitmap: Bitmap? = null
            var pageBitmap: Bitmap? = null

            try {
                // Opened read-only through the content resolver; a missing or wrong password makes
                // newDocument throw PdfPasswordException, handled in the catch below.
                fileDescriptor = contentResolver.openFileDescriptor(configs.pdfUri, "r")
                pdfiumCore = PdfiumCore(this@PdfConverterService)
                pdfDocument = pdfiumCore.newDocument(fileDescriptor, configs.password)
                var pagesInPdf = pdfiumCore.getPageCount(pdfDocument)
                // An empty PDF sets the no-pages message and ends with -1 before any board is
                // created.
                if (pagesInPdf == 0) {
                    LogUtils.log("Pdf does not have pages", PdfConverterService::class.java)
                    errorRes = R.string.import_pdf_error_has_no_pages
                    cancel()
                    return -1
                }
                // With an explicit selection the page count becomes the number of selected
                // indexes, e.g. [0, 4, 7] gives 3 pages, taken in the listed order.
                configs.pageIndexes?.let {
                    pagesInPdf = it.size
                }
                // Posts the zero point so observers can show the total before the first page is
                // rendered.
                this.publishProgress(0, pagesInPdf)
                val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount() ?: return -1
                // Accounts without unlimited import get only the first selected page; a missing
                // current account ends the import with -1.
                val maxPdfImportCount = if (account.canImportPDFUnlimited) pagesInPdf else 1

                var board: DrawingEntity? = null
                var pageCanvas: Canvas? = null
                var src: Rect? = null
                // Each iteration renders one source page, stores it as a new board page and
                // publishes progress; board, pageCanvas and src carry over between iterations.
                for (i in 0 until maxPdfImportCount) {
                    val sourceIndex = configs.pageIndexes?.get(i) ?: i
                    pdfiumCore.openPage(pdfDocument, sourceIndex)
                    val pdfPageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, sourceIndex)
                    val pdfPageWidth = pdfiumCore.getPageWidthPoint(pdfDocument, sourceIndex)
                    val pageWidth: Int
                    val pageHeight: Int
                    // Sizes are in PDF points. Example: a portrait page of 595 by 842 points gives
                    // an aspect ratio near 1.415, so pageHeight is 1280 and pageWidth is 1280 /
                    // 1.415, about 904. A landscape or square page keeps width 1280 instead.
                    val aspectRatio = pdfPageHeight.toFloat() / pdfPageWidth.toFloat()
                    if (aspectRatio > 1) {
                        pageHeight = DEFAULT_MAX_SIZE
                        pageWidth = (pageHeight / aspectRatio).toInt()
                    } else {
                        pageWidth = DEFAULT_MAX_SIZE
                        pageHeight = (pageWidth * aspectRatio).toInt()
                    }
                    var boardWidth = pageWidth
                    var boardHeight = pageHeight

                    // Padding is a percentage of the page side, added to one board side. Example:
                    // paddingSize 20 with TOP on a 904 by 1280 page gives boardHeight 20 * 1280 /
                    // 100 + 1280 = 1536, while the width stays 904. Integer division truncates
                    // before the addition.
                    if (configs.paddingSize > 0) {
                        when (configs.paddingCorner) {
                            Corner.TOP, Corner.BOTTOM -> {
                                boardHeight = configs.paddingSize * pageHeight / 100 + pageHeight
                            }
                            Corner.START, Corner.END -> {
                                boardWidth = configs.paddingSize * pageWidth / 100 + pageWidth
                            }
                            else -> {}
                        }
                    }

                    // The target board is resolved once, on the first page; every later page is
                    // added to the same board.
                    if (i == 0) {
                        // drawingId -1 means a new board named after the PDF file and sized from
                        // the first page plus padding; a creation failure keeps its own message,
                        // or the generic one.
                        if (configs.drawingId == -1L) {
                            val drawingName = configs.pdfUri.getFileName(this@PdfConverterService)
                            when (val createBoardResponse = drawingManager.createBoardWithoutPage(drawingName, configs.groupId, boardWidth, boardHeight)) {
                                is UiResponse.Success -> board = createBoardResponse.data
                                is UiResponse.Failure -> {
                                    LogUtils.log(
                                        "Create board failed",
                                        PdfConverterService::class
                                    )
                                    errorRes = createBoardResponse.errorStringRes ?: R.string.error_unknown
                                    cancel()
                                    return -1
                                }
                                else -> {}
                            }
                        } else {
                            // An existing board must be found; otherwise the task stops with -1
                            // before any page is stored.
                            board = DrawingManager.getBoard(configs.drawingId)
                            if (board == null) {
                                LogUtils.log("Board not found", PdfConverterService::class.java)
                                errorRes = R.string.error_board_not_found
                                cancel()
                                return -1
                            }
                        }
                    }

                    // Thumbnail scale relative to 640 px, capped at 1
                    val minScale = minOf(boardWidth / 640f, boardHeight / 640f)
                    // For example a 904 by 1536 board gives minScale 1.4125, so scale is 1 and the
                    // thumbnail keeps the board size.
                    val scale = if (minScale > 1) 1f else minScale
                    val thumbnailWidth = (boardWidth / scale).toInt()
                    val thumbnailHeight = (boardHeight / scale).toInt()

                    // Bitmaps are reallocated only when the page size differs from the previous
                    // page; same-size pages reuse them along with pageCanvas and src, which depend
                    // only on those sizes and the fixed padding settings.
                    if (pageActionsBitmap == null || pageActionsBitmap.width != pageWidth || pageActionsBitmap.height!= pageHeight) {
                        pageActionsBitmap?.recycle()
                        pageBitmap?.recycle()
                        // pageActionsBitmap receives the rendered PDF page at page size and
                        // becomes the stored image; pageBitmap is the thumbnail at board size,
                        // white where the padding lies.
                        pageActionsBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565)
                        pageBitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.RGB_565)

                        pageBitmap?.eraseColor(Color.WHITE)
                        pageCanvas = Canvas(pageBitmap!!)
                        // src is the destination rectangle inside the thumbnail, shrunk from the
                        // padded side so the page lands beside the white margin: in the 1536-high
                        // TOP example, top becomes 256 and the page fills rows 256 to 1536.
                        src = Rect(0, 0, thumbnailWidth, thumbnailHeight)

                        when (configs.paddingCorner) {
                            Corner.TOP -> src.top = (configs.paddingSize * pageHeight / 100 / scale).toInt()
                            Corner.START -> src.left = (configs.paddingSize * pageWidth / 100 / scale).toInt()

                            Corner.BOTTOM -> {
                                src.bottom -= (configs.paddingSize * pageHeight / 100 / scale).toInt()
                            }

                            Corner.END -> {
                                src.right -= (configs.paddingSize * pageWidth / 100 / scale).toInt()
                            }
                            else -> {}
                        }

                    }

                    // Cleared to white before each render because it may still hold the previous
                    // page, and the PDF page is rendered over it.
                    pageActionsBitmap!!.eraseColor(Color.WHITE)
                    pdfiumCore.renderPageBitmap(pdfDocument, pageActionsBitmap, sourceIndex, 0, 0, pageWidth, pageHeight)
                    // A null source rectangle means the whole rendered page is scaled into src;
                    // with scale 1 and padding as above the sizes match exactly.
                    pageCanvas!!.drawBitmap(pageActionsBitmap, null, src!!, null)

                    // Pages are stored with board dimensions, not page dimensions, so each board
                    // page includes the padding area.
                    storePageAndAction(board!!.id, boardWidth, boardHeight, pageActionsBitmap, pageBitmap!!)
                    // A new board also gets an active page action pointing at page 0 once its
                    // first page is stored.
                    if (configs.drawingId == -1L && i == 0) {
                        val activePageAction = actionManager.createActivePageAction(board.id, 0)
                        ActionManager.insertAction(activePageAction, false)
                    }

                    // On cancellation the import undoes its own work: pages it added to an
                    // existing board are deleted with their actions, while a board it created is
                    // deleted whole.
                    if (isCanceled) {
                        if (configs.drawingId != -1L) {
                            for (pageNumber in addedPageNumbers) {
                                actionManager.deletePageActions(board.id, pageNumber)
                                pageManager.deletePage(board.id, pageNumber)
                            }
                        } else {
                            drawingManager.deleteBoard(board.id)
                        }
                        return -1
                    }

                    // Progress counts are 1-based, e.g. 2 of 3 after the second selected page.
                    publishProgress(i+1, pagesInPdf)
                }
                // Returns the id of the board that received the pages.
                return board!!.id

            } catch (e: IOException) {
                // PdfPasswordException is an IOException, so it is caught here. A missing password
                // and a wrong one map to different error codes. The task is not cancelled, so
                // onPostExecute posts the failure with them.
                if (e is PdfPasswordException) {
                    errorCode = if (configs.password == null) ERROR_CODE_NEED_PASSWORD else ERROR_CODE_INCORRECT_PASSWORD
                } else {
                    LogUtils.log("IOException. msg: ${e.message}", PdfConverterService::class.java)
                    LogUtils.logException(e)
                }
                errorRes = R.string.error_unknown
                return -1
            } finally {
                // Runs on every exit, including early -1 returns and cancellation, releasing the
                // PDF document, both bitmaps and the file descriptor.
                if (pdfiumCore != null && pdfDocument != null) {
                    pdfiumCore.closeDocument(pdfDocument)
                }
                pageActionsBitmap?.recycle()
                pageBitmap?.recycle()
                IOUtils.close(fileDescriptor)
            }
        }


        /**
         * Switches to the main thread before touching the shared Task, so its progress fields are
         * written and posted there; both arguments must be non-null.
         */
        suspend fun publishProgress(vararg integers: Int?) {
            withContext(Dispatchers.Main) {
                task.done = integers[0]!!
                task.from = integers[1]!!
                taskExecutor.post(task)
            }
        }

        /**
         * The Task carries the board id, the configs, whose pageStartOrder has advanced by the
         * number of stored pages, and the error code. Any set errorRes makes the end a Failure;
         * otherwise Success carries the added page numbers. A LocalPostManager end notification
         * follows before the service stops for this start id.
         */
        override fun onPostExecute(result: Long?) {
            LogUtils.log("onPostExecute", PdfImportTask::class)
            if (result != null) {
                task.targetId = result
            }
            task.returnData = configs
            task.errorCode = errorCode
            taskExecutor.postEnd(
                task,
                if (errorRes != 0) UiResponse.Failure(errorRes) else UiResponse.Success(addedPageNumbers)
            )
            LocalPostManager.Task(4).let {
                LocalPostManager.getInstance(this@PdfConverterService).postEnd(it)
            }
            stopSelf(startId)
        }

        /**
         * Adds one board page, saves its thumbnail and rendered image, and places that image as a
         * locked image action beside the padding area.
         */
        private fun storePageAndAction(
            drawingId: Long,
            pageWidth: Int,
            pageHeight: Int,
            actionBitmap: Bitmap,
            thumbnailBitmap: Bitmap
        ) {
            LogUtils.log("storePageAndAction", PdfImportTask::class)
            // Reads and then increments pageStartOrder, so consecutive pages get consecutive
            // orders from the configured value, e.g. 5, 6, 7.
            val pageOrder = configs.pageStartOrder++
            val pageEntity = pageManager.addPage(
                CreatePageOptions(drawingId, pageWidth, pageHeight, pageOrder)
            )
            // The number assigned by pageManager, not the order, identifies the page for the
            // thumbnail, the action and rollback.
            val pdfPageNumber = pageEntity.number
            addedPageNumbers.add(pdfPageNumber)

            fileManager.storePageThumbnail(thumbnailBitmap, drawingId, pdfPageNumber, false)
            val drawingAction = ActionFactory.newAction(DrawingActionLockedImage::class.java) as DrawingActionLockedImage
            drawingAction.drawingId = drawingId
            drawingAction.x = 0f
            drawingAction.y = 0f
            drawingAction.width = actionBitmap.width.toFloat()
            drawingAction.height = actionBitmap.height.toFloat()
            // Only TOP and START shift the image, because padding there comes before the page:
            // START with paddingSize 20 on a 904-wide image gives x = 180.8. BOTTOM and END
            // padding lie after the image, so it stays at the origin.
            when (configs.paddingCorner) {
                Corner.TOP -> drawingAction.y = actionBitmap.height * configs.paddingSize / 100f
                Corner.START -> drawingAction.x = actionBitmap.width * configs.paddingSize / 100f
                else -> {}
            }
            // One above the board's highest order, so the image sits above existing actions.
            drawingAction.order = actionManager.getMaxOrder(drawingId) + 1
            drawingAction.pageNumber = pdfPageNumber
            // The image is stored using the drawing and action ids, both required non-null here,
            // and the action is inserted only after its image file exists.
            drawingAction.imageFileName = fileManager.storeImageAction(actionBitmap, drawingAction.drawingId!!, drawingAction.id!!, false)!!.name
            ActionManager.insertAction(drawingAction, false)
        }

    }


    /**
     * Progress and result record shared with observers: done and from are the current and total
     * page counts, targetId is the resulting board id for imports, and errorCode is one of the
     * ERROR_CODE values or 0.
     */
    class Task(task: Int) : TaskExecutor.Task(task, 1) {
        var targetId: Long = 0
        var errorCode = 0

        var done = 0
        var from = 0

    }



    /**
     * Returned from every bind so a client can call addObserver and cancel directly on this
     * service instance.
     */
    inner class LocaleBinder : Binder() {
        fun getService(): PdfConverterService {
            return this@PdfConverterService
        }
    }

    /**
     * Import settings passed in the intent: drawingId -1 requests a new board, pageIndexes limits
     * and orders the source pages, paddingCorner and paddingSize add a percentage margin on one
     * side, and pageStartOrder advances as pages are stored.
     */
    @Parcelize
    class ImportPdfConfigs(
        val pdfUri: Uri,
        var drawingId: Long = -1L,
        var groupId: String? = null,
        var pageStartOrder: Int = 0,
        var pageIndexes: List<Int>? = null,
        var password: String? = null,
        var paddingCorner: Corner = Corner.END,
        var paddingSize: Int = 0
    ) : Parcelable
}
