/*
 * Binds the screen_image_options layout, exposing its three ListItem children as final fields,
 * with the LinearLayout root behind getRoot. The one-argument inflate delegates to the
 * three-argument one, which inflates and then calls bind. bind can also be used on a view already
 * inflated elsewhere. Construction happens only through bind, after every child lookup has
 * succeeded.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.item.ListItem;

public final class ScreenImageOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListItem pickImageButton;

  @NonNull
  public final ListItem pickPdfButton;

  @NonNull
  public final ListItem takePhotoButton;

  private ScreenImageOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull ListItem pickImageButton, @NonNull ListItem pickPdfButton,
      @NonNull ListItem takePhotoButton) {
    this.rootView = rootView;
    this.pickImageButton = pickImageButton;
    this.pickPdfButton = pickPdfButton;
    this.takePhotoButton = takePhotoButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenImageOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenImageOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below keeps parent's layout params on the root while
    // letting the caller choose whether to attach. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.screen_image_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenImageOptionsBinding bind(@NonNull View rootView) {
    // Stops at the first required child that is missing and reports its id.
    int id;
    // Lookups run in the order pickImageButton, pickPdfButton, takePhotoButton, so when several
    // are missing only the first is named in the exception. A null result breaks to the throw with
    // id still holding that child's id.
    missingId: {
      id = R.id.pickImageButton;
      ListItem pickImageButton = ViewBindings.findChildViewById(rootView, id);
      if (pickImageButton == null) {
        break missingId;
      }

      id = R.id.pickPdfButton;
      ListItem pickPdfButton = ViewBindings.findChildViewById(rootView, id);
      if (pickPdfButton == null) {
        break missingId;
      }

      id = R.id.takePhotoButton;
      ListItem takePhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (takePhotoButton == null) {
        break missingId;
      }

      return new ScreenImageOptionsBinding((LinearLayout) rootView, pickImageButton, pickPdfButton,
          takePhotoButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
