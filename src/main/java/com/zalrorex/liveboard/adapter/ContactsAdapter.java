/*
 * Displays contacts in a RecyclerView, each row showing a name, an email, a round avatar and move
 * and remove buttons. Lists given to submitList go to an AsyncListDiffer, which diffs them off the
 * main thread with DIFF_CALLBACK and sends row changes back to this adapter. getItemCount and
 * getItem both read the differ's current list. Button taps pass the tapped contact's server id to
 * the Listener, and one remove-button flag applies to all rows.
 */
package com.zalrorex.liveboard.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.persistence.entity.ContactEntity;
import com.zalrorex.liveboard.util.RoundBitmapTransformation;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Contacts are identified by their server id; only the name and image are compared
     * to decide whether a row needs rebinding.
     *
     * @see DiffUtil
     */
    private static final DiffUtil.ItemCallback<ContactEntity> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<ContactEntity>() {
                // Rows match by server id. TextUtils.equals treats two null ids as equal, so
                // contacts without a server id count as the same item.
                @Override
                public boolean areItemsTheSame(
                        ContactEntity oldItem, ContactEntity newItem) {
                    return TextUtils.equals(oldItem.getServerId(), newItem.getServerId());
                }

                // Email is not compared, so a change to a contact's email alone does not cause the
                // differ to rebind that row.
                @Override
                public boolean areContentsTheSame(ContactEntity oldItem,
                                                  ContactEntity newItem) {
                    return TextUtils.equals(oldItem.getName(), newItem.getName())
                            && TextUtils.equals(oldItem.getImageUrl(), newItem.getImageUrl());
                }
            };
    /**
     * Given this adapter, the differ sends insert, remove, move and change notifications to it
     * directly and owns the displayed list.
     */
    private final AsyncListDiffer<ContactEntity> mDiffer = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * May be null, and then taps on either button do nothing.
     */
    private Listener mListener;
    /**
     * One flag for every row, read again on each bind.
     */
    private boolean mRemoveButtonsEnabled;

    public ContactsAdapter(Context context, Listener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mListener = listener;
    }

    /**
     * Click listeners are attached once per holder, not on each bind. Each tap reads the holder's
     * current adapter position, so a recycled or moved row reports the contact it shows now.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.contact_list_item, parent, false);
        ContactViewHolder holder = new ContactViewHolder(v);
        holder.mMoveContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    int position = holder.getAdapterPosition();
                    // NO_POSITION occurs while the row is being removed or a layout is pending,
                    // and the tap is dropped then.
                    if (position != RecyclerView.NO_POSITION) {
                        ContactEntity item = getItem(position);
                        mListener.onMoveContact(item.getServerId());
                    }
                }
            }
        });
        holder.mRemoveContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        ContactEntity item = getItem(position);
                        mListener.onRemoveContact(item.getServerId());
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reads the item at the bound position argument rather than the holder's current adapter
        // position.
        ContactEntity item = getItem(position);
        if (holder instanceof ContactViewHolder) {
            ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
            contactViewHolder.mContactName.setText(item.getName());
            contactViewHolder.mContactEmail.setText(item.getEmail());
            // Set on every bind because recycled holders would otherwise keep the visibility of
            // the row they last showed.
            contactViewHolder.mRemoveContactButton.setVisibility(mRemoveButtonsEnabled ? View.VISIBLE : View.GONE);
            // A null or empty URL falls back to the bundled placeholder. Both branches apply a
            // center crop followed by the round transformation.
            if (TextUtils.isEmpty(item.getImageUrl())) {
                Glide.with(mContext)
                        .load(R.drawable.avatar_incognito)
                        .transform(new CenterCrop(), new RoundBitmapTransformation())
                        .into(contactViewHolder.mContactImage);
            } else {
                Glide.with(mContext)
                        .load(item.getImageUrl())
                        .transform(new CenterCrop(), new RoundBitmapTransformation())
                        .into(contactViewHolder.mContactImage);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDiffer.getCurrentList().size();
    }

    /**
     * The displayed list is replaced only after the background diff finishes, and passing null
     * clears it.
     */
    public void submitList(List<ContactEntity> list) {
        mDiffer.submitList(list);
    }

    private ContactEntity getItem(int position) {
        return mDiffer.getCurrentList().get(position);
    }

    /**
     * notifyDataSetChanged rebinds every visible row so the new visibility appears, and the
     * differ's list stays unchanged.
     */
    public void setRemoveButtonsEnabled(boolean removeButtonsEnabled) {
        this.mRemoveButtonsEnabled = removeButtonsEnabled;
        notifyDataSetChanged();
    }

    public boolean isRemoveButtonEnabled() {
        return mRemoveButtonsEnabled;
    }

    /**
     * Both callbacks receive the contact's server id, not its position.
     */
    public interface Listener {
        void onMoveContact(String contactId);

        void onRemoveContact(String contactId);
    }

    private class ContactViewHolder extends RecyclerView.ViewHolder {
        ImageView mContactImage;
        TextView mContactName;
        TextView mContactEmail;
        View mMoveContactButton;
        View mRemoveContactButton;

        public ContactViewHolder(View itemView) {
            super(itemView);
            mContactImage = itemView.findViewById(R.id.contact_image);
            mContactName = itemView.findViewById(R.id.contact_name);
            mContactEmail = itemView.findViewById(R.id.contact_email);
            mMoveContactButton = itemView.findViewById(R.id.move_contact_button);
            mRemoveContactButton = itemView.findViewById(R.id.remove_contact_button);
        }
    }
}
