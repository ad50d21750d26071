/*
 * Each function sends one analytics event with a fixed name through MixpanelService.logEvent. Some
 * functions also pass a builder block that attaches parameters with addParam. The object holds no
 * state, so its functions can be called in any order and do not depend on each other.
 */
package com.zalrorex.liveboard.services.analytics

import com.zalrorex.liveboard.services.MixpanelService

object MixpanelBoardTrack {

    fun logBoardBackButtonClick() {
        MixpanelService.logEvent("Board Back Button Click")
    }

    fun logBoardRenamed() {
        MixpanelService.logEvent("Board Renamed")
    }

    fun logBoardSettingsButtonClick() {
        MixpanelService.logEvent("Board Settings Button Click")
    }


    fun logOpenPageSettingsClick() {
        MixpanelService.logEvent("Open Page Settings Click")
    }

    fun logBoardExportPDFClick() {
        MixpanelService.logEvent("Board Export PDF Click")
    }

    fun logOpenPageListClick() {
        MixpanelService.logEvent("Open Page List Click")
    }


    /**
     * The caller's string is stored under the "source" key, so one event name can cover several
     * entry points. The enable, disable, remove, recording and call events below follow the same
     * pattern.
     */
    fun logChatOpenButtonClick(sourceValue: String) {
        MixpanelService.logEvent("Chat Open Button Click") {
            addParam("source", sourceValue)
        }
    }

    fun logChatCloseButtonClick() {
        MixpanelService.logEvent("Chat Close Button Click")
    }

    fun logStopRecordingButtonClick() {
        MixpanelService.logEvent("Stop Recording Button Click")
    }

    fun logPauseRecordingButtonClick() {
        MixpanelService.logEvent("Pause Recording Button Click")
    }

    fun logResumeRecordingButtonClick() {
        MixpanelService.logEvent("Resume Recording Button Click")
    }

    /**
     * The sent event name starts with "Board", which the function name lacks. Analytics queries
     * must match the string here, not the function name.
     */
    fun logUploadRecordingCLick() {
        MixpanelService.logEvent("Board Upload Recording Click")
    }

    fun logUploadRecordingDialogClose() {
        MixpanelService.logEvent("Board Upload Recording Dialog Close")
    }


    /**
     * Unlike logToolSelected, there is no null check here, so a null sessionId still reaches
     * addParam. How that null is recorded is up to MixpanelService.
     */
    fun logInviteButtonClick(paramValue: String, sessionId: String?) {
        MixpanelService.logEvent("Invite Button Click") {
            addParam("source", paramValue)
            addParam("sessionId", sessionId)
        }
    }

    fun logEnableDrawingPermission(paramValue: String) {
        MixpanelService.logEvent("Enable Drawing Permission") {
            addParam("source", paramValue)
        }
    }


    fun logDisableDrawingPermission(paramValue: String) {
        MixpanelService.logEvent("Disable Drawing Permission") {
            addParam("source", paramValue)
        }
    }

    /**
     * These "For All" events take no argument and always record the source as "More Menu". Other
     * entry points for this action cannot be told apart through these functions.
     */
    fun logEnableDrawingPermissionAll() {
        MixpanelService.logEvent("Enable Drawing Permission For All") {
            addParam("source", "More Menu")
        }
    }

    fun logDisableDrawingPermissionAll() {
        MixpanelService.logEvent("Disable Drawing Permission For All") {
            addParam("source", "More Menu")
        }
    }


    /**
     * This event and its disable counterpart are separate event names ("Enabled" and "Disabled")
     * rather than one event with a state parameter.
     */
    fun logEnablePageNavigation(paramValue: String) {
        MixpanelService.logEvent("Page Navigation Enabled") {
            addParam("source", paramValue)
        }
    }

    fun logDisablePageNavigation(paramValue: String) {
        MixpanelService.logEvent("Page Navigation Disabled") {
            addParam("source", paramValue)
        }
    }

    fun logRemoveJoinedUser(paramValue: String) {
        MixpanelService.logEvent("Remove Joined User") {
            addParam("source", paramValue)
        }
    }

    fun logRemoveInvitedUser(paramValue: String) {
        MixpanelService.logEvent("Remove Invited User") {
            addParam("source", paramValue)
        }
    }


    fun logRecordingButtonClick(paramValue: String) {
        MixpanelService.logEvent("Recording Button Click") {
            addParam("source", paramValue)
        }
    }

    fun logCallButtonClick(paramValue: String) {
        MixpanelService.logEvent("Call Button Click") {
            addParam("source", paramValue)
        }
    }


    fun logCollaborationBarExpandClick() {
        MixpanelService.logEvent("Collaboration Bar Expand Click")
    }

    fun logCollaborationBarCollapseClick() {
        MixpanelService.logEvent("Collaboration Bar Collapse Click")
    }

    fun logCollaborationBarSettingsButtonClick() {
        MixpanelService.logEvent("Collaboration Bar Settings Button Click")
    }

    fun logShareButtonClick() {
        MixpanelService.logEvent("Share Button Click")
    }

    fun logReShareButtonClick() {
        MixpanelService.logEvent("Reshare Button Click")
    }


    fun logBoardDuplicateButtonClick() {
        MixpanelService.logEvent("Board Duplicate Button Click")
    }

    /**
     * The source argument defaults to null and is then left out entirely. For example,
     * logToolSelected("pen") sends only tool=pen, while logToolSelected("pen", "toolbar") sends
     * both tool and source.
     */
    fun logToolSelected(param: String, source: String? = null) {
        MixpanelService.logEvent("Tool Selected") {
            addParam("tool", param)
            // The let block runs only for a non-null source, so the "source" key is never added
            // with a null value.
            source?.let {
                addParam("source", source)
            }
        }
    }


    fun logFinishSessionClick() {
        MixpanelService.logEvent("Finish Session Click")
    }


    fun logEnableChatClick() {
        MixpanelService.logEvent("Enable Chat Click")
    }

    fun logDisableChatClick() {
        MixpanelService.logEvent("Disable Chat Click")
    }


    fun logEraseAllButtonClick() {
        MixpanelService.logEvent("Erase All Button Click")
    }

    /**
     * Screen sharing is tracked as two parameterless events, one for enabling and one for
     * disabling, like the chat enable and disable pair above.
     */
    fun logScreenShareEnableClick() {
        MixpanelService.logEvent("Screen Share Enable Click")
    }

    fun logScreenShareDisableClick() {
        MixpanelService.logEvent("Screen Share Disable Click")

    }


}
