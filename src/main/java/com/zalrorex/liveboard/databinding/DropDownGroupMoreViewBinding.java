/*
 * Binds the drop_down_group_more_view layout to typed references, holding a LinearLayout root and
 * two ListItem children, delete and rename. Both inflate overloads end in bind, so every binding
 * passes the same checks. A child that cannot be found stops construction with a
 * NullPointerException naming its id, so a built binding holds only non-null, final references.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.item.ListItem;

public final class DropDownGroupMoreViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListItem delete;

  @NonNull
  public final ListItem rename;

  private DropDownGroupMoreViewBinding(@NonNull LinearLayout rootView, @NonNull ListItem delete,
      @NonNull ListItem rename) {
    this.rootView = rootView;
    this.delete = delete;
    this.rename = rename;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DropDownGroupMoreViewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a container and stays detached until
    // the caller adds getRoot() somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DropDownGroupMoreViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even though attaching is deferred, so the root's layout params are
    // built for that parent. Attaching only when asked happens on the next lines, and a true flag
    // needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.drop_down_group_more_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DropDownGroupMoreViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.delete;
      ListItem delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.rename;
      ListItem rename = ViewBindings.findChildViewById(rootView, id);
      if (rename == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new DropDownGroupMoreViewBinding((LinearLayout) rootView, delete, rename);
    }
    // id still holds the lookup that failed. If delete is found but rename is not, it is
    // R.id.rename, and getResourceName yields a name ending in id/rename for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
