/*
 * Builds the text shown for one notification: a plain message, a participant join or a control
 * request. The flags and participant name are set first. getNotificationMessage then picks the
 * text by priority: request, then join, then the stored message. It fills the participant name
 * into a string resource.
 */
package com.zalrorex.liveboard.data;

import android.content.Context;

import com.zalrorex.liveboard.R;

public class NotificationData {

    /**
     * Messages longer than this are cut to this many characters plus "...", so a 30-character
     * message becomes 28 characters.
     */
    private static final int MAX_CHARS_COUNT = 25;

    private String mMessage;
    private boolean mPointerMessage;
    private String mParticipantId;
    private String mParticipantName;
    private boolean mParticipantJoin;
    @Deprecated
    private boolean mRequestHost;

    public void setMessage(String message) {
        mMessage = (message != null && message.length() > MAX_CHARS_COUNT) ?
                message.substring(0, MAX_CHARS_COUNT).concat("...") : message;
        // mPointerMessage is read here, so setPointerMessage must be called before setMessage for
        // the marker character to be appended.
        if (mPointerMessage) {
            mMessage += " " + "\uF024";
        }
    }

    public String getNotificationMessage(Context context) {
        if (mRequestHost) {
            return (String.format(context.getString(R.string.message_participant_request_control), mParticipantName) + " " +"\uF040");
        }
        if (mParticipantJoin) {
            return String.format(context.getString(R.string.message_participant_joined), mParticipantName);
        }
        return mMessage;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public void setParticipantId(String mParticipantId) {
        this.mParticipantId = mParticipantId;
    }

    public String getParticipantName() {
        return mParticipantName;
    }

    public void setParticipantName(String mParticipantName) {
        this.mParticipantName = mParticipantName;
    }

    public boolean isPointerMessage() {
        return mPointerMessage;
    }

    public void setPointerMessage(boolean mPointerMessage) {
        this.mPointerMessage = mPointerMessage;
    }

    @Deprecated
    public boolean isRequestHost() {
        return mRequestHost;
    }

    @Deprecated
    public void setRequestHost(boolean mRequestHost) {
        this.mRequestHost = mRequestHost;
    }

    public void setParticipantJoin(boolean mParticipantJoin) {
        this.mParticipantJoin = mParticipantJoin;
    }
}
