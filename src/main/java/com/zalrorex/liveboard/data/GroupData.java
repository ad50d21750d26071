/*
 * Holds one group as received from the server and converts it into a GroupEntity for storage.
 * mapToGroupEntities maps a list entry by entry through mapToGroupEntity. That method copies the
 * id, name, owner and timestamps, turns the colour strings into ints and joins the invited
 * addresses into one comma-separated string. toString prints the main fields, including the
 * contacts and invited lists.
 */
package com.zalrorex.liveboard.data;

import android.graphics.Color;

import com.zalrorex.liveboard.persistence.entity.GroupEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class GroupData {

    /**
     * Fallback colours used by mapToGroupEntity when colors is null or does not hold exactly two
     * entries.
     */
    private static final int GROUP_PRIMARY_DEFAULT_COLOR = 0xFF00796B;
    private static final int GROUP_PRIMARY_DARK_DEFAULT_COLOR = 0xFF004C40;


    private String id;
    private String name;
    private String ownerId;

    private Long createdAt;
    private Long updatedAt;

    private List<String> colors;

    private List<String> contacts;
    private List<String> invited;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public List<String> getContacts() {
        return contacts;
    }

    @NotNull
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "{id = %s, " +
                        "name = %s, ownerId = %s, createdAt = %s, " +
                        "contacts: %s, invited = %s}",
                id, name, ownerId, createdAt, contacts.toString(), invited.toString());
    }

    public static List<GroupEntity> mapToGroupEntities(List<GroupData> groupDataList){
        // Keeps input order; an empty input list gives an empty result.
        ArrayList<GroupEntity> groupEntities = new ArrayList<>();
        for (GroupData groupData : groupDataList) {
            groupEntities.add(mapToGroupEntity(groupData));
        }
        return groupEntities;
    }

    public static GroupEntity mapToGroupEntity(GroupData groupData) {
        GroupEntity groupEntity = new GroupEntity();
        groupEntity.setServerId(groupData.id);
        groupEntity.setName(groupData.name);
        groupEntity.setOwnerId(groupData.ownerId);
        groupEntity.setCreatedDate(groupData.createdAt);
        groupEntity.setModifiedDate(groupData.updatedAt);
        // colors holds [dark, primary]
        if (groupData.colors != null && groupData.colors.size() == 2) {
            groupEntity.setPrimaryColor(Color.parseColor(groupData.colors.get(1)));
            groupEntity.setPrimaryColorDark(Color.parseColor(groupData.colors.get(0)));
        } else {
            groupEntity.setPrimaryColor(GROUP_PRIMARY_DEFAULT_COLOR);
            groupEntity.setPrimaryColorDark(GROUP_PRIMARY_DARK_DEFAULT_COLOR);
        }
        List<String> invitedEmails = groupData.invited;
        // Each address is followed by a comma, so ["a", "b"] becomes "a,b," and an empty list
        // becomes an empty string.
        StringBuilder emails = new StringBuilder();
        for (String contact: invitedEmails) {
            emails.append(contact).append(",");
        }
        groupEntity.setInvitedEmails(emails.toString());

        return groupEntity;
    }

}
