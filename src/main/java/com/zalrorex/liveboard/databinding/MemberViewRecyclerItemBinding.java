/*
 * Wraps a recycler row whose ConstraintLayout root holds one MemberView, found by the member_item
 * ID. Both inflate overloads pass the new root to bind, which throws naming that ID if the child
 * is absent.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.member.MemberView;

public final class MemberViewRecyclerItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MemberView memberItem;

  private MemberViewRecyclerItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull MemberView memberItem) {
    this.rootView = rootView;
    this.memberItem = memberItem;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MemberViewRecyclerItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the row comes back detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MemberViewRecyclerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Using parent for params but keeping attachToRoot false leaves attaching under the caller's
    // control; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.member_view_recycler_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MemberViewRecyclerItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.member_item;
      MemberView memberItem = ViewBindings.findChildViewById(rootView, id);
      if (memberItem == null) {
        break missingId;
      }

      // The layout root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new MemberViewRecyclerItemBinding((ConstraintLayout) rootView, memberItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
