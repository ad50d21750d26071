/*
 * Gives typed access to the item_invited_participant layout: a ConstraintLayout root holding an
 * info TextView, a remove IconButton and a BorderAvatarView. inflate builds the tree and
 * optionally attaches it, then bind looks up each child by id and either wraps them all or throws.
 * All three children are required, so a binding exists only when every one was found.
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

public final class ItemInvitedParticipantBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView info;

  @NonNull
  public final IconButton removeButton;

  @NonNull
  public final BorderAvatarView userAvatar;

  private ItemInvitedParticipantBinding(@NonNull ConstraintLayout rootView, @NonNull TextView info,
      @NonNull IconButton removeButton, @NonNull BorderAvatarView userAvatar) {
    this.rootView = rootView;
    this.info = info;
    this.removeButton = removeButton;
    this.userAvatar = userAvatar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInvitedParticipantBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInvitedParticipantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_invited_participant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind is handed the inflated layout root, not the parent, so its lookups stay within this
    // item.
    return bind(root);
  }

  @NonNull
  public static ItemInvitedParticipantBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookups run in the order info, remove_button, user_avatar and stop at the first miss. If
    // both info and user_avatar are absent, id still holds R.id.info at the break, so only info is
    // named in the exception.
    missingId: {
      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.remove_button;
      IconButton removeButton = ViewBindings.findChildViewById(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      id = R.id.user_avatar;
      BorderAvatarView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      // Reached only after all three lookups returned non-null; the root is cast without a check.
      return new ItemInvitedParticipantBinding((ConstraintLayout) rootView, info, removeButton,
          userAvatar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
