/*
 * Binds the toolbar_shape_thickness layout, whose root RecyclerView is the only view and appears
 * both as getRoot and as thickness. bind performs no id lookups; it rejects a null root and casts.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.zalrorex.liveboard.R;

public final class ToolbarShapeThicknessBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView thickness;

  private ToolbarShapeThicknessBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView thickness) {
    this.rootView = rootView;
    this.thickness = thickness;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarShapeThicknessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarShapeThicknessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate uses attachToRoot false and attaches separately so parent's layout params still
    // apply; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.toolbar_shape_thickness, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarShapeThicknessBinding bind(@NonNull View rootView) {
    // This runtime guard is needed because the @NonNull annotation does not itself reject null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // thickness aliases the root; a root of any other type fails here with ClassCastException.
    RecyclerView thickness = (RecyclerView) rootView;

    return new ToolbarShapeThicknessBinding((RecyclerView) rootView, thickness);
  }
}
