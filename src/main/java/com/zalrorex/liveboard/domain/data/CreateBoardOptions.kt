/*
 * Board creation options: an orientation flag and a group id that defaults to null.
 */
package com.zalrorex.liveboard.domain.data

data class CreateBoardOptions(
    val landscape: Boolean,
    val groupId: String? = null
)
