/*
 * Confirms sign-out with one of two texts chosen by a flag. Confirming logs "sign_out_ok" and
 * calls onSignOutClick on the listener, which is the parent fragment when nested and the host
 * context otherwise. The negative button, Back or an outside tap all log "sign_out_cancel".
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.util.AnalyticsUtils;

public class SignOutDialog extends DialogFragment {

    /**
     * Only FLAG_WARNING_SIGN_OUT is checked by value; every other flag, including
     * FLAG_WARNING_LOCAL_DRAWINGS, gets the titled warning.
     */
    public static final int FLAG_WARNING_LOCAL_DRAWINGS = 1;
    public static final int FLAG_WARNING_SIGN_OUT = 2;

    private static final String FLAG_KEY = "flag.key";
    private Listener mListener;

    public interface Listener {
        void onSignOutClick();
    }

    public static SignOutDialog newInstance(int flag) {
        Bundle bundle = new Bundle();
        bundle.putInt(FLAG_KEY, flag);

        SignOutDialog signOutDialog = new SignOutDialog();
        signOutDialog.setArguments(bundle);
        return signOutDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is preferred over the context; whichever is chosen must implement
        // Listener, or the cast throws.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : context);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        Bundle args = getArguments();
        int flag = args.getInt(FLAG_KEY);
        // For example, flag 2 shows only the plain message, while flag 1, or 0 when the key is
        // missing, shows a title and the warning message.
        if (flag == FLAG_WARNING_SIGN_OUT) {
            builder.setMessage(R.string.sign_out_dialog_msg);
        } else {
            builder.setTitle(R.string.sign_out_dialog_title)
                    .setMessage(R.string.sign_out_dialog_msg_warning);
        }

        return builder.setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsUtils.logEvent("sign_out_ok");
                mListener.onSignOutClick();
            }
        }).setNegativeButton(R.string.sign_out_dialog_button_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Routed through onCancel so the negative button logs the same cancel event as
                // Back or an outside tap.
                onCancel(dialog);
            }
        }).create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        AnalyticsUtils.logEvent("sign_out_cancel");
    }
}
