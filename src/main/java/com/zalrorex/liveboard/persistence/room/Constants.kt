/*
 * Holds 0L as the shared id value meaning an entity has no id.
 */
package com.zalrorex.liveboard.persistence.room

object Constants {
    const val ENTITY_NO_ID = 0L
}
