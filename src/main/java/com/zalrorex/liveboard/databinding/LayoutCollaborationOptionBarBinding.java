/*
 * Binds the four buttons of the collaboration option bar layout, whose root is a LinearLayout. The
 * inflate overloads inflate that layout and pass the root to bind. bind finds each button by ID
 * under the root and returns a binding only when all four exist. Otherwise it throws, naming the
 * first absent button in field order.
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

public final class LayoutCollaborationOptionBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final IconButton chat;

  @NonNull
  public final IconButton invite;

  @NonNull
  public final IconButton startCall;

  @NonNull
  public final IconButton startRecording;

  /**
   * The constructor is private, so a binding exists only after bind has found all four buttons.
   */
  private LayoutCollaborationOptionBarBinding(@NonNull LinearLayout rootView,
      @NonNull IconButton chat, @NonNull IconButton invite, @NonNull IconButton startCall,
      @NonNull IconButton startRecording) {
    this.rootView = rootView;
    this.chat = chat;
    this.invite = invite;
    this.startCall = startCall;
    this.startRecording = startRecording;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCollaborationOptionBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCollaborationOptionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens afterwards with addView rather than inside the inflater, so root stays the
    // bar itself. attachToParent set to true requires a non-null parent.
    View root = inflater.inflate(R.layout.layout_collaboration_option_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCollaborationOptionBarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A break carries the last assigned id to the throw. For example, if chat and invite are found
    // but start_call is not, the message names start_call.
    missingId: {
      id = R.id.chat;
      IconButton chat = ViewBindings.findChildViewById(rootView, id);
      if (chat == null) {
        break missingId;
      }

      id = R.id.invite;
      IconButton invite = ViewBindings.findChildViewById(rootView, id);
      if (invite == null) {
        break missingId;
      }

      id = R.id.start_call;
      IconButton startCall = ViewBindings.findChildViewById(rootView, id);
      if (startCall == null) {
        break missingId;
      }

      id = R.id.start_recording;
      IconButton startRecording = ViewBindings.findChildViewById(rootView, id);
      if (startRecording == null) {
        break missingId;
      }

      // The cast requires the bound root to be a LinearLayout.
      return new LayoutCollaborationOptionBarBinding((LinearLayout) rootView, chat, invite,
          startCall, startRecording);
    }
    // Throwing here means bind never yields a binding with a null button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
