/*
 * Lists network endpoints in a recycler view and lets the user pick one to connect to. Tapping an
 * unsecured endpoint hands it straight to the listener. Tapping a secured one toggles an inline
 * password panel instead, and mOpenedItemPosition tracks the one row whose panel is open. The
 * password field keeps the connect button disabled until it holds at least eight characters. The
 * connect button copies the typed password into the endpoint data before passing it on. Listeners
 * are attached once per holder and read the holder's current adapter position at click time, so
 * they follow the row after rebinding.
 */
package com.zalrorex.liveboard.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.network.wifi.EndpointData;
import com.zalrorex.liveboard.pages.EndpointListDialog;

import java.util.ArrayList;

public class EndpointListAdapter extends RecyclerView.Adapter<EndpointListAdapter.ViewHolder> {

    private static final int MIN_PASSWORD_CHARACTER_COUNT = 8;

    private Context mContext;
    private ArrayList<EndpointData> mEndpointDataList;
    private EndpointListDialog.OnEndpointListener mOnEndpointListener;

    /**
     * Position of the row whose password panel is shown, or -1 when none is open; onBindViewHolder
     * reads it to set each row's panel visibility.
     */
    private int mOpenedItemPosition;

    public EndpointListAdapter(Context context, EndpointListDialog.OnEndpointListener endpointListener) {
        mContext = context;
        mEndpointDataList = new ArrayList<>();

        mOnEndpointListener = endpointListener;

        mOpenedItemPosition = -1;
    }

    public ArrayList<EndpointData> getEndpointDataList() {
        return mEndpointDataList;
    }

    /**
     * Keeps the caller's list reference instead of copying it, so later changes the caller makes
     * to that list are seen here.
     */
    public void setEndpointDataListAndNotify(ArrayList<EndpointData> endpointDataList) {
        mEndpointDataList = endpointDataList;
        notifyDataSetChanged();
    }

    public void add(EndpointData endpointData) {
        mEndpointDataList.add(endpointData);
        notifyItemInserted(mEndpointDataList.size() - 1);
    }

    /**
     * Removes only the first endpoint whose id matches and notifies that index so just that row is
     * updated.
     */
    public void remove(String endpointId) {
        for (int i = 0; i < mEndpointDataList.size(); i++) {
            if (endpointId.equals(mEndpointDataList.get(i).getEndpointId())) {
                mEndpointDataList.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_endpoint_list, parent, false);
        final ViewHolder holder = new ViewHolder(view);

        holder.mEndpointNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EndpointData endpointData = mEndpointDataList.get(holder.getAdapterPosition());
                if (endpointData.isSecured()) {
                    // Three cases: tapping the open row closes it; tapping another row while one
                    // is open first refreshes the old row so its panel hides, then opens this one;
                    // otherwise this row simply opens. Example: open at 2, tap 5, so row 2 is
                    // rebound closed and mOpenedItemPosition becomes 5.
                    if (mOpenedItemPosition == holder.getAdapterPosition()) {
                        mOpenedItemPosition = -1;
                    } else if (mOpenedItemPosition != holder.getAdapterPosition()
                            && mOpenedItemPosition != -1) {
                        notifyItemChanged(mOpenedItemPosition);
                        mOpenedItemPosition = holder.getAdapterPosition();
                    } else {
                        mOpenedItemPosition = holder.getAdapterPosition();
                    }
                    // Rebinding this row applies the new mOpenedItemPosition to its panel
                    // visibility.
                    notifyItemChanged(holder.getAdapterPosition());
                } else {
                    connect(endpointData);
                }
            }
        });

        holder.mShowPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A null transformation shows the text plainly, and a new
                // PasswordTransformationMethod masks it again; moving the selection to the text
                // length keeps the cursor at the end after the switch.
                holder.mEndpointPasswordEditText.setTransformationMethod(b ? null : new PasswordTransformationMethod());
                holder.mEndpointPasswordEditText.setSelection(holder.mEndpointPasswordEditText.getText().length());
            }
        });

        holder.mEndpointPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Example: seven characters leave the button disabled, and the eighth enables it.
                holder.mConnectButton.setEnabled(charSequence.length() >= MIN_PASSWORD_CHARACTER_COUNT);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        holder.mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EndpointData endpointData = mEndpointDataList.get(holder.getAdapterPosition());
                // Stores the typed password on the listed EndpointData object itself before the
                // listener receives it.
                endpointData.setPassword(holder.mEndpointPasswordEditText.getText().toString());
                connect(endpointData);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        EndpointData endpointData = mEndpointDataList.get(position);
        holder.mEndpointNameTextView.setText(endpointData.getEndpointName());
        // Sets visibility both ways so a recycled view that showed a panel for another row is
        // hidden again.
        holder.mSecurityDetailLayout.setVisibility(mOpenedItemPosition == position ? View.VISIBLE : View.GONE);
    }

    private void connect(EndpointData endpointData) {
        mOnEndpointListener.onEndpointSelected(endpointData);
    }

    @Override
    public int getItemCount() {
        return mEndpointDataList.size();
    }

    /**
     * Caches each row's child views once, so binding and the listeners avoid repeated lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mEndpointNameTextView;
        private LinearLayout mSecurityDetailLayout;
        private EditText mEndpointPasswordEditText;
        private CheckBox mShowPasswordCheckBox;
        private Button mConnectButton;

        public ViewHolder(View itemView) {
            super(itemView);
            mEndpointNameTextView = (TextView) itemView.findViewById(R.id.endpoint_name_text_view);
            mSecurityDetailLayout = (LinearLayout) itemView.findViewById(R.id.security_detail_layout);
            mEndpointPasswordEditText = (EditText) itemView.findViewById(R.id.endpoint_password_edit_text);
            mShowPasswordCheckBox = (CheckBox) itemView.findViewById(R.id.show_password_check_box);
            mConnectButton = (Button) itemView.findViewById(R.id.connect_button);
        }
    }
}
