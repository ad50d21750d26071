/*
 * Shows one string resource in a non-cancelable alert that has only an OK button. OK notifies the
 * host if it implements Listener; otherwise it just closes.
 */
package com.zalrorex.liveboard.pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.zalrorex.liveboard.R;

public class WarningDialog extends DialogFragment {

    private static final String ARG_MSG_ID = "arg.msg_id";

    private Listener mOnOkListener;

    public interface Listener {
        void onPositiveButtonClick();
    }

    /**
     * msg is a string resource id, stored in the arguments and read back in onCreateDialog.
     */
    public static WarningDialog newInstance(@StringRes int msg) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_MSG_ID, msg);

        WarningDialog dialog = new WarningDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is optional here, so a host without it gets no cast failure, only a silent
        // OK.
        if (context instanceof Listener)
            mOnOkListener = (Listener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Back and outside taps do not close the dialog, so only OK can dismiss it.
        setCancelable(false);

        Bundle args = getArguments();
        int msgId = args.getInt(ARG_MSG_ID);

        return new AlertDialog.Builder(getContext())
                .setMessage(msgId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOnOkListener != null)
                            mOnOkListener.onPositiveButtonClick();
                    }
                })
                .create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so an OK click after detach does not reach the old host.
        mOnOkListener = null;
    }
}
