/*
 * Binds the item_option layout, whose root is a QuestionOptionView with no children looked up.
 * bind only checks for null and casts, so getRoot returns the option view itself.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.item.QuestionOptionView;

public final class ItemOptionBinding implements ViewBinding {
  @NonNull
  private final QuestionOptionView rootView;

  private ItemOptionBinding(@NonNull QuestionOptionView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public QuestionOptionView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, then adds the view to parent only on request; a true flag with a
   * null parent throws NullPointerException.
   */
  @NonNull
  public static ItemOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Rejects a null root at runtime with a NullPointerException, and casts to QuestionOptionView,
   * so any other root type throws ClassCastException.
   */
  @NonNull
  public static ItemOptionBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemOptionBinding((QuestionOptionView) rootView);
  }
}
