/*
 * Binds the item_padding layout, whose root is a bare View with no children to resolve. bind
 * accepts any non-null view without casting, and getRoot returns it unchanged.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrorex.liveboard.R;

public final class ItemPaddingBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private ItemPaddingBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPaddingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates, then attaches only if asked; attachToParent true needs a non-null parent or addView
   * throws NullPointerException.
   */
  @NonNull
  public static ItemPaddingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_padding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Rejects null with a NullPointerException, since there are no child lookups to fail instead;
   * any view type is accepted.
   */
  @NonNull
  public static ItemPaddingBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemPaddingBinding(rootView);
  }
}
