/*
 * Sealed root tool type exposing a drawable resource id as its icon.
 */
package com.zalrorex.liveboard.actions

import androidx.annotation.DrawableRes

sealed class Tool(@get:DrawableRes open val drawableId: Int)
