/*
 * Lets the user pick the broadcast network type from a single-choice list, saves the pick through
 * BroadcastNetworkTypeHelper and closes at once.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.network.BroadcastNetworkTypeHelper;

public class BroadcastNetworkDialog extends DialogFragment {
    public static BroadcastNetworkDialog newInstance() {
        return new BroadcastNetworkDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BroadcastNetworkTypeHelper broadcastNetworkTypeHelper = BroadcastNetworkTypeHelper.getInstance(getContext());

        // Preselects the row whose position equals the saved type's ordinal, or no row (-1) when
        // no type is saved; for example, ordinal 1 checks the second row.
        int checkedItem = broadcastNetworkTypeHelper.getNetworkType() != null
                ? broadcastNetworkTypeHelper.getNetworkType().ordinal()
                : -1;

        // Cancel closes the dialog without changing the saved type.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.network_settings_dialog_title)
                .setSingleChoiceItems(R.array.network_types, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Maps the row position back to the enum by ordinal, so
                        // R.array.network_types must list the types in the enum's declaration
                        // order.
                        BroadcastNetworkTypeHelper.NetworkType networkType = BroadcastNetworkTypeHelper.NetworkType.values()[which];
                        broadcastNetworkTypeHelper.setNetworkType(networkType);

                        BroadcastNetworkDialog.this.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();

        return dialog;
    }
}
