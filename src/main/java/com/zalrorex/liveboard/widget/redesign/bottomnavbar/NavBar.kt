/*
 * Bottom navigation bar that always labels its items and can show numbered badges on menu items,
 * colored from theme attributes.
 */
package com.zalrorex.liveboard.widget.redesign.bottomnavbar

import android.content.Context
import android.util.AttributeSet
import android.view.MenuItem

import androidx.annotation.IdRes

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.getColorFromAttribute

class NavBar(context: Context, attrs: AttributeSet) :
    BottomNavigationView(context, attrs),
    NavigationBarView.OnItemSelectedListener {

    init {
        // Labels show on every item, selected or not.
        setLabelVisibilityMode(LABEL_VISIBILITY_LABELED)
    }

    fun setAndShowBadge(@IdRes menuItemId: Int, count: Int) {
        getOrCreateBadge(menuItemId).apply {
            backgroundColor = context.getColorFromAttribute(R.attr.colorNew)
            badgeTextColor = context.getColorFromAttribute(R.attr.colorT1)
            // The limit counts the overflow plus sign, so a count of 150 displays as "99+".
            maxCharacterCount = 3
            number = count
            // An existing badge may be hidden, so visibility is set on every call.
            isVisible = true
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Returning true lets the tapped item display as selected.
        return true
    }
}
