/*
 * Runs account operations such as sign-in, sign-up, session and public-link codes, profile edits,
 * subscriptions, feature tours and configuration fetches as background tasks on one shared
 * executor, each delegating a single call to AccountManager. Every public method wraps its call in
 * a Task tagged with an id from the companion constants, either through startTask or through
 * launch with explicit postStart and postEnd calls carrying the AccountManager result. On success,
 * the sign-in style calls run onAccountChanged, which resets the sync and session executors and
 * then fetches account configurations, while syncAccountData only refetches configurations.
 * getInstance creates the executor lazily, and onClear drops it so the next getInstance builds a
 * fresh one.
 */
package com.zalrorex.liveboard.domain

import android.app.Application
import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.domain.manager.AccountManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.data.SignUpDto
import com.zalrorex.liveboard.persistence.models.FeatureTour
import com.zalrorex.liveboard.util.LogUtils
import kotlin.reflect.KClass
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from getInstance in the companion.
 */
class AccountTaskExecutor private constructor(application: Application) :
    TaskExecutor<AccountTaskExecutor.Task>(application = application) {
    /**
     * Each executor instance owns its own AccountManager, so an executor rebuilt after onClear
     * also gets a new manager.
     */
    private val accountManager = AccountManager(application)

    override fun onClear() {
        // Clearing the static reference makes the next getInstance call construct a new executor.
        instance = null
        LogUtils.log("Instance cleared", AccountTaskExecutor::class.java)
    }

    fun addObserver(lifecycleOwner: LifecycleOwner, observer: Observer<Task>) {
        // Registers the observer with the base class together with Task.TASK_EXECUTOR_ID, which is
        // 16.
        super.addObserver(lifecycleOwner, observer, Task.TASK_EXECUTOR_ID)
    }

    fun signIn(email: String, password: String) {
        // While a sign-in task exists, further calls return here, so the credentials from the
        // first call are the ones used.
        if (taskExists(TASK_SIGN_IN))
            return
        startTask(Task(TASK_SIGN_IN)) {
            // The also block returns the response unchanged as the task's result; on Success,
            // onAccountChanged runs inside the block before it returns.
            accountManager.signIn(email, password).also { response ->
                if (response is UiResponse.Success)
                    onAccountChanged()
            }
        }
    }

    fun signInWithGoogle(serverAuthCode: String, role: String?) {
        startTask(Task(TASK_SIGN_IN_WITH_GOOGLE)) {
            accountManager.signInWithGoogle(serverAuthCode, role).also { response ->
                if (response is UiResponse.Success)
                    onAccountChanged()
            }
        }
    }

    fun signUp(credentials: SignUpDto) {
        startTask(Task(TASK_SIGN_UP)) {
            accountManager.signUp(credentials).also { response ->
                if (response is UiResponse.Success)
                    onAccountChanged()
            }
        }
    }

    fun validateSessionCode(code: String) {
        startTask(Task(TASK_VALIDATE_SESSION_CODE)) {
            accountManager.validateSessionCode(code).also { response ->
                if (response is UiResponse.Success)
                    onAccountChanged()
            }
        }
    }

    fun validatePublicLink(publicLink: String) {
        startTask(Task(TASK_VALIDATE_PUBLIC_LINK)) {
            // There is no success hook here, so validating a link alone neither resets other
            // executors nor fetches configurations.
            accountManager.validatePublicLink(publicLink)
        }
    }


    fun authWithSessionCode(code: String, name: String) {
        // Reported under TASK_JOIN_WITHOUT_AUTH and handled by authWithPublicLink with both the
        // code and the name.
        startTask(Task(TASK_JOIN_WITHOUT_AUTH)) {
            accountManager.authWithPublicLink(code, name).also { response ->
                if (response is UiResponse.Success)
                    onAccountChanged()
            }
        }
    }

    fun syncAccountData(callerData: CallerData? = null) {
        if (taskExists(TASK_SYNC_ACCOUNT_DATA))
            return
        // callerData rides on the task so that observers can recognise their own request through
        // CallerData.isCaller. It defaults to null.
        startTask(Task(TASK_SYNC_ACCOUNT_DATA).also { it.callerData = callerData }) {
            accountManager.syncAccountData().also { response ->
                if (response is UiResponse.Success)
                    // A successful sync only refetches configurations and does not reset the sync
                    // or session executors, unlike onAccountChanged.
                    onAccountUpdated()
            }
        }
    }

    fun sendVerificationCode() {
        if (taskExists(TASK_SEND_VERIFICATION_EMAIL))
            return
        val task = Task(TASK_SEND_VERIFICATION_EMAIL)
        // postStart is sent before the AccountManager call, and postEnd receives its raw result
        // afterwards.
        launch {
            postStart(task)
            val result = accountManager.sendVerificationCode()
            postEnd(task, result)
        }
    }

    fun sendRestPasswordEmail(email: String) {
        val task = Task(TASK_SEND_RESET_PASSWORD_EMAIL)
        launch {
            postStart(task)
            val result = accountManager.sendRestPasswordEmail(email)
            postEnd(task, result)
        }
    }

    fun acceptDocs() {
        val task = Task(TASK_ACCEPT_DOCS)
        launch {
            postStart(task)
            val result = accountManager.acceptDocs()
            postEnd(task, result)
        }
    }

    fun resendAcceptedDocs() {
        // The tasks list is checked directly, so only one resend can be pending at a time.
        if (tasks.any { it.task == TASK_RESEND_ACCEPTED_DOCS })
            return
        val task = Task(TASK_RESEND_ACCEPTED_DOCS)
        launch {
            postStart(task)
            val result = accountManager.resendAcceptedDocs()
            postEnd(task, result)
        }
    }

    fun downloadProfileImage(accountId: String, imageUrl: String) {
        // Duplicates are matched on task id plus imageUrl, so downloads of different URLs can run
        // side by side.
        if (tasks.any { it.task == TASK_DOWNLOAD_PROFILE_IMAGE && it.data == imageUrl })
            return
        val task = Task(TASK_DOWNLOAD_PROFILE_IMAGE).also { it.returnData = imageUrl }
        launch {
            postStart(task)
            val result = accountManager.downloadProfileImage(accountId, imageUrl)
            postEnd(task, result)
        }
    }

    fun changeProfilePicture(imageUri: Uri) {
        val task = Task(TASK_CHANGE_PROFILE_PICTURE)
        launch {
            postStart(task)
            val result = accountManager.changeProfilePicture(imageUri)
            postEnd(task, result)
        }
    }

    fun changeUsername(name: String) {
        val task = Task(TASK_CHANGE_PROFILE_NAME)
        launch {
            postStart(task)
            val result = accountManager.changeUsername(name)
            postEnd(task, result)
        }
    }

    fun deleteAccount(confirmed: Boolean, reason: String) {
        val task = Task(TASK_DELETE_ACCOUNT)
        launch {
            postStart(task)
            val result = accountManager.deleteAccount(confirmed, reason)
            // Managers are reset only on Success, and before postEnd, so the other executors are
            // already reset when the result is posted.
            if (result is UiResponse.Success)
                resetManagers()
            postEnd(task, result)
        }
    }

    fun signOut() {
        val task = Task(TASK_SIGN_OUT)
        launch {
            postStart(task)
            val result = accountManager.signOut()
            if (result is UiResponse.Success)
                resetManagers()
            postEnd(task, result)
        }
    }

    fun stopSubscription() {
        if (tasks.any { it.task == TASK_STOP_SUBSCRIPTION })
            return
        val task = Task(TASK_STOP_SUBSCRIPTION)
        launch {
            postStart(task)
            val result = accountManager.stopSubscription()
            postEnd(task, result)
        }
    }

    fun getPaymentMethod() {
        if (tasks.any { it.task == TASK_GET_PAYMENT_METHOD })
            return
        val task = Task(TASK_GET_PAYMENT_METHOD)
        launch {
            postStart(task)
            val result = accountManager.getPaymentMethod()
            postEnd(task, result)
        }
    }

    fun getSubscriptionDetails() {
        if (tasks.any { it.task == TASK_GET_SUBSCRIPTIONS_INFO })
            return
        val task = Task(TASK_GET_SUBSCRIPTIONS_INFO)
        launch {
            postStart(task)
            // The getPlans result is reported under TASK_GET_SUBSCRIPTIONS_INFO.
            val result = accountManager.getPlans()
            postEnd(task, result)
        }
    }

    fun fetchFeatureTour() {
        startTask(Task(TASK_FETCH_FEATURE_TOUR)) {
            accountManager.fetchFeatureTour()
        }
    }

    fun setFeatureTourSeen(featureTour: FeatureTour) {
        startTask(Task(TASK_SET_FEATURE_TOUR_SEEN)) {
            accountManager.setFeatureTourSeen(featureTour)
        }
    }

    fun fetchAccountConfigurations() {
        startTask(Task(TASK_FETCH_ACCOUNT_CONFIGURATIONS)) {
            accountManager.fetchAccountConfigurations()
        }
    }

    fun resetManagers() {
        // Cancels every child coroutine of this executor's context, then resets the sync executor
        // and clears the session executor.
        coroutineContext.cancelChildren()
        resetExternalManagers()
    }

    private fun onAccountChanged() {
        // The external executors are reset first, and only then is the configuration fetch started
        // as a new task.
        resetExternalManagers()
        onAccountUpdated()
    }

    private fun onAccountUpdated() {
        fetchAccountConfigurations()
    }

    private fun resetExternalManagers() {
        SyncTaskExecutor.getInstance(application).resetManagers()
        SessionTaskExecutor.getInstance(application).clearInstance()
    }

    /**
     * The executor id is fixed to TASK_EXECUTOR_ID for every account task. callerData is a var so
     * that syncAccountData can attach it after construction.
     */
    class Task(task: Int, var callerData: CallerData? = null) :
        TaskExecutor.Task(task, TASK_EXECUTOR_ID) {
        companion object {
            const val TASK_EXECUTOR_ID = 16
        }
    }

    class CallerData(
        val callerClass: KClass<*>? = null,
        val requestCode: Int = -1,
        val returnData: Any? = null
    ) {
        /**
         * A null callerClass matches any object, but requestCode must always match exactly. For
         * example, CallerData(requestCode = 3).isCaller(x, 3) is true and isCaller(x, 4) is false.
         * With the defaults, only requestCode -1 matches.
         */
        fun isCaller(callObject: Any, requestCode: Int) =
            (callerClass?.isInstance(callObject) ?: true) && this.requestCode == requestCode
    }

    companion object {
        const val TASK_SIGN_IN = 1
        const val TASK_SIGN_IN_WITH_GOOGLE = 2
        const val TASK_SIGN_UP = 4
        const val TASK_SEND_RESET_PASSWORD_EMAIL = 5
        const val TASK_CHANGE_PROFILE_PICTURE = 6
        const val TASK_CHANGE_PROFILE_NAME = 7
        const val TASK_CHANGE_PASSWORD = 8
        const val TASK_SIGN_OUT = 9
        const val TASK_DELETE_ACCOUNT = 11
        const val TASK_SYNC_ACCOUNT_DATA = 12
        const val TASK_SEND_VERIFICATION_EMAIL = 13
        const val TASK_ACCEPT_DOCS = 17
        const val TASK_RESEND_ACCEPTED_DOCS = 18
        const val TASK_DOWNLOAD_PROFILE_IMAGE = 19
        const val TASK_STOP_SUBSCRIPTION = 20
        const val TASK_GET_PAYMENT_METHOD = 21
        const val TASK_GET_SUBSCRIPTIONS_INFO = 22
        const val TASK_FETCH_FEATURE_TOUR = 23
        const val TASK_SET_FEATURE_TOUR_SEEN = 24
        const val TASK_FETCH_ACCOUNT_CONFIGURATIONS = 28
        const val TASK_VALIDATE_SESSION_CODE = 29
        const val TASK_JOIN_WITHOUT_AUTH = 30
        const val TASK_VALIDATE_PUBLIC_LINK = 31
        /**
         * Holds the shared executor. It is null before the first getInstance call and again after
         * onClear.
         */
        private var instance: AccountTaskExecutor? = null

        fun getInstance(application: Application): AccountTaskExecutor {
            if (instance == null) {
                instance = AccountTaskExecutor(application)
                LogUtils.log("Instantiated", AccountTaskExecutor::class.java)
            }
            // The non-null assertion relies on the assignment just above when the instance was
            // missing.
            return instance!!
        }
    }
}
