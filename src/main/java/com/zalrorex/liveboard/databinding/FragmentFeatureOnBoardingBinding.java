/*
 * Binds the feature onboarding layout, where only five views are required: the action button,
 * cancel button, info text, pointer image and title. bind looks up every id in declaration order.
 * A required view that is absent stops it with a NullPointerException naming that id. Each of the
 * other fifteen lookups stores null when absent, so callers must null-check those fields. inflate
 * builds the tree from the layout resource and hands its root to bind, and getRoot returns that
 * same root.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class FragmentFeatureOnBoardingBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatButton actionButton;

  /**
   * ConstraintLayout helper views, such as this barrier and the guideline below, are bound like
   * any other child and may be null.
   */
  @Nullable
  public final Barrier bottomBarrier;

  @Nullable
  public final View bottomDivider;

  /**
   * Typed as plain View, so bind accepts any view class with the cancel_button id, and no cast can
   * fail on it.
   */
  @NonNull
  public final View cancelButton;

  @Nullable
  public final AppCompatTextView dialogTitle;

  @Nullable
  public final LinearLayoutCompat footerLayout;

  @Nullable
  public final Guideline horizontalGuideline;

  @Nullable
  public final FrameLayout imageContainer;

  @Nullable
  public final AppCompatImageView imageView;

  @NonNull
  public final AppCompatTextView info;

  @Nullable
  public final LinearLayoutCompat introLayout;

  @Nullable
  public final LinearLayoutCompat linearLayoutCompat;

  @Nullable
  public final AppCompatImageButton nextButton;

  @Nullable
  public final AppCompatTextView pageIndicator;

  /**
   * pager and pagerIndicator are both RecyclerViews and both optional, so either may be null
   * independently of the other.
   */
  @Nullable
  public final RecyclerView pager;

  @Nullable
  public final RecyclerView pagerIndicator;

  @NonNull
  public final AppCompatImageView pointer;

  @Nullable
  public final AppCompatImageButton previousButton;

  @NonNull
  public final AppCompatTextView title;

  @Nullable
  public final View topDivider;

  /**
   * Takes every reference as bind found it, nulls included, and only stores them. It is private,
   * so bind is the only place in this class that builds an instance.
   */
  private FragmentFeatureOnBoardingBinding(@NonNull View rootView,
      @NonNull AppCompatButton actionButton, @Nullable Barrier bottomBarrier,
      @Nullable View bottomDivider, @NonNull View cancelButton,
      @Nullable AppCompatTextView dialogTitle, @Nullable LinearLayoutCompat footerLayout,
      @Nullable Guideline horizontalGuideline, @Nullable FrameLayout imageContainer,
      @Nullable AppCompatImageView imageView, @NonNull AppCompatTextView info,
      @Nullable LinearLayoutCompat introLayout, @Nullable LinearLayoutCompat linearLayoutCompat,
      @Nullable AppCompatImageButton nextButton, @Nullable AppCompatTextView pageIndicator,
      @Nullable RecyclerView pager, @Nullable RecyclerView pagerIndicator,
      @NonNull AppCompatImageView pointer, @Nullable AppCompatImageButton previousButton,
      @NonNull AppCompatTextView title, @Nullable View topDivider) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.bottomBarrier = bottomBarrier;
    this.bottomDivider = bottomDivider;
    this.cancelButton = cancelButton;
    this.dialogTitle = dialogTitle;
    this.footerLayout = footerLayout;
    this.horizontalGuideline = horizontalGuideline;
    this.imageContainer = imageContainer;
    this.imageView = imageView;
    this.info = info;
    this.introLayout = introLayout;
    this.linearLayoutCompat = linearLayoutCompat;
    this.nextButton = nextButton;
    this.pageIndicator = pageIndicator;
    this.pager = pager;
    this.pagerIndicator = pagerIndicator;
    this.pointer = pointer;
    this.previousButton = previousButton;
    this.title = title;
    this.topDivider = topDivider;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeatureOnBoardingBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root is left detached for the caller to
    // place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeatureOnBoardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout params for the root without attaching it. The root
    // is attached by hand below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_feature_on_boarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeatureOnBoardingBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block to the error below.
    int id;
    // Required and optional lookups are interleaved in field order, but only the required ones
    // assign id, so a break always reports the last required id tried. For example, with pointer
    // and title both absent, the pointer check breaks first and the error names pointer; title is
    // never looked up.
    missingId: {
      id = R.id.action_button;
      AppCompatButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // No null check: an absent bottom_barrier becomes a null field rather than an error.
      Barrier bottomBarrier = ViewBindings.findChildViewById(rootView, R.id.bottom_barrier);

      View bottomDivider = ViewBindings.findChildViewById(rootView, R.id.bottom_divider);

      id = R.id.cancel_button;
      View cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      AppCompatTextView dialogTitle = ViewBindings.findChildViewById(rootView, R.id.dialog_title);

      LinearLayoutCompat footerLayout = ViewBindings.findChildViewById(rootView, R.id.footer_layout);

      Guideline horizontalGuideline = ViewBindings.findChildViewById(rootView, R.id.horizontal_guideline);

      FrameLayout imageContainer = ViewBindings.findChildViewById(rootView, R.id.image_container);

      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, R.id.image_view);

      // info is the third required view. If action_button and cancel_button were found but info is
      // absent, id is R.id.info when the block is left.
      id = R.id.info;
      AppCompatTextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      LinearLayoutCompat introLayout = ViewBindings.findChildViewById(rootView, R.id.intro_layout);

      LinearLayoutCompat linearLayoutCompat = ViewBindings.findChildViewById(rootView, R.id.linearLayoutCompat);

      AppCompatImageButton nextButton = ViewBindings.findChildViewById(rootView, R.id.next_button);

      AppCompatTextView pageIndicator = ViewBindings.findChildViewById(rootView, R.id.page_indicator);

      RecyclerView pager = ViewBindings.findChildViewById(rootView, R.id.pager);

      RecyclerView pagerIndicator = ViewBindings.findChildViewById(rootView, R.id.pager_indicator);

      id = R.id.pointer;
      AppCompatImageView pointer = ViewBindings.findChildViewById(rootView, id);
      if (pointer == null) {
        break missingId;
      }

      AppCompatImageButton previousButton = ViewBindings.findChildViewById(rootView, R.id.previous_button);

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      View topDivider = ViewBindings.findChildViewById(rootView, R.id.top_divider);

      // Passes rootView unchanged, so getRoot returns exactly the view given to bind, with no
      // cast, unlike the formula binding.
      return new FragmentFeatureOnBoardingBinding(rootView, actionButton, bottomBarrier,
          bottomDivider, cancelButton, dialogTitle, footerLayout, horizontalGuideline,
          imageContainer, imageView, info, introLayout, linearLayoutCompat, nextButton,
          pageIndicator, pager, pagerIndicator, pointer, previousButton, title, topDivider);
    }
    // For example, this gives "com.zalrorex.liveboard:id/pointer" when the pointer image is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
