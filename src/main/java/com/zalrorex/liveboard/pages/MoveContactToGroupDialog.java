/*
 * Lets the user pick which of the current account's owned groups a contact belongs to. It reports
 * the checked groups as a move and the unchecked ones as a removal to its listener. The listener
 * is the parent fragment when there is one, otherwise the host context, and it must implement
 * Listener or onAttach throws. The contact id is kept in the arguments bundle so it is available
 * again when the dialog is recreated.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.ContactGroupMoveAdapter;
import com.zalrorex.liveboard.domain.manager.GroupContactManager;
import com.zalrorex.liveboard.persistence.GeneralPreferences;
import com.zalrorex.liveboard.persistence.entity.GroupEntity;
import com.zalrorex.liveboard.util.AnalyticsUtils;

import java.util.List;

public class MoveContactToGroupDialog extends DialogFragment {
    private static final String ARG_CONTACT_ID = "arg.contact_id";
    private Listener mListener;

    public static MoveContactToGroupDialog newInstance(String contactId) {
        Bundle args = new Bundle();
        args.putString(ARG_CONTACT_ID, contactId);

        MoveContactToGroupDialog dialog = new MoveContactToGroupDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment takes priority, which is how MembersFragment receives the callbacks
        // when it shows this dialog through its child fragment manager.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : context);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout's root must itself be a RecyclerView, because of the cast below.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_move_contact_to_group, null);
        RecyclerView groupsRecyclerView = (RecyclerView) contentView;
        groupsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        String accountId = GeneralPreferences.INSTANCE.getCURRENT_ACCOUNT().get(requireContext());
        String contactId = getArguments().getString(ARG_CONTACT_ID);

        // Lists only groups owned by the current account, the same set MembersFragment counts
        // before opening this dialog.
        List<GroupEntity> groups = GroupContactManager.getOwnerGroups(accountId);
        ContactGroupMoveAdapter adapter = new ContactGroupMoveAdapter(getContext(), contactId, groups);
        groupsRecyclerView.setAdapter(adapter);

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.move_member_dialog_title)
                .setView(contentView)
                .setPositiveButton(R.string.move_member_dialog_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsUtils.logEvent("member_move_ok");
                        if (mListener != null) {
                            List<String> checkedGroupIds = adapter.getCheckedGroupIds();
                            if (!checkedGroupIds.isEmpty()) {
                                mListener.onMoveContactToGroup(contactId, checkedGroupIds);
                            }

                            List<String> unCheckedGroupIds = adapter.getUncheckedGroupIds();
                            if (!unCheckedGroupIds.isEmpty()) {
                                mListener.onRemoveContactFromGroups(contactId, unCheckedGroupIds);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> onCancel(dialog))
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        AnalyticsUtils.logEvent("member_move_cancel");
    }

    public interface Listener {
        void onMoveContactToGroup(String contactId, List<String> newGroupIds);
        void onRemoveContactFromGroups(String contactId, List<String> groupIds);
    }
}
