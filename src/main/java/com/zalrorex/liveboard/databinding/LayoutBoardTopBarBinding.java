/*
 * Holds typed references to the views of the board top bar layout, obtained by inflating that
 * layout or by binding a root inflated elsewhere. Both inflate overloads hand the new root to
 * bind, which looks up ten views by resource ID under it and passes them to the private
 * constructor. Every view here is required, so bind either returns a binding whose fields are all
 * non-null or throws naming the first absent view. The root must be a ConstraintLayout for the
 * final cast.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.badge.LabelBadge;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class LayoutBoardTopBarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Non-null once bind returns. Unlike the toolbar binding, this layout has no optional views, so
   * no field needs a null check.
   */
  @NonNull
  public final IconButton assessmentButton;

  @NonNull
  public final IconButton backButton;

  @NonNull
  public final LabelBadge badgeNew;

  @NonNull
  public final LinearLayout boardOptionsContainer;

  @NonNull
  public final IconButton inviteButton;

  @NonNull
  public final LinearLayout mediaContainer;

  @NonNull
  public final IconButton moreMenuButton;

  @NonNull
  public final TextButton pagePickerButton;

  @NonNull
  public final LinearLayout pagePickerContainer;

  @NonNull
  public final IconButton startCallButton;

  /**
   * The constructor is private so every instance passes through bind's checks first; it only
   * stores the references.
   */
  private LayoutBoardTopBarBinding(@NonNull ConstraintLayout rootView,
      @NonNull IconButton assessmentButton, @NonNull IconButton backButton,
      @NonNull LabelBadge badgeNew, @NonNull LinearLayout boardOptionsContainer,
      @NonNull IconButton inviteButton, @NonNull LinearLayout mediaContainer,
      @NonNull IconButton moreMenuButton, @NonNull TextButton pagePickerButton,
      @NonNull LinearLayout pagePickerContainer, @NonNull IconButton startCallButton) {
    this.rootView = rootView;
    this.assessmentButton = assessmentButton;
    this.backButton = backButton;
    this.badgeNew = badgeNew;
    this.boardOptionsContainer = boardOptionsContainer;
    this.inviteButton = inviteButton;
    this.mediaContainer = mediaContainer;
    this.moreMenuButton = moreMenuButton;
    this.pagePickerButton = pagePickerButton;
    this.pagePickerContainer = pagePickerContainer;
    this.startCallButton = startCallButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBoardTopBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root detached, so the root's layout_ attributes have
    // no parent to be applied against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBoardTopBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the bar's own root; parent is still
    // passed so the root gets LayoutParams of the parent's type.
    View root = inflater.inflate(R.layout.layout_board_top_bar, parent, false);
    // attachToParent set to true with a null parent fails at addView, so callers that attach must
    // supply the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBoardTopBarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id tracks which required view is being looked up. A break leaves this block with id set to
    // that view's ID for the message below.
    missingId: {
      // Checks run top to bottom and stop at the first absent view. With back_button present but
      // badge_new absent, the exception names badge_new even if later views are also absent.
      id = R.id.assessment_button;
      IconButton assessmentButton = ViewBindings.findChildViewById(rootView, id);
      if (assessmentButton == null) {
        break missingId;
      }

      id = R.id.back_button;
      IconButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.badge_new;
      LabelBadge badgeNew = ViewBindings.findChildViewById(rootView, id);
      if (badgeNew == null) {
        break missingId;
      }

      id = R.id.board_options_container;
      LinearLayout boardOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (boardOptionsContainer == null) {
        break missingId;
      }

      id = R.id.invite_button;
      IconButton inviteButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteButton == null) {
        break missingId;
      }

      id = R.id.media_container;
      LinearLayout mediaContainer = ViewBindings.findChildViewById(rootView, id);
      if (mediaContainer == null) {
        break missingId;
      }

      id = R.id.more_menu_button;
      IconButton moreMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (moreMenuButton == null) {
        break missingId;
      }

      id = R.id.page_picker_button;
      TextButton pagePickerButton = ViewBindings.findChildViewById(rootView, id);
      if (pagePickerButton == null) {
        break missingId;
      }

      id = R.id.page_picker_container;
      LinearLayout pagePickerContainer = ViewBindings.findChildViewById(rootView, id);
      if (pagePickerContainer == null) {
        break missingId;
      }

      id = R.id.start_call_button;
      IconButton startCallButton = ViewBindings.findChildViewById(rootView, id);
      if (startCallButton == null) {
        break missingId;
      }

      // Reached only when all ten lookups found a view. The cast fails with ClassCastException if
      // the root is not a ConstraintLayout.
      return new LayoutBoardTopBarBinding((ConstraintLayout) rootView, assessmentButton,
          backButton, badgeNew, boardOptionsContainer, inviteButton, mediaContainer,
          moreMenuButton, pagePickerButton, pagePickerContainer, startCallButton);
    }
    // Turns the numeric ID into its resource name for the message, e.g.
    // com.zalrorex.liveboard:id/back_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
