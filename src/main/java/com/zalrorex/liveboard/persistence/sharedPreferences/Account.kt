/*
 * Keeps one account's profile, auth token, plan limits, subscription state and one-time UI flags
 * as properties of a data class, each delegated to a preference helper bound to a fixed key
 * string. The SharedPreferences instance comes from the constructor and is exposed through the
 * SharedPreferencesProvider override, so every Account works against the instance it was given.
 * Typed helpers cover strings, booleans, ints, longs, serializable objects and a string list, and
 * the non-string helpers get explicit defaults here.
 */
package com.zalrorex.liveboard.persistence.sharedPreferences

import android.content.SharedPreferences
import com.zalrorex.liveboard.persistence.models.BoardsConfiguration
import com.zalrorex.liveboard.persistence.models.FeatureTour
import com.zalrorex.liveboard.persistence.models.RecordingsConfiguration
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Only accountId and sharedPreferences are in the primary constructor, so equals, hashCode,
 * toString and copy consider just those two. A copy receives the same SharedPreferences reference
 * and therefore the same stored entries. None of the key strings below contains accountId, so two
 * Accounts given the same SharedPreferences read the same entries.
 */
data class Account(
    val accountId: String,
    override val sharedPreferences: SharedPreferences
) : SharedPreferencesProvider {

    companion object {

        /**
         * Only these five keys are public constants and the rest are inline literals. Changing any
         * key string detaches its property from entries already saved under the old key.
         */
        const val KEY_ACCOUNT_FIRST_NAME = "ACCOUNT_FIRST_NAME"
        const val KEY_ACCOUNT_LAST_NAME = "ACCOUNT_LAST_NAME"
        const val KEY_ACCOUNT_NAME = "ACCOUNT_NAME"
        const val KEY_ACCOUNT_ROLE = "ACCOUNT_ROLE"
        const val KEY_ACCOUNT_EMAIL = "ACCOUNT_EMAIL"
    }

    var name by StringPreference(KEY_ACCOUNT_NAME)
    var firstName by StringPreference(KEY_ACCOUNT_FIRST_NAME)
    var lastName by StringPreference(KEY_ACCOUNT_LAST_NAME)
    var role by StringPreference(KEY_ACCOUNT_ROLE)
    /**
     * This literal equals KEY_ACCOUNT_EMAIL, so both refer to the same entry.
     */
    var email by StringPreference("ACCOUNT_EMAIL")
    var imageUrl by StringPreference("ACCOUNT_IMAGE_URL")
    var localImageName by StringPreference("ACCOUNT_LOCAL_IMAGE_NAME")
    var organizationId by StringPreference("ACCOUNT_ORGANIZATION_ID")
    var verified by BooleanPreference("ACCOUNT_VERIFIED", false)
    var createdAt by LongPreference("ACCOUNT_CREATED_AT", 0L)
    var isTemporary by BooleanPreference("IS_TEMPORARY_ACCOUNT", false)
    var authToken by StringPreference("AUTH_TOKEN")
    var supportEmail by StringPreference("SUPPORT_EMAIL")
    /**
     * Stored through the given kotlinx.serialization serializer, so changing the serialized shape
     * of RecordingsConfiguration affects values that are already saved.
     */
    var recordingsConfiguration by JsonPreference("RECORDING_CONFIGURATION", RecordingsConfiguration.serializer())
    var canStartScreenRecording by BooleanPreference("CAN_START_SCREEN_RECORDING", false)
    var canStartServerRecording by BooleanPreference("CAN_START_SERVER_RECORDING", false)
    /**
     * Edit and delete rights default to true, while the start rights above default to false.
     */
    var canEditServerRecording by BooleanPreference("CAN_EDIT_SERVER_RECORDING", true)
    var canDeleteServerRecording by BooleanPreference("CAN_DELETE_SERVER_RECORDING", true)
    /**
     * Numeric limits have different defaults: 5 here and for boards, 0 for shared boards and
     * groups, 2 session participants and 50 pages.
     */
    var maxRecordingsCount by IntPreference("MAX_RECORDINGS_COUNT", 5)
    var boardsConfiguration by JsonPreference("BOARDS_CONFIGURATION", BoardsConfiguration.serializer())
    var canCreateSession by BooleanPreference("CAN_CREATE_SESSION", true)
    var maxSharedBoardsCount by IntPreference("MAX_SHARED_BOARDS_COUNT", 0)
    var maxBoardsCount by IntPreference("MAX_BOARDS_COUNT", 5)
    var canShareSession by BooleanPreference("CAN_SHARE_SESSION", true)
    var canJoinSessionByCode by BooleanPreference("CAN_JOIN_SESSION_BY_CODE", true)
    var canChangeDrawingAccess by BooleanPreference("CAN_CHANGE_DRAWING_ACCESS", false)
    var maxSessionParticipants by IntPreference("MAX_SESSION_PARTICIPANTS", 2)
    var maxSessionPages by IntPreference("MAX_SESSION_PAGES", 50)
    var canEditSession by BooleanPreference("CAN_EDIT_SESSION", true)
    var canDeleteSession by BooleanPreference("CAN_DELETE_SESSION", true)
    var canCreateGroup by BooleanPreference("CAN_CREATE_GROUP", true)
    var canEditGroup by BooleanPreference("CAN_EDIT_GROUP", true)
    var canDeleteGroup by BooleanPreference("CAN_DELETE_GROUP", true)
    var maxGroupsCount by IntPreference("MAX_GROUPS_COUNT", 0)
    var canImportPDFUnlimited by BooleanPreference("CAN_IMPORT_PDF_UNLIMITED", false)
    var canExportPDF by BooleanPreference("CAN_EXPORT_PDF", false)
    var canStartConference by BooleanPreference("CAN_START_CONFERENCE", false)
    var canCreateQuestion by BooleanPreference("CAN_CREATE_QUESTION", false)
    var trialExpired by BooleanPreference("TRIAL_EXPIRED", false)
    /**
     * From here on, date-like longs default to -1L, while createdAt and lastSync default to 0L.
     * Code that tests for an unset value must compare against the matching default.
     */
    var trialEnd by LongPreference("TRIAL_END", -1L)
    var subscriptionName by StringPreference("SUBSCRIPTION_NAME")
    var isSubscriptionTrial by BooleanPreference("SUBSCRIPTION_IS_TRIAL", false)
    var canActivateTrial by BooleanPreference("CAN_ACTIVATE_TRIAL", false)
    var subscriptionStartDate by LongPreference("SUBSCRIPTION_START_DATE", -1L)
    var subscriptionStopDate by LongPreference("SUBSCRIPTION_STOP_DATE", -1L)
    var subscriptionExpireDate by LongPreference("SUBSCRIPTION_EXPIRE_DATE", -1L)
    var subscriptionPlanId by StringPreference("SUBSCRIPTION_PLAN_ID")
    var subscriptionSource by StringPreference("SUBSCRIPTION_SOURCE")
    var subscriptionGooglePlanId by StringPreference("SUBSCRIPTION_GOOGLE_PLAN_ID")
    var planId by StringPreference("PLAN_ID")
    var planPrice by StringPreference("PLAN_PRICE")
    var isEnterprise by BooleanPreference("IS_ENTERPRISE", false)
    var isSubscriptionUpgradable by BooleanPreference("IS_SUBSCRIPTION_UPGRADABLE", true)
    var isSubscriptionFree by BooleanPreference("IS_SUBSCRIPTION_FREE", true)
    /**
     * Holds a list of strings, encoded with ListSerializer over String.serializer().
     */
    var subscriptionFeatures by ListPreference("SUBSCRIPTION_FEATURES", ListSerializer(String.serializer()))
    var pendingToSendUpcomingPlanGoogleId by StringPreference("PENDING_TO_SEND_UPCOMING_PLAN_GOOGLE_ID")
    var upcomingPlanId by StringPreference("UPCOMING_PLAN_ID")
    var upcomingPlanName by StringPreference("UPCOMING_PLAN_NAME")
    var upcomingPlanDate by LongPreference("UPCOMING_PLAN_DATE", -1L)
    var docsToAccept by StringPreference("DOCS_TO_ACCEPT")
    /**
     * The property name and its key differ, and only the key decides which stored entry is used.
     */
    var needToResendAcceptedDocs by StringPreference("ACCEPTED_DOCS")
    var lastSync by LongPreference("LAST_SYNC", 0L)
    /**
     * The three tours share the FeatureTour serializer but use separate keys, so each tour's state
     * is kept independently.
     */
    var graphTour by JsonPreference("GRAPH_TOUR", FeatureTour.serializer())
    var editImageTour by JsonPreference("EDIT_IMAGE_TOUR", FeatureTour.serializer())
    var liveKitTour by JsonPreference("LIVEKIT_TOUR", FeatureTour.serializer())
    var shouldShowCallDotLabel by BooleanPreference("SHOULD_SHOW_CALL_DOT_LABEL", true)
    var isSkippedTrialSuggestion by BooleanPreference("SKIPPED_TRIAL_SUGGESTION", false)
    var isPassedProductTour by BooleanPreference("IS_PASSED_PRODUCT_TOUR", false)
    var upgradeDialogDesign by StringPreference("UPGRADE_DIALOG_DESIGN")
    var hasInvited by BooleanPreference("HAS_INVITED", false)
}
