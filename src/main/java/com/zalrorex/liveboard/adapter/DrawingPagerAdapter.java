/*
 * Feeds a view pager with drawing fragments, one per page item kept in an in-memory list. addItem
 * wraps a page with its width and height and refreshes the pager. getItem builds a fresh fragment
 * from that item's page fields and size. The active flag lives on the Page objects themselves, so
 * makeItemActive changes shared state that getActivePage and getActivePagePosition then find by a
 * linear scan.
 */
package com.zalrorex.liveboard.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalrorex.liveboard.data.Page;
import com.zalrorex.liveboard.data.PageItem;
import com.zalrorex.liveboard.pages.DrawingFragment;

import java.util.ArrayList;
import java.util.List;

public class DrawingPagerAdapter extends FragmentStatePagerAdapter {

    private List<PageItem> mItemList;

    public DrawingPagerAdapter(FragmentManager fm) {
        super(fm);
        mItemList = new ArrayList<>();
    }

    @Override
    public Fragment getItem(int pagerPosition) {

        PageItem pageItem = mItemList.get(pagerPosition);
        return DrawingFragment.newInstance(pageItem.getPage().getDrawingId(),
                pageItem.getPage().getNumber(),
                pageItem.getPage().getOrder(),
                pageItem.getWidth(),
                pageItem.getHeight());
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    public void addItem(Page page, int width, int height) {
        PageItem pageItem = new PageItem(page, width, height);
        mItemList.add(pageItem);
        notifyDataSetChanged();
    }

    /**
     * Returns the active page's order field, not its index in the list, or -1 when no page is
     * active or the list is empty.
     */
    public int getActivePagePosition() {
        for (PageItem pageItem : mItemList){
            Page page = pageItem.getPage();
            if(page.isActive()) {
                return page.getOrder();
            }
        }
        return -1;
    }

    /**
     * Sets this page active and clears the flag on every other page, so the getters below find
     * this page. An out-of-range position throws.
     */
    public Page makeItemActive(int itemPosition) {
        PageItem pageItem = mItemList.get(itemPosition);
        for (PageItem item : mItemList) {
            item.getPage().setActive(false);
        }
        pageItem.getPage().setActive(true);
        notifyDataSetChanged();
        return pageItem.getPage();
    }

    public Page getActivePage() {
        for (PageItem pageItem : mItemList){
            Page page = pageItem.getPage();
            if(page.isActive()) {
                return page;
            }
        }
        return null;
    }

    /**
     * Matches on page number, not position, and returns the first hit or null when none matches.
     */
    public Page getPage(int pageNumber) {
        for (PageItem pageItem : mItemList){
            if(pageItem.getPage().getNumber() == pageNumber) {
                return pageItem.getPage();
            }
        }
        return null;
    }


}
