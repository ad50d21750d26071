/*
 * Holds a folder's id, parent folder id, creation time and name. These are set either all at once
 * through the full constructor or one by one after the empty constructor, which leaves the numbers
 * at zero and the name null.
 */
package com.zalrorex.liveboard.data;

public class Folder {
    private int mId;
    private int mParentId;
    private long mCreatedDate;
    private String mName;

    public Folder(int id, int parentId, long createdDate, String name) {
        mId = id;
        mParentId = parentId;
        mCreatedDate = createdDate;
        mName = name;
    }

    public Folder() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getParentId() {
        return mParentId;
    }

    public void setParentId(int parentId) {
        mParentId = parentId;
    }

    public long getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(long createdDate) {
        mCreatedDate = createdDate;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
