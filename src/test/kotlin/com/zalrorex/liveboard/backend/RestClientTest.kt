/*
 * Exercises the account and storage REST clients against a local backend running in the same
 * process under Robolectric. setUp runs before each test: it starts the backend and points both
 * preference factories at the test application. signedIn then signs up through the client and
 * stores the returned token on the current account before it builds the client the checks use. The
 * tests cover a failed sign-in decoded into a CallError, a success with no payload, a connection
 * failure once the backend stops, and an image uploaded to a pre-signed URL and then downloaded
 * again.
 */
package com.zalrorex.liveboard.backend

import android.app.Application
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.network.data.SignUpDto
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.SuccessN
import com.zalrorex.liveboard.network.rest.client.AccountClient
import com.zalrorex.liveboard.network.rest.client.StorageClient
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import kotlinx.coroutines.runBlocking
import localbackend.LocalBackend
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** The REST layer the account jobs rest on: base URL and token, the envelope, error codes, pre-signed URLs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RestClientTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // This runs before every test, so a test that stops the backend leaves the next test to
        // start it again.
        LocalBackend.start(app)
        // Both factories read their preferences through this application, so they must be set
        // before signedIn touches the settings or accounts.
        AccountPreferencesFactory.application = app
        SettingsPreferencesFactory.application = app
    }

    /** Signs up through the client and stores the token the way AccountManager does. */
    private fun signedIn(): AccountClient = runBlocking {
        // init runs before sign-up, while no token is stored yet, and runs again once the token is
        // saved, so the second call sees the signed-in account.
        RetrofitClient.init(app)
        val login = (AccountClient().signUp(SignUpDto("Ann", "Lee", "ann@example.test", "secret1", "tutor")) as Success).data
        SettingsPreferencesFactory.settings.currentAccountId = login.accountData.id
        // The token is stored as a header value with the "Bearer " prefix, not as the raw access
        // token.
        AccountPreferencesFactory.accountsPreferences.getAccount(login.accountData.id).authToken = "Bearer ${login.accessToken}"
        RetrofitClient.init(app)
        AccountClient()
    }

    @Test
    fun errorEnvelopeGivesTheApiCodeAndUntypedPayloadsDecode() = runBlocking {
        val client = signedIn()
        // A wrong password for the account just created; the failure carries the client's own code
        // together with the backend's code and message.
        val error = (client.signIn("ann@example.test", "wrong-one") as Failure).error
        assertEquals(-1, error.code)
        assertEquals("100008", error.apiCode)
        assertEquals("Invalid email or password", error.msg)
        // ApiResponseV2 with no typed payload (terms consent) is still a success
        assertTrue(client.sendTermsAcceptance() is SuccessN)
        assertEquals("ann@example.test", (client.getMe() as Success).data.email)
    }

    @Test
    fun unreachableServerIsAConnectionFailure() = runBlocking {
        val client = signedIn()
        LocalBackend.stop()
        val error: CallError = (client.getMe() as Failure).error
        // With no server, the call fails with code 4 and the connection-failed string resource
        // instead of an API code.
        assertEquals(4, error.code)
        assertEquals(R.string.error_connection_failed, error.msgRes)
    }

    @Test
    fun profilePictureGoesToThePreSignedUrlWithoutTheToken() = runBlocking {
        val client = signedIn()
        val url = (client.getProfilePictureCredentials("png") as Success).data.url
        val picture = File(app.cacheDir, "me.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        assertTrue(StorageClient().uploadImageNow(url, picture) is Success)
        // Dropping the query string leaves the object's address, which the profile is set to and
        // which the download reads from.
        val stored = url.substringBefore("?")
        assertEquals(stored, (client.changeProfilePictureUrl(stored) as Success).data.profileImageUrl)
        // Only a base name is given, and the download adds the extension, so "copy" becomes
        // "copy.png" for the PNG uploaded above.
        val downloaded = StorageClient().downloadImage(stored, File(app.cacheDir, "copy"))
        // The file type comes from the stored Content-Type
        val file = (downloaded as Success).data as File
        assertEquals("copy.png", file.name)
        assertArrayEquals(picture.readBytes(), file.readBytes())
    }
}
