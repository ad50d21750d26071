/*
 * Bundles a board's actions map, page data and initialization flag.
 */
package com.zalrorex.liveboard.network.data

import com.zalrorex.liveboard.domain.data.PagesDataDto

class BoardInitialDataDto(
    val actions: Map<String, Any>,
    val pages: PagesDataDto,
    val initialized: Boolean
)
