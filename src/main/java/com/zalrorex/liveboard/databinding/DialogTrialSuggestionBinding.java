/*
 * Wraps the inflated trial-suggestion dialog layout and keeps direct references to its child
 * views, so callers need no repeated lookups. Either inflate overload creates the root view and
 * passes it to bind. bind can also be called alone on a tree that is already inflated. It resolves
 * each child by ID and builds the instance. Twelve of the thirteen child views are required, and
 * the first one missing stops binding with an exception that names its resource.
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class DialogTrialSuggestionBinding implements ViewBinding {
  /**
   * Kept as a plain View rather than a layout subclass, so bind never casts it and accepts any
   * root type.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final RecyclerView features;

  @NonNull
  public final ImageView giftBox;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final TextButton primaryButton;

  @NonNull
  public final AppCompatTextView privacyPolicy;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final View progressShadow;

  /**
   * The only field that can be null, because bind stores whatever the lookup returns without
   * failing; callers must check it before use.
   */
  @Nullable
  public final ConstraintLayout rootConstraint;

  @NonNull
  public final TextButton secondaryButton;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final AppCompatTextView termsMessage;

  @NonNull
  public final AppCompatTextView termsUse;

  @NonNull
  public final TextView title;

  private DialogTrialSuggestionBinding(@NonNull View rootView, @NonNull RecyclerView features,
      @NonNull ImageView giftBox, @NonNull ImageView imageView2, @NonNull TextButton primaryButton,
      @NonNull AppCompatTextView privacyPolicy, @NonNull ProgressBar progressBar,
      @NonNull View progressShadow, @Nullable ConstraintLayout rootConstraint,
      @NonNull TextButton secondaryButton, @NonNull TextView subtitle,
      @NonNull AppCompatTextView termsMessage, @NonNull AppCompatTextView termsUse,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.features = features;
    this.giftBox = giftBox;
    this.imageView2 = imageView2;
    this.primaryButton = primaryButton;
    this.privacyPolicy = privacyPolicy;
    this.progressBar = progressBar;
    this.progressShadow = progressShadow;
    this.rootConstraint = rootConstraint;
    this.secondaryButton = secondaryButton;
    this.subtitle = subtitle;
    this.termsMessage = termsMessage;
    this.termsUse = termsUse;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTrialSuggestionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout params are not resolved against a container
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTrialSuggestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach always false lets the inflater build layout params suited to that
    // parent, while the attaching is done by hand below. When attachToParent is true, parent must
    // be non-null or addView throws.
    View root = inflater.inflate(R.layout.dialog_trial_suggestion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTrialSuggestionBinding bind(@NonNull View rootView) {
    int id;
    // Each required lookup writes its ID into id before searching, so a break out of this labeled
    // block leaves id naming the first view that was not found. Lookups run in a fixed order, and
    // that order decides which ID is reported when several are absent.
    missingId: {
      id = R.id.features;
      RecyclerView features = ViewBindings.findChildViewById(rootView, id);
      if (features == null) {
        break missingId;
      }

      id = R.id.gift_box;
      ImageView giftBox = ViewBindings.findChildViewById(rootView, id);
      if (giftBox == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.primaryButton;
      TextButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.privacy_policy;
      AppCompatTextView privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressShadow;
      View progressShadow = ViewBindings.findChildViewById(rootView, id);
      if (progressShadow == null) {
        break missingId;
      }

      // Optional view: only present in some layout variants
      ConstraintLayout rootConstraint = ViewBindings.findChildViewById(rootView, R.id.rootConstraint);

      id = R.id.secondaryButton;
      TextButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.terms_message;
      AppCompatTextView termsMessage = ViewBindings.findChildViewById(rootView, id);
      if (termsMessage == null) {
        break missingId;
      }

      id = R.id.terms_use;
      AppCompatTextView termsUse = ViewBindings.findChildViewById(rootView, id);
      if (termsUse == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all twelve required lookups succeeded; rootConstraint is passed through
      // even when it is null.
      return new DialogTrialSuggestionBinding(rootView, features, giftBox, imageView2,
          primaryButton, privacyPolicy, progressBar, progressShadow, rootConstraint,
          secondaryButton, subtitle, termsMessage, termsUse, title);
    }
    // Example: if features is found but gift_box is not, id still holds R.id.gift_box, and the
    // message reads "Missing required view with ID: " followed by the full resource name ending in
    // id/gift_box.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
