/*
 * Holds typed references to the views of the fragment_group layout, built either by inflating that
 * layout or by binding a view tree that is already inflated. Both inflate overloads end in bind.
 * It looks up every required child by its resource id in a fixed order and passes them all to the
 * private constructor, so an instance only exists with every field filled. The root itself must be
 * a MotionLayout and is stored twice, as rootView and homeRoot. A layout that lacks any required
 * id makes bind throw instead of returning a partly filled binding.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.badge.OwnerBadge;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;
import com.zalrorex.liveboard.widget.redesign.inputform.InputForm;
import com.zalrorex.liveboard.widget.redesign.tabitem.IconTabItem;
import com.zalrorex.liveboard.widget.redesign.tabitem.TextTabItem;

public final class FragmentGroupBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind sets it to the same object it stores in homeRoot.
   */
  @NonNull
  private final MotionLayout rootView;

  @NonNull
  public final IconButton backToGroups;

  @NonNull
  public final TextTabItem boardsTab;

  @NonNull
  public final ConstraintLayout bodyContainer;

  @NonNull
  public final OwnerBadge groupOwnerBadge;

  @NonNull
  public final TextView groupTitle;

  @NonNull
  public final Guideline homeLeft;

  @NonNull
  public final Guideline homeNestedLeft;

  @NonNull
  public final Guideline homeNestedRight;

  @NonNull
  public final Guideline homeRight;

  /**
   * Not looked up by id: bind fills it with the root view cast to MotionLayout, so it is the same
   * instance as rootView.
   */
  @NonNull
  public final MotionLayout homeRoot;

  @NonNull
  public final IconButton inviteButton;

  @NonNull
  public final FragmentContainerView itemsContainer;

  @NonNull
  public final TextButton newBoard;

  @NonNull
  public final RecyclerView participants;

  @NonNull
  public final ConstraintLayout participantsContainer;

  @NonNull
  public final TextTabItem recordingsTab;

  @NonNull
  public final IconTabItem search;

  @NonNull
  public final InputForm searchInput;

  @NonNull
  public final IconTabItem sorting;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  private FragmentGroupBinding(@NonNull MotionLayout rootView,
      @NonNull IconButton backToGroups, @NonNull TextTabItem boardsTab,
      @NonNull ConstraintLayout bodyContainer, @NonNull OwnerBadge groupOwnerBadge,
      @NonNull TextView groupTitle, @NonNull Guideline homeLeft, @NonNull Guideline homeNestedLeft,
      @NonNull Guideline homeNestedRight, @NonNull Guideline homeRight,
      @NonNull MotionLayout homeRoot, @NonNull IconButton inviteButton,
      @NonNull FragmentContainerView itemsContainer, @NonNull TextButton newBoard,
      @NonNull RecyclerView participants, @NonNull ConstraintLayout participantsContainer,
      @NonNull TextTabItem recordingsTab, @NonNull IconTabItem search,
      @NonNull InputForm searchInput, @NonNull IconTabItem sorting,
      @NonNull SwipeRefreshLayout swipeRefreshLayout) {
    this.rootView = rootView;
    this.backToGroups = backToGroups;
    this.boardsTab = boardsTab;
    this.bodyContainer = bodyContainer;
    this.groupOwnerBadge = groupOwnerBadge;
    this.groupTitle = groupTitle;
    this.homeLeft = homeLeft;
    this.homeNestedLeft = homeNestedLeft;
    this.homeNestedRight = homeNestedRight;
    this.homeRight = homeRight;
    this.homeRoot = homeRoot;
    this.inviteButton = inviteButton;
    this.itemsContainer = itemsContainer;
    this.newBoard = newBoard;
    this.participants = participants;
    this.participantsContainer = participantsContainer;
    this.recordingsTab = recordingsTab;
    this.search = search;
    this.searchInput = searchInput;
    this.sorting = sorting;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  /**
   * Narrows the ViewBinding return type to MotionLayout, so callers get the motion root without a
   * cast.
   */
  @Override
  @NonNull
  public MotionLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the inflated root gets no layout params from a parent and is not
   * attached anywhere.
   */
  @NonNull
  public static FragmentGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater take layout params from parent
    // while still returning the layout's own top view; with true it would return parent, and bind
    // would search the wrong tree.
    View root = inflater.inflate(R.layout.fragment_group, parent, false);
    // The view is attached by hand after inflation; attachToParent true with a null parent throws
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup stores its id in id before searching, so when a lookup comes back null the break
   * leaves id holding exactly that view's id. Lookups run in a fixed order and stop at the first
   * miss: if back_to_groups is found but boardsTab is not, id is R.id.boardsTab and the later ids
   * are never checked. A view found under an id but of another class fails with ClassCastException
   * at the assignment, not with the missing-id error.
   */
  @NonNull
  public static FragmentGroupBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.back_to_groups;
      IconButton backToGroups = ViewBindings.findChildViewById(rootView, id);
      if (backToGroups == null) {
        break missingId;
      }

      id = R.id.boardsTab;
      TextTabItem boardsTab = ViewBindings.findChildViewById(rootView, id);
      if (boardsTab == null) {
        break missingId;
      }

      id = R.id.body_container;
      ConstraintLayout bodyContainer = ViewBindings.findChildViewById(rootView, id);
      if (bodyContainer == null) {
        break missingId;
      }

      id = R.id.group_owner_badge;
      OwnerBadge groupOwnerBadge = ViewBindings.findChildViewById(rootView, id);
      if (groupOwnerBadge == null) {
        break missingId;
      }

      id = R.id.group_title;
      TextView groupTitle = ViewBindings.findChildViewById(rootView, id);
      if (groupTitle == null) {
        break missingId;
      }

      id = R.id.home_left;
      Guideline homeLeft = ViewBindings.findChildViewById(rootView, id);
      if (homeLeft == null) {
        break missingId;
      }

      id = R.id.home_nested_left;
      Guideline homeNestedLeft = ViewBindings.findChildViewById(rootView, id);
      if (homeNestedLeft == null) {
        break missingId;
      }

      id = R.id.home_nested_right;
      Guideline homeNestedRight = ViewBindings.findChildViewById(rootView, id);
      if (homeNestedRight == null) {
        break missingId;
      }

      id = R.id.home_right;
      Guideline homeRight = ViewBindings.findChildViewById(rootView, id);
      if (homeRight == null) {
        break missingId;
      }

      // The root is cast instead of searched for, so this step sets no id and can only fail with
      // ClassCastException when the root is not a MotionLayout.
      MotionLayout homeRoot = (MotionLayout) rootView;

      id = R.id.invite_button;
      IconButton inviteButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteButton == null) {
        break missingId;
      }

      id = R.id.items_container;
      FragmentContainerView itemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemsContainer == null) {
        break missingId;
      }

      id = R.id.new_board;
      TextButton newBoard = ViewBindings.findChildViewById(rootView, id);
      if (newBoard == null) {
        break missingId;
      }

      id = R.id.participants;
      RecyclerView participants = ViewBindings.findChildViewById(rootView, id);
      if (participants == null) {
        break missingId;
      }

      id = R.id.participants_container;
      ConstraintLayout participantsContainer = ViewBindings.findChildViewById(rootView, id);
      if (participantsContainer == null) {
        break missingId;
      }

      id = R.id.recordings_tab;
      TextTabItem recordingsTab = ViewBindings.findChildViewById(rootView, id);
      if (recordingsTab == null) {
        break missingId;
      }

      id = R.id.search;
      IconTabItem search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.search_input;
      InputForm searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.sorting;
      IconTabItem sorting = ViewBindings.findChildViewById(rootView, id);
      if (sorting == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      // Reached only if every lookup above succeeded; rootView is cast again for the private
      // rootView field, so rootView and homeRoot refer to the same object.
      return new FragmentGroupBinding((MotionLayout) rootView, backToGroups, boardsTab, bodyContainer,
          groupOwnerBadge, groupTitle, homeLeft, homeNestedLeft, homeNestedRight, homeRight,
          homeRoot, inviteButton, itemsContainer, newBoard, participants, participantsContainer,
          recordingsTab, search, searchInput, sorting, swipeRefreshLayout);
    }
    // Reached only through a break; getResourceName turns the int id into its full resource name
    // so the message names the absent view, and it throws Resources.NotFoundException itself if
    // these resources do not know the id.
    String missingId;
    missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so callers of inflate and bind never receive a binding
    // with missing views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
