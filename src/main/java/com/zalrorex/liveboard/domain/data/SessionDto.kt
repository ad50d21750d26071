/*
 * Holds a server session record and converts it into a local DrawingEntity for storage. Its fields
 * stay nullable as received, and the companion's wrapToDrawing copies them across, fills in
 * defaults where a flag is null, and stores the display settings as a JSON string.
 */
package com.zalrorex.liveboard.domain.data

import android.content.Context
import android.util.DisplayMetrics
import com.google.gson.Gson
import com.zalrorex.liveboard.network.data.DisplaySettings
import com.zalrorex.liveboard.persistence.entity.DrawingEntity
import com.zalrorex.liveboard.util.DisplayMetricUtils

class SessionDto {
    var id: String? = null
    var name: String? = null
    var ownerId: String? = null
    var code: String? = null
    var thumbnailUrl: String? = null
    var updatedAt: Long = 0
    var createdAt: Long = 0
    var startTime: Long? = null
    var endTime: Long? = null
    var groupId: String? = null
    var shared: Boolean? = null
    var finished: Boolean? = null
    var initialized: Boolean? = null
    var displayMetrics: DisplaySettings? = null
    var chat: Boolean? = null
        /**
         * Only code inside this class can assign chat, and wrapToDrawing reads it.
         */
        private set
    var invites: InvitationsDto? = null

    companion object {
        fun wrapToDrawing(context: Context?, data: SessionDto): DrawingEntity {
            val drawing = DrawingEntity()
            drawing.serverId = data.id
            drawing.ownerId = data.ownerId
            drawing.groupId = data.groupId
            drawing.name = data.name
            drawing.thumbnailURL = data.thumbnailUrl
            drawing.lastModified = data.updatedAt
            drawing.createdDate = data.createdAt
            drawing.startTime = data.startTime
            drawing.endTime = data.endTime
            // A null shared, finished or initialized value becomes false, so a missing flag gives
            // a drawing that is none of these.
            drawing.shared = data.shared ?: false
            drawing.finished = data.finished ?: false
            drawing.initialized = data.initialized ?: false
            // These local-only flags start cleared on every converted drawing, whatever the
            // session holds.
            drawing.filteringEnabled = false
            drawing.markedDeleted = false
            // A null chat value turns chat on.
            drawing.chatEnabled = data.chat ?: true
            // The settings are first turned into DisplayMetrics, then kept on the entity as a JSON
            // string.
            val metrics: DisplayMetrics? = DisplayMetricUtils.makeFromDisplaySettings(context, data.displayMetrics)
            drawing.serializedDisplayMetrics = Gson().toJson(
                metrics
            )
            return drawing
        }
    }
}
