/*
 * Binds the item_upgrade_dialog layout: a LinearLayout root holding a description TextView, a
 * thumbnail ImageView and a title TextView. bind resolves the three in that order and throws at
 * the first one missing, naming its id. Only a full set reaches the private constructor, and both
 * inflate overloads end in bind.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class ItemUpgradeDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView thumbnailView;

  @NonNull
  public final TextView title;

  private ItemUpgradeDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView description,
      @NonNull ImageView thumbnailView, @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.thumbnailView = thumbnailView;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUpgradeDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUpgradeDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent without attaching. When attachToParent is true, parent must
    // be non-null for the addView below.
    View root = inflater.inflate(R.layout.item_upgrade_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUpgradeDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each lookup sets id first, so the labeled break leaves the failing id for the message. For
      // example, if thumbnail_view is absent, the title lookup never runs.
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.thumbnail_view;
      ImageView thumbnailView = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailView == null) {
        break missingId;
      }

      // The search uses only the id, so a view with this id that is not a TextView fails the
      // assignment with ClassCastException.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast only after all three lookups succeed, so a non-LinearLayout root fails
      // here rather than earlier.
      return new ItemUpgradeDialogBinding((LinearLayout) rootView, description, thumbnailView,
          title);
    }
    // With thumbnail_view missing, the message reads "Missing required view with ID:
    // com.zalrorex.liveboard:id/thumbnail_view".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
