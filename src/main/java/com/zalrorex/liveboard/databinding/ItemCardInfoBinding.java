/*
 * Wraps the item_card_info layout, whose root is itself a CardInfo view with no child views bound,
 * so the binding holds only that root. inflate inflates the layout and passes the root to bind,
 * which rejects null and casts.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.card.CardInfo;

public final class ItemCardInfoBinding implements ViewBinding {
  @NonNull
  private final CardInfo rootView;

  private ItemCardInfoBinding(@NonNull CardInfo rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public CardInfo getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCardInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_card_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardInfoBinding bind(@NonNull View rootView) {
    // With no child lookups there is no id to report, so a null root is signalled with the
    // parameter name instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The layout's top view must be a CardInfo, otherwise this cast throws ClassCastException.
    return new ItemCardInfoBinding((CardInfo) rootView);
  }
}
