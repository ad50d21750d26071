/*
 * Gives typed access to the item_livekit_full_screen layout: a MaterialCardView root containing an
 * inner ConstraintLayout, a LiveKit TextureViewRenderer, a BorderAvatarView, name and owner-suffix
 * text views, a microphone image, and the Guidelines username_left and username_right. inflate
 * builds the tree, optionally attaches it, and hands the root to bind, which resolves eight child
 * views by id. All eight are required, so any missing one makes bind throw and no binding is made.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.avatar.BorderAvatarView;

import io.livekit.android.renderer.TextureViewRenderer;

public final class ItemLivekitFullScreenBinding implements ViewBinding {
  /**
   * The card that wraps the whole item; itemRootView is a separate view nested inside it, not this
   * root.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView fullName;

  @NonNull
  public final ConstraintLayout itemRootView;

  @NonNull
  public final ImageView microphone;

  @NonNull
  public final TextView ownerSuffix;

  @NonNull
  public final BorderAvatarView participantAvatar;

  /**
   * The LiveKit view that video frames are drawn into for this item.
   */
  @NonNull
  public final TextureViewRenderer renderer;

  @NonNull
  public final Guideline usernameLeft;

  @NonNull
  public final Guideline usernameRight;

  private ItemLivekitFullScreenBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView fullName, @NonNull ConstraintLayout itemRootView,
      @NonNull ImageView microphone, @NonNull TextView ownerSuffix,
      @NonNull BorderAvatarView participantAvatar, @NonNull TextureViewRenderer renderer,
      @NonNull Guideline usernameLeft, @NonNull Guideline usernameRight) {
    this.rootView = rootView;
    this.fullName = fullName;
    this.itemRootView = itemRootView;
    this.microphone = microphone;
    this.ownerSuffix = ownerSuffix;
    this.participantAvatar = participantAvatar;
    this.renderer = renderer;
    this.usernameLeft = usernameLeft;
    this.usernameRight = usernameRight;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLivekitFullScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLivekitFullScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the call return the card rather than the parent, so bind casts the right
    // object to MaterialCardView.
    View root = inflater.inflate(R.layout.item_livekit_full_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLivekitFullScreenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups follow the order fullName, item_root_view, microphone, owner_suffix,
    // participantAvatar, renderer, username_left, username_right. The first null breaks out with
    // id still set to that view's id, so later views are not searched. For example, if both
    // renderer and username_right are missing, the message names renderer.
    missingId: {
      id = R.id.fullName;
      TextView fullName = ViewBindings.findChildViewById(rootView, id);
      if (fullName == null) {
        break missingId;
      }

      id = R.id.item_root_view;
      ConstraintLayout itemRootView = ViewBindings.findChildViewById(rootView, id);
      if (itemRootView == null) {
        break missingId;
      }

      id = R.id.microphone;
      ImageView microphone = ViewBindings.findChildViewById(rootView, id);
      if (microphone == null) {
        break missingId;
      }

      id = R.id.owner_suffix;
      TextView ownerSuffix = ViewBindings.findChildViewById(rootView, id);
      if (ownerSuffix == null) {
        break missingId;
      }

      id = R.id.participantAvatar;
      BorderAvatarView participantAvatar = ViewBindings.findChildViewById(rootView, id);
      if (participantAvatar == null) {
        break missingId;
      }

      id = R.id.renderer;
      TextureViewRenderer renderer = ViewBindings.findChildViewById(rootView, id);
      if (renderer == null) {
        break missingId;
      }

      id = R.id.username_left;
      // Guidelines are looked up like any other child, so a layout lacking one fails the bind even
      // though a Guideline draws nothing.
      Guideline usernameLeft = ViewBindings.findChildViewById(rootView, id);
      if (usernameLeft == null) {
        break missingId;
      }

      id = R.id.username_right;
      Guideline usernameRight = ViewBindings.findChildViewById(rootView, id);
      if (usernameRight == null) {
        break missingId;
      }

      // The root is cast to MaterialCardView unchecked; a root of another type throws
      // ClassCastException here.
      return new ItemLivekitFullScreenBinding((MaterialCardView) rootView, fullName, itemRootView,
          microphone, ownerSuffix, participantAvatar, renderer, usernameLeft, usernameRight);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
