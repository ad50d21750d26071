/*
 * Lets the user pick a video call layout from a list and reports the choice as a VideoCallUiType.
 * The list is empty until showMoreUiTypes runs. That method preselects the row whose name equals
 * the current type's value and installs a new adapter. It then maps each tapped row name back to
 * the enum constant before calling onVideoCallSelectedUiType.
 */
package com.zalrorex.liveboard.widget.redesign.dropdown

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.ListItemAdapter
import com.zalrorex.liveboard.pages.dialogs.ListItemData
import com.zalrorex.liveboard.services.conference.VideoCallUiType
import com.zalrorex.liveboard.util.setBackgroundByAttr

class DropDownVideoCallUiType(context: Context, attrs: AttributeSet?) : DropDownBase(context, attrs) {

    private var listItems: RecyclerView? = null
    private var listItemAdapter: ListItemAdapter? = null

    var onVideoCallSelectedUiType: ((pos: VideoCallUiType) -> Unit)? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.drop_down_video_call_ui_type, this)
        listItems = view.findViewById(R.id.ui_type)

        context.theme.obtainStyledAttributes(attrs, R.styleable.DropDownBase, 0, 0)
        setBackgroundByAttr(this, R.attr.colorBG2, R.dimen.DROP_DOWN_corner_radius)
    }

    fun showMoreUiTypes(currentVideoCallUiType: VideoCallUiType) {
        // Row names are the enum values, so for Grid this gives index 1. A value that matches no
        // row gives -1.
        val index = videoCallTypes.indexOfLast { it.name == currentVideoCallUiType.value }
        listItemAdapter = ListItemAdapter(videoCallTypes, showUnselectIcon = true).apply {
            selectedItemPosition = index
        }
        listItems?.adapter = listItemAdapter
        listItemAdapter?.onItemSelected = setOnItemSelected@{
            // Finds the enum constant whose value equals the tapped name. If nothing matches, type
            // is null and no callback fires.
            val type = VideoCallUiType.values()
                .firstOrNull { type -> (type as? VideoCallUiType)?.value == it } as? VideoCallUiType
            // With no callback set, the lambda returns early. Otherwise the matched type is passed
            // to the callback.
            type?.let(onVideoCallSelectedUiType ?: return@setOnItemSelected)
        }
    }

    companion object {
        val videoCallTypes = arrayListOf(
            ListItemData(VideoCallUiType.Speaker.value, R.drawable.ic_active_speaker_view),
            ListItemData(VideoCallUiType.Grid.value, R.drawable.ic_grid_view),
            ListItemData(VideoCallUiType.Minimized.value, R.drawable.ic_minimize_view)
        )
    }

    override fun setItemsDefaultState() {
        // Do nothing
    }
}
