/*
 * Server snapshot of a drawing's pages: page data keyed by the page number as text, plus a list
 * giving the page numbers in order. makePagesFromData turns it into PageEntity rows for one
 * drawing.
 */
package com.zalrorex.liveboard.network.data;

import com.zalrorex.liveboard.domain.data.PageDto;
import com.zalrorex.liveboard.persistence.entity.PageEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InitialPagesData {

    private List<Integer> orders;
    private Map<String, PageDto> data;

    public List<Integer> getOrders() {
        return orders;
    }

    public void setOrders(List<Integer> orders) {
        this.orders = orders;
    }

    public Map<String, PageDto> getData() {
        return data;
    }

    public void setData(Map<String, PageDto> data) {
        this.data = data;
    }

    /**
     * Returns null, not an empty list, when either part is missing. The result follows the map's
     * iteration order, not the orders list.
     */
    public static List<PageEntity> makePagesFromData(InitialPagesData pagesData, long drawingId) {
        List<PageEntity> result = new ArrayList<>();
        List<Integer> orders = pagesData.getOrders();
        Map<String, PageDto> pages = pagesData.getData();

        if(orders == null || pages == null) return null;

        for (Map.Entry<String, PageDto> page : pages.entrySet()) {
            // Keys must parse as integers; a non-numeric key throws NumberFormatException.
            int pageNo = Integer.parseInt(page.getKey());
            // The order is the index of pageNo in orders: with orders [3, 1, 7], page 7 gets order
            // 2. A page absent from orders keeps -1.
            int order = -1;
            for (int i = 0; i < orders.size(); i++) {
                if (pageNo == orders.get(i)) {
                    order = i;
                    break;
                }
            }

            PageDto pageData = page.getValue();
            PageEntity pageEntity = new PageEntity();
            pageEntity.setDrawingId(drawingId);
            pageEntity.setNumber(pageNo);
            pageEntity.setOrder(order);
            // Every page built here starts inactive.
            pageEntity.setActive(false);
            pageEntity.setBackgroundColor(pageData.getBackgroundColor());
            pageEntity.setBackgroundType(pageData.getBackgroundType());
            // A page missing from orders counts as deleted, and so does one whose own deleted flag
            // is true. A null flag counts as not deleted.
            boolean pageDeleted = order == -1;
            pageDeleted = pageDeleted || (pageData.getDeleted() != null && pageData.getDeleted());

            pageEntity.setDeleted(pageDeleted);
            result.add(pageEntity);
        }

        return result;
    }
}
