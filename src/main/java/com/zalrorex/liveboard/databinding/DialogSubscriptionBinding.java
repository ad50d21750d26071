/*
 * Binds the subscription dialog layout under a ConstraintLayout root. The holder exposes the plan
 * name, price, duration and feature list, a title and description, close and action buttons, a
 * scroll container, and a nested binding for the included plan switcher. inflate builds the tree
 * and calls bind, which checks each required view in a fixed order. The include is found first and
 * then bound through LayoutPlanSwitcherBinding.bind. Of all the views, only thumbnail may be
 * absent without making bind throw.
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
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

/**
 * Holds typed references to the views of dialog_subscription. thumbnail is nullable: a layout
 * variant without it still binds.
 */
public final class DialogSubscriptionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextButton actionButton;

  @NonNull
  public final IconButton closeButton;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView planDuration;

  @NonNull
  public final RecyclerView planFeaturesRecyclerView;

  @NonNull
  public final TextView planName;

  @NonNull
  public final TextView planPrice;

  @NonNull
  public final NestedScrollView scrollView;

  /**
   * A binding for the included plan-switcher layout, not a view; its root is the view found under
   * R.id.tab_layout.
   */
  @NonNull
  public final LayoutPlanSwitcherBinding tabLayout;

  /**
   * Left null when the inflated layout has no R.id.thumbnail view, so any code touching it must
   * check for null first.
   */
  @Nullable
  public final ImageView thumbnail;

  @NonNull
  public final TextView title;

  /**
   * Private, so bind is the only caller; thumbnail is the one argument allowed to be null.
   */
  private DialogSubscriptionBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextButton actionButton, @NonNull IconButton closeButton,
      @NonNull TextView description, @NonNull TextView planDuration,
      @NonNull RecyclerView planFeaturesRecyclerView, @NonNull TextView planName,
      @NonNull TextView planPrice, @NonNull NestedScrollView scrollView,
      @NonNull LayoutPlanSwitcherBinding tabLayout, @Nullable ImageView thumbnail,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.closeButton = closeButton;
    this.description = description;
    this.planDuration = planDuration;
    this.planFeaturesRecyclerView = planFeaturesRecyclerView;
    this.planName = planName;
    this.planPrice = planPrice;
    this.scrollView = scrollView;
    this.tabLayout = tabLayout;
    this.thumbnail = thumbnail;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; a non-null parent only supplies layout params, and
    // addView below attaches, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSubscriptionBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each required lookup, so breaking on a null leaves the failing id for the
    // message; the lookups run in order, so the first absent view is the one named.
    missingId: {
      id = R.id.action_button;
      TextButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.close_button;
      IconButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.plan_duration;
      TextView planDuration = ViewBindings.findChildViewById(rootView, id);
      if (planDuration == null) {
        break missingId;
      }

      id = R.id.plan_features_recycler_view;
      RecyclerView planFeaturesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (planFeaturesRecyclerView == null) {
        break missingId;
      }

      id = R.id.plan_name;
      TextView planName = ViewBindings.findChildViewById(rootView, id);
      if (planName == null) {
        break missingId;
      }

      id = R.id.plan_price;
      TextView planPrice = ViewBindings.findChildViewById(rootView, id);
      if (planPrice == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // The include is first located as a plain View so that a missing include is reported through
      // id like any other required view.
      id = R.id.tab_layout;
      View tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }
      // LayoutPlanSwitcherBinding.bind then checks the included layout's own children, and any
      // failure there is thrown from that call rather than from this block.
      LayoutPlanSwitcherBinding binding_tabLayout = LayoutPlanSwitcherBinding.bind(tabLayout);

      // Optional: only some variants of the layout carry a thumbnail.
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, R.id.thumbnail);

      // The thumbnail lookup does not touch id, which still held R.id.tab_layout, so it is set
      // again here for an absent title to be reported under its own name.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; the cast throws ClassCastException for any other root
      // type.
      return new DialogSubscriptionBinding((ConstraintLayout) rootView, actionButton, closeButton,
          description, planDuration, planFeaturesRecyclerView, planName, planPrice, scrollView,
          binding_tabLayout, thumbnail, title);
    }
    // Converts the failing id to its resource name so the exception identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
