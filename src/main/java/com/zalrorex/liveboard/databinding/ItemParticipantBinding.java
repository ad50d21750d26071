/*
 * Inflates the item_participant layout, or binds one that already exists, and exposes its
 * ConstraintLayout root with an avatar, a name label, a status label and two IconButtons for
 * enabling drawing and for removal. Both inflate overloads route through bind, so a binding
 * obtained either way has every field resolved and non-null. A layout missing any of the five ids
 * cannot produce a binding at all.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.avatar.BorderAvatarView;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;

public final class ItemParticipantBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final IconButton enableDrawingButton;

  @NonNull
  public final BorderAvatarView participantAvatar;

  @NonNull
  public final TextView participantName;

  @NonNull
  public final TextView participantStatusLabel;

  @NonNull
  public final IconButton removeButton;

  private ItemParticipantBinding(@NonNull ConstraintLayout rootView,
      @NonNull IconButton enableDrawingButton, @NonNull BorderAvatarView participantAvatar,
      @NonNull TextView participantName, @NonNull TextView participantStatusLabel,
      @NonNull IconButton removeButton) {
    this.rootView = rootView;
    this.enableDrawingButton = enableDrawingButton;
    this.participantAvatar = participantAvatar;
    this.participantName = participantName;
    this.participantStatusLabel = participantStatusLabel;
    this.removeButton = removeButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemParticipantBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemParticipantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets its layout parameters apply to the root, while attachment waits for
    // the explicit addView below.
    View root = inflater.inflate(R.layout.item_participant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemParticipantBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // Each failed lookup leaves id on the view that was missing. For example, it holds
    // participantStatusLabel if the name is found but the status label is not, and the code after
    // the block turns that id into its resource name for the message.
    missingId: {
      id = R.id.enableDrawingButton;
      IconButton enableDrawingButton = ViewBindings.findChildViewById(rootView, id);
      if (enableDrawingButton == null) {
        break missingId;
      }

      id = R.id.participantAvatar;
      BorderAvatarView participantAvatar = ViewBindings.findChildViewById(rootView, id);
      if (participantAvatar == null) {
        break missingId;
      }

      id = R.id.participantName;
      TextView participantName = ViewBindings.findChildViewById(rootView, id);
      if (participantName == null) {
        break missingId;
      }

      id = R.id.participantStatusLabel;
      TextView participantStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (participantStatusLabel == null) {
        break missingId;
      }

      id = R.id.removeButton;
      IconButton removeButton = ViewBindings.findChildViewById(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed. The cast assumes the layout's root is a
      // ConstraintLayout and throws ClassCastException otherwise.
      return new ItemParticipantBinding((ConstraintLayout) rootView, enableDrawingButton,
          participantAvatar, participantName, participantStatusLabel, removeButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
