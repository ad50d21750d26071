/*
 * Wraps the Play services error dialog in a DialogFragment: newInstance stores the error code in
 * the arguments, and onCreateDialog rebuilds the dialog from that code with request code 0.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleApiErrorDialogFragment extends DialogFragment {

  public static GoogleApiErrorDialogFragment newInstance(int errorCode) {
    GoogleApiErrorDialogFragment fragment = new GoogleApiErrorDialogFragment();
    Bundle args = new Bundle();
    args.putInt("argErrorCode", errorCode);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    int errorCode = getArguments().getInt("argErrorCode");
    return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode, 0);
  }
}
