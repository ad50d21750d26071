/*
 * Holds typed references to the views of the fragment_groups layout, built by inflating that
 * layout or by binding an existing view tree. Both inflate overloads hand the inflated root to
 * bind. It looks up each required child by id in a fixed order and calls the private constructor
 * only once all are found, throwing on the first absent id. The root must be a ConstraintLayout
 * and is stored both as rootView and as groupRedesignRoot.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public final class FragmentGroupsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bodyContainer;

  @NonNull
  public final RecyclerView defaultGroupBoardsList;

  @NonNull
  public final FragmentContainerView groupContainer;

  @NonNull
  public final Guideline groupLeft;

  @NonNull
  public final RecyclerView groupList;

  /**
   * Set by bind to the root view itself rather than a looked-up child, so it is the same instance
   * that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout groupRedesignRoot;

  @NonNull
  public final Guideline groupRight;

  @NonNull
  public final TextView groupTitle;

  @NonNull
  public final Guideline homeNestedLeft;

  @NonNull
  public final Guideline homeNestedRight;

  @NonNull
  public final TextButton newGroup;

  @NonNull
  public final IconTabItem search;

  @NonNull
  public final InputForm searchInput;

  @NonNull
  public final IconTabItem sorting;

  /**
   * Typed SwipeRefreshLayout and found under R.id.swipeRevealLayout; the lookup in bind casts to
   * this type, so a view of another class under that id fails with ClassCastException.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRevealLayout;

  /**
   * Only called from bind once every view is known to be non-null; the parameter order must line
   * up with the argument list bind builds.
   */
  private FragmentGroupsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bodyContainer, @NonNull RecyclerView defaultGroupBoardsList,
      @NonNull FragmentContainerView groupContainer, @NonNull Guideline groupLeft,
      @NonNull RecyclerView groupList, @NonNull ConstraintLayout groupRedesignRoot,
      @NonNull Guideline groupRight, @NonNull TextView groupTitle,
      @NonNull Guideline homeNestedLeft, @NonNull Guideline homeNestedRight,
      @NonNull TextButton newGroup, @NonNull IconTabItem search, @NonNull InputForm searchInput,
      @NonNull IconTabItem sorting, @NonNull SwipeRefreshLayout swipeRevealLayout) {
    this.rootView = rootView;
    this.bodyContainer = bodyContainer;
    this.defaultGroupBoardsList = defaultGroupBoardsList;
    this.groupContainer = groupContainer;
    this.groupLeft = groupLeft;
    this.groupList = groupList;
    this.groupRedesignRoot = groupRedesignRoot;
    this.groupRight = groupRight;
    this.groupTitle = groupTitle;
    this.homeNestedLeft = homeNestedLeft;
    this.homeNestedRight = homeNestedRight;
    this.newGroup = newGroup;
    this.search = search;
    this.searchInput = searchInput;
    this.sorting = sorting;
    this.swipeRevealLayout = swipeRevealLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGroupsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflated root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that root is the layout's top view; inflating with true
    // would return parent, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.fragment_groups, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null or addView throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGroupsBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress; after a break it names the first child that was not
    // found, e.g. R.id.group_container when bodyContainer and defaultGroupBoardsList were both
    // present.
    int id;
    missingId: {
      id = R.id.bodyContainer;
      ConstraintLayout bodyContainer = ViewBindings.findChildViewById(rootView, id);
      if (bodyContainer == null) {
        break missingId;
      }

      id = R.id.defaultGroupBoardsList;
      RecyclerView defaultGroupBoardsList = ViewBindings.findChildViewById(rootView, id);
      if (defaultGroupBoardsList == null) {
        break missingId;
      }

      id = R.id.group_container;
      FragmentContainerView groupContainer = ViewBindings.findChildViewById(rootView, id);
      if (groupContainer == null) {
        break missingId;
      }

      id = R.id.group_left;
      Guideline groupLeft = ViewBindings.findChildViewById(rootView, id);
      if (groupLeft == null) {
        break missingId;
      }

      id = R.id.group_list;
      RecyclerView groupList = ViewBindings.findChildViewById(rootView, id);
      if (groupList == null) {
        break missingId;
      }

      // The root is cast instead of searched for, so this step sets no id and can only fail with
      // ClassCastException when the root is not a ConstraintLayout.
      ConstraintLayout groupRedesignRoot = (ConstraintLayout) rootView;

      id = R.id.group_right;
      Guideline groupRight = ViewBindings.findChildViewById(rootView, id);
      if (groupRight == null) {
        break missingId;
      }

      id = R.id.group_title;
      TextView groupTitle = ViewBindings.findChildViewById(rootView, id);
      if (groupTitle == null) {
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

      id = R.id.new_group;
      TextButton newGroup = ViewBindings.findChildViewById(rootView, id);
      if (newGroup == null) {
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

      id = R.id.swipeRevealLayout;
      SwipeRefreshLayout swipeRevealLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRevealLayout == null) {
        break missingId;
      }

      // The second cast of rootView feeds the private rootView field, so it and groupRedesignRoot
      // hold the same object.
      return new FragmentGroupsBinding((ConstraintLayout) rootView, bodyContainer,
          defaultGroupBoardsList, groupContainer, groupLeft, groupList, groupRedesignRoot, groupRight,
          groupTitle, homeNestedLeft, homeNestedRight, newGroup, search, searchInput, sorting,
          swipeRevealLayout);
    }
    // Reached only via break; the int id is resolved to its full resource name for the message,
    // and getResourceName throws Resources.NotFoundException if the id is unknown.
    String missingId;
    missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning a partial binding, so every public field is non-null on any
    // binding that is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
