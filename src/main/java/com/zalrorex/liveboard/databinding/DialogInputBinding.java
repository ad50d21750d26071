/*
 * Wraps the dialog_input layout: a ConstraintLayout root with a title TextView, an InputForm and
 * two TextButtons. The inflate overloads delegate to bind, which resolves the four children by id
 * and throws if any is absent, so every field of a returned binding refers to a view in
 * getRoot()'s tree.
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
import com.zalrorex.liveboard.widget.redesign.inputform.InputForm;

public final class DialogInputBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextButton primaryButton;

  @NonNull
  public final InputForm renameInput;

  @NonNull
  public final TextButton tertiaryButton;

  @NonNull
  public final TextView title;

  private DialogInputBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextButton primaryButton, @NonNull InputForm renameInput,
      @NonNull TextButton tertiaryButton, @NonNull TextView title) {
    this.rootView = rootView;
    this.primaryButton = primaryButton;
    this.renameInput = renameInput;
    this.tertiaryButton = tertiaryButton;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInputBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_* attributes are not turned into LayoutParams and the
    // tree stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind receives this layout's root; attaching with attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInputBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves its id for the error.
    int id;
    missingId: {
      id = R.id.primary_button;
      TextButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      // Example: with primary_button present but rename_input absent, the exception names
      // rename_input, and tertiary_button and title are not searched for.
      id = R.id.rename_input;
      InputForm renameInput = ViewBindings.findChildViewById(rootView, id);
      if (renameInput == null) {
        break missingId;
      }

      id = R.id.tertiary_button;
      TextButton tertiaryButton = ViewBindings.findChildViewById(rootView, id);
      if (tertiaryButton == null) {
        break missingId;
      }

      // R.id.title is one constant shared with other layouts; the lookup only searches below
      // rootView, so a title in another dialog's tree is never returned.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DialogInputBinding((ConstraintLayout) rootView, primaryButton, renameInput,
          tertiaryButton, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
