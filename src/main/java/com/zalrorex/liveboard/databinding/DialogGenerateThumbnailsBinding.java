/*
 * Gives typed access to the dialog_generate_thumbnails layout, whose LinearLayout root holds a
 * status TextView and a ProgressBar. inflate builds the tree and hands it to bind, which returns a
 * binding only when both children are present and throws otherwise.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class DialogGenerateThumbnailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView progressStatus;

  /**
   * Named after the id progressbar as written, while progressStatus comes from progress_status.
   */
  @NonNull
  public final ProgressBar progressbar;

  private DialogGenerateThumbnailsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView progressStatus, @NonNull ProgressBar progressbar) {
    this.rootView = rootView;
    this.progressStatus = progressStatus;
    this.progressbar = progressbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGenerateThumbnailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGenerateThumbnailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so root is this layout's top view; a non-null parent is required only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_generate_thumbnails, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGenerateThumbnailsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves its id for the error.
    int id;
    missingId: {
      // If progress_status is missing, the block exits at the first check with that id, and
      // progressbar is not looked up at all.
      id = R.id.progress_status;
      TextView progressStatus = ViewBindings.findChildViewById(rootView, id);
      if (progressStatus == null) {
        break missingId;
      }

      id = R.id.progressbar;
      ProgressBar progressbar = ViewBindings.findChildViewById(rootView, id);
      if (progressbar == null) {
        break missingId;
      }

      // Root must be a LinearLayout; passing bind a view of another type throws ClassCastException
      // at this cast.
      return new DialogGenerateThumbnailsBinding((LinearLayout) rootView, progressStatus,
          progressbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
