/*
 * Inflates item_plan_feature_current_subscription, a layout that is one AppCompatTextView, and
 * exposes that view both as the root and as textView. The inflate overloads end in bind, which has
 * no children to find and only checks and casts the root.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.zalrorex.liveboard.R;

public final class ItemPlanFeatureCurrentSubscriptionBinding implements ViewBinding {
  @NonNull
  private final AppCompatTextView rootView;

  @NonNull
  public final AppCompatTextView textView;

  private ItemPlanFeatureCurrentSubscriptionBinding(@NonNull AppCompatTextView rootView,
      @NonNull AppCompatTextView textView) {
    this.rootView = rootView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public AppCompatTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlanFeatureCurrentSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlanFeatureCurrentSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching gives the root the parent's layout
    // parameters. The addView below then requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_plan_feature_current_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlanFeatureCurrentSubscriptionBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Both fields point at the same view, and a root of another type throws ClassCastException
    // here.
    AppCompatTextView textView = (AppCompatTextView) rootView;

    return new ItemPlanFeatureCurrentSubscriptionBinding((AppCompatTextView) rootView, textView);
  }
}
