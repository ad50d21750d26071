/*
 * Wraps the assessment templates dialog layout in a typed holder. inflate builds the view tree
 * from R.layout.dialog_assessment_templates and hands its root to bind. bind looks up the close
 * button, the list, the empty card and the cancel and add buttons, and stores them in final
 * fields. Callers that already hold the inflated view can call bind directly. The root must be a
 * LinearLayout and each listed child must be present, or bind throws before any holder is built.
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
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;
import com.zalrorex.liveboard.widget.redesign.emptylistitem.EmptyCardView;

/**
 * Holds typed references to the views of dialog_assessment_templates.
 */
public final class DialogAssessmentTemplatesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final IconButton closeButton;

  @NonNull
  public final RecyclerView assessmentRecyclerView;

  @NonNull
  public final EmptyCardView emptyCardItemView;

  @NonNull
  public final TextButton cancelButton;

  @NonNull
  public final TextButton addButton;

  /**
   * Private, so bind is the only way to build a holder, and each field is set once here from views
   * bind has already checked for null.
   */
  private DialogAssessmentTemplatesBinding(@NonNull LinearLayout rootView, @NonNull IconButton closeButton, @NonNull RecyclerView assessmentRecyclerView, @NonNull EmptyCardView emptyCardItemView, @NonNull TextButton cancelButton, @NonNull TextButton addButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.assessmentRecyclerView = assessmentRecyclerView;
    this.emptyCardItemView = emptyCardItemView;
    this.cancelButton = cancelButton;
    this.addButton = addButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root gets no layout params from a container and stays
   * detached.
   */
  @NonNull
  public static DialogAssessmentTemplatesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAssessmentTemplatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; a non-null parent only supplies layout params. The
    // addView below does the attaching, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_assessment_templates, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAssessmentTemplatesBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a null result breaks out with id holding that view's
    // id. The lookups run in order, so the first absent view is the one reported.
    missingId: {
      id = R.id.close_button;
      IconButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.assessment_recycler_view;
      RecyclerView assessmentRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (assessmentRecyclerView == null) {
        break missingId;
      }

      id = R.id.empty_card_item_view;
      EmptyCardView emptyCardItemView = ViewBindings.findChildViewById(rootView, id);
      if (emptyCardItemView == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      TextButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.add_button;
      TextButton addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type fails here with
      // ClassCastException.
      return new DialogAssessmentTemplatesBinding((LinearLayout) rootView, closeButton, assessmentRecyclerView, emptyCardItemView, cancelButton, addButton);
    }
    // Resolves the numeric id to its resource name, in package:type/entry form, so the exception
    // text names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
