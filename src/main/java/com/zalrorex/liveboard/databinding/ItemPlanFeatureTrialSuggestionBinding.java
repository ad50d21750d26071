/*
 * Wraps the item_plan_feature_trial_suggestion layout so callers reach its one text view,
 * featureName, through a typed field instead of repeated lookups. Both inflate overloads end in
 * bind, which finds the child by id and then builds the binding around a LinearLayout root.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class ItemPlanFeatureTrialSuggestionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView featureName;

  private ItemPlanFeatureTrialSuggestionBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView featureName) {
    this.rootView = rootView;
    this.featureName = featureName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlanFeatureTrialSuggestionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlanFeatureTrialSuggestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attaching false lets the inflater give the root layout params from
    // parent, and attaching is done separately below. When attachToParent is true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.item_plan_feature_trial_suggestion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlanFeatureTrialSuggestionBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the id that failed,
    // so the exception below can name that view.
    missingId: {
      id = R.id.feature_name;
      AppCompatTextView featureName = ViewBindings.findChildViewById(rootView, id);
      if (featureName == null) {
        break missingId;
      }

      return new ItemPlanFeatureTrialSuggestionBinding((LinearLayout) rootView, featureName);
    }
    // getResourceName returns the "package:type/entry" form, so a missing child gives a message
    // ending in com.zalrorex.liveboard:id/feature_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
