/*
 * Shows a list of a drawing's participants, without the drawing owner, and keeps per-participant
 * counts of actions that arrive while it is open. After the view is created it observes two
 * live-data sources: the active page's actions, handled by onChanged, and the drawing's
 * participants, handled by participantsListener; both feed the same ParticipantFilterAdapter.
 * Choosing a row scrolls to it and passes the participant id to the host activity. The drawing id
 * is read from the arguments in onCreateView, and the observers set up in onViewCreated depend on
 * that order.
 */
package com.zalrorex.liveboard.pages;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.ParticipantFilterAdapter;
import com.zalrorex.liveboard.domain.manager.ActionManager;
import com.zalrorex.liveboard.domain.manager.PageManager;
import com.zalrorex.liveboard.domain.manager.ParticipantManager;
import com.zalrorex.liveboard.persistence.entity.ActionEntity;
import com.zalrorex.liveboard.persistence.entity.ParticipantEntity;
import com.zalrorex.liveboard.util.Preferences;

import java.util.ArrayList;
import java.util.List;

public class ParticipantFilterFragment extends Fragment implements Observer<List<ActionEntity>>,
ParticipantFilterAdapter.OnFilterItemClickListener
{

    private RecyclerView mRecyclerView;
    private ParticipantFilterAdapter mParticipantFilterAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Drawing id from the arguments, stored as an int in onCreateView; it is zero until then.
     */
    private int mDrawingId;
    /**
     * Every action seen so far, in arrival order; its size marks where the next onChanged call
     * starts reading.
     */
    private List<ActionEntity> mActions = new ArrayList<>();
    private OnParticipantSelectedListener mOnParticipantSelectedListener;
    private String mUserId;
    private List<ParticipantEntity> mParticipantsList;

    /**
     * Replaces the adapter's rows whenever the participant list changes; null or empty input gives
     * the adapter an empty list.
     */
    private Observer<List<ParticipantEntity>> participantsListener = new Observer<List<ParticipantEntity>>() {
        @Override
        public void onChanged(List<ParticipantEntity> newParticipantEntities) {
            if (newParticipantEntities == null || newParticipantEntities.isEmpty()) {
                mParticipantFilterAdapter.update(new ArrayList<ParticipantEntity>(), mDrawingId);
                return;
            }

            // Works on a copy, so removing the owner does not alter the list held by the live
            // data.
            mParticipantsList = new ArrayList<>(newParticipantEntities);
            // The drawing owner is not listed in the filter
            String drawingOwnerId = ParticipantManager.getDrawingOwnerId(mDrawingId);
            // Removes only the first participant whose user id matches the owner; the break ends
            // the loop right after the removal, so the loop never moves on over the changed list.
            for(ParticipantEntity p : mParticipantsList) {
                if (TextUtils.equals(p.getUserId(), drawingOwnerId)) {
                    mParticipantsList.remove(p);
                    break;
                }
            }
            mParticipantFilterAdapter.update(mParticipantsList, mDrawingId);
        }
    };

    public static ParticipantFilterFragment newInstance(long drawingId) {
        Bundle args = new Bundle();
        args.putLong("arg.drawing_id", drawingId);

        ParticipantFilterFragment fragment = new ParticipantFilterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // OnParticipantSelectedListener.
        mOnParticipantSelectedListener = (OnParticipantSelectedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_participant_filter, container, false);
        mRecyclerView = view.findViewById(R.id.participant_filter_recycler_view);
        // mParticipantsList may still be null here, since participants arrive only after
        // onViewCreated registers the observer.
        mParticipantFilterAdapter = new ParticipantFilterAdapter(getContext(), this, mParticipantsList);

        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mParticipantFilterAdapter);

        Bundle args = getArguments();
        mDrawingId = (int) args.getLong("arg.drawing_id");

        mUserId = Preferences.USER_ID.get(getContext(), "");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only actions of the page that is active at this moment are observed; the page number is
        // not read again later.
        int pageNumber = PageManager.getActivePageNumber(mDrawingId);
        // The fragment is the lifecycle owner, so both subscriptions end when it is destroyed.
        new ActionManager(getContext())
                .getPageActionsLiveData(mDrawingId, pageNumber)
                .observe(this, this);

        new ParticipantManager()
                .getDrawingParticipantsLiveData(mDrawingId)
                .observe(this, participantsListener);

    }

    @Override
    public void onChanged(List<ActionEntity> drawingActions) {
        if (drawingActions == null || drawingActions.isEmpty()) {
            return;
        }
        // Resumes after the last stored action. Example: with 5 stored and a new list of 8,
        // indices 5 to 7 are appended; a list no longer than the stored one adds nothing.
        int startIndex = mActions.isEmpty() ? 0 : mActions.size();
        // Actions from the first load are not counted as new
        boolean notifyReceivedActionCount = !mActions.isEmpty();
        for (int i = startIndex; i < drawingActions.size(); i++) {
            final ActionEntity action = drawingActions.get(i);
            mActions.add(action);
            String actionCreatorId = action.getCreatorId();
            // An action is counted only when it comes from another user and not from the
            // participant currently selected in the filter.
            if (notifyReceivedActionCount && !TextUtils.equals(mUserId, actionCreatorId)
                    && !TextUtils.equals(mParticipantFilterAdapter.getSelectedParticipantId(), actionCreatorId)) {
                mParticipantFilterAdapter.incrementAddedActionCount(actionCreatorId);
            }
        }
    }

    @Override
    public void onSelectParticipant(int participantIndex, String selectedParticipantId) {
        // Brings the chosen row into view, then reports the id to the host activity.
        mLinearLayoutManager.scrollToPosition(participantIndex);
        mOnParticipantSelectedListener.onParticipantSelected(selectedParticipantId);
    }

    public interface OnParticipantSelectedListener {
        void onParticipantSelected(String participantId);
    }

    public String getSelectedParticipantId() {
        return mParticipantFilterAdapter.getSelectedParticipantId();
    }

}
