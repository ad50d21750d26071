/*
 * Shows nearby endpoints that the host adds and removes while the dialog is open. Choosing one
 * dismisses the dialog and forwards it to the host, and the Cancel button reports a cancel. The
 * dialog cannot be cancelled by back or an outside touch. The adapter owns the list, so the list
 * is saved in onSaveInstanceState and restored in onCreate when the fragment is recreated.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.EndpointListAdapter;
import com.zalrorex.liveboard.network.wifi.EndpointData;

import java.util.ArrayList;

public class EndpointListDialog extends DialogFragment
{
    private static final String STATE_ENDPOINT_MAP = "endpointMap";

    private EndpointListAdapter mEndpointListAdapter;
    private OnEndpointListener mOnEndpointListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement OnEndpointListener, or this cast throws.
        mOnEndpointListener = (OnEndpointListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Back or an outside touch cannot close the dialog, so only a selection or the Cancel
        // button ends it.
        this.setCancelable(false);

        // The adapter reports through this wrapper. A selection dismisses the dialog first and
        // then notifies the host, while a cancel from the adapter is forwarded without dismissing.
        mEndpointListAdapter = new EndpointListAdapter(getActivity(), new OnEndpointListener()
        {
            @Override
            public void onEndpointSelected(EndpointData endpointData)
            {
                dismiss();
                mOnEndpointListener.onEndpointSelected(endpointData);
            }

            @Override
            public void onDialogCanceled()
            {
                mOnEndpointListener.onDialogCanceled();
            }
        });

        // Restores the endpoints seen before recreation, so they do not have to be found again.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ENDPOINT_MAP))
        {
            @SuppressWarnings("unchecked")
            ArrayList<EndpointData> endpointDataList = (ArrayList<EndpointData>) savedInstanceState.getSerializable(STATE_ENDPOINT_MAP);
            mEndpointListAdapter.setEndpointDataListAndNotify(endpointDataList);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The layout's root view is the RecyclerView itself, so the cast applies to the inflated
        // root.
        RecyclerView recyclerView = (RecyclerView) LayoutInflater.from(getContext()).inflate(R.layout.dialog_endpoint, null);
        recyclerView.setAdapter(mEndpointListAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.nearby_endpoints_dialog_title)
                .setView(recyclerView)
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // AlertDialog dismisses itself after this click; the host only hears about
                        // it.
                        mOnEndpointListener.onDialogCanceled();
                    }
                })
                .create();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Clearing these window flags lets the dialog window take focus and interact with the
        // input method.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves the adapter's current list; onCreate reads it back under the same key.
        outState.putSerializable(STATE_ENDPOINT_MAP, mEndpointListAdapter.getEndpointDataList());
    }

    /**
     * addEndpoint and removeEndpoint use the adapter built in onCreate, so they must not be called
     * before the dialog is created; removal is by endpoint id.
     */
    public void addEndpoint(EndpointData endpointData)
    {
        mEndpointListAdapter.add(endpointData);
    }

    public void removeEndpoint(String endpointId)
    {
        mEndpointListAdapter.remove(endpointId);
    }

    /**
     * Simple callback interface for getting relevant events.
     */
    public interface OnEndpointListener
    {
        void onEndpointSelected(EndpointData endpointData);

        void onDialogCanceled();
    }
}
