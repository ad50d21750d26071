/*
 * Resolves every color of the palettes named by EnumTypes from the current theme and groups them
 * into one ColorScheme per constant. All resolution happens once, in the initializer, through
 * getColorFromAttribute on the supplied context. The map therefore reflects that context's theme
 * at construction time, and a theme change needs a new instance. The extension functions in
 * ColorGradationsKt build a fresh instance for each lookup and read entries from colors by key or
 * by each key's type. They fall back to an empty ColorScheme when nothing matches.
 */
package com.zalrorex.liveboard.util

import android.content.Context
import com.zalrorex.liveboard.R.attr.*
import com.zalrorex.liveboard.util.EnumTypes.*

class ColorGradations(context: Context) {

    // Holds nine entries, and an EnumTypes constant not listed here maps to null, which callers
    // must handle. Because it is a var, it can be replaced after construction, and readers then
    // see the new map.
    var colors: Map<EnumTypes, ColorScheme>

    // Each of the nine schemes resolves six or seven attributes, 59 theme lookups in all. That
    // whole cost is paid again on every getColorScheme call.
    init {
        // Arguments go in the order 100, 10, 20, 30, 50, 105, not ascending, and they bind to
        // ColorScheme's parameters by position. SUCCESS, ERROR, WARNING, INFO and PREMIUM pass a
        // seventh T10 color, while PRIMARY, SECONDARY, TERTIARY and NEW stop at six, so the
        // constructor must accept both arities.
        colors = mapOf(
            PRIMARY to ColorScheme(
                context.getColorFromAttribute(colorPrimary100),
                context.getColorFromAttribute(colorPrimary10),
                context.getColorFromAttribute(colorPrimary20),
                context.getColorFromAttribute(colorPrimary30),
                context.getColorFromAttribute(colorPrimary50),
                context.getColorFromAttribute(colorPrimary105)
            ),

            SECONDARY to ColorScheme(
                context.getColorFromAttribute(colorSecondary100),
                context.getColorFromAttribute(colorSecondary10),
                context.getColorFromAttribute(colorSecondary20),
                context.getColorFromAttribute(colorSecondary30),
                context.getColorFromAttribute(colorSecondary50),
                context.getColorFromAttribute(colorSecondary105)
            ),

            TERTIARY to ColorScheme(
                context.getColorFromAttribute(colorTertiary100),
                context.getColorFromAttribute(colorTertiary10),
                context.getColorFromAttribute(colorTertiary20),
                context.getColorFromAttribute(colorTertiary30),
                context.getColorFromAttribute(colorTertiary50),
                context.getColorFromAttribute(colorTertiary105)
            ),

            SUCCESS to ColorScheme(
                context.getColorFromAttribute(colorSuccess100),
                context.getColorFromAttribute(colorSuccess10),
                context.getColorFromAttribute(colorSuccess20),
                context.getColorFromAttribute(colorSuccess30),
                context.getColorFromAttribute(colorSuccess50),
                context.getColorFromAttribute(colorSuccess105),
                context.getColorFromAttribute(colorSuccessT10)
            ),

            ERROR to ColorScheme(
                context.getColorFromAttribute(colorError100),
                context.getColorFromAttribute(colorError10),
                context.getColorFromAttribute(colorError20),
                context.getColorFromAttribute(colorError30),
                context.getColorFromAttribute(colorError50),
                context.getColorFromAttribute(colorError105),
                context.getColorFromAttribute(colorErrorT10)
            ),

            WARNING to ColorScheme(
                context.getColorFromAttribute(colorWarning100),
                context.getColorFromAttribute(colorWarning10),
                context.getColorFromAttribute(colorWarning20),
                context.getColorFromAttribute(colorWarning30),
                context.getColorFromAttribute(colorWarning50),
                context.getColorFromAttribute(colorWarning105),
                context.getColorFromAttribute(colorWarningT10)
            ),

            INFO to ColorScheme(
                context.getColorFromAttribute(colorInfo100),
                context.getColorFromAttribute(colorInfo10),
                context.getColorFromAttribute(colorInfo20),
                context.getColorFromAttribute(colorInfo30),
                context.getColorFromAttribute(colorInfo50),
                context.getColorFromAttribute(colorInfo105),
                context.getColorFromAttribute(colorInfoT10)
            ),

            PREMIUM to ColorScheme(
                context.getColorFromAttribute(colorPremium100),
                context.getColorFromAttribute(colorPremium10),
                context.getColorFromAttribute(colorPremium20),
                context.getColorFromAttribute(colorPremium30),
                context.getColorFromAttribute(colorPremium50),
                context.getColorFromAttribute(colorPremium105),
                context.getColorFromAttribute(colorPremiumT10)
            ),

            NEW to ColorScheme(
                context.getColorFromAttribute(colorNew100),
                context.getColorFromAttribute(colorNew10),
                context.getColorFromAttribute(colorNew20),
                context.getColorFromAttribute(colorNew30),
                context.getColorFromAttribute(colorNew50),
                context.getColorFromAttribute(colorNew105)
            )
        )

    }

}
