/*
 * Keeps one Firebase Analytics handle for the process and sends named events and user properties
 * through it. The constants are the event names, parameter keys and parameter values that callers
 * pass to logEvent; the object itself uses only the private account-type key and values. init must
 * run first, because every other method dereferences the handle with !! and throws
 * NullPointerException while it is null. resetUserData reads the current account from
 * AccountPreferencesFactory and pushes its id and a derived account type.
 */
package com.zalrorex.liveboard.util

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory

object AnalyticsUtils {
    /**
     * Set only by init and null before then, so any logging or user call made earlier fails.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Parameter keys for the paramName argument of the two-argument logEvent; the internal ones
     * are visible only within this module, while PARAM_GROUP_ID is public.
     */
    internal const val PARAM_QUALITY = "quality"
    internal const val PARAM_ENABLED = "enabled"
    internal const val PARAM_REASON = "reason"
    internal const val PARAM_GROUP_TYPE = "group_type"
    internal const val PARAM_BOARD_TYPE = "board_type"
    internal const val PARAM_RECORDING_TYPE = "recording_type"
     const val PARAM_GROUP_ID = "group_id"

    /**
     * Event names for the event argument; Firebase receives the string value, not the constant's
     * name.
     */
    const val EVENT_PEN_SMOOTHING_CHANGED = "pen_smoothing_changed"

    const val EVENT_BOARDS_BOARD_SHARE = "boards_board_share"

    const val EVENT_BOARD_ROTATION_CHANGED ="board_rotation_changed"
    const val EVENT_RECORD_AUDIO_CHANGED ="record_audio_changed"

    const val EVENT_LUNCH_APP_JOIN ="lunch_app_join"
    const val EVENT_NOTIFICATION_LUNCH_APP_JOIN ="notification_lunch_app_join"
    const val EVENT_EMAIL_LUNCH_APP_JOIN ="email_lunch_app_join"
    const val EVENT_LUNCH_APP_CREATE_BOARD ="lunch_app_create_board"

    const val EVENT_SETTINGS_OPEN_SUBSCRIPTION ="settings_open_subscription"
    /**
     * The logged name is subscription_open_pricing, so reports must be filtered by that string
     * rather than by the constant's wording.
     */
    const val EVENT_SUBSCRIPTION_UPGRADE_CLICKED_FROM_SUBSCRIPTION ="subscription_open_pricing"
    const val EVENT_SUBSCRIPTION_OPEN_GOOGLE_PLAY ="subscription_open_google_play"
    const val EVENT_SUBSCRIPTION_OPEN_APP_STORE ="subscription_open_app_store"
    const val EVENT_SUBSCRIPTION_OPEN_PAYMENT_METHOD_IN_WEB ="subscription_open_add_payment_method"
    const val EVENT_SUBSCRIPTION_STOP_AUTO_RENEWAL ="subscription_stop_auto_renewal"

    const val EVENT_JOIN_SESSION_OK ="join_session_ok"

    const val EVENT_OPEN_EDIT_FORMULA ="formula_dialog_open"
    const val EVENT_CANCEL_EDIT_FORMULA ="formula_cancel"
    const val EVENT_EDIT_FORMULA ="formula_edit"
    const val EVENT_DONE_FORMULA ="formula_done"
    const val EVENT_APPLY_FORMULA ="formula_apply"


    const val EVENT_BOARDS_CREATE_BOARD_DIALOG_OPEN ="boards_create_board_dialog_open"
    const val EVENT_BOARDS_CREATE_PDF_BOARD_DIALOG_OPEN ="boards_create_pdf_board_dialog_open"


    const val EVENT_UPLOAD_RECORDING_DIALOG_OK ="upload_recording_ok"


    const val EVENT_CHANGE_PASSWORD_OK ="change_password_ok"
    const val EVENT_CHANGE_PASSWORD_CANCEL ="change_password_cancel"


    const val EVENT_RECORDING_OPEN ="recording_open"
    const val EVENT_PDF_IMPORT_BOARD_OPEN ="pdf_import_board_open"

    const val EVENT_CHANGE_AUDIO_QUALITY_OK ="change_audio_quality_ok"
    const val EVENT_CHANGE_VIDEO_QUALITY_OK ="change_video_quality_ok"

    const val EVENT_PREMIUM_OK ="premium_ok"
    const val EVENT_PREMIUM_ACTIVATED ="premium_activated"
    const val EVENT_PREMIUM_TRIAL_ACTIVATED ="premium_trial_activated"
    const val EVENT_PREMIUM_ACTIVATION_FAILED ="premium_activation_failed"


    const val EVENT_PRESENCE_DISABLE_PARTICIPANTS_DRAWING ="presence_disable_participants_drawing"
    const val EVENT_PRESENCE_ENABLE_PARTICIPANTS_DRAWING ="presence_enable_participants_drawing"


    const val EVENT_CHANGE_ACCOUNT_IMAGE_CAMERA_OPEN ="change_account_img_camera_open"
    const val EVENT_CHANGE_ACCOUNT_IMAGE_FILES_OPEN ="change_account_img_files_open"
    const val EVENT_CHANGE_ACCOUNT_IMAGE_CANCEL ="change_account_img_cancel"
    const val EVENT_CHANGE_ACCOUNT_NAME_OK ="change_account_name_ok"
    const val EVENT_FORGOT_PASSWORD_OPEN ="forgot_password_open"


    const val EVENT_RESTORE_PURCHASE ="restore_purchase"

    const val EVENT_RECORDING_DELETE_OK ="recording_delete_ok"
    const val EVENT_RECORDING_DELETE_CANCEL ="recording_delete_cancel"
    const val EVENT_RECORDING_RENAME_OK ="recording_rename_ok"
    const val EVENT_RECORDING_RENAME_CANCEL ="recording_rename_cancel"
    const val EVENT_RECORDING_MOVE_OK ="recording_move_ok"
    const val EVENT_RECORDING_MOVE_CANCEL ="recording_move_cancel"

    const val EVENT_RECORDING_EXPORT ="recording_export"
    const val EVENT_RECORDING_COPY ="recording_copy"
    const val EVENT_BOARD_COPY ="board_copy"
    const val EVENT_RECORDING_SHARE ="recording_share"
    const val EVENT_RECORDING_SHARE_WITH_CONTACT_CANCEL ="recording_share_with_contacts_cancel"
    const val EVENT_RECORDING_UPLOAD ="recording_upload"
    const val EVENT_RECORDING_UPLOAD_CANCEL ="recording_upload_cancel"
    const val EVENT_RECORDING_SHARE_IN_GROUP ="recording_share_in_group"
    const val EVENT_RECORDING_STOP_IN_GROUP_SHARING ="recording_stop_in_group_sharing"



    const val EVENT_BOARD_MENU_OPEN ="board_menu_open"
    const val EVENT_BOARD_MENU_CLOSE ="board_menu_close"
    const val EVENT_RECORDING_MENU_OPEN ="recording_menu_open"

    const val EVENT_RESET_PASSWORD_SIGN_IN_OPEN ="reset_password_sign_in_open"

    const val EVENT_RESET_PASSWORD_LINK_SEND ="reset_password_link_send"

    const val EVENT_SIGN_IN_WITH_GOOGLE ="sign_in_with_google"
    const val EVENT_SIGN_IN ="sign_in"
    const val EVENT_SIGN_UP_SIGN_IN_OPEN ="sign_up_sign_in_open"
    const val EVENT_SIGN_UP ="sign_up"
    const val EVENT_SIGN_UP_OPEN ="sign_up_open"
    const val EVENT_SIGN_OUT_OK ="sign_out_ok"

    const val EVENT_DELETE_ACCOUNT_OK ="delete_account_ok"
    const val EVENT_DELETE_ACCOUNT_CANCEL ="delete_account_cancel"

    const val EVENT_RECORDING_MENU_CLOSE ="recording_menu_close"

    const val EVENT_FINISHED_SESSION_COPY ="finished_session_copy"
    const val EVENT_FINISHED_SESSION_RESHARE ="finished_session_reshare"

    const val EVENT_BOARD_DELETE_UNDO ="board_delete_undo"
    const val EVENT_BOARD_MOVE_OK ="board_move_ok"
    const val EVENT_BOARD_MOVE_CANCEL ="board_move_cancel"
    const val EVENT_BOARD_RENAME_OK ="board_rename_ok"
    const val EVENT_BOARD_RENAME_CANCEL ="board_rename_cancel"
    const val EVENT_BOARD_EXPORT_PDF ="board_export_pdf"
    const val EVENT_BOARD_OPEN ="board_open"

    const val EVENT_GROUP_MENU_CLOSE ="group_menu_close"

    const val EVENT_GROUPS_GROUP_OPEN ="groups_group_open"

    const val EVENT_GROUP_CREATE_CANCEL ="group_create_cancel"
    const val EVENT_GROUP_CRETE_OK ="group_create_ok"
    const val EVENT_PDF_IMPORT_CANCEL ="pdf_import_cancel"
    const val EVENT_PDF_IMPORT_IMPORT_CANCEL ="pdf_import_import_cancel"

    const val EVENT_GROUP_DELETE_CANCEL ="group_delete_cancel"
    const val EVENT_GROUP_DELETE_OK ="group_delete_ok"
    const val EVENT_GROUP_RENAME_OK ="group_rename_ok"
    const val EVENT_GROUP_RENAME_CANCEL ="group_rename_cancel"

    const val EVENT_BOARD_DELETE ="board_delete"
    const val EVENT_BOARD_DELETE_CANCEL ="board_delete_cancel"

    /**
     * Values for paramValue; they are plain strings, so nothing here ties a value to a particular
     * key, and callers choose each pairing.
     */
    const val VALUE_CALL_RECORDING ="call_recording"
    const val VALUE_SCREEN_RECORDING ="screen_recording"

    const val VALUE_NO_INTERNET ="no_internet"
    const val VALUE_DEFAULT ="default"
    const val VALUE_OTHER ="other"

    const val VALUE_SHARED ="shared"
    const val VALUE_NOT_SHARED ="not_shared"

    const val VALUE_MY ="my"
    const val VALUE_JOINED ="joined"
    const val VALUE_FINISHED ="finished"

    const val VALUE_YES ="yes"
    const val VALUE_NO ="no"

    /**
     * Used only by resetUserData: one user property key and the three values it can take.
     */
    private const val KEY_ACCOUNT_TYPE = "account_type"
    private const val VALUE_NOT_PREMIUM = "not_premium"
    private const val VALUE_TRIAL = "trial"
    private const val VALUE_PREMIUM = "premium"

    /**
     * Takes the instance from the application Context so the stored handle does not keep a
     * shorter-lived Context, such as an Activity, alive; calling again replaces the handle.
     */
    fun init(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.applicationContext)
    }

    @JvmStatic
    fun logEvent(event: String?) {
        // Both the handle and event are forced non-null, so a null event or a call before init
        // throws NullPointerException; no parameters are attached.
        firebaseAnalytics!!.logEvent(event!!, null)
    }

    @JvmStatic
    fun logEvent(event: String?, paramName: String, paramValue: String) {
        // Wraps the single name/value pair in a Bundle; for example, (PARAM_QUALITY,
        // VALUE_DEFAULT) logs quality=default with the event.
        val bundle = bundleOf(paramName to paramValue)
        firebaseAnalytics!!.logEvent(event!!, bundle)
    }

    fun resetUserData() {
        // A missing account sends a null user id and falls through to not_premium below.
        val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
        setUserId(account?.accountId)
        val isPremium = account?.canStartConference ?: false
        val isTrial = account?.trialExpired != null
        // The checks run in order, so isTrial matters only when isPremium is true. No account, or
        // canStartConference false, gives not_premium even if trialExpired is set.
        // canStartConference true with trialExpired non-null gives trial. canStartConference true
        // with trialExpired null gives premium.
        setUserProperty(
            KEY_ACCOUNT_TYPE,
            if (isPremium.not())
                VALUE_NOT_PREMIUM
            else if (isTrial)
                VALUE_TRIAL
            else
                VALUE_PREMIUM
        )
    }

    /**
     * Private wrappers keep the user id and account-type property writes inside this object; both
     * throw if init has not run.
     */
    private fun setUserId(userId: String?) {
        firebaseAnalytics!!.setUserId(userId)
    }

    private fun setUserProperty(key: String, value: String) {
        firebaseAnalytics!!.setUserProperty(key, value)
    }

}
