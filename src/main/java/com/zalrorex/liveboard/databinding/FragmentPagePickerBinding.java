/*
 * Binds the fragment_page_picker layout: a ConstraintLayout root holding two IconButtons, a
 * RecyclerView, a title TextView, a LinearLayout toolbar and a NotificationView. Callers either
 * inflate, which builds the tree and forwards it to bind, or call bind on an existing root. bind
 * looks the six children up in a fixed order, returns a binding holding them all, and otherwise
 * throws a NullPointerException naming the first id it could not find.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.notification.NotificationView;

/**
 * A view binding for the fragment_page_picker layout, giving access to its views.
 */
public final class FragmentPagePickerBinding implements ViewBinding {
  /**
   * Root passed to bind; getRoot returns it typed as ConstraintLayout so callers need no cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final IconButton addPageButton;

  @NonNull
  public final IconButton closeButton;

  @NonNull
  public final RecyclerView pagesList;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final NotificationView warningNotification;

  private FragmentPagePickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull IconButton addPageButton, @NonNull IconButton closeButton,
      @NonNull RecyclerView pagesList, @NonNull TextView title, @NonNull LinearLayout toolbar,
      @NonNull NotificationView warningNotification) {
    this.rootView = rootView;
    this.addPageButton = addPageButton;
    this.closeButton = closeButton;
    this.pagesList = pagesList;
    this.title = title;
    this.toolbar = toolbar;
    this.warningNotification = warningNotification;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent: the root is left unattached and gets no
   * LayoutParams from a parent.
   */
  @NonNull
  public static FragmentPagePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPagePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so inflate returns the layout root instead of parent; when attachToParent is
    // true the root is added to parent afterwards, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_page_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order, add_page_button first and warning_notification last, so when
   * several children are missing only the earliest is reported; rootView must be a
   * ConstraintLayout or the cast in the return throws ClassCastException.
   */
  @NonNull
  public static FragmentPagePickerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.add_page_button;
      IconButton addPageButton = ViewBindings.findChildViewById(rootView, id);
      if (addPageButton == null) {
        break missingId;
      }

      id = R.id.close_button;
      IconButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.pages_list;
      RecyclerView pagesList = ViewBindings.findChildViewById(rootView, id);
      if (pagesList == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.warning_notification;
      NotificationView warningNotification = ViewBindings.findChildViewById(rootView, id);
      if (warningNotification == null) {
        break missingId;
      }

      return new FragmentPagePickerBinding((ConstraintLayout) rootView, addPageButton, closeButton,
          pagesList, title, toolbar, warningNotification);
    }
    // id still holds the failing lookup, for example close_button when add_page_button was found
    // but close_button was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
