/*
 * Connects account actions from the UI to the REST layer and to the locally stored account. Each
 * public suspend method switches to Dispatchers.IO, calls AccountClient, logs the outcome and
 * turns Failure or Success into a UiResponse that carries either a string resource id or a value.
 * Successful sign-in, sign-up, public-link join and profile changes pass through applySignIn or
 * applyAccountDto. These copy the server AccountDto into the Account held by accountPreferences
 * and then update shortcuts, the profile image, drawing ownership and analytics. Sign-out deletes
 * the account's database, files and preferences, then calls resetRepositories so that FileManager,
 * Database, RetrofitClient and accountClient are rebuilt. accountClient is mutable state that
 * resetRepositories replaces.
 */
package com.zalrorex.liveboard.domain.manager

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import com.android.billingclient.api.Purchase
import com.google.firebase.messaging.FirebaseMessaging
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.converters.toBoardsConfiguration
import com.zalrorex.liveboard.domain.converters.toFeatureTour
import com.zalrorex.liveboard.domain.converters.toRecordingsConfiguration
import com.zalrorex.liveboard.network.data.AcceptDocsDto
import com.zalrorex.liveboard.network.data.AccountConfigurationDto
import com.zalrorex.liveboard.network.data.AccountDto
import com.zalrorex.liveboard.network.data.AccountType
import com.zalrorex.liveboard.network.data.FeatureTourListDto
import com.zalrorex.liveboard.network.data.JoinWithoutAuthResponseDto
import com.zalrorex.liveboard.network.data.LoginResponseDto
import com.zalrorex.liveboard.network.data.PlansDataDto
import com.zalrorex.liveboard.network.data.PlanDto
import com.zalrorex.liveboard.network.data.PublicLinkJoinDto
import com.zalrorex.liveboard.network.data.SignUpDto
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.FailureN
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.SuccessN
import com.zalrorex.liveboard.network.rest.client.AccountClient
import com.zalrorex.liveboard.network.rest.client.StorageClient
import com.zalrorex.liveboard.network.unleash.UnleashClient
import com.zalrorex.liveboard.notification.NotificationHelper
import com.zalrorex.liveboard.persistence.models.FeatureTour
import com.zalrorex.liveboard.persistence.models.FeatureTourType
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.sharedPreferences.Account
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.LogUtils.log
import com.zalrorex.liveboard.util.LogUtils.setUserData
import com.zalrorex.liveboard.util.contentToString
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.encodeToJson
import com.zalrorex.liveboard.util.image.getApplication
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/**
 * Uses the Context for string and boolean resources, for per-account file storage and for the
 * Application instance that the executors, NotificationHelper and RetrofitClient.init need.
 */
class AccountManager(private val context: Context) {

    /**
     * resetRepositories replaces this with a new instance after sign-out, so code that keeps its
     * own reference to the old client would bypass that reset.
     */
    internal var accountClient: AccountClient = AccountClient()
    /**
     * getCurrentAccount can return null when no account is current, and several methods below turn
     * that into a UiResponse.Failure.
     */
    internal var accountPreferences = AccountPreferencesFactory.accountsPreferences

    /**
     * Works in three server steps: get upload credentials for the file's extension, upload the
     * file to the returned URL through StorageClient, then send the new image URL. The image is
     * copied into local account storage and the Account is updated only after all three succeed,
     * so a failed step leaves imageUrl and localImageName as they were.
     */
    private suspend fun changeProfilePicture(
        accountId: String,
        tempFile: File
    ): UiResponse<Unit> {

        log("Trying to change profile picture", AccountManager::class)
        val getCredentialsResponse = accountClient.getProfilePictureCredentials(tempFile.extension)
        if (getCredentialsResponse is Failure) {
            log(
                "Get Profile picture credential failed. ${getCredentialsResponse.error}",
                AccountManager::class
            )
            // A message resource from the server error wins, and the generic profile-picture error
            // is used only when it is null.
            return UiResponse.Failure(
                getCredentialsResponse.error.msgRes ?: R.string.error_failed_to_change_profile_picture
            )
        }
        log("Got Profile picture credential.", AccountManager::class)
        // The Failure case has already returned, so the cast exposes data.url.
        getCredentialsResponse as Success
        val imageUploadResponse = StorageClient().uploadImageNow(
            getCredentialsResponse.data.url,
            tempFile
        )
        if (imageUploadResponse is Failure) {
            log("Upload profile picture failed. ${imageUploadResponse.error}", AccountManager::class)
            return UiResponse.Failure(R.string.error_failed_to_change_profile_picture)
        }
        log("Uploaded profile picture succeeded.", AccountManager::class)
        // The credential URL can carry a query string, and only the part before the first '?' is
        // kept as the image URL. For example, base?sig=1 becomes base, and a URL with no '?' is
        // kept whole.
        val imageUrl = getCredentialsResponse.data.url
            .split(Regex("\\?"))
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()[0]
        val changeProfileUrlResponse = accountClient.changeProfilePictureUrl(imageUrl)
        if (changeProfileUrlResponse is Failure) {
            log("Failed to change profile url. ${changeProfileUrlResponse.error}", AccountManager::class)
            return UiResponse.Failure(R.string.error_failed_to_change_profile_picture)
        }
        log("Change profile url succeed.", AccountManager::class)
        // Store profile image
        val destination = FileManager(context, accountId).storeProfileImage(tempFile)

        // The new URL and file name are written into the Account for accountId, the same fields
        // that applyProfileImage later compares against.
        val account = accountPreferences.getAccount(accountId)
        account.imageUrl = imageUrl
        account.localImageName = destination.name

        return UiResponse.Success(Unit)
    }

    /**
     * Email and password sign-in. On success applySignIn stores the token and account data before
     * Success is returned, so the stored account is already updated when the caller resumes.
     */
    suspend fun signIn(email: String, password: String): UiResponse<Unit> =
        withContext(Dispatchers.IO) {
            log("Trying to sign in", AccountManager::class.java)
            when (val callResponse = accountClient.signIn(email, password)) {
                is Failure -> {
                    log("Sign in failed. ${callResponse.error}", AccountManager::class.java)
                    var msgRes = callResponse.error.msgRes
                    // One specific API error code swaps the server message for the invalid email
                    // or password text. Any other code keeps msgRes, and a null msgRes falls back
                    // to the generic sign-in error.
                    when (callResponse.error.apiCode) {
                        "100008" -> msgRes = R.string.error_invalid_email_or_password
                    }
                    UiResponse.Failure(msgRes ?: R.string.error_failed_to_sign_in)
                }
                is Success -> {
                    log("Sign in succeeded", AccountManager::class.java)
                    applySignIn(callResponse.data)
                    UiResponse.Success(Unit)
                }
            }
        }

    /**
     * Exchanges the server auth code, with an optional role, for a session. The Boolean in Success
     * is recentlySignedUp from the response, so the caller can tell a first sign-in from a
     * returning user.
     */
    suspend fun signInWithGoogle(serverAuthCode: String, role: String?): UiResponse<Boolean> =
        withContext(Dispatchers.IO) {
            log("Sign in with google request", AccountManager::class.java)
            when (val callResponse = accountClient.signInWithGoogle(serverAuthCode, role)) {
                is Failure -> {
                    log("Sign in with google failed. ${callResponse.error}", AccountManager::class.java)
                    val msgRes = callResponse.error.msgRes
                    UiResponse.Failure(msgRes ?: R.string.error_failed_to_sign_in)
                }
                is Success -> {
                    log("Sign in with google succeeded", AccountManager::class.java)
                    applySignIn(callResponse.data)
                    UiResponse.Success(callResponse.data.accountData.recentlySignedUp)
                }
            }
        }

    /**
     * Follows the same flow as signIn. Here the listed API code maps to the invalid email address
     * text, and the fallback is the sign-up error.
     */
    suspend fun signUp(credentials: SignUpDto): UiResponse<Unit> = withContext(Dispatchers.IO) {
        log("Sign up request", AccountManager::class.java)
        when (val callResponse = accountClient.signUp(credentials)) {
            is Failure -> {
                log("Sign up failed. ${callResponse.error}", AccountManager::class.java)
                var msgRes = callResponse.error.msgRes
                when (callResponse.error.apiCode) {
                    "100003" -> msgRes = R.string.error_invalid_email_address
                }
                UiResponse.Failure(msgRes ?: R.string.error_failed_to_sign_up)
            }
            is Success -> {
                log("Sign up succeeded", AccountManager::class.java)
                applySignIn(callResponse.data)
                UiResponse.Success(Unit)
            }
        }
    }

    /**
     * On success returns the code as the server sends it back. Any failure without a server
     * message is reported as an invalid session code.
     */
    suspend fun validateSessionCode(code: String): UiResponse<String> =
        withContext(Dispatchers.IO) {
            log("Validate session code", AccountManager::class.java)
            when (val callResponse = accountClient.validateSessionCode(code)) {
                is Failure -> {
                    val msgRes =
                        callResponse.error.msgRes ?: R.string.error_invalid_session_code
                    UiResponse.Failure(msgRes)
                }
                is Success -> {
                    UiResponse.Success((callResponse.data).code)
                }
            }
        }

    /**
     * Accepts either a full public link or a bare code. substringAfter returns the text after the
     * first occurrence of the public_link_path string, or the whole input when that string is
     * absent. removePrefix then drops one leading slash. For example, with path string P, the link
     * prefix+P+/xyz yields xyz, and xyz on its own stays xyz.
     */
    suspend fun validatePublicLink(publicLink: String): UiResponse<PublicLinkJoinDto?> =
        withContext(Dispatchers.IO) {
            log("Validate public link", AccountManager::class.java)
            val removedSlash = context.getString(R.string.public_link_path)
            val code = publicLink.substringAfter(removedSlash).removePrefix("/")
            when (val callResponse = accountClient.validatePublicLink(code)) {
                is Failure -> {
                    val msgRes =
                        callResponse.error.msgRes ?: R.string.error_invalid_session_code
                    UiResponse.Failure(msgRes)
                }
                is Success -> {
                    UiResponse.Success(callResponse.data)
                }
            }
        }

    /**
     * Joins through a public link under a display name without regular credentials. The returned
     * token and account data are applied the same way as a sign-in before Success is returned with
     * the full response.
     */
    suspend fun authWithPublicLink(code: String, name: String): UiResponse<JoinWithoutAuthResponseDto?> =
        withContext(Dispatchers.IO) {
            log("authWithPublicLink", AccountManager::class.java)
            when (val result = accountClient.authWithPublicLink(code, name)) {
                is Failure -> {
                    val msgRes = result.error.msgRes ?: R.string.error_unknown
                    UiResponse.Failure(msgRes)
                }
                is Success -> {
                    val data = result.data
                    applyJoinWithoutAuth(data)
                    UiResponse.Success(result.data)
                }
            }
        }

    /**
     * Success carries the server's message text, which may be null. The API code mapped below
     * reports that no account uses this email.
     */
    suspend fun sendRestPasswordEmail(email: String): UiResponse<String?> =
        withContext(Dispatchers.IO) {
            log("trying to send reset password request", AccountManager::class.java)
            when (val callResponse = accountClient.forgotPassword(email)) {
                is Success -> {
                    log("Send reset password is successful.", AccountManager::class.java)
                    UiResponse.Success(callResponse.data.message)
                }
                is Failure -> {
                    log(
                        "Send reset password failed. ${callResponse.error}",
                        AccountManager::class.java
                    )
                    var msgRes = callResponse.error.msgRes
                    when (callResponse.error.apiCode) {
                        "100001" -> msgRes = R.string.error_no_account_with_this_email
                    }
                    UiResponse.Failure(msgRes ?: R.string.error_failed_to_send_reset_password_email)
                }
            }
        }

    /**
     * Fetches the current user through getMe and rewrites the stored Account through
     * applyAccountDto. A failure changes nothing locally.
     */
    suspend fun syncAccountData(): UiResponse<Unit> = withContext(Dispatchers.IO) {
        log("Sync account data request", AccountManager::class.java)
        when (val callResponse = accountClient.getMe()) {
            is Failure -> {
                log("Sync account data failed. ${callResponse.error}", AccountManager::class.java)
                val msgRes = callResponse.error.msgRes
                UiResponse.Failure(msgRes ?: R.string.error_failed_to_sync_account_data)
            }
            is Success -> {
                log("Account data synced", AccountManager::class.java)
                applyAccountDto(callResponse.data)
                UiResponse.Success(Unit)
            }
        }
    }

    /**
     * Resends are throttled. canReSendEmail gates the request, and a refusal returns error_unknown
     * without any network call. After the server accepts, the current time in milliseconds is
     * emitted to lastResentDate to record when the last resend happened.
     */
    suspend fun sendVerificationCode(): UiResponse<Unit> = withContext(Dispatchers.IO) {
        log("Trying to resend verification code", AccountManager::class)
        if (!ResendVerificationEmailManager.canReSendEmail()) {
            return@withContext UiResponse.Failure(R.string.error_unknown)
        }
        when (val callResponse = accountClient.sendVerificationCode()) {
            is Failure -> {
                log("Send verification code failed. ${callResponse.error}", AccountManager::class)
                val msgRes = callResponse.error.msgRes
                UiResponse.Failure(msgRes ?: R.string.error_failed_to_resend_verification_code)
            }
            is Success -> {
                log("Verification code has been sent.", AccountManager::class)
                ResendVerificationEmailManager.lastResentDate.emit(System.currentTimeMillis())
                UiResponse.Success(Unit)
            }
        }
    }

    /**
     * Failures without a server message default to the billing-service connection error.
     */
    suspend fun getPlans(): UiResponse<PlansDataDto> = withContext(Dispatchers.IO) {
        log("Trying to get subscriptions plan", AccountManager::class.java)
        when (val callResponse = accountClient.getPlans()) {
            is Failure -> {
                log("Get subscriptions failed. ${callResponse.error}", AccountManager::class.java)
                val msgRes = callResponse.error.msgRes
                UiResponse.Failure(msgRes ?: R.string.error_connect_to_billing_service)
            }
            is Success -> {
                log("Subscriptions received: ${callResponse.data}", AccountManager::class.java)
                UiResponse.Success(callResponse.data)
            }
        }
    }

    /**
     * Unlike the other calls, this one has no logging and no fallback message. A Failure passes
     * the server's msgRes through even when it is null.
     */
    suspend fun getPlanById(id: String): UiResponse<PlanDto> = withContext(Dispatchers.IO) {
        when (val response = accountClient.getPlanById(id)) {
            is Failure -> UiResponse.Failure(response.error.msgRes)
            is Success -> UiResponse.Success(response.data)
        }
    }

    /**
     * Only moves the work onto Dispatchers.IO; sendPurchaseToServerRequest does the request.
     */
    suspend fun sendPurchaseToServer(purchase: Purchase): UiResponse<Unit> =
        withContext(Dispatchers.IO) { sendPurchaseToServerRequest(purchase) }

    /**
     * Only moves the work onto Dispatchers.IO; sendUpcomingPlanChangeToServerRequest does the
     * request.
     */
    suspend fun sendUpcomingPlanChangeToServer(upcomingPlanGoogleId: String): UiResponse<Unit> =
        withContext(Dispatchers.IO) {
            sendUpcomingPlanChangeToServerRequest(upcomingPlanGoogleId)
        }

    /**
     * Fire-and-forget: the call is launched in a new IO scope and the Job is returned at once.
     * This method ignores the response and any failure.
     */
    fun sendPushNotification(token: String) = CoroutineScope(Dispatchers.IO).launch {
        accountClient.sendPushNotificationToken(token)
    }

    /**
     * On success the server returns the updated AccountDto, which overwrites the stored account
     * fields.
     */
    suspend fun changeUsername(name: String): UiResponse<Unit> = withContext(Dispatchers.IO) {
        log("Trying to change user name", AccountManager::class.java)
        when (val callResponse = accountClient.changeUsername(name)) {
            is Failure -> {
                log("Failed to change user name. ${callResponse.error}", AccountManager::class.java)
                val msgRes = callResponse.error.msgRes
                UiResponse.Failure(msgRes ?: R.string.error_failed_to_change_name)
            }
            is Success -> {
                log("Change name succeeded", AccountManager::class.java)
                applyAccountDto(callResponse.data)
                UiResponse.Success(Unit)
            }
        }
    }

    /**
     * Public entry point. It first copies the picked image into a temp file and fails with
     * file-not-found if that copy returns null. It then requires a current account before running
     * the three-step upload in the private overload.
     */
    suspend fun changeProfilePicture(imageUri: Uri): UiResponse<Unit> =
        withContext(Dispatchers.IO) {
            log("Trying to change profile picture", AccountManager::class)
            val tempFile = FileManager.storeTempProfileImage(context, imageUri)
                ?: return@withContext UiResponse.Failure(R.string.error_file_not_found)
            val accountId =
                accountPreferences.getCurrentAccount()?.accountId
                    ?: return@withContext UiResponse.Failure(R.string.error_unknown)
            return@withContext changeProfilePicture(accountId, tempFile)
        }

    /**
     * This method does not compare the two passwords; both are sent as given. The returned
     * AccountDto is applied on success.
     */
    suspend fun changePassword(newPassword: String, repeatedPassword: String): UiResponse<Unit> =
        withContext(Dispatchers.IO) {
            log("Trying to change password.", AccountManager::class.java)
            when (val callResponse = accountClient.changePassword(newPassword, repeatedPassword)) {
                is Failure -> {
                    log("Change password failed. ${callResponse.error}", AccountManager::class.java)
                    val msgRes = callResponse.error.msgRes
                    UiResponse.Failure(msgRes ?: R.string.error_failed_to_change_password)
                }
                is Success -> {
                    log("Change password succeeded.", AccountManager::class.java)
                    applyAccountDto(callResponse.data)
                    UiResponse.Success(Unit)
                }
            }
        }

    /**
     * Downloads into the account's profile image output file, passes the file to
     * FileManager.setProfileImage and records its name as localImageName.
     */
    suspend fun downloadProfileImage(accountId: String, imageUrl: String): UiResponse<File> =
        withContext(Dispatchers.IO) {
            log("Trying to download profile image", AccountManager::class.java)
            val destination = FileManager(context, accountId).getProfileImageOutFile()
            when (val response = StorageClient().downloadImage(imageUrl, destination)) {
                is Failure -> {
                    log("Download profile image failed. ${response.error}", AccountManager::class.java)
                    UiResponse.Failure(R.string.error_unknown)
                }
                is Success -> {
                    // The cast expects StorageClient to return the written file as data.
                    val file = response.data as File
                    log("Profile image downloaded", AccountManager::class.java)
                    FileManager(context, accountId).setProfileImage(file)
                    accountPreferences.getAccount(accountId).localImageName = file.name
                    UiResponse.Success(file)
                }
            }
        }

    /**
     * Consumes the pending documents that applyAccountDto stored as JSON. docsToAccept is cleared
     * before sending, even when the list decodes as empty. The same JSON moves to
     * needToResendAcceptedDocs, so a failed request can be retried through resendAcceptedDocs and
     * applyAccountDto will not queue that list again. A missing account, no pending documents, or
     * JSON that decodes to null or empty gives a Failure with no message.
     */
    suspend fun acceptDocs(): UiResponse<Unit> = withContext(Dispatchers.IO) {
        val account = accountPreferences.getCurrentAccount()
            ?: return@withContext UiResponse.Failure()
        val acceptedDocs = account.docsToAccept ?: return@withContext UiResponse.Failure()
        val acceptDocsList = acceptedDocs.decodeToObject<List<AcceptDocsDto>>()

        account.docsToAccept = null

        if (!acceptDocsList.isNullOrEmpty()) {
            account.needToResendAcceptedDocs = acceptedDocs
            sendTermsAcceptance(account)
        } else UiResponse.Failure()
    }

    /**
     * Retry path for acceptDocs. It sends only while needToResendAcceptedDocs is still set, and
     * that field is cleared only by a successful send.
     */
    suspend fun resendAcceptedDocs(): UiResponse<Unit> = withContext(Dispatchers.IO) {
        val account = accountPreferences.getCurrentAccount()
            ?: return@withContext UiResponse.Failure()
        if (account.needToResendAcceptedDocs != null) {
            sendTermsAcceptance(account)
        } else UiResponse.Failure()
    }

    /**
     * The request takes no arguments, so no document data comes from the account. On success
     * needToResendAcceptedDocs is cleared, which ends the retry state. This call uses the FailureN
     * and SuccessN result pair.
     */
    private suspend fun sendTermsAcceptance(account: Account): UiResponse<Unit> {
        log("Trying to send terms acceptance", AccountManager::class.java)
        return when (val response = accountClient.sendTermsAcceptance()) {
            is FailureN -> {
                log("Send terms acceptance failed. ${response.error}", AccountManager::class.java)
                val msgRes = response.error.msgRes ?: R.string.error_failed_to_send_feedback
                UiResponse.Failure(msgRes)
            }

            is SuccessN -> {
                log("Send terms acceptance succeeded", AccountManager::class.java)
                account.needToResendAcceptedDocs = null
                UiResponse.Success(Unit)
            }
        }
    }

    /**
     * Success carries the server's list of reason strings, which may be null according to the
     * return type.
     */
    suspend fun getDeleteReasons(): UiResponse<List<String>?> = withContext(Dispatchers.IO) {
        log("Trying to get delete reasons", AccountManager::class.java)
        when (val response = accountClient.getDeleteReasons()) {
            is Failure -> {
                log("Failed to get delete reasons. ${response.error}", AccountManager::class.java)
                val msgRes = response.error.msgRes ?: R.string.error_failed_to_delete_account
                UiResponse.Failure(msgRes)
            }
            is Success -> {
                log("Delete reasons got." + " reasons: ${response.data.data.contentToString()}", AccountManager::class.java)
                UiResponse.Success(response.data.data)
            }
        }
    }

    /**
     * Runs deleteAccountRequest on IO with confirmed and reason passed through unchanged.
     */
    suspend fun deleteAccount(confirmed: Boolean, reason: String): UiResponse<Unit> =
        withContext(Dispatchers.IO) { deleteAccountRequest(confirmed, reason) }

    /**
     * Order matters here. The board is disconnected first, then the account id is read, and if
     * none is set the method fails before deleting anything. Local data is removed in the order
     * database, files, preferences. UnleashClient is updated before currentAccountId is cleared.
     * The token cleanup, the resets and the analytics refresh then run with no current account id.
     */
    suspend fun signOut(): UiResponse<Unit> = withContext(Dispatchers.IO) {
        log("Trying to sign out", AccountManager::class.java)

        val sessionTaskExecutor =
            SessionTaskExecutor.getInstance(context.applicationContext as Application)
        sessionTaskExecutor.disconnectBoard()
        val settings = SettingsPreferencesFactory.settings
        val accountId =
            settings.currentAccountId ?: return@withContext UiResponse.Failure(R.string.error_unknown)

        Database.deleteDatabase(context, accountId)
        FileManager.deleteAccountData(context, accountId)
        accountPreferences.deleteAccount(accountId)

        UnleashClient.updateClient(getApplication() as LiveBoardApplication)
        // The current account is cleared only after its data has been deleted. isAccountRequired
        // makes an account mandatory again.
        settings.currentAccountId = null
        settings.isAccountRequired = true

        // Deletes the push token and removes notifications before the clients are rebuilt for the
        // signed-out state.
        deleteNotificationToken()
        resetRepositories()

        // Analytics user data and super properties are refreshed after the reset, so they reflect
        // the account removal.
        MixpanelService.updateUserData(context)
        MixpanelService.updateSuperProperties(context)

        log("Sign out succeeded", AccountManager::class.java)
        UiResponse.Success(Unit)
    }

    /**
     * The server returns the account with its changed subscription, and applying it updates the
     * local plan permissions right away.
     */
    suspend fun stopSubscription(): UiResponse<Unit> = withContext(Dispatchers.IO) {
        log("Trying to stop subscription", AccountManager::class)
        when (val response = accountClient.stopSubscription()) {
            is Failure -> {
                log("Stop subscription failed. ${response.error}", AccountManager::class)
                UiResponse.Failure(R.string.error_unknown)
            }
            is Success -> {
                log("Subscription stopped", AccountManager::class)
                applyAccountDto(response.data)
                UiResponse.Success(Unit)
            }
        }
    }

    /**
     * Payment method data comes back untyped as Any?, so callers must know its shape.
     */
    suspend fun getPaymentMethod(): UiResponse<Any?> = withContext(Dispatchers.IO) {
        log("Trying to get payment method", AccountManager::class)
        when (val response = accountClient.getPaymentMethod()) {
            is FailureN -> {
                log("Get subscription method failed. ${response.error}", AccountManager::class)
                UiResponse.Failure(R.string.error_unknown)
            }
            is SuccessN -> {
                log("Get subscription method succeeded", AccountManager::class)
                UiResponse.Success(response.data)
            }
        }
    }

    /**
     * Downloads the tour list and merges it into the current account through applyFeatureTourList.
     * Success only means the request succeeded, not that any tour was stored.
     */
    suspend fun fetchFeatureTour(): UiResponse<Unit> = withContext(Dispatchers.IO) {
        log("Trying to fetch feature tour", AccountManager::class)

        when (val response = accountClient.getFeatureTourList()) {
            is Failure -> {
                log("Fetch feature tour failed. ${response.error}", AccountManager::class)
                UiResponse.Failure(R.string.error_unknown)
            }
            is Success -> {
                log("Fetch feature tour succeeded", AccountManager::class)
                applyFeatureTourList(response.data)
                UiResponse.Success(Unit)
            }
        }
    }

    /**
     * Handles the graph, image and livekit tours in that order. The return inside each let exits
     * the whole function, so if toFeatureTour gives null for one entry, the entries after it are
     * not applied. Without a current account nothing is applied.
     */
    private suspend fun applyFeatureTourList(featureTourListDto: FeatureTourListDto) {
        val account =
            accountPreferences.getCurrentAccount() ?: return// Current account must exist

        featureTourListDto.graph?.let { feature ->
            val featureTour = feature.toFeatureTour(FeatureTourType.GRAPH_TOUR) ?: return
            applyFeatureTour(account, featureTour, account.graphTour)
        }

        featureTourListDto.image?.let { feature ->
            val featureTour = feature.toFeatureTour(FeatureTourType.EDIT_IMAGE_TOUR) ?: return
            applyFeatureTour(account, featureTour, account.editImageTour)
        }

        featureTourListDto.livekit?.let { feature ->
            val featureTour = feature.toFeatureTour(FeatureTourType.LIVEKIT_TOUR) ?: return
            applyFeatureTour(account, featureTour, account.liveKitTour)
        }
    }

    /**
     * A cached tour with the same version is kept. If that cached tour has no updates, the seen
     * state is sent to the server again, and the method returns without downloading images.
     * Otherwise the new tour replaces the slot that matches its type, and each step's image is
     * prepared, using the large variant when the isTablet resource is true.
     */
    private suspend fun applyFeatureTour(
        account: Account,
        featureTour: FeatureTour,
        cachedFeatureTour: FeatureTour?
    ) {
        if (cachedFeatureTour != null && cachedFeatureTour.version == featureTour.version) {
            if (!cachedFeatureTour.hasUpdates) {
                sendFeatureTourSeen(featureTour)
            }
            return
        }

        when (featureTour.type) {
            FeatureTourType.GRAPH_TOUR -> account.graphTour = featureTour
            FeatureTourType.EDIT_IMAGE_TOUR -> account.editImageTour = featureTour
            FeatureTourType.LIVEKIT_TOUR -> account.liveKitTour = featureTour
        }

        val isTablet = context.resources.getBoolean(R.bool.isTablet)
        featureTour.steps.forEach { step ->
            val url =
                if (isTablet) step.imageUrls.androidLarge else step.imageUrls.androidSmall
            // Each image is prepared in its own coroutine on the main dispatcher and is not
            // awaited. This method therefore returns before the images are ready, and their
            // failures are not reported here.
            CoroutineScope(Dispatchers.Main).launch {
                prepareFeatureTourImage(url)
            }
        }
    }

    /**
     * Runs setFeatureTourSeenRequest on IO.
     */
    suspend fun setFeatureTourSeen(featureTour: FeatureTour): UiResponse<Unit> {
        return withContext(Dispatchers.IO) {
            setFeatureTourSeenRequest(featureTour)
        }
    }

    /**
     * Reports the tour by its type's featureName and version. applyFeatureTour calls it directly,
     * without a dispatcher switch.
     */
    internal suspend fun sendFeatureTourSeen(featureTour: FeatureTour): UiResponse<Unit> {
        return when (val response = accountClient.sendFeatureTourSeen(
            featureTour.type.featureName, featureTour.version
        )) {
            is Failure -> {
                log("Send feature tour seen failed", AccountManager::class)
                UiResponse.Failure(R.string.error_unknown)
            }
            is Success -> {
                log("Send feature tour seen succeeded", AccountManager::class)
                UiResponse.Success(Unit)
            }
        }
    }

    /**
     * The account id is read before the request so that applyAccountConfigurations can check the
     * same account is still current when the response arrives.
     */
    suspend fun fetchAccountConfigurations(): UiResponse<Unit> = withContext(Dispatchers.IO) {
        log("Trying to fetch account configurations", AccountManager::class)
        val account = accountPreferences.getCurrentAccount()
        val accountId = account?.accountId ?: return@withContext UiResponse.Failure()
        when (val response = accountClient.getAccountConfigurations()) {
            is Failure -> {
                log("Fetch account configurations failed. ${response.error}", AccountManager::class)
                UiResponse.Failure(R.string.error_unknown)
            }
            is Success -> {
                log("Account configurations fetched", AccountManager::class)
                applyAccountConfigurations(accountId, response.data)
                UiResponse.Success(Unit)
            }
        }
    }

    private fun applyAccountConfigurations(
        accountId: String,
        accountConfigurationDto: AccountConfigurationDto
    ) {
        val account = accountPreferences.getCurrentAccount()
        if (account == null || account.accountId != accountId) return // Current account must exist. ( If not we will miss the data)
        // Board and recording settings are converted from the DTO and stored on the account.
        account.boardsConfiguration = accountConfigurationDto.board.toBoardsConfiguration()
        account.recordingsConfiguration = accountConfigurationDto.recording.toRecordingsConfiguration()
    }

    /**
     * Runs prepareSignInRequest for the account on IO. Both sign-in paths call it last, after the
     * token and account fields are written.
     */
    private suspend fun prepareSignIn(accountId: String) {
        withContext(Dispatchers.IO) {
            prepareSignInRequest(accountId)
        }
    }

    /**
     * Rebuilds account-scoped pieces: FileManager resets its account id, Database and
     * RetrofitClient are re-initialized, and a new AccountClient is created after
     * RetrofitClient.init.
     */
    internal fun resetRepositories() {
        FileManager.resetAccountId(context)
        Database.init(context)
        RetrofitClient.init(context.applicationContext as Application)
        accountClient = AccountClient()
    }

    /**
     * An IOException from token deletion is logged and does not stop the notification cleanup.
     * Notifications 0 and 2 are then removed through NotificationHelper instances created with
     * "default".
     */
    internal fun deleteNotificationToken() {
        try {
            FirebaseMessaging.getInstance().deleteToken()
        } catch (e: IOException) {
            log("Delete token failed: $e", AccountManager::class.java)
        }
        NotificationHelper(
            context.applicationContext as Application,
            "default"
        ).remove(
            0
        )
        NotificationHelper(context.applicationContext as Application, "default")
            .remove(2)
    }

    /**
     * Stores the access token with a Bearer prefix, so token abc becomes "Bearer abc". It then
     * applies the account fields and runs prepareSignIn for the same account id.
     */
    private suspend fun applySignIn(loginDto: LoginResponseDto) {
        accountPreferences.getAccount(loginDto.accountData.id).apply {
            authToken = "Bearer ${loginDto.accessToken}"
        }
        applyAccountDto(loginDto.accountData)
        prepareSignIn(loginDto.accountData.id)
    }

    /**
     * Does the same as applySignIn, but for the join-without-auth response type.
     */
    private suspend fun applyJoinWithoutAuth(loginDto: JoinWithoutAuthResponseDto) {
        accountPreferences.getAccount(loginDto.accountData.id).apply {
            authToken = "Bearer ${loginDto.accessToken}"
        }
        applyAccountDto(loginDto.accountData)
        prepareSignIn(loginDto.accountData.id)
    }

    /**
     * Keeps the local profile image in line with the server URL, which arrives here without its
     * query string. A null or empty URL deletes the local image. The same URL as stored queues a
     * download only if localImageName is null or its file is missing. A different URL clears
     * localImageName and queues a download. imageUrl is written only at the end, because the
     * comparison needs the old value.
     */
    private fun applyProfileImage(account: Account, imageUrl: String?) {
        val fileManager = FileManager(context, account.accountId)
        if (imageUrl.isNullOrEmpty()) {//No profile image.
            account.localImageName = null
            fileManager.deleteProfileImage()
        } else if (imageUrl == account.imageUrl) {// Profile image has not changed.
            if (account.localImageName != null && fileManager.getProfileImage(account.localImageName!!)
                    .exists()
            ) {// We have profile image.
            } else {// We doesn't have the profile image.
                AccountTaskExecutor.getInstance(context.applicationContext as Application)
                    .downloadProfileImage(
                        account.accountId, imageUrl
                    )
            }
        } else {// Profile image has been changed.
            account.localImageName = null
            AccountTaskExecutor.getInstance(context.applicationContext as Application)
                .downloadProfileImage(account.accountId, imageUrl)
        }
        account.imageUrl = imageUrl
    }

    internal fun applyAccountDto(accountDto: AccountDto) {
        // Passes the id, the name joined with the last name, and the email (empty when null) to
        // the logging user data.
        setUserData(accountDto.id, "${accountDto.name ?: ""}${accountDto.lastName}", accountDto.email ?: "")
        // Every field below is overwritten on each call. Nullable name and role strings become
        // empty strings, while ids, dates and flags are stored as received.
        val account = accountPreferences.getAccount(accountDto.id)
        account.apply {
            email = accountDto.email
            name = accountDto.name ?: ""
            firstName = accountDto.firstName ?: ""
            lastName = accountDto.lastName ?: ""
            role = accountDto.role ?: ""
            organizationId = accountDto.organizationId
            verified = accountDto.verified
            createdAt = accountDto.createdAt
            supportEmail = accountDto.supportEmail
            subscriptionPlanId = accountDto.subscription.plan.id
            subscriptionName = accountDto.subscription.name
            isSubscriptionTrial = accountDto.subscription.isTrial
            subscriptionStartDate = accountDto.subscription.startDate
            subscriptionStopDate = accountDto.subscription.stopDate
            subscriptionExpireDate = accountDto.subscription.expirationDate
            this.subscriptionSource = accountDto.subscriptionSource
            subscriptionGooglePlanId = accountDto.subscription.plan.googleProductId
            planId = accountDto.subscription.plan.id
            planPrice = accountDto.subscription.plan.price
            canCreateSession = accountDto.subscription.plan.permissions.canCreateSession
            maxBoardsCount = accountDto.subscription.plan.permissions.boardsCount
            canShareSession = accountDto.subscription.plan.permissions.canShareSession
            canJoinSessionByCode = accountDto.subscription.plan.permissions.canJoinSessionByCode
            maxSessionParticipants =
                accountDto.subscription.plan.permissions.maxSessionParticipants
            maxSessionPages = accountDto.subscription.plan.permissions.maxSessionPagesCount
            canEditSession = accountDto.subscription.plan.permissions.canEditSession
            canDeleteSession = accountDto.subscription.plan.permissions.canDeleteSession
            maxSharedBoardsCount = accountDto.subscription.plan.permissions.sharedBoardsCount
            canChangeDrawingAccess =
                accountDto.subscription.plan.permissions.canControlDrawingAccess
            canStartScreenRecording = accountDto.subscription.plan.permissions.localRecording
            canStartServerRecording = accountDto.subscription.plan.permissions.serverRecording
            canEditServerRecording =
                accountDto.subscription.plan.permissions.canEditRecording
            canDeleteServerRecording =
                accountDto.subscription.plan.permissions.canDeleteRecording
            maxRecordingsCount = accountDto.subscription.plan.permissions.maxRecordingsCount
            canCreateGroup = accountDto.subscription.plan.permissions.canCreateGroup
            canEditGroup = accountDto.subscription.plan.permissions.canEditGroup
            canDeleteGroup = accountDto.subscription.plan.permissions.canDeleteGroup
            maxGroupsCount = accountDto.subscription.plan.permissions.groupsCount
            canImportPDFUnlimited = accountDto.subscription.plan.permissions.pdfImport
            canExportPDF = accountDto.subscription.plan.permissions.pdfExport
            canStartConference = accountDto.subscription.plan.permissions.voice
            canCreateQuestion = accountDto.subscription.plan.permissions.sessionQuestions
            isEnterprise = accountDto.subscription.plan.permissions.isEnterprise
            isSubscriptionUpgradable = accountDto.subscription.plan.permissions.isUpgradable
            isSubscriptionFree = accountDto.subscription.plan.isFree
            upcomingPlanId = accountDto.subscription.upcomingPlanChange?.plan?.id
            upcomingPlanName = accountDto.subscription.upcomingPlanChange?.plan?.name
            // -1L marks that no plan change is scheduled.
            upcomingPlanDate = accountDto.subscription.upcomingPlanChange?.changeDate ?: -1L
            // Only AccountType.TEMPORARY counts as temporary.
            isTemporary = accountDto.accountType == AccountType.TEMPORARY
            subscriptionFeatures = accountDto.subscription.plan.features.map { it.name }
        }

        // A non-empty documents list is stored as JSON in docsToAccept unless it equals
        // needToResendAcceptedDocs, the list already accepted and waiting to be resent. A null or
        // empty list leaves docsToAccept unchanged.
        accountDto.documentsToAccept?.let { docs ->
            if (docs.isNotEmpty()) {
                val needToResendAcceptedDocs = account.needToResendAcceptedDocs
                val docsStr = docs.encodeToJson(ListSerializer(AcceptDocsDto.serializer()))
                if (docsStr != needToResendAcceptedDocs) {
                    account.docsToAccept = docsStr
                }
            }
        }

        // App shortcuts need API 25 or later. Each of the two shortcut ids goes into exactly one
        // list, enabled or ignored, depending on its plan permission, and both lists go to
        // updateShortcuts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {//since android 7.1
            val shortcuts = arrayListOf<String>()
            val ignoredShortcuts = arrayListOf<String>()
            if (accountDto.subscription.plan.permissions.canCreateSession) {
                shortcuts.add("create_board")
            } else {
                ignoredShortcuts.add("create_board")
            }
            if (accountDto.subscription.plan.permissions.canJoinSessionByCode) {
                shortcuts.add("join_Session")
            } else {
                ignoredShortcuts.add("join_Session")
            }
            updateShortcuts(context, shortcuts, ignoredShortcuts)
        }
        // Without trial data the account is marked as not expired, with trialEnd set to -1.
        accountDto.trial?.let {
            account.trialExpired = it.expired
            account.trialEnd = it.expiresIn
        } ?: let {
            account.trialExpired = false
            account.trialEnd = -1
        }

        // The query string is stripped before applyProfileImage compares URLs, so base?v=1 and
        // base?v=2 both become base and count as unchanged.
        accountDto.profileImageUrl.also { imageUrl ->
            applyProfileImage(account, imageUrl?.split(Regex("\\?"))?.get(0))
        }

        // Local drawings and actions are tagged with this account id as owner and creator.
        DrawingManager(context).updateDrawingsOwnerId(accountDto.id)
        ActionManager.updateActionsCreatorId(accountDto.id)

        // Analytics are refreshed only when a current account is set, so applying data while no
        // account is current skips them.
        AccountPreferencesFactory.accountsPreferences.getCurrentAccount()?.let {
            MixpanelService.updateUserData(context)
            MixpanelService.updateSuperProperties(context)
        }
    }
}
