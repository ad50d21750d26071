/*
 * Inflates item_plan_feature_plans, or binds an existing view, and holds its ConstraintLayout root
 * with two LabelBadge views, a feature name TextView and an SVGImageView start icon. bind resolves
 * the four children by id in declaration order and stops at the first one that is absent, turning
 * its id into a resource name for the NullPointerException message. A returned binding therefore
 * has every field set.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caverock.androidsvg.SVGImageView;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.badge.LabelBadge;

public final class ItemPlanFeaturePlansBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LabelBadge badgeNew;

  @NonNull
  public final LabelBadge badgeSoon;

  @NonNull
  public final TextView featureName;

  @NonNull
  public final SVGImageView startIcon;

  private ItemPlanFeaturePlansBinding(@NonNull ConstraintLayout rootView,
      @NonNull LabelBadge badgeNew, @NonNull LabelBadge badgeSoon, @NonNull TextView featureName,
      @NonNull SVGImageView startIcon) {
    this.rootView = rootView;
    this.badgeNew = badgeNew;
    this.badgeSoon = badgeSoon;
    this.featureName = featureName;
    this.startIcon = startIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlanFeaturePlansBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlanFeaturePlansBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; attachment happens below and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_plan_feature_plans, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlanFeaturePlansBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // If badge_new exists but badge_soon does not, the break leaves id at badge_soon and the
    // message names that view. Later views are not checked.
    missingId: {
      id = R.id.badge_new;
      LabelBadge badgeNew = ViewBindings.findChildViewById(rootView, id);
      if (badgeNew == null) {
        break missingId;
      }

      id = R.id.badge_soon;
      LabelBadge badgeSoon = ViewBindings.findChildViewById(rootView, id);
      if (badgeSoon == null) {
        break missingId;
      }

      id = R.id.feature_name;
      TextView featureName = ViewBindings.findChildViewById(rootView, id);
      if (featureName == null) {
        break missingId;
      }

      id = R.id.start_icon;
      SVGImageView startIcon = ViewBindings.findChildViewById(rootView, id);
      if (startIcon == null) {
        break missingId;
      }

      // Only reached once all four lookups return views. The cast to ConstraintLayout throws
      // ClassCastException for any other root type.
      return new ItemPlanFeaturePlansBinding((ConstraintLayout) rootView, badgeNew, badgeSoon,
          featureName, startIcon);
    }
    // getResourceName gives the package-qualified name of the failed id, which concat appends to
    // the fixed message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
