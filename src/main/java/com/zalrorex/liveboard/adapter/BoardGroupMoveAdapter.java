/*
 * Shows groups as a single-choice list in which one row is highlighted. The constructor preselects
 * the row whose server id matches the given id, and a row click moves the highlight by rebinding
 * the previous row and the new one. onBindViewHolder colors each row by comparing its position
 * with the stored checked position. getCheckedItem reads that same position, so the caller gets
 * the group the user last tapped, or the preselected one.
 */
package com.zalrorex.liveboard.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.persistence.room.entity.GroupEntity;

import java.util.List;

public class BoardGroupMoveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String mGroupNamePlaceholder;
    private List<GroupEntity> mItems;
    private LayoutInflater mInflater;
    /**
     * Index into mItems of the highlighted row. It stays NO_POSITION when nothing is selected,
     * which makes getCheckedItem return null.
     */
    private int mCheckedItemPosition = RecyclerView.NO_POSITION;
    /**
     * Text and background colors for plain and highlighted rows, picked in onBindViewHolder by
     * comparing the row position with mCheckedItemPosition.
     */
    private static final int PASSIVE_COLOR = Color.parseColor("#a4a4a4");
    private static final int SELECTED_COLOR = Color.parseColor("#262626");
    private static final int PASSIVE_BACKGROUND_COLOR = Color.parseColor("#00000000");
    private static final int SELECTED_BACKGROUND_COLOR = Color.parseColor("#191EB270");

    public BoardGroupMoveAdapter(Context context, List<GroupEntity> items, String selectedGroupId) {
        Resources resources = context.getResources();
        mGroupNamePlaceholder = resources.getString(R.string.group_name_placeholder);
        mInflater = LayoutInflater.from(context);
        mItems = items;
        // Stops at the first group whose server id equals selectedGroupId. If none matches, no row
        // starts highlighted.
        for (int i = 0; i < mItems.size(); i++) {
            GroupEntity group = mItems.get(i);
            if (TextUtils.equals(group.getServerId(), selectedGroupId)) {
                mCheckedItemPosition = i;
                break;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_board_group_move, parent, false);
        GroupViewHolder holder = new GroupViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old row is rebound first so it loses its highlight. For example, with row 2
                // checked, tapping row 5 rebinds row 2 as plain and row 5 as highlighted.
                if (mCheckedItemPosition != -1)
                    notifyItemChanged(mCheckedItemPosition);
                mCheckedItemPosition = holder.getAdapterPosition();
                notifyItemChanged(mCheckedItemPosition);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GroupViewHolder) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            GroupEntity item = mItems.get(position);
            // The group name is substituted into the placeholder resource string.
            groupViewHolder.mGroupName.setText(String.format(mGroupNamePlaceholder, item.getName()));
            groupViewHolder.mGroupName.setTextColor(position == mCheckedItemPosition ? SELECTED_COLOR : PASSIVE_COLOR);
            groupViewHolder.itemView.setBackgroundColor(position == mCheckedItemPosition ? SELECTED_BACKGROUND_COLOR : PASSIVE_BACKGROUND_COLOR);
            // The shape icon is tinted with the group's primary color whether or not the row is
            // selected.
            groupViewHolder.mShapeView.setColorFilter(item.getPrimaryColor());
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public GroupEntity getCheckedItem() {
        // Indexes the list passed to the constructor, which the adapter holds by reference.
        return mCheckedItemPosition == RecyclerView.NO_POSITION ? null : mItems.get(mCheckedItemPosition);
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView mGroupName;
        ImageView mShapeView;

        GroupViewHolder(View itemView) {
            super(itemView);
            mGroupName = itemView.findViewById(R.id.name);
            mShapeView = itemView.findViewById(R.id.shapeView);
        }
    }
}
