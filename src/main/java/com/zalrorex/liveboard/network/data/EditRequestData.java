/*
 * Gson-mapped request body that pairs an action with a participant id and a new publisher id. Each
 * value is read from and written to the snake_case key named on its field.
 */
package com.zalrorex.liveboard.network.data;

import com.google.gson.annotations.SerializedName;

public class EditRequestData {

    /**
     * Gson writes and reads these constants by their names, so renaming a constant changes the
     * value sent or accepted for action.
     */
    public enum Action {
        REQUEST_HOST, PASS_HOST;
    }

    @SerializedName("action")
    private Action mAction;

    @SerializedName("participant_id")
    private String mParticipantId;

    @SerializedName("new_publisher_id")
    private String mNewPublisherId;

    public Action getAction() {
        return mAction;
    }

    public void setAction(Action action) {
        mAction = action;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public void setParticipantId(String participantId) {
        mParticipantId = participantId;
    }

    public String getNewPublisherId() {
        return mNewPublisherId;
    }

    public void setNewPublisherId(String newPublisherId) {
        mNewPublisherId = newPublisherId;
    }

}
