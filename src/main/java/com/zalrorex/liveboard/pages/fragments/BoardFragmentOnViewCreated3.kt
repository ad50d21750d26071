package com.zalrorex.liveboard.pages.fragments

import com.zalrorex.liveboard.viewmodel.BoardViewModel

/**
 * Combines the board state and the flag into a pair.
 */
internal object BoardFragmentOnViewCreated3 : suspend (BoardViewModel.BoardState, Boolean) -> Pair<*, *> {
    /**
     * The board state is always first and the flag second, so callers destructuring the pair must
     * keep that order.
     */
    override suspend fun invoke(p1: BoardViewModel.BoardState, p2: Boolean) = Pair(p1, p2)
}
