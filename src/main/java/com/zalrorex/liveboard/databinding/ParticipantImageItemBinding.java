/*
 * Wraps the participant_image_item layout, whose FrameLayout root must contain a BorderAvatarView
 * with id participant_avatar. inflate creates the tree and bind checks for that one child before
 * building the binding. A tree without it makes bind throw instead of returning.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.avatar.BorderAvatarView;

public final class ParticipantImageItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BorderAvatarView participantAvatar;

  private ParticipantImageItemBinding(@NonNull FrameLayout rootView,
      @NonNull BorderAvatarView participantAvatar) {
    this.rootView = rootView;
    this.participantAvatar = participantAvatar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParticipantImageItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantImageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching through the inflater would make it return parent instead of the layout's root.
    // Attachment is therefore done separately, so bind always gets the root.
    View root = inflater.inflate(R.layout.participant_image_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantImageItemBinding bind(@NonNull View rootView) {
    // Looks up the required child; if missing, it is reported by its resource name.
    int id;
    // With a single lookup, the only way out through the break is a missing participant_avatar, so
    // id always names that view in the message.
    missingId: {
      id = R.id.participant_avatar;
      BorderAvatarView participantAvatar = ViewBindings.findChildViewById(rootView, id);
      if (participantAvatar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout, the type getRoot declares.
      return new ParticipantImageItemBinding((FrameLayout) rootView, participantAvatar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
