/*
 * Binds a single-choice row made of a RadioButton and a TextView inside a LinearLayout root. The
 * inflate overloads create the row and pass it to bind. bind finds the radio first and the text
 * second, and throws naming whichever is missing first.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class ListItemSingleChoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by the radio ID; bind fails before construction if it is absent, so this field is never
   * null.
   */
  @NonNull
  public final RadioButton radio;

  @NonNull
  public final TextView text;

  private ListItemSingleChoiceBinding(@NonNull LinearLayout rootView, @NonNull RadioButton radio,
      @NonNull TextView text) {
    this.rootView = rootView;
    this.radio = radio;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemSingleChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemSingleChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; attachToParent true attaches the row via addView and
    // then requires a non-null parent.
    View root = inflater.inflate(R.layout.list_item_single_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSingleChoiceBinding bind(@NonNull View rootView) {
    int id;
    // If radio is missing, the message names the radio ID even when text is also missing, since
    // the block is left at the first failure.
    missingId: {
      id = R.id.radio;
      RadioButton radio = ViewBindings.findChildViewById(rootView, id);
      if (radio == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      return new ListItemSingleChoiceBinding((LinearLayout) rootView, radio, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
