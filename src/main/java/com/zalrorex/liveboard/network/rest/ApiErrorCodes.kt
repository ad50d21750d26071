/*
 * Names the error code strings the REST API can return, grouped by feature area, along with
 * integer codes for failures raised on the client side. The server codes are six-digit strings
 * compared as text, so leading zeros matter and "000001" is a different value from "1". The
 * integer constants are a separate space from the string codes and cannot be matched against them.
 * Within a region the constants are not listed in numeric order.
 */
package com.zalrorex.liveboard.network.rest

//region COMMON
const val API_ERROR_NOT_FOUND = "000003"
const val API_ERROR_UNKNOWN = "000001"
const val API_ERROR_ACCESS_DENIED = "000004"
const val API_ERROR_VALIDATION = "000002"
const val API_ERROR_FORBIDDEN = "000005"
//endregion

//region USER
const val API_ERROR_WRONG_PASSWORD = "100002"
/**
 * This code's prefix differs from the 100xxx codes around it, so region membership cannot be
 * inferred from the leading digits.
 */
const val API_ERROR_EMAIL_NOT_SENT = "001001"

const val API_ERROR_USER_EXISTS = "100003"
const val API_ERROR_USER_NOT_FOUND = "100001"
const val API_ERROR_INVALID_CREDENTIALS = "100008"
const val API_ERROR_INVALID_BEARER_TOKEN = "100004"
const val API_ERROR_INVALID_RESET_TOKEN = "100005"
const val API_ERROR_INVALID_SESSION_LINK = "100110"

const val API_ERROR_GOOGLE_AUTH = "100006"
const val API_ERROR_INVALID_GOOGLE_CODE = "100007"
const val API_ERROR_INVALID_API_KEY = "100009"
//endregion

//region VERIFICATION
const val API_ERROR_USER_NOT_VERIFIED = "102001"
const val API_ERROR_USER_ALREADY_VERIFIED = "102002"
const val API_ERROR_USER_DELETE_NOT_CONFIRMED = "102003"
//endregion

//region TRIAL
const val API_ERROR_TRIAL_WRONG_ACCOUNT_TYPE = "101001"
const val API_ERROR_TRIAL_STARTED = "101002"
//endregion

//region SESSION
const val API_ERROR_SESSION_NO_NAME = "200001"
const val API_ERROR_SESSION_PDF_EXTRACTION_ERROR = "200002"
const val API_ERROR_SESSION_ARCHIVE_ERROR = "200003"
const val API_ERROR_SESSION_RESTORE_ERROR = "200004"
//endregion

//region RECORDING
const val API_ERROR_RECORDING_NOT_FOUND = "201001"
const val API_ERROR_RECORDING_NOT_SHAREABLE = "201002"
/**
 * The recording region mixes three prefixes (201, 202, 203), each with its own sequence starting
 * at 001.
 */
const val API_ERROR_PUBLIC_LINK_NOT_FOUND = "202001"
const val API_ERROR_SESSION_PDF_NOT_FOUND = "203001"
//endregion

//region FILE STORAGE
const val API_ERROR_FILE_NOT_FOUND = "301001"
//endregion

//region ASSESSMENT
const val API_ERROR_ASSESSMENT_STARTED = "310001"
const val API_ERROR_ASSESSMENT_COMPLETED = "310002"
const val API_ERROR_ASSESSMENT_NOT_STARTED = "310003"
const val API_ERROR_ASSESSMENT_SESSION_WITH_STARTED_ASSESSMENT = "310004"
const val API_ERROR_ASSESSMENT_PAPER_SUBMITTED = "310005"
const val API_ERROR_ASSESSMENT_TEMPLATE_NOT_PUBLISHED = "310006"
//endregion

//region UNSUPPORTED VERSIONS
const val API_ERROR_NO_SUPPORTED_VERSIONS = "002002"
const val API_ERROR_SUPPORTED_VERSIONS_FETCH_FAILED = "002001"
//endregion

//region SUBSCRIPTION
const val API_ERROR_SUB_DELETE_FAILED = "120001"
const val API_ERROR_SUB_APPLE_RECEIPT_EXISTS = "122001"
const val API_ERROR_SUB_GOOGLE_RECEIPT_EXISTS = "123001"
const val API_ERROR_SUB_GOOGLE_NOTIFICATION_NO_MESSAGE = "123002"
const val API_ERROR_SUB_GOOGLE_INVALID_PURCHASE_TOKEN = "123003"
const val API_ERROR_SUB_GOOGLE_INVALID_ID_TOKEN = "123004"
//endregion

//region PLAN
const val API_ERROR_PLAN_NO_VOICE = "130001"
const val API_ERROR_PLAN_NO_SERVER_RECORDING = "130002"
const val API_ERROR_PLAN_NO_LOCAL_RECORDING = "130003"
const val API_ERROR_PLAN_SESSION_PARTICIPANTS_LIMIT_EXCEEDED = "130004"
const val API_ERROR_PLAN_BOARD_LIMIT_EXCEEDED = "130005"
const val API_ERROR_PLAN_GROUPS_LIMIT_EXCEEDED = "130006"
const val API_ERROR_PLAN_NO_PDF_EXPORT = "130007"
const val API_ERROR_PLAN_NO_PDF_IMPORT = "130008"
const val API_ERROR_PLAN_NO_GUEST_SHARE = "130009"
const val API_ERROR_PLAN_STORAGE_LIMIT_EXCEEDED = "130010"
const val API_ERROR_PLAN_NO_MANAGEMENT_TOOLS = "130011"
/**
 * No 130012, 130014 or 130015 is defined, so the plan codes are not a contiguous range.
 */
const val API_ERROR_PLAN_RECORDING_LIMIT_EXCEEDED = "130013"
const val API_ERROR_PLAN_SHARE_BOARD_LIMIT = "130016"
//endregion

//region GROUP
const val API_ERROR_GROUP_NOT_FOUND = "110002"
const val API_ERROR_DUPLICATE_GROUP = "110001"
//endregion

const val ERROR_CODE_API_ERROR = -1
const val ERROR_CODE_BODY_NULL = 1
const val ERROR_CODE_ERROR_BODY_NULL = 2
const val ERROR_CODE_API_ERROR_NULL = 3
const val ERROR_CODE_CONNECTION_FAILED = 4
