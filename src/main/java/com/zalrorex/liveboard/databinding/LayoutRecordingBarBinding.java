/*
 * Binds the recording bar layout: a FrameLayout root holding a menu image and pause and stop icon
 * buttons. bind resolves the three children by ID in the order menu, pause, stop. The first one
 * missing stops the lookup and raises an exception that names its resource.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;

public final class LayoutRecordingBarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView menuButton;

  @NonNull
  public final IconButton pauseButton;

  @NonNull
  public final IconButton stopButton;

  private LayoutRecordingBarBinding(@NonNull FrameLayout rootView, @NonNull ImageView menuButton,
      @NonNull IconButton pauseButton, @NonNull IconButton stopButton) {
    this.rootView = rootView;
    this.menuButton = menuButton;
    this.pauseButton = pauseButton;
    this.stopButton = stopButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRecordingBarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the returned root has no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRecordingBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. Attaching is done by addView below only when
    // attachToParent is set, which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_recording_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRecordingBarBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block serves as a shared error path: break skips the return and falls through to
    // the throw, with id still set to the lookup that failed. For example, a missing stopButton
    // after the other two succeed reports the stopButton ID.
    missingId: {
      id = R.id.menuButton;
      ImageView menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.pauseButton;
      IconButton pauseButton = ViewBindings.findChildViewById(rootView, id);
      if (pauseButton == null) {
        break missingId;
      }

      id = R.id.stopButton;
      IconButton stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      return new LayoutRecordingBarBinding((FrameLayout) rootView, menuButton, pauseButton,
          stopButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
