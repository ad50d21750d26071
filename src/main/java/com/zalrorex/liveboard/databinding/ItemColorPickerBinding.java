/*
 * Binds one item_color_picker cell: a FrameLayout root with a CircleView, two ImageViews rainbow
 * and rainbowNested, and a plain View selectView. inflate inflates the layout and passes the root
 * to bind, which looks up the four ids in order. bind builds the binding only when all four exist,
 * and otherwise throws naming the first absent id. The fields are final references into that one
 * cell.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.avatar.CircleView;

public final class ItemColorPickerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CircleView circleView;

  @NonNull
  public final ImageView rainbow;

  @NonNull
  public final ImageView rainbowNested;

  /**
   * Typed as View, so any widget with this id satisfies the lookup.
   */
  @NonNull
  public final View selectView;

  private ItemColorPickerBinding(@NonNull FrameLayout rootView, @NonNull CircleView circleView,
      @NonNull ImageView rainbow, @NonNull ImageView rainbowNested, @NonNull View selectView) {
    this.rootView = rootView;
    this.circleView = circleView;
    this.rainbow = rainbow;
    this.rainbowNested = rainbowNested;
    this.selectView = selectView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemColorPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemColorPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout root is returned because attachToRoot is false; a parent, if any, only provides
    // layout params.
    View root = inflater.inflate(R.layout.item_color_picker, parent, false);
    // attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemColorPickerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Order is circleView, rainbow, rainbow_nested, selectView. For example, with only
    // rainbow_nested missing, the first two lookups succeed, id is R.id.rainbow_nested at the
    // break, and selectView is never looked up.
    missingId: {
      id = R.id.circleView;
      CircleView circleView = ViewBindings.findChildViewById(rootView, id);
      if (circleView == null) {
        break missingId;
      }

      id = R.id.rainbow;
      ImageView rainbow = ViewBindings.findChildViewById(rootView, id);
      if (rainbow == null) {
        break missingId;
      }

      id = R.id.rainbow_nested;
      ImageView rainbowNested = ViewBindings.findChildViewById(rootView, id);
      if (rainbowNested == null) {
        break missingId;
      }

      id = R.id.selectView;
      View selectView = ViewBindings.findChildViewById(rootView, id);
      if (selectView == null) {
        break missingId;
      }

      // The cast requires the cell root to be a FrameLayout.
      return new ItemColorPickerBinding((FrameLayout) rootView, circleView, rainbow, rainbowNested,
          selectView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
