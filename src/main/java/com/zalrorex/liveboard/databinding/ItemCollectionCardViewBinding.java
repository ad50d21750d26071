/*
 * Binds item_collection_card_view: a FrameLayout root around one Card view with id card_item_view,
 * exposed as cardItemView. inflate inflates the layout and calls bind. bind returns a binding only
 * when the card is found and otherwise throws with the id's resource name.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.card.Card;

public final class ItemCollectionCardViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Card cardItemView;

  private ItemCollectionCardViewBinding(@NonNull FrameLayout rootView,
      @NonNull Card cardItemView) {
    this.rootView = rootView;
    this.cardItemView = cardItemView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCollectionCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCollectionCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the layout root; a given parent still supplies
    // layout params.
    View root = inflater.inflate(R.layout.item_collection_card_view, parent, false);
    // Needs a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCollectionCardViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // A missing card leaves id at R.id.card_item_view when the block is left.
    missingId: {
      id = R.id.card_item_view;
      Card cardItemView = ViewBindings.findChildViewById(rootView, id);
      if (cardItemView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout.
      return new ItemCollectionCardViewBinding((FrameLayout) rootView, cardItemView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
