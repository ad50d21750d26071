/*
 * Checks under Robolectric that the sign-in activity's layout inflates in an AppTheme-themed
 * context, and that its container id and the app name resolve.
 */
package com.zalrorex.liveboard

import android.app.Application
import android.view.LayoutInflater
import androidx.appcompat.view.ContextThemeWrapper
import com.zalrorex.liveboard.databinding.ActivitySignInBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppResourcesTest {
    @Test
    fun inflatesAnAppLayoutWithTheAppTheme() {
        // @Config installs the plain platform Application, so the app theme has to come from this
        // wrapper.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val binding = ActivitySignInBinding.inflate(LayoutInflater.from(context))
        assertEquals(R.id.login_fragment_container, binding.loginFragmentContainer.id)
        // Compares the app name against a literal, so changing the string resource breaks this
        // test.
        assertEquals("LiveBoard", context.getString(R.string.app_name))
    }
}
