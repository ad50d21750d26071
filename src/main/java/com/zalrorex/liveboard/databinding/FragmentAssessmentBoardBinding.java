/*
 * Binds the fragment_assessment_board layout, a ConstraintLayout screen with a header, a question
 * RecyclerView, a FragmentContainerView for results and action buttons. The root appears twice:
 * privately as rootView_, returned by getRoot, and publicly as the field rootView, and bind fills
 * both with the same object. inflate builds the tree and always ends in bind. bind checks eight
 * ids in order and throws a NullPointerException naming the first one missing.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class FragmentAssessmentBoardBinding implements ViewBinding {
  /**
   * Backs getRoot; the trailing underscore keeps it apart from the public rootView field, which
   * bind sets to this same object.
   */
  @NonNull
  private final ConstraintLayout rootView_;

  @NonNull
  public final TextButton actionButton;

  @NonNull
  public final FragmentContainerView assessmentResultContainer;

  @NonNull
  public final IconButton backButton;

  /**
   * A Barrier is a layout helper rather than a visible view, yet its id must still be present for
   * bind to succeed.
   */
  @NonNull
  public final Barrier headerBarrier;

  @NonNull
  public final RecyclerView questionRecyclerView;

  /**
   * Holds the same ConstraintLayout as rootView_, so callers reach the root either through this
   * field or through getRoot.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final ImageView subtitleIcon;

  @NonNull
  public final TextView title;

  private FragmentAssessmentBoardBinding(@NonNull ConstraintLayout rootView_,
      @NonNull TextButton actionButton, @NonNull FragmentContainerView assessmentResultContainer,
      @NonNull IconButton backButton, @NonNull Barrier headerBarrier,
      @NonNull RecyclerView questionRecyclerView, @NonNull ConstraintLayout rootView,
      @NonNull TextView subtitle, @NonNull ImageView subtitleIcon, @NonNull TextView title) {
    this.rootView_ = rootView_;
    this.actionButton = actionButton;
    this.assessmentResultContainer = assessmentResultContainer;
    this.backButton = backButton;
    this.headerBarrier = headerBarrier;
    this.questionRecyclerView = questionRecyclerView;
    this.rootView = rootView;
    this.subtitle = subtitle;
    this.subtitleIcon = subtitleIcon;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static FragmentAssessmentBoardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is detached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAssessmentBoardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent shapes layout params while attaching waits for addView below. attachToParent true
    // with a null parent fails there.
    View root = inflater.inflate(R.layout.fragment_assessment_board, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAssessmentBoardBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.action_button;
      TextButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.assessment_result_container;
      // The container is only located here; placing a fragment into it is left to callers.
      FragmentContainerView assessmentResultContainer = ViewBindings.findChildViewById(rootView, id);
      if (assessmentResultContainer == null) {
        break missingId;
      }

      id = R.id.back_button;
      IconButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.header_barrier;
      Barrier headerBarrier = ViewBindings.findChildViewById(rootView, id);
      if (headerBarrier == null) {
        break missingId;
      }

      id = R.id.question_recycler_view;
      RecyclerView questionRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (questionRecyclerView == null) {
        break missingId;
      }

      // The root is cast partway through the checks. A root of another type throws
      // ClassCastException once the first five views are found, before subtitle, subtitle_icon and
      // title are checked. Inside the block this local shadows the rootView_ field.
      ConstraintLayout rootView_ = (ConstraintLayout) rootView;

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.subtitle_icon;
      ImageView subtitleIcon = ViewBindings.findChildViewById(rootView, id);
      if (subtitleIcon == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The first argument and rootView_ are the same cast object, so getRoot() and the public
      // rootView field return one view.
      return new FragmentAssessmentBoardBinding((ConstraintLayout) rootView, actionButton,
          assessmentResultContainer, backButton, headerBarrier, questionRecyclerView, rootView_,
          subtitle, subtitleIcon, title);
    }
    // id names the lookup that broke out. If back_button is missing, the message ends in
    // id/back_button and none of the later ids are checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
