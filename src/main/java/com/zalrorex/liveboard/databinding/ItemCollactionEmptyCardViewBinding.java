/*
 * Binds item_collaction_empty_card_view: a FrameLayout root wrapping one EmptyCardView with id
 * empty_card_item_view, exposed as emptyCardItemView. inflate inflates the layout and hands the
 * root to bind, which either returns a binding with that child set or throws naming the missing
 * id.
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
import com.zalrorex.liveboard.widget.redesign.emptylistitem.EmptyCardView;

public final class ItemCollactionEmptyCardViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Found by id under the root; a view with this id but of another type makes bind throw
   * ClassCastException.
   */
  @NonNull
  public final EmptyCardView emptyCardItemView;

  private ItemCollactionEmptyCardViewBinding(@NonNull FrameLayout rootView,
      @NonNull EmptyCardView emptyCardItemView) {
    this.rootView = rootView;
    this.emptyCardItemView = emptyCardItemView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCollactionEmptyCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCollactionEmptyCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout root, not the parent, is returned because attachToRoot is false.
    View root = inflater.inflate(R.layout.item_collaction_empty_card_view, parent, false);
    // A null parent with attachToParent true fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCollactionEmptyCardViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.empty_card_item_view;
      EmptyCardView emptyCardItemView = ViewBindings.findChildViewById(rootView, id);
      if (emptyCardItemView == null) {
        break missingId;
      }

      return new ItemCollactionEmptyCardViewBinding((FrameLayout) rootView, emptyCardItemView);
    }
    // Reached only when empty_card_item_view is absent, so id still holds that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
