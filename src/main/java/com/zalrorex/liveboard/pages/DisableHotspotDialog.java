/*
 * Asks whether to turn off the hotspot and reports the answer to the host activity. The Disable
 * button calls onHotspotDisableSelected and the Cancel button calls onHotspotDialogCanceled.
 * Closing the dialog any other way calls neither method.
 */
package com.zalrorex.liveboard.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zalrorex.liveboard.R;

public class DisableHotspotDialog extends DialogFragment
{
    private DisableHotspotListener mListener;

    public static DisableHotspotDialog newInstance()
    {
        return new DisableHotspotDialog();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Unlike the other dialogs here, only the activity is consulted; it must implement
        // DisableHotspotListener or this cast throws.
        mListener = (DisableHotspotListener) activity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.title_disable_hotspot_dialog)
                        .setMessage(R.string.message_disable_hotspot_dialog)
                        .setPositiveButton(R.string.button_disable_hotspot, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                mListener.onHotspotDisableSelected();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only this button reports a cancel; back or an outside touch
                                // dismisses the dialog silently.
                                mListener.onHotspotDialogCanceled();
                            }
                        })
                        .create();
    }

    public interface DisableHotspotListener
    {
        void onHotspotDisableSelected();

        void onHotspotDialogCanceled();
    }
}
