package com.zalrorex.liveboard.pages.activities

const val TASK_REQUEST_OPEN = 1
const val INTENT_ACTION_JOIN_SESSION = "com.zalrorex.liveboard.joinSession"
const val EXTRA_SESSION_ID = "sessionId"
const val INTENT_ACTION_OPEN_URL_FROM_NOTIFICATION = "com.zalrorex.liveboard.open.url.from.notficaiton"
const val EXTRA_URL_FROM_NOTIFICATION = "urlToOpen"
/**
 * Bundle key for the current group id. It is private, so only this file uses it.
 */
private const val STATE_CURRENT_GROUP_ID = "state.current_group_id"
const val EXTRA_IGNORE_CAN_JOIN = "extra.ignore_can_join"
const val EXTRA_RESTART_UPLOAD_RECORDING = "extra.restart_upload_recording"
const val INTENT_ACTION_CREATE_BOARD = "com.zalrorex.liveboard.createNewBoard"
