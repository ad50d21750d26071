/*
 * Starts a service in the foreground, and on Android 13 and later also passes the platform
 * foreground service type matching a ServiceType.
 */
package com.zalrorex.liveboard.services

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Build

object ServiceUtil {

    /**
     * Extension on any Service. For example, MEDIA_PROJECTION on API 34 maps to
     * FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION and uses the three-argument startForeground.
     */
    fun <T : Service> T.startForegroundService(
        id: Int,
        notification: Notification,
        serviceType: ServiceType
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val foregroundServiceType = when(serviceType) {
                ServiceType.DATA_SYNC -> ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                ServiceType.MEDIA_PROJECTION -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            }

            this.startForeground(
                id,
                notification,
                foregroundServiceType
            )

            return
        }

        // Below API 33 no type is passed; only the id and the notification are given.
        this.startForeground(
            id,
            notification
        )
    }
}
