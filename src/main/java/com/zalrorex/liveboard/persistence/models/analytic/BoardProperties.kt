/*
 * Keeps, for the whole process, the analytics properties of the board currently open. Setting any
 * of the nine properties from sessionId through participantsCount runs a check. Once the seven
 * nullable ones among them are all non-null, MixpanelService.setBoardOpenProperties() is called a
 * single time, and isSentOpenData blocks further calls until clear() resets it. The remaining
 * fields are plain counters and flags that trigger nothing.
 */
package com.zalrorex.liveboard.persistence.models.analytic

import com.zalrorex.liveboard.services.MixpanelService

object BoardProperties {
    var sessionId: String? = null
        set(value) {
            field = value
            sendBoardOpenAnalyticData()
        }
    var isOwner: Boolean? = null
        set(value) {
            field = value
            sendBoardOpenAnalyticData()
        }
    var sharedStatus: String? = null
        set(value) {
            field = value
            sendBoardOpenAnalyticData()
        }
    var source: String? = null
        set(value) {
            field = value
            sendBoardOpenAnalyticData()
        }
    var isInGroup: Boolean? = null
        set(value) {
            field = value
            sendBoardOpenAnalyticData()
        }
    /**
     * Never null, so it does not gate the send; changing it only re-runs the check, which does
     * nothing once the open data was sent.
     */
    var type = "Basic"
        set(value) {
            field = value
            sendBoardOpenAnalyticData()
        }
    var pageCount: Int? = null
        set(value) {
            field = value
            sendBoardOpenAnalyticData()
        }
    var pageNumber: Int? = null
        set(value) {
            field = value
            sendBoardOpenAnalyticData()
        }
    var participantsCount = 1
        set(value) {
            field = value
            sendBoardOpenAnalyticData()
        }
    var touchesCount = 0
    var duration = 0
    var isRecording: Boolean? = null
    var inCall: Boolean? = null
    var inExternalCall: Boolean? = null
    /**
     * A NaN stored here reads back as null through the getter, and toString goes through that
     * getter too.
     */
    var zoomLevel: Float? = 1F
        get () {
            if (field?.isNaN() == true) return null
            return field
        }
    var callProvider: String? = null

    var isSentOpenData: Boolean = false

    /**
     * sessionId is nulled first, so the check each following setter runs fails and nothing is sent
     * during the reset; isSentOpenData is reset last so the next board's properties can be sent
     * again.
     */
    fun clear() {
        sessionId = null
        isOwner = null
        sharedStatus = null
        source = null
        isInGroup = null
        pageCount = null
        type = "Basic"
        pageNumber = null
        participantsCount = 1
        touchesCount = 0
        isRecording = null
        inCall = null
        inExternalCall = null
        zoomLevel = 1F
        callProvider = null
        duration = 0
        isSentOpenData = false
    }

    // Sends the board open properties once, as soon as all of them are known.
    private fun sendBoardOpenAnalyticData() {
        // Example: with pageNumber still null, setting source changes nothing; setting pageNumber
        // afterwards sends, and a later pageCount change does not send again.
        if (sessionId != null && isOwner != null && sharedStatus != null && source != null && isInGroup != null && pageCount != null && pageNumber != null) {
            if (!isSentOpenData) {
                MixpanelService.setBoardOpenProperties()
                isSentOpenData = true
            }
        }
    }

    override fun toString(): String {
        return "sessionId = $sessionId \n" +
                "isOwner = $isOwner \n" +
                "sharedStatus = $sharedStatus \n" +
                "source = $source \n" +
                "isInGroup = $isInGroup \n" +
                "type = $type \n" +
                "pageNumber = $pageNumber \n" +
                "pageCount = $pageCount \n" +
                "participantsCount = $participantsCount" + "\n" +
                "touchesCount = $touchesCount" + "\n" +
                "duration = $duration" + "\n" +
                "isRecording = $isRecording" + "\n" +
                "inCall = $inCall" + "\n" +
                "inExternalCall = $inExternalCall" + "\n" +
                "zoomLevel = $zoomLevel" + "\n" +
                "callProvider = $callProvider" + "\n" +
                "isSentOpenData = $isSentOpenData"
    }
}
