/*
 * Asks a yes/no question about recording: Yes calls the host activity's onStopRecording and closes
 * the dialog, while No only closes it.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrorex.liveboard.R;

public class CanNotRecordDialog extends DialogFragment {

  private Listener mListener;

  public static CanNotRecordDialog newInstance() {
    return new CanNotRecordDialog();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement Listener; otherwise this cast throws ClassCastException at
    // attach time rather than later on the Yes click.
    mListener = (Listener) context;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getContext())
        .setMessage(R.string.can_not_record_text)
        .setNegativeButton(R.string.no, null)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        mListener.onStopRecording();
        dialog.dismiss();
      }
    }).create();
  }

  public interface Listener {
    void onStopRecording();
  }
}
