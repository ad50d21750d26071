/*
 * Binds a member row that shows an avatar, email, full name and an end icon button on a
 * ConstraintLayout root. Inflation goes through bind, which resolves the four children by ID in
 * the order avatar, email, end_icon, full_name. It throws NullPointerException naming the first
 * one not found. Fields are filled only after all lookups succeed, so holders of a binding can use
 * each view without null checks.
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
import com.zalrorex.liveboard.widget.redesign.button.IconButton;

public final class MemberLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AvatarView avatar;

  @NonNull
  public final TextView email;

  /**
   * Here the end_icon ID is typed as an IconButton, so the view found under that ID in this layout
   * must be of that type for the assignment in bind to succeed.
   */
  @NonNull
  public final IconButton endIcon;

  @NonNull
  public final TextView fullName;

  private MemberLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull AvatarView avatar,
      @NonNull TextView email, @NonNull IconButton endIcon, @NonNull TextView fullName) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.email = email;
    this.endIcon = endIcon;
    this.fullName = fullName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MemberLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MemberLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with parent only for layout params; attaching is done manually below when
    // requested, and then parent must be non-null.
    View root = inflater.inflate(R.layout.member_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MemberLayoutBinding bind(@NonNull View rootView) {
    int id;
    // A failing lookup leaves id at its ID and breaks to the throw. For example, an absent
    // full_name after the other three succeed yields a message naming full_name.
    missingId: {
      id = R.id.avatar;
      AvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.end_icon;
      IconButton endIcon = ViewBindings.findChildViewById(rootView, id);
      if (endIcon == null) {
        break missingId;
      }

      id = R.id.full_name;
      TextView fullName = ViewBindings.findChildViewById(rootView, id);
      if (fullName == null) {
        break missingId;
      }

      return new MemberLayoutBinding((ConstraintLayout) rootView, avatar, email, endIcon, fullName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
