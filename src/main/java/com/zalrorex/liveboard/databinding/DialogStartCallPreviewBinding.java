/*
 * Binds the start-call preview dialog layout under a LinearLayout root. The holder exposes a
 * title, a camera preview surface, mic and camera toggles, and cancel and start buttons. inflate
 * builds the tree from R.layout.dialog_start_call_preview and calls bind. bind checks the six
 * views in declaration order and throws, naming the first absent id, rather than return a partly
 * filled holder.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;
import com.zalrorex.liveboard.widget.redesign.button.ToggleButton;

/**
 * Holds typed references to the views of dialog_start_call_preview.
 */
public final class DialogStartCallPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView title;

  /**
   * A CameraX PreviewView; its surface provider can be given to a Preview use case so the camera
   * feed shows in the dialog.
   */
  @NonNull
  public final PreviewView cameraPreview;

  @NonNull
  public final ToggleButton micToggle;

  @NonNull
  public final ToggleButton cameraToggle;

  @NonNull
  public final TextButton cancel;

  @NonNull
  public final TextButton start;

  private DialogStartCallPreviewBinding(@NonNull LinearLayout rootView, @NonNull TextView title, @NonNull PreviewView cameraPreview, @NonNull ToggleButton micToggle, @NonNull ToggleButton cameraToggle, @NonNull TextButton cancel, @NonNull TextButton start) {
    this.rootView = rootView;
    this.title = title;
    this.cameraPreview = cameraPreview;
    this.micToggle = micToggle;
    this.cameraToggle = cameraToggle;
    this.cancel = cancel;
    this.start = start;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStartCallPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStartCallPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; a non-null parent only lends layout params. The
    // addView below attaches, so attachToParent true needs a real parent.
    View root = inflater.inflate(R.layout.dialog_start_call_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStartCallPreviewBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id it is about to look up, so breaking out on a null result leaves
    // exactly that id for the error message.
    missingId: {
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.camera_preview;
      PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.mic_toggle;
      ToggleButton micToggle = ViewBindings.findChildViewById(rootView, id);
      if (micToggle == null) {
        break missingId;
      }

      id = R.id.camera_toggle;
      ToggleButton cameraToggle = ViewBindings.findChildViewById(rootView, id);
      if (cameraToggle == null) {
        break missingId;
      }

      id = R.id.cancel;
      TextButton cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.start;
      TextButton start = ViewBindings.findChildViewById(rootView, id);
      if (start == null) {
        break missingId;
      }

      // Reaching this line means all six lookups succeeded; the root cast to LinearLayout throws
      // ClassCastException if the layout root is another type.
      return new DialogStartCallPreviewBinding((LinearLayout) rootView, title, cameraPreview, micToggle, cameraToggle, cancel, start);
    }
    // The resource name, rather than the raw int, goes into the exception so the absent view can
    // be identified from the log.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
