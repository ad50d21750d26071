/*
 * Defines local failure codes for REST calls and the server's API error codes, and maps each API
 * code to a string resource for display. The API codes are six-digit strings grouped by their
 * leading digits, as the section comments in getErrorMsg show.
 */
package com.zalrorex.liveboard.network.rest

import com.zalrorex.liveboard.R

/**
 * Local codes are plain integers; ERROR_CODE_API_ERROR is the only negative one.
 */
const val ERROR_CODE_BODY_NULL = 1         // Response body was null
const val ERROR_CODE_API_ERROR = -1
const val ERROR_CODE_API_ERROR_NULL = 2
const val ERROR_CODE_ERROR_BODY_NULL = 3   // Error message body was null
const val ERROR_CODE_ERROR_CONVERTING_FAILED = 4     // Error json converting from response body failed
const val ERROR_CODE_CONNECTION_FAILED = 5

/**
 * Kept as strings because leading zeros matter: "000001" would collapse to 1 as a number, so
 * compare these only with string equality.
 */
const val API_ERROR_INVALID_SESSION_CODE = "000001"
const val API_ERROR_AUTHENTICATION_FAILED = "100001"
const val API_ERROR_INVALID_EMAIL_ADDRESS = "100003"
const val API_ERROR_INVALID_TOKEN = "100004"
const val API_ERROR_INVALID_EMAIL_OR_PASSWORD = "100008"
const val API_ERROR_GROUP_WITH_SAME_NAME = "110001"
const val API_ERROR_PLAN_NO_VOICE = "130001"
const val API_ERROR_PLAN_NO_SERVER_RECORDING = "130002"
const val API_ERROR_PLAN_NO_LOCAL_RECORDING = "130003"
const val API_ERROR_PLAN_SESSION_PARTICIPANTS_LIMIT_EXCEEDED = "130004"
const val API_ERROR_PLAN_NO_PDF_EXPORT = "130007"
const val API_ERROR_PLAN_NO_PDF_IMPORT = "130008"
const val API_ERROR_PLAN_NO_GUEST_SHARE = "130009"
const val API_ERROR_PUBLIC_LICK_DOES_NOT_EXIST = "201001"


/**
 * Matches the server code exactly against the constants below and returns a string resource id.
 * Any code not listed, including an empty string, falls through to error_unknown, so callers
 * always get a message except in the one null case. For example, "130001" gives
 * error_voice_call_denied, while "130005" gives error_unknown.
 */
fun getErrorMsg(apiCode: String): Int? {
    return when (apiCode) {
/*
General errors
000xxx
 */
        API_ERROR_INVALID_SESSION_CODE -> {
            R.string.error_invalid_session_code
        }

/*
Account errors
100xxx
 */
        API_ERROR_AUTHENTICATION_FAILED -> {
            R.string.error_authentication_failed
        }
        API_ERROR_INVALID_EMAIL_OR_PASSWORD -> {
            R.string.error_invalid_email_or_password
        }
        API_ERROR_INVALID_EMAIL_ADDRESS -> {
            R.string.error_invalid_email_address
        }
        API_ERROR_INVALID_TOKEN -> {
            R.string.error_invalid_token
        }

        /*
                Group errors
                110xxx
                 */
        API_ERROR_GROUP_WITH_SAME_NAME -> {
            R.string.error_group_with_same_name
        }

        /*
        Subscription errors
        130xxx
         */
        API_ERROR_PLAN_NO_VOICE -> {
            R.string.error_voice_call_denied
        }
        API_ERROR_PLAN_NO_SERVER_RECORDING -> {
            R.string.error_record_call_denied
        }

        API_ERROR_PLAN_NO_LOCAL_RECORDING -> {
            R.string.error_screen_recording_denied
        }

        API_ERROR_PLAN_NO_PDF_IMPORT -> {
            R.string.error_import_pdf_denied
        }
        API_ERROR_PLAN_NO_PDF_EXPORT -> {
            R.string.error_export_pdf_denied
        }
        API_ERROR_PLAN_NO_GUEST_SHARE -> {
            R.string.error_public_share_denied
        }
        API_ERROR_PLAN_SESSION_PARTICIPANTS_LIMIT_EXCEEDED -> {
            R.string.error_invite_participant_denied
        }

        /*
        Sharing and collaboration errors
        201xxx
         */
        API_ERROR_PUBLIC_LICK_DOES_NOT_EXIST -> {
            // The only branch that yields null, so a caller must handle "no message" separately
            // from an unknown error.
            null
        }
        else -> {
            R.string.error_unknown
        }
    }
}
