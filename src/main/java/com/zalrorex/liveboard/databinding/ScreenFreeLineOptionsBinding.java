/*
 * Wraps the inflated screen_free_line_options layout so callers reach its three RecyclerView
 * children and view2 as typed fields instead of looking them up. Both inflate overloads end in
 * bind, which resolves each child by id in a fixed order. bind then either builds the immutable
 * binding or throws naming the first missing id. getRoot hands back the ConstraintLayout root for
 * attaching to a window or parent.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class ScreenFreeLineOptionsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView colorsList;

  @NonNull
  public final RecyclerView freeLineTypes;

  @NonNull
  public final RecyclerView sizes;

  @NonNull
  public final View view2;

  private ScreenFreeLineOptionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView colorsList, @NonNull RecyclerView freeLineTypes,
      @NonNull RecyclerView sizes, @NonNull View view2) {
    this.rootView = rootView;
    this.colorsList = colorsList;
    this.freeLineTypes = freeLineTypes;
    this.sizes = sizes;
    this.view2 = view2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenFreeLineOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenFreeLineOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so that parent, when given, still supplies layout params
    // for the root, then attaches separately below. A true attachToParent with a null parent fails
    // with NullPointerException at addView.
    View root = inflater.inflate(R.layout.screen_free_line_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenFreeLineOptionsBinding bind(@NonNull View rootView) {
    // Stops at the first required child that is missing and reports its id.
    int id;
    // Each failed lookup breaks out of this block with id still set to that child, so the throw
    // below reports it. For example, a layout with colorsList and freeLineTypes but no sizes
    // leaves id at R.id.sizes, and the message ends with that resource's package:type/entry name.
    missingId: {
      id = R.id.colorsList;
      RecyclerView colorsList = ViewBindings.findChildViewById(rootView, id);
      if (colorsList == null) {
        break missingId;
      }

      id = R.id.freeLineTypes;
      RecyclerView freeLineTypes = ViewBindings.findChildViewById(rootView, id);
      if (freeLineTypes == null) {
        break missingId;
      }

      id = R.id.sizes;
      RecyclerView sizes = ViewBindings.findChildViewById(rootView, id);
      if (sizes == null) {
        break missingId;
      }

      id = R.id.view2;
      View view2 = ViewBindings.findChildViewById(rootView, id);
      if (view2 == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed; a root that is not a ConstraintLayout throws
      // ClassCastException here.
      return new ScreenFreeLineOptionsBinding((ConstraintLayout) rootView, colorsList,
          freeLineTypes, sizes, view2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
