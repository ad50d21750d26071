/*
 * Gives typed access to the item_group layout: a ConstraintLayout root wrapping one CardInfo view
 * with id group_card_item. inflate inflates the layout, attaches it only on request, and passes
 * the root to bind. bind finds the card and wraps both views, or throws if the card is missing.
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

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.card.CardInfo;

public final class ItemGroupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardInfo groupCardItem;

  private ItemGroupBinding(@NonNull ConstraintLayout rootView, @NonNull CardInfo groupCardItem) {
    this.rootView = rootView;
    this.groupCardItem = groupCardItem;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.group_card_item;
      // findChildViewById searches the root's children and their descendants, not the root itself,
      // and returns null when no view has the id.
      CardInfo groupCardItem = ViewBindings.findChildViewById(rootView, id);
      if (groupCardItem == null) {
        break missingId;
      }

      // The root is cast without a check, so a view whose root is not a ConstraintLayout throws
      // ClassCastException here.
      return new ItemGroupBinding((ConstraintLayout) rootView, groupCardItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
