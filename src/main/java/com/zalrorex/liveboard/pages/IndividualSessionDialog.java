/*
 * Confirms starting or stopping an individual session, with the boolean given to newInstance
 * choosing both the title and the Listener method that Yes calls. The listener is the parent
 * fragment when the dialog is nested and the host context otherwise, so one of them must implement
 * the package-private Listener.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrorex.liveboard.R;

public class IndividualSessionDialog extends DialogFragment {

  private Listener mListener;

  public static IndividualSessionDialog newInstance(boolean start) {
    IndividualSessionDialog dialog = new IndividualSessionDialog();
    Bundle args = new Bundle();
    args.putBoolean("arg.start_individual_session", start);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mListener = (Listener) (getParentFragment() != null ? getParentFragment() : context);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Read once while the dialog is built and effectively final, so the click handler can capture
    // it; e.g. newInstance(false) uses the stop_individual_session title, and Yes calls
    // onStopIndividualSession.
    boolean startIndividualSession = getArguments().getBoolean("arg.start_individual_session");
    return new AlertDialog.Builder(getContext())
        .setTitle(startIndividualSession ? R.string.start_individual_session : R.string.stop_individual_session)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (startIndividualSession)
              mListener.onStartIndividualSession();
            else
              mListener.onStopIndividualSession();
          }
        }).setNegativeButton(R.string.no, null).create();
  }

  interface Listener {
    void onStartIndividualSession();
    void onStopIndividualSession();
  }
}
