/*
 * Binds the layout_assessment_empty_view layout: a LinearLayout root holding an action button of
 * the app's TextButton widget and a description TextView. bind looks up the button before the
 * description, and if either is missing it throws a NullPointerException that names it. Both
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class LayoutAssessmentEmptyViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextButton actionButton;

  @NonNull
  public final TextView description;

  private LayoutAssessmentEmptyViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextButton actionButton, @NonNull TextView description) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.description = description;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAssessmentEmptyViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAssessmentEmptyViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives the root its layout params while attaching is deferred. When attachToParent is
    // true, parent must be non-null.
    View root = inflater.inflate(R.layout.layout_assessment_empty_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAssessmentEmptyViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If both children are absent, only action_button is reported, because its break skips the
      // description lookup.
      id = R.id.action_button;
      TextButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.description;
      // The search uses only the id, so a view with this id that is not a TextView fails with
      // ClassCastException.
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      // The cast to LinearLayout runs only after both lookups pass, so a root of another type
      // fails here.
      return new LayoutAssessmentEmptyViewBinding((LinearLayout) rootView, actionButton, description);
    }
    // For a missing description, the message ends in com.zalrorex.liveboard:id/description.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
