/*
 * Lists account kinds, of which TEMPORARY is the only declared constant.
 */
package com.zalrorex.liveboard.network.data

enum class AccountType {
    TEMPORARY
}
