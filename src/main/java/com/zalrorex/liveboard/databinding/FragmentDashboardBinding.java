/*
 * Collects the views of the fragment_dashboard layout under its ConstraintLayout root: a
 * LabelBadge, the NavBar, a divider View, a NotificationView and a ViewPager2. inflate creates the
 * tree and always ends in bind, which can also be used on a view tree that already exists. bind
 * checks the five ids in order and either returns a fully populated instance or throws for the
 * first one that is absent.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.badge.LabelBadge;
import com.zalrorex.liveboard.widget.redesign.bottomnavbar.NavBar;
import com.zalrorex.liveboard.widget.redesign.notification.NotificationView;

public final class FragmentDashboardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LabelBadge badgeNew;

  @NonNull
  public final NavBar bottomNavigation;

  @NonNull
  public final View cardDivider;

  @NonNull
  public final NotificationView notificationView;

  /**
   * The binding only holds this ViewPager2 reference; it sets no adapter and configures nothing.
   */
  @NonNull
  public final ViewPager2 pager;

  private FragmentDashboardBinding(@NonNull ConstraintLayout rootView,
      @NonNull LabelBadge badgeNew, @NonNull NavBar bottomNavigation, @NonNull View cardDivider,
      @NonNull NotificationView notificationView, @NonNull ViewPager2 pager) {
    this.rootView = rootView;
    this.badgeNew = badgeNew;
    this.bottomNavigation = bottomNavigation;
    this.cardDivider = cardDivider;
    this.notificationView = notificationView;
    this.pager = pager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload passes no parent and no attaching, so the caller adds getRoot() to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    // Adding the root after inflation, instead of through the inflater's attach flag, means the
    // returned root is always the layout's own root view and never parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This is the first lookup. If badge_new is missing, nothing further is searched and the
      // message names badge_new.
      id = R.id.badge_new;
      LabelBadge badgeNew = ViewBindings.findChildViewById(rootView, id);
      if (badgeNew == null) {
        break missingId;
      }

      id = R.id.bottom_navigation;
      NavBar bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.card_divider;
      View cardDivider = ViewBindings.findChildViewById(rootView, id);
      if (cardDivider == null) {
        break missingId;
      }

      id = R.id.notification_view;
      NotificationView notificationView = ViewBindings.findChildViewById(rootView, id);
      if (notificationView == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // Here all five views were found. The root must be a ConstraintLayout, or the cast throws.
      return new FragmentDashboardBinding((ConstraintLayout) rootView, badgeNew, bottomNavigation,
          cardDivider, notificationView, pager);
    }
    // getResourceName turns the int id into its package:type/entry form, so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
