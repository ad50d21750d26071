/*
 * Binds the owner_bade_view layout to its ownerAvatar and ownerName views. Both inflate overloads
 * end in bind, which looks up the two children by id under the given root. It builds the binding
 * only when both exist and throws otherwise.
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
import com.zalrorex.liveboard.widget.redesign.avatar.AvatarView;

public final class OwnerBadeViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AvatarView ownerAvatar;

  @NonNull
  public final TextView ownerName;

  private OwnerBadeViewBinding(@NonNull ConstraintLayout rootView, @NonNull AvatarView ownerAvatar,
      @NonNull TextView ownerName) {
    this.rootView = rootView;
    this.ownerAvatar = ownerAvatar;
    this.ownerName = ownerName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OwnerBadeViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the XML layout params on the root are not applied and the
    // returned root is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OwnerBadeViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.owner_bade_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OwnerBadeViewBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    // Exiting by break keeps id at the view that was not found, so a layout that has owner_avatar
    // but lacks owner_name reports owner_name.
    missingId: {
      id = R.id.owner_avatar;
      AvatarView ownerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ownerAvatar == null) {
        break missingId;
      }

      id = R.id.owner_name;
      TextView ownerName = ViewBindings.findChildViewById(rootView, id);
      if (ownerName == null) {
        break missingId;
      }

      return new OwnerBadeViewBinding((ConstraintLayout) rootView, ownerAvatar, ownerName);
    }
    // getResourceName turns the id into its package:type/entry name for the message, for example
    // one ending in id/owner_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
