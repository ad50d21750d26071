package com.zalrorex.liveboard.util.image

import android.app.Application

/**
 * The application, set once at start (LiveBoardApplication.onCreate), for code that has no context
 * of its own.
 */
private lateinit var application: Application

fun setApplication(application: Application) {
    com.zalrorex.liveboard.util.image.application = application
}

fun getApplication(): Application = application
