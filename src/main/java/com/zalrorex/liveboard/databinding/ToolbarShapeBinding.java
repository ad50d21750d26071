/*
 * Binds the toolbar_shape layout: four IconButtons found by id, and the LinearLayout root, also
 * exposed as toolbar. inflate creates the view and passes it to bind, which checks
 * color_change_button, copy, delete and thickness_button in that order. Any absent button stops
 * binding with an exception naming it, so every field of a returned binding is non-null.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;

public final class ToolbarShapeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final IconButton colorChangeButton;

  @NonNull
  public final IconButton copy;

  @NonNull
  public final IconButton delete;

  @NonNull
  public final IconButton thicknessButton;

  @NonNull
  public final LinearLayout toolbar;

  private ToolbarShapeBinding(@NonNull LinearLayout rootView,
      @NonNull IconButton colorChangeButton, @NonNull IconButton copy, @NonNull IconButton delete,
      @NonNull IconButton thicknessButton, @NonNull LinearLayout toolbar) {
    this.rootView = rootView;
    this.colorChangeButton = colorChangeButton;
    this.copy = copy;
    this.delete = delete;
    this.thicknessButton = thicknessButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarShapeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarShapeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and attached by hand below, so parent's layout params reach the root even
    // when attachToParent is false.
    View root = inflater.inflate(R.layout.toolbar_shape, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarShapeBinding bind(@NonNull View rootView) {
    // Stops at the first required child that is missing and reports its id.
    int id;
    // A layout holding every button but thickness_button passes the first three checks, leaves id
    // at R.id.thickness_button and throws with that resource's name. With several buttons missing,
    // only the earliest in this order is reported.
    missingId: {
      id = R.id.color_change_button;
      IconButton colorChangeButton = ViewBindings.findChildViewById(rootView, id);
      if (colorChangeButton == null) {
        break missingId;
      }

      id = R.id.copy;
      IconButton copy = ViewBindings.findChildViewById(rootView, id);
      if (copy == null) {
        break missingId;
      }

      id = R.id.delete;
      IconButton delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.thickness_button;
      IconButton thicknessButton = ViewBindings.findChildViewById(rootView, id);
      if (thicknessButton == null) {
        break missingId;
      }

      // toolbar and rootView are one object. This step cannot fail on a missing child, only on a
      // root that is not a LinearLayout.
      LinearLayout toolbar = (LinearLayout) rootView;

      return new ToolbarShapeBinding((LinearLayout) rootView, colorChangeButton, copy, delete,
          thicknessButton, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
