/*
 * Wraps the drop_down_video_call_ui_type layout, holding its LinearLayout root and a single
 * RecyclerView, ui_type. inflate builds the tree and always finishes in bind, which either finds
 * the RecyclerView or throws a NullPointerException carrying the id's resource name. The list's
 * adapter and contents are left to callers.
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

public final class DropDownVideoCallUiTypeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView uiType;

  private DropDownVideoCallUiTypeBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView uiType) {
    this.rootView = rootView;
    this.uiType = uiType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DropDownVideoCallUiTypeBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root keeps no container layout params and remains detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DropDownVideoCallUiTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives correct layout params while leaving attaching to
    // addView below, which needs a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.drop_down_video_call_ui_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DropDownVideoCallUiTypeBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.ui_type;
      RecyclerView uiType = ViewBindings.findChildViewById(rootView, id);
      if (uiType == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException at this cast.
      return new DropDownVideoCallUiTypeBinding((LinearLayout) rootView, uiType);
    }
    // With a single lookup, the message always names ui_type.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
