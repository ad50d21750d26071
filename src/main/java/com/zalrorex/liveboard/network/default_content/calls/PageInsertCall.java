/*
 * Converts a board's page DTOs into page entities for one drawing and inserts them in one bulk
 * call. Pages are numbered 0, 1, 2… in list order, and only the first page is marked active.
 */
package com.zalrorex.liveboard.network.default_content.calls;

import com.zalrorex.liveboard.domain.data.PageDto;
import com.zalrorex.liveboard.domain.manager.PageManager;
import com.zalrorex.liveboard.network.data.PagesData;
import com.zalrorex.liveboard.persistence.entity.PageEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The default content system uses this class to create a call that will do the insertion of a default board's
 * pages in local database
 *
 */

public class PageInsertCall implements Callable<Void> {

    private long drawingId;
    private PagesData pagesData;
    private PageManager pageManager;

    public PageInsertCall(long drawingId, PagesData pagesData) {
        this.drawingId = drawingId;
        this.pagesData = pagesData;

        // Each call owns its own PageManager, so parallel calls share no manager instance.
        pageManager = new PageManager();
    }

    @Override
    public Void call() throws Exception {
        List<PageDto> data = pagesData.getData();
        PageDto currentPageDto;
        PageEntity currentPageEntity;
        ArrayList<PageEntity> pageEntities = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            currentPageDto = data.get(i);
            // The list position replaces any page number that came with the DTO, so numbering
            // always follows the received order.
            currentPageDto.setNumber(i);

            currentPageEntity = pageManager.makePageEntityFromDto(drawingId, i, currentPageDto);
            // Exactly one page is active when the list is not empty. An empty list inserts nothing
            // and leaves no active page.
            if (i == 0) currentPageEntity.setActive(true);

            pageEntities.add(currentPageEntity);
        }

        // The entities are built first and then written together, rather than one insert per page.
        pageManager.bulkInsert(pageEntities);
        return null;
    }
}
