package com.zalrorex.liveboard.persistence

import android.content.Context
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.persistence.data.GroupSortType
import com.zalrorex.liveboard.persistence.data.SortType
import com.zalrorex.liveboard.services.ScreenRecorder
import java.util.UUID

/**
 * General Preferences that don't belong to any specific feature
 * Initial values of preferences should be defined here.
 */
object GeneralPreferences {

    /**
     * Defaults to true, so an install that has never stored this key reads as a first launch until
     * false is written. As the object's own note says, the second argument of each entry is its
     * initial value.
     */
    val FIRST_LAUNCH = Preferences("FIRST_LAUNCH", true, Boolean::class)

    /**
     * is on Boarding enabled. Show on boarding when this is true.
     */
    val SHOW_ON_BOARDING_ENABLED = Preferences("SHOW_ON_BOARDING_ENABLED", false, Boolean::class)


    /**
     * did default content download finished
     */
    val DEFAULT_CONTENT_DOWNLOAD_FINISHED = Preferences("DEFAULT_CONTENT_DOWNLOAD_FINISHED", false, Boolean::class)

    /**
     * should the new feature dialog be shown
     */
    val SHOW_NEW_FEATURE_DIALOG = Preferences("SHOW_NEW_FEATURE_DIALOG", true, Boolean::class)

    /**
     * did the user already asked for 'Record audio' permission
     */
    val RECORD_AUDIO_PERMISSION_ASKED = Preferences("RECORD_AUDIO_PERMISSION_ASKED", false, Boolean::class)

    /**
     * latest installed and run app version code
     */
    val VERSION_CODE = Preferences("VERSION_CODE", 0, Int::class)

    /**
     * version code for which the What's new screen is shown
     */
    val WHATS_NEW_VERSION_CODE = Preferences("WHATS_NEW_VERSION_CODE", 5100, Int::class)

    /**
     * latest supported app version data
     */
    val SUPPORTED_VERSION_DATA = StringPreference("SUPPORTED_VERSION_DATA")

    /**
     * time of last 'Not now' press in 'update recommended' dialog.
     */
    val UPDATE_RECOMMENDED_NOT_NOW_DATE = Preferences("UPDATE_RECOMMENDED_NOT_NOW_DATE", -1L, Long::class)

    /**
     * time of last 'Not now' press in 'Feedback' screen.
     */
    val FEEDBACK_NOT_NOW_DATE = Preferences("FEEDBACK_NOT_NOW_DATE", 0L, Long::class)



    /**
     * current marker alpha
     */
    val MARKER_ALPHA = Preferences("MARKER_ALPHA", 0xFF, Int::class)

    /**
     * current marker color
     */
    val MARKER_COLOR = Preferences("MARKER_COLOR", 0xff000000.toInt(), Int::class)

    /**
     * current highlighter color
     */
    val HIGHLIGHTER_COLOR = Preferences("HIGHLIGHTER_COLOR", 0xff000000.toInt(), Int::class)

    /**
     * current shape color
     */
    val SHAPE_COLOR = Preferences("SHAPE_COLOR", 0xff000000.toInt(), Int::class)

    /**
     * current text color
     */
    val TEXT_COLOR = Preferences("TEXT_COLOR", 0xff000000.toInt(), Int::class)

    /**
     * current text size
     */
    val TEXT_SIZE = Preferences("TEXT_SIZE", 20, Int::class)

    /**
     * current text font
     */
    val TEXT_FONT = Preferences("TEXT_FONT", 0, Int::class)

    /**
     * current formula color
     */
    val FORMULA_COLOR = Preferences("FORMULA_COLOR", 0xff000000.toInt(), Int::class)

    /**
     * current marker width
     */
    val MARKER_WIDTH = Preferences("MARKER_WIDTH", 10, Int::class)

    /**
     * current highlighter width
     */
    val HIGHLIGHTER_WIDTH = Preferences("HIGHLIGHTER_WIDTH", 20, Int::class)

    /**
     * current shape width
     */
    val SHAPE_WIDTH = Preferences("SHAPE_WIDTH", 15, Int::class)

    /**
     * shape stroke style index
     */
    val SHAPE_STROKE_STYLE_INDEX = Preferences("SHAPE_STROKE_STYLE_INDEX", Settings.SHAPE_DEFAULT_STYLE_INDEX, Int::class)

    /**
     * is shape autodetect&apply enabled?
     */
    val SHAPE_AUTO_APPLY_ENABLED = Preferences("SHAPE_AUTO_APPLY_ENABLED", false, Boolean::class)

    /**
     * Eraser default is 50, wider than the marker (10), highlighter (20) and shape (15) defaults
     * above. Unlike those tools, it has no matching color or alpha entry.
     */
    val ERASER_WIDTH = Preferences("ERASER_WIDTH", 50, Int::class)

    /**
     * template path data
     */
    val PATH_DATA_TEMPLATES: StringPreference = StringPreference("PATH_DATA_TEMPLATES")

    /**
     * Is landscape rotation enabled?
     *
     * Default is enabled.
     */
    val BOARD_ROTATION_ENABLED = Preferences("BOARD_LANDSCAPE_ROTATE_ENABLED", true, Boolean::class)

    /**
     * is simplify actions enabled in drawing screen
     */
    val SIMPLIFY_ACTIONS_ENABLED = Preferences("SIMPLIFY_ACTIONS_ENABLED", true, Boolean::class)

    /**
     * is palm rejection enabled.
     */
    val PALM_REJECTION_ENABLED = Preferences("PALM_REJECTION_ENABLED", false, Boolean::class)




    /**
     * Quality of recorded video
     */
    val RECORDING_QUALITY = Preferences("RECORDING_QUALITY", ScreenRecorder.VideoQuality.HD_720.name, String::class)

    /**
     * is audio record enabled
     */
    val AUDIO_RECORD_ENABLED = Preferences("AUDIO_RECORD_ENABLED", true, Boolean::class)

    /**
     * Quality of recorded audio
     */
    val AUDIO_QUALITY = Preferences("AUDIO_QUALITY", ScreenRecorder.AudioQuality.AMR_12.name, String::class)


    /**
     * should tutorials be shown in home screen?
     */
    val SHOW_TUTORIALS_IN_HOME_SCREEN = Preferences("SHOW_TUTORIALS_IN_HOME_SCREEN", true, Boolean::class)

    /**
     * tutorial data list
     */
    val TUTORIALS = StringPreference("TUTORIALS")

    /**
     * device wide device identifier, generated on first request
     */
    private val DEVICE_ID: StringPreference = StringPreference("DEVICE_ID")

    /**
     * should we show the suggestion of connecting with account to the user
     */
    val SHOULD_SHOW_SIGN_IN_SUGGESTION = Preferences("SHOULD_SHOW_SIGN_IN_SUGGESTION", true, Boolean::class)

    /**
     * is an account sign in required?
     */
    val ACCOUNT_REQUIRED = Preferences("ACCOUNT_REQUIRED", false, Boolean::class)

    /**
     * Information about number of seconds recorded for analytics
     *
     * Every second value will be last updated date in 'dayId' and required number will be in 'seconds'
     * format of the value data: <dayId,seconds>
     */
    val ANALYTIC_RECORDING_INFO = Preferences("ANALYTIC_RECORDING_INFO", (System.currentTimeMillis() / 86400000L).toString() + ",0", String::class)

    /**
     * last time of shared files cleanup check
     */
    val LAST_SHARED_FILES_CLEANUP_CHECK = Preferences("LAST_SHARED_FILES_CLEANUP_CHECK", 0L, Long::class)



    /**
     * current sort type
     */
    val SORT_TYPE: Preferences<String> = Preferences("SORT_TYPE", SortType.CREATED_DATE.name, String::class)

    /**
     * sort type of groups
     */
    val GROUP_SORT_TYPE: Preferences<String> = Preferences("GROUP_SORT_TYPE", GroupSortType.CREATED_DATE.name, String::class)



    /**
     * current account id
     */
    val CURRENT_ACCOUNT = StringPreference("CURRENT_ACCOUNT")

    /**
     * Get device id, or create the device id if it doesn't exist.
     */
    fun getDeviceId(context: Context): String {
        // DEVICE_ID is private, so this method is the only place the ID is read or created. A null
        // result means no ID has been stored yet.
        var uuid = DEVICE_ID.get(context)
        if (uuid == null) {
            // A random UUID (36 characters in 8-4-4-4-12 hex groups) is generated once and
            // persisted, so later calls and later launches return the same value.
            uuid = UUID.randomUUID().toString()
            DEVICE_ID.set(context, uuid)
        }
        // From the second call on, the stored value is returned unchanged. If the stored ID were
        // removed, the next call would produce a different one.
        return uuid
    }
}
