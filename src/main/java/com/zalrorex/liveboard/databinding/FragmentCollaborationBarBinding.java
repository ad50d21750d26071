/*
 * Wraps the fragment_collaboration_bar layout, whose root is a SwipeCollapsibleLayout, in a typed
 * holder for its dividers, buttons, title EditText, participant RecyclerView and an included
 * options bar. The inflate overloads create the tree and pass it to bind. bind resolves the ids
 * one after another, jumps to a single throw on the first miss, and otherwise builds one instance.
 * The included options view is not kept as a plain View; bind wraps it in its own
 * LayoutCollaborationOptionBarBinding, so callers reach its children through the options field.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class FragmentCollaborationBarBinding implements ViewBinding {
  @NonNull
  private final SwipeCollapsibleLayout rootView;

  @NonNull
  public final View bottomDivider;

  @NonNull
  public final IconButton inviteButton;

  /**
   * A ConstraintLayout Barrier takes its position from the views it references and draws no
   * content itself; the binding only holds the reference.
   */
  @NonNull
  public final Barrier inviteButtonBarrier;

  @NonNull
  public final TextButton inviteButtonExtended;

  @NonNull
  public final IconButton menuButton;

  /**
   * This field is a nested binding for the included layout rather than a View. bind creates it
   * from the view found under the options id.
   */
  @NonNull
  public final LayoutCollaborationOptionBarBinding options;

  @NonNull
  public final RecyclerView participantsRecyclerView;

  @NonNull
  public final EditText title;

  @NonNull
  public final View toolbarDivider;

  private FragmentCollaborationBarBinding(@NonNull SwipeCollapsibleLayout rootView,
      @NonNull View bottomDivider, @NonNull IconButton inviteButton,
      @NonNull Barrier inviteButtonBarrier, @NonNull TextButton inviteButtonExtended,
      @NonNull IconButton menuButton, @NonNull LayoutCollaborationOptionBarBinding options,
      @NonNull RecyclerView participantsRecyclerView, @NonNull EditText title,
      @NonNull View toolbarDivider) {
    this.rootView = rootView;
    this.bottomDivider = bottomDivider;
    this.inviteButton = inviteButton;
    this.inviteButtonBarrier = inviteButtonBarrier;
    this.inviteButtonExtended = inviteButtonExtended;
    this.menuButton = menuButton;
    this.options = options;
    this.participantsRecyclerView = participantsRecyclerView;
    this.title = title;
    this.toolbarDivider = toolbarDivider;
  }

  @Override
  @NonNull
  public SwipeCollapsibleLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCollaborationBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCollaborationBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_collaboration_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCollaborationBarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bottom_divider;
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      id = R.id.invite_button;
      IconButton inviteButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteButton == null) {
        break missingId;
      }

      id = R.id.invite_button_barrier;
      Barrier inviteButtonBarrier = ViewBindings.findChildViewById(rootView, id);
      if (inviteButtonBarrier == null) {
        break missingId;
      }

      id = R.id.invite_button_extended;
      TextButton inviteButtonExtended = ViewBindings.findChildViewById(rootView, id);
      if (inviteButtonExtended == null) {
        break missingId;
      }

      id = R.id.menu_button;
      IconButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.options;
      // The view is first looked up as a plain View, because only its id is known here; typed
      // access to its children comes from the nested bind call below.
      View options = ViewBindings.findChildViewById(rootView, id);
      if (options == null) {
        break missingId;
      }
      // The nested binding is built at once, before participants_recycler_view and the later ids
      // are checked, and it wraps the same view that the null check just passed.
      LayoutCollaborationOptionBarBinding optionsBinding = LayoutCollaborationOptionBarBinding.bind(options);

      id = R.id.participants_recycler_view;
      RecyclerView participantsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (participantsRecyclerView == null) {
        break missingId;
      }

      id = R.id.title;
      EditText title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar_divider;
      View toolbarDivider = ViewBindings.findChildViewById(rootView, id);
      if (toolbarDivider == null) {
        break missingId;
      }

      // The cast to SwipeCollapsibleLayout throws a ClassCastException if bind is given a root of
      // another type.
      return new FragmentCollaborationBarBinding((SwipeCollapsibleLayout) rootView, bottomDivider,
          inviteButton, inviteButtonBarrier, inviteButtonExtended, menuButton, optionsBinding,
          participantsRecyclerView, title, toolbarDivider);
    }
    // This point is reached only by a break, and id names the first of the nine lookups that
    // failed. For example, the message ends in id/menu_button when only that button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
