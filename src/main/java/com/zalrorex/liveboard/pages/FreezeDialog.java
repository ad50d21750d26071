/*
 * Asks the user to confirm freezing a drawing and calls onFreeze on the parent fragment, or on the
 * activity when there is none, when "yes" is pressed. Cancel closes the dialog without a callback.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zalrorex.liveboard.R;

public class FreezeDialog extends DialogFragment
{
    private Listener mListener;

    public static FreezeDialog newInstance()
    {
        return new FreezeDialog();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The receiver must implement Listener, or this cast throws during attach.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_freeze_drawing_title)
                .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mListener.onFreeze();
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();
    }

    /**
     * Package-private, so only a host in this package can implement it and receive the callback.
     */
    interface Listener
    {
        void onFreeze();
    }
}
