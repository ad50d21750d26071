/*
 * Collects typed references for the fragment_board layout, which mixes plain views, fragment
 * containers, custom swipe-collapsible and dispatch layouts, and nested bindings for included
 * layouts. inflate creates the tree and passes its root to bind. bind splits children into
 * required and optional ones. A missing required child stops bind with a NullPointerException
 * naming its id. A missing child on a @Nullable field is simply stored as null, so callers must
 * null-check those fields. Included layouts are found as plain Views and wrapped by their own
 * binding's bind, either unconditionally for required includes or only when found for optional
 * ones.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.DispatchFrameLayout;
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;

public final class FragmentBoardBinding implements ViewBinding {
  /**
   * Root returned by getRoot(). bind passes the same cast object again as the public rootView
   * field.
   */
  @NonNull
  private final ConstraintLayout rootLayout;

  @NonNull
  public final FragmentContainerView assessmentContainer;

  @NonNull
  public final SwipeCollapsibleLayout assessmentPickerContainer;

  @NonNull
  public final ScreenCallNotificationBinding callNotification;

  @NonNull
  public final View chatFragmentContainer;

  @Nullable
  public final FragmentContainerView collaborationFragmentContainer;

  @NonNull
  public final DispatchFrameLayout drawingFragmentContainer;

  @Nullable
  public final FrameLayout expandBtnContainer;

  @Nullable
  public final IconButton expandButton;

  @Nullable
  public final FragmentContainerView inviteContainer;

  @Nullable
  public final Guideline leftCollaboration;

  @NonNull
  public final FragmentContainerView livekitContainer;

  /**
   * Null when no more_menu_pop_up view exists. Otherwise it wraps the found view with
   * PopupBoardMoreMenuBinding.bind.
   */
  @Nullable
  public final PopupBoardMoreMenuBinding moreMenuPopUp;

  @NonNull
  public final SwipeCollapsibleLayout optionsLayout;

  @NonNull
  public final SwipeCollapsibleLayout pagePickerFragmentContainer;

  /**
   * Public alias of the root layout. It is the same object as rootLayout, taken from the root
   * itself rather than searched for, so it can never be missing.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final View syncProgress;

  /**
   * Null when no toolbar view is found. The nested LayoutBoardTopBarBinding exists only if the
   * include is present.
   */
  @Nullable
  public final LayoutBoardTopBarBinding toolbar;

  @NonNull
  public final LayoutBoardToolsToolbarBinding toolsToolbar;

  private FragmentBoardBinding(@NonNull ConstraintLayout rootLayout,
      @NonNull FragmentContainerView assessmentContainer,
      @NonNull SwipeCollapsibleLayout assessmentPickerContainer,
      @NonNull ScreenCallNotificationBinding callNotification, @NonNull View chatFragmentContainer,
      @Nullable FragmentContainerView collaborationFragmentContainer,
      @NonNull DispatchFrameLayout drawingFragmentContainer,
      @Nullable FrameLayout expandBtnContainer, @Nullable IconButton expandButton,
      @Nullable FragmentContainerView inviteContainer, @Nullable Guideline leftCollaboration,
      @NonNull FragmentContainerView livekitContainer,
      @Nullable PopupBoardMoreMenuBinding moreMenuPopUp,
      @NonNull SwipeCollapsibleLayout optionsLayout,
      @NonNull SwipeCollapsibleLayout pagePickerFragmentContainer,
      @NonNull ConstraintLayout rootView, @NonNull View syncProgress,
      @Nullable LayoutBoardTopBarBinding toolbar,
      @NonNull LayoutBoardToolsToolbarBinding toolsToolbar) {
    this.rootLayout = rootLayout;
    this.assessmentContainer = assessmentContainer;
    this.assessmentPickerContainer = assessmentPickerContainer;
    this.callNotification = callNotification;
    this.chatFragmentContainer = chatFragmentContainer;
    this.collaborationFragmentContainer = collaborationFragmentContainer;
    this.drawingFragmentContainer = drawingFragmentContainer;
    this.expandBtnContainer = expandBtnContainer;
    this.expandButton = expandButton;
    this.inviteContainer = inviteContainer;
    this.leftCollaboration = leftCollaboration;
    this.livekitContainer = livekitContainer;
    this.moreMenuPopUp = moreMenuPopUp;
    this.optionsLayout = optionsLayout;
    this.pagePickerFragmentContainer = pagePickerFragmentContainer;
    this.rootView = rootView;
    this.syncProgress = syncProgress;
    this.toolbar = toolbar;
    this.toolsToolbar = toolsToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootLayout;
  }

  @NonNull
  public static FragmentBoardBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBoardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in the inflater call; attaching is done manually below and then
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_board, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBoardBinding bind(@NonNull View rootView) {
    int id;
    // Optional lookups also overwrite id, but every break follows directly after a required
    // lookup, so id at a break always names a required view. For example, if
    // drawingFragmentContainer is missing, the break happens with id set to that view, and the
    // earlier optional collaboration lookup does not change the result.
    missingId: {
      id = R.id.assessment_container;
      FragmentContainerView assessmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (assessmentContainer == null) {
        break missingId;
      }

      id = R.id.assessment_picker_container;
      SwipeCollapsibleLayout assessmentPickerContainer = ViewBindings.findChildViewById(rootView, id);
      if (assessmentPickerContainer == null) {
        break missingId;
      }

      id = R.id.call_notification;
      // A required include: it is found as a plain View, checked, and only then wrapped by its
      // nested binding.
      View callNotification = ViewBindings.findChildViewById(rootView, id);
      if (callNotification == null) {
        break missingId;
      }
      ScreenCallNotificationBinding binding_callNotification = ScreenCallNotificationBinding.bind(callNotification);

      id = R.id.chatFragmentContainer;
      View chatFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (chatFragmentContainer == null) {
        break missingId;
      }

      id = R.id.collaboration_fragment_container;
      // There is no null check here. An absent view leaves the field null and lookups continue.
      FragmentContainerView collaborationFragmentContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.drawingFragmentContainer;
      DispatchFrameLayout drawingFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (drawingFragmentContainer == null) {
        break missingId;
      }

      id = R.id.expand_btn_container;
      // This lookup, together with expand_button, invite_container and left_collaboration, follows
      // the optional pattern: each result is stored as found, null or not.
      FrameLayout expandBtnContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.expand_button;
      IconButton expandButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.invite_container;
      FragmentContainerView inviteContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.left_collaboration;
      Guideline leftCollaboration = ViewBindings.findChildViewById(rootView, id);

      id = R.id.livekitContainer;
      FragmentContainerView livekitContainer = ViewBindings.findChildViewById(rootView, id);
      if (livekitContainer == null) {
        break missingId;
      }

      id = R.id.more_menu_pop_up;
      // Optional include: the nested bind runs only on a non-null view, otherwise the field is set
      // to null without calling bind.
      View moreMenuPopUp = ViewBindings.findChildViewById(rootView, id);
      PopupBoardMoreMenuBinding binding_moreMenuPopUp;
      if (moreMenuPopUp != null) {
        binding_moreMenuPopUp = PopupBoardMoreMenuBinding.bind(moreMenuPopUp);
      } else {
        binding_moreMenuPopUp = null;
      }

      id = R.id.optionsLayout;
      SwipeCollapsibleLayout optionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (optionsLayout == null) {
        break missingId;
      }

      id = R.id.pagePickerFragmentContainer;
      SwipeCollapsibleLayout pagePickerFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (pagePickerFragmentContainer == null) {
        break missingId;
      }

      // The root itself becomes the rootView field. The cast is placed among the lookups, but it
      // yields the same object the constructor also receives as rootLayout.
      ConstraintLayout rootView1 = (ConstraintLayout) rootView;

      id = R.id.syncProgress;
      View syncProgress = ViewBindings.findChildViewById(rootView, id);
      if (syncProgress == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Like the popup above, the top-bar include is optional. A null view gives a null binding
      // instead of a break.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      LayoutBoardTopBarBinding binding_toolbar;
      if (toolbar != null) {
        binding_toolbar = LayoutBoardTopBarBinding.bind(toolbar);
      } else {
        binding_toolbar = null;
      }

      id = R.id.toolsToolbar;
      // The tools toolbar include is required. Its absence breaks with id set to toolsToolbar
      // before the nested bind can run.
      View toolsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolsToolbar == null) {
        break missingId;
      }
      LayoutBoardToolsToolbarBinding binding_toolsToolbar = LayoutBoardToolsToolbarBinding.bind(toolsToolbar);

      // Casting the root throws ClassCastException if it is not a ConstraintLayout. Optional
      // arguments may be null here, and required ones never are.
      return new FragmentBoardBinding((ConstraintLayout) rootView, assessmentContainer,
          assessmentPickerContainer, binding_callNotification, chatFragmentContainer,
          collaborationFragmentContainer, drawingFragmentContainer, expandBtnContainer, expandButton,
          inviteContainer, leftCollaboration, livekitContainer, binding_moreMenuPopUp, optionsLayout,
          pagePickerFragmentContainer, rootView1, syncProgress, binding_toolbar,
          binding_toolsToolbar);
    }
    // Reached only through a break from a required lookup. The id is resolved to its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
