/*
 * Binds the screen_shape_options layout, whose root is a RecyclerView exposed both through getRoot
 * and as shapesLayout. inflate delegates to bind, which needs no child lookups, so the only
 * failures are a null root or a root of another type.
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

public final class ScreenShapeOptionsBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView shapesLayout;

  private ScreenShapeOptionsBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView shapesLayout) {
    this.rootView = rootView;
    this.shapesLayout = shapesLayout;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenShapeOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenShapeOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.screen_shape_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenShapeOptionsBinding bind(@NonNull View rootView) {
    // This check is explicit because @NonNull alone does not stop a null argument at runtime.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The same view fills both fields; the cast fails with ClassCastException if the layout's root
    // is not a RecyclerView.
    RecyclerView shapesLayout = (RecyclerView) rootView;

    return new ScreenShapeOptionsBinding((RecyclerView) rootView, shapesLayout);
  }
}
