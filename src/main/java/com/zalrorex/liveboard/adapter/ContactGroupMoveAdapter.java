/*
 * Lists groups with a checkbox each and records the user's membership edits for one contact
 * without saving them. Each row's checked state on bind comes from GroupContactManager for
 * mContactId. User toggles then move the group's server id between two pending lists, checked and
 * unchecked, which the caller reads back through the getters. The mBinding flag separates those
 * user toggles from the adapter's own setChecked calls.
 */
package com.zalrorex.liveboard.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.domain.manager.GroupContactManager;
import com.zalrorex.liveboard.persistence.entity.GroupEntity;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupMoveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<GroupEntity> mItems;
    private LayoutInflater mInflater;
    /**
     * Server ids the user has ticked and unticked. A toggle removes the id from the opposite list
     * before adding it, so the last toggle decides which list holds it.
     */
    private List<String> mCheckedGroupIds = new ArrayList<>();
    private List<String> mUncheckedGroupIds = new ArrayList<>();
    private String mContactId;
    private GroupContactManager mGroupManager;
    /**
     * True only while onBindViewHolder sets a checkbox, so the change listener can ignore that
     * programmatic change.
     */
    private boolean mBinding;

    public ContactGroupMoveAdapter(Context context, String contactId, List<GroupEntity> items) {
        mGroupManager = new GroupContactManager(context);
        mInflater = LayoutInflater.from(context);
        mContactId = contactId;
        mItems = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.contact_group_move_item, parent, false);
        GroupViewHolder holder = new GroupViewHolder(view);
        holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without this guard, binding a recycled row would record its stored state as if
                // the user had changed it.
                if (mBinding) {
                    return;
                }
                GroupEntity item = mItems.get(holder.getAdapterPosition());
                String serverId = item.getServerId();
                // Example: ticking group g moves g from the unchecked list to the checked list,
                // and unticking it afterwards moves it back.
                if (isChecked) {
                    removeFromUncheckedGroups(serverId);
                    mCheckedGroupIds.add(serverId);
                } else {
                    removeFromCheckedGroups(serverId);
                    mUncheckedGroupIds.add(serverId);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GroupViewHolder) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            GroupEntity item = mItems.get(position);
            // Membership is looked up from the manager on every bind.
            boolean isChecked = mGroupManager.hasGroupContact(item.getServerId(), mContactId);
            mBinding = true;
            groupViewHolder.mCheckBox.setChecked(isChecked);
            mBinding = false;
            groupViewHolder.mGroupName.setText(item.getName());
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public List<String> getCheckedGroupIds() {
        // Returns the live list, so later toggles still show up in a list fetched earlier.
        return mCheckedGroupIds;
    }

    public List<String> getUncheckedGroupIds() {
        return mUncheckedGroupIds;
    }

    private void removeFromCheckedGroups(String serverId) {
        // The break matters: removing from the list inside a for-each loop would throw
        // ConcurrentModificationException on the next iteration. Only the first equal id is
        // removed.
        for (String groupId : mCheckedGroupIds) {
            if (TextUtils.equals(serverId, groupId)) {
                mCheckedGroupIds.remove(groupId);
                break;
            }
        }
    }

    /**
     * Same as removeFromCheckedGroups, applied to the unchecked list.
     */
    private void removeFromUncheckedGroups(String serverId) {
        for (String groupId : mUncheckedGroupIds) {
            if (TextUtils.equals(serverId, groupId)) {
                mUncheckedGroupIds.remove(groupId);
                break;
            }
        }
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView mGroupName;
        CheckBox mCheckBox;

        GroupViewHolder(View itemView) {
            super(itemView);
            mGroupName = itemView.findViewById(R.id.group_name);
            mCheckBox = itemView.findViewById(R.id.checkbox);
        }
    }
}
