package com.zalrorex.liveboard.settings

import android.content.pm.ActivityInfo
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.board.BoardSteps.openAsDashboard
import com.zalrorex.liveboard.board.BoardSteps.signedIn
import com.zalrorex.liveboard.board.BoardSteps.taskResult
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.CreateBoardOptions
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.settings.SettingsScreens.drawersIntent
import com.zalrorex.liveboard.settings.SettingsScreens.startSettings
import com.zalrorex.liveboard.settings.SettingsScreens.tap
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Turning the board's rotation off in settings keeps the next board opened in its own orientation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BoardPreferenceJobTest {
    @Before
    fun signIn() {
        LocalBackend.start(Steps.app)
        signedIn("ann@example.com")
    }

    @Test
    fun boardRotationOff() {
        // Settings as the account drawer starts them, with no dashboard before: after the dashboard's
        // fetch of the feature tours, the board shows its tour first, which locks a phone on portrait
        // whatever this setting says
        val settings = startSettings(drawersIntent)
        tap(text(R.string.pref_board_rotate))
        settings.finish()

        val board = taskResult<DrawingEntity>(SessionTaskExecutor.TASK_CREATE_SESSION) {
            createSession(CreateBoardOptions(landscape = false), BoardOpenType.CreateBoardType.Portrait)
        }.first
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, openAsDashboard(board.id).requestedOrientation)
    }
}
