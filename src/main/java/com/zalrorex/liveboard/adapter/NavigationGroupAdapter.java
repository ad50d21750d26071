/*
 * Drives a navigation list of groups with one highlighted selection. submitList turns GroupEntity
 * objects into small items holding id, name and color and hands them to an AsyncListDiffer. The
 * differ computes the changes in the background and then updates this adapter, and item count and
 * lookups always read its current list. The selection is kept as an id, which decides highlighting
 * on bind, plus a position used to rebind the old row when the selection moves. Clicks report the
 * group id to the listener and then move the selection; selectItem and deselectItem do the same
 * from outside.
 */
package com.zalrorex.liveboard.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.persistence.entity.GroupEntity;

import java.util.ArrayList;
import java.util.List;

public class NavigationGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private GroupItemClickListener mItemClickListener;
    private LayoutInflater mInflater;
    private String mGroupNamePlaceholder;
    private String mSelectedItemId;
    private int mSelectedItemPosition = RecyclerView.NO_POSITION;
    private final int DEFAULT_ITEM_COLOR;
    private final int SELECTED_ITEM_COLOR;

    /**
     * Rows are matched by group id, and a row is redrawn only when its name or color changed.
     */
    private static final DiffUtil.ItemCallback<NavigationGroupItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<NavigationGroupItem>() {
        @Override
        public boolean areItemsTheSame(NavigationGroupItem oldItem, NavigationGroupItem newItem) {
            return TextUtils.equals(oldItem.id, newItem.id);
        }

        @Override
        public boolean areContentsTheSame(NavigationGroupItem oldItem, NavigationGroupItem newItem) {
            return TextUtils.equals(oldItem.name, newItem.name) &&
                    oldItem.color == newItem.color;
        }

    };

    /**
     * The differ posts its updates to this adapter as fine-grained insert, remove, move and change
     * notifications.
     */
    private final AsyncListDiffer<NavigationGroupItem> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    public NavigationGroupAdapter(Context context, String selectedGroupId, GroupItemClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mItemClickListener = listener;
        mSelectedItemId = selectedGroupId;
        mGroupNamePlaceholder = context.getResources().getString(R.string.group_name_placeholder);
        // Resolved once from resources; binding only reads these fields.
        SELECTED_ITEM_COLOR = ContextCompat.getColor(context, R.color.colorAccent);
        DEFAULT_ITEM_COLOR = ContextCompat.getColor(context, R.color.main_navigation_group_item_text_color);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.group_item, parent, false);
        GroupViewHolder viewHolder = new GroupViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    int position = viewHolder.getAdapterPosition();
                    // The holder can have no adapter position while its row is being removed or
                    // the list is being updated, and the click is ignored then.
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    NavigationGroupItem item = getItem(position);
                    // The listener receives the id before the highlight moves. Example: with
                    // position 1 selected, tapping position 4 reports that row's id, then rebinds
                    // position 1 as default and position 4 as selected.
                    mItemClickListener.onGroupItemClick(item.id);
                    deselectItem();
                    mSelectedItemId = item.id;
                    mSelectedItemPosition = position;
                    notifyItemChanged(position);
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        NavigationGroupItem item = getItem(position);
        if (holder instanceof GroupViewHolder) {
            GroupViewHolder viewHolder = (GroupViewHolder) holder;
            viewHolder.mNameTextView.setText(String.format(mGroupNamePlaceholder, item.name));
            // Binding refreshes the stored position. After a diff moves the selected group to
            // another index, deselectItem rebinds the right row once that row has been bound
            // again.
            if (TextUtils.equals(mSelectedItemId, item.id))
                mSelectedItemPosition = position;
            int color = TextUtils.equals(mSelectedItemId, item.id) ? SELECTED_ITEM_COLOR : DEFAULT_ITEM_COLOR;
            viewHolder.mNameTextView.setTextColor(color);
            viewHolder.mShapeView.setColorFilter(item.color);
        }
    }

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    public NavigationGroupItem getItem(int position) {
        return mDiffer.getCurrentList().get(position);
    }

    /**
     * Each call builds fresh items, and the diff compares them by id and contents, not by
     * identity.
     */
    public void submitList(List<GroupEntity> items) {
        List<NavigationGroupItem> groups = new ArrayList<>();
        for (GroupEntity item : items) {
            NavigationGroupItem group = new NavigationGroupItem();
            group.id = item.getServerId();
            group.name = item.getName();
            group.color = item.getPrimaryColor();
            groups.add(group);
        }
        mDiffer.submitList(groups);
    }

    /**
     * Takes the first row with this id. If no row has it, the current selection stays unchanged.
     */
    public void selectItem(String groupId) {
        List<NavigationGroupItem> items = mDiffer.getCurrentList();
        for (int i = 0; i < items.size(); i++) {
            NavigationGroupItem item = items.get(i);
            if (TextUtils.equals(item.id, groupId)) {
                deselectItem();
                mSelectedItemId = item.id;
                mSelectedItemPosition = i;
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Clears both id and position and rebinds the old row. When no position is recorded, it
     * returns without touching the id.
     */
    public void deselectItem() {
        if (mSelectedItemPosition == RecyclerView.NO_POSITION)
            return;
        int position = mSelectedItemPosition;
        mSelectedItemPosition = RecyclerView.NO_POSITION;
        mSelectedItemId = null;
        notifyItemChanged(position);
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {

        private TextView mNameTextView;
        private final ImageView mShapeView;

        GroupViewHolder(View itemView) {
            super(itemView);
            mNameTextView = itemView.findViewById(R.id.name);
            mShapeView = itemView.findViewById(R.id.shape_view);
        }
    }

    /**
     * Receives the server id of the tapped group.
     */
    public interface GroupItemClickListener {
        void onGroupItemClick(String id);
    }

    private class NavigationGroupItem {
        private String id;
        private String name;
        private int color;
    }
}
