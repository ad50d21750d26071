/*
 * Builds an upgrade prompt whose message and button text depend on the two flags given to
 * newInstance. Pressing the button notifies a listener and then closes the dialog. The listener is
 * the parent fragment when there is one, otherwise the host context, so whichever is used must
 * implement Listener.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrorex.liveboard.R;

public class UpgradeToPremiumDialog extends DialogFragment {

    private Listener mListener;

    /**
     * isTrialExpired takes priority: when it is true, the upgrade_now label and the trial message
     * are used whatever isUserCall says.
     */
    public static UpgradeToPremiumDialog newInstance(boolean isUserCall, boolean isTrialExpired) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("arg.is_call", isUserCall);
        bundle.putBoolean("arg.trial_expired", isTrialExpired);
        UpgradeToPremiumDialog dialog = new UpgradeToPremiumDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because AlertDialog.Builder.setView attaches the view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_profile_statement, null);
        TextView massage = view.findViewById(R.id.massage);
        Button positiveButton = view.findViewById(R.id.positive_button);
        int buttonText;
        // getArguments() is used without a null check, so the dialog must be created through
        // newInstance.
        if (getArguments().getBoolean("arg.trial_expired")) {
            buttonText = R.string.upgrade_now;
            massage.setText(R.string.profile_statement_trial_massage);
        } else {
            buttonText = R.string.update_to_premium;
            if (getArguments().getBoolean("arg.is_call")) {
                massage.setText(2131689673);
            } else {
                massage.setText(2131689673);
            }
        }
        positiveButton.setText(buttonText);
        // This is the layout's own button, not an AlertDialog button, so the dialog is dismissed
        // explicitly after the listener is told.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onUpgradeToPremium();
                dismiss();
            }
        });
        return new AlertDialog.Builder(getContext())
                .setView(view)
                .setTitle(getString(2131689707))
                .create();
    }

    /**
     * Implemented by the parent fragment or the host activity, as chosen in onAttach.
     */
    public interface Listener {
        void onUpgradeToPremium();
    }

}
