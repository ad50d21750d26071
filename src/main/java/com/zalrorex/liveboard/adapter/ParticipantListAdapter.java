/*
 * Shows the participants of a live session in a RecyclerView, each row with a name, an owner
 * status line, a round avatar and a switch that grants drawing rights. The owning screen pushes
 * fresh lists through updateParticipantDataList, which compares them with the held list by user id
 * and sends per-row removal and insertion notifications instead of a full refresh. Avatars come
 * from a profile image URL, from a cloud storage reference looked up by user id, or else a
 * coloured circle with the name's first letter. Toggling a switch writes the flag into the held
 * entity and forwards it to OnEnableDrawingListener, and updateDrawingControl rebinds only the
 * switches through a Bundle payload.
 */
package com.zalrorex.liveboard.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.network.firebase.FirebaseCloudHelper;
import com.zalrorex.liveboard.persistence.entity.ParticipantEntity;
import com.zalrorex.liveboard.util.BitmapUtils;
import com.zalrorex.liveboard.util.ParticipantColorManager;
import com.zalrorex.liveboard.util.Preferences;
import com.zalrorex.liveboard.util.RoundBitmapTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ParticipantListAdapter extends RecyclerView.Adapter<ParticipantListAdapter.ViewHolder> {


    /**
     * Avatar edge in pixels, read once from dimension resources; half of it is the radius of the
     * letter avatars.
     */
    final private int USER_AVATAR_SIZE;
    final private int AVATAR_TEXT_SIZE;

    private Context mContext;
    private LayoutInflater mInflater;
    private FirebaseCloudHelper mFirebaseCloudManager;
    private List<ParticipantEntity> mParticipantDataList;
    private OnEnableDrawingListener mEnableDrawingListener;
    /**
     * When false, no row shows the drawing switch; changed at runtime only through
     * updateDrawingControl.
     */
    private boolean mDrawingControlEnabled;
    /**
     * Current user's id from preferences, defaulting to an empty string; the row whose user id
     * matches it never shows a switch.
     */
    private String mParticipantId;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView mParticipantName;
        TextView mParticipantStatus;
        ImageView mUserAvatar;
        Switch mEnableDrawingSwitch;


        /**
         * Looks up the child views of item_participant once per holder so binding only sets
         * values.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mParticipantName = itemView.findViewById(R.id.participant_name);
            mUserAvatar = itemView.findViewById(R.id.user_avatar);
            mParticipantStatus = itemView.findViewById(R.id.participant_status);
            mEnableDrawingSwitch = itemView.findViewById(R.id.enable_drawing_button);
        }
    }

    public ParticipantListAdapter(Context context, boolean drawingControlEnabled, OnEnableDrawingListener enableDrawingListener) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mFirebaseCloudManager = new FirebaseCloudHelper(mContext.getString(R.string.storage_bucket));
        mEnableDrawingListener = enableDrawingListener;
        mParticipantDataList = new ArrayList<>();
        mDrawingControlEnabled = drawingControlEnabled;
        mParticipantId = Preferences.USER_ID.get(context, "");

        USER_AVATAR_SIZE = context.getResources().getDimensionPixelSize(R.dimen.participant_item_user_avatar_size);
        AVATAR_TEXT_SIZE = context.getResources().getDimensionPixelSize(R.dimen.text_size_for_avatar);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_participant, parent, false);

        ViewHolder holder = new ViewHolder(view);

        // The listener is attached once per holder, not per bind, so it resolves the row through
        // the holder's current adapter position and acts on whatever entity the recycled holder
        // shows now.
        holder.mEnableDrawingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                int position = holder.getAdapterPosition();
                // NO_POSITION occurs while the row is being removed or the layout is pending; the
                // toggle is then ignored rather than indexing the list with -1.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                ParticipantEntity data = mParticipantDataList.get(position);

                // The held entity is changed in place so a later rebind of this row shows the new
                // state without a new list from the caller.
                data.setDrawingEnabled(isChecked);

                mEnableDrawingListener.enableDrawing(data.getUserId(), isChecked);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Visibility and WRAP_CONTENT height are restored on every bind, so a recycled row always
        // returns to a visible, content-sized state.
        holder.itemView.setVisibility(View.VISIBLE);
        holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        final ParticipantEntity participantEntity = mParticipantDataList.get(position);
        final String participantName = participantEntity.getName();
        String status = getParticipantStatus(participantEntity);

        holder.mParticipantName.setText(participantName);

        // getParticipantStatus returns an empty string for non-owners, and GONE makes the status
        // line take no space.
        if (TextUtils.isEmpty(status)) {
            holder.mParticipantStatus.setVisibility(View.GONE);
        } else {
            holder.mParticipantStatus.setVisibility(View.VISIBLE);
            holder.mParticipantStatus.setText(status);
        }

        // Setting a user avatar.
        if(participantEntity.getProfileImageURL() != null) {
            // URL path: Glide center-crops and rounds the image, and on a load error shows the
            // letter avatar. The letter is the name's first character, or "A" for a null or empty
            // name, so "Maria" gives "M".
            Glide.with(mContext.getApplicationContext())
                    .load(participantEntity.getProfileImageURL())
                    .transform(new CenterCrop(), new RoundBitmapTransformation())
                    .error(new BitmapDrawable(mContext.getResources(),
                            createRoundBitmap(TextUtils.isEmpty(participantName) ? "A" : participantName.substring(0, 1),
                                    participantEntity.getUserId()))
                    )
                    .into(holder.mUserAvatar);
        } else if (participantEntity.isProfileImageExists()){
            // No URL but the entity says a stored image exists, so the image is read from the
            // storage reference derived from the user id.
            final StorageReference profileImageReference = mFirebaseCloudManager
                    .getProfileImageReference(participantEntity.getUserId());
            // Clears any earlier Glide request and image so a recycled row does not show the
            // previous participant's avatar while the metadata request runs.
            Glide.with(mContext.getApplicationContext()).clear(holder.mUserAvatar);
            holder.mUserAvatar.setImageDrawable(null);
            profileImageReference.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata storageMetadata) {
                    int currentPosition = holder.getAdapterPosition();
                    // The metadata arrives later; if the holder was detached or now shows a
                    // different user, loading here would put this avatar on the wrong row, so it
                    // returns.
                    if (currentPosition == RecyclerView.NO_POSITION
                            || !TextUtils.equals(mParticipantDataList.get(currentPosition).getUserId(),
                                    participantEntity.getUserId())) {
                        return;
                    }

                    // The signature is the file's creation time, so a replaced image under the
                    // same reference gets a new Glide cache key instead of the cached old picture.
                    Glide.with(mContext.getApplicationContext())
                            .load(profileImageReference)
                            .signature(new ObjectKey(String.valueOf(storageMetadata.getCreationTimeMillis())))
                            .transform(new CenterCrop(), new RoundBitmapTransformation())
                            .error(new BitmapDrawable(mContext.getResources(),
                                    createRoundBitmap(TextUtils.isEmpty(participantName) ? "A" : participantName.substring(0, 1),
                                            participantEntity.getUserId()))
                            )
                            .into(holder.mUserAvatar);
                }
            });
        } else {
            // No image at all: the letter bitmap is drawn directly, with the same "A" fallback for
            // an empty name.
            holder.mUserAvatar.setImageBitmap(createRoundBitmap(
                    TextUtils.isEmpty(participantName) ? "A" : participantName.substring(0, 1),
                    participantEntity.getUserId()
            ));
        }

        updateEnableDrawingSwitch(holder, participantEntity);
    }

    /**
     * Radius is half the avatar size, so a 96 px avatar gives radius 48; the colour comes from
     * ParticipantColorManager keyed by participant id.
     */
    private Bitmap createRoundBitmap(String text, String participantId){
        return BitmapUtils.createRoundTextBitmap(USER_AVATAR_SIZE / 2,
                ParticipantColorManager.getInstance().getParticipantColor(participantId),
                AVATAR_TEXT_SIZE,
                text);
    }

    /**
     * Payload binding: an empty payload list means a full bind. Only the first payload is read,
     * and only a Bundle flag refreshes the switch, leaving name and avatar untouched so images are
     * not reloaded; any other payload binds nothing.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            final Object payloadObject = payloads.get(0);

            if (payloadObject instanceof Bundle) {
                final Bundle payload = (Bundle) payloadObject;
                final ParticipantEntity participantEntity = mParticipantDataList.get(position);

                if (payload.getBoolean("enableDrawingButtonUpdateRequired")) {
                    updateEnableDrawingSwitch(holder, participantEntity);
                }
            }
        }
    }

    private void updateEnableDrawingSwitch(ViewHolder holder, ParticipantEntity entity) {
        // The switch is shown only when this user controls drawing and the row is someone else's;
        // its checked state is set from the entity before it becomes visible.
        if(mDrawingControlEnabled && !TextUtils.equals(entity.getUserId(), mParticipantId)) {
            holder.mEnableDrawingSwitch.setChecked(entity.isDrawingEnabled());
            holder.mEnableDrawingSwitch.setVisibility(View.VISIBLE);
        } else {
            holder.mEnableDrawingSwitch.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mParticipantDataList.size();
    }

    /**
     * Steps run in order: drop held participants missing from the new list, strip already-held
     * ones from the new list, then append the rest. The caller's list is modified by the second
     * step, and held entities are kept rather than replaced. Example: held [A,B,C], new [B,C,D]
     * removes A at 0, leaves held [B,C], shrinks new to [D] and inserts D at 2.
     */
    public void updateParticipantDataList(List<ParticipantEntity> newParticipantList) {

        if (!mParticipantDataList.isEmpty()) {
            removeLeftParticipants(newParticipantList);
        }
        // Checked again because the removal step may have emptied the held list.
        if (!mParticipantDataList.isEmpty() && !newParticipantList.isEmpty()) {
            removeExistingParticipantsFrom(newParticipantList);
        }
        if (!newParticipantList.isEmpty()) {
            addNewParticipants(newParticipantList);
        }
    }

    private void removeLeftParticipants(List<ParticipantEntity> newParticipantList) {
        boolean isLeftSession;

        // An empty new list means everyone left, so all rows go in one range notification.
        if (newParticipantList.isEmpty()) {
            notifyItemRangeRemoved(0, mParticipantDataList.size());
            mParticipantDataList.clear();
        } else {
            // Each held entry is compared with every new entry by user id; TextUtils.equals also
            // treats two null ids as equal.
            for (int i = 0; i < mParticipantDataList.size(); i++) {
                final ParticipantEntity existingParticipant = mParticipantDataList.get(i);

                isLeftSession = true;
                for (ParticipantEntity newParticipant : newParticipantList) {
                    if (TextUtils.equals(existingParticipant.getUserId(), newParticipant.getUserId())) {
                        isLeftSession = false;
                        break;
                    }
                }

                if (isLeftSession) {
                    // Removing shifts the next element into index i, so i is decremented to check
                    // it; each notification uses the index at the moment of removal, matching the
                    // list's current state.
                    mParticipantDataList.remove(i);
                    notifyItemRemoved(i);
                    i--;
                }
            }
        }
    }

    private void removeExistingParticipantsFrom(List<ParticipantEntity> newParticipantList) {
        // A ListIterator allows removing matched entries from the new list while walking it.
        final ListIterator<ParticipantEntity> newParticipantsIterator = newParticipantList.listIterator();

        while (newParticipantsIterator.hasNext()) {
            final ParticipantEntity newParticipant = newParticipantsIterator.next();

            for (ParticipantEntity existingParticipant : mParticipantDataList) {
                if (TextUtils.equals(newParticipant.getUserId(), existingParticipant.getUserId())) {
                    newParticipantsIterator.remove();
                    break;
                }
            }
        }
    }

    private void addNewParticipants(List<ParticipantEntity> newParticipantList) {
        // New rows go at the end, so the range starts at the old size: 2 held plus 3 new inserts
        // positions 2 to 4.
        final int insertionPosition = mParticipantDataList.size();

        mParticipantDataList.addAll(newParticipantList);
        notifyItemRangeInserted(insertionPosition, newParticipantList.size());
    }

    /**
     * Rebinds every row with the switch payload, so only the switches react to the new control
     * state.
     */
    public void updateDrawingControl(boolean enabled) {
        mDrawingControlEnabled = enabled;
        Bundle payload = new Bundle();
        payload.putBoolean("enableDrawingButtonUpdateRequired", true);

        notifyItemRangeChanged(0, mParticipantDataList.size(), payload);
    }

    private String getParticipantStatus(ParticipantEntity entity) {
        if (entity.isOwner()) {
            return mContext.getString(R.string.participant_status_owner);
        }
        return "";
    }

    /**
     * Returns the backing list itself, not a copy; changes made through it send no adapter
     * notifications.
     */
    public List<ParticipantEntity> getItems() {
        return mParticipantDataList;
    }

    /**
     * Receives the user id of the toggled row and the switch's new state.
     */
    public interface OnEnableDrawingListener {
        void enableDrawing(String userId, boolean enableDrawing);
    }

}
