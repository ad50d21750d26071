/*
 * Binds the dialog_invite layout, a ConstraintLayout root holding 23 required views: icon and text
 * buttons, labels, an auto-complete input with a ChipGroup, an InputForm, a RecyclerView, a
 * NestedScrollView, a nested ConstraintLayout, and ConstraintLayout Group and Barrier helpers.
 * inflate builds the tree and passes its root to bind, which resolves each child by id in a fixed
 * order. It builds the binding only after all 23 are found, and the private constructor just
 * stores them. Any one absent id makes bind throw, so no partial binding is returned.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;
import com.zalrorex.liveboard.widget.redesign.inputform.InputForm;

public final class DialogInviteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as a plain View, so bind accepts any view class under the anchor_for_balloon id, and
   * callers get only View methods without a cast.
   */
  @NonNull
  public final View anchorForBalloon;

  @NonNull
  public final IconButton closeButton;

  @NonNull
  public final ImageView dropDown;

  @NonNull
  public final TextButton inviteButton;

  /**
   * A Material ChipGroup; only the group is bound, not any chips inside it.
   */
  @NonNull
  public final ChipGroup inviteChipGroup;

  @NonNull
  public final AppCompatAutoCompleteTextView inviteInput;

  @NonNull
  public final TextView inviteInputTitle;

  /**
   * A second ConstraintLayout inside the root; bind finds it, and any view nested in it, because
   * the lookup searches all descendants of rootView, not only its direct children.
   */
  @NonNull
  public final ConstraintLayout inviteInputsContainer;

  @NonNull
  public final TextView inviteLimitWarning;

  @NonNull
  public final InputForm inviteLink;

  @NonNull
  public final TextButton inviteLinkCopyButton;

  /**
   * A ConstraintLayout Group: its visibility and elevation are applied to every view it references
   * in the layout, so those views can be shown or hidden together through this field.
   */
  @NonNull
  public final Group inviteLinkGroup;

  @NonNull
  public final TextView inviteLinkInfo;

  @NonNull
  public final IconButton menuButton;

  /**
   * Only the RecyclerView itself is bound; items it shows later are not part of this binding.
   */
  @NonNull
  public final RecyclerView participantsRecyclerView;

  @NonNull
  public final TextView recyclerViewTitle;

  /**
   * A NestedScrollView hosts a single direct child; views placed inside it are still reached by
   * bind's descendant search.
   */
  @NonNull
  public final NestedScrollView scrollView;

  /**
   * A ConstraintLayout Barrier, a helper view that draws nothing and sits at the outer edge of the
   * views it references; it is bound like any other view, and other views may be constrained to
   * it.
   */
  @NonNull
  public final Barrier sessionCodeBottomBarrier;

  @NonNull
  public final TextButton sessionCodeButton;

  /**
   * Like inviteLinkGroup, a Group whose visibility carries over to the views it references.
   */
  @NonNull
  public final Group sessionCodeGroup;

  @NonNull
  public final TextView sessionCodeInfo;

  @NonNull
  public final TextButton sessionCodeShareButton;

  @NonNull
  public final TextView sessionCodeTitle;

  /**
   * Parameter order matches the argument list in bind; since many parameters share a type, such as
   * the six TextViews and four TextButtons, swapping two would still compile.
   */
  private DialogInviteBinding(@NonNull ConstraintLayout rootView, @NonNull View anchorForBalloon,
      @NonNull IconButton closeButton, @NonNull ImageView dropDown,
      @NonNull TextButton inviteButton, @NonNull ChipGroup inviteChipGroup,
      @NonNull AppCompatAutoCompleteTextView inviteInput, @NonNull TextView inviteInputTitle,
      @NonNull ConstraintLayout inviteInputsContainer, @NonNull TextView inviteLimitWarning,
      @NonNull InputForm inviteLink, @NonNull TextButton inviteLinkCopyButton,
      @NonNull Group inviteLinkGroup, @NonNull TextView inviteLinkInfo,
      @NonNull IconButton menuButton, @NonNull RecyclerView participantsRecyclerView,
      @NonNull TextView recyclerViewTitle, @NonNull NestedScrollView scrollView,
      @NonNull Barrier sessionCodeBottomBarrier, @NonNull TextButton sessionCodeButton,
      @NonNull Group sessionCodeGroup, @NonNull TextView sessionCodeInfo,
      @NonNull TextButton sessionCodeShareButton, @NonNull TextView sessionCodeTitle) {
    this.rootView = rootView;
    this.anchorForBalloon = anchorForBalloon;
    this.closeButton = closeButton;
    this.dropDown = dropDown;
    this.inviteButton = inviteButton;
    this.inviteChipGroup = inviteChipGroup;
    this.inviteInput = inviteInput;
    this.inviteInputTitle = inviteInputTitle;
    this.inviteInputsContainer = inviteInputsContainer;
    this.inviteLimitWarning = inviteLimitWarning;
    this.inviteLink = inviteLink;
    this.inviteLinkCopyButton = inviteLinkCopyButton;
    this.inviteLinkGroup = inviteLinkGroup;
    this.inviteLinkInfo = inviteLinkInfo;
    this.menuButton = menuButton;
    this.participantsRecyclerView = participantsRecyclerView;
    this.recyclerViewTitle = recyclerViewTitle;
    this.scrollView = scrollView;
    this.sessionCodeBottomBarrier = sessionCodeBottomBarrier;
    this.sessionCodeButton = sessionCodeButton;
    this.sessionCodeGroup = sessionCodeGroup;
    this.sessionCodeInfo = sessionCodeInfo;
    this.sessionCodeShareButton = sessionCodeShareButton;
    this.sessionCodeTitle = sessionCodeTitle;
  }

  /**
   * Returns the same ConstraintLayout that bind cast, the top of the tree holding every bound
   * view.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInviteBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent: the root's layout_* attributes get no LayoutParams from a parent and the tree
    // is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the returned view is the layout's own root, which bind
    // casts; when attachToParent is true the view is added by hand and parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_invite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInviteBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves its id for the error.
    int id;
    // The 23 lookups run in the order of the fields. Example: if only session_code_group and
    // session_code_title are missing, the first 19 lookups succeed, the block exits at
    // session_code_group with id holding that value, and session_code_title is never checked, so
    // one call reports one missing view.
    missingId: {
      id = R.id.anchor_for_balloon;
      View anchorForBalloon = ViewBindings.findChildViewById(rootView, id);
      if (anchorForBalloon == null) {
        break missingId;
      }

      id = R.id.close_button;
      IconButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.drop_down;
      ImageView dropDown = ViewBindings.findChildViewById(rootView, id);
      if (dropDown == null) {
        break missingId;
      }

      id = R.id.invite_button;
      TextButton inviteButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteButton == null) {
        break missingId;
      }

      id = R.id.invite_chip_group;
      ChipGroup inviteChipGroup = ViewBindings.findChildViewById(rootView, id);
      if (inviteChipGroup == null) {
        break missingId;
      }

      id = R.id.invite_input;
      AppCompatAutoCompleteTextView inviteInput = ViewBindings.findChildViewById(rootView, id);
      if (inviteInput == null) {
        break missingId;
      }

      id = R.id.invite_input_title;
      TextView inviteInputTitle = ViewBindings.findChildViewById(rootView, id);
      if (inviteInputTitle == null) {
        break missingId;
      }

      id = R.id.invite_inputs_container;
      ConstraintLayout inviteInputsContainer = ViewBindings.findChildViewById(rootView, id);
      if (inviteInputsContainer == null) {
        break missingId;
      }

      id = R.id.invite_limit_warning;
      TextView inviteLimitWarning = ViewBindings.findChildViewById(rootView, id);
      if (inviteLimitWarning == null) {
        break missingId;
      }

      id = R.id.invite_link;
      InputForm inviteLink = ViewBindings.findChildViewById(rootView, id);
      if (inviteLink == null) {
        break missingId;
      }

      id = R.id.invite_link_copy_button;
      TextButton inviteLinkCopyButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteLinkCopyButton == null) {
        break missingId;
      }

      id = R.id.invite_link_group;
      Group inviteLinkGroup = ViewBindings.findChildViewById(rootView, id);
      if (inviteLinkGroup == null) {
        break missingId;
      }

      id = R.id.invite_link_info;
      TextView inviteLinkInfo = ViewBindings.findChildViewById(rootView, id);
      if (inviteLinkInfo == null) {
        break missingId;
      }

      id = R.id.menu_button;
      IconButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.participants_recycler_view;
      RecyclerView participantsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (participantsRecyclerView == null) {
        break missingId;
      }

      id = R.id.recycler_view_title;
      TextView recyclerViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewTitle == null) {
        break missingId;
      }

      // scrollView is the only camelCase id in this layout; the rest are snake_case.
      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // Group and Barrier are View subclasses in the layout tree, so findChildViewById finds them
      // by id like ordinary views.
      id = R.id.session_code_bottom_barrier;
      Barrier sessionCodeBottomBarrier = ViewBindings.findChildViewById(rootView, id);
      if (sessionCodeBottomBarrier == null) {
        break missingId;
      }

      id = R.id.session_code_button;
      TextButton sessionCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (sessionCodeButton == null) {
        break missingId;
      }

      id = R.id.session_code_group;
      Group sessionCodeGroup = ViewBindings.findChildViewById(rootView, id);
      if (sessionCodeGroup == null) {
        break missingId;
      }

      id = R.id.session_code_info;
      TextView sessionCodeInfo = ViewBindings.findChildViewById(rootView, id);
      if (sessionCodeInfo == null) {
        break missingId;
      }

      id = R.id.session_code_share_button;
      TextButton sessionCodeShareButton = ViewBindings.findChildViewById(rootView, id);
      if (sessionCodeShareButton == null) {
        break missingId;
      }

      id = R.id.session_code_title;
      TextView sessionCodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (sessionCodeTitle == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order; the root cast needs dialog_invite's
      // top element to be a ConstraintLayout or throws ClassCastException.
      return new DialogInviteBinding((ConstraintLayout) rootView, anchorForBalloon, closeButton,
          dropDown, inviteButton, inviteChipGroup, inviteInput, inviteInputTitle,
          inviteInputsContainer, inviteLimitWarning, inviteLink, inviteLinkCopyButton,
          inviteLinkGroup, inviteLinkInfo, menuButton, participantsRecyclerView, recyclerViewTitle,
          scrollView, sessionCodeBottomBarrier, sessionCodeButton, sessionCodeGroup,
          sessionCodeInfo, sessionCodeShareButton, sessionCodeTitle);
    }
    // getResourceName yields the package:type/entry form, so the message names the first absent
    // view as declared in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
