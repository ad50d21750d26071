/*
 * Handles Firebase Cloud Messaging messages and token refreshes. A message whose data holds
 * urlToOpen becomes a notification that opens that link: promo-code links open outside the app,
 * and all other links open in MainActivity. Every other message becomes a session invite
 * notification and starts a sync of board previews. A new token goes to
 * AccountManager.sendPushNotification only while the current account has an email.
 */
package com.zalrorex.liveboard.notification

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.AccountManager
import com.zalrorex.liveboard.pages.activities.MainActivity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService

class NotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val helper = NotificationHelper(application, NotificationHelper.PRIMARY_CHANNEL_ID)
        // Title and body come from the notification part of the message, may be null and are
        // passed on unchanged.
        val title = remoteMessage.notification?.title
        val body = remoteMessage.notification?.body

        val data: Map<String, String> = remoteMessage.data
        when {
            data[NOTIFICATION_KEY_OPEN_URL] != null -> {
                val urlToOpen = data[NOTIFICATION_KEY_OPEN_URL] ?: return
                val intent =
                    if (urlToOpen.contains(PROMO_CODE_STRIPE)) {
                        // Everything after the marker is logged as the promo code: for a link
                        // ending in stripePromoCode=ABC the logged value is =ABC.
                        val promoCodeValue = urlToOpen.substringAfter(PROMO_CODE_STRIPE)
                        MixpanelService.logEvent("Promo Redirect To Web") {
                            addParam("promoCode", promoCodeValue)
                        }
                        val uri = Uri.parse(urlToOpen)
                        // Promo links leave the app and open in whatever app handles the URI.
                        Intent(Intent.ACTION_VIEW, uri)
                    } else {
                        MainActivity.makeFromNotificationIntent(this, urlToOpen)
                            .apply {
                                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            }}
                // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with this request code,
                // so the tap carries this message's intent and not a previous one.
                val contentIntent = PendingIntent.getActivity(
                    this,
                    OPEN_URL_PENDING_INTENT_REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // Because the id is fixed, a newer link notification replaces the previous one and
                // does not stack.
                helper.notify(
                    OPEN_URL_NOTIFICATION_ID,
                    helper.getNotification(title, body, contentIntent)
                )
            }

            else -> {
                // sessionId is null when the data lacks the key, and it is passed on as it is.
                val sessionId = data[NOTIFICATION_KEY_SESSION_ID]
                val intent = MainActivity.makeJoinSessionIntent(this, sessionId, false).apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                }

                val contentIntent = PendingIntent.getActivity(
                    this,
                    INVITE_PENDING_INTENT_REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                helper.notify(
                    INVITE_NOTIFICATION_ID,
                    helper.getNotification(title, body, contentIntent)
                )

                SyncTaskExecutor.getInstance(application).syncBoardsPreviews()
            }
        }
    }

    override fun onNewToken(token: String) {
        val currentAccount = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()

        if (currentAccount?.email != null) {
            val accountManager = AccountManager(this)
            accountManager.sendPushNotification(token)
        }
    }

    companion object {
        const val NOTIFICATION_KEY_SESSION_ID = "sessionId"
        const val NOTIFICATION_KEY_OPEN_URL = "urlToOpen"
        const val PROMO_CODE_STRIPE = "stripePromoCode"
        const val PROMO_CODE_PATH = "/profile/plan"
        private const val INVITE_PENDING_INTENT_REQUEST_CODE = 1
        private const val OPEN_URL_PENDING_INTENT_REQUEST_CODE = 3

        const val INVITE_NOTIFICATION_ID = 0
        const val OPEN_URL_NOTIFICATION_ID = 2
    }
}
