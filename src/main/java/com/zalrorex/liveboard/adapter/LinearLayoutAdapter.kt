/*
 * Keeps a LinearLayout's children in step with a list. It reuses existing child views, creates new
 * ones through getView for extra items and removes surplus children from the end. Subclasses
 * supply view creation and binding.
 */
package com.zalrorex.liveboard.adapter

import android.content.Context
import android.view.View
import android.widget.LinearLayout

abstract class LinearLayoutAdapter<V: View, T>(private val linearLayout: LinearLayout) {

    private var list = listOf<T>()

    fun setList(list: List<T>) {
        this.list = list
        updateData()
    }

    private fun updateData() {
        val count = linearLayout.childCount
        if (count > list.size) {
            linearLayout.removeViews(list.size, count - list.size)
        } else {
            for (x in count until list.size) {
                val list = this.list
                val context = linearLayout.context
                val view = getView(context)
                bind(view, list[x])
                linearLayout.addView(view)
            }
        }
        // Reused children keep their positions and are rebound. For example, 5 children and 3
        // items removes children 3 and 4, then rebinds children 0 to 2.
        for (x in 0 until minOf(count, list.size)) {
            val list = this.list
            bind(linearLayout.getChildAt(x) as V, list[x])
        }
    }

    protected abstract fun getView(context: Context): V
    protected abstract fun bind(view: V, item: T)
}
