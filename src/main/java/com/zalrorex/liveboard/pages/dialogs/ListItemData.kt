/*
 * Holds one parcelable row for ListItemAdapter: a label, an optional icon, and an optional id.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.os.Parcelable
import androidx.annotation.IntegerRes
import kotlinx.parcelize.Parcelize

@Parcelize
data class ListItemData(
    var name: String,
    @IntegerRes var icon: Int?,
    var id: String? = ""
) : Parcelable
