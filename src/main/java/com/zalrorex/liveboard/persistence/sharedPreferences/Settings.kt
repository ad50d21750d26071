/*
 * Exposes the app's persisted settings as Kotlin properties, each delegated to a preference object
 * built from a string key and, for most, a default value, all backed by the one SharedPreferences
 * instance passed in. Reading a property calls its delegate's getValue and assigning calls
 * setValue, so callers never touch keys directly. Some settings also keep their delegate as a
 * public field, so other code can reach the preference object as well as its value. The device
 * identifier is generated once on first request and stored, so later calls return the same value.
 */
package com.zalrorex.liveboard.persistence.sharedPreferences

import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import java.util.UUID

/**
 * Satisfies SharedPreferencesProvider by exposing the store given to the constructor;
 * preferenceExist queries this same store.
 */
class Settings(override val sharedPreferences: SharedPreferences) : SharedPreferencesProvider {

    companion object {
        const val ERASER_DEFAULT_SIZE = 20
        const val FORMULA_DEFAULT_COLOR = Color.BLACK

        /**
         * A private val rather than const because Color.parseColor runs at runtime and cannot be a
         * compile-time constant.
         */
        private val HIGHLIGHTER_DEFAULT_COLOR = Color.parseColor("#FFD242")
        const val HIGHLIGHTER_DEFAULT_SIZE = 10

        const val MARKER_DEFAULT_ALPHA = 255
        const val MARKER_DEFAULT_COLOR = Color.BLACK
        const val MARKER_DEFAULT_SIZE = 3

        /**
         * Stored as the enum's ordinal, which is 1 for STROKE in Paint.Style's order of FILL,
         * STROKE, FILL_AND_STROKE, so saved values stay meaningful only while they are read back
         * against that same order.
         */
        val SHAPE_DEFAULT_STYLE_INDEX = Paint.Style.STROKE.ordinal
        const val SHAPE_DEFAULT_SIZE = 2
        const val SHAPE_DEFAULT_COLOR = Color.BLACK

        const val TEXT_DEFAULT_COLOR = Color.BLACK
        const val TEXT_DEFAULT_SIZE = 14
        const val TEXT_DEFAULT_FONT = 0
    }

    /**
     * App information keys
     */
    var isFirstLaunch: Boolean by BooleanPreference("FIRST_LAUNCH", true)
    var appLaunchCount: Int by IntPreference("APP_LAUNCH_COUNT", 0)
    var firstAppOpenTime: Long by LongPreference("FIRST_APP_OPEN_TIME", 0)
    var usedBoardCount: Int by IntPreference("COMPLETELY_USED_BOARD_COUNT", 0)

    var shouldShowClearPageDialog: Boolean by BooleanPreference("SHOW_CLEAR_PAGE_DIALOG", true)

    var versionCode: Int by IntPreference("VERSION_CODE", 0)
    var supportedVersionData: String? by StringPreference("SUPPORTED_VERSION_DATA")
    var updateRecommendationNotNowClickDate: Long by LongPreference("UPDATE_RECOMMENDED_NOT_NOW_DATE", -1)

    /**
     * Board drawing settings
     */
    // pen
    var markerAlpha: Int by IntPreference("MARKER_ALPHA", MARKER_DEFAULT_ALPHA)
    var markerColor: Int by IntPreference("MARKER_COLOR", MARKER_DEFAULT_COLOR)
    var markerStrokeWidth: Int by IntPreference("MARKER_WIDTH", MARKER_DEFAULT_SIZE)

    // highlighter
    var highlighterColor: Int by IntPreference("HIGHLIGHTER_COLOR", HIGHLIGHTER_DEFAULT_COLOR)
    var highlighterStrokeWidth: Int by IntPreference("HIGHLIGHTER_WIDTH", HIGHLIGHTER_DEFAULT_SIZE)

    // shape
    var shapeColor: Int by IntPreference("SHAPE_COLOR", SHAPE_DEFAULT_COLOR)
    var shapeStrokeWidth: Int by IntPreference("SHAPE_WIDTH", SHAPE_DEFAULT_SIZE)
    var shapeStrokeStyleIndex: Int by IntPreference("SHAPE_STROKE_STYLE_INDEX", SHAPE_DEFAULT_STYLE_INDEX)
    var isShapeAutoApplyEnabled: Boolean by BooleanPreference("SHAPE_AUTO_APPLY_ENABLED", false)

    // text
    var textColor: Int by IntPreference("TEXT_COLOR", TEXT_DEFAULT_COLOR)
    var textSize: Int by IntPreference("TEXT_SIZE", TEXT_DEFAULT_SIZE)
    var textFont: Int by IntPreference("TEXT_FONT", TEXT_DEFAULT_FONT)

    // formula
    var formulaColor: Int by IntPreference("FORMULA_COLOR", FORMULA_DEFAULT_COLOR)

    // eraser
    var eraserStrokeWidth: Int by IntPreference("ERASER_WIDTH", ERASER_DEFAULT_SIZE)

    // image
    var pathDataTemplates: String? by StringPreference("PATH_DATA_TEMPLATES")

    /**
     * Board settings
     */
    val isBoardRotationEnabledPreference = BooleanPreference("BOARD_LANDSCAPE_ROTATE_ENABLED", true)
    var isBoardRotationEnabled: Boolean by isBoardRotationEnabledPreference

    val isSimplifyActionsEnabledPreference = BooleanPreference("SIMPLIFY_ACTIONS_ENABLED", true)
    var isSimplifyActionsEnabled: Boolean by isSimplifyActionsEnabledPreference

    val isPalmRejectionEnabledPreference = BooleanPreference("PALM_REJECTION_ENABLED", false)
    var isPalmRejectionEnabled: Boolean by isPalmRejectionEnabledPreference

    /**
     * Record keys
     */
    val recordingQualityPreference = NotNullStringPreference("RECORDING_QUALITY", "HD_720")
    var recordingQuality: String by recordingQualityPreference

    val isAudioRecordingEnabledPreference = BooleanPreference("AUDIO_RECORD_ENABLED", true)
    var isAudioRecordingEnabled: Boolean by isAudioRecordingEnabledPreference

    val audioQualityPreference = NotNullStringPreference("AUDIO_QUALITY", "AMR_12")
    var audioQuality: String by audioQualityPreference

    var tutorials: String? by StringPreference("TUTORIALS")

    /**
     * Assessment
     */
    var shouldShowAssessmentBadge by BooleanPreference("SHOULD_SHOW_ASSESSMENT_BADGE", defaultValue = true)
    var isAccountRequired by BooleanPreference("ACCOUNT_REQUIRED", true)
    var lastCleanupDate by LongPreference("LAST_SHARED_FILES_CLEANUP_CHECK", 0)

    /**
     * No type is declared, so Kotlin infers the property type from the return type of
     * StringPreference's getValue.
     */
    var sortType by StringPreference("SORT_TYPE", "UPDATED_DATE")
    var groupSortType by StringPreference("GROUP_SORT_TYPE", "UPDATED_DATE")

    /**
     * Account
     */
    var currentAccountId: String? by StringPreference("CURRENT_ACCOUNT")

    /**
     * Device ID
     */
    private var deviceIdInternal: String? by StringPreference("DEVICE_ID")

    /**
     * Uses SharedPreferences.contains through Kotlin's in operator, so it reports whether the key
     * has been stored, independent of any delegate default.
     */
    fun preferenceExist(key: String) = key in sharedPreferences

    // get deviceId if it is not set - generate new and save
    fun getDeviceId(): String {
        // When nothing is stored yet, a random UUID string is created, saved through
        // deviceIdInternal, then returned; every later call finds the stored value and returns it
        // unchanged.
        return deviceIdInternal ?: run {
            val newDeviceId = UUID.randomUUID().toString()
            deviceIdInternal = newDeviceId
            newDeviceId
        }
    }
}
