/*
 * Converts screen measurements between Android's DisplayMetrics and a model that
 * kotlinx.serialization can encode, in both directions. Every model field is nullable with a null
 * default, so partial data still decodes.
 */
package com.zalrorex.liveboard.network.data

import android.util.DisplayMetrics
import kotlinx.serialization.Serializable

@Serializable
data class DisplayMetricsModel(
    val density: Float? = null,
    val densityDpi: Int? = null,
    val heightPixels: Int? = null,
    val scaledDensity: Float? = null,
    val widthPixels: Int? = null,
    val xdpi: Float? = null,
    val ydpi: Float? = null
)

fun DisplayMetricsModel.toDisplayMetrics(): DisplayMetrics {
    /**
     * Starts from a fresh DisplayMetrics and copies only non-null fields, so any missing value
     * keeps whatever the no-argument constructor set.
     */
    return DisplayMetrics().apply {
        // The labelled receiver is needed because, inside apply, bare names refer to the
        // DisplayMetrics being built.
        this@toDisplayMetrics.density?.let {
            this.density = it
        }

        this@toDisplayMetrics.densityDpi?.let {
            this.densityDpi = it
        }

        this@toDisplayMetrics.heightPixels?.let {
            this.heightPixels = it
        }

        this@toDisplayMetrics.scaledDensity?.let {
            this.scaledDensity = it
        }

        this@toDisplayMetrics.widthPixels?.let {
            this.widthPixels = it
        }

        this@toDisplayMetrics.xdpi?.let {
            this.xdpi = it
        }

        this@toDisplayMetrics.ydpi?.let {
            this.ydpi = it
        }
    }
}

/**
 * Copies all seven fields, so the model it returns never holds nulls.
 */
fun DisplayMetrics.toDisplayMetricsModel(): DisplayMetricsModel {
    return DisplayMetricsModel(
        density = this.density,
        densityDpi = this.densityDpi,
        heightPixels = this.heightPixels,
        scaledDensity = this.scaledDensity,
        widthPixels = this.widthPixels,
        xdpi = this.xdpi,
        ydpi = this.ydpi
    )
}
