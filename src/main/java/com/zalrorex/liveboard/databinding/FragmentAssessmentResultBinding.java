/*
 * Maps the fragment_assessment_result layout onto final typed fields: four TextViews, a
 * RecyclerView and an inner LinearLayout, all under a LinearLayout root. Each inflate overload
 * builds the tree and hands its root to bind. bind searches for each child in a fixed order and
 * stops at the first one that is missing, throwing an exception that names it. A binding is built
 * only when all six children resolve, so every public field is non-null.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class FragmentAssessmentResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView a1;

  @NonNull
  public final TextView a2;

  @NonNull
  public final TextView a3;

  @NonNull
  public final TextView a4;

  @NonNull
  public final RecyclerView participantsRecyclerView;

  @NonNull
  public final LinearLayout topContainer;

  private FragmentAssessmentResultBinding(@NonNull LinearLayout rootView, @NonNull TextView a1,
      @NonNull TextView a2, @NonNull TextView a3, @NonNull TextView a4,
      @NonNull RecyclerView participantsRecyclerView, @NonNull LinearLayout topContainer) {
    this.rootView = rootView;
    this.a1 = a1;
    this.a2 = a2;
    this.a3 = a3;
    this.a4 = a4;
    this.participantsRecyclerView = participantsRecyclerView;
    this.topContainer = topContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAssessmentResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, which leaves the root detached and its XML layout params
    // unresolved.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAssessmentResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching is requested, then attaches below with
    // addView. A true attachToParent therefore needs a real parent, or addView is called on null.
    View root = inflater.inflate(R.layout.fragment_assessment_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAssessmentResultBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run a1, a2, a3, a4, participants_recycler_view and then top_container. Because
    // id is overwritten before each search, the break always leaves the failing id in place. For
    // example, if only a3 is absent, the loop stops there and the message names a3, while later
    // views are never searched.
    missingId: {
      id = R.id.a1;
      TextView a1 = ViewBindings.findChildViewById(rootView, id);
      if (a1 == null) {
        break missingId;
      }

      id = R.id.a2;
      TextView a2 = ViewBindings.findChildViewById(rootView, id);
      if (a2 == null) {
        break missingId;
      }

      id = R.id.a3;
      TextView a3 = ViewBindings.findChildViewById(rootView, id);
      if (a3 == null) {
        break missingId;
      }

      id = R.id.a4;
      TextView a4 = ViewBindings.findChildViewById(rootView, id);
      if (a4 == null) {
        break missingId;
      }

      id = R.id.participants_recycler_view;
      RecyclerView participantsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (participantsRecyclerView == null) {
        break missingId;
      }

      id = R.id.top_container;
      LinearLayout topContainer = ViewBindings.findChildViewById(rootView, id);
      if (topContainer == null) {
        break missingId;
      }

      // The root is cast rather than searched for, so a root that is not a LinearLayout raises
      // ClassCastException here.
      return new FragmentAssessmentResultBinding((LinearLayout) rootView, a1, a2, a3, a4,
          participantsRecyclerView, topContainer);
    }
    // Resolves the failing id to its resource name so the NullPointerException text identifies the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
