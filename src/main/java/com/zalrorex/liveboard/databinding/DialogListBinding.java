/*
 * Binds the list dialog layout: a RecyclerView for entries, a title, and primary and tertiary
 * TextButtons from the app's widget package. An instance comes only from inflate or bind. bind
 * either returns a binding with all four children or throws, naming the first one it cannot find.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class DialogListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView listItems;

  @NonNull
  public final TextButton primaryButton;

  @NonNull
  public final TextButton tertiaryButton;

  @NonNull
  public final TextView title;

  private DialogListBinding(@NonNull ConstraintLayout rootView, @NonNull RecyclerView listItems,
      @NonNull TextButton primaryButton, @NonNull TextButton tertiaryButton,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.listItems = listItems;
    this.primaryButton = primaryButton;
    this.tertiaryButton = tertiaryButton;
    this.title = title;
  }

  /**
   * The ConstraintLayout root cast in bind. getRoot narrows the ViewBinding return type.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With true as the third argument, inflate would return parent, and bind would then search the
    // wrong view.
    View root = inflater.inflate(R.layout.dialog_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in this order, so if both list_items and title are missing, the exception
      // names list_items.
      id = R.id.list_items;
      RecyclerView listItems = ViewBindings.findChildViewById(rootView, id);
      if (listItems == null) {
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

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout. A
      // missing child is reported before this cast is reached.
      return new DialogListBinding((ConstraintLayout) rootView, listItems, primaryButton,
          tertiaryButton, title);
    }
    // Reached only by a break. getResourceName turns the int ID into a readable name of the form
    // package:id/primary_button for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
