/*
 * Gives typed access to one question-option row: its letter label, answer text, editable input,
 * selection icon and a ConstraintLayout Group. bind looks up the five children by ID in
 * declaration order and throws on the first absent one. Both inflate overloads funnel into bind,
 * so a layout that lacks any of these IDs fails at inflation rather than later.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class LayoutQuestionOptionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView alphabeticalSymbol;

  @NonNull
  public final TextView answer;

  @NonNull
  public final EditText input;

  @NonNull
  public final ImageView selectedIcon;

  /**
   * A ConstraintLayout Group sets the visibility of the views it references together and is not
   * itself a container. It is still required as a child, like the other views.
   */
  @NonNull
  public final Group singleOrMultiViews;

  private LayoutQuestionOptionBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView alphabeticalSymbol, @NonNull TextView answer, @NonNull EditText input,
      @NonNull ImageView selectedIcon, @NonNull Group singleOrMultiViews) {
    this.rootView = rootView;
    this.alphabeticalSymbol = alphabeticalSymbol;
    this.answer = answer;
    this.input = input;
    this.selectedIcon = selectedIcon;
    this.singleOrMultiViews = singleOrMultiViews;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutQuestionOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutQuestionOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with parent for layout params but never lets the inflater attach. When
    // attachToParent is true, the row is added manually below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_question_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutQuestionOptionBinding bind(@NonNull View rootView) {
    int id;
    // On any null lookup, control jumps past the return with id left at the failing ID. For
    // example, if only input is missing, alphabetical_symbol and answer are found first and the
    // message names the input ID.
    missingId: {
      id = R.id.alphabetical_symbol;
      TextView alphabeticalSymbol = ViewBindings.findChildViewById(rootView, id);
      if (alphabeticalSymbol == null) {
        break missingId;
      }

      id = R.id.answer;
      TextView answer = ViewBindings.findChildViewById(rootView, id);
      if (answer == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.selected_icon;
      ImageView selectedIcon = ViewBindings.findChildViewById(rootView, id);
      if (selectedIcon == null) {
        break missingId;
      }

      id = R.id.single_or_multi_views;
      Group singleOrMultiViews = ViewBindings.findChildViewById(rootView, id);
      if (singleOrMultiViews == null) {
        break missingId;
      }

      // The layout root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new LayoutQuestionOptionBinding((ConstraintLayout) rootView, alphabeticalSymbol,
          answer, input, selectedIcon, singleOrMultiViews);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
