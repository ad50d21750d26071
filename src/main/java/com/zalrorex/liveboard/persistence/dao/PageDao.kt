/*
 * Room data access for the page table, with every query scoped to one board by drawing_id. A page
 * has two keys: number identifies it, and order gives its position, so lists sort by order. Pages
 * are soft-deleted through the deleted column. Most reads, getBoardMaxOrder and the background
 * update keep only rows with deleted = 0. getBoardAllPages, the number queries, getBoardPage and
 * the live query also return deleted rows.
 */
package com.zalrorex.liveboard.persistence.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zalrorex.liveboard.persistence.entity.PageEntity

@Dao
abstract class PageDao {


    @Insert
    abstract fun bulkInsert(pageEntities: List<PageEntity>)

    @Query("DELETE FROM page WHERE drawing_id = :drawingId")
    abstract fun deleteBoardPages(drawingId: Long)

    /**
     * With IGNORE, a conflicting row leaves the stored one untouched, and Room returns -1 instead
     * of a new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insert(pageEntity: PageEntity): Long

    @Query("SELECT * FROM page WHERE drawing_id = :drawingId ORDER BY `order`")
    abstract fun getBoardAllPages(drawingId: Long): List<PageEntity>

    @Query("SELECT * FROM page WHERE drawing_id = :drawingId AND deleted = 0 ORDER BY `order`")
    abstract fun getBoardPages(drawingId: Long): List<PageEntity>

    /**
     * Returns non-deleted pages from startOrder onward, inclusive. For example, orders 0, 1, 2, 3
     * with startOrder 2 yield the pages at 2 and 3.
     */
    @Query("SELECT * FROM page WHERE drawing_id = :drawingId AND `order` >= :startOrder AND deleted = 0 ORDER BY `order`")
    abstract fun getBoardPages(drawingId: Long, startOrder: Int): List<PageEntity>

    @Query("SELECT number FROM page WHERE drawing_id = :drawingId")
    abstract fun getBoardPagesNumbers(drawingId: Long): List<Int>

    /**
     * Deleted pages count here, unlike in getBoardMaxOrder. MAX over no rows gives null, hence
     * Int?.
     */
    @Query("SELECT MAX(number) FROM page WHERE drawing_id = :drawingId")
    abstract fun getBoardMaxNumber(drawingId: Long): Int?

    @Query("SELECT MAX(`order`) FROM page WHERE drawing_id = :drawingId AND deleted = 0")
    abstract fun getBoardMaxOrder(drawingId: Long): Int?

    @Query("SELECT * FROM page WHERE drawing_id = :drawingId AND `order` = :order AND deleted = 0")
    abstract fun getBoardPageByOrder(drawingId: Long, order: Int): PageEntity?

    @Query("SELECT * FROM page WHERE drawing_id = :drawingId AND number = :pageNumber")
    abstract fun getBoardPage(drawingId: Long, pageNumber: Int): PageEntity?

    @Update
    abstract fun update(pageEntity: PageEntity)

    @Query("DELETE FROM page WHERE drawing_id = :drawingId AND number = :number")
    abstract fun deletePage(drawingId: Long, number: Int)

    @Query("DELETE FROM page")
    abstract fun deleteAllPages()

    /**
     * Unordered, and includes deleted pages. Room re-runs the query and posts a new list whenever
     * the page table changes.
     */
    @Query("SELECT * FROM page WHERE drawing_id = :boardId")
    abstract fun getBoardPagesLive(boardId: Long): LiveData<List<PageEntity>>

    @Query("UPDATE page SET background_type = :backgroundType WHERE drawing_id = :boardId AND deleted = 0")
    abstract fun updateAllPagesBackgroundType(boardId: Long, backgroundType: String)

}
