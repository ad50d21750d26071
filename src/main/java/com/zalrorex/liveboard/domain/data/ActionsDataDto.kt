/*
 * Bundles a list of ActionEntity rows with a string-keyed map of untyped values.
 */
package com.zalrorex.liveboard.domain.data

import com.zalrorex.liveboard.persistence.entity.ActionEntity

class ActionsDataDto(
    val actions: List<ActionEntity>,
    val actionMap: Map<String, Any>,
) {

}
