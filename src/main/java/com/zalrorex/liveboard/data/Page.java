/*
 * Holds one page of a drawing: its own id, owning drawing id, number, display order, active flag
 * and background color and type. The Firebase @Exclude marks on getId and getDrawingId keep those
 * two values out of what Firebase serializes from the getters, while number, order, active and the
 * background fields still go through.
 */
package com.zalrorex.liveboard.data;

import com.google.firebase.database.Exclude;

public class Page {
    private int mId;
    private int mDrawingId;
    private int mNumber;
    private int mOrder;
    /**
     * DrawingPagerAdapter sets this on one page at a time and scans for it to find the shown page.
     */
    private boolean mActive;

    private int mBackgroundColor;
    private String mBackgroundType;

    @Exclude
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    @Exclude
    public int getDrawingId() {
        return mDrawingId;
    }

    public void setDrawingId(int drawingId) {
        mDrawingId = drawingId;
    }

    public int getNumber() {
        return mNumber;
    }

    public void setNumber(int number) {
        mNumber = number;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public String getBackgroundType() {
        return mBackgroundType;
    }

    public void setBackgroundType(String backgroundType) {
        mBackgroundType = backgroundType;
    }

}
