/*
 * Converts a copied page entity to a DTO and sends it to the given board through the Firebase
 * client.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.domain.converters.toPageDto
import com.zalrorex.liveboard.persistence.room.entity.PageEntity

private suspend fun SessionManager.addCopiedPage(boardId: String, newPage: PageEntity) {
    firebaseClient.addPage(boardId, newPage.toPageDto())

}
