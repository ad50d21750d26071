/*
 * Gives typed access to the screen_call_notification layout, whose root is a
 * SwipeCollapsibleLayout holding an avatar, a join button, a LinearLayout and a title. inflate
 * builds the tree from that resource, and bind finds the four children by id before the private
 * constructor stores them with the root. If any child is missing, bind throws rather than return a
 * partial binding.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout;
import com.zalrorex.liveboard.widget.redesign.avatar.AvatarView;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class ScreenCallNotificationBinding implements ViewBinding {
  @NonNull
  private final SwipeCollapsibleLayout rootView;

  @NonNull
  public final AvatarView avatar;

  @NonNull
  public final TextButton joinButton;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final TextView title;

  private ScreenCallNotificationBinding(@NonNull SwipeCollapsibleLayout rootView,
      @NonNull AvatarView avatar, @NonNull TextButton joinButton,
      @NonNull LinearLayout linearLayout, @NonNull TextView title) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.joinButton = joinButton;
    this.linearLayout = linearLayout;
    this.title = title;
  }

  /**
   * Returns the root as SwipeCollapsibleLayout, narrowing the View type that ViewBinding declares,
   * so callers can use its own methods without a cast.
   */
  @Override
  @NonNull
  public SwipeCollapsibleLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenCallNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenCallNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attach is false here, the inflater returns the layout root instead of parent. That
    // root is what bind expects, and it is added to parent only when attachToParent is true.
    View root = inflater.inflate(R.layout.screen_call_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenCallNotificationBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    missingId: {
      id = R.id.avatar;
      AvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.join_button;
      TextButton joinButton = ViewBindings.findChildViewById(rootView, id);
      if (joinButton == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      // The title id is looked up only under rootView, so a view with the same id elsewhere in the
      // window cannot be matched here.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout root to be a SwipeCollapsibleLayout.
      return new ScreenCallNotificationBinding((SwipeCollapsibleLayout) rootView, avatar, joinButton,
          linearLayout, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
