/*
 * Gives typed access to the screen_formula_options layout, a LinearLayout root with two ListItem
 * rows, formulaButton and graphButton. inflate builds the tree and bind finds both rows by id,
 * formula_button first. It then hands them with the root to the private constructor.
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
import com.zalrorex.liveboard.widget.redesign.item.ListItem;

public final class ScreenFormulaOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListItem formulaButton;

  @NonNull
  public final ListItem graphButton;

  private ScreenFormulaOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull ListItem formulaButton, @NonNull ListItem graphButton) {
    this.rootView = rootView;
    this.formulaButton = formulaButton;
    this.graphButton = graphButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenFormulaOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is not attached and its XML layout params are not applied; the
    // caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenFormulaOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.screen_formula_options, parent, false);
    if (attachToParent) {
      // Valid only with a non-null parent. Attaching happens here rather than in the inflater so
      // that the layout root, not parent, reaches bind.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenFormulaOptionsBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    missingId: {
      id = R.id.formula_button;
      ListItem formulaButton = ViewBindings.findChildViewById(rootView, id);
      if (formulaButton == null) {
        break missingId;
      }

      id = R.id.graph_button;
      ListItem graphButton = ViewBindings.findChildViewById(rootView, id);
      if (graphButton == null) {
        break missingId;
      }

      return new ScreenFormulaOptionsBinding((LinearLayout) rootView, formulaButton, graphButton);
    }
    // If formula_button were absent, the break would leave id at R.id.formula_button, so the
    // message would name that id and graph_button would go unchecked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
