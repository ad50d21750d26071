/*
 * Holds the groups split into two lists of GroupData, my and invited, with plain getters and
 * setters.
 */
package com.zalrorex.liveboard.data;

import java.util.List;

public class GroupsData {

    private List<GroupData> my;
    private List<GroupData> invited;


    public List<GroupData> getMy() {
        return my;
    }

    public void setMy(List<GroupData> my) {
        this.my = my;
    }

    public List<GroupData> getInvited() {
        return invited;
    }

    public void setInvited(List<GroupData> invited) {
        this.invited = invited;
    }
}
