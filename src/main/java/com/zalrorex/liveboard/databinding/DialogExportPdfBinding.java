/*
 * Binds the dialog_export_pdf layout, a ConstraintLayout with a ProgressBar and three TextViews,
 * to typed fields. inflate builds the tree and bind looks up the four children by id, so a binding
 * exists only when all four were found; otherwise bind throws before any instance is made.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class DialogExportPdfBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A plain TextView, looked up by the camelCase id buttonNegative; the ids of this layout use
   * camelCase where the other dialogs here use snake_case.
   */
  @NonNull
  public final TextView buttonNegative;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressStatus;

  @NonNull
  public final TextView title;

  private DialogExportPdfBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView buttonNegative, @NonNull ProgressBar progressBar,
      @NonNull TextView progressStatus, @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonNegative = buttonNegative;
    this.progressBar = progressBar;
    this.progressStatus = progressStatus;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExportPdfBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout_* attributes get no LayoutParams from one and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExportPdfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so root is the layout's own top view; parent is needed, and must be
    // non-null, only when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_export_pdf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExportPdfBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves its id for the error.
    int id;
    // The ids are checked in a fixed order, so if both progressBar and title are absent the
    // exception reports progressBar.
    missingId: {
      id = R.id.buttonNegative;
      TextView buttonNegative = ViewBindings.findChildViewById(rootView, id);
      if (buttonNegative == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressStatus;
      TextView progressStatus = ViewBindings.findChildViewById(rootView, id);
      if (progressStatus == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DialogExportPdfBinding((ConstraintLayout) rootView, buttonNegative, progressBar,
          progressStatus, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
