/*
 * Announces a copied page by handing it to the pages consumer if one is set, logging it, then
 * recording an active-page action for its number.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.persistence.room.entity.PageEntity
import com.zalrorex.liveboard.util.LogUtils

private suspend fun SessionManager.notifyPageCopied(
    newPage: PageEntity,
    pageNumber: Int,
    boardId: Long,
) {
    pagesConsumer?.onPageAdd(newPage)
    LogUtils.log("Page copied. pageNumber: $pageNumber, newPage: $newPage", SessionManager::class.java)
    addActivePageAction(boardId, newPage.number)
}
