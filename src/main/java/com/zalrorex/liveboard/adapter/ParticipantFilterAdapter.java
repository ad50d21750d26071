/*
 * Shows one card per participant with an avatar, a name, a highlight on the single selected
 * participant and a red badge holding a per-participant count. update brings the held list in line
 * with a fresh one in three steps: drop participants who left, remove from the incoming list those
 * already held, then append the rest. If nothing is selected after that, update picks a
 * participant. Every selection goes through selectParticipant, which swaps the selected flag on
 * the entities, saves them through ParticipantManager, resets the new one's count and calls the
 * listener. The list, the count map and mSelectedParticipantId are kept in step, and Bundle
 * payloads ask for partial rebinds.
 */
package com.zalrorex.liveboard.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.storage.StorageReference;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.domain.manager.ParticipantManager;
import com.zalrorex.liveboard.network.firebase.FirebaseCloudHelper;
import com.zalrorex.liveboard.persistence.entity.ParticipantEntity;
import com.zalrorex.liveboard.util.BitmapUtils;
import com.zalrorex.liveboard.util.ParticipantColorManager;
import com.zalrorex.liveboard.util.RoundBitmapTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ParticipantFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read from resources once in the constructor. The icon and badge sizes are halved to give the
     * radius passed to BitmapUtils.
     */
    private final int PARTICIPANT_ICON_SIZE;
    private final int PARTICIPANT_NAME_TEXT_SIZE;
    private final int ADDED_ACTION_COUNT_ITEM_TEXT_SIZE;
    private final int ADDED_ACTION_COUNT_ITEM_BACKBROUND_COLOR;
    private final int ADDED_ACTION_COUNT_ITEM_SIZE;

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Holds the very list passed to the constructor, which update then changes in place.
     */
    private List<ParticipantEntity> mParticipantsList;
    /**
     * Keyed by user id. An entry is created with 0 in the constructor and in addNewParticipants and removed when the
     * participant leaves. incrementAddedActionCount ignores ids with no entry.
     */
    private Map<String, Integer> mParticipantsAddedActionCount = new HashMap<>();
    private FirebaseCloudHelper mFirebaseCloudHelper;
    /**
     * User id of the selected participant, or null when none is selected. Highlighting resolves it
     * to a position on each use.
     */
    private String mSelectedParticipantId;
    private OnFilterItemClickListener mOnFilterItemClickListener;
    private ParticipantManager mParticipantManager;

    /**
     * A null list becomes an empty one. Each initial participant gets a count of 0 so that later
     * lookups find an entry.
     */
    public ParticipantFilterAdapter(Context context, OnFilterItemClickListener onFilterItemClickListener, List<ParticipantEntity> participants) {
        mContext = context;
        mParticipantManager = new ParticipantManager();
        mInflater = LayoutInflater.from(mContext);
        mFirebaseCloudHelper = new FirebaseCloudHelper(mContext.getString(R.string.bucket_name));
        mOnFilterItemClickListener = onFilterItemClickListener;
        mParticipantsList = participants == null ? new ArrayList<ParticipantEntity>() : participants;
        for (ParticipantEntity participant : mParticipantsList) {
            mParticipantsAddedActionCount.put(participant.getUserId(), 0);
        }
        PARTICIPANT_ICON_SIZE = context.getResources().getDimensionPixelSize(R.dimen.participant_filter_icon_size);
        PARTICIPANT_NAME_TEXT_SIZE = context.getResources().getDimensionPixelSize(R.dimen.participant_filter_text_size);
        ADDED_ACTION_COUNT_ITEM_TEXT_SIZE = context.getResources().getDimensionPixelOffset(R.dimen.sp11);
        ADDED_ACTION_COUNT_ITEM_BACKBROUND_COLOR = ContextCompat.getColor(context, R.color.red);
        ADDED_ACTION_COUNT_ITEM_SIZE = context.getResources().getDimensionPixelOffset(R.dimen.dp15);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.participant_filter, parent, false);
        final ParticipantViewHolder participantViewHolder = new ParticipantViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = participantViewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                ParticipantEntity participantEntity = mParticipantsList.get(position);
                // No need to change state if already selected.
                if (!TextUtils.equals(mSelectedParticipantId, participantEntity.getUserId())) {
                    selectParticipant(position);
                }
            }
        });
        return participantViewHolder;
    }

    /**
     * The avatar source is tried in order: the profile image URL, then the Firebase Storage image
     * if the entity says one exists, then a round bitmap with the name's first letter in the
     * participant's color. That letter bitmap is also the error fallback, so the name must be
     * non-null with at least one character.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ParticipantViewHolder participantViewHolder = (ParticipantViewHolder) holder;
        ParticipantEntity participant = mParticipantsList.get(position);
        String participantName = participant.getName();
        participantViewHolder.mParticipantName.setText(participantName);
        String userId = participant.getUserId();
        if (participant.getProfileImageURL() != null) {
            Glide.with(mContext)
                    .load(participant.getProfileImageURL())
                    .transform(new RoundBitmapTransformation())
                    .error(new BitmapDrawable(mContext.getResources(), createRoundTextBitmap(participantName.substring(0, 1), userId)))
                    .into(participantViewHolder.mParticipantIcon);
        } else if (participant.isProfileImageExists()) {
            StorageReference storageReference = mFirebaseCloudHelper.getProfileImageReference(userId);
            Glide.with(mContext)
                    .load(storageReference)
                    .transform(new RoundBitmapTransformation())
                    .error(new BitmapDrawable(mContext.getResources(), createRoundTextBitmap(participantName.substring(0, 1), userId)))
                    .into(participantViewHolder.mParticipantIcon);
        } else {
            participantViewHolder.mParticipantIcon.setImageBitmap(createRoundTextBitmap(participantName.substring(0, 1), userId));
        }
        updateViewSelectedState(holder);
        updateAddedActionCountView((ParticipantViewHolder) holder, participant.getUserId());
    }

    /**
     * The radius is half the icon size, and the fill color comes from ParticipantColorManager
     * keyed by the participant id.
     */
    private Bitmap createRoundTextBitmap(String text, String participantId) {
        return BitmapUtils.createRoundTextBitmap(PARTICIPANT_ICON_SIZE / 2,
                ParticipantColorManager.getInstance().getParticipantColor(participantId),
                PARTICIPANT_NAME_TEXT_SIZE,
                text);
    }

    /**
     * An empty payload list means a full bind. Otherwise only the first payload is read, and each
     * flag in its Bundle refreshes just the highlight or just the badge, leaving the avatar and
     * name as they are.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            Object payload = payloads.get(0);
            if (payload instanceof Bundle) {
                Bundle changedExtras = (Bundle) payload;
                if (changedExtras.getBoolean("selectedStateUpdateRequired")) {
                    updateViewSelectedState(holder);
                }
                if (changedExtras.getBoolean("actionCountUpdateRequired")) {
                    updateAddedActionCountView((ParticipantViewHolder) holder,
                            mParticipantsList.get(position).getUserId()
                    );
                }
            }
        }
    }

    /**
     * The row is highlighted when its current adapter position equals the position of
     * mSelectedParticipantId, which is found by a linear scan. Setting white is skipped if the
     * card is already white.
     */
    private void updateViewSelectedState(RecyclerView.ViewHolder holder) {
        CardView cardView = (CardView) holder.itemView;
        // Update the background color.
        if (holder.getAdapterPosition() == getPosition(mSelectedParticipantId)) {
            cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.selected_participant));
        } else {
            if (cardView.getCardBackgroundColor().getDefaultColor() != Color.WHITE) {
                cardView.setCardBackgroundColor(Color.WHITE);
            }
        }
    }

    /**
     * Unboxes the count, so the id must have an entry in the map. A count of 0 hides the badge. A
     * count of 3 draws a red circle of radius ADDED_ACTION_COUNT_ITEM_SIZE / 2 with the text "3".
     */
    private void updateAddedActionCountView(ParticipantViewHolder viewHolder, String participantId) {
        int addedActionCount = mParticipantsAddedActionCount.get(participantId);
        ImageView addedActionCountView = viewHolder.mAddedActionCount;
        if (addedActionCount > 0) {
            addedActionCountView.setVisibility(View.VISIBLE);
            Bitmap countBitmap = BitmapUtils.createRoundTextBitmap(ADDED_ACTION_COUNT_ITEM_SIZE / 2,
                    ADDED_ACTION_COUNT_ITEM_BACKBROUND_COLOR,
                    ADDED_ACTION_COUNT_ITEM_TEXT_SIZE,
                    String.valueOf(addedActionCount));
            addedActionCountView.setImageBitmap(countBitmap);
        } else {
            addedActionCountView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mParticipantsList.size();
    }

    public String getSelectedParticipantId() {
        return mSelectedParticipantId;
    }

    /**
     * newParticipants must be non-null and modifiable, because held entries are removed from it.
     * Example: held [A, B] with A selected and incoming [B, C]. A is removed at 0 and the
     * selection cleared, incoming shrinks to [C], the list becomes [B, C] with C inserted at 1,
     * and then a new selection is made. ParticipantManager suggests a user id from
     * participantIdForSelection, and position 0 is used if that id is null or not held.
     */
    public void update(List<ParticipantEntity> newParticipants, int participantIdForSelection) {
        if (!mParticipantsList.isEmpty()) {
            removeLeftParticipants(newParticipants);
        }

        if (!mParticipantsList.isEmpty() && !newParticipants.isEmpty()) {
            removeExistingParticipantsFrom(newParticipants);
        }

        if (!newParticipants.isEmpty()) {
            addNewParticipants(newParticipants);
        }

        if (mSelectedParticipantId == null && !mParticipantsList.isEmpty()) {
            String selectedUserId = mParticipantManager.getSelectedParticipantId(participantIdForSelection);
            int position = getPosition(selectedUserId);
            selectParticipant(selectedUserId == null || position == -1 ? 0 : position);
        }
    }

    /**
     * An empty incoming list removes everyone and clears the counts and the selection. Otherwise
     * each held participant whose user id is absent from newParticipants is dropped along with its
     * count, and clears the selection if it was selected.
     */
    private void removeLeftParticipants(List<ParticipantEntity> newParticipants) {
        if (newParticipants.isEmpty()) {
            // The range is notified while the list still has its old size, before it is cleared.
            notifyItemRangeRemoved(0, mParticipantsList.size());
            mParticipantsAddedActionCount.clear();
            mParticipantsList.clear();
            mSelectedParticipantId = null;
        } else {
            for (int i = 0; i < mParticipantsList.size(); i++) {
                boolean remove = true;
                ParticipantEntity participant = mParticipantsList.get(i);
                for (ParticipantEntity newParticipant : newParticipants) {
                    if (TextUtils.equals(participant.getUserId(), newParticipant.getUserId())) {
                        remove = false;
                        break;
                    }
                }
                if (remove) {
                    if (mSelectedParticipantId != null && TextUtils.equals(participant.getUserId(), mSelectedParticipantId)) {
                        mSelectedParticipantId = null;
                    }
                    mParticipantsAddedActionCount.remove(participant.getUserId());
                    mParticipantsList.remove(i);
                    notifyItemRemoved(i);
                    // Steps back so that the element shifted into index i is checked on the next
                    // pass.
                    i--;
                }
            }
        }
    }

    /**
     * Uses the iterator's remove so entries can be taken out of the caller's list during the loop.
     * The list must support removal.
     */
    private void removeExistingParticipantsFrom(List<ParticipantEntity> newParticipants) {
        for (ListIterator<ParticipantEntity> newParticipantsIterator = newParticipants.listIterator(); newParticipantsIterator.hasNext(); ) {
            ParticipantEntity newParticipant = newParticipantsIterator.next();
            for (ParticipantEntity existingParticipant :
                    mParticipantsList) {
                if (TextUtils.equals(newParticipant.getUserId(), existingParticipant.getUserId())) {
                    newParticipantsIterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Counts are set to 0 before insertion so binds caused by the insert find an entry. With 2
     * held and 3 new, rows 2 to 4 are announced as one range.
     */
    private void addNewParticipants(List<ParticipantEntity> newParticipants) {
        for (ParticipantEntity newParticipant : newParticipants) {
            mParticipantsAddedActionCount.put(newParticipant.getUserId(), 0);
        }
        int positionStart = mParticipantsList.size();
        mParticipantsList.addAll(newParticipants);
        notifyItemRangeInserted(positionStart, newParticipants.size());
    }

    /**
     * Ids with no entry, such as participants who left or were never added, are ignored. The
     * payload asks only for the badge to be redrawn.
     */
    public void incrementAddedActionCount(String participantId) {
        Integer currentCount = mParticipantsAddedActionCount.get(participantId);
        if (currentCount == null) {
            return;
        }
        mParticipantsAddedActionCount.put(participantId, currentCount + 1);
        Bundle bundle = new Bundle();
        bundle.putBoolean("actionCountUpdateRequired", true);
        notifyItemChanged(getPosition(participantId), bundle);
    }

    /**
     * The previous participant is found by id rather than by a stored position, so it stays
     * correct after list changes. Both entities are saved through ParticipantManager. The new
     * row's badge is redrawn only if its count was above 0, since the count resets to 0 here. The
     * listener is called last and must be non-null.
     */
    private void selectParticipant(int position) {
        // Clear
        int previousPosition = getPosition(mSelectedParticipantId);
        Bundle extras = new Bundle();
        extras.putBoolean("selectedStateUpdateRequired", true);
        if (previousPosition != -1) {
            ParticipantEntity previous = mParticipantsList.get(previousPosition);
            previous.setSelected(false);
            mParticipantManager.updateParticipant(previous);
            notifyItemChanged(previousPosition, extras);
        }

        // Set new
        ParticipantEntity current = mParticipantsList.get(position);
        mSelectedParticipantId = current.getUserId();
        current.setSelected(true);
        mParticipantManager.updateParticipant(current);
        // if current has own count, then clear and change state.
        if (mParticipantsAddedActionCount.get(mSelectedParticipantId) > 0) {
            extras.putBoolean("actionCountUpdateRequired", true);
        }
        mParticipantsAddedActionCount.put(mSelectedParticipantId, 0);
        notifyItemChanged(position, extras);

        mOnFilterItemClickListener.onSelectParticipant(position, current.getUserId());
    }

    /**
     * Linear scan by user id that returns -1 when no participant matches. A null id matches a
     * participant whose id is also null, because TextUtils.equals treats two nulls as equal.
     */
    private int getPosition(String participantId) {
        for (int i = 0; i < mParticipantsList.size(); i++) {
            ParticipantEntity participant = mParticipantsList.get(i);
            if (TextUtils.equals(participant.getUserId(), participantId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Static, so holders keep no reference to the adapter. Child views are looked up once per
     * holder.
     */
    private static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        ImageView mParticipantIcon;
        TextView mParticipantName;
        ImageView mAddedActionCount;

        ParticipantViewHolder(View itemView) {
            super(itemView);

            mParticipantIcon = itemView.findViewById(R.id.participant_icon);
            mParticipantName = itemView.findViewById(R.id.participant_name);
            mAddedActionCount = itemView.findViewById(R.id.added_action_count);
        }
    }

    /**
     * Called for every new selection, whether it came from a tap or from update.
     */
    public interface OnFilterItemClickListener {
        void onSelectParticipant(int position, String participantId);
    }
}
