package com.zalrorex.liveboard.util.image

import android.app.Application

// The accessor forms of the application held in CoilExtentions.kt, set once at start
// (LiveBoardApplication.onCreate), for code that has no context of its own.

fun setApplication(application: Application) {
    com.zalrorex.liveboard.util.image.application = application
}

fun getApplication(): Application = application!!
