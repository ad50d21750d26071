/*
 * Lets fragments ask their host to sync boards, or groups and contacts.
 */
package com.zalrorex.liveboard.pages;

public interface SyncHandler {
    void syncBoards();
    void syncGroupsAndContacts();
}
