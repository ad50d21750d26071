/*
 * Base for every recorded board action: holds drawing, page, creator and ordering metadata, and
 * gives each action created with deserialized false a random UUID id.
 */
package com.zalrorex.liveboard.actions

import java.util.UUID

abstract class Action protected constructor(deserialized: Boolean) {
    var drawingId: Long? = null
    var id: String? = null
    var creatorId: String? = null
    var pageNumber: Int? = null
    var order: Int? = null

    var createdTime: Long? = System.currentTimeMillis()

    open fun restore() {}

    abstract val name: String?
    override fun toString(): String = "${javaClass.simpleName}@$createdTime"

    init {
        if(!deserialized) id = UUID.randomUUID().toString()
    }
}
