/*
 * Lists the foreground service kinds that ServiceUtil maps to platform constants.
 */
package com.zalrorex.liveboard.services

enum class ServiceType {
    DATA_SYNC,
    MEDIA_PROJECTION
}
