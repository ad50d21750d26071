/*
 * Shows a yes/cancel confirmation and reports the answer to a listener, which is the parent
 * fragment or, when there is none, the activity. Yes calls onRewriteParticipant, while the cancel
 * button and cancelling the dialog by other means both call onCancelRewriteParticipant.
 */
package com.zalrorex.liveboard.pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zalrorex.liveboard.R;

public class RewriteParticipantDialog extends DialogFragment {
    private Listener mListener;

    public interface Listener {
        void onRewriteParticipant();
        void onCancelRewriteParticipant();
    }

    public static RewriteParticipantDialog newInstance() {
        return new RewriteParticipantDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The parent fragment takes priority; whichever host is chosen must implement Listener or
        // the cast throws ClassCastException.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_title_clear_onscreen_notes)
                .setMessage(R.string.dialog_message_clear_onscreen_notes)
                .setPositiveButton(R.string.all_caps_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each callback is skipped when no listener was set.
                        if (mListener != null) {
                            mListener.onRewriteParticipant();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_negative_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onCancelRewriteParticipant();
                        }
                    }
                })
                .show();
    }

    /**
     * The back key or a touch outside the dialog counts as a cancel, the same as the cancel
     * button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (mListener != null) {
            mListener.onCancelRewriteParticipant();
        }
    }
}
