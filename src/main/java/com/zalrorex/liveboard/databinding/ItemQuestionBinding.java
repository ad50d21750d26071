/*
 * Holds typed references to the item_question layout: a ConstraintLayout root that is also exposed
 * as cardInfo, a RecyclerView of options, three TextViews and a background view. bind casts the
 * root first and then resolves the five children in a fixed order, stopping at the first one that
 * is absent. When all five are found, they go to the private constructor, and both inflate
 * overloads end in bind.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class ItemQuestionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout cardInfo;

  @NonNull
  public final RecyclerView optionList;

  @NonNull
  public final TextView questionNumber;

  @NonNull
  public final TextView questionTitle;

  @NonNull
  public final TextView questionType;

  /**
   * Typed as plain View, so callers must cast before using any subclass methods.
   */
  @NonNull
  public final View questionsBackground;

  private ItemQuestionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout cardInfo, @NonNull RecyclerView optionList,
      @NonNull TextView questionNumber, @NonNull TextView questionTitle,
      @NonNull TextView questionType, @NonNull View questionsBackground) {
    this.rootView = rootView;
    this.cardInfo = cardInfo;
    this.optionList = optionList;
    this.questionNumber = questionNumber;
    this.questionTitle = questionTitle;
    this.questionType = questionType;
    this.questionsBackground = questionsBackground;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuestionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent while attaching is deferred to the check below. When
    // attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.item_question, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuestionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a ConstraintLayout fails with
      // ClassCastException before any missing child is reported. cardInfo and rootView then refer
      // to the same object.
      ConstraintLayout cardInfo = (ConstraintLayout) rootView;

      // id is reassigned before each lookup, so a later break names that view. For example, if
      // question_title is absent, id stays R.id.question_title even though option_list and
      // question_number were found.
      id = R.id.option_list;
      RecyclerView optionList = ViewBindings.findChildViewById(rootView, id);
      if (optionList == null) {
        break missingId;
      }

      id = R.id.question_number;
      TextView questionNumber = ViewBindings.findChildViewById(rootView, id);
      if (questionNumber == null) {
        break missingId;
      }

      id = R.id.question_title;
      TextView questionTitle = ViewBindings.findChildViewById(rootView, id);
      if (questionTitle == null) {
        break missingId;
      }

      id = R.id.question_type;
      TextView questionType = ViewBindings.findChildViewById(rootView, id);
      if (questionType == null) {
        break missingId;
      }

      id = R.id.questions_background;
      View questionsBackground = ViewBindings.findChildViewById(rootView, id);
      if (questionsBackground == null) {
        break missingId;
      }

      return new ItemQuestionBinding((ConstraintLayout) rootView, cardInfo, optionList,
          questionNumber, questionTitle, questionType, questionsBackground);
    }
    // For the missing-title example, the message reads "Missing required view with ID:
    // com.zalrorex.liveboard:id/question_title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
