/*
 * Binds the toolbar_formula layout: three IconButton children found by id, plus the LinearLayout
 * root, which is exposed twice, as getRoot and as the toolbar field. Both inflate overloads end in
 * bind, which checks the buttons in order and throws on the first one absent. A returned binding
 * therefore has every field set.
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

public final class ToolbarFormulaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final IconButton copy;

  @NonNull
  public final IconButton delete;

  @NonNull
  public final IconButton edit;

  @NonNull
  public final LinearLayout toolbar;

  private ToolbarFormulaBinding(@NonNull LinearLayout rootView, @NonNull IconButton copy,
      @NonNull IconButton delete, @NonNull IconButton edit, @NonNull LinearLayout toolbar) {
    this.rootView = rootView;
    this.copy = copy;
    this.delete = delete;
    this.edit = edit;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarFormulaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarFormulaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Same inflate-then-attach pattern as the other bindings: attachToRoot stays false and addView
    // runs only when asked, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.toolbar_formula, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarFormulaBinding bind(@NonNull View rootView) {
    // Stops at the first required child that is missing and reports its id.
    int id;
    // Checks copy, then delete, then edit. For a layout lacking only edit, both earlier lookups
    // succeed and the exception names the edit id.
    missingId: {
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

      id = R.id.edit;
      IconButton edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      // toolbar is the root itself, not a child found by id, so it cannot be missing. The cast
      // fails with ClassCastException if the root is some other type.
      LinearLayout toolbar = (LinearLayout) rootView;

      return new ToolbarFormulaBinding((LinearLayout) rootView, copy, delete, edit, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
