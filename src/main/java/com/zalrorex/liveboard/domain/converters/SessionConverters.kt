/*
 * Converts session data between network DTOs, Room drawing entities and domain models. Display
 * metrics are stored as JSON. toDrawingEntity builds them from the DTO through the device context
 * and serializes them, and toCreateSessionDto decodes them back to read width, height and dpi. The
 * nested configuration DTOs are mapped section by section into a BoardConfiguration. The
 * conference and assessment converters turn status strings into enums.
 */
package com.zalrorex.liveboard.domain.converters

import android.content.Context
import android.util.DisplayMetrics

import com.zalrorex.liveboard.domain.data.Assessment
import com.zalrorex.liveboard.domain.data.AssessmentPaperStatus
import com.zalrorex.liveboard.domain.data.BoardOptions
import com.zalrorex.liveboard.domain.data.CallProvider
import com.zalrorex.liveboard.domain.data.CallState
import com.zalrorex.liveboard.domain.data.Conference
import com.zalrorex.liveboard.domain.data.SessionData
import com.zalrorex.liveboard.network.data.AssessmentFirebaseDto
import com.zalrorex.liveboard.network.data.ConferenceDto
import com.zalrorex.liveboard.network.data.CreateSessionDto
import com.zalrorex.liveboard.network.data.DisplayMetricsModel
import com.zalrorex.liveboard.network.data.toDisplayMetrics
import com.zalrorex.liveboard.network.data.ImportPDFConfigurationDto
import com.zalrorex.liveboard.network.data.PageConfigurationDto
import com.zalrorex.liveboard.network.data.ParticipantsConfigurationDto
import com.zalrorex.liveboard.network.data.SessionConfigurationDto
import com.zalrorex.liveboard.network.data.SessionDto
import com.zalrorex.liveboard.network.data.ShareBoardOptionsDto
import com.zalrorex.liveboard.persistence.models.BoardConfiguration
import com.zalrorex.liveboard.persistence.models.ImportPDFConfiguration
import com.zalrorex.liveboard.persistence.models.PagesConfiguration
import com.zalrorex.liveboard.persistence.models.ParticipantsConfiguration
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.defaultJsonConfiguration
import com.zalrorex.liveboard.util.encodeToJson
import com.zalrorex.liveboard.util.makeDisplayMetricsFromSettings

/**
 * Throws NullPointerException when the DTO has no display metrics.
 * Missing shared and finished flags mean false, a missing chat flag means true, and a missing
 * configuration gives default board settings.
 */
fun SessionDto.toDrawingEntity(context: Context, isInitialized: Boolean) = DrawingEntity(
    serverId = this.id,
    ownerId = this.ownerId,
    isInitialized = isInitialized,
    createdDate = this.createdAt,
    lastModified = this.updatedAt,
    startTime = this.startDate,
    endTime = this.endTime,
    name = this.name,
    groupId = this.groupId,
    serializedDisplayMetrics = makeDisplayMetricsFromSettings(context, this.displayMetrics!!)
        .encodeToJson(defaultJsonConfiguration),
    thumbnailURL = this.thumbnailUrl,
    isShared = this.shared ?: false,
    isFinished = this.finished ?: false,
    isChatEnabled = this.chat ?: true,
    configuration = this.configuration?.toBoardConfiguration() ?: BoardConfiguration(),
)

/**
 * A null serialized-metrics string falls back to a default DisplayMetricsModel, so missing metrics
 * never fail here. dpi is taken from the horizontal xdpi only.
 */
fun DrawingEntity.toCreateSessionDto(): CreateSessionDto {
    val metrics: DisplayMetrics = (this.serializedDisplayMetrics
            ?.decodeToObject<DisplayMetricsModel>(defaultJsonConfiguration)
            ?: DisplayMetricsModel()).toDisplayMetrics()
    return CreateSessionDto(
        width = metrics.widthPixels,
        height = metrics.heightPixels,
        dpi = metrics.xdpi,
        groupId = this.groupId,
        name = this.name,
    )
}

/**
 * A missing Firebase config or database URL returns null before the entity is built. Otherwise
 * toDrawingEntity still throws when the display metrics are absent.
 */
fun SessionDto.toSessionData(context: Context, isInitialized: Boolean): SessionData? {
    val databaseUrl = firebaseConfig?.firebaseDatabaseUrl ?: return null
    return SessionData(
        board = toDrawingEntity(context, isInitialized),
        firebaseDbUrl = databaseUrl,
        code = code,
        chatEnabled = chat ?: false,
        drawingEnabledOnJoin = drawingEnabledOnJoin ?: true,
        mutedOnJoin = mutedOnJoin ?: false,
        trackPresence = trackPresence ?: false
    )
}

fun BoardOptions.toShareBoardOptionsDto() = ShareBoardOptionsDto(
    chat = chatEnabled,
    drawingEnabledOnJoin = drawingEnabledOnJoin,
    allowParticipantsPageNavigation = allowParticipantsPageNavigation,
)

/**
 * Each section goes through its own helper. Create uses toCreateConfiguration, edit and delete use
 * toBaseConfiguration, and warning uses toWarningConfiguration. The PDF import and participants
 * converters below use the same helpers.
 */
fun PageConfigurationDto.toPagesConfiguration() = PagesConfiguration(
    create = create.toCreateConfiguration(),
    edit = edit.toBaseConfiguration(),
    delete = delete.toBaseConfiguration(),
    warning = warning.toWarningConfiguration(),
)

fun ImportPDFConfigurationDto.toImportPDFConfiguration() = ImportPDFConfiguration(
    import = import.toCreateConfiguration(),
)

fun ParticipantsConfigurationDto.toParticipantsConfiguration() = ParticipantsConfiguration(
    create = create.toCreateConfiguration(),
    delete = delete.toBaseConfiguration(),
)

/**
 * Used by toDrawingEntity when the session DTO carries a configuration. The DTO's singular
 * participant field fills the participants setting.
 */
fun SessionConfigurationDto.toBoardConfiguration() = BoardConfiguration(
    page = page.toPagesConfiguration(),
    importPDF = importPDF.toImportPDFConfiguration(),
    participants = participant.toParticipantsConfiguration(),
)

/**
 * Only "in_progress" counts as an active call, and any other or null status is IDLE. An
 * unrecognised provider gives a null provider.
 */
fun ConferenceDto.toAssessment() = Conference(
    state = when(status) {
        "in_progress" -> CallState.IN_PROGRESS
        else -> CallState.IDLE
    },
    provider = when(provider) {
        "livekit" -> CallProvider.LIVEKIT
        else -> null
    },
)

/**
 * Throws NullPointerException when id is null. Status strings here are hyphenated ("in-progress"),
 * unlike the underscore form in the conference mapping, and an unknown status gives null instead
 * of a default.
 */
fun AssessmentFirebaseDto.toAssessment() = Assessment(
    id = id!!,
    status = when(status) {
        "created" -> AssessmentPaperStatus.CREATED
        "in-progress" -> AssessmentPaperStatus.IN_PROGRESS
        "completed" -> AssessmentPaperStatus.COMPLETED
        else -> null
    },
)
