/*
 * Gives typed access to the item_divider layout, whose root view is the MaterialDivider itself.
 * Both inflate overloads inflate the layout, attach it to the parent only on request, and hand the
 * root to bind. bind casts and wraps that root, so getRoot and divider return the same view.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.divider.MaterialDivider;
import com.zalrorex.liveboard.R;

public final class ItemDividerBinding implements ViewBinding {
  @NonNull
  private final MaterialDivider rootView;

  @NonNull
  public final MaterialDivider divider;

  private ItemDividerBinding(@NonNull MaterialDivider rootView, @NonNull MaterialDivider divider) {
    this.rootView = rootView;
    this.divider = divider;
  }

  @Override
  @NonNull
  public MaterialDivider getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDividerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDividerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here makes the call return the layout root rather than the parent, so bind
    // receives the divider; the parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.item_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDividerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    MaterialDivider divider = (MaterialDivider) rootView;

    return new ItemDividerBinding((MaterialDivider) rootView, divider);
  }
}
