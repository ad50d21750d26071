/*
 * Shows a non-cancelable dialog that lists toolbar actions and reports the tapped action's type to
 * a registered listener. The caller puts a List of ToolbarAction under KEY_TOOLBAR_ACTIONS in the
 * fragment arguments and sets the listener through setOnItemClickListener before the user can tap
 * a row. onCreateDialog reads that list and binds it to a ToolbarActionsAdapter inside the
 * inflated layout. Each click position is then mapped back to the same list.
 */
package com.zalrorex.liveboard.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.ToolbarActionsAdapter;
import com.zalrorex.liveboard.data.ToolbarAction;

import java.util.List;

public class ToolbarActionChangeDialog extends DialogFragment {
    public static final String KEY_TOOLBAR_ACTIONS = "toolbarActions";
    private OnItemClickListener mItemClickListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_change, null);
        final ListView listView = (ListView) view.findViewById(R.id.actions_list_view);
        // Unchecked cast: the argument value is taken as a List of ToolbarAction, so the caller
        // must store exactly that type under this key.
        final List<ToolbarAction> actionList = (List<ToolbarAction>) getArguments().get(KEY_TOOLBAR_ACTIONS);
        final ToolbarActionsAdapter toolbarActionsAdapter = new ToolbarActionsAdapter(getActivity(), actionList);
        listView.setAdapter(toolbarActionsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mItemClickListener.onClick(actionList.get(position).getActionType());
            }
        });
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setView(view);
        return builder.create();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onClick(ToolbarAction.ActionType action);

    }
}
