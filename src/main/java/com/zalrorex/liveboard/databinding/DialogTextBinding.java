/*
 * Binds the dialog_text layout under a LinearLayout root. The holder has five required children: a
 * title, a description, an icon, and primary and tertiary buttons. inflate builds the tree and
 * forwards it to bind. bind checks the views in the order description, icon, primary button,
 * tertiary button, title, and throws a NullPointerException naming the first one it cannot find.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

/**
 * Holds typed references to the views of dialog_text (TextDialog, SignOutDialog,
 * AssessmentEndWarningDialog).
 */
public final class DialogTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView description;

  /**
   * Required like the text views, so a layout variant without an icon view fails to bind.
   */
  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextButton primaryButton;

  @NonNull
  public final TextButton tertiaryButton;

  @NonNull
  public final TextView title;

  private DialogTextBinding(@NonNull LinearLayout rootView, @NonNull TextView description,
      @NonNull ImageView icon, @NonNull TextButton primaryButton,
      @NonNull TextButton tertiaryButton, @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.icon = icon;
    this.primaryButton = primaryButton;
    this.tertiaryButton = tertiaryButton;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; the addView below handles attachToParent and needs a
    // non-null parent to do so.
    View root = inflater.inflate(R.layout.dialog_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTextBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup records its id first, so a null result breaks out with the id of the view that
    // was not found.
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.primary_button;
      TextButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.tertiary_button;
      TextButton tertiaryButton = ViewBindings.findChildViewById(rootView, id);
      if (tertiaryButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // All five lookups succeeded; the root cast fails with ClassCastException if the layout root
      // is not a LinearLayout.
      return new DialogTextBinding((LinearLayout) rootView, description, icon, primaryButton,
          tertiaryButton, title);
    }
    // getResourceName turns the failing id into a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
