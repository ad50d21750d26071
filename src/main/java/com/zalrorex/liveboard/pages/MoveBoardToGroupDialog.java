package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.BoardGroupMoveAdapter;
import com.zalrorex.liveboard.domain.manager.GroupContactManager;
import com.zalrorex.liveboard.persistence.room.entity.GroupEntity;
import com.zalrorex.liveboard.util.Preferences;

import java.util.List;

/**
 * Dialog fragment for allowing the user to move a board to a different group.
 */
public class MoveBoardToGroupDialog extends DialogFragment {
    private Listener mListener;

    public interface Listener {
        /**
         * Callback when the user has chosen a group to move the board to.
         * @param boardId The id of the board the user has chosen to move.
         * @param groupId The id of the group the board should be moved to.
         */
        void onChooseBoardGroup(long boardId, String groupId);
    }

    /**
     * Constructs a new instance of a MoveBoardToGroupDialog.
     * @param boardId The id of the board the user has chosen to move.
     * @param boardGroupId The id of the board's current group.
     * @return A new MoveBoardToGroupDialog instance.
     */
    public static MoveBoardToGroupDialog newInstance(long boardId, String boardGroupId) {
        final Bundle arguments = new Bundle();
        arguments.putLong("arg.drawing_id", boardId);
        arguments.putString("arg.group_id", boardGroupId);

        final MoveBoardToGroupDialog dialog = new MoveBoardToGroupDialog();
        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = LayoutInflater
                .from(getContext())
                .inflate(R.layout.dialog_choose_group, null);
        final RecyclerView boardGroupList = (RecyclerView) view;
        boardGroupList.setLayoutManager(new LinearLayoutManager(getContext()));
        final Bundle arguments = getArguments();
        final long boardId = arguments.getLong("arg.drawing_id");
        final String boardGroupId = arguments.getString("arg.group_id");
        final String userId = Preferences.USER_ID.get(getContext(), "");
        new GroupContactManager(getContext());
        final List<GroupEntity> boardGroups = GroupContactManager.Companion.getOwnerGroups(userId);
        final BoardGroupMoveAdapter adapter = new BoardGroupMoveAdapter(
                getContext(),
                boardGroups,
                boardGroupId);
        boardGroupList.setAdapter(adapter);

        return new AlertDialog.Builder(getContext())
                .setView(view)
                .setTitle(R.string.dialog_text_move_pages_to_group)
                .setPositiveButton(R.string.dialog_positive_button_move, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final GroupEntity chosenBoardGroup = adapter.getCheckedItem();
                        if (chosenBoardGroup != null) {
                            mListener.onChooseBoardGroup(boardId, chosenBoardGroup.getServerId());
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_negative_button_cancel, null)
                .create();
    }
}
