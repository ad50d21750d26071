/*
 * Binds the screen_notification layout, whose root LinearLayout is itself the only exposed view.
 * bind looks nothing up by id; it only checks for null and casts.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrorex.liveboard.R;

public final class ScreenNotificationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout notificationContainer;

  private ScreenNotificationBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout notificationContainer) {
    this.rootView = rootView;
    this.notificationContainer = notificationContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.screen_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenNotificationBinding bind(@NonNull View rootView) {
    // The @NonNull annotation is not enforced at runtime, so a null root is rejected here with the
    // parameter's name as the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // notificationContainer and rootView are the same object; a root that is not a LinearLayout
    // throws ClassCastException here.
    LinearLayout notificationContainer = (LinearLayout) rootView;

    return new ScreenNotificationBinding((LinearLayout) rootView, notificationContainer);
  }
}
