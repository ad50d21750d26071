/*
 * Shows a list of toolbar actions in an adapter view, with each row built from the action's name
 * and icon resource. The list is held by reference, and each row's id is simply its position.
 */
package com.zalrorex.liveboard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.data.ToolbarAction;

import java.util.List;

public class ToolbarActionsAdapter extends BaseAdapter {

    private List<ToolbarAction> mActionlist;
    private LayoutInflater mInflater;

    public ToolbarActionsAdapter(Context context, List<ToolbarAction> actionlist) {
        mActionlist = actionlist;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mActionlist.size();
    }

    @Override
    public ToolbarAction getItem(int i) {
        return mActionlist.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates a new row on every call and does not reuse the view passed in; with a null
        // parent, the root's layout parameters from the row layout are not applied.
        View row = mInflater.inflate(R.layout.item_toolbar_action, null);
        TextView actionTv = (TextView) row.findViewById(R.id.action_txt);
        ImageView actionIcon = (ImageView) row.findViewById(R.id.action_icon);
        actionTv.setText(getItem(i).getName());
        actionIcon.setImageResource(getItem(i).getResourceId());
        return row;
    }
}
