/*
 * Binds the fragment_settings layout, whose CoordinatorLayout root contains an AppBarLayout, a
 * Toolbar, a header ConstraintLayout and the account name, email and image views. Callers either
 * inflate, which builds the tree and passes it to bind, or bind an existing root. bind finds the
 * eight required children in a fixed order and constructs the binding only when all are present;
 * the first one that is absent stops the search and is reported in a NullPointerException.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.zalrorex.liveboard.R;

/**
 * A view binding for the fragment_settings layout, giving access to its views.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Root given to bind and returned by getRoot typed as CoordinatorLayout; the other fields are
   * views found beneath it.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView accountEmail;

  @NonNull
  public final ImageView accountImage;

  @NonNull
  public final TextView accountName;

  @NonNull
  public final AppBarLayout appbarLayout;

  @NonNull
  public final ConstraintLayout headerLayout;

  @NonNull
  public final ImageView pickAccountImageButton;

  @NonNull
  public final TextView settingsTitle;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Called only from bind after every lookup succeeded, so no argument is null.
   */
  private FragmentSettingsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView accountEmail, @NonNull ImageView accountImage,
      @NonNull TextView accountName, @NonNull AppBarLayout appbarLayout,
      @NonNull ConstraintLayout headerLayout, @NonNull ImageView pickAccountImageButton,
      @NonNull TextView settingsTitle, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.accountEmail = accountEmail;
    this.accountImage = accountImage;
    this.accountName = accountName;
    this.appbarLayout = appbarLayout;
    this.headerLayout = headerLayout;
    this.pickAccountImageButton = pickAccountImageButton;
    this.settingsTitle = settingsTitle;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attachment; the root then has no LayoutParams from a
   * parent.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is the CoordinatorLayout root, not parent; attachment,
    // if requested, follows via addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a CoordinatorLayout, since the return casts it; lookups follow field order,
   * so with both accountImage and toolbar missing, the search stops at accountImage and that is
   * the id reported.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.accountEmail;
      TextView accountEmail = ViewBindings.findChildViewById(rootView, id);
      if (accountEmail == null) {
        break missingId;
      }

      id = R.id.accountImage;
      ImageView accountImage = ViewBindings.findChildViewById(rootView, id);
      if (accountImage == null) {
        break missingId;
      }

      id = R.id.accountName;
      TextView accountName = ViewBindings.findChildViewById(rootView, id);
      if (accountName == null) {
        break missingId;
      }

      id = R.id.appbarLayout;
      AppBarLayout appbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appbarLayout == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      ConstraintLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.pickAccountImageButton;
      ImageView pickAccountImageButton = ViewBindings.findChildViewById(rootView, id);
      if (pickAccountImageButton == null) {
        break missingId;
      }

      id = R.id.settingsTitle;
      TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new FragmentSettingsBinding((CoordinatorLayout) rootView, accountEmail, accountImage,
          accountName, appbarLayout, headerLayout, pickAccountImageButton, settingsTitle, toolbar);
    }
    // Only a break reaches this line, leaving id set to the missing child, which getResourceName
    // expands into package:type/name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
