/*
 * Pairs a list of path templates with their fetch time; it has no Room annotations.
 */
package com.zalrorex.liveboard.persistence.data

import com.zalrorex.liveboard.actions.PathDataTemplate

class PathDataMeta(
    val fetchDate: Long,
    val pathDataTemplates: List<PathDataTemplate>
)
