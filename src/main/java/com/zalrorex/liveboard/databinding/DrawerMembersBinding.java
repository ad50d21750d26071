/*
 * Wraps the view tree of R.layout.drawer_members and exposes eleven of its descendant views as
 * typed public fields, with the ConstraintLayout root kept private behind getRoot. Both inflate
 * overloads build the tree and pass it to bind, which resolves every field by resource ID in a
 * fixed order before calling the private constructor. A tree lacking any of those IDs ends in a
 * NullPointerException naming the first one missing, never in a partly filled binding.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;

public final class DrawerMembersBinding implements ViewBinding {
  /**
   * Top of the tree given to bind, cast there to ConstraintLayout; reachable only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomContainer;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final View divider;

  @NonNull
  public final ImageView dropDown;

  @NonNull
  public final ChipGroup emailChipGroup;

  @NonNull
  public final IconButton inviteButton;

  @NonNull
  public final ConstraintLayout inviteInputsContainer;

  @NonNull
  public final AppCompatAutoCompleteTextView memberContactInput;

  @NonNull
  public final RecyclerView participants;

  @NonNull
  public final View swiper;

  @NonNull
  public final TextView title;

  private DrawerMembersBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomContainer, @NonNull ConstraintLayout constraintLayout,
      @NonNull View divider, @NonNull ImageView dropDown, @NonNull ChipGroup emailChipGroup,
      @NonNull IconButton inviteButton, @NonNull ConstraintLayout inviteInputsContainer,
      @NonNull AppCompatAutoCompleteTextView memberContactInput, @NonNull RecyclerView participants,
      @NonNull View swiper, @NonNull TextView title) {
    this.rootView = rootView;
    this.bottomContainer = bottomContainer;
    this.constraintLayout = constraintLayout;
    this.divider = divider;
    this.dropDown = dropDown;
    this.emailChipGroup = emailChipGroup;
    this.inviteButton = inviteButton;
    this.inviteInputsContainer = inviteInputsContainer;
    this.memberContactInput = memberContactInput;
    this.participants = participants;
    this.swiper = swiper;
    this.title = title;
  }

  /**
   * Narrows the ViewBinding return type so callers get a ConstraintLayout without casting.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the inflater has nothing to build layout params from, and the returned root is
   * attached nowhere until the caller adds it.
   */
  @NonNull
  public static DrawerMembersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerMembersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False here stops the inflater attaching the view itself, while a non-null parent still
    // supplies the root's layout params; attaching, if asked for, happens below.
    View root = inflater.inflate(R.layout.drawer_members, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerMembersBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup first writes its ID into id, so whichever check breaks out leaves id naming the
    // view that failed, and all failures share the single throw after this block.
    missingId: {
      id = R.id.bottom_container;
      ConstraintLayout bottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.drop_down;
      ImageView dropDown = ViewBindings.findChildViewById(rootView, id);
      if (dropDown == null) {
        break missingId;
      }

      id = R.id.emailChipGroup;
      ChipGroup emailChipGroup = ViewBindings.findChildViewById(rootView, id);
      if (emailChipGroup == null) {
        break missingId;
      }

      id = R.id.invite_button;
      IconButton inviteButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteButton == null) {
        break missingId;
      }

      id = R.id.invite_inputs_container;
      ConstraintLayout inviteInputsContainer = ViewBindings.findChildViewById(rootView, id);
      if (inviteInputsContainer == null) {
        break missingId;
      }

      id = R.id.member_contact_input;
      AppCompatAutoCompleteTextView memberContactInput = ViewBindings.findChildViewById(rootView, id);
      if (memberContactInput == null) {
        break missingId;
      }

      id = R.id.participants;
      RecyclerView participants = ViewBindings.findChildViewById(rootView, id);
      if (participants == null) {
        break missingId;
      }

      id = R.id.swiper;
      View swiper = ViewBindings.findChildViewById(rootView, id);
      if (swiper == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only once all eleven lookups succeed; a root that is not a ConstraintLayout throws
      // ClassCastException here.
      return new DrawerMembersBinding((ConstraintLayout) rootView, bottomContainer,
          constraintLayout, divider, dropDown, emailChipGroup, inviteButton, inviteInputsContainer,
          memberContactInput, participants, swiper, title);
    }
    // Maps the saved ID to its resource name: if bottom_container and constraintLayout are found
    // but divider is not, id still holds R.id.divider and the message ends with a name of the form
    // package:id/divider.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
