/*
 * Asks the user to sign in before a drawing can be shared. The drawing id travels in the arguments
 * and is handed to the host's onSignIn when OK is pressed, while Cancel just closes the dialog.
 */
package com.zalrorex.liveboard.pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.zalrorex.liveboard.R;

public class SignInToShareDialog extends DialogFragment {

    public static final String ARG_DRAWING_ID = "arg.drawing_id";

    private Listener mSignInToShareListener;
    private long mDrawingId;

    public interface Listener {
        void onSignIn(long drawingId);
    }


    public static SignInToShareDialog newInstance(long drawingId) {
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_DRAWING_ID, drawingId);

        SignInToShareDialog dialog = new SignInToShareDialog();
        dialog.setArguments(bundle);
        return dialog;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement Listener, or this cast throws ClassCastException on
        // attach.
        mSignInToShareListener = (Listener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // getArguments is null unless the dialog was built by newInstance; the id is read here so
        // the OK handler can pass it on.
        mDrawingId = args.getLong(ARG_DRAWING_ID);

        return new AlertDialog.Builder(getContext())
                .setMessage(R.string.account_required_dialog_msg_for_session)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is cleared in onDetach, so a click arriving after detach
                        // does nothing.
                        if (mSignInToShareListener != null)
                            mSignInToShareListener.onSignIn(mDrawingId);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host once the dialog is detached from it.
        mSignInToShareListener = null;
    }
}
