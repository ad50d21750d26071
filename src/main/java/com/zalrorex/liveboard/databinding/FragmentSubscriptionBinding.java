/*
 * Holds typed references to the fragment_subscription layout's root FrameLayout and to the
 * fourteen views found inside it by id, so callers read fields instead of calling findViewById.
 * Callers get an instance from either inflate overload, which inflates the layout and hands the
 * root to bind, or by calling bind on a view that already holds this layout. bind looks up each
 * required id in a fixed order and builds the object only when all fourteen are found; otherwise
 * it throws naming the first absent id. All fields are final and set once, so the references stay
 * tied to one view tree.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.zalrorex.liveboard.R;

public final class FragmentSubscriptionBinding implements ViewBinding {
  /**
   * Root of the bound tree: the same view passed to bind, cast to FrameLayout, and returned
   * unchanged by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView aboutBill;

  @NonNull
  public final TextView aboutManageSubscription;

  @NonNull
  public final MaterialCardView appPaymentButton;

  @NonNull
  public final MaterialCardView cancelSubscriptionButton;

  @NonNull
  public final ProgressBar cancelSubscriptionProgress;

  @NonNull
  public final TextView cancelSubscriptionText;

  @NonNull
  public final RecyclerView featuresListRecycler;

  @NonNull
  public final ImageView premiumIcon;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextView settingsTitle;

  @NonNull
  public final TextView startedDate;

  @NonNull
  public final TextView title;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final MaterialCardView upgradeButton;

  /**
   * Private, so instances come only from bind, which passes views it has already checked for null;
   * the constructor only stores them.
   */
  private FragmentSubscriptionBinding(@NonNull FrameLayout rootView, @NonNull TextView aboutBill,
      @NonNull TextView aboutManageSubscription, @NonNull MaterialCardView appPaymentButton,
      @NonNull MaterialCardView cancelSubscriptionButton,
      @NonNull ProgressBar cancelSubscriptionProgress, @NonNull TextView cancelSubscriptionText,
      @NonNull RecyclerView featuresListRecycler, @NonNull ImageView premiumIcon,
      @NonNull NestedScrollView scrollView, @NonNull TextView settingsTitle,
      @NonNull TextView startedDate, @NonNull TextView title, @NonNull Toolbar toolbar,
      @NonNull MaterialCardView upgradeButton) {
    this.rootView = rootView;
    this.aboutBill = aboutBill;
    this.aboutManageSubscription = aboutManageSubscription;
    this.appPaymentButton = appPaymentButton;
    this.cancelSubscriptionButton = cancelSubscriptionButton;
    this.cancelSubscriptionProgress = cancelSubscriptionProgress;
    this.cancelSubscriptionText = cancelSubscriptionText;
    this.featuresListRecycler = featuresListRecycler;
    this.premiumIcon = premiumIcon;
    this.scrollView = scrollView;
    this.settingsTitle = settingsTitle;
    this.startedDate = startedDate;
    this.title = title;
    this.toolbar = toolbar;
    this.upgradeButton = upgradeButton;
  }

  /**
   * Returns the layout's own top view, not any parent passed to inflate.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container; use the
   * three-argument form when a parent is known.
   */
  @NonNull
  public static FragmentSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so LayoutInflater returns the layout's own root rather than the
    // parent, while a non-null parent still supplies layout params for that root.
    View root = inflater.inflate(R.layout.fragment_subscription, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it
    // directly; the view is added after inflation so bind still receives the layout root.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks views in the listed order and stops at the first id not found under rootView; rootView
   * must be a FrameLayout or the cast at the end throws ClassCastException.
   */
  @NonNull
  public static FragmentSubscriptionBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // A successful pass returns from inside this labeled block and never reaches the code after
    // it; a failed lookup leaves id holding that lookup's id.
    missingId: {
      id = R.id.aboutBill;
      TextView aboutBill = ViewBindings.findChildViewById(rootView, id);
      if (aboutBill == null) {
        break missingId;
      }

      id = R.id.aboutManageSubscription;
      TextView aboutManageSubscription = ViewBindings.findChildViewById(rootView, id);
      if (aboutManageSubscription == null) {
        break missingId;
      }

      id = R.id.appPaymentButton;
      MaterialCardView appPaymentButton = ViewBindings.findChildViewById(rootView, id);
      if (appPaymentButton == null) {
        break missingId;
      }

      id = R.id.cancelSubscriptionButton;
      MaterialCardView cancelSubscriptionButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelSubscriptionButton == null) {
        break missingId;
      }

      id = R.id.cancelSubscriptionProgress;
      ProgressBar cancelSubscriptionProgress = ViewBindings.findChildViewById(rootView, id);
      if (cancelSubscriptionProgress == null) {
        break missingId;
      }

      id = R.id.cancelSubscriptionText;
      TextView cancelSubscriptionText = ViewBindings.findChildViewById(rootView, id);
      if (cancelSubscriptionText == null) {
        break missingId;
      }

      id = R.id.featuresListRecycler;
      RecyclerView featuresListRecycler = ViewBindings.findChildViewById(rootView, id);
      if (featuresListRecycler == null) {
        break missingId;
      }

      id = R.id.premiumIcon;
      ImageView premiumIcon = ViewBindings.findChildViewById(rootView, id);
      if (premiumIcon == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.settingsTitle;
      TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitle == null) {
        break missingId;
      }

      id = R.id.startedDate;
      TextView startedDate = ViewBindings.findChildViewById(rootView, id);
      if (startedDate == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Last required view; only after this check passes are all fourteen references known to be
      // non-null.
      id = R.id.upgradeButton;
      MaterialCardView upgradeButton = ViewBindings.findChildViewById(rootView, id);
      if (upgradeButton == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a FrameLayout; a different root type fails
      // here rather than in the lookups.
      return new FragmentSubscriptionBinding((FrameLayout) rootView, aboutBill,
          aboutManageSubscription, appPaymentButton, cancelSubscriptionButton,
          cancelSubscriptionProgress, cancelSubscriptionText, featuresListRecycler, premiumIcon,
          scrollView, settingsTitle, startedDate, title, toolbar, upgradeButton);
    }
    // Example: if every lookup succeeds up to toolbar and it is missing, id equals R.id.toolbar
    // here and getResourceName turns it into its full package:type/entry name. The message names
    // only that view, even if upgradeButton is missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
