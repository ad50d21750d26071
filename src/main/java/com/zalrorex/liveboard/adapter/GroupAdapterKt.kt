/*
 * View-type ids for group rows, empty-search rows and empty-group rows.
 */
@file:JvmName("GroupAdapterKt")

package com.zalrorex.liveboard.adapter

const val VIEW_TYPE_GROUP = 0
const val VIEW_TYPE_EMPTY_SEARCH = 1
private const val VIEW_TYPE_GROUP_EMPTY = 2
