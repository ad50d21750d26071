/*
 * Inflates the item_page_indicator layout, whose root is itself the indicator ImageView, and
 * exposes that view both as the root and as indicatorImage. The inflate overloads lead into bind,
 * which needs no child lookup.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrorex.liveboard.R;

public final class ItemPageIndicatorBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView indicatorImage;

  private ItemPageIndicatorBinding(@NonNull ImageView rootView,
      @NonNull ImageView indicatorImage) {
    this.rootView = rootView;
    this.indicatorImage = indicatorImage;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPageIndicatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPageIndicatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_page_indicator, parent, false);
    // Inflation never attaches on its own, so a null parent with attachToParent true fails here at
    // addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPageIndicatorBinding bind(@NonNull View rootView) {
    // With no children to find, the only checks are this null test and the cast below, which
    // throws ClassCastException if the given view is not an ImageView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    ImageView indicatorImage = (ImageView) rootView;

    return new ItemPageIndicatorBinding((ImageView) rootView, indicatorImage);
  }
}
