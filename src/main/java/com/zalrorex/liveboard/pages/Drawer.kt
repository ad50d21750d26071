/*
 * Contract for anything that can open a drawer on request.
 */
package com.zalrorex.liveboard.pages

interface Drawer {
    fun openDrawer()
}
