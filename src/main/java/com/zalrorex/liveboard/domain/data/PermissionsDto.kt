/*
 * Holds a plan's feature flags and numeric limits. Every field has a default, so the class has a
 * no-argument constructor and any field left unset keeps the value shown. By default the paid
 * features such as voice, recordings and PDF import or export are off, and there is a limit of
 * five boards, two participants and fifty pages per session.
 */
package com.zalrorex.liveboard.domain.data

class PermissionsDto(
    val voice: Boolean = false,
    val serverRecording: Boolean = false,
    val localRecording: Boolean = false,
    val canEditRecording: Boolean = true,
    val canDeleteRecording: Boolean = true,
    val boardsCount: Int = 5,
    val maxSessionParticipants: Int = 2,
    val maxSessionPagesCount: Int = 50,
    val pdfExport: Boolean = false,
    val pdfImport: Boolean = false,
    val isEnterprise: Boolean = false,
    val guestShare: Boolean = false,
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
    val sessionQuestions: Boolean = false,
)
