/*
 * Binds the screen_eraser_options layout: a ConstraintLayout root with a clear button and a
 * RecyclerView named eraserSizes. inflate creates the tree and bind checks both children by id,
 * clearButton first. It throws with the first missing id's resource name instead of returning a
 * partial binding.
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
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class ScreenEraserOptionsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextButton clearButton;

  /**
   * Only the view is bound here; the binding sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView eraserSizes;

  private ScreenEraserOptionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextButton clearButton, @NonNull RecyclerView eraserSizes) {
    this.rootView = rootView;
    this.clearButton = clearButton;
    this.eraserSizes = eraserSizes;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenEraserOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenEraserOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.screen_eraser_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenEraserOptionsBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    missingId: {
      id = R.id.clearButton;
      TextButton clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      // Reached only when clearButton was found, so a break here always reports eraserSizes.
      id = R.id.eraserSizes;
      RecyclerView eraserSizes = ViewBindings.findChildViewById(rootView, id);
      if (eraserSizes == null) {
        break missingId;
      }

      // Cast to ConstraintLayout to match getRoot; a different root type fails with
      // ClassCastException.
      return new ScreenEraserOptionsBinding((ConstraintLayout) rootView, clearButton, eraserSizes);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
