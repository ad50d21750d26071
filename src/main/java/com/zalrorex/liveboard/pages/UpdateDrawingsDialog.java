/*
 * Shows a progress dialog while UpdateDataService updates data; the dialog cannot be cancelled,
 * and its progress is indeterminate. It closes itself once the service reports that the update has
 * finished. That finished state is read from UpdateDataService.getUpdateStatus() in onCreate and
 * onStart. Between onStart and onStop it can also arrive as a "dataUpdateProgress" local
 * broadcast.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.util.UpdateDataService;

public class UpdateDrawingsDialog extends DialogFragment {

    private ProgressDialog mProgressDialog;

    public static UpdateDrawingsDialog newInstance() {
        return new UpdateDrawingsDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the update finished before the dialog was created, it is dismissed at once.
        if (UpdateDataService.getUpdateStatus() != null && UpdateDataService.getUpdateStatus().finished) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and outside touches cannot close the dialog, so only a finished update does.
        setCancelable(false);

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(getActivity().getString(R.string.fill_the_data_title));
        mProgressDialog.setMessage(getActivity().getString(R.string.fill_the_data_message));
        mProgressDialog.setIndeterminate(true);

        return mProgressDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so broadcasts sent while stopped are missed; the status is
        // checked again here to cover an update that finished while stopped.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, new IntentFilter("dataUpdateProgress"));
        if (UpdateDataService.getUpdateStatus() != null && UpdateDataService.getUpdateStatus().finished) {
            dismiss();
        }
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so the receiver is never registered twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
        super.onStop();
    }

    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carries an UpdateStatus. A finished status closes the dialog, and any
            // other status adds its progress value to the dialog's progress.
            UpdateDataService.UpdateStatus status = (UpdateDataService.UpdateStatus)intent.getSerializableExtra("updateStatus");
            if (status.finished) {
                // dismissAllowingStateLoss avoids the exception plain dismiss would throw if the
                // host's state had already been saved.
                dismissAllowingStateLoss();
            } else {
                mProgressDialog.incrementProgressBy(status.progress);
            }
        }
    };

}
