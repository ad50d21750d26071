/*
 * Binds the graph-editing layout: inflate builds the view tree from its resource, and bind
 * collects the apply button, web view, progress bar, toolbar and top divider into final fields.
 * All five are required, so bind either returns a complete object or throws a
 * NullPointerException. The exception names the first id it could not find, checked in the order
 * the fields are declared.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class FragmentEditGraphBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatImageView applyButton;

  @NonNull
  public final WebView graphView;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Required here, unlike the nullable toolbar of the formula binding, so it is never null once
   * bind returns.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final View topDivider;

  private FragmentEditGraphBinding(@NonNull View rootView,
      @NonNull AppCompatImageView applyButton, @NonNull WebView graphView,
      @NonNull ProgressBar progressBar, @NonNull Toolbar toolbar, @NonNull View topDivider) {
    this.rootView = rootView;
    this.applyButton = applyButton;
    this.graphView = graphView;
    this.progressBar = progressBar;
    this.toolbar = toolbar;
    this.topDivider = topDivider;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditGraphBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditGraphBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens below and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_edit_graph, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditGraphBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block to the error below.
    int id;
    // id is set just before each lookup, so after a break it still holds the id that returned
    // null. For example, if progress_bar is absent, id is R.id.progress_bar, and the toolbar and
    // topDivider lookups never run.
    missingId: {
      id = R.id.apply_button;
      AppCompatImageView applyButton = ViewBindings.findChildViewById(rootView, id);
      if (applyButton == null) {
        break missingId;
      }

      id = R.id.graph_view;
      WebView graphView = ViewBindings.findChildViewById(rootView, id);
      if (graphView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.topDivider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      return new FragmentEditGraphBinding(rootView, applyButton, graphView, progressBar,
          toolbar, topDivider);
    }
    // For example, this gives "com.zalrorex.liveboard:id/graph_view" when the web view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
