/*
 * Binds the toolbar_shape_colors layout, exposing the fills and outlines RecyclerViews and the
 * LinearLayout root, which is also published as colorsContainer. inflate delegates to bind. bind
 * casts the root first, then resolves fills before outlines, throwing on the first one absent.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class ToolbarShapeColorsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout colorsContainer;

  @NonNull
  public final RecyclerView fills;

  @NonNull
  public final RecyclerView outlines;

  private ToolbarShapeColorsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout colorsContainer, @NonNull RecyclerView fills,
      @NonNull RecyclerView outlines) {
    this.rootView = rootView;
    this.colorsContainer = colorsContainer;
    this.fills = fills;
    this.outlines = outlines;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarShapeColorsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarShapeColorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Created detached and attached manually below; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.toolbar_shape_colors, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarShapeColorsBinding bind(@NonNull View rootView) {
    // Stops at the first required child that is missing and reports its id.
    LinearLayout colorsContainer = (LinearLayout) rootView;

    // The cast above happens before any lookup, so a root that is not a LinearLayout fails with
    // ClassCastException rather than a missing-id error.
    int id;
    missingId: {
      id = R.id.fills;
      RecyclerView fills = ViewBindings.findChildViewById(rootView, id);
      if (fills == null) {
        break missingId;
      }

      // Reached only if fills was found, so a layout missing both lists reports fills, not
      // outlines.
      id = R.id.outlines;
      RecyclerView outlines = ViewBindings.findChildViewById(rootView, id);
      if (outlines == null) {
        break missingId;
      }

      // rootView and colorsContainer are the same object, passed twice.
      return new ToolbarShapeColorsBinding((LinearLayout) rootView, colorsContainer, fills,
          outlines);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
