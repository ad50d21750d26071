/*
 * Wraps the drop_down_sorting_view layout, whose one tracked child is a RecyclerView under a
 * LinearLayout root. inflate creates the tree and delegates to bind, which resolves
 * list_items_sort and returns a binding or throws a NullPointerException naming the id. Filling
 * the list is left to callers through the public field.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class DropDownSortingViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView listItemsSort;

  private DropDownSortingViewBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView listItemsSort) {
    this.rootView = rootView;
    this.listItemsSort = listItemsSort;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DropDownSortingViewBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is built without container layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DropDownSortingViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent shapes the root's layout params while the false flag defers attaching to the
    // addView below; attachToParent true with a null parent fails there.
    View root = inflater.inflate(R.layout.drop_down_sorting_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DropDownSortingViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.list_items_sort;
      RecyclerView listItemsSort = ViewBindings.findChildViewById(rootView, id);
      if (listItemsSort == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new DropDownSortingViewBinding((LinearLayout) rootView, listItemsSort);
    }
    // Only one lookup exists, so id here is always R.id.list_items_sort.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
