/*
 * Inflates item_participant_mini, or binds an existing view, and holds its ConstraintLayout root,
 * an avatar view and an ImageView edit button. Inflation always ends in bind, which resolves the
 * two children by id and throws with the missing resource name if either is absent, so a returned
 * binding never carries a null field.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.avatar.BorderAvatarView;

public final class ItemParticipantMiniBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView editButton;

  @NonNull
  public final BorderAvatarView participantAvatar;

  private ItemParticipantMiniBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView editButton, @NonNull BorderAvatarView participantAvatar) {
    this.rootView = rootView;
    this.editButton = editButton;
    this.participantAvatar = participantAvatar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemParticipantMiniBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemParticipantMiniBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root gets layout parameters from the parent but is added to it only when attachToParent
    // is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_participant_mini, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemParticipantMiniBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // The edit button is checked first, so when both children are missing the message names
    // edit_button.
    missingId: {
      id = R.id.edit_button;
      ImageView editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.participant_avatar;
      BorderAvatarView participantAvatar = ViewBindings.findChildViewById(rootView, id);
      if (participantAvatar == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the view passed to bind is not a
      // ConstraintLayout.
      return new ItemParticipantMiniBinding((ConstraintLayout) rootView, editButton,
          participantAvatar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
