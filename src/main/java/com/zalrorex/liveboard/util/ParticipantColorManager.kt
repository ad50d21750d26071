/*
 * Gives each participant id a color from a resource color array and keeps it until reset; the
 * single shared instance is built by init, which must run before getInstance.
 */
package com.zalrorex.liveboard.util

import android.content.Context
import com.zalrorex.liveboard.R

class ParticipantColorManager private constructor(context: Context) {

    companion object {
        private var instanceOrNull: ParticipantColorManager? = null

        fun init(context: Context) {
            instanceOrNull = ParticipantColorManager(context)
        }

        fun getInstance(): ParticipantColorManager {
            return instanceOrNull!!
        }
    }

    private val participantColors = mutableMapOf<String, Int>()
    private val colorGroup = context.resources.getIntArray(R.array.participants_color_group)

    fun getParticipantColor(participantId: String): Int {
        return participantColors[participantId] ?: nextColor()
            .also { participantColors.put(participantId, it) }
    }

    fun reset() {
        participantColors.clear()
    }

    private fun nextColor(): Int {
        // The map size before insertion picks the slot, so with four colors the fifth new id wraps
        // back to the first color.
        return colorGroup[participantColors.size % colorGroup.size]
    }

}
