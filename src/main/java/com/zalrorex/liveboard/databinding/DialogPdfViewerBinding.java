/*
 * Holds the PDF viewer dialog's views: a RecyclerView, a select-all CheckBox, a selected label, a
 * title, a FloatingActionButton, and a ProgressBar with a separate progressBackground view.
 * inflate builds the tree from dialog_pdf_viewer and hands it to bind. bind checks seven IDs in
 * field order and either returns a binding holding all of them or throws.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalrorex.liveboard.R;

public final class DialogPdfViewerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton applyButton;

  @NonNull
  public final RecyclerView pdfViewer;

  /**
   * Typed as plain View, so a view of any class with this ID is accepted, and no narrower cast is
   * applied.
   */
  @NonNull
  public final View progressBackground;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final CheckBox selectAllCheckBox;

  @NonNull
  public final TextView selectedLabel;

  @NonNull
  public final TextView title;

  private DialogPdfViewerBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton applyButton, @NonNull RecyclerView pdfViewer,
      @NonNull View progressBackground, @NonNull ProgressBar progressBar,
      @NonNull CheckBox selectAllCheckBox, @NonNull TextView selectedLabel,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.applyButton = applyButton;
    this.pdfViewer = pdfViewer;
    this.progressBackground = progressBackground;
    this.progressBar = progressBar;
    this.selectAllCheckBox = selectAllCheckBox;
    this.selectedLabel = selectedLabel;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPdfViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument overload with a null parent and false. The caller must
    // place getRoot into a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPdfViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_pdf_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPdfViewerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // These IDs are camelCase, unlike snake_case elsewhere in the app. Each R.id name must match
      // the layout's android:id exactly, or the lookup returns null and binding fails.
      id = R.id.applyButton;
      FloatingActionButton applyButton = ViewBindings.findChildViewById(rootView, id);
      if (applyButton == null) {
        break missingId;
      }

      id = R.id.pdfViewer;
      RecyclerView pdfViewer = ViewBindings.findChildViewById(rootView, id);
      if (pdfViewer == null) {
        break missingId;
      }

      // findChildViewById signals an absent ID by returning null rather than by throwing, so this
      // explicit check is what produces the failure.
      id = R.id.progressBackground;
      View progressBackground = ViewBindings.findChildViewById(rootView, id);
      if (progressBackground == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.selectAllCheckBox;
      CheckBox selectAllCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (selectAllCheckBox == null) {
        break missingId;
      }

      id = R.id.selectedLabel;
      TextView selectedLabel = ViewBindings.findChildViewById(rootView, id);
      if (selectedLabel == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root cast happens only after all children are found. A layout that is missing a child
      // reports that missing ID even if its root class is also wrong.
      return new DialogPdfViewerBinding((ConstraintLayout) rootView, applyButton, pdfViewer,
          progressBackground, progressBar, selectAllCheckBox, selectedLabel, title);
    }
    // Example: a layout that has applyButton, pdfViewer, progressBackground and progressBar but
    // lacks selectAllCheckBox ends here, with id equal to R.id.selectAllCheckBox.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
