/*
 * Binds the fragment_livekit layout, whose ConstraintLayout root must contain a
 * DraggableLiveKitView with id live_kit_view. inflate builds the tree and passes it to bind, which
 * checks that single child and either returns a binding holding both views or throws a
 * NullPointerException naming the missing id.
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
import com.zalrorex.liveboard.pages.widgets.DraggableLiveKitView;

/**
 * A view binding for the fragment_livekit layout, giving access to its views.
 */
public final class FragmentLivekitBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final DraggableLiveKitView liveKitView;

  private FragmentLivekitBinding(@NonNull ConstraintLayout rootView,
      @NonNull DraggableLiveKitView liveKitView) {
    this.rootView = rootView;
    this.liveKitView = liveKitView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLivekitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLivekitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is the layout root that bind casts to ConstraintLayout;
    // attachment is done afterwards with addView, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_livekit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLivekitBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.live_kit_view;
      DraggableLiveKitView liveKitView = ViewBindings.findChildViewById(rootView, id);
      if (liveKitView == null) {
        break missingId;
      }

      return new FragmentLivekitBinding((ConstraintLayout) rootView, liveKitView);
    }
    // Reached only when live_kit_view was not found, since that is the sole lookup; the message
    // carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
