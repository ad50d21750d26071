/*
 * Binds the PDF import dialog: an icon, a title and description, a LinearProgressIndicator with a
 * status text, and a cancel TextButton under a ConstraintLayout root. bind is the one place where
 * views are resolved. inflate only builds the tree from dialog_pdf_import, optionally attaches it,
 * and then delegates to bind.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class DialogPdfImportBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextButton cancelButton;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView importIcon;

  @NonNull
  public final LinearProgressIndicator progressIndicator;

  @NonNull
  public final TextView progressStatus;

  @NonNull
  public final TextView title;

  private DialogPdfImportBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextButton cancelButton, @NonNull TextView description,
      @NonNull ImageView importIcon, @NonNull LinearProgressIndicator progressIndicator,
      @NonNull TextView progressStatus, @NonNull TextView title) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.description = description;
    this.importIcon = importIcon;
    this.progressIndicator = progressIndicator;
    this.progressStatus = progressStatus;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPdfImportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPdfImportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params from parent. The
    // returned view stays the layout root that bind expects.
    View root = inflater.inflate(R.layout.dialog_pdf_import, parent, false);
    // Adding the root after inflation ends with the same tree as inflating with attachToParent
    // true, but the inflated root, not parent, stays available to pass to bind.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPdfImportBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block stands in for nested ifs. Any null lookup jumps past the return to the
    // exception code, with id already set to the ID that failed.
    missingId: {
      id = R.id.cancel_button;
      TextButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.import_icon;
      ImageView importIcon = ViewBindings.findChildViewById(rootView, id);
      if (importIcon == null) {
        break missingId;
      }

      // A missing progress_indicator stops binding here, so progress_status and title are not
      // looked up at all in that case.
      id = R.id.progress_indicator;
      LinearProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = R.id.progress_status;
      TextView progressStatus = ViewBindings.findChildViewById(rootView, id);
      if (progressStatus == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Every argument was null-checked above, which is what the @NonNull fields promise.
      return new DialogPdfImportBinding((ConstraintLayout) rootView, cancelButton, description,
          importIcon, progressIndicator, progressStatus, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps bind's @NonNull result true. For a missing icon,
    // the message is the prefix followed by a name of the form package:id/import_icon.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
