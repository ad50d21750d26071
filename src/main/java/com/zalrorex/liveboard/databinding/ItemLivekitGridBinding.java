/*
 * Keeps typed references to the views of the item_livekit_grid layout: a card root that holds a
 * constraint layout, a texture video renderer, a bordered avatar, two text views, an image view
 * and two guidelines. Both inflate overloads build the view tree and pass it to bind. bind looks
 * up every required child by id and throws if any is absent, so a returned instance has all fields
 * set. getRoot hands back the card so callers can place it in a parent.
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

public final class ItemLivekitGridBinding implements ViewBinding {
  /**
   * Root of the inflated tree; bind casts the view it is given to MaterialCardView, so a root of
   * any other type fails with ClassCastException.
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

  @NonNull
  public final TextureViewRenderer renderer;

  @NonNull
  public final Guideline usernameLeft;

  @NonNull
  public final Guideline usernameRight;

  private ItemLivekitGridBinding(@NonNull MaterialCardView rootView, @NonNull TextView fullName,
      @NonNull ConstraintLayout itemRootView, @NonNull ImageView microphone,
      @NonNull TextView ownerSuffix, @NonNull BorderAvatarView participantAvatar,
      @NonNull TextureViewRenderer renderer, @NonNull Guideline usernameLeft,
      @NonNull Guideline usernameRight) {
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

  /**
   * Inflates with no parent, so the layout's root attributes have no parent to resolve against,
   * and the view is attached nowhere.
   */
  @NonNull
  public static ItemLivekitGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes false to the inflater and adds the view afterwards, so parent only supplies matching
   * layout params until attachToParent asks for the addView; attachToParent true with a null
   * parent throws NullPointerException.
   */
  @NonNull
  public static ItemLivekitGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_livekit_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the eight children in a fixed order and writes each id to id before its lookup.
   * Example: if fullName and item_root_view are found but microphone is not, the block exits
   * holding R.id.microphone, and the error names that resource.
   */
  @NonNull
  public static ItemLivekitGridBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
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
      Guideline usernameLeft = ViewBindings.findChildViewById(rootView, id);
      if (usernameLeft == null) {
        break missingId;
      }

      id = R.id.username_right;
      Guideline usernameRight = ViewBindings.findChildViewById(rootView, id);
      if (usernameRight == null) {
        break missingId;
      }

      // Runs only after all eight lookups succeed; the root is cast rather than looked up, because
      // findChildViewById searches only the views below it.
      return new ItemLivekitGridBinding((MaterialCardView) rootView, fullName, itemRootView,
          microphone, ownerSuffix, participantAvatar, renderer, usernameLeft, usernameRight);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the exception
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
