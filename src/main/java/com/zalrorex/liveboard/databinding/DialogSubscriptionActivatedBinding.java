/*
 * Binds the subscription-activated dialog layout: a TextButton, a message and a title under a
 * LinearLayout root. inflate creates the tree from R.layout.dialog_subscription_activated and
 * hands the root to bind. bind checks the three views in the order button, message, title. If one
 * is absent it throws a NullPointerException with that view's name, and no holder is built.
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
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

/**
 * Holds typed references to the views of dialog_subscription_activated.
 */
public final class DialogSubscriptionActivatedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextButton button;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView title;

  private DialogSubscriptionActivatedBinding(@NonNull LinearLayout rootView,
      @NonNull TextButton button, @NonNull TextView message, @NonNull TextView title) {
    this.rootView = rootView;
    this.button = button;
    this.message = message;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSubscriptionActivatedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSubscriptionActivatedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; attachToParent is honoured only by addView below,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_subscription_activated, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSubscriptionActivatedBinding bind(@NonNull View rootView) {
    int id;
    // Assigning id before each lookup lets the break carry the failing view's id out of the block
    // to the throw below.
    missingId: {
      id = R.id.button;
      TextButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, which throws ClassCastException if the layout's root is
      // a different type.
      return new DialogSubscriptionActivatedBinding((LinearLayout) rootView, button, message, title);
    }
    // getResourceName converts the id into package:type/entry form for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
