/*
 * Gives typed access to the item_live_session layout: a ConstraintLayout root with a delete
 * IconButton, a join TextButton, text views for inviter, message, session name and elapsed time,
 * and an optional sub-message. inflate builds the tree, attaches it only on request and defers to
 * bind, which looks up each child by id. Six children are required and fail the bind when absent;
 * msg_sub is the one view allowed to be missing.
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
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class ItemLiveSessionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final IconButton delete;

  @NonNull
  public final TextView inviter;

  @NonNull
  public final TextButton join;

  @NonNull
  public final TextView msg;

  /**
   * Null when the bound view tree has no msg_sub view; callers must check it before use.
   */
  @Nullable
  public final TextView msgSub;

  @NonNull
  public final TextView sessionName;

  @NonNull
  public final TextView timeAgo;

  private ItemLiveSessionBinding(@NonNull ConstraintLayout rootView, @NonNull IconButton delete,
      @NonNull TextView inviter, @NonNull TextButton join, @NonNull TextView msg,
      @Nullable TextView msgSub, @NonNull TextView sessionName, @NonNull TextView timeAgo) {
    this.rootView = rootView;
    this.delete = delete;
    this.inviter = inviter;
    this.join = join;
    this.msg = msg;
    this.msgSub = msgSub;
    this.sessionName = sessionName;
    this.timeAgo = timeAgo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLiveSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLiveSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_live_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLiveSessionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each required lookup sets id first, so a break reports the first missing view in this order.
    // For example, with join absent, id is R.id.join when control leaves the block, and msg,
    // session_name and time_ago are never looked up.
    missingId: {
      id = R.id.delete;
      IconButton delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.inviter;
      TextView inviter = ViewBindings.findChildViewById(rootView, id);
      if (inviter == null) {
        break missingId;
      }

      id = R.id.join;
      TextButton join = ViewBindings.findChildViewById(rootView, id);
      if (join == null) {
        break missingId;
      }

      id = R.id.msg;
      TextView msg = ViewBindings.findChildViewById(rootView, id);
      if (msg == null) {
        break missingId;
      }

      id = R.id.msg_sub;
      // No null check follows, so a missing msg_sub neither breaks out nor changes the reported
      // id; the next line overwrites id anyway.
      TextView msgSub = ViewBindings.findChildViewById(rootView, id);

      id = R.id.session_name;
      TextView sessionName = ViewBindings.findChildViewById(rootView, id);
      if (sessionName == null) {
        break missingId;
      }

      id = R.id.time_ago;
      TextView timeAgo = ViewBindings.findChildViewById(rootView, id);
      if (timeAgo == null) {
        break missingId;
      }

      // msgSub may be null here; all other arguments passed their null checks.
      return new ItemLiveSessionBinding((ConstraintLayout) rootView, delete, inviter, join, msg,
          msgSub, sessionName, timeAgo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
