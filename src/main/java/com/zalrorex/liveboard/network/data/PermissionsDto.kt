/*
 * Carries a set of feature switches and numeric limits as one serializable value, with a default
 * for every property so a payload that leaves a field out still decodes.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * Defaults deny voice, recording, PDF and enterprise features and allow zero shared boards and
 * groups, yet permit most session, group and recording edits.
 */
@Serializable
data class PermissionsDto(
    val voice: Boolean = false,
    val serverRecording: Boolean = false,
    val localRecording: Boolean = false,
    val canEditRecording: Boolean = true,
    val canDeleteRecording: Boolean = true,
    val maxRecordingsCount: Int = 5,
    val boardsCount: Int = 5,
    val sharedBoardsCount: Int = 0,
    val maxSessionParticipants: Int = 2,
    val maxSessionPagesCount: Int = 50,
    val canControlDrawingAccess: Boolean = false,
    val pdfExport: Boolean = false,
    val pdfImport: Boolean = false,
    val isEnterprise: Boolean = false,
    val isUpgradable: Boolean = true,
    val canCreateSession: Boolean = true,
    val canEditSession: Boolean = true,
    val canJoinSessionByCode: Boolean = true,
    val canShareSession: Boolean = true,
    val canDeleteSession: Boolean = true,
    val canCreateGroup: Boolean = true,
    val canEditGroup: Boolean = true,
    val canDeleteGroup: Boolean = true,
    val groupsCount: Int = 0,
    val sessionQuestions: Boolean = false
)
