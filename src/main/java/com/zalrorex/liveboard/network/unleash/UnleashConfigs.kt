/*
 * Constant keys shared with UnleashClient: the platform context property and feature-toggle names.
 */
package com.zalrorex.liveboard.network.unleash

const val PROPERTY_KEY_PLATFORM:String = "platform"
const val PROPERTY_VALUE_PLATFORM:String = "android"
const val TOGGLE_IMAGE_ROTATION:String = "image-rotation"
const val TOGGLE_UPGRADE_DIALOG:String = "upgrade-dialog-design"
const val TOGGLE_TRIAL_SUGGESTION:String = "android-trial-suggestion"
const val TOGGLE_APP_REVIEW_RATING:String = "ask-for-review"
