/*
 * Home-screen variant of BoardsAdapter that lists boards with the item_home_board layout. When
 * there are no boards, it shows a single placeholder row whose clicks go to AddBoardListener. The
 * placeholder is a BoardItem whose DrawingMeta carries the reserved ADD_BOARD_DUMMY_ID. reloadList
 * inserts it for an empty list, getItemViewType recognises it, and unShiftDrawing drops it when a
 * real drawing is prepended. Date-grouped reloading is not supported here.
 */
package com.zalrorex.liveboard.adapter

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.persistence.data.DrawingMeta
import com.zalrorex.liveboard.persistence.data.SortType

class HomeBoardsAdapter(activity: AppCompatActivity) : BoardsAdapter(activity) {
    var addBoardListener: AddBoardListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_TYPE_ADD_BOARD) {
            AddBoardHolder(getInflater().inflate(R.layout.item_add_board, parent, false))
        } else {
            BoardViewHolder(getInflater().inflate(R.layout.item_home_board, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The placeholder row needs no binding, because its click listener is set when it is
        // created.
        if (holder is BoardViewHolder) {
            holder.bind((getItem(position) as BoardItem).drawingMeta)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only a one-item list can hold the placeholder, since reloadList submits it alone. The
        // cast assumes every item is a BoardItem.
        if (itemCount == 1) {
            val item: BoardsAdapter.Item = getItem(position)
            if ((item as BoardsAdapter.BoardItem).drawingMeta.id == ADD_BOARD_DUMMY_ID) {
                return ITEM_TYPE_ADD_BOARD
            }
        }
        return 0
    }

    override fun reloadListWithDates(drawings: List<DrawingMeta>, sortType: SortType) {
        // Always throws, so callers of this adapter must use reloadList.
        throw IllegalStateException("Not supported")
    }

    fun reloadList(drawings: List<DrawingMeta>) {
        if (drawings.isEmpty()) {
            // With no boards, show a single placeholder item that lets the user add one
            getList().submitList(listOf(BoardsAdapter.BoardItem(DrawingMeta().apply {
                id = ADD_BOARD_DUMMY_ID
            })))
            return
        }
        val result = ArrayList<BoardsAdapter.Item>(drawings.size)
        for (drawingMeta in drawings) {
            result.add(BoardsAdapter.BoardItem(drawingMeta))
        }
        getList().submitList(result)
    }

    /**
     * Puts the drawing at the top and keeps the current boards after it in order, dropping the
     * placeholder. runOnCommit runs
     * once the list diff has been applied.
     */
    fun unShiftDrawing(drawing: DrawingMeta, runOnCommit: () -> Unit) {
        val current = getList().currentList
        val result = ArrayList<BoardsAdapter.Item>(current.size + 1)
        result.add(BoardsAdapter.BoardItem(drawing))

        for (item in current) {
            // Skips the placeholder so the first real drawing replaces it: [placeholder] becomes
            // [drawing].
            if ((item as? BoardsAdapter.BoardItem)?.drawingMeta?.id == ADD_BOARD_DUMMY_ID) continue
            result.add(item)
        }

        getList().submitList(result) { runOnCommit() }
    }

    inner class AddBoardHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener {
                addBoardListener?.addBoard()
            }
        }
    }

    interface AddBoardListener {
        fun addBoard()
    }

    companion object {
        /**
         * The reserved negative id marks the placeholder.
         */
        private const val ITEM_TYPE_ADD_BOARD = 2
        private const val ADD_BOARD_DUMMY_ID = -12L
    }
}
