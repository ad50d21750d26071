/*
 * Binds a list-row layout with seven required children under a ConstraintLayout root: avatar,
 * start and end icons, label badge, new-item dot, title and subtitle. Both inflate overloads
 * inflate the row resource and hand the root to bind. bind resolves the children by ID in
 * alphabetical field order and builds the binding only when every lookup succeeds. A missing child
 * raises NullPointerException with that child's resource name, so the first absent ID in that
 * order is the one reported.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.avatar.AvatarView;
import com.zalrorex.liveboard.widget.redesign.badge.LabelBadge;
import com.zalrorex.liveboard.widget.redesign.dot.NewDot;

public final class ListItemLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AvatarView avatar;

  @NonNull
  public final ImageView endIcon;

  @NonNull
  public final LabelBadge labelBadge;

  @NonNull
  public final NewDot newDot;

  @NonNull
  public final ImageView startIcon;

  @NonNull
  public final TextView subTitle;

  @NonNull
  public final TextView title;

  /**
   * The constructor is private, so only bind creates instances, and bind calls it only after every
   * lookup has returned a view, so no field is null.
   */
  private ListItemLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull AvatarView avatar,
      @NonNull ImageView endIcon, @NonNull LabelBadge labelBadge, @NonNull NewDot newDot,
      @NonNull ImageView startIcon, @NonNull TextView subTitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.endIcon = endIcon;
    this.labelBadge = labelBadge;
    this.newDot = newDot;
    this.startIcon = startIcon;
    this.subTitle = subTitle;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching, so layout params are derived from it; with
    // attachToParent true, the parent must be non-null.
    View root = inflater.inflate(R.layout.list_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run avatar, end_icon, label_badge, new_dot, start_icon, sub_title, then title. If
    // both new_dot and title were absent, only new_dot is reported, because the block is left at
    // the first failure.
    missingId: {
      id = R.id.avatar;
      AvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.end_icon;
      ImageView endIcon = ViewBindings.findChildViewById(rootView, id);
      if (endIcon == null) {
        break missingId;
      }

      id = R.id.label_badge;
      LabelBadge labelBadge = ViewBindings.findChildViewById(rootView, id);
      if (labelBadge == null) {
        break missingId;
      }

      id = R.id.new_dot;
      NewDot newDot = ViewBindings.findChildViewById(rootView, id);
      if (newDot == null) {
        break missingId;
      }

      id = R.id.start_icon;
      ImageView startIcon = ViewBindings.findChildViewById(rootView, id);
      if (startIcon == null) {
        break missingId;
      }

      id = R.id.sub_title;
      TextView subTitle = ViewBindings.findChildViewById(rootView, id);
      if (subTitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ListItemLayoutBinding((ConstraintLayout) rootView, avatar, endIcon, labelBadge,
          newDot, startIcon, subTitle, title);
    }
    // getResourceName turns the int ID into its package:type/entry name for the message, and
    // throws if the resources do not know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
