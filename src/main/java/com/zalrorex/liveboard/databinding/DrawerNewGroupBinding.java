/*
 * Wraps the view tree of R.layout.drawer_new_group, giving typed public access to fifteen
 * descendant views, among them a TextButton, an InputForm, a NestedScrollView and a FrameLayout,
 * while the ConstraintLayout root stays private behind getRoot. Creation always runs through bind,
 * either directly on an existing tree or after one of the inflate overloads builds it. bind looks
 * the views up one by one in the same order as the constructor's parameters and builds the binding
 * only when all are present; otherwise it throws for the first absent ID.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;
import com.zalrorex.liveboard.widget.redesign.inputform.InputForm;

public final class DrawerNewGroupBinding implements ViewBinding {
  /**
   * Root as handed to bind; kept private so the only way to it is getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomContainer2;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final TextButton createGroup;

  @NonNull
  public final View divider;

  @NonNull
  public final ImageView dropDown;

  @NonNull
  public final ChipGroup emailChipGroup;

  @NonNull
  public final InputForm inputGroupName;

  @NonNull
  public final IconButton inviteButton;

  @NonNull
  public final ConstraintLayout inviteInputsContainer;

  @NonNull
  public final AppCompatAutoCompleteTextView memberContactInput;

  @NonNull
  public final FrameLayout memberContainer;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final RecyclerView participants;

  @NonNull
  public final View swiper;

  @NonNull
  public final TextView title;

  /**
   * Assigns all sixteen references unchecked; it is private and called only from bind after every
   * lookup has returned non-null, so no field here is ever null.
   */
  private DrawerNewGroupBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomContainer2, @NonNull ConstraintLayout constraintLayout,
      @NonNull TextButton createGroup, @NonNull View divider, @NonNull ImageView dropDown,
      @NonNull ChipGroup emailChipGroup, @NonNull InputForm inputGroupName,
      @NonNull IconButton inviteButton, @NonNull ConstraintLayout inviteInputsContainer,
      @NonNull AppCompatAutoCompleteTextView memberContactInput, @NonNull FrameLayout memberContainer,
      @NonNull NestedScrollView nestedScrollView, @NonNull RecyclerView participants,
      @NonNull View swiper, @NonNull TextView title) {
    this.rootView = rootView;
    this.bottomContainer2 = bottomContainer2;
    this.constraintLayout = constraintLayout;
    this.createGroup = createGroup;
    this.divider = divider;
    this.dropDown = dropDown;
    this.emailChipGroup = emailChipGroup;
    this.inputGroupName = inputGroupName;
    this.inviteButton = inviteButton;
    this.inviteInputsContainer = inviteInputsContainer;
    this.memberContactInput = memberContactInput;
    this.memberContainer = memberContainer;
    this.nestedScrollView = nestedScrollView;
    this.participants = participants;
    this.swiper = swiper;
    this.title = title;
  }

  /**
   * Returns the stored root with its ConstraintLayout type, sparing callers a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating without a parent: the root's layout attributes have no parent to
   * resolve against and the view is left unattached.
   */
  @NonNull
  public static DrawerNewGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerNewGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; a parent, when given, only informs the root's layout
    // params, and attachment is done explicitly next.
    View root = inflater.inflate(R.layout.drawer_new_group, parent, false);
    // A true attachToParent with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerNewGroupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the ID of the lookup in progress, so breaking out of this labeled block at
    // any check carries the failing ID to the throw below.
    missingId: {
      id = R.id.bottom_container2;
      // findChildViewById is generic, so the assignment casts the found view to the declared type;
      // a view under this ID of a different class would throw ClassCastException rather than break
      // out.
      LinearLayout bottomContainer2 = ViewBindings.findChildViewById(rootView, id);
      if (bottomContainer2 == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.create_group;
      TextButton createGroup = ViewBindings.findChildViewById(rootView, id);
      if (createGroup == null) {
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

      id = R.id.inputGroupName;
      // Worked case: if inputGroupName is missing, the six earlier lookups have succeeded, id is
      // left at R.id.inputGroupName, and the eight lookups after it never run.
      InputForm inputGroupName = ViewBindings.findChildViewById(rootView, id);
      if (inputGroupName == null) {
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

      id = R.id.member_container;
      FrameLayout memberContainer = ViewBindings.findChildViewById(rootView, id);
      if (memberContainer == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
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

      // All fifteen lookups passed; the root itself must be a ConstraintLayout or this cast
      // throws.
      return new DrawerNewGroupBinding((ConstraintLayout) rootView, bottomContainer2,
          constraintLayout, createGroup, divider, dropDown, emailChipGroup, inputGroupName,
          inviteButton, inviteInputsContainer, memberContactInput, memberContainer,
          nestedScrollView, participants, swiper, title);
    }
    // Resolves the integer ID to a readable name of the form package:id/entry for the message, so
    // the NullPointerException reports which required view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
