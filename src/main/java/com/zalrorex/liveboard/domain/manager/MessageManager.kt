/*
 * Keeps board messages in the local database and pulls newer session messages from Firebase into
 * it. Each message gets an order number that is unique within its board. Appends first read the
 * board's current highest order and number the new rows after it. Instance methods go through the
 * account-checked db. The companion functions use whatever database is currently open.
 */
package com.zalrorex.liveboard.domain.manager

import android.content.Context
import android.text.TextUtils
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.converters.toMessageEntity
import com.zalrorex.liveboard.network.data.MessageDto
import com.zalrorex.liveboard.network.firebase.FirebaseClient
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.room.entity.MessageEntity
import com.zalrorex.liveboard.util.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.withContext

class MessageManager(context: Context) : Manager(context) {

    fun insertMessage(boardId: Long, message: MessageDto) {
        // The new order is one past the current maximum, so on an empty board (-1) the first
        // message gets 0. A null conversion inserts nothing.
        message.toMessageEntity(boardId, getLatestOrder(boardId) + 1)
                ?.let { db?.messageDao()?.insert(it) }
    }

    private fun getLatestOrder(drawingId: Long): Int {
        // Returns -1 when no database matches the account or the query yields null.
        return db?.messageDao()?.getMaxOrder(drawingId) ?: -1
    }

    fun getBoardMessages(boardId: Long) : Flow<List<MessageEntity>> {
        return db?.messageDao()?.getDrawingMessages(boardId) ?: emptyFlow()
    }

    companion object {
        fun getDrawingLastMessageKey(drawingId: Long) : String? {
            return Database.currentOpenDb?.messageDao()?.getDrawingLastMessageKey(drawingId)
        }

        fun hasMessages(drawingId: Long) : Boolean {
            return Database.currentOpenDb?.messageDao()?.hasMessages(drawingId) == true
        }

        fun deleteDrawingMessages(drawingId: Long) {
            Database.currentOpenDb?.messageDao()?.delete(drawingId)
        }
    }

    suspend fun downloadSessionMessages(boardId: Long, serverId: String, dbUrl: String) : UiResponse<Unit> {
        return withContext(Dispatchers.IO) {
            LogUtils.log("Trying to download session messages. sessionId = $serverId", MessageManager::class)

            val lastSessionMessage = db?.messageDao()?.getMaxId(boardId)
            // A non-empty max id becomes the start key with an underscore appended, so "abc" gives
            // "abc_". Otherwise an empty key is sent.
            val lastKey = if (TextUtils.isEmpty(lastSessionMessage)) "" else "${lastSessionMessage}_"
            val response = FirebaseClient(dbUrl).getSessionMessages(serverId, lastKey)

            when (response) {
                is Success -> {
                    LogUtils.log("Session messages downloaded. count = ${response.data.size}", MessageManager::class)
                    // The counter is bumped before each conversion, including messages that
                    // mapNotNull drops. With a maximum of 4 and three messages, the orders are 5,
                    // 6 and 7 even if the middle one is dropped.
                    var order = getLatestOrder(boardId)
                    val entityList = response.data.mapNotNull { message ->
                        order++
                        message.toMessageEntity(boardId, order)
                    }
                    if (entityList.isNotEmpty()) {
                        db?.messageDao()?.bulkInsert(entityList)
                    }
                    UiResponse.Success(Unit)
                }
                is Failure -> {
                    LogUtils.log("Download session messages failed. serverId = $serverId ${response.error}", MessageManager::class)
                    UiResponse.Failure(R.string.error_failed_to_download_session_messages)
                }
            }
        }
    }

}
