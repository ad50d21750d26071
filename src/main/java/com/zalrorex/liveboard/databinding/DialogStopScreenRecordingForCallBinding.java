/*
 * Binds the stop-screen-recording dialog layout, which needs a stop-recording button and a cancel
 * button under a LinearLayout root. inflate creates the tree and passes it to bind. bind fills the
 * two fields, or throws a NullPointerException that names the first button it cannot find.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

/**
 * Holds typed references to the views of dialog_stop_screen_recording_for_call.
 */
public final class DialogStopScreenRecordingForCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextButton stopRecordingButton;

  @NonNull
  public final TextButton cancelButton;

  private DialogStopScreenRecordingForCallBinding(@NonNull LinearLayout rootView, @NonNull TextButton stopRecordingButton, @NonNull TextButton cancelButton) {
    this.rootView = rootView;
    this.stopRecordingButton = stopRecordingButton;
    this.cancelButton = cancelButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStopScreenRecordingForCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStopScreenRecordingForCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, and any attaching is done by addView below. A null
    // parent is fine only when attachToParent is false.
    View root = inflater.inflate(R.layout.dialog_stop_screen_recording_for_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStopScreenRecordingForCallBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so a null result breaks out with that id still set for the
    // error message.
    missingId: {
      id = R.id.stop_recording_button;
      TextButton stopRecordingButton = ViewBindings.findChildViewById(rootView, id);
      if (stopRecordingButton == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      TextButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // Both buttons were found; the cast requires the layout root to be a LinearLayout.
      return new DialogStopScreenRecordingForCallBinding((LinearLayout) rootView, stopRecordingButton, cancelButton);
    }
    // Looks up the resource name of the failing id so the thrown message says which view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
