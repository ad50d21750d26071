/*
 * Binds the card_tutorial resource by finding a PlayButton and an ImageView under its
 * ConstraintLayout root. bind either returns a binding holding both or throws a
 * NullPointerException naming the one that is missing.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.PlayButton;

public final class CardTutorialBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final PlayButton playIcon;

  @NonNull
  public final ImageView tutorialThumbnail;

  /**
   * Private; instances come only from bind.
   */
  private CardTutorialBinding(@NonNull ConstraintLayout rootView, @NonNull PlayButton playIcon,
      @NonNull ImageView tutorialThumbnail) {
    this.rootView = rootView;
    this.playIcon = playIcon;
    this.tutorialThumbnail = tutorialThumbnail;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached from any parent, so the caller has to add the returned root to a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added by hand only when asked, so bind always receives
    // the layout root itself rather than the parent.
    View root = inflater.inflate(R.layout.card_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardTutorialBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required child view that is missing.
    int id;
    missingId: {
      // play_icon is checked before tutorial_thumbnail, so if both are missing only play_icon is
      // named.
      id = R.id.play_icon;
      PlayButton playIcon = ViewBindings.findChildViewById(rootView, id);
      if (playIcon == null) {
        break missingId;
      }

      id = R.id.tutorial_thumbnail;
      ImageView tutorialThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (tutorialThumbnail == null) {
        break missingId;
      }

      return new CardTutorialBinding((ConstraintLayout) rootView, playIcon, tutorialThumbnail);
    }
    // Reached only through a break, with id set to the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
