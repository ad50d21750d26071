/*
 * Wraps the view tree of R.layout.drawer_share_recording, exposing twelve descendant views,
 * including a ProgressBar, a ChipGroup and a RecyclerView, as typed public fields over a private
 * ConstraintLayout root. The inflate overloads build the tree and defer to bind, which checks for
 * each required ID in turn and constructs the binding only when all twelve are found. A missing ID
 * surfaces as a NullPointerException that names it.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public final class DrawerShareRecordingBinding implements ViewBinding {
  /**
   * The tree's top view, typed as ConstraintLayout by the cast in bind and returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomContainer;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final ChipGroup contactChipGroup;

  @NonNull
  public final View divider;

  @NonNull
  public final ImageView dropDown;

  @NonNull
  public final AppCompatAutoCompleteTextView memberContactInput;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final IconButton shareButton;

  @NonNull
  public final ConstraintLayout shareInputsContainer;

  @NonNull
  public final RecyclerView sharedMembers;

  @NonNull
  public final View swiper;

  @NonNull
  public final TextView title;

  /**
   * Private and reached only through bind, which guarantees every argument is non-null before
   * calling; the values are stored as given.
   */
  private DrawerShareRecordingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomContainer, @NonNull ConstraintLayout constraintLayout,
      @NonNull ChipGroup contactChipGroup, @NonNull View divider, @NonNull ImageView dropDown,
      @NonNull AppCompatAutoCompleteTextView memberContactInput, @NonNull ProgressBar progressBar,
      @NonNull IconButton shareButton, @NonNull ConstraintLayout shareInputsContainer,
      @NonNull RecyclerView sharedMembers, @NonNull View swiper, @NonNull TextView title) {
    this.rootView = rootView;
    this.bottomContainer = bottomContainer;
    this.constraintLayout = constraintLayout;
    this.contactChipGroup = contactChipGroup;
    this.divider = divider;
    this.dropDown = dropDown;
    this.memberContactInput = memberContactInput;
    this.progressBar = progressBar;
    this.shareButton = shareButton;
    this.shareInputsContainer = shareInputsContainer;
    this.sharedMembers = sharedMembers;
    this.swiper = swiper;
    this.title = title;
  }

  /**
   * Overrides with a narrower ConstraintLayout return type.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates unparented and unattached, the same as the three-argument form with null and false.
   */
  @NonNull
  public static DrawerShareRecordingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerShareRecordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater; parent only shapes the root's layout
    // params here, and attaching is a separate step.
    View root = inflater.inflate(R.layout.drawer_share_recording, parent, false);
    // Callers passing true must also pass a non-null parent, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerShareRecordingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this labeled block skips the construction and jumps to the throw, with id
    // still set to whichever lookup failed.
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

      id = R.id.contactChipGroup;
      ChipGroup contactChipGroup = ViewBindings.findChildViewById(rootView, id);
      if (contactChipGroup == null) {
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

      id = R.id.member_contact_input;
      AppCompatAutoCompleteTextView memberContactInput = ViewBindings.findChildViewById(rootView, id);
      if (memberContactInput == null) {
        break missingId;
      }

      id = R.id.progressBar;
      // Lookups run top to bottom and stop at the first null: if progressBar is missing, id is
      // R.id.progressBar and shareButton and the four lookups after it are never attempted.
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.share_button;
      IconButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.share_inputs_container;
      ConstraintLayout shareInputsContainer = ViewBindings.findChildViewById(rootView, id);
      if (shareInputsContainer == null) {
        break missingId;
      }

      id = R.id.shared_members;
      RecyclerView sharedMembers = ViewBindings.findChildViewById(rootView, id);
      if (sharedMembers == null) {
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

      // Needs a ConstraintLayout root; any other type throws ClassCastException at this cast.
      return new DrawerShareRecordingBinding((ConstraintLayout) rootView, bottomContainer,
          constraintLayout, contactChipGroup, divider, dropDown, memberContactInput, progressBar,
          shareButton, shareInputsContainer, sharedMembers, swiper, title);
    }
    // getResourceName yields a name of the form package:id/entry, so the message shows the
    // layout's ID rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
