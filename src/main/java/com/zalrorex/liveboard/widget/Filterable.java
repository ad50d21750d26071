/*
 * Callbacks a widget implements to react to search keywords, sort orders and filters.
 */
package com.zalrorex.liveboard.widget;

import com.zalrorex.liveboard.persistence.data.SortType;

public interface Filterable {
    void onSearch(String keyword);

    void onSort(SortType sortType);

    void onFilter(String filter);

}
