/*
 * Binds the fragment_recordings layout, a ConstraintLayout root with one RecyclerView child whose
 * id is recordings. Both inflate overloads create the tree and delegate to bind, which returns a
 * binding when that child is found and otherwise throws a NullPointerException naming the id.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

/**
 * A view binding for the fragment_recordings layout, giving access to its views.
 */
public final class FragmentRecordingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recordings;

  private FragmentRecordingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recordings) {
    this.rootView = rootView;
    this.recordings = recordings;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecordingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecordingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the layout root; with attachToParent true
    // the root is then added by addView, so parent must not be null.
    View root = inflater.inflate(R.layout.fragment_recordings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the ConstraintLayout root; the cast in the return throws ClassCastException
   * for any other type.
   */
  @NonNull
  public static FragmentRecordingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.recordings;
      RecyclerView recordings = ViewBindings.findChildViewById(rootView, id);
      if (recordings == null) {
        break missingId;
      }

      return new FragmentRecordingsBinding((ConstraintLayout) rootView, recordings);
    }
    // Reached only when recordings was missing, the single lookup in the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
