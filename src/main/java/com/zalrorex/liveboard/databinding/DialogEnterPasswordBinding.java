/*
 * Holds typed references to the dialog_enter_password views: a ConstraintLayout root with two
 * TextButtons, two TextViews and a PasswordInputForm. Both inflate overloads build the view tree
 * and pass its root to bind. bind finds each child by id and either returns a binding or throws,
 * so every instance comes from bind.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;
import com.zalrorex.liveboard.widget.redesign.inputform.PasswordInputForm;

public final class DialogEnterPasswordBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextButton cancelButton;

  @NonNull
  public final TextButton confirmButton;

  @NonNull
  public final TextView description;

  @NonNull
  public final PasswordInputForm passwordInput;

  @NonNull
  public final TextView title;

  private DialogEnterPasswordBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextButton cancelButton, @NonNull TextButton confirmButton,
      @NonNull TextView description, @NonNull PasswordInputForm passwordInput,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
    this.description = description;
    this.passwordInput = passwordInput;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEnterPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEnterPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the layout's own root, not parent, which is
    // what bind needs; a given parent still supplies LayoutParams. With attachToParent true,
    // parent must be non-null for addView.
    View root = inflater.inflate(R.layout.dialog_enter_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEnterPasswordBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves its id for the error.
    int id;
    // Example: if cancel_button is found but confirm_button is not, control leaves at the second
    // check with id holding R.id.confirm_button, and the last three ids are never looked up.
    missingId: {
      id = R.id.cancel_button;
      TextButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.confirm_button;
      TextButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.password_input;
      PasswordInputForm passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a ConstraintLayout; any other root type
      // throws ClassCastException here.
      return new DialogEnterPasswordBinding((ConstraintLayout) rootView, cancelButton,
          confirmButton, description, passwordInput, title);
    }
    // getResourceName returns the package:type/entry form of the id, so the message names the view
    // exactly as the layout declares it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
