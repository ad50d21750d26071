/*
 * Binds the update-data dialog layout, whose root is a CardView and which exposes no child views;
 * inflate creates the root, and bind only checks and casts it.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.zalrorex.liveboard.R;

public final class DialogUpdateDataBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  private DialogUpdateDataBinding(@NonNull CardView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_update_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateDataBinding bind(@NonNull View rootView) {
    // The explicit check gives a named exception here, since there are no child lookups that would
    // touch rootView first.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root of the layout is not a CardView.
    return new DialogUpdateDataBinding((CardView) rootView);
  }
}
