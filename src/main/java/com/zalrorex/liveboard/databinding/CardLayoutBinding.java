/*
 * Binds the card_layout resource, whose ConstraintLayout root holds three required children.
 * inflate builds the tree and bind finds the children by id, throwing a NullPointerException if
 * any is missing, so every field of a returned binding is set.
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
import com.zalrorex.liveboard.widget.redesign.card.CardThumbnail;

public final class CardLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as plain View, so bind accepts any view class at card_divider.
   */
  @NonNull
  public final View cardDivider;

  @NonNull
  public final CardInfo cardInfo;

  @NonNull
  public final CardThumbnail cardThumbnail;

  private CardLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull View cardDivider,
      @NonNull CardInfo cardInfo, @NonNull CardThumbnail cardThumbnail) {
    this.rootView = rootView;
    this.cardDivider = cardDivider;
    this.cardInfo = cardInfo;
    this.cardThumbnail = cardThumbnail;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the caller must add getRoot() to a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Same inflate-then-add pattern: parent only supplies layout params here, and addView on a
    // null parent throws when attachToParent is true.
    View root = inflater.inflate(R.layout.card_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required child view that is missing.
    int id;
    missingId: {
      // Checked in the order card_divider, card_info, card_thumbnail, and the first one not found
      // is the one reported.
      id = R.id.card_divider;
      View cardDivider = ViewBindings.findChildViewById(rootView, id);
      if (cardDivider == null) {
        break missingId;
      }

      id = R.id.card_info;
      CardInfo cardInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardInfo == null) {
        break missingId;
      }

      id = R.id.card_thumbnail;
      CardThumbnail cardThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (cardThumbnail == null) {
        break missingId;
      }

      return new CardLayoutBinding((ConstraintLayout) rootView, cardDivider, cardInfo,
          cardThumbnail);
    }
    // Reports the missing id by resource name rather than by number, for example the entry
    // card_info when that child is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
