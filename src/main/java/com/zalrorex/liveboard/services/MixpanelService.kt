/*
 * Sends product analytics to a single Mixpanel client kept in this process-wide object, and
 * defines the event names, property keys and values the rest of the app passes in. setup must run
 * first: every other method reads the nullable client and quietly does nothing while it is unset.
 * updateUserData and updateSuperProperties read the signed-in account from AccountPreferences and
 * either attach its identity and properties or clear them when no account is stored. Board events
 * are built from the current fields of BoardProperties, while other events go through logEvent,
 * which takes either one key/value pair or a ParamsBuilder lambda.
 */
package com.zalrorex.liveboard.services

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.persistence.models.analytic.BoardProperties
import com.zalrorex.liveboard.persistence.sharedPreferences.Account
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.mixpanel.android.mpmetrics.MixpanelAPI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object MixpanelService {
    /**
     * The lint warning about a static field holding a context-bound object is suppressed; setup
     * only ever passes an Application to the client, and that lives as long as the process.
     */
    @SuppressLint("StaticFieldLeak")
    private var mixpanel: MixpanelAPI? = null
    /**
     * Read once when the object is first used; every account lookup below goes through it, and a
     * null current account is treated as signed out.
     */
    private var accountPreferences: AccountPreferences = AccountPreferencesFactory.accountsPreferences

    // our super properties
    const val SUPER_PLAN_ID = "planId"
    /**
     * Super properties are registered on the client by updateSuperProperties, which makes Mixpanel
     * attach them to every event tracked afterwards until they are cleared.
     */
    const val SUPER_IS_TRIAL = "isTrial"
    const val SUPER_DEVICE_TYPE = "deviceType"
    /**
     * Carries the account's upgradeDialogDesign, so each event can be split by the dialog variant
     * that account was shown.
     */
    const val SUPER_UPGRADE_DIALOG_DESIGN = "experiment_upgrade-dialog-design"

    // our user properties
    const val USER_PROP_EMAIL = "\$email"
    /**
     * The same "planId" string as SUPER_PLAN_ID and PARAM_PLAN_ID, so the plan shows up under one
     * key as a people property, a super property and an event property.
     */
    const val USER_PROP_PLAN_ID = "planId"
    /**
     * Both this key and USER_PROP_LANGUAGE are written with union rather than set, so their values
     * build up into a list over time instead of being replaced.
     */
    const val USER_PROP_CLIENTS = "clients"
    const val USER_PROP_LANGUAGE = "language"

    const val EVENT_SIGN_IN = "Sign In"
    const val EVENT_SIGN_UP = "Sign Up"
    /**
     * Paired with VALUE_EMAIL or VALUE_GOOGLE on the sign-in and sign-up events.
     */
    const val PARAM_METHOD = "method"
    const val VALUE_EMAIL = "Email"
    const val VALUE_GOOGLE = "Google"

    const val EVENT_OPEN_SIGN_IN_CLICK = "Open Sign In Click"
    const val EVENT_OPEN_SIGN_UP_CLICK = "Open Sign Up Click"
    const val EVENT_CONTINUE_WITH_GOOGLE_CLICK = "Continue With Google Click"
    const val EVENT_CONTINUE_WITH_EMAIL_CLICK = "Continue With Email Click"

    const val EVENT_TRIAL = "Trial Activated"
    const val PARAM_PLAN_ID = "planId"

    const val PARAM_PAGES_COUNT = "pageCount"
    const val PARAM_PDF_PAGE_COUNT = "pdfPagesCount"
    const val PARAM_IS_RECORDING = "isRecording"
    const val PARAM_IN_CALL = "inCall"
    const val VALUE_CREATE_FROM_PDF = "Create From PDF"
    const val VALUE_HOME = "Home"
    const val VALUE_INVITE = "Invite"
    const val VALUE_GROUPS = "Groups"
    const val EVENT_BOARD_CREATED = "Board Created"
    const val EVENT_BOARD_CREATED_FROM_PDF = "Board Created From PDF"
    const val PARAM_SOURCE = "source"
    const val VALUE_MORE_MENU = "More Menu"
    const val VALUE_HEADER = "Header"
    const val VALUE_IMPORT_PDF = "Import PDF"
    const val EVENT_CREATE_PAGE_BUTTON_CLICK = "Create Board Page Button Click"
    const val EVENT_COPY_PAGE_BUTTON_CLICK = "Copy Board Page Button Click"
    const val EVENT_DELETE_PAGE_BUTTON_CLICK = "Delete Board Page Button Click"
    const val EVENT_PDF_IMPORT_IN_BOARD_BUTTON_CLICK = "PDF Import Tool Click"
    const val PARAM_PAGE = "Page"

    const val EVENT_START_LIVEKIT_CALL = "Start LiveKit Call"
    const val PARAM_CALL_PROVIDER = "callProvider"
    const val PARAM_DURATION = "duration"
    const val EVENT_CALL_NOTIFICATION_DISPLAYED = "Call Notification Displayed"
    const val EVENT_CALL_REJOIN_NOTIFICATION_DISPLAYED = "Call Rejoin Notification Displayed"
    const val EVENT_LIVEKIT_ONBOARDING_SKIPPED = "LiveKit Onboarding Skipped"
    const val EVENT_LIVEKIT_ONBOARDING_COMPLETED = "LiveKit Onboarding Completed"
    const val EVENT_LIVEKIT_ONBOARDING_UNLOCK_CLICKED = "LiveKit Onboarding Unlock Clicked"
    const val EVENT_INVITE_STUDENTS_FROM_LIVEKIT_ONBOARDING = "Invite Students from LiveKit Onboarding"
    const val PARAM_SESSION_ID = "sessionId"
    const val VALUE_START_CALL = "Start Call"
    const val EVENT_JOIN_SESSION_CLICK = "Join Session Button Click"
    const val EVENT_TOOL_SELECTED = "Tool Selected"
    const val VALUE_ERASER = "eraser"
    const val VALUE_IMPORTPDF = "importPDF"
    const val VALUE_FILES = "files"
    const val VALUE_COLLABORATION = "collaboration"
    const val VALUE_GRAPH = "graph"
    const val VALUE_FORMULA = "formula"
    const val VALUE_PEN = "pen"
    const val VALUE_LINE = "line"
    const val VALUE_ARROW = "arrow"
    const val VALUE_MARKER = "marker"
    const val VALUE_RECTANGLE = "rectangle"
    const val VALUE_CIRCLE = "circle"
    const val VALUE_OVAL = "oval"
    const val VALUE_TRIANGLE = "triangle"
    const val VALUE_CUSTOMSHAPE = "customShape"
    const val VALUE_TEXT = "text"
    const val VALUE_SELECTION_TOOL = "selectionTool"
    const val VALUE_CAMERA = "camera"
    const val VALUE_IMAGE = "image"
    const val EVENT_BOARD_OPENED = "Board Opened"

    const val EVENT_CHAT_OPEN_BUTTON_CLICK = "Chat Open Button Click"
    const val EVENT_CHAT_CLOSE_BUTTON_CLICK = "Chat Close Button Click"
    const val EVENT_DISABLE_CHAT_CLICK = "Disable Chat Click"
    const val EVENT_ENABLE_CHAT_CLICK = "Enable Chat Click"
    const val EVENT_OPEN_PAGE_SETTINGS_CLICK = "Open Page Settings Click"
    const val EVENT_PAGE_SETTINGS_CHANGE = "Page Settings Changed"
    const val EVENT_OPEN_PAGE_LIST_CLICK = "Open Page List Click"
    const val EVENT_OPEN_GRAPH_EDITOR = "Open Graph Editor"
    const val EVENT_APPLY_GRAPH = "Apply Graph"
    const val EVENT_INSERT_FORMULA = "Insert Formula"
    const val EVENT_PDF_PAGES_IMPORTED = "PDF Pages Imported"

    /**
     * This key is "Plan Id", not "planId", so properties sent under it are not grouped with those
     * sent under PARAM_PLAN_ID.
     */
    const val PARAM_PLAN_ID_V2 = "Plan Id"
    const val VALUE_GET_STARTED = "Get started"

    const val EVENT_UPGRADE_DIALOG_OPENED = "Plan Upgrade Dialog Opened"
    const val EVENT_UPGRADE_DIALOG_CANCELLED = "Plan Upgrade Dialog Cancel Tapped"
    const val EVENT_UPGRADE_DIALOG_CLOSED = "Plan Upgrade Dialog Close Tapped"
    const val EVENT_UPGRADE_DIALOG_SUCCEEDED = "Plan Upgrade Dialog Success Tapped"

    const val EVENT_OPEN_TRIAL_SUGGESTION_DIALOG = "Open Trial Suggestion Dialog"
    const val EVENT_TRIAL_SUGGESTION_DIALOG_UPGRADE_TAPPED = "Trial Suggestion Dialog Upgrade Tapped"
    const val EVENT_TRIAL_SUGGESTION_DIALOG_SKIP_TAPPED = "Trial Suggestion Dialog Skip Tapped"
    const val EVENT_PROMO_REDIRECT_TO_WEB = "Promo Redirect To Web"
    const val PARAM_PROMOCODE = "promoCode"
    const val PARAM_STEP = "step"
    const val PARAM_TRIAL_SUGGESTION = "trialSuggestion"
    const val VALUE_TRIAL_SUGGESTION_DIALOG = "Trial suggestion dialog"
    const val VALUE_SETTINGS = "Settings"
    const val VALUE_ORIENTATION_LANDSCAPE = "Landscape"
    const val VALUE_ORIENTATION_PORTRAIT = "Portrait"
    const val EVENT_SHARE_BUTTON_CLICK = "Share Button Click"
    const val VALUE_INVITE_LOWERCASE = "invite"
    const val EVENT_PRODUCT_TOUR_START = "Product Tour Start"
    const val EVENT_PRODUCT_TOUR_SKIP_CLICK = "Product Tour Skip Click"
    const val EVENT_PRODUCT_TOUR_NEXT_CLICK = "Product Tour Next Click"
    const val EVENT_PRODUCT_TOUR_FINISH_CLICK = "Product Tour Finish Click"
    const val VALUE_STUDENT = "student"
    const val PARAM_ASSESSMENT_ID = "assessmentId"
    const val PARAM_PAPER_ID = "paperId"
    const val PARAM_TEMPLATE_ID = "templateId"
    const val PARAM_PAGE_NUMBER = "pageNumber"
    const val PARAM_ORIENTATION = "orientation"
    const val PARAM_HAS_PASSWORD = "hasPassword"

    const val PARAM_CONTACTS_COUNT = "contactsCount"
    const val PARAM_EMAILS_COUNT = "emailsCount"
    const val EVENT_CREATE_GROUP_CLICK = "Create Group Button Click"

    const val EVENT_RECORDINGS_TAB_CLICK = "Recordings Tab Click"
    const val EVENT_MEMBERS_TAB_CLICK = "Members Tab Click"

    const val EVENT_SCREEN_SHARE_ENABLE_CLICK = "Screen Share Enable Click"
    const val EVENT_SCREEN_SHARE_DISABLE_CLICK = "Screen Share Disable Click"
    const val EVENT_COLLABORATION_BAR_SETTINGS_BUTTON_CLICK = "Collaboration Bar Settings Button Click"
    const val PARAM_IN_GROUP = "inGroup"
    const val PARAM_SHARED_STATUS = "sharedStatus"
    const val VALUE_POINTER = "pointer"
    const val EVENT_COLLABORATION_BAR_EXPAND_CLICK = "Collaboration Bar Expand Click"
    const val EVENT_COLLABORATION_BAR_COLLAPSED_CLICK = "Collaboration Bar Collapse Click"

    const val EVENT_DISABLE_DRAWING_PERMISSION = "Disable Drawing Permission"
    const val EVENT_ENABLE_DRAWING_PERMISSION = "Enable Drawing Permission"
    const val EVENT_ENABLE_DRAWING_PERMISSION_FOR_ALL = "Enable Drawing Permission For All"
    const val EVENT_DISABLE_DRAWING_PERMISSION_FOR_ALL = "Disable Drawing Permission For All"

    /**
     * The value actually sent is "teacher".
     */
    const val VALUE_TUTOR = "teacher"
    const val VALUE_ADD_PEOPLE = "Add People"
    const val VALUE_UNDO = "undo"
    const val VALUE_REDO = "redo"
    const val EVENT_RECORDING_BUTTON_CLICK = "Recording Button Click"
    const val EVENT_PAUSE_RECORDING_BUTTON_CLICK = "Pause Recording Button Click"
    const val EVENT_RESUME_RECORDING_BUTTON_CLICK = "Resume Recording Button Click"
    const val EVENT_STOP_RECORDING_BUTTON_CLICK = "Stop Recording Button Click"
    const val VALUE_LOCAL_RECORDING = "Local Recording"
    const val EVENT_FINISH_SESSION_CLICK = "Finish Session Click"
    const val EVENT_CALL_BUTTON_CLICK = "Call Button Click"
    const val EVENT_FORMULA_TOOL_CLICK = "Formula Tool Click"
    const val EVENT_ERASE_ALL_BUTTON_CLICK = "Erase All Button Click"
    const val EVENT_RESHARE_BUTTON_CLICK = "Reshare Button Click"
    const val EVENT_INVITE_BUTTON_CLICK = "Invite Button Click"

    /**
     * The event name sent is "Boards Tab Click".
     */
    const val EVENT_BOARDS_TAG_CLICK = "Boards Tab Click"
    const val VALUE_GROUP_CREATE = "Create Group"
    const val PARAM_OWN = "own"

    const val PARAM_COLOR = "color"
    const val PARAM_DEFAULT_GROUP = "defaultGroup"
    const val PARAM_ROLE = "role"
    const val PARAM_TOUCHES_COUNT = "touchesCount"
    const val PARAM_ACTIVE_PARTICIPANTS_COUNT = "participantsCount"
    const val PARAM_ANNOTATION = "annotation"
    const val PARAM_GRID = "grid"
    const val PARAM_ZOOM_LEVEL = "zoomLevel"
    const val PARAM_VERSION = "Version"
    const val PARAM_AUTO = "auto"
    const val PARAM_PAGES = "pages"
    /**
     * The property key sent is "type"; setBoardOpenProperties and setBoardActivityProperties both
     * fill it from BoardProperties.type.
     */
    const val PARAM_BOARD_TYPE = "type"

    const val EVENT_CREATE_BOARD_CLICK = "Create Board Click"
    const val VALUE_SHORTCUT = "App Shortcut"

    const val EVENT_CREATE_BOARD_FROM_PDF_CLICK = "Create Board From PDF Click"
    const val EVENT_PAGE_CHANGE_CLICK = "Change Page Click"
    const val EVENT_CREATE_PAGE_ABOVE_LIMIT = "Create Page above Limit"
    const val EVENT_CREATE_BOARD_ABOVE_LIMIT = "Create Board above Limit"
    const val EVENT_CREATE_RECORDING_ABOVE_LIMIT = "Create Recording above Limit"
    const val EVENT_PROMO_NOTIFICATION_UPGRADE_CLICKED = "Dashboard Promo Notification Upgrade Clicked"
    const val EVENT_UPGRADE_FROM_BOARDS = "Upgrade from Boards Limit"
    const val EVENT_UPGRADE_FROM_RECORDINGS = "Upgrade from Recordings Limit"
    const val VALUE_BOARD_CREATE_LIMIT = "Board Creation Limit"
    const val VALUE_SAVE_RECORDING_LIMIT = "Save Recording Limit"
    const val VALUE_CONTROL_DRAWING_ACCESS = "Control Drawing Access"
    const val VALUE_INVITE_PARTICIPANT = "Invite Participant Limit"
    const val EVENT_REMOVE_INVITED_USER = "Remove Invited User"
    const val EVENT_REMOVE_JOINED_USER = "Remove Joined User"
    const val EVENT_PAGE_NAVIGATION_ENABLED = "Page Navigation Enabled"
    const val EVENT_PAGE_NAVIGATION_DISABLED = "Page Navigation Disabled"
    const val PARAM_TOOL = "tool"

    const val EVENT_ASSESSMENT_TEMPLATES_TAB_CLICK = "Assessment Templates Tab Click"
    const val EVENT_ASSESSMENT_TEMPLATES_ITEM_CLICK = "Assessment Templates Item Click"
    const val EVENT_CREATE_ASSESSMENT_CLICK = "Create Assessment Click"
    const val EVENT_ASSESSMENT_SELECTED = "Assessment Selected"
    const val EVENT_ASSESSMENT_PAPER_SELECTED = "Assessment Paper Selected"
    const val EVENT_OPEN_ASSESSMENT_PAPER_RESULT_CLICK = "Open Assessment Paper Result Click"
    const val EVENT_ADD_ASSESSMENT_CLICK = "Add Assessment Click"
    const val EVENT_START_ASSESSMENT_CLICK = "Start Assessment Click"
    const val EVENT_OPEN_ASSESSMENTS_TAB_BUTTON_CLICK = "Open Assessments Tab Button Click"
    const val EVENT_FINISH_ASSESSMENT_CLICK = "Finish Assessment Click"
    const val EVENT_SUBMIT_ASSESSMENT_PAPER_CLICK = "Submit Assessment Paper Click"

    const val EVENT_BOARD_BACK_BUTTON_CLICK = "Board Back Button Click"
    const val EVENT_BOARD_SETTINGS_BUTTON_CLICK = "Board Settings Button Click"
    const val EVENT_BOARD_DUPLICATE_BUTTON_CLICK = "Board Duplicate Button Click"
    const val EVENT_DELETE_BOARD_CLICK = "Delete Board Button Click"
    const val EVENT_BOARD_UPLOAD_RECORDING_CLICK = "Board Upload Recording Click"
    const val EVENT_BOARD_UPLOAD_RECORDING_DIALOG_CLOSE = "Board Upload Recording Dialog Close"
    const val EVENT_BOARD_EXPORT_PDF_CLICK = "Board Export PDF Click"

    const val EVENT_BOARD_INVITE_DIALOG_USER_INVITE = "Board Invite Dialog User Invite"
    const val EVENT_BOARD_INVITE_DIALOG_CANCEL_CLICK = "Board Invite Dialog Cancel Click"
    const val EVENT_BOARD_INVITE_PUBLIC_LINK_COPY_CLICK = "Board Invite Public Link Copy Click"
    const val EVENT_BOARD_INVITE_CODE_COPY_CLICK = "Board Invite Code Copy Click"
    const val EVENT_BOARD_INVITE_CODE_SHARE_CLICK = "Board Invite Code Share Click"
    const val EVENT_BOARD_RENAMED = "Board Renamed"
    const val EVENT_EXPORT_BOARD_AS_PDF_CLICK = "Export As PDF Menu Item Click"
    const val VALUE_EXPORT_PDF = "Export PDF"
    const val VALUE_SHARE_BOARD = "Share Board"

    const val EVENT_BOARD_ACTIVITY = "Board Activity"
    /**
     * Used only by setBoardActivityProperties, next to PARAM_IN_CALL and PARAM_CALL_PROVIDER.
     */
    const val PARAM_IN_EXTERNAL_CALL = "inExternalCall"

    /**
     * value is the string sent as the deviceType super property; updateSuperProperties picks
     * TABLET when isTablet is true.
     */
    enum class DeviceType(val value: String) {
        PHONE("Phone"),
        TABLET("Tablet");
    }

    /**
     * value is added to the "clients" people list by updateUserProperties, with the same tablet
     * test as DeviceType.
     */
    enum class ClientType(val value: String) {
        ANDROID_PHONE("Android phone"),
        ANDROID_TABLET("Android tablet");
    }

    /**
     * Creates the client only once; any later call returns straight away, so the token and
     * Application given on later calls are ignored. Until this has run, every track, identify and
     * property call in this object is skipped.
     */
    fun setup(application: Application) {
        if (mixpanel != null) return
        mixpanel = MixpanelAPI.getInstance(
            application,
            application.getString(R.string.mixpanel_token),
            true
        )
    }

    /**
     * Holds the lock on this object, so concurrent callers cannot interleave identify and the
     * people updates. With no stored account, reset drops the current identity and super
     * properties. Otherwise the user is identified by accountId before the people properties are
     * written, so those writes go to that profile. Super properties are not refreshed here;
     * updateSuperProperties has to be called for that.
     */
    fun updateUserData(context: Context) {
        synchronized(this) {
            val mixpanel = mixpanel ?: return
            val account = accountPreferences.getCurrentAccount() ?: run {
                mixpanel.reset()
                return
            }
            mixpanel.identify(account.accountId)
            updateUserProperties(account, context)
        }
    }

    /**
     * Not synchronized, unlike updateUserData. With an account, the four super properties are
     * registered, replacing earlier values under the same keys. For example, a tablet on a trial
     * account gives deviceType "Tablet" and isTrial true on every later event. Without an account,
     * all super properties are cleared.
     */
    fun updateSuperProperties(context: Context) {
        val mixpanel = mixpanel ?: return
        val deviceType = (if (isTablet(context)) DeviceType.TABLET else DeviceType.PHONE).value
        val account = accountPreferences.getCurrentAccount()
        if (account != null) {
            val superProperties = JSONObject().apply {
                put(SUPER_PLAN_ID, account.planId)
                put(SUPER_IS_TRIAL, account.isSubscriptionTrial)
                put(SUPER_DEVICE_TYPE, deviceType)
                put(SUPER_UPGRADE_DIALOG_DESIGN, account.upgradeDialogDesign)
            }
            mixpanel.registerSuperProperties(superProperties)
        } else {
            mixpanel.clearSuperProperties()
        }
    }

    /**
     * Called only from updateUserData, inside its lock and after identify.
     */
    private fun updateUserProperties(account: Account, context: Context) {
        val mixpanel = mixpanel ?: return
        // Only the language code of the default locale is kept, so two regional variants of one
        // language count as a single entry.
        val language = Locale.getDefault().language
        val languageProp = JSONArray().put(language)
        val clientName =
            (if (isTablet(context)) ClientType.ANDROID_TABLET else ClientType.ANDROID_PHONE).value
        val clientProp = JSONArray().put(clientName)
        val emailProp = JSONObject().put(USER_PROP_EMAIL, account.email)
        val planIdProp = JSONObject().put(USER_PROP_PLAN_ID, account.planId)

        // If the client returns no people object, no profile properties are written.
        val peopleProperties = mixpanel.people ?: return
        // union adds only values the list does not already hold. A user who signs in on a phone
        // and then on a tablet ends up with clients ["Android phone", "Android tablet"], and
        // repeated sign-ins on one device add nothing new.
        peopleProperties.union(USER_PROP_LANGUAGE, languageProp)
        peopleProperties.union(USER_PROP_CLIENTS, clientProp)
        // set overwrites, so the profile always shows the most recent plan and email rather than a
        // history.
        peopleProperties.set(planIdProp)
        peopleProperties.set(emailProp)
    }

    /**
     * Tracks "Board Opened" right away instead of storing properties. It takes a snapshot of the
     * current BoardProperties fields, so they must be filled before this call. The JSON is built
     * even when the client is unset, and then it is dropped.
     */
    fun setBoardOpenProperties() {
        val properties =
            with(BoardProperties) {
                JSONObject().apply {
                    put(PARAM_SESSION_ID, sessionId)
                    put(PARAM_OWN, isOwner)
                    put(PARAM_SHARED_STATUS, sharedStatus)
                    put(PARAM_SOURCE, source)
                    put(PARAM_IN_GROUP, isInGroup)
                    put(PARAM_BOARD_TYPE, type)
                    put(PARAM_PAGE_NUMBER, pageNumber)
                    put(PARAM_PAGES_COUNT, pageCount)
                    put(PARAM_ACTIVE_PARTICIPANTS_COUNT, participantsCount)
                }
            }
        mixpanel?.track(EVENT_BOARD_OPENED, properties)
    }

    /**
     * Tracks "Board Activity" from the current BoardProperties. Compared with the open event it
     * leaves out source and adds touches, duration, recording, call, external-call, provider and
     * zoom fields. Values are read at call time, so any counters in BoardProperties must already
     * be updated.
     */
    fun setBoardActivityProperties() {
        val properties =
            with(BoardProperties) {
                JSONObject().apply {
                    put(PARAM_SESSION_ID, sessionId)
                    put(PARAM_OWN, isOwner)
                    put(PARAM_SHARED_STATUS, sharedStatus)
                    put(PARAM_IN_GROUP, isInGroup)
                    put(PARAM_BOARD_TYPE, type)
                    put(PARAM_PAGES_COUNT, pageCount)
                    put(PARAM_PAGE_NUMBER, pageNumber)
                    put(PARAM_TOUCHES_COUNT, touchesCount)
                    put(PARAM_ACTIVE_PARTICIPANTS_COUNT, participantsCount)
                    put(PARAM_DURATION, duration)
                    put(PARAM_IS_RECORDING, isRecording)
                    put(PARAM_IN_CALL, inCall)
                    put(PARAM_IN_EXTERNAL_CALL, inExternalCall)
                    put(PARAM_CALL_PROVIDER, callProvider)
                    put(PARAM_ZOOM_LEVEL, zoomLevel)
                }
            }
        mixpanel?.track(EVENT_BOARD_ACTIVITY, properties)
    }

    /**
     * The answer comes from a boolean resource, so it follows whichever resource qualifier matches
     * the current configuration. Both the device type and the client type depend on it.
     */
    fun isTablet(context: Context): Boolean {
        return context.resources.getBoolean(R.bool.isTablet)
    }

    /**
     * Serves as the receiver of the logEvent lambda. The overloads let callers pass typed values
     * without building JSON themselves.
     */
    class ParamsBuilder {
        /**
         * Public so that logEvent can send it once the lambda has run. Adding the same name twice
         * keeps only the last value.
         */
        val properties = JSONObject()

        fun addParam(paramName: String, paramValue: Int) {
            properties.put(paramName, paramValue)
        }

        fun addParam(paramName: String, paramValue: Long) {
            properties.put(paramName, paramValue)
        }

        fun addParam(paramName: String, paramValue: Boolean) {
            properties.put(paramName, paramValue)
        }

        /**
         * Passing a null value to JSONObject.put removes the key, so addParam(name, null) leaves
         * that property out of the event instead of sending null.
         */
        fun addParam(paramName: String, paramValue: String?) {
            properties.put(paramName, paramValue)
        }
    }

    /**
     * Like the other logEvent overloads, this does nothing when setup has not run.
     */
    fun logEvent(event: String) {
        mixpanel?.track(event)
    }

    fun logEvent(event: String, paramName: String, paramValue: String) {
        val properties = JSONObject().apply {
            put(paramName, paramValue)
        }
        mixpanel?.track(event, properties)
    }

    fun logEvent(event: String, paramName: String, paramValue: Boolean) {
        val properties = JSONObject().apply {
            put(paramName, paramValue)
        }
        mixpanel?.track(event, properties)
    }

    /**
     * The lambda runs on a fresh builder on each call, even when the client is unset; in that case
     * the properties it collects are thrown away.
     */
    fun logEvent(event: String, initParams: ParamsBuilder.() -> Unit) {
        val paramsBuilder = ParamsBuilder()
        paramsBuilder.initParams()
        mixpanel?.track(event, paramsBuilder.properties)
    }

    /**
     * Sends EVENT_TRIAL with two properties. For example, source VALUE_TRIAL_SUGGESTION_DIALOG and
     * plan p give {"planId": p, "source": "Trial suggestion dialog"}.
     */
    fun logTrialActivationEvent(planId: String, source: String) {
        logEvent(EVENT_TRIAL) {
            addParam(PARAM_PLAN_ID, planId)
            addParam(PARAM_SOURCE, source)
        }
    }
}
