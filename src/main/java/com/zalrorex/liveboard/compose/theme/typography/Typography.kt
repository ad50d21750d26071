/*
 * Typography lists the named text-style slots that a theme must supply. Because it is sealed,
 * implementations must sit in this module and package, as Barlow does.
 */
package com.zalrorex.liveboard.compose.theme.typography

import androidx.compose.ui.text.TextStyle

/**
 * Suppresses the naming warning that upper-case property names such as H1 would otherwise raise.
 */
@Suppress("PropertyName")
sealed interface Typography {
    /**
     * Base style for an implementation to start from; Barlow derives every other slot from it.
     */
    val default: TextStyle

    /**
     * Each slot is a read-only property, so an implementation can store a value or compute it in a
     * getter, as Default does.
     */
    val H1: TextStyle
    val H2: TextStyle
    val H3: TextStyle
    val H4: TextStyle
    val H5: TextStyle
    val H6: TextStyle

    val S1: TextStyle
    val S2: TextStyle
    val S3: TextStyle
    val S4: TextStyle

    val P1: TextStyle
    val P2: TextStyle
    val P3: TextStyle
    val P4: TextStyle
    val P5: TextStyle
    val P6: TextStyle

    val B1: TextStyle
    val B2: TextStyle
    val B3: TextStyle
    val B4: TextStyle
    val B5: TextStyle
    val B6: TextStyle

    val L1: TextStyle
    val L2: TextStyle
    val L3: TextStyle


    companion object {
        /**
         * Default fills every slot with TextStyle.Default, so text drawn with it uses Compose's
         * built-in font, size and weight and none of Barlow's settings.
         */
        object Default : Typography {
            /**
             * These are getters rather than stored values, so each read returns TextStyle.Default
             * itself and Default keeps no state of its own.
             */
            override val default: TextStyle
                get() = TextStyle.Default
            override val H1: TextStyle
                get() = TextStyle.Default
            override val H2: TextStyle
                get() = TextStyle.Default
            override val H3: TextStyle
                get() = TextStyle.Default
            override val H4: TextStyle
                get() = TextStyle.Default
            override val H5: TextStyle
                get() = TextStyle.Default
            override val H6: TextStyle
                get() = TextStyle.Default
            override val S1: TextStyle
                get() = TextStyle.Default
            override val S2: TextStyle
                get() = TextStyle.Default
            override val S3: TextStyle
                get() = TextStyle.Default
            override val S4: TextStyle
                get() = TextStyle.Default
            override val P1: TextStyle
                get() = TextStyle.Default
            override val P2: TextStyle
                get() = TextStyle.Default
            override val P3: TextStyle
                get() = TextStyle.Default
            override val P4: TextStyle
                get() = TextStyle.Default
            override val P5: TextStyle
                get() = TextStyle.Default
            override val P6: TextStyle
                get() = TextStyle.Default
            override val B1: TextStyle
                get() = TextStyle.Default
            override val B2: TextStyle
                get() = TextStyle.Default
            override val B3: TextStyle
                get() = TextStyle.Default
            override val B4: TextStyle
                get() = TextStyle.Default
            override val B5: TextStyle
                get() = TextStyle.Default
            override val B6: TextStyle
                get() = TextStyle.Default
            override val L1: TextStyle
                get() = TextStyle.Default
            override val L2: TextStyle
                get() = TextStyle.Default
            override val L3: TextStyle
                get() = TextStyle.Default

        }



    }
}
