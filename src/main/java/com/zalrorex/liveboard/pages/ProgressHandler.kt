/*
 * Declares calls to show and dismiss a progress indicator.
 */
package com.zalrorex.liveboard.pages

interface ProgressHandler {
    fun showProgress()
    fun dismissProgress()
}
