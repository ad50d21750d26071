/*
 * Dialog for moving a dashboard board or screen recording into one of the user's groups.
 * newInstance stores the item id, the current group id and the item type ordinal as arguments, and
 * onCreate reads them back. onCreateView sets the title by type and lists the user's groups
 * through BoardGroupMoveAdapter. Apply passes the item id and the chosen group's server id to the
 * Listener and then dismisses. Cancel, back or an outside tap only log a cancel event.
 */
package com.zalrorex.liveboard.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.BoardGroupMoveAdapter;
import com.zalrorex.liveboard.adapter.DashboardAdapter;
import com.zalrorex.liveboard.domain.manager.GroupContactManager;
import com.zalrorex.liveboard.persistence.entity.GroupEntity;
import com.zalrorex.liveboard.util.AnalyticsUtils;
import com.zalrorex.liveboard.util.Preferences;

import java.util.List;

public class MoveDashbordItemToGroupDialog extends DialogFragment {

    private static final String ARG_ITEM_ID = "arg.item_id";
    private static final String ARG_ITEM_TYPE_ORDINAL = "arg.item_type_ordinal";
    private static final String ARG_GROUP_ID = "arg.group_id";

    private long mItemId;
    private int mTypeOrdinal;
    private String mGroupId;
    private TextView mTitleView;
    private RecyclerView mRecyclerView;
    private Listener mListener;
    private View mApplyButton;
    private View mCancelButton;

    /**
     * The item type is passed as an ordinal of DashboardAdapter.ItemType. Only BOARD and
     * SCREEN_RECORDING are accepted later; onCreateView throws for any other type.
     */
    public static MoveDashbordItemToGroupDialog newInstance(long id, String groupId, int itemType) {
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_ITEM_ID, id);
        bundle.putString(ARG_GROUP_ID, groupId);
        bundle.putInt(ARG_ITEM_TYPE_ORDINAL, itemType);
        MoveDashbordItemToGroupDialog fragment = new MoveDashbordItemToGroupDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            mListener = (Listener) fragment;
        } else {
            mListener = (Listener) getContext();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The values come from the arguments set by newInstance. Reading them here means they are
        // restored when the fragment is recreated.
        mItemId = bundle.getLong(ARG_ITEM_ID);
        mTypeOrdinal = bundle.getInt(ARG_ITEM_TYPE_ORDINAL);
        mGroupId = bundle.getString(ARG_GROUP_ID);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_move_board_to_group, container, false);
        bindViews(view);

        // The stored ordinal is compared against the enum ordinals. Any value other than BOARD or
        // SCREEN_RECORDING fails here, before any group lookup is done.
        if (mTypeOrdinal == DashboardAdapter.ItemType.BOARD.ordinal()) {
            mTitleView.setText(R.string.dialog_message_move_board);
        } else if (mTypeOrdinal == DashboardAdapter.ItemType.SCREEN_RECORDING.ordinal()) {
            mTitleView.setText(R.string.dialog_message_move_recording);
        } else {
            throw new IllegalArgumentException("Unknown dashboard item type");
        }

        // Groups are looked up by the stored user id, which falls back to an empty string when no
        // id is stored.
        List<GroupEntity> groupEntities = GroupContactManager.getMyGroups(Preferences.USER_ID.get(getContext(),""));
        // The item's current group id is passed to the adapter along with the list of groups.
        BoardGroupMoveAdapter adapter = new BoardGroupMoveAdapter(requireContext(), groupEntities,mGroupId);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event depends on the item type. An unknown type cannot reach this
                // point because onCreateView would already have thrown.
                if (mTypeOrdinal == DashboardAdapter.ItemType.BOARD.ordinal())
                    AnalyticsUtils.logEvent("board_move_ok");
                else if (mTypeOrdinal == DashboardAdapter.ItemType.SCREEN_RECORDING.ordinal())
                    AnalyticsUtils.logEvent("recording_move_ok");

                GroupEntity checkedGroup = adapter.getCheckedItem();
                // With no group checked, the Listener is not called and the dialog is simply
                // dismissed.
                if (checkedGroup != null)
                    mListener.onChooseBoardGroup(mItemId, checkedGroup.getServerId());
                dismiss();
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTypeOrdinal == DashboardAdapter.ItemType.BOARD.ordinal())
                    AnalyticsUtils.logEvent("board_move_cancel");
                else if (mTypeOrdinal == DashboardAdapter.ItemType.SCREEN_RECORDING.ordinal())
                    AnalyticsUtils.logEvent("recording_move_cancel");
                dismiss();
            }
        });
        return view;
    }

    private void bindViews(View view) {
        mTitleView = view.findViewById(R.id.title);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mApplyButton = view.findViewById(R.id.applyButton);
        mCancelButton = view.findViewById(R.id.cancelButton);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        if (mTypeOrdinal == DashboardAdapter.ItemType.BOARD.ordinal())
            AnalyticsUtils.logEvent("board_move_cancel");
        else if (mTypeOrdinal == DashboardAdapter.ItemType.SCREEN_RECORDING.ordinal())
            AnalyticsUtils.logEvent("recording_move_cancel");
    }

    public interface Listener {
        /**
         * Receives the item id and the server id of the selected group.
         */
        void onChooseBoardGroup(long itemId, String groupId);
    }
}
