/*
 * Binds the horizontal call control bar under a LinearLayout root. The bar has camera, mic, audio
 * device, more and screen share toggles plus an end-call button. The inflate overloads inflate the
 * horizontal layout and pass its root to bind. bind requires all six buttons, throws naming the
 * first absent one, and stores the root a second time as swipeRevealLayout. It checks three more
 * toggles than the full-screen controls binding, after the same three shared lookups in the same
 * order.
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

public final class LayoutLivekitCallControlsHorizontalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ToggleButton cameraToggle;

  @NonNull
  public final IconButton endCall;

  @NonNull
  public final ToggleButton micToggle;

  /**
   * Typed as ToggleButton like the camera and mic controls, not as IconButton like endCall.
   */
  @NonNull
  public final ToggleButton moreAudioDevice;

  @NonNull
  public final ToggleButton moreUi;

  @NonNull
  public final ToggleButton shareScreen;

  /**
   * Same view as rootView, so anything done to it applies to the whole bar.
   */
  @NonNull
  public final LinearLayout swipeRevealLayout;

  /**
   * The constructor is private so every instance comes from bind with all six buttons present.
   */
  private LayoutLivekitCallControlsHorizontalBinding(@NonNull LinearLayout rootView,
      @NonNull ToggleButton cameraToggle, @NonNull IconButton endCall,
      @NonNull ToggleButton micToggle, @NonNull ToggleButton moreAudioDevice,
      @NonNull ToggleButton moreUi, @NonNull ToggleButton shareScreen,
      @NonNull LinearLayout swipeRevealLayout) {
    this.rootView = rootView;
    this.cameraToggle = cameraToggle;
    this.endCall = endCall;
    this.micToggle = micToggle;
    this.moreAudioDevice = moreAudioDevice;
    this.moreUi = moreUi;
    this.shareScreen = shareScreen;
    this.swipeRevealLayout = swipeRevealLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLivekitCallControlsHorizontalBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLivekitCallControlsHorizontalBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so root is the bar itself; parent is used only to give that
    // root matching LayoutParams.
    View root = inflater.inflate(R.layout.layout_livekit_call_controls_horizontal, parent, false);
    // attachToParent set to true requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLivekitCallControlsHorizontalBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each required lookup. For example, if every button but more_ui is found,
    // the break leaves id as R.id.more_ui and the message names it.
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

      id = R.id.more_audio_device;
      ToggleButton moreAudioDevice = ViewBindings.findChildViewById(rootView, id);
      if (moreAudioDevice == null) {
        break missingId;
      }

      id = R.id.more_ui;
      ToggleButton moreUi = ViewBindings.findChildViewById(rootView, id);
      if (moreUi == null) {
        break missingId;
      }

      id = R.id.share_screen;
      ToggleButton shareScreen = ViewBindings.findChildViewById(rootView, id);
      if (shareScreen == null) {
        break missingId;
      }

      // The root doubles as swipeRevealLayout. It is cast here rather than searched for, because
      // the lookup only looks below the root.
      LinearLayout swipeRevealLayout = (LinearLayout) rootView;

      // Reached once all six required buttons exist; the cast needs a LinearLayout root.
      return new LayoutLivekitCallControlsHorizontalBinding((LinearLayout) rootView, cameraToggle,
          endCall, micToggle, moreAudioDevice, moreUi, shareScreen, swipeRevealLayout);
    }
    // Resolves the numeric ID to a readable name for the message, e.g.
    // com.zalrorex.liveboard:id/share_screen.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing ensures callers never receive a binding with any of the six buttons null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
