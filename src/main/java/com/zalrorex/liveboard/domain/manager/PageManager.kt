/*
 * Manages a board's pages in the local Room database, their thumbnail files and their sync with a
 * Firebase session. Local methods go through the page DAO of the open database and do nothing, or
 * return null, empty or a failure, when none is open. Uploads send every page of a board to the
 * session, and downloads merge server pages into local rows by page number.
 * ServerPagesListenerService applies remote order and page changes locally and then reports them
 * to the Listener; connectListener starts it and removeListener stops it. Each page has a number
 * that identifies it and a separate order that sets its position, and inserting, copying or
 * deleting pages shifts the order of later pages.
 */
package com.zalrorex.liveboard.domain.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.converters.mapPageEntityListToPagesDataDto
import com.zalrorex.liveboard.domain.converters.toPageEntity
import com.zalrorex.liveboard.domain.converters.toPageEntityList
import com.zalrorex.liveboard.domain.data.CreatePageOptions
import com.zalrorex.liveboard.network.data.PageDto
import com.zalrorex.liveboard.network.data.PagesDataDto
import com.zalrorex.liveboard.network.firebase.FirebaseClient
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.room.entity.PageEntity
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.toHex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PageManager(context: Context) : Manager(context) {
    companion object {
        /**
         * True only when an open database returns at least one page; no open database counts as no
         * pages.
         */
        fun pagesExist(drawingId: Long): Boolean {
            return getPages(drawingId).isNotEmpty()
        }

        /**
         * Uses the static Database.currentOpenDb instead of the instance db, so it can be called
         * without a PageManager; returns an empty list when no database is open.
         */
        fun getPages(drawingId: Long): List<PageEntity> {
            val db = Database.currentOpenDb
            db?.pageDao()?.let {
                return it.getBoardPages(drawingId)
            }
            return emptyList()
        }

        /**
         * The new entity is placed after the board's highest order, so a max order of 4 gives 5
         * and a null max order gives 0. Returns null when no database is open or the DTO cannot be
         * converted.
         */
        fun makePageEntityFromDto(drawingId: Long, pageDto: PageDto): PageEntity? {
            val db = Database.currentOpenDb
            db?.pageDao()?.let {
                val newPage = pageDto.toPageEntity(drawingId) ?: return null
                newPage.order = it.getBoardMaxOrder(drawingId)?.plus(1)?:0
                return newPage
            }
            return null
        }
    }

    /**
     * Called by ServerPagesListenerService only after a remote change has already been written to
     * the local database.
     */
    interface Listener {
        fun onPageAdd(page: PageEntity)
        fun onPageUpdate(page: PageEntity)
        fun onPageRemoved(page: PageEntity)
        fun onChangeOrders(data: List<Int>)
    }

    var listener: Listener? = null
    /**
     * Kept so that removeListener can detach the same handlers that connectListener registered.
     */
    private var listenerService: ServerPagesListenerService? = null


    fun getBoardPage(drawingId: Long, pageNumber: Int): PageEntity? {
        return db?.pageDao()?.getBoardPage(drawingId, pageNumber)
    }

    fun insertPage(pageEntity: PageEntity) {
        db?.pageDao()?.insert(pageEntity)
    }

    fun updatePage(pageEntity: PageEntity) {
        db?.pageDao()?.update(pageEntity)
    }

    fun deleteBoardPages(boardId: Long) {
        // Thumbnail files are deleted first, then the page rows.
        FileManager(context, accountId).deleteBoardPageThumbnails(boardId)
        db?.pageDao()?.deleteBoardPages(boardId)
    }

    fun deletePage(boardId: Long, pageNumber: Int) {
        FileManager(context, accountId).deletePageThumbnail(boardId, pageNumber)
        db?.pageDao()?.deletePage(boardId, pageNumber)
    }

    fun connectListener(boardId: Long, sessionId: String, firebaseClient: FirebaseClient) {
        // Registers for both the order list and the page data of the session.
        listenerService = ServerPagesListenerService(boardId, sessionId, firebaseClient).apply {
            connect()
        }
    }

    fun removeListener() {
        // Does nothing when no listener is connected.
        listenerService?.run {
            disconnect()
            listenerService = null
        }
    }

    /**
     * Runs in the given scope and returns its Job. A failed write is only logged, so the Job still
     * completes normally, and with no open database the job ends without uploading anything.
     */
    fun startPagesUpload(boardId: Long, sessionId: String, firebaseClient: FirebaseClient, scope: CoroutineScope): Job {
        return scope.launch {
            LogUtils.log("Trying to upload drawing pages. serverId = $sessionId", PageManager::class.java)

            val db = db?.pageDao() ?: return@launch
            val pages = db.getBoardAllPages(boardId)
            val data = pages.mapPageEntityListToPagesDataDto()

            try {
                firebaseClient.setSessionPages(sessionId, data)
                LogUtils.log("Pages uploaded. serverId = $sessionId, pages count = ${pages.size}", PageManager::class.java)
            } catch (e: Exception) {
                LogUtils.log("Failed to upload pages serverId = $sessionId ${e.message}", PageManager::class.java)
            }
        }
    }

    /**
     * Writes the bitmap as the page thumbnail through the shared FileManager instance. If a
     * modified date is given and the file exists, both the drawing's last-modified value and the
     * file timestamp are set to that date. Returns a failure when no file was written.
     */
    fun savePageThumbnail(drawingId: Long, pageNumber: Int, pageBitmap: Bitmap, modifiedDate: Long? = null): UiResponse<Unit> {
        val pageImageFile = FileManager.getInstance(context).storePageThumbnail(
            image = pageBitmap,
            drawingId = drawingId,
            pageNumber = pageNumber
        )

        if (pageImageFile != null && pageImageFile.exists()) {
            modifiedDate?.let {
                DrawingManager.updateDrawingLastModified(drawingId, it)
                pageImageFile.setLastModified(it)
            }
            return UiResponse.Success(Unit)
        }
        else {
            return UiResponse.Failure(R.string.error_unknown)
        }
    }

    /**
     * Builds the same payload that startPagesUpload sends, but does not send it. Fails only when
     * no database is open.
     */
    fun getBoardPagesForUpload(boardId: Long): UiResponse<PagesDataDto> {
        db?.pageDao()?.let {
            val pages = it.getBoardAllPages(boardId)
            val data = pages.mapPageEntityListToPagesDataDto()
            return UiResponse.Success(data)
        }
        return UiResponse.Failure(R.string.error_unknown)
    }

    /**
     * Reads the session pages through a client built for the given database URL. An empty server
     * list keeps the local pages, and a board with no local pages gets one default page so it is
     * never empty. Otherwise the server pages are merged by number in applyPages. A network
     * failure maps to error_download_board_data.
     */
    suspend fun downloadBoardPages(
        drawingId: Long,
        serverId: String,
        dbUrl: String,
    ): UiResponse<Unit> {
        LogUtils.log("Trying to download drawing pages. serverId = $serverId", PageManager::class.java)

        val result = FirebaseClient(dbUrl).getSessionPages(serverId)
        when(result) {
            is Success -> {
                val pages = result.data.toPageEntityList(drawingId)
                if (pages.isEmpty()) {
                    LogUtils.log("Drawing doesn't have pages. serverId = $serverId", PageManager::class.java)
                    if (getPages(drawingId).isEmpty()) {
                        addPage(drawingId)
                    }
                }
                else {
                    LogUtils.log("Pages downloaded. serverId = $serverId, pages count = ${pages.size}", PageManager::class.java)
                    applyPages(drawingId, pages)
                }
                return UiResponse.Success(Unit)
            }
            is Failure -> {
                LogUtils.log("Failed to download pages serverId = $serverId ${result.error}", PageManager::class.java)
                return UiResponse.Failure(R.string.error_download_board_data)
            }
        }
    }

    fun addPage(drawingId: Long): PageEntity {
        return addPage(CreatePageOptions(drawingId))
    }

    /**
     * The new number is one above the board's highest number, or 0 if there is none. An order of
     * -1 appends the page after the highest order; any other value inserts it there and shifts
     * later pages up by one. For example, with orders 0,1,2 and order 1, the old pages at 1 and 2
     * move to 2 and 3 and the new page takes 1. A width or height of -1 is stored as null.
     */
    fun addPage(options: CreatePageOptions): PageEntity {
        val pageDao = db?.pageDao()

        val pageId = pageDao?.getBoardMaxNumber(options.boardId)

        val newPageOrder = if(options.order != -1) options.order
        else pageDao?.getBoardMaxOrder(options.boardId)?.let { it + 1 }?: 0

        val entity = PageEntity(
            drawingId = options.boardId,
            number = pageId?.let { it + 1 }?: 0,
            order = newPageOrder,
            width = if (options.width == -1) null else options.width,
            height = if (options.height == -1) null else options.height,
            backgroundColor = options.backgroundColor,
            backgroundType = options.backgroundType.name,
            color = options.color
        )

        // The shift runs before the insert, so the query returns only the existing pages and not
        // the new one.
        if (options.order != -1) {
            pageDao?.getBoardPages(options.boardId, newPageOrder)?.forEachIndexed { index, page ->
                page.order = index + newPageOrder + 1
                updatePage(page)
            }
        }

        // With no open database the id falls back to 0.
        entity.id = pageDao?.insert(entity) ?: 0

        // insert returns -1 when the page number already exists, so take the stored page's id
        if (entity.id == -1L) {
            val existPage = getBoardPage(entity.drawingId, entity.number)
            entity.id = existPage?.id?:0
        }
        return entity
    }

    /**
     * Soft delete: the row stays in the table with deleted set, and only its thumbnail file is
     * removed. Returns null if the page is missing or already deleted.
     */
    fun markPageDeleted(boardId: Long, pageNumber: Int): PageEntity? {
        val pageDao = db?.pageDao()
        val page = pageDao?.getBoardPage(boardId, pageNumber)
        if (page == null || page.deleted) {
            return null
        }

        FileManager.getInstance(context).deletePageThumbnail(boardId, pageNumber)
        page.deleted = true
        pageDao.update(page)
        val pageOrder = page.order
        // With a valid order, the pages returned from that order onward get consecutive orders
        // starting at it; without one, the whole board is renumbered.
        if (pageOrder != null && pageOrder >= 0) {
            pageDao.getBoardPages(boardId, pageOrder).forEachIndexed { index, it ->
                it.order = index + pageOrder
                updatePage(it)
            }
        }
        else {
            reorderPages(boardId)
        }

        return page
    }

    /**
     * Copies every page row of the board, deleted ones included, to the other board and keeps
     * their numbers and orders. Setting id to 0 lets the database assign new ids. Thumbnails are
     * copied only for pages that are not deleted and whose file exists. The loaded entities are
     * changed in place and then bulk inserted.
     */
    fun copyBoardPages(id: Long, copyBoardId: Long) {
        val pageDao = db?.pageDao()
        val pages = pageDao?.getBoardAllPages(drawingId = id)
        pages?.forEach {
            it.id = 0
            it.drawingId = copyBoardId
            val fm = FileManager(context, accountId)
            if (!it.deleted && fm.getPageThumbnail(id, it.number).exists()) {
                fm.copyPageThumbnail(id, it.number, copyBoardId)
            }
        }
        pages?.let {
            pageDao.bulkInsert(pages)
        }
    }

    /**
     * Inserts a duplicate right after the original: it takes the next free number and the
     * original's order plus one, and later pages shift up by one. For example, copying number 2 at
     * order 0 on a board with numbers 0 to 3 gives number 4 at order 1. The thumbnail is copied to
     * the new number if one exists.
     */
    fun copyPage(boardId: Long, pageNumber: Int): PageEntity? {
        val pageDao = db?.pageDao()
        val page = pageDao?.getBoardPage(boardId, pageNumber)
        if (page == null) {
            return null
        }

        val fm = FileManager(context, accountId)

        page.id = 0
        val boardMaxNumber = pageDao.getBoardMaxNumber(boardId)
        page.number = boardMaxNumber?.plus(1)?:0

        val newPageOrder = page.order?.plus(1)?:0
        page.order = newPageOrder

        if (!page.deleted && fm.getPageThumbnail(boardId, pageNumber).exists()) {

            val oldFile = fm.getPageThumbnail(boardId, pageNumber)
            val newFile = fm.getPageThumbnail(boardId, page.number)

            FileManager.copyFile(oldFile, newFile)
        }

        pageDao.getBoardPages(boardId, newPageOrder).forEachIndexed { index, it ->
            it.order = index + newPageOrder + 1
            updatePage(it)
        }

        page.id = pageDao.insert(page)

        // insert returns -1 when the page number already exists, so take the stored page's id
        if (page.id == -1L) {
            val existPage = getBoardPage(page.drawingId, page.number)
            page.id = existPage?.id?:0
        }
        return page
    }

    /**
     * Existing rows with the same number are updated and keep their local id; other pages are
     * inserted. A page with no color string and a transparent background is set to white for both.
     */
    private fun applyPages(boardId: Long, pages: List<PageEntity>) {
        db?.pageDao()?.let {
            for (page in pages) {
                val existPage = it.getBoardPage(boardId, page.number)
                if (page.color.isNullOrEmpty() && page.backgroundColor == Color.TRANSPARENT) {
                    page.backgroundColor = Color.WHITE
                    page.color = Color.WHITE.toHex()
                }
                if (existPage != null) {
                    page.id = existPage.id
                    it.update(page)
                }
                else {
                    it.insert(page)
                }
            }
        }
    }

    /**
     * orders lists page numbers in display order, and each matching page takes its index in the
     * list as its order. Only pages whose order changes are written, numbers not on the board are
     * skipped, and pages missing from the list keep their order. For example, [3,0,1] gives page 3
     * order 0, page 0 order 1 and page 1 order 2.
     */
    fun reorderPages(drawingId: Long, orders: List<Int>) {
        db?.pageDao()?.let { pageDao ->
            val pages = pageDao.getBoardPages(drawingId)
            for (orderIndex in orders.indices) {
                if (pages.any { it.number == orders[orderIndex] && orderIndex != it.order }) {
                    pages.firstOrNull { it.number == orders[orderIndex] }?.let {
                        it.order = orderIndex
                        pageDao.update(it)
                    }
                }
            }
        }
    }

    /**
     * Moves one page to the given order; the pages between shift by one.
     */
    fun changePageOrder(drawingId: Long, pageNumber: Int, order: Int) {
        val numbers = getPages(drawingId).map { it.number }.toMutableList()
        // remove returns false for an unknown number, which leaves the list unchanged. An order
        // beyond the end is clamped, so the page goes last.
        if (numbers.remove(pageNumber)) numbers.add(order.coerceAtMost(numbers.size), pageNumber)
        reorderPages(drawingId, numbers)
    }

    /**
     * Assigns orders 0,1,2,... in the sequence getBoardPages returns the pages, and writes only
     * the rows that change.
     */
    private fun reorderPages(drawingId: Long) {
        db?.pageDao()?.let { pageDao ->
            val pages = pageDao.getBoardPages(drawingId)
            pages.forEachIndexed { index, pageEntity ->
                if(pageEntity.order != index) {
                    pageEntity.order = index
                    updatePage(pageEntity)
                }
            }
        }
    }

    /**
     * An inner class, so its handlers use the outer manager's database access and listener.
     */
    inner class ServerPagesListenerService(
        val boardId: Long,
        val sessionId: String,
        val firebaseClient: FirebaseClient
    ) {
        private val pagesOrderListener = object: FirebaseClient.ValueListener<List<Int>>() {
            override fun onDataChange(data: List<Int>) {
                // The local orders are saved before the listener is told.
                reorderPages(boardId, data)
                listener?.onChangeOrders(data)
            }
        }

        private val pagesDataListener = object: FirebaseClient.ChildListener<PageDto>() {
            override fun onChildAdded(data: PageDto) {
                applyPageDto(data)
            }

            override fun onChildChanged(data: PageDto) {
                applyPageDto(data)
            }

            override fun onChildRemoved(data: PageDto) {
                // The call is logged as an exception, but its data is still applied.
                LogUtils.logException(IllegalArgumentException("onChildRemoved must not be called"))
                applyPageDto(data)
            }

            // DTOs without a number are ignored. An existing row keeps its local id and order, and
            // all other fields come from the server. onPageRemoved fires only when a page changes
            // to deleted, onPageUpdate fires for pages that are not deleted, and onPageAdd fires
            // only for new pages that are not deleted.
            private fun applyPageDto(pageDto: PageDto) {
                pageDto.number?.let { pageNumber ->
                    val existingPageData = makePageEntityFromDto(boardId, pageDto)
                    existingPageData?.let { page ->

                        getBoardPage(boardId, pageNumber)?.let {
                            page.id = it.id
                            page.order = it.order
                            updatePage(page)
                            LogUtils.log("Page updated. $page", SessionManager::class.java)
                            if (page.deleted) {
                                if (!it.deleted)
                                    listener?.onPageRemoved(page)
                            }
                            else {
                                listener?.onPageUpdate(page)
                            }
                        } ?: kotlin.run {
                            insertPage(page)
                            LogUtils.log("Page added. $page", SessionManager::class.java)

                            if (!page.deleted)
                                listener?.onPageAdd(page)
                        }
                    }
                }
            }
        }

        fun connect() {
            // Both handlers are attached to the same session id, and disconnect removes these same
            // two objects.
            firebaseClient.addPagesOrderListener(sessionId, pagesOrderListener)
            firebaseClient.addPagesDataListener(sessionId, pagesDataListener)
        }

        fun disconnect() {
            firebaseClient.removeListener(pagesOrderListener)
            firebaseClient.removeListener(pagesDataListener)
        }
    }
}
