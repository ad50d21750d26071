/*
 * Row of the `message` table: one message with its text, order, timestamp, sender id and name, and
 * the numeric id of the drawing it belongs to.
 */
package com.zalrorex.liveboard.persistence.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "message")
public class MessageEntity {
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "_id")
    private String mId;
    /**
     * Deprecated but still mapped, so _code remains a column of the table.
     */
    @Deprecated
    @ColumnInfo(name = "_code")
    private String mCode;
    @ColumnInfo(name = "_text")
    private String mText;
    /**
     * Boxed Integer, so a message may have no order value at all.
     */
    @ColumnInfo(name = "_order")
    private Integer mOrder;
    @ColumnInfo(name = "_created_date")
    private Long mCreatedDate;
    @ColumnInfo(name = "_sender_id")
    private String mSenderId;
    /**
     * Primitive long, so the column is never NULL and holds 0 when no drawing id is set.
     */
    @ColumnInfo(name = "_drawing_id")
    private long mDrawingId;
    @ColumnInfo(name = "_sender_name")
    private String mSenderName;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getSenderName() {
        return mSenderName;
    }

    public void setSenderName(String senderName) {
        this.mSenderName = senderName;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public Integer getOrder() {
        return mOrder;
    }

    public void setOrder(Integer order) {
        this.mOrder = order;
    }

    public Long getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.mCreatedDate = createdDate;
    }

    public String getSenderId() {
        return mSenderId;
    }

    public void setSenderId(String senderId) {
        this.mSenderId = senderId;
    }

    public long getDrawingId() {
        return mDrawingId;
    }

    public void setDrawingId(long drawingId) {
        this.mDrawingId = drawingId;
    }
}
