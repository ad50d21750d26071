/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message is shown as an invite
 * notification that opens the main activity to join the board whose id arrives in the message
 * data, and board previews are then synced. Each new registration token is passed to the account
 * manager, but only when stored account preferences hold an email.
 */
package com.zalrorex.liveboard;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrorex.liveboard.domain.SyncTaskExecutor;
import com.zalrorex.liveboard.domain.manager.AccountManager;
import com.zalrorex.liveboard.notification.NotificationHelper;
import com.zalrorex.liveboard.pages.activities.MainActivity;
import com.zalrorex.liveboard.persistence.AccountPreferences;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

public class NotificationService extends FirebaseMessagingService {

    public static final String NOTIFICATION_KEY_SESSION_ID = "sessionId";
    public static final int INVITE_NOTIFICATION_ID = 0;
    private static final int INVITE_PENDING_INTENT_REQUEST_CODE = 1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        NotificationHelper notificationHelper = new NotificationHelper(getApplication(), "default");
        // Title and body come from the notification payload, while the board id comes from the
        // data map under the sessionId key.
        String inviteTitle = remoteMessage.getNotification().getTitle();
        String inviteBody = remoteMessage.getNotification().getBody();

        Map<String, String> data = remoteMessage.getData();
        String boardUniqueId = data.get(NOTIFICATION_KEY_SESSION_ID);
        Intent inviteIntent = MainActivity.Companion.makeJoinSessionIntent(this, boardUniqueId,false);
        // With SINGLE_TOP, a MainActivity already at the top of the stack receives the intent
        // instead of a new instance being started.
        inviteIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so tapping opens the latest board id.
        PendingIntent inviteIntentPendingIntent = PendingIntent.getActivity(this, INVITE_PENDING_INTENT_REQUEST_CODE,
                inviteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification inviteNotification = notificationHelper.getNotification(inviteTitle, inviteBody, inviteIntentPendingIntent);
        // A constant id makes each new invite replace the previous invite notification instead of
        // adding another.
        notificationHelper.notify(INVITE_NOTIFICATION_ID, inviteNotification);

        SyncTaskExecutor.getInstance(getApplication()).syncBoardsPreviews();
    }

    @Override
    public void onNewToken(@NotNull String token) {
        AccountPreferences accountPreferences = AccountPreferences.Companion.current(this);
        if (accountPreferences != null && accountPreferences.getEmail().get(this) != null){
            AccountManager accountManager = new AccountManager(this);
            accountManager.sendPushNotification(token);
        }
    }
}
