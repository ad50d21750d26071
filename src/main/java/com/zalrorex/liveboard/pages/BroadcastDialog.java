/*
 * Shows a dialog where the user picks internet or local broadcasting and saves the choice through
 * BroadcastNetworkTypeHelper as soon as a radio changes. On confirm it hands the publisher name
 * and drawing id to the hosting fragment or activity. The local radio always stands for
 * WIFI_DIRECT, and the dialog closes only once a network type is known.
 */
package com.zalrorex.liveboard.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.network.BroadcastNetworkTypeHelper;
import com.zalrorex.liveboard.util.AnalyticsUtils;
import com.zalrorex.liveboard.util.Preferences;

import java.util.HashMap;

/**
 * The dialog for choosing the broadcast network type and starting a broadcast
 */
public class BroadcastDialog extends DialogFragment {
    /**
     * Bundle key for the drawing id, which is read back when the broadcast is confirmed.
     */
    public static final String ARG_DRAWING_ID = "arg.drawing_id";

    private Listener mListener;

    /**
     * Keeps the id in the arguments bundle, which the framework restores if the fragment is
     * recreated.
     */
    public static BroadcastDialog newInstance(int drawingId) {
        BroadcastDialog fragment = new BroadcastDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_DRAWING_ID, drawingId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A nested dialog reports to its parent fragment and otherwise to the activity; a host
        // that does not implement Listener fails here with ClassCastException.
        mListener = (Listener) ((getParentFragment() != null) ? getParentFragment() : getActivity());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_publisher_name_edit, null);

        final BroadcastNetworkTypeHelper.NetworkType localNetworkType = BroadcastNetworkTypeHelper.NetworkType.WIFI_DIRECT;

        final BroadcastNetworkTypeHelper networkTypeHelper = BroadcastNetworkTypeHelper.getInstance(getContext());
        BroadcastNetworkTypeHelper.NetworkType networkType = networkTypeHelper.getNetworkType();

        // A saved INTERNET type checks the internet radio; any other saved type, or none, checks
        // the local radio.
        if (networkType == BroadcastNetworkTypeHelper.NetworkType.INTERNET) {
            ((RadioButton) dialogLayout.findViewById(R.id.internet_radio_button)).setChecked(true);
        } else {
                ((RadioButton) dialogLayout.findViewById(R.id.local_radio_button)).setChecked(true);
        }

        RadioGroup radioGroup = (RadioGroup) dialogLayout.findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Example: checking local_radio_button saves WIFI_DIRECT, and any other id saves
                // INTERNET.
                BroadcastNetworkTypeHelper.NetworkType networkType = checkedId == R.id.local_radio_button
                        ? localNetworkType
                        : BroadcastNetworkTypeHelper.NetworkType.INTERNET;

                networkTypeHelper.setNetworkType(networkType);
            }
        });

        int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_publisher_name_padding);

        // The buttons get null listeners here because AlertDialog dismisses on any builder button
        // click; the positive button is rewired in onShow.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogLayout, padding, padding, padding, padding)
                .setTitle(getString(R.string.dialog_host_title))
                .setPositiveButton(R.string.dialog_button_yes, null)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the button once the dialog is shown, hence this hook; a
                // listener set directly on the button does not dismiss the dialog by itself.
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pass the data to the listener
                        // With no type saved, the preselected local radio is taken as the choice.
                        if (networkTypeHelper.getNetworkType() == null) {
                            networkTypeHelper.setNetworkType(localNetworkType);
                        }
                        // The toast branch runs only if the helper still reports no type after the
                        // assignment above.
                        if (networkTypeHelper.getNetworkType() == null) {
                            Toast.makeText(BroadcastDialog.this.getContext(), R.string.message_choose_network, Toast.LENGTH_SHORT).show();
                        } else {
                            // Any type other than INTERNET is logged as Local.
                            AnalyticsUtils.logEvent("Broadcast", "Network type",
                                    networkTypeHelper.getNetworkType() == BroadcastNetworkTypeHelper.NetworkType.INTERNET
                                            ? "Internet"
                                            : "Local");
                            int id = BroadcastDialog.this.getArguments().getInt(ARG_DRAWING_ID);
                            // Falls back to the default host name string when no full name is
                            // stored.
                            String name = Preferences.getUserFullName(BroadcastDialog.this.getContext(), getString(R.string.default_host_name));

                            // The dialog is dismissed before the listener is notified, and the
                            // arguments map is passed empty.
                            dialog.dismiss();
                            HashMap<String, String> arguments = new HashMap<>();
                            mListener.onBroadcast(name, id, arguments);
                        }
                    }
                });
            }
        });

        return dialog;
    }

    public interface Listener {
        /**
         * Implemented by the parent fragment or activity; it receives the publisher name, the
         * drawing id from the arguments and a map of extra arguments.
         */
        void onBroadcast(String publisherName, int drawingId, HashMap<String, String> arguments);
    }
}
