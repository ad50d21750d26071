/*
 * Wraps an inflated fragment_home view tree and exposes its MotionLayout root plus 21 public view
 * fields, one of which (homeRoot) is the root itself, so callers avoid repeated findViewById
 * calls. Either inflate overload builds the tree and hands it to bind, or a caller passes an
 * existing root straight to bind. bind looks up every required child in a fixed order and
 * constructs the binding only when all are present; the first missing one ends the search with a
 * NullPointerException naming its resource. The fields are final and set once in the private
 * constructor, so a binding always refers to the views found at bind time.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;
import com.zalrorex.liveboard.widget.redesign.inputform.InputForm;
import com.zalrorex.liveboard.widget.redesign.tabitem.IconTabItem;
import com.zalrorex.liveboard.widget.redesign.tabitem.TextTabItem;

/**
 * A view binding for the fragment_home layout, giving access to its views.
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * The view the binding was built from; getRoot returns it, and in this layout it is the same
   * object as homeRoot.
   */
  @NonNull
  private final MotionLayout rootView;

  @NonNull
  public final TextTabItem boardsTab;

  @NonNull
  public final ConstraintLayout bodyContainer;

  /**
   * Barrier and Guideline are ConstraintLayout helper views, yet bind requires each of them like
   * any other child, so removing one from the layout makes bind throw.
   */
  @NonNull
  public final Barrier headerBottom;

  @NonNull
  public final Guideline homeLeft;

  @NonNull
  public final Guideline homeNestedLeft;

  @NonNull
  public final Guideline homeNestedRight;

  @NonNull
  public final Guideline homeRight;

  /**
   * Not found by a child lookup: bind assigns the root view itself here, so this field and
   * getRoot() refer to one MotionLayout.
   */
  @NonNull
  public final MotionLayout homeRoot;

  @NonNull
  public final TextView homeTitle;

  @NonNull
  public final FragmentContainerView itemsContainer;

  @NonNull
  public final TextButton join;

  @NonNull
  public final TextButton joinSession;

  @NonNull
  public final TextButton newBoard;

  @NonNull
  public final TextTabItem recordingsTab;

  @NonNull
  public final IconTabItem search;

  @NonNull
  public final InputForm searchInput;

  @NonNull
  public final InputForm sessionInput;

  @NonNull
  public final IconTabItem sorting;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final TextView tutorialHeader;

  @NonNull
  public final RecyclerView tutorials;

  /**
   * Only bind calls this, and only after every lookup succeeded, so each argument is non-null and
   * is stored without further checks.
   */
  private FragmentHomeBinding(@NonNull MotionLayout rootView, @NonNull TextTabItem boardsTab,
      @NonNull ConstraintLayout bodyContainer, @NonNull Barrier headerBottom,
      @NonNull Guideline homeLeft, @NonNull Guideline homeNestedLeft,
      @NonNull Guideline homeNestedRight, @NonNull Guideline homeRight,
      @NonNull MotionLayout homeRoot, @NonNull TextView homeTitle,
      @NonNull FragmentContainerView itemsContainer, @NonNull TextButton join,
      @NonNull TextButton joinSession, @NonNull TextButton newBoard,
      @NonNull TextTabItem recordingsTab, @NonNull IconTabItem search,
      @NonNull InputForm searchInput, @NonNull InputForm sessionInput,
      @NonNull IconTabItem sorting, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull TextView tutorialHeader, @NonNull RecyclerView tutorials) {
    this.rootView = rootView;
    this.boardsTab = boardsTab;
    this.bodyContainer = bodyContainer;
    this.headerBottom = headerBottom;
    this.homeLeft = homeLeft;
    this.homeNestedLeft = homeNestedLeft;
    this.homeNestedRight = homeNestedRight;
    this.homeRight = homeRight;
    this.homeRoot = homeRoot;
    this.homeTitle = homeTitle;
    this.itemsContainer = itemsContainer;
    this.join = join;
    this.joinSession = joinSession;
    this.newBoard = newBoard;
    this.recordingsTab = recordingsTab;
    this.search = search;
    this.searchInput = searchInput;
    this.sessionInput = sessionInput;
    this.sorting = sorting;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.tutorialHeader = tutorialHeader;
    this.tutorials = tutorials;
  }

  /**
   * Returns the view passed to bind, typed as the layout's root class so callers need no cast.
   */
  @Override
  @NonNull
  public MotionLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attachment, so the root gets no LayoutParams from a parent
   * until someone adds it to one.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent lets the inflater build LayoutParams for that parent type, while inflation
   * itself never attaches; when attachToParent is true the root is added afterwards with addView,
   * so that case requires a non-null parent.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so inflate returns the layout's own root rather than parent, which is
    // what bind casts to MotionLayout.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the MotionLayout root of fragment_home; any other type fails the casts with
   * ClassCastException. If a child is absent, control leaves the labelled block with id still
   * holding that child's id, so the error names it: if body_container is missing, the message
   * names body_container and later ids are never checked.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // break missingId jumps to the statements after this block; the return at its end is the only
    // other way out.
    missingId: {
      id = R.id.boards_tab;
      TextTabItem boardsTab = ViewBindings.findChildViewById(rootView, id);
      if (boardsTab == null) {
        break missingId;
      }

      id = R.id.body_container;
      ConstraintLayout bodyContainer = ViewBindings.findChildViewById(rootView, id);
      if (bodyContainer == null) {
        break missingId;
      }

      id = R.id.headerBottom;
      Barrier headerBottom = ViewBindings.findChildViewById(rootView, id);
      if (headerBottom == null) {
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

      // No id is set before this step because it cannot fail: the root is the view itself, not a
      // child to search for.
      MotionLayout homeRoot = (MotionLayout) rootView;

      id = R.id.home_title;
      TextView homeTitle = ViewBindings.findChildViewById(rootView, id);
      if (homeTitle == null) {
        break missingId;
      }

      id = R.id.items_container;
      FragmentContainerView itemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemsContainer == null) {
        break missingId;
      }

      id = R.id.join;
      TextButton join = ViewBindings.findChildViewById(rootView, id);
      if (join == null) {
        break missingId;
      }

      id = R.id.join_session;
      TextButton joinSession = ViewBindings.findChildViewById(rootView, id);
      if (joinSession == null) {
        break missingId;
      }

      id = R.id.new_board;
      TextButton newBoard = ViewBindings.findChildViewById(rootView, id);
      if (newBoard == null) {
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

      id = R.id.session_input;
      InputForm sessionInput = ViewBindings.findChildViewById(rootView, id);
      if (sessionInput == null) {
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

      id = R.id.tutorial_header;
      TextView tutorialHeader = ViewBindings.findChildViewById(rootView, id);
      if (tutorialHeader == null) {
        break missingId;
      }

      id = R.id.tutorials;
      RecyclerView tutorials = ViewBindings.findChildViewById(rootView, id);
      if (tutorials == null) {
        break missingId;
      }

      // rootView is cast a second time for the private root field, so it and homeRoot end up as
      // the same object.
      return new FragmentHomeBinding((MotionLayout) rootView, boardsTab, bodyContainer,
          headerBottom, homeLeft, homeNestedLeft, homeNestedRight, homeRight, homeRoot, homeTitle,
          itemsContainer, join, joinSession, newBoard, recordingsTab, search, searchInput,
          sessionInput, sorting, swipeRefreshLayout, tutorialHeader, tutorials);
    }
    // Reached only through a break, so id holds the first lookup that returned null;
    // getResourceName expands it into the package:type/name form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
