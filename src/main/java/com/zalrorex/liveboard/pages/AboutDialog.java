/*
 * Shows an about box as an AlertDialog whose title is the version_format string filled with a
 * fixed version text and whose body is the inflated dialog_about layout.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrorex.liveboard.R;

public class AboutDialog extends DialogFragment {

  public static AboutDialog newInstance() {
    return new AboutDialog();
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View messageView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_about, null);
    // Converts 24 dp to pixels for the current screen, e.g. 72 px at density 3.0, and uses that
    // value for all four insets of the view.
    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
    return new AlertDialog.Builder(getContext())
        .setTitle(String.format(getString(R.string.version_format), "3.6.8"))
        .setView(messageView, padding, padding, padding, padding)
        .create();
  }
}
