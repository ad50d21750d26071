/*
 * Inflates the item_page_picker layout, or binds one that already exists, whose root is a
 * SwipeRevealLayout. Its children include a background LinearLayout, copy and delete buttons, a
 * foreground CardView, a page number and a thumbnail. inflate always delegates to bind, which
 * resolves every child once in a fixed order and fails fast with the resource name of the first
 * one it cannot find. The root appears twice: as the private rootView returned by getRoot and as
 * the public swipeRevealLayout field.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.SwipeRevealLayout;

public final class ItemPagePickerBinding implements ViewBinding {
  @NonNull
  private final SwipeRevealLayout rootView;

  @NonNull
  public final LinearLayout backgroundLayout;

  @NonNull
  public final MaterialButton copyButton;

  @NonNull
  public final MaterialButton deleteButton;

  @NonNull
  public final CardView foregroundLayout;

  @NonNull
  public final TextView pageNumber;

  @NonNull
  public final SwipeRevealLayout swipeRevealLayout;

  @NonNull
  public final ImageView thumbnail;

  private ItemPagePickerBinding(@NonNull SwipeRevealLayout rootView,
      @NonNull LinearLayout backgroundLayout, @NonNull MaterialButton copyButton,
      @NonNull MaterialButton deleteButton, @NonNull CardView foregroundLayout,
      @NonNull TextView pageNumber, @NonNull SwipeRevealLayout swipeRevealLayout,
      @NonNull ImageView thumbnail) {
    this.rootView = rootView;
    this.backgroundLayout = backgroundLayout;
    this.copyButton = copyButton;
    this.deleteButton = deleteButton;
    this.foregroundLayout = foregroundLayout;
    this.pageNumber = pageNumber;
    this.swipeRevealLayout = swipeRevealLayout;
    this.thumbnail = thumbnail;
  }

  @Override
  @NonNull
  public SwipeRevealLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPagePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPagePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching keeps the parent's layout parameters on the
    // root. Callers that pass attachToParent true must also pass a non-null parent.
    View root = inflater.inflate(R.layout.item_page_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPagePickerBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // Lookups run in this order, and the first null breaks out with id still naming it. The
    // exception therefore reports only the first missing view, even when several are absent.
    missingId: {
      id = R.id.background_layout;
      LinearLayout backgroundLayout = ViewBindings.findChildViewById(rootView, id);
      if (backgroundLayout == null) {
        break missingId;
      }

      id = R.id.copy_button;
      MaterialButton copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.delete_button;
      MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.foreground_layout;
      CardView foregroundLayout = ViewBindings.findChildViewById(rootView, id);
      if (foregroundLayout == null) {
        break missingId;
      }

      id = R.id.page_number;
      TextView pageNumber = ViewBindings.findChildViewById(rootView, id);
      if (pageNumber == null) {
        break missingId;
      }

      // The swipe layout is the root itself, so it is cast instead of looked up and does not
      // change id. A root of another type throws ClassCastException here.
      SwipeRevealLayout swipeRevealLayout = (SwipeRevealLayout) rootView;

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      return new ItemPagePickerBinding((SwipeRevealLayout) rootView, backgroundLayout, copyButton,
          deleteButton, foregroundLayout, pageNumber, swipeRevealLayout, thumbnail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
