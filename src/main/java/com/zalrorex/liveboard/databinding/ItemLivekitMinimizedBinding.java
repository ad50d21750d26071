/*
 * Keeps typed references to the views of the item_livekit_minimized layout: a constraint layout
 * root holding an avatar, name and owner-suffix texts, a microphone image, three toggle buttons
 * and an icon button. The inflate overloads build the view tree and delegate to bind. bind finds
 * each required child by id in a fixed order and raises an exception naming the first one absent.
 * This binding is also built inside ItemLivekitViewBinding from an included view, so a missing id
 * here fails that parent bind too.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.avatar.AvatarView;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.button.ToggleButton;

public final class ItemLivekitMinimizedBinding implements ViewBinding {
  /**
   * Root of the tree; bind casts the incoming view to ConstraintLayout, so any other root type
   * throws ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AvatarView avatarView;

  @NonNull
  public final ToggleButton cameraToggle;

  @NonNull
  public final IconButton endCall;

  @NonNull
  public final TextView fullName;

  @NonNull
  public final ToggleButton micToggle;

  @NonNull
  public final ImageView microphone;

  @NonNull
  public final ToggleButton moreUi;

  @NonNull
  public final TextView ownerSuffix;

  private ItemLivekitMinimizedBinding(@NonNull ConstraintLayout rootView,
      @NonNull AvatarView avatarView, @NonNull ToggleButton cameraToggle,
      @NonNull IconButton endCall, @NonNull TextView fullName, @NonNull ToggleButton micToggle,
      @NonNull ImageView microphone, @NonNull ToggleButton moreUi,
      @NonNull TextView ownerSuffix) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.cameraToggle = cameraToggle;
    this.endCall = endCall;
    this.fullName = fullName;
    this.micToggle = micToggle;
    this.microphone = microphone;
    this.moreUi = moreUi;
    this.ownerSuffix = ownerSuffix;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with a null parent, leaving the root's layout attributes unresolved and the view
   * unattached.
   */
  @NonNull
  public static ItemLivekitMinimizedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater always gets false; the view is added to parent only when attachToParent is true,
   * and that case needs a non-null parent or addView throws NullPointerException.
   */
  @NonNull
  public static ItemLivekitMinimizedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_livekit_minimized, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup first stores its id in id, so a break carries the id of the first missing child.
   * For example, a layout lacking only more_ui passes the first six checks and exits with
   * R.id.more_ui.
   */
  @NonNull
  public static ItemLivekitMinimizedBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.avatarView;
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.camera_toggle;
      ToggleButton cameraToggle = ViewBindings.findChildViewById(rootView, id);
      if (cameraToggle == null) {
        break missingId;
      }

      id = R.id.end_call;
      IconButton endCall = ViewBindings.findChildViewById(rootView, id);
      if (endCall == null) {
        break missingId;
      }

      id = R.id.fullName;
      TextView fullName = ViewBindings.findChildViewById(rootView, id);
      if (fullName == null) {
        break missingId;
      }

      id = R.id.mic_toggle;
      ToggleButton micToggle = ViewBindings.findChildViewById(rootView, id);
      if (micToggle == null) {
        break missingId;
      }

      id = R.id.microphone;
      ImageView microphone = ViewBindings.findChildViewById(rootView, id);
      if (microphone == null) {
        break missingId;
      }

      id = R.id.more_ui;
      ToggleButton moreUi = ViewBindings.findChildViewById(rootView, id);
      if (moreUi == null) {
        break missingId;
      }

      id = R.id.owner_suffix;
      TextView ownerSuffix = ViewBindings.findChildViewById(rootView, id);
      if (ownerSuffix == null) {
        break missingId;
      }

      // Reached only when all eight children exist; the root itself is cast, since
      // findChildViewById does not match the view it starts from.
      return new ItemLivekitMinimizedBinding((ConstraintLayout) rootView, avatarView, cameraToggle,
          endCall, fullName, micToggle, microphone, moreUi, ownerSuffix);
    }
    // Converts the failing id to its resource name so the NullPointerException says which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
