/*
 * Turns assessment screen actions into named analytics events. Each function sends one fixed event
 * name to MixpanelService.logEvent, and where an id or flag applies, adds it as a parameter inside
 * the trailing block.
 */
package com.zalrorex.liveboard.services.analytics

import com.zalrorex.liveboard.services.MixpanelService

/**
 * Holds no state, so its functions can be called in any order without creating an instance.
 */
object MixpanelAssessment {
    fun logAssessmentTemplatesTabClick() {
        MixpanelService.logEvent("Assessment Templates Tab Click")
    }

    /**
     * Uses the same templateId key as logCreateAssessmentClick, so both events carry the template
     * under one parameter name.
     */
    fun logAssessmentTemplatesItemClick(templateId: String) {
        MixpanelService.logEvent("Assessment Templates Item Click") {
            addParam("templateId", templateId)
        }
    }

    /**
     * roleValue may be null and is handed to addParam unchanged.
     */
    fun logOpenAssessmentsTabButtonClick(roleValue: String?) {
        MixpanelService.logEvent("Open Assessments Tab Button Click") {
            addParam("role", roleValue)
        }
    }
    fun logAssessmentSelect(assessmentId: String) {
        MixpanelService.logEvent("Assessment Selected") {
            addParam("assessmentId", assessmentId)
        }
    }

    fun logAssessmentPaperSelected(paperId: String) {
        MixpanelService.logEvent("Assessment Paper Selected") {
            addParam("paperId", paperId)
        }
    }

    fun logAddAssessmentClick() {
        MixpanelService.logEvent("Add Assessment Click")
    }

    fun logCreateAssessmentClick(templateId: String) {
        MixpanelService.logEvent("Create Assessment Click") {
            addParam("templateId", templateId)
        }
    }

    fun logStartAssessmentClick(assessmentId: String) {
        MixpanelService.logEvent("Start Assessment Click") {
            addParam("assessmentId", assessmentId)
        }
    }

    fun logFinishAssessmentClick(assessmentId: String) {
        MixpanelService.logEvent("Finish Assessment Click") {
            addParam("assessmentId", assessmentId)
        }
    }

    fun logOpenAssessmentPaperResultClick(paperId: String) {
        MixpanelService.logEvent("Open Assessment Paper Result Click") {
            addParam("paperId", paperId)
        }
    }

    /**
     * Adds two parameters; auto goes to addParam as a Boolean, not converted to text.
     */
    fun logSubmitAssessmentPaperClick(paperId: String, auto: Boolean) {
        MixpanelService.logEvent("Submit Assessment Paper Click") {
            addParam("paperId", paperId)
            addParam("auto", auto)
        }
    }
}
