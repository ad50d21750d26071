/*
 * Declares a DrawingActionDto subtype whose only added state is a nullable jsonData string, null
 * until assigned.
 */
package com.zalrorex.liveboard.network.data.actions

class UnsupportedDrawingActionDto: DrawingActionDto() {
    var jsonData: String? = null
}
