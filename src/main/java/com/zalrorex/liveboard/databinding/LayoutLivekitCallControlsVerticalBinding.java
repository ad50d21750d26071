/*
 * Holds typed references to the four controls of the vertical call-control layout and to the
 * CardView at its root. Both inflate overloads end in bind. bind looks up each required child by
 * ID in a fixed order, then either builds the binding or throws an exception naming the first ID
 * it could not find. The constructor is private, so instances come only from these static
 * factories, and every field is final.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.button.ToggleButton;

public final class LayoutLivekitCallControlsVerticalBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ToggleButton cameraToggle;

  @NonNull
  public final IconButton endCall;

  @NonNull
  public final ToggleButton micToggle;

  @NonNull
  public final ToggleButton moreUi;

  /**
   * This is the same object as rootView, because bind passes the cast root for both, so the root
   * card is exposed under a second name.
   */
  @NonNull
  public final CardView swipeRevealLayout;

  private LayoutLivekitCallControlsVerticalBinding(@NonNull CardView rootView,
      @NonNull ToggleButton cameraToggle, @NonNull IconButton endCall,
      @NonNull ToggleButton micToggle, @NonNull ToggleButton moreUi,
      @NonNull CardView swipeRevealLayout) {
    this.rootView = rootView;
    this.cameraToggle = cameraToggle;
    this.endCall = endCall;
    this.micToggle = micToggle;
    this.moreUi = moreUi;
    this.swipeRevealLayout = swipeRevealLayout;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLivekitCallControlsVerticalBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent layout params and is not attached; the
    // caller must add it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLivekitCallControlsVerticalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from the parent
    // without attaching the view. Attaching happens below only when asked, and in that case parent
    // must be non-null.
    View root = inflater.inflate(R.layout.layout_livekit_call_controls_vertical, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLivekitCallControlsVerticalBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still holding that lookup's ID, so the
    // message below names the first missing view. For example, if camera_toggle is found but
    // end_call is absent, the message reports an ID ending in id/end_call.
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

      id = R.id.more_ui;
      ToggleButton moreUi = ViewBindings.findChildViewById(rootView, id);
      if (moreUi == null) {
        break missingId;
      }

      CardView swipeRevealLayout = (CardView) rootView;

      // The layout root must be a CardView, or this cast throws ClassCastException.
      return new LayoutLivekitCallControlsVerticalBinding((CardView) rootView, cameraToggle,
          endCall, micToggle, moreUi, swipeRevealLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
