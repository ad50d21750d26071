/*
 * Stores a board's pages, each with a fixed number, a changeable order and a deleted flag. Lookups
 * by order and the order maximum skip deleted pages. Lookups by number, the full page list and the
 * number maximum include them, so numbers taken by deleted pages still count.
 */
package com.zalrorex.liveboard.persistence.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zalrorex.liveboard.persistence.room.entity.PageEntity

@Dao
interface PageDao {
    /**
     * Returns the new row id, or -1 when IGNORE skips a conflicting page.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(pageEntity: PageEntity): Long

    /**
     * No conflict strategy is set, so a conflicting page aborts the insert with an exception.
     */
    @Insert
    fun bulkInsert(pageEntities: List<PageEntity>)

    @Query("DELETE FROM page WHERE drawing_id = :drawingId")
    fun deleteBoardPages(drawingId: Long)

    @Query("DELETE FROM page WHERE drawing_id = :drawingId AND number = :number")
    fun deletePage(drawingId: Long, number: Int)

    @Update
    fun update(pageEntity: PageEntity)

    @Query("SELECT * FROM page WHERE drawing_id = :drawingId AND number = :pageNumber")
    fun getBoardPage(drawingId: Long, pageNumber: Int): PageEntity?


    @Query("SELECT * FROM page WHERE drawing_id = :drawingId AND `order` = :order AND deleted = 0")
    fun getBoardPageByOrder(drawingId: Long, order: Int): PageEntity?

    @Query("SELECT * FROM page WHERE drawing_id = :drawingId AND deleted = 0 ORDER BY `order`")
    fun getBoardPages(drawingId: Long): List<PageEntity>

    @Query("SELECT * FROM page WHERE drawing_id = :drawingId AND `order` >= :startOrder AND deleted = 0 ORDER BY `order`")
    fun getBoardPages(drawingId: Long, startOrder: Int): List<PageEntity>

    @Query("SELECT * FROM page WHERE drawing_id = :drawingId ORDER BY `order`")
    fun getBoardAllPages(drawingId: Long): List<PageEntity>

    /**
     * Example: with numbers 1 to 3 and page 3 deleted, this returns 3, while the order maximum
     * only looks at pages 1 and 2.
     */
    @Query("SELECT MAX(number) FROM page WHERE drawing_id = :drawingId")
    fun getBoardMaxNumber(drawingId: Long): Int?

    @Query("SELECT MAX(`order`) FROM page WHERE drawing_id = :drawingId AND deleted = 0")
    fun getBoardMaxOrder(drawingId: Long): Int?

}
