/*
 * Outgoing invite body listing contact ids and email addresses, filled only through setters.
 */
package com.zalrorex.liveboard.network.data;

import java.util.List;

public class SessionInviteData {

    private List<String> contactIds;
    private List<String> emails;

    public void setContactIds(List<String> contactIds) {
        this.contactIds = contactIds;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }
}
