/*
 * Packages a page-navigation flag as a function that hands it to any given EventListener.
 */
package com.zalrorex.liveboard.domain.manager

internal class PageNavigationStateChangedAction(
    private val pageNavigation: Boolean,
) : (SessionManager.EventListener) -> Unit {
    override fun invoke(it: SessionManager.EventListener) {
        it.onPageNavigationStateChanged(pageNavigation)
    }
}
