package com.zalrorex.liveboard.network.firebase

import com.google.firebase.database.GenericTypeIndicator
import com.zalrorex.liveboard.domain.serializers.convertToAction
import com.zalrorex.liveboard.network.data.actions.ActionDto
import dev.gitlive.firebase.database.DataSnapshot

/**
 * Converts the wrapped Android Firebase snapshot into an action.
 */
internal fun DataSnapshot.toActionDto(): ActionDto? = android.toActionDto()

/**
 * Reads the snapshot as a map, converts it into an action and applies the snapshot key as its order.
 */
fun com.google.firebase.database.DataSnapshot.toActionDto(): ActionDto? {
    // The anonymous subclass keeps the map's generic types, which erasure would otherwise lose. An
    // absent value yields null.
    val value = getValue(object : GenericTypeIndicator<HashMap<String, Any>>() {}) ?: return null
    val dto = value.convertToAction() ?: return null
    // Throws if the key is null, which is the case for a root snapshot.
    dto.updateOrder(key!!)
    return dto
}
