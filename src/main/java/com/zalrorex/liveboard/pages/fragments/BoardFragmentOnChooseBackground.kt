/*
 * Forwards a chosen background, an optional string and a required string, to the fragment's
 * page-settings handler.
 */
package com.zalrorex.liveboard.pages.fragments

internal class BoardFragmentOnChooseBackground(
    private val receiver: BoardFragment,
) : Function2<String?, String, Unit> {
    override fun invoke(p1: String?, p2: String) {
        receiver.onChangePageSettings(p1, p2)
    }
}
