/*
 * Keeps the settings of a single account in a SharedPreferences file named "Account-" plus the
 * account id. Each property pairs one key with that file name. The companion object finds the
 * current account through GeneralPreferences and lists every account by scanning the app's
 * shared_prefs directory for files with that prefix. delete removes the whole file, so all of the
 * account's entries go together.
 */
package com.zalrorex.liveboard.persistence

import android.content.Context
import android.os.Build
import java.io.File

class AccountPreferences(val accountId: String) {

    companion object {
        const val KEY_ACCOUNT_EMAIL = "ACCOUNT_EMAIL"
        const val KEY_ACCOUNT_NAME = "ACCOUNT_NAME"

        /**
         * Returns null when GeneralPreferences.CURRENT_ACCOUNT yields null; otherwise it wraps the
         * stored id without checking that a matching file exists.
         */
        fun current(context: Context): AccountPreferences? {
            return GeneralPreferences.CURRENT_ACCOUNT.get(context)?.let {
                AccountPreferences(it)
            }
        }

        /**
         * Account ids come from file names on disk, not from any stored list, so an account shows
         * up here once its preferences file has been written.
         */
        fun getAccountIds(context: Context): List<String> {
            val dir = File(context.filesDir.parentFile, "shared_prefs")
            return dir.listFiles().mapNotNull { file ->
                val fileName = file.name
                // Files without the "Account-" prefix map to null, and mapNotNull drops them.
                if (fileName.startsWith("Account-")) {
                    // Strip the "Account-" prefix and the ".xml" suffix
                    val id = fileName.substring(8, fileName.indexOf(".xml"))
                    id
                } else null
            }
        }
    }

    /**
     * getAccountIds scans for this same name pattern and delete removes it, so changing it affects
     * both.
     */
    private val preferenceFileName = "Account-$accountId"

    val email = StringPreference(KEY_ACCOUNT_EMAIL, preferenceFileName)
    val name = StringPreference(KEY_ACCOUNT_NAME, preferenceFileName)
    val imageUrl = StringPreference("ACCOUNT_IMAGE_URL", preferenceFileName)
    val localImageName = StringPreference("ACCOUNT_LOCAL_IMAGE_NAME", preferenceFileName)
    val organizationId = StringPreference("ACCOUNT_ORGANIZATION_ID", preferenceFileName)
    /**
     * Besides the key and file name, Preferences takes a default value and the value's class, here
     * false and Boolean.
     */
    val verified = Preferences("ACCOUNT_VERIFIED", false, Boolean::class, preferenceFileName)
    val createdAt = Preferences("ACCOUNT_CREATED_AT", 0L, Long::class, preferenceFileName)

    val auth = StringPreference("AUTH_TOKEN", preferenceFileName)
    val supportEmail = StringPreference("SUPPORT_EMAIL", preferenceFileName)

    val shouldShowUserQuestions = Preferences("SHOULD_SHOW_USER_QUESTIONS", false, Boolean::class, preferenceFileName)
    val canStartScreenRecording = Preferences("CAN_START_SCREEN_RECORDING", false, Boolean::class, preferenceFileName)
    val canStartServerRecording = Preferences("CAN_START_SERVER_RECORDING", false, Boolean::class, preferenceFileName)
    val canEditServerRecording = Preferences("CAN_EDIT_SERVER_RECORDING", true, Boolean::class, preferenceFileName)
    val canDeleteServerRecording = Preferences("CAN_DELETE_SERVER_RECORDING", true, Boolean::class, preferenceFileName)
    val canCreateSession = Preferences("CAN_CREATE_SESSION", true, Boolean::class, preferenceFileName)
    /**
     * Numeric limits follow the same pattern with Int defaults, for example 5 boards and 2
     * participants.
     */
    val maxBoardsCount = Preferences("MAX_BOARDS_COUNT", 5, Int::class, preferenceFileName)
    val canShareSession = Preferences("CAN_SHARE_SESSION", true, Boolean::class, preferenceFileName)
    val canJoinSessionByCode = Preferences("CAN_JOIN_SESSION_BY_CODE", true, Boolean::class, preferenceFileName)
    val maxSessionParticipants = Preferences("MAX_SESSION_PARTICIPANTS", 2, Int::class, preferenceFileName)
    val maxSessionPages = Preferences("MAX_SESSION_PAGES", 50, Int::class, preferenceFileName)
    val canEditSession = Preferences("CAN_EDIT_SESSION", true, Boolean::class, preferenceFileName)
    val canDeleteSession = Preferences("CAN_DELETE_SESSION", true, Boolean::class, preferenceFileName)
    val canCreateGroup = Preferences("CAN_CREATE_GROUP", true, Boolean::class, preferenceFileName)
    val canEditGroup = Preferences("CAN_EDIT_GROUP", true, Boolean::class, preferenceFileName)
    val canDeleteGroup = Preferences("CAN_DELETE_GROUP", true, Boolean::class, preferenceFileName)
    val maxGroupsCount = Preferences("MAX_GROUPS_COUNT", 0, Int::class, preferenceFileName)
    val canImportPDFUnlimited = Preferences("CAN_IMPORT_PDF_UNLIMITED", false, Boolean::class, preferenceFileName)
    val canExportPDF = Preferences("CAN_EXPORT_PDF", false, Boolean::class, preferenceFileName)
    val canStartConference = Preferences("CAN_START_CONFERENCE", false, Boolean::class, preferenceFileName)
    val canGuestShare = Preferences("GUEST_SHARE", false, Boolean::class, preferenceFileName)
    val canCreateQuestion = Preferences("CAN_CREATE_QUESTION", false, Boolean::class, preferenceFileName)

    val trialExpired = Preferences("TRIAL_EXPIRED", false, Boolean::class, preferenceFileName)
    /**
     * The default is -1L, unlike the 0L used by createdAt and lastSync.
     */
    val trialEnd = Preferences("TRIAL_END", -1L, Long::class, preferenceFileName)
    val subscriptionName = StringPreference("SUBSCRIPTION_NAME", preferenceFileName)
    val isEnterprise = Preferences("IS_ENTERPRISE", false, Boolean::class, preferenceFileName)
    val isExternal = Preferences("IS_EXTERNAL", false, Boolean::class, preferenceFileName)
    val isSubscriptionUpgradable = Preferences("IS_SUBSCRIPTION_UPGRADABLE", true, Boolean::class, preferenceFileName)
    val isSubscriptionFree = Preferences("IS_SUBSCRIPTION_FREE", true, Boolean::class, preferenceFileName)

    /**
     * These entries get no file name, unlike the account-scoped ones above, so delete does not
     * remove them.
     */
    val feedback = StringPreference("FEEDBACK")
    val needToResendFeedback = Preferences("NEED_TO_RESEND_FEEDBACK", false, Boolean::class)

    val docsToAccept = StringPreference("DOCS_TO_ACCEPT")
    val needToResendAcceptedDocs = StringPreference("ACCEPTED_DOCS")

    val lastSync = Preferences("LAST_SYNC", 0L, Long::class, preferenceFileName)

    fun delete(context: Context) {
        // deleteSharedPreferences exists only from API 24 (N), so older devices take the manual
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences(preferenceFileName)
        } else {
            // Clearing and committing first empties the SharedPreferences instance the Context may
            // have cached, so later reads in this process do not return the old values once the
            // file is gone.
            context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE).edit().run {
                clear()
                commit()
            }
            // Deleting the XML file means getAccountIds no longer reports this account.
            File(context.filesDir.parentFile, "shared_prefs/$preferenceFileName.xml").delete()
        }
    }

}
