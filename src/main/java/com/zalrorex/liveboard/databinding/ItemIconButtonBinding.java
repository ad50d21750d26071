/*
 * Gives typed access to the item_icon_button layout, whose root is the IconButton itself. inflate
 * builds and optionally attaches the view, then bind casts that root. bind stores it both as
 * rootView and as the public field root, so both name one object.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;

public final class ItemIconButtonBinding implements ViewBinding {
  @NonNull
  private final IconButton rootView;

  @NonNull
  public final IconButton root;

  private ItemIconButtonBinding(@NonNull IconButton rootView, @NonNull IconButton root) {
    this.rootView = rootView;
    this.root = root;
  }

  @Override
  @NonNull
  public IconButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIconButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_icon_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIconButtonBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A view that is not an IconButton throws ClassCastException here; no child lookup is done,
    // since the only bound view is the root.
    IconButton root = (IconButton) rootView;

    return new ItemIconButtonBinding((IconButton) rootView, root);
  }
}
