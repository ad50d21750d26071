/*
 * Holds one prebuilt composable lambda that renders the text Hello World.
 */
package com.zalrorex.liveboard.compose.components.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletons {
    // BEGIN Text
    internal class TextKt {
        companion object {
            /**
             * Built once with the companion, so every read returns this same instance.
             */
            internal val lambda1 = composableLambdaInstance(-1_543_292_515, false, @Composable {
                Text("Hello World")
            })
        }
    }
    // END Text
}
