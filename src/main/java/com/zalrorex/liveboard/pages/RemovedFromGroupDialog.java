package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.zalrorex.liveboard.R;

/**
 * Dialog to inform the user that he/she has been removed from a group.
 */
public class RemovedFromGroupDialog extends DialogFragment {
    /**
     * Creates a new instance of a RemovedFromGroupDialog.
     * @return A new RemovedFromGroupDialog instance.
     */
    public static RemovedFromGroupDialog newInstance() {
        return new RemovedFromGroupDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.removed_from_group_dialog_message)
                .setPositiveButton(R.string.dialog_positive_button_okay, null)
                .create();
    }
}
