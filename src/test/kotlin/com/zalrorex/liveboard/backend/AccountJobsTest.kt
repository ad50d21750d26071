/*
 * Runs the app's account tasks through AccountTaskExecutor, and a few calls through AccountManager
 * and ApiVersionManager, against the local backend under Robolectric. setUp starts the backend and
 * takes the executor; tearDown clears it after each test. job registers an observer owned by a
 * fresh activity, starts the executor, then spins the main looper until the observed task id
 * reports a result other than PROCESSING, within fifteen seconds. Most tests first sign up through
 * job, then run the task under test. Each test then checks the stored account, the settings, the
 * database file and the backend's state, such as its outbox and users.
 */
package com.zalrorex.liveboard.backend

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.TaskExecutor
import com.zalrorex.liveboard.domain.manager.AccountManager
import com.zalrorex.liveboard.domain.manager.ApiVersionManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.data.SignUpDto
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.GoogleSignInHelper
import kotlinx.coroutines.runBlocking
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The account jobs, run as the app runs them (AccountTaskExecutor, AccountManager) against the local backend. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * The application Robolectric built from the manifest; it supplies the cache directory,
     * package manager and database paths.
     */
    private lateinit var app: Application
    private lateinit var executor: AccountTaskExecutor
    /**
     * A getter, so each read fetches the current account again and turns null once a sign-out,
     * failed sign-in or deletion leaves none.
     */
    private val account get() = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()

    @Before
    fun setUp() {
        // The application from the manifest has run its onCreate (preferences, database, Retrofit)
        app = RuntimeEnvironment.getApplication()
        // The backend is started before the executor is taken, so the executor's first calls have
        // a server to reach.
        LocalBackend.start(app)
        executor = AccountTaskExecutor.getInstance(app)
    }

    /**
     * Runs after every test so the executor's state does not carry into the next one.
     */
    @After
    fun tearDown() = executor.onClear()

    /** Starts a job the way a screen does and waits, observing it, for its end. */
    private fun job(taskId: Int, start: AccountTaskExecutor.() -> Unit): AccountTaskExecutor.Task {
        // Each job gets its own resumed activity to own its observer.
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var ended: AccountTaskExecutor.Task? = null
        // Updates for other task ids and PROCESSING updates are ignored. If a sign-in reports
        // PROCESSING and then FAILURE, ended holds the FAILURE task.
        executor.addObserver(screen) { if (it.task == taskId && it.result != TaskExecutor.Task.PROCESSING) ended = it }
        // Called only after the observer is in place.
        executor.start()
        val deadline = System.currentTimeMillis() + 15_000
        while (ended == null && System.currentTimeMillis() < deadline) {
            // The task's results are delivered on the main thread, so the looper is idled on every
            // pass; the short sleep gives the backend's threads time to answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A task that reports no final result within fifteen seconds fails the test with its id in
        // the message.
        return ended ?: throw AssertionError("task $taskId did not end")
    }

    /**
     * Uses the password "secret1" and the role "tutor"; terms stays true unless a test needs
     * unaccepted documents.
     */
    private fun signUp(email: String, terms: Boolean = true) = job(AccountTaskExecutor.TASK_SIGN_UP) {
        signUp(SignUpDto("Ann", "Lee", email, "secret1", "tutor", terms))
    }

    @Test
    fun signUpWithEmailLandsSignedIn() {
        val task = signUp("ann@example.test")
        assertEquals(TaskExecutor.Task.SUCCESSES, task.result)
        // A snapshot of the account taken here, unlike the account getter, so later reads use this
        // same object.
        val account = account!!
        assertEquals("ann@example.test", account.email)
        assertEquals("tutor", account.role)
        // The stored token already carries its "Bearer " prefix, which is why
        // deleteAccountListsReasonsAndIsRefusedWhileASubscriptionRuns sends it unchanged as the
        // Authorization header.
        assertTrue(account.authToken!!.startsWith("Bearer "))
        // Signed in: the stored token is what the app now sends
        assertEquals(TaskExecutor.Task.SUCCESSES, job(AccountTaskExecutor.TASK_SYNC_ACCOUNT_DATA) { syncAccountData() }.result)
        // With terms accepted at sign-up, no documents are left to accept; appChecksAtStart signs
        // up with terms false and sees them.
        assertNull(account.docsToAccept)
    }

    @Test
    fun signInWithWrongPasswordShowsTheServersErrorThenSignsIn() {
        signUp("ann@example.test")
        // Signs out first so the sign-in attempts start with no current account; its result is not
        // checked.
        job(AccountTaskExecutor.TASK_SIGN_OUT) { signOut() }
        val wrong = job(AccountTaskExecutor.TASK_SIGN_IN) { signIn("ann@example.test", "wrong-one") }
        assertEquals(TaskExecutor.Task.FAILURE, wrong.result)
        // The server's refusal reaches the task as a string resource id.
        assertEquals(R.string.error_invalid_email_or_password, wrong.errorMsgRes)
        // A failed sign-in stores no account.
        assertNull(account)
        assertEquals(TaskExecutor.Task.SUCCESSES, job(AccountTaskExecutor.TASK_SIGN_IN) { signIn("ann@example.test", "secret1") }.result)
        assertEquals("ann@example.test", account!!.email)
    }

    @Test
    fun signInWithGoogle() {
        // Registers a Google account on the local backend for the authorization page to sign in.
        LocalBackend.addGoogleAccount("gina@example.test", "Gina")
        // A browser on the device for AppAuth's authorization page
        val browser = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.browser"; name = "Main" }
            filter = IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https")
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null)), browser)
        // The browser package is installed with a signature as well as the resolve entry.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.browser"; signatures = arrayOf(Signature(ByteArray(4))) })

        val screen = Robolectric.buildActivity(ComponentActivity::class.java).create()
        // The helper is built on the created activity before it is started and resumed.
        val helper = GoogleSignInHelper(screen.get())
        screen.start().resume()
        helper.startAuthorization()
        // The browser opens the authorization page, which redirects back to the app with a code
        val started = shadowOf(screen.get()).nextStartedActivityForResult
        // The authIntent extra carries the authorization page's URL as its data.
        val page = started.intent.getParcelableExtra<Intent>("authIntent")!!.data.toString()
        // Redirects are not followed, so the Location header with the code can be read instead of
        // loaded.
        val redirect = (URL(page).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.getHeaderField("Location")
        val request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest")!!)
        // The deserialized request and the redirect URI together form the authorization response,
        // which is handed back as a RESULT_OK result.
        shadowOf(screen.get()).receiveResult(started.intent, Activity.RESULT_OK,
            AuthorizationResponse.Builder(request).fromUri(Uri.parse(redirect)).build().toIntent())
        val deadline = System.currentTimeMillis() + 15_000
        // The code is set asynchronously after the result, so the main looper is idled until
        // authCode has a value or fifteen seconds pass.
        while (helper.authCode.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }

        // The code from the redirect is passed with the role "tutor".
        val task = job(AccountTaskExecutor.TASK_SIGN_IN_WITH_GOOGLE) { signInWithGoogle(helper.authCode.value!!, "tutor") }
        assertEquals(TaskExecutor.Task.SUCCESSES, task.result)
        assertEquals(true, task.data)
        assertEquals("gina@example.test", account!!.email)
    }

    @Test
    fun resetPasswordByEmail() {
        signUp("ann@example.test")
        // The method name is used as it is declared.
        val task = job(AccountTaskExecutor.TASK_SEND_RESET_PASSWORD_EMAIL) { sendRestPasswordEmail("ann@example.test") }
        assertEquals(TaskExecutor.Task.SUCCESSES, task.result)
        // The task's data is the confirmation text, which contains the address.
        assertTrue((task.data as String).contains("ann@example.test"))
        // The subject check is case-sensitive and looks for lowercase "password".
        assertTrue(LocalBackend.state.outbox.any { it.to == "ann@example.test" && it.subject.contains("password") })
        // An address with no account ends with error_no_account_with_this_email.
        val unknown = job(AccountTaskExecutor.TASK_SEND_RESET_PASSWORD_EMAIL) { sendRestPasswordEmail("nobody@example.test") }
        assertEquals(R.string.error_no_account_with_this_email, unknown.errorMsgRes)
    }

    @Test
    fun changeNamePasswordPictureAndResendVerification() {
        signUp("ann@example.test")
        assertEquals(TaskExecutor.Task.SUCCESSES, job(AccountTaskExecutor.TASK_CHANGE_PROFILE_NAME) { changeUsername("Ann Smith") }.result)
        assertEquals("Ann Smith", account!!.name)

        // Called directly as a suspend function and run to completion; the result is compared by
        // equality with UiResponse.Success(Unit).
        assertEquals(UiResponse.Success(Unit), runBlocking { AccountManager(app).changePassword("secret2", "secret2") })
        job(AccountTaskExecutor.TASK_SIGN_OUT) { signOut() }
        // Signing out and back in with "secret2" proves the server now holds the new password.
        assertEquals(TaskExecutor.Task.SUCCESSES, job(AccountTaskExecutor.TASK_SIGN_IN) { signIn("ann@example.test", "secret2") }.result)

        // A 4×4 PNG written to the cache directory serves as the picture to upload.
        val picture = File(app.cacheDir, "me.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        assertEquals(TaskExecutor.Task.SUCCESSES, job(AccountTaskExecutor.TASK_CHANGE_PROFILE_PICTURE) { changeProfilePicture(Uri.fromFile(picture)) }.result)
        // After the upload, the account's imageUrl is the URL the server reports for the user.
        val url = account!!.imageUrl!!
        // The server keeps the uploaded picture at the account's URL
        assertEquals(url, LocalBackend.state.userByEmail("ann@example.test")!!.profileImageUrl)
        // Fetching that URL returns the uploaded bytes, which must not be empty.
        assertTrue((URL(url).openConnection() as HttpURLConnection).inputStream.readBytes().isNotEmpty())

        // The outbox size before the request. Dropping that many entries must leave exactly one
        // new mail; with two earlier mails, drop(2) leaves only the verification mail.
        val sent = LocalBackend.state.outbox.size
        assertEquals(TaskExecutor.Task.SUCCESSES, job(AccountTaskExecutor.TASK_SEND_VERIFICATION_EMAIL) { sendVerificationCode() }.result)
        assertEquals("Verify your email", LocalBackend.state.outbox.drop(sent).single().subject)
    }

    @Test
    fun signOutClearsTokenDatabaseAndPushToken() {
        signUp("ann@example.test")
        // The id is kept before sign-out, because the account getter returns null afterwards.
        val accountId = account!!.accountId
        // The push token is read before sign-out so it can be compared with the token afterwards.
        val pushToken = FirebaseMessaging.getInstance().token.result
        assertEquals(TaskExecutor.Task.SUCCESSES, job(AccountTaskExecutor.TASK_SIGN_OUT) { signOut() }.result)
        assertNull(account)
        assertNull(SettingsPreferencesFactory.settings.currentAccountId)
        // The account's record is still reachable by id, but its token has been cleared.
        assertNull(AccountPreferencesFactory.accountsPreferences.getAccount(accountId).authToken)
        assertNotEquals(accountId, Database.openDbAccountId)
        // The account's database file, named "Account-" plus its id, is deleted.
        assertFalse(app.getDatabasePath("Account-$accountId").exists())
        // Sign-out replaces the push token.
        assertNotEquals(pushToken, FirebaseMessaging.getInstance().token.result)
    }

    @Test
    fun deleteAccountListsReasonsAndIsRefusedWhileASubscriptionRuns() {
        signUp("ann@example.test")
        val reasons = runBlocking { AccountManager(app).getDeleteReasons() }
        // The reasons must be a non-empty success; the first one is used for both deletion
        // attempts.
        assertTrue((reasons as UiResponse.Success).data!!.isNotEmpty())
        // Google Play's purchase of a plan, handed to the backend (as Play's own service would)
        val request = URL("${LocalBackend.baseUrl}/payment/google").openConnection() as HttpURLConnection
        request.requestMethod = "POST"; request.doOutput = true
        // The stored token is sent as it is, because it already starts with "Bearer ".
        request.setRequestProperty("Authorization", account!!.authToken)
        request.outputStream.write("""{"purchaseToken":"token-1","productId":"liveboard.pro.monthly"}""".toByteArray())
        // responseCode sends the request and waits for the answer; 200 means the backend recorded
        // the purchase.
        assertEquals(200, request.responseCode)

        // While the plan runs, deletion ends with the subscription error and the account stays
        // signed in.
        val refused = job(AccountTaskExecutor.TASK_DELETE_ACCOUNT) { deleteAccount(true, reasons.data!!.first()) }
        assertEquals(R.string.error_delete_account_due_to_subscription, refused.errorMsgRes)
        assertNotNull(account)
        assertEquals(TaskExecutor.Task.SUCCESSES, job(AccountTaskExecutor.TASK_STOP_SUBSCRIPTION) { stopSubscription() }.result)
        // Once the subscription is stopped, the same deletion succeeds and removes the current
        // account.
        assertEquals(TaskExecutor.Task.SUCCESSES, job(AccountTaskExecutor.TASK_DELETE_ACCOUNT) { deleteAccount(true, reasons.data!!.first()) }.result)
        assertNull(account)
        // The deleted account can no longer sign in; the server answers as it does for a wrong
        // password.
        assertEquals(R.string.error_invalid_email_or_password,
            job(AccountTaskExecutor.TASK_SIGN_IN) { signIn("ann@example.test", "secret1") }.errorMsgRes)
    }

    @Test
    fun appChecksAtStart() {
        // Sets the target version's code in the backend's state so the version check can be seen
        // to read it.
        LocalBackend.state.targetVersion["code"] = 6000
        val versions = runBlocking { ApiVersionManager().getSupportedVersionDetails() }
        assertEquals(6000, (versions as UiResponse.Success).data.target.code)

        // Signs up without accepting the terms, so documents remain to accept; the result is not
        // checked.
        signUp("ann@example.test", terms = false)
        assertEquals(TaskExecutor.Task.SUCCESSES, job(AccountTaskExecutor.TASK_FETCH_ACCOUNT_CONFIGURATIONS) { fetchAccountConfigurations() }.result)
        assertNotNull(account!!.boardsConfiguration)
        assertEquals(TaskExecutor.Task.SUCCESSES, job(AccountTaskExecutor.TASK_FETCH_FEATURE_TOUR) { fetchFeatureTour() }.result)
        // The graph tour must be present and report updates after fetching the feature tour.
        assertTrue(account!!.graphTour!!.hasUpdates)

        assertNotNull(account!!.docsToAccept)
        assertEquals(TaskExecutor.Task.SUCCESSES, job(AccountTaskExecutor.TASK_ACCEPT_DOCS) { acceptDocs() }.result)
        // The sync's result is not checked; the stored account is refreshed by it, after which
        // docsToAccept is null.
        job(AccountTaskExecutor.TASK_SYNC_ACCOUNT_DATA) { syncAccountData() }
        assertNull(account!!.docsToAccept)
    }
}
