/*
 * Binds the full-screen call controls: two toggle buttons and an end-call button under a
 * LinearLayout root. inflate produces the root and hands it to bind, which requires all three
 * buttons and throws naming the first absent one. The swipeRevealLayout field is not looked up; it
 * is the root itself, so it and getRoot refer to the same view.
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
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.button.ToggleButton;

public final class LayoutLivekitCallControlsFullScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ToggleButton cameraToggle;

  @NonNull
  public final IconButton endCall;

  @NonNull
  public final ToggleButton micToggle;

  /**
   * Same object as rootView, exposed under the root's own ID name.
   */
  @NonNull
  public final LinearLayout swipeRevealLayout;

  private LayoutLivekitCallControlsFullScreenBinding(@NonNull LinearLayout rootView,
      @NonNull ToggleButton cameraToggle, @NonNull IconButton endCall,
      @NonNull ToggleButton micToggle, @NonNull LinearLayout swipeRevealLayout) {
    this.rootView = rootView;
    this.cameraToggle = cameraToggle;
    this.endCall = endCall;
    this.micToggle = micToggle;
    this.swipeRevealLayout = swipeRevealLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLivekitCallControlsFullScreenBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLivekitCallControlsFullScreenBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching keeps the returned view as the controls' root, and still
    // lets that root get LayoutParams of the parent's type.
    View root = inflater.inflate(R.layout.layout_livekit_call_controls_full_screen, parent, false);
    // attachToParent set to true requires a non-null parent for addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLivekitCallControlsFullScreenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The buttons are checked in the order camera, end call, mic; when a break reaches the throw,
    // id holds whichever lookup failed first.
    missingId: {
      id = R.id.camera_toggle;
      ToggleButton cameraToggle = ViewBindings.findChildViewById(rootView, id);
      if (cameraToggle == null) {
        break missingId;
      }

      id = R.id.end_call;
      IconButton endCall = ViewBindings.findChildViewById(rootView, id);
      if (endCall == null) {
        break missingId;
      }

      id = R.id.mic_toggle;
      ToggleButton micToggle = ViewBindings.findChildViewById(rootView, id);
      if (micToggle == null) {
        break missingId;
      }

      // Taken from the root by a cast rather than by lookup, because the ID lookup searches only
      // the root's descendants and this view is the root.
      LinearLayout swipeRevealLayout = (LinearLayout) rootView;

      return new LayoutLivekitCallControlsFullScreenBinding((LinearLayout) rootView, cameraToggle,
          endCall, micToggle, swipeRevealLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
