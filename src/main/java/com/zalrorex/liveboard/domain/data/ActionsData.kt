/*
 * Bundles stored action entities with a string-keyed map of untyped values.
 */
package com.zalrorex.liveboard.domain.data

import com.zalrorex.liveboard.persistence.room.entity.ActionEntity

data class ActionsData(
    val actions: List<ActionEntity>,
    val actionMap: Map<String, Any>
)
