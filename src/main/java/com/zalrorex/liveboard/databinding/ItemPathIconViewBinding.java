/*
 * Inflates item_path_icon_view, a layout made of one PathDataView, and exposes it through getRoot
 * and through the public field root, which hold the same object. bind performs no child lookup,
 * only a null check and a cast.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.PathDataView;

public final class ItemPathIconViewBinding implements ViewBinding {
  @NonNull
  private final PathDataView rootView;

  @NonNull
  public final PathDataView root;

  private ItemPathIconViewBinding(@NonNull PathDataView rootView, @NonNull PathDataView root) {
    this.rootView = rootView;
    this.root = root;
  }

  @Override
  @NonNull
  public PathDataView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPathIconViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPathIconViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent fails at addView, since inflation itself never
    // attaches.
    View root = inflater.inflate(R.layout.item_path_icon_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPathIconViewBinding bind(@NonNull View rootView) {
    // A null view is rejected here because the cast below would accept it and store null in both
    // fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    PathDataView root = (PathDataView) rootView;

    return new ItemPathIconViewBinding((PathDataView) rootView, root);
  }
}
