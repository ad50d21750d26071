/*
 * Gives typed access to the views of the notification_view layout. inflate builds the tree from
 * that layout resource and hands the root to bind, which finds the end icon, action button, start
 * icon, subtitle and title by id and passes them with the root to the private constructor. bind
 * also works alone on a tree inflated elsewhere, provided its root is a ConstraintLayout that
 * holds all five ids.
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
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class NotificationViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView endIcon;

  @NonNull
  public final TextButton notificationAction;

  @NonNull
  public final ImageView startIcon;

  @NonNull
  public final TextView subTitle;

  @NonNull
  public final TextView title;

  private NotificationViewBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView endIcon,
      @NonNull TextButton notificationAction, @NonNull ImageView startIcon,
      @NonNull TextView subTitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.endIcon = endIcon;
    this.notificationAction = notificationAction;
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
  public static NotificationViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build the root's layout params for it, but
    // attaching is left to the check below. With attachToParent true, parent must be non-null
    // because addView is called on it.
    View root = inflater.inflate(R.layout.notification_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationViewBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    // A break leaves id holding the lookup that failed, and later ids are never searched. If
    // end_icon is found but notification_action is not, the break happens with id set to
    // R.id.notification_action.
    missingId: {
      id = R.id.end_icon;
      ImageView endIcon = ViewBindings.findChildViewById(rootView, id);
      if (endIcon == null) {
        break missingId;
      }

      id = R.id.notification_action;
      TextButton notificationAction = ViewBindings.findChildViewById(rootView, id);
      if (notificationAction == null) {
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

      // The cast needs the layout's root to be a ConstraintLayout, or a ClassCastException is
      // thrown.
      return new NotificationViewBinding((ConstraintLayout) rootView, endIcon, notificationAction,
          startIcon, subTitle, title);
    }
    // getResourceName maps the int id back to its package:type/entry name, so the message ends in
    // something like id/notification_action.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
