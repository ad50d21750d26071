/*
 * Tracks the page background type and colour the user has picked against the ones currently
 * applied, and reports a change only when the pick differs. onApplyButtonClick first runs
 * updateSelectedTypes to set the change flags and fill in any unchanged value. It then logs the
 * change and passes the type name and hex colour to the listener.
 */
package com.zalrorex.liveboard.pages.viewModels

import androidx.lifecycle.ViewModel
import com.zalrorex.liveboard.drawing.PageBackgroundType
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.toHex

class PageSettingsViewModel : ViewModel() {

    val pageGridItems = listOf(
        PageBackgroundType.DOT,
        PageBackgroundType.GRID,
        PageBackgroundType.LINE,
        PageBackgroundType.NONE,
    )

    var newSelectedType: PageBackgroundType? = null
    var newSelectedColor: Int? = null
    var selectedType: PageBackgroundType? = null
    var selectedColor: Int?= null

    var isGridTypeChanged = false
    var isBackgroundColorChanged = false


    var pageSettingsChangeListener: ((String?, String) -> Unit)? = null

    fun onApplyButtonClick() {
        updateSelectedTypes()

        if (isGridTypeChanged || isBackgroundColorChanged) {
            logEventIfNeeded()
            pageSettingsChangeListener?.invoke(
                newSelectedType?.name,
                newSelectedColor!!.toHex()
            )

        }
    }

    private fun updateSelectedTypes() {
        // For example, a pick of GRID against a current DOT sets the flag, while a null pick
        // counts as no change.
        isGridTypeChanged = newSelectedType != null && newSelectedType != selectedType
        isBackgroundColorChanged = newSelectedColor != null && newSelectedColor != selectedColor
        // An unchanged or null pick is replaced by the current value, so the listener gets the
        // full pair even when only one half changed.
        newSelectedType = if (isGridTypeChanged) newSelectedType else selectedType
        newSelectedColor = if (isBackgroundColorChanged) newSelectedColor else selectedColor
    }

    private fun logEventIfNeeded() {
        MixpanelService.logEvent("Page Settings Changed") {
            addParam("grid", newSelectedType?.name)
            addParam("color", newSelectedColor!!.toHex())
        }
    }
}
