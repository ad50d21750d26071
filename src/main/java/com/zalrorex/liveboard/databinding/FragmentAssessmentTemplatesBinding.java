/*
 * Binds the fragment_assessment_templates layout to final fields: a list, its title, an
 * empty-state card and a swipe-refresh wrapper inside a ConstraintLayout root. inflate creates the
 * tree and forwards the root to bind, which looks up each required child by id. If any child is
 * missing, bind throws an exception naming it; otherwise it returns a fully populated holder. The
 * root is exposed twice, as getRoot() and as the public rootView field, and both refer to the same
 * object.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.emptylistitem.EmptyCardView;

public final class FragmentAssessmentTemplatesBinding implements ViewBinding {
  /**
   * Private root returned by getRoot(). bind stores the same cast root here and in the public
   * rootView field.
   */
  @NonNull
  private final ConstraintLayout rootLayout;

  @NonNull
  public final RecyclerView assessmentList;

  @NonNull
  public final TextView assessmentTitle;

  @NonNull
  public final EmptyCardView emptyView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  /**
   * Public handle to the root layout. It is the object held in rootLayout, taken from the root
   * itself rather than searched for by id, so bind never fails because of it.
   */
  @NonNull
  public final ConstraintLayout rootView;

  private FragmentAssessmentTemplatesBinding(@NonNull ConstraintLayout rootLayout,
      @NonNull RecyclerView assessmentList, @NonNull TextView assessmentTitle,
      @NonNull EmptyCardView emptyView, @NonNull SwipeRefreshLayout refreshLayout,
      @NonNull ConstraintLayout rootView) {
    this.rootLayout = rootLayout;
    this.assessmentList = assessmentList;
    this.assessmentTitle = assessmentTitle;
    this.emptyView = emptyView;
    this.refreshLayout = refreshLayout;
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootLayout;
  }

  @NonNull
  public static FragmentAssessmentTemplatesBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the result is detached and its root layout params come only
    // from defaults.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAssessmentTemplatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, and the optional addView below does the attaching.
    // attachToParent true therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_assessment_templates, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAssessmentTemplatesBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup overwrites id before searching. On a break, id identifies the child that was
    // null; for example, a missing refresh_layout after the other three are found yields a message
    // naming refresh_layout.
    missingId: {
      id = R.id.assessment_list;
      RecyclerView assessmentList = ViewBindings.findChildViewById(rootView, id);
      if (assessmentList == null) {
        break missingId;
      }

      id = R.id.assessment_title;
      TextView assessmentTitle = ViewBindings.findChildViewById(rootView, id);
      if (assessmentTitle == null) {
        break missingId;
      }

      id = R.id.empty_view;
      EmptyCardView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.refresh_layout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      // The root itself supplies rootView1 instead of a lookup, since findChildViewById searches
      // only the root's descendants. The same cast object is passed twice to the constructor.
      ConstraintLayout rootView1 = (ConstraintLayout) rootView;

      return new FragmentAssessmentTemplatesBinding((ConstraintLayout) rootView, assessmentList,
          assessmentTitle, emptyView, refreshLayout, rootView1);
    }
    // Only reached via a break; the id is turned into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
