/*
 * Binds the fragment_assignment_picker layout: a toolbar row with title, close and add buttons and
 * a divider, a RecyclerView, and an included empty-state layout wrapped in its own binding.
 * inflate builds the tree and passes the root to bind, which resolves the children in a fixed
 * order. If any child is missing, bind throws a NullPointerException naming its id. The included
 * layout is found as a plain View and then handed to LayoutAssessmentEmptyViewBinding.bind, so
 * this binding owns a nested binding object rather than a raw view for it.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;

public final class FragmentAssignmentPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final IconButton addAssignmentButton;

  @NonNull
  public final RecyclerView assignmentRecyclerView;

  @NonNull
  public final IconButton closeButton;

  /**
   * A nested binding for the included empty-state layout, not a plain view. Its own child
   * references come from LayoutAssessmentEmptyViewBinding.bind, run on the view found under
   * empty_view.
   */
  @NonNull
  public final LayoutAssessmentEmptyViewBinding emptyView;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout toolbar;

  /**
   * Typed as a plain View because only its id is needed to find it; no widget-specific calls are
   * implied.
   */
  @NonNull
  public final View toolbarDivider;

  private FragmentAssignmentPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull IconButton addAssignmentButton, @NonNull RecyclerView assignmentRecyclerView,
      @NonNull IconButton closeButton, @NonNull LayoutAssessmentEmptyViewBinding emptyView,
      @NonNull TextView title, @NonNull LinearLayout toolbar, @NonNull View toolbarDivider) {
    this.rootView = rootView;
    this.addAssignmentButton = addAssignmentButton;
    this.assignmentRecyclerView = assignmentRecyclerView;
    this.closeButton = closeButton;
    this.emptyView = emptyView;
    this.title = title;
    this.toolbar = toolbar;
    this.toolbarDivider = toolbarDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAssignmentPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Forwards a null parent and no attaching, so the root is returned detached with no
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAssignmentPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; attaching happens below only when requested. That path needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_assignment_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAssignmentPickerBinding bind(@NonNull View rootView) {
    int id;
    // Required lookups run in declaration order, and id always holds the one currently searched.
    // If close_button is absent, the break happens with id equal to close_button, and the empty
    // view, title and toolbar are not searched.
    missingId: {
      id = R.id.add_assignment_button;
      IconButton addAssignmentButton = ViewBindings.findChildViewById(rootView, id);
      if (addAssignmentButton == null) {
        break missingId;
      }

      id = R.id.assignment_recycler_view;
      RecyclerView assignmentRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (assignmentRecyclerView == null) {
        break missingId;
      }

      id = R.id.close_button;
      IconButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.empty_view;
      // The include is found first as a generic View. The null check comes before the nested bind,
      // so LayoutAssessmentEmptyViewBinding.bind is never called with null. A missing include is
      // reported by this method as empty_view.
      View emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }
      // id still equals empty_view while the nested bind runs, but any failure inside that call
      // comes from the nested binding, not from the break below.
      LayoutAssessmentEmptyViewBinding binding_emptyView = LayoutAssessmentEmptyViewBinding.bind(emptyView);

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_divider;
      View toolbarDivider = ViewBindings.findChildViewById(rootView, id);
      if (toolbarDivider == null) {
        break missingId;
      }

      // The root is cast, not looked up; a root that is not a ConstraintLayout raises
      // ClassCastException instead of the missing-view exception.
      return new FragmentAssignmentPickerBinding((ConstraintLayout) rootView, addAssignmentButton,
          assignmentRecyclerView, closeButton, binding_emptyView, title, toolbar, toolbarDivider);
    }
    // Converts the id left by the break into a resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
