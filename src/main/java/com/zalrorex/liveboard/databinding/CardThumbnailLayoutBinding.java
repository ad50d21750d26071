/*
 * Binds the card_thumbnail_layout resource: inflate builds the view tree from it, and bind
 * resolves five required children of its ConstraintLayout root by id. Each static entry point ends
 * in bind. bind either returns a binding with every field non-null or throws a
 * NullPointerException naming the first child it could not find.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.badge.StatusBadge;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;

public final class CardThumbnailLayoutBinding implements ViewBinding {
  /**
   * Root view; because bind casts to ConstraintLayout, a tree whose top view is of another class
   * cannot be bound.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout stateContainer;

  @NonNull
  public final StatusBadge thumbnailBadge;

  @NonNull
  public final IconButton thumbnailIconButton;

  /**
   * Held as ShapeableImageView, so the view at thumbnail_image must be that class or a subclass,
   * or the typed assignment in bind throws a ClassCastException.
   */
  @NonNull
  public final ShapeableImageView thumbnailImage;

  @NonNull
  public final ImageView thumbnailStateIcon;

  /**
   * Private; the only caller is bind, once all five views are found.
   */
  private CardThumbnailLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout stateContainer, @NonNull StatusBadge thumbnailBadge,
      @NonNull IconButton thumbnailIconButton, @NonNull ShapeableImageView thumbnailImage,
      @NonNull ImageView thumbnailStateIcon) {
    this.rootView = rootView;
    this.stateContainer = stateContainer;
    this.thumbnailBadge = thumbnailBadge;
    this.thumbnailIconButton = thumbnailIconButton;
    this.thumbnailImage = thumbnailImage;
    this.thumbnailStateIcon = thumbnailStateIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardThumbnailLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload: no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardThumbnailLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the layout root in both cases;
    // attaching is done separately below, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.card_thumbnail_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardThumbnailLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required child view that is missing.
    int id;
    missingId: {
      // The five lookups run in alphabetical order of id name; for instance, with thumbnail_badge
      // and thumbnail_image both missing, thumbnail_badge is reported.
      id = R.id.state_container;
      FrameLayout stateContainer = ViewBindings.findChildViewById(rootView, id);
      if (stateContainer == null) {
        break missingId;
      }

      id = R.id.thumbnail_badge;
      StatusBadge thumbnailBadge = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailBadge == null) {
        break missingId;
      }

      id = R.id.thumbnail_icon_button;
      IconButton thumbnailIconButton = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailIconButton == null) {
        break missingId;
      }

      id = R.id.thumbnail_image;
      ShapeableImageView thumbnailImage = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailImage == null) {
        break missingId;
      }

      id = R.id.thumbnail_state_icon;
      ImageView thumbnailStateIcon = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailStateIcon == null) {
        break missingId;
      }

      // Only reached after every lookup succeeded, so each argument is non-null.
      return new CardThumbnailLayoutBinding((ConstraintLayout) rootView, stateContainer,
          thumbnailBadge, thumbnailIconButton, thumbnailImage, thumbnailStateIcon);
    }
    // id was last set by the lookup that failed, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
