/*
 * Binds the card_info_layout resource: the inflate overloads build its view tree and then hand the
 * root to bind, which looks up nine required child views by id and keeps them as final fields next
 * to the ConstraintLayout root. The constructor is private, so a binding comes only from inflate
 * or bind. bind either returns a binding whose fields are all non-null or throws a
 * NullPointerException as soon as one child is missing. Nothing in the binding changes after
 * construction.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.avatar.AvatarView;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;

public final class CardInfoLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AvatarView bodyAvatar;

  @NonNull
  public final TextView bodyDate;

  @NonNull
  public final TextView bodyDescription;

  @NonNull
  public final ImageView bodyStartIcon;

  @NonNull
  public final TextView bodyUserName;

  @NonNull
  public final LinearLayout headerButtonsContainer;

  @NonNull
  public final IconButton headerIconEnd;

  @NonNull
  public final IconButton headerIconStart;

  @NonNull
  public final TextView headerTitle;

  /**
   * Private so that a binding is only built by bind, after each of the nine child views has been
   * found.
   */
  private CardInfoLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull AvatarView bodyAvatar,
      @NonNull TextView bodyDate, @NonNull TextView bodyDescription,
      @NonNull ImageView bodyStartIcon, @NonNull TextView bodyUserName,
      @NonNull LinearLayout headerButtonsContainer, @NonNull IconButton headerIconEnd,
      @NonNull IconButton headerIconStart, @NonNull TextView headerTitle) {
    this.rootView = rootView;
    this.bodyAvatar = bodyAvatar;
    this.bodyDate = bodyDate;
    this.bodyDescription = bodyDescription;
    this.bodyStartIcon = bodyStartIcon;
    this.bodyUserName = bodyUserName;
    this.headerButtonsContainer = headerButtonsContainer;
    this.headerIconEnd = headerIconEnd;
    this.headerIconStart = headerIconStart;
    this.headerTitle = headerTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardInfoLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated and returned unattached, and LayoutInflater has no
    // parent from which to build the root's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardInfoLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so parent only supplies layout params and the inflater returns
    // the layout root rather than the parent; when attachToParent is true, parent must not be null
    // or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.card_info_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The binding is built from the new root whether or not it was added to parent.
    return bind(root);
  }

  @NonNull
  public static CardInfoLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required child view that is missing.
    int id;
    missingId: {
      // Children are looked up in this fixed order, so when several are missing the exception
      // names the first one; for example, if body_date and header_title are both absent, the
      // message names body_date.
      id = R.id.body_avatar;
      AvatarView bodyAvatar = ViewBindings.findChildViewById(rootView, id);
      if (bodyAvatar == null) {
        break missingId;
      }

      id = R.id.body_date;
      TextView bodyDate = ViewBindings.findChildViewById(rootView, id);
      if (bodyDate == null) {
        break missingId;
      }

      id = R.id.body_description;
      TextView bodyDescription = ViewBindings.findChildViewById(rootView, id);
      if (bodyDescription == null) {
        break missingId;
      }

      id = R.id.body_start_icon;
      ImageView bodyStartIcon = ViewBindings.findChildViewById(rootView, id);
      if (bodyStartIcon == null) {
        break missingId;
      }

      id = R.id.body_user_name;
      TextView bodyUserName = ViewBindings.findChildViewById(rootView, id);
      if (bodyUserName == null) {
        break missingId;
      }

      id = R.id.header_buttons_container;
      LinearLayout headerButtonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerButtonsContainer == null) {
        break missingId;
      }

      id = R.id.header_icon_end;
      IconButton headerIconEnd = ViewBindings.findChildViewById(rootView, id);
      if (headerIconEnd == null) {
        break missingId;
      }

      id = R.id.header_icon_start;
      IconButton headerIconStart = ViewBindings.findChildViewById(rootView, id);
      if (headerIconStart == null) {
        break missingId;
      }

      id = R.id.header_title;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      // Reached only when all nine lookups found a view; the cast throws a ClassCastException if
      // rootView is not a ConstraintLayout.
      return new CardInfoLayoutBinding((ConstraintLayout) rootView, bodyAvatar, bodyDate,
          bodyDescription, bodyStartIcon, bodyUserName, headerButtonsContainer, headerIconEnd,
          headerIconStart, headerTitle);
    }
    // id still holds the last id assigned before the break, which is the missing one, and
    // getResourceName turns it into the full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
