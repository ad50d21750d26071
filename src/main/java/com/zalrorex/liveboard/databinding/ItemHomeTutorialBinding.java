/*
 * Gives typed access to the item_home_tutorial layout: a ConstraintLayout root holding a
 * CardTutorial with id tutorial_item. Callers either inflate, which builds and optionally attaches
 * the tree before delegating, or call bind on an existing view. Both paths yield one binding whose
 * tutorialItem and getRoot point into the same tree.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.card.CardTutorial;

public final class ItemHomeTutorialBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardTutorial tutorialItem;

  private ItemHomeTutorialBinding(@NonNull ConstraintLayout rootView,
      @NonNull CardTutorial tutorialItem) {
    this.rootView = rootView;
    this.tutorialItem = tutorialItem;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached here even when a parent is given, so the returned view is the
    // layout root. The parent only supplies layout parameters, and addView below does the
    // attaching.
    View root = inflater.inflate(R.layout.item_home_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeTutorialBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.tutorial_item;
      CardTutorial tutorialItem = ViewBindings.findChildViewById(rootView, id);
      if (tutorialItem == null) {
        break missingId;
      }

      return new ItemHomeTutorialBinding((ConstraintLayout) rootView, tutorialItem);
    }
    // Reached only when tutorial_item is missing; the exception names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
