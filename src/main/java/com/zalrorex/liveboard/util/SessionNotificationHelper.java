/*
 * Shows incoming session notifications as coloured cards in a container. Host-control requests
 * stay on screen, tagged sticky, until the user accepts or rejects them in a dialog, while other
 * notifications remove themselves after a timer. mStickyNotifications holds the pending requests
 * so that a repeat request from the same participant is dropped. The dialog buttons call
 * mRequestHostListener without a null check, so setRequestHostListener must be called before a
 * user can tap a sticky card.
 */
package com.zalrorex.liveboard.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.data.NotificationData;

import java.util.ArrayList;
import java.util.List;

public class SessionNotificationHelper
{
    /**
     * Delay before a non-sticky card is removed: 10 s for pointer messages and 7 s for all others.
     */
    private static final long ITEM_DELETE_MIN_TIMEOUT = 7000; //7s
    private static final long ITEM_DELETE_MAX_TIMEOUT = 10000; //10s

    public static final String FONT_FAMILY = "fontawesome-webfont.ttf";
    public static final char SYMBOL_PENCIL = '\uf040';
    public static final char SYMBOL_PIN = '\uf024';
    /**
     * Compared in removeNotStickyNotifications, and equal to the literal tag that addNotification
     * sets on request cards.
     */
    public static final String TAG_STICKY = "sticky";

    private LinearLayout mIncomingNotificationsContainer;
    /**
     * Pending host-control requests, one entry for each request card shown; entries are cleared
     * only by removeNotifications or removeNotification.
     */
    private List<NotificationData> mStickyNotifications;
    private LayoutInflater mLayoutInflater;

    private final Typeface mFontFamily;
    private OnRequestHostListener mRequestHostListener;

    public SessionNotificationHelper(Context context,
                                     LinearLayout incomingNotificationsContainer)
    {
        mLayoutInflater = LayoutInflater.from(context);
        mIncomingNotificationsContainer = incomingNotificationsContainer;
        mStickyNotifications = new ArrayList<>();
        mFontFamily = Typeface.createFromAsset(context.getAssets(), FONT_FAMILY);
    }

    /**
     * Makes the notification container visible.
     */
    public void init()
    {
        mIncomingNotificationsContainer.setVisibility(View.VISIBLE);
    }

    public void addNotification(final NotificationData notification)
    {
        // If participant P already has a pending request in the list, a second request from P
        // returns early and no card is added.
        boolean isRequestedByIgnoredPeer = false;
        if (notification.isRequestHost())
        {
            for (NotificationData sticky : mStickyNotifications)
            {
                if (TextUtils.equals(sticky.getParticipantId(), notification.getParticipantId()))
                {
                    isRequestedByIgnoredPeer = true;
                    break;
                }
            }
        }

        if (isRequestedByIgnoredPeer) return;

        final Context context = mIncomingNotificationsContainer.getContext();
        // Inflated with a null parent, so the item's root layout attributes are not applied until
        // addView below.
        LinearLayout notificationItem = (LinearLayout) mLayoutInflater.inflate(R.layout.item_session_notification, null);
        TextView notificationMessage = (TextView) notificationItem.findViewById(R.id.session_notification);
        CardView notificationBackground = (CardView) notificationItem.findViewById(R.id.session_notification_background);

        // Each card's background uses the colour of the participant who triggered it.
        int participantColor = ParticipantColorManager.Companion.getInstance().getParticipantColor(notification.getParticipantId());

        notificationMessage.setTypeface(mFontFamily);
        notificationBackground.setCardBackgroundColor(participantColor);
        notificationMessage.setText(notification.getNotificationMessage(context));

        if (notification.isRequestHost())
        {
            // Recording the request here is what makes the duplicate check at the top reject later
            // requests from this participant.
            mStickyNotifications.add(notification);
            notificationItem.setTag("sticky");

            notificationItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String title = String.format(context.getString(R.string.dialog_title_pass_control),
                            notification.getParticipantName());

                    new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setPositiveButton(context.getString(R.string.session_action_pass_control), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    mRequestHostListener.onAcceptRequestHost(notification.getParticipantId());
                                    // Accepting clears every card and every pending request, not
                                    // just this one.
                                    removeNotifications();
                                }
                            })
                            .setNegativeButton(context.getString(R.string.dialog_button_reject), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    mRequestHostListener.onRejectRequestHost(notification.getParticipantId());
                                    // Rejecting removes only this card; the list entry stays, so
                                    // further requests from this participant are ignored until
                                    // removeNotification or removeNotifications runs.
                                    mIncomingNotificationsContainer.removeView(notificationItem);
                                }
                            })
                            .show();
                }
            });
        }
        else
        {
            long timeoutShowMessage;
            // Pointer messages get the longer 10 s delay, and all other non-request messages get 7
            // s.
            if (notification.isPointerMessage())
            {
                timeoutShowMessage = ITEM_DELETE_MAX_TIMEOUT;
            }
            else
            {
                timeoutShowMessage = ITEM_DELETE_MIN_TIMEOUT;
            }
            startDeleteItemTimer(timeoutShowMessage, notificationItem);
        }

        mIncomingNotificationsContainer.addView(notificationItem);
    }

    private void startDeleteItemTimer(long delay, final View child)
    {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                removeMessage(child);
            }
        }, delay);
    }

    private void removeMessage(View child)
    {
        // Skips the removal when the container is already empty, for example after
        // removeNotifications has run before the timer fires.
        if (mIncomingNotificationsContainer.getChildCount() > 0 && child != null)
        {
            mIncomingNotificationsContainer.removeView(child);
        }
    }

    public void removeNotifications()
    {
        mStickyNotifications.clear();
        mIncomingNotificationsContainer.removeAllViews();
    }

    /**
     * Removes only list entries, not card views, so a new request from this participant will be
     * shown again; participantId must not be null.
     */
    public void removeNotification(String participantId)
    {
        for (int i = 0; i < mStickyNotifications.size(); i++)
        {
            if (participantId.equals(mStickyNotifications.get(i).getParticipantId()))
            {
                mStickyNotifications.remove(i);
            }
        }
    }

    public void removeNotStickyNotifications()
    {
        // Iterating from the last child down keeps the indices of children not yet visited stable
        // while views are removed.
        for (int i = mIncomingNotificationsContainer.getChildCount() - 1; i >= 0; i--)
        {
            View childAt = mIncomingNotificationsContainer.getChildAt(i);
            if (!TAG_STICKY.equals(childAt.getTag()))
            {
                mIncomingNotificationsContainer.removeView(childAt);
            }
        }
    }

    /**
     * Stores the listener that the accept and reject dialog buttons call.
     */
    @Deprecated
    public void setRequestHostListener(OnRequestHostListener listener)
    {
        mRequestHostListener = listener;
    }

    public interface OnRequestHostListener
    {
        void onAcceptRequestHost(String participantId);

        void onRejectRequestHost(String participantId);
    }
}
