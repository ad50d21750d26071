/*
 * Binds the account drawer layout. It has a ConstraintLayout root holding several ListItem rows, a
 * group of IconButtons, a QuestionButton, two divider views, a swiper view, a nested
 * ConstraintLayout and a title. Inflation creates the root and passes it to bind, which finds all
 * fifteen children by ID in a fixed order before it constructs the binding. No child is optional:
 * the first one not found stops binding with an exception that names its resource, and later
 * children are not searched.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.button.QuestionButton;
import com.zalrorex.liveboard.widget.redesign.item.ListItem;

public final class DrawerAccountBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListItem account;

  @NonNull
  public final IconButton community;

  /**
   * A child found by ID beneath the root, kept apart from rootView even though both are
   * ConstraintLayouts.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  /**
   * Declared as plain View, so callers get only View methods on it without casting.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final View dividerBottom;

  @NonNull
  public final IconButton facebook;

  @NonNull
  public final QuestionButton haveQuestion;

  @NonNull
  public final IconButton instagram;

  @NonNull
  public final ListItem productTour;

  @NonNull
  public final ListItem settings;

  @NonNull
  public final ListItem subscription;

  @NonNull
  public final View swiper;

  @NonNull
  public final TextView title;

  @NonNull
  public final ListItem tutorials;

  @NonNull
  public final IconButton youtube;

  private DrawerAccountBinding(@NonNull ConstraintLayout rootView, @NonNull ListItem account,
      @NonNull IconButton community, @NonNull ConstraintLayout constraintLayout,
      @NonNull View divider, @NonNull View dividerBottom, @NonNull IconButton facebook,
      @NonNull QuestionButton haveQuestion, @NonNull IconButton instagram,
      @NonNull ListItem productTour, @NonNull ListItem settings, @NonNull ListItem subscription,
      @NonNull View swiper, @NonNull TextView title, @NonNull ListItem tutorials,
      @NonNull IconButton youtube) {
    this.rootView = rootView;
    this.account = account;
    this.community = community;
    this.constraintLayout = constraintLayout;
    this.divider = divider;
    this.dividerBottom = dividerBottom;
    this.facebook = facebook;
    this.haveQuestion = haveQuestion;
    this.instagram = instagram;
    this.productTour = productTour;
    this.settings = settings;
    this.subscription = subscription;
    this.swiper = swiper;
    this.title = title;
    this.tutorials = tutorials;
    this.youtube = youtube;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload: no parent, and the view is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false whatever the flag, then attaches by hand. If inflate did
    // the attaching it would return parent, and bind would then receive parent instead of the
    // layout root. A true flag with a null parent fails in addView.
    View root = inflater.inflate(R.layout.drawer_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerAccountBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block with one exit for failures: each step assigns id before its lookup, so
    // whichever check breaks leaves id set to the view that was absent.
    missingId: {
      id = R.id.account;
      ListItem account = ViewBindings.findChildViewById(rootView, id);
      if (account == null) {
        break missingId;
      }

      id = R.id.community;
      IconButton community = ViewBindings.findChildViewById(rootView, id);
      if (community == null) {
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

      id = R.id.divider_bottom;
      View dividerBottom = ViewBindings.findChildViewById(rootView, id);
      if (dividerBottom == null) {
        break missingId;
      }

      id = R.id.facebook;
      IconButton facebook = ViewBindings.findChildViewById(rootView, id);
      if (facebook == null) {
        break missingId;
      }

      id = R.id.have_question;
      QuestionButton haveQuestion = ViewBindings.findChildViewById(rootView, id);
      if (haveQuestion == null) {
        break missingId;
      }

      id = R.id.instagram;
      IconButton instagram = ViewBindings.findChildViewById(rootView, id);
      if (instagram == null) {
        break missingId;
      }

      id = R.id.product_tour;
      ListItem productTour = ViewBindings.findChildViewById(rootView, id);
      if (productTour == null) {
        break missingId;
      }

      id = R.id.settings;
      ListItem settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.subscription;
      ListItem subscription = ViewBindings.findChildViewById(rootView, id);
      if (subscription == null) {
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

      id = R.id.tutorials;
      ListItem tutorials = ViewBindings.findChildViewById(rootView, id);
      if (tutorials == null) {
        break missingId;
      }

      id = R.id.youtube;
      IconButton youtube = ViewBindings.findChildViewById(rootView, id);
      if (youtube == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded; the cast throws ClassCastException if the
      // layout root is not a ConstraintLayout.
      return new DrawerAccountBinding((ConstraintLayout) rootView, account, community,
          constraintLayout, divider, dividerBottom, facebook, haveQuestion, instagram, productTour,
          settings, subscription, swiper, title, tutorials, youtube);
    }
    // getResourceName turns the numeric ID into its package:type/entry form. For example, if
    // divider_bottom is missing, the message ends with id/divider_bottom.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
