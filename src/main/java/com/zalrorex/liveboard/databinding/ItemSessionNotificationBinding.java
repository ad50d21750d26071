/*
 * Binds the item_session_notification layout: a LinearLayout root with a TextView for the
 * notification and a CardView behind it. bind resolves the text view first and the card second,
 * and either missing view stops the process with a NullPointerException naming its id. Both
 * inflate overloads end in bind, and the private constructor is reached only when both views are
 * found.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class ItemSessionNotificationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sessionNotification;

  @NonNull
  public final CardView sessionNotificationBackground;

  private ItemSessionNotificationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView sessionNotification,
      @NonNull CardView sessionNotificationBackground) {
    this.rootView = rootView;
    this.sessionNotification = sessionNotification;
    this.sessionNotificationBackground = sessionNotificationBackground;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent, while attaching happens below. When attachToParent is true,
    // parent must be non-null.
    View root = inflater.inflate(R.layout.item_session_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionNotificationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order decides what is reported: if both views are absent, only session_notification
      // is named, because the first break skips the card lookup.
      id = R.id.session_notification;
      TextView sessionNotification = ViewBindings.findChildViewById(rootView, id);
      if (sessionNotification == null) {
        break missingId;
      }

      id = R.id.session_notification_background;
      // The search is by id alone. If the view with this id is not a CardView, the assignment
      // fails with ClassCastException.
      CardView sessionNotificationBackground = ViewBindings.findChildViewById(rootView, id);
      if (sessionNotificationBackground == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after both lookups pass, so a root of another type
      // fails here.
      return new ItemSessionNotificationBinding((LinearLayout) rootView, sessionNotification,
          sessionNotificationBackground);
    }
    // For a missing card, the message ends in
    // com.zalrorex.liveboard:id/session_notification_background.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
