/*
 * Binds the image choice dialog, a LinearLayout holding two Buttons: one for picking an image and
 * one for taking a photo. inflate loads dialog_pick_image and hands the root to bind, which
 * requires both buttons and throws naming the first one that is absent.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class DialogPickImageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button pickImageButton;

  @NonNull
  public final Button takePhotoButton;

  private DialogPickImageBinding(@NonNull LinearLayout rootView, @NonNull Button pickImageButton,
      @NonNull Button takePhotoButton) {
    this.rootView = rootView;
    this.pickImageButton = pickImageButton;
    this.takePhotoButton = takePhotoButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPickImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPickImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used here only for layout params. Attaching happens below and requires parent to
    // be non-null.
    View root = inflater.inflate(R.layout.dialog_pick_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPickImageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // pick_image_button is checked first, so a layout missing both buttons reports
      // pick_image_button.
      id = R.id.pick_image_button;
      Button pickImageButton = ViewBindings.findChildViewById(rootView, id);
      if (pickImageButton == null) {
        break missingId;
      }

      id = R.id.take_photo_button;
      Button takePhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (takePhotoButton == null) {
        break missingId;
      }

      // Casts the root to LinearLayout. A layout with a different root class fails here with
      // ClassCastException rather than with the missing-view exception.
      return new DialogPickImageBinding((LinearLayout) rootView, pickImageButton, takePhotoButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
