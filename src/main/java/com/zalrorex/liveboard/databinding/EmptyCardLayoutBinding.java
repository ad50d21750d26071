/*
 * Binds the empty_card_layout tree, a ConstraintLayout holding two TextButtons, three ImageViews
 * and two TextViews. Inflating always routes through bind, and bind can also wrap a tree built
 * elsewhere. Lookups run in field order and stop at the first absent id, so the resulting
 * exception names exactly one view. Once built, the binding's references are final and non-null,
 * and callers drive the card through the public fields.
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
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class EmptyCardLayoutBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it as a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextButton actionButton;

  @NonNull
  public final ImageView cursorStudent;

  @NonNull
  public final ImageView cursorTutor;

  @NonNull
  public final TextButton joinSession;

  @NonNull
  public final TextView subTitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView titleImage;

  private EmptyCardLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextButton actionButton, @NonNull ImageView cursorStudent,
      @NonNull ImageView cursorTutor, @NonNull TextButton joinSession, @NonNull TextView subTitle,
      @NonNull TextView title, @NonNull ImageView titleImage) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.cursorStudent = cursorStudent;
    this.cursorTutor = cursorTutor;
    this.joinSession = joinSession;
    this.subTitle = subTitle;
    this.title = title;
    this.titleImage = titleImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EmptyCardLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand that inflates with no parent and no attaching; the caller must add getRoot() to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EmptyCardLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given so the root's layout attributes resolve against it, but attaching waits
    // for addView below; a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.empty_card_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EmptyCardLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Each lookup searches the views below the root, so children nested in inner containers are
    // still found.
    missingId: {
      id = R.id.action_button;
      TextButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // These two ids are written in camel case as R.id.cursorStudent and R.id.cursorTutor, unlike
      // the underscore ids around them. The layout must declare them in exactly that form or the
      // lookup fails.
      id = R.id.cursorStudent;
      ImageView cursorStudent = ViewBindings.findChildViewById(rootView, id);
      if (cursorStudent == null) {
        break missingId;
      }

      id = R.id.cursorTutor;
      ImageView cursorTutor = ViewBindings.findChildViewById(rootView, id);
      if (cursorTutor == null) {
        break missingId;
      }

      id = R.id.join_session;
      TextButton joinSession = ViewBindings.findChildViewById(rootView, id);
      if (joinSession == null) {
        break missingId;
      }

      id = R.id.sub_title;
      TextView subTitle = ViewBindings.findChildViewById(rootView, id);
      if (subTitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title_image;
      ImageView titleImage = ViewBindings.findChildViewById(rootView, id);
      if (titleImage == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; a tree with all seven views but another root type
      // throws ClassCastException here.
      return new EmptyCardLayoutBinding((ConstraintLayout) rootView, actionButton, cursorStudent,
          cursorTutor, joinSession, subTitle, title, titleImage);
    }
    // id still names the lookup that broke out. If title is found but title_image is not, the
    // message ends in id/title_image.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
