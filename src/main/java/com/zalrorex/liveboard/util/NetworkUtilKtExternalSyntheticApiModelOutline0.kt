/*
 * Declares an empty abstract class that has no members.
 */
package com.zalrorex.liveboard.util

public abstract class NetworkUtilKtExternalSyntheticApiModelOutline0 {
}
