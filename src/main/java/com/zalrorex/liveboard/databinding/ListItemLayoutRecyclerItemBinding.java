/*
 * Wraps a recycler row whose ConstraintLayout root contains a single ListItem widget, giving
 * adapters typed access to it. bind needs only the list_item child. If it is absent, the lookup
 * breaks out and a NullPointerException names that ID.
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
import com.zalrorex.liveboard.widget.redesign.item.ListItem;

public final class ListItemLayoutRecyclerItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListItem listItem;

  private ListItemLayoutRecyclerItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListItem listItem) {
    this.rootView = rootView;
    this.listItem = listItem;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemLayoutRecyclerItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent, so the row is returned detached and without parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemLayoutRecyclerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent gives the row layout params suited to it. Attaching is left to the
    // caller or to the addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.list_item_layout_recycler_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemLayoutRecyclerItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.list_item;
      ListItem listItem = ViewBindings.findChildViewById(rootView, id);
      if (listItem == null) {
        break missingId;
      }

      return new ListItemLayoutRecyclerItemBinding((ConstraintLayout) rootView, listItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
