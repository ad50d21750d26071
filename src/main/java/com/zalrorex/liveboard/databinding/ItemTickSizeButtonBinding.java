/*
 * Binds the item_tick_size_button layout, whose root view is the TickSizeButton widget. The public
 * field root and getRoot() return the same object, and bind only checks the root for null and
 * casts it.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.TickSizeButton;

public final class ItemTickSizeButtonBinding implements ViewBinding {
  @NonNull
  private final TickSizeButton rootView;

  @NonNull
  public final TickSizeButton root;

  private ItemTickSizeButtonBinding(@NonNull TickSizeButton rootView, @NonNull TickSizeButton root) {
    this.rootView = rootView;
    this.root = root;
  }

  @Override
  @NonNull
  public TickSizeButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTickSizeButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTickSizeButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The local named root here is a plain View, separate from the field of the same name. parent
    // supplies layout params, and it must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_tick_size_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTickSizeButtonBinding bind(@NonNull View rootView) {
    // A null root gets a NullPointerException labelled "rootView" before any cast is tried.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // If the inflated root is not a TickSizeButton, this cast throws ClassCastException.
    TickSizeButton root = (TickSizeButton) rootView;

    return new ItemTickSizeButtonBinding((TickSizeButton) rootView, root);
  }
}
