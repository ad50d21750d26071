/*
 * Sentinel item count used when no real count is given.
 */
package com.zalrorex.liveboard.pages.fragments.assessment

internal const val DEFAULT_VALUE = -1
