/*
 * Realtime Database value object for a whole drawing: a name, display metrics kept as a string, a
 * list of actions and a list of pages. FirebaseCloudUtility.uploadDrawing stores it under a pushed
 * cloud-drawings key and downloadDrawing reads it back, with stored keys taken from the getter and
 * setter names.
 */
package com.zalrorex.liveboard.network.data;

import com.zalrorex.liveboard.data.Page;

import java.util.List;

public class FirebaseCloudDrawing {

    private String mName;

    private String mDisplayMetrics;

    private List<FirebaseActionData> mActions;

    private List<Page> mPages;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDisplayMetrics() {
        return mDisplayMetrics;
    }

    public void setDisplayMetrics(String displayMetrics) {
        mDisplayMetrics = displayMetrics;
    }

    public List<FirebaseActionData> getActions() {
        return mActions;
    }

    public void setActions(List<FirebaseActionData> actions) {
        mActions = actions;
    }

    public List<Page> getPages() {
        return mPages;
    }

    public void setPages(List<Page> pages) {
        mPages = pages;
    }

}
