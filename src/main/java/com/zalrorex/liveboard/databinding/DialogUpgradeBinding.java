/*
 * Binds the upgrade dialog layout, whose root is a ConstraintLayout, and exposes its nine child
 * views, among them two RecyclerViews, two Guidelines and a Barrier. The inflate overloads create
 * the root and hand it to bind, which resolves each child by ID in a fixed order and then
 * constructs the instance. Every child is required: the first absent ID ends binding with an
 * exception that names it.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class DialogUpgradeBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout, so getRoot returns it with no cast at the call site; bind performs
   * the cast once.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier bottomBarrier;

  @NonNull
  public final TextButton cancelButton;

  @NonNull
  public final IconButton closeButton;

  @NonNull
  public final Guideline endGuideline;

  @NonNull
  public final RecyclerView pagesRecyclerView;

  @NonNull
  public final RecyclerView slidesRecyclerView;

  @NonNull
  public final Guideline startGuideline;

  @NonNull
  public final TextButton successButton;

  @NonNull
  public final TextView title;

  private DialogUpgradeBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier bottomBarrier,
      @NonNull TextButton cancelButton, @NonNull IconButton closeButton,
      @NonNull Guideline endGuideline, @NonNull RecyclerView pagesRecyclerView,
      @NonNull RecyclerView slidesRecyclerView, @NonNull Guideline startGuideline,
      @NonNull TextButton successButton, @NonNull TextView title) {
    this.rootView = rootView;
    this.bottomBarrier = bottomBarrier;
    this.cancelButton = cancelButton;
    this.closeButton = closeButton;
    this.endGuideline = endGuideline;
    this.pagesRecyclerView = pagesRecyclerView;
    this.slidesRecyclerView = slidesRecyclerView;
    this.startGuideline = startGuideline;
    this.successButton = successButton;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the view with no parent and does not attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is always false here so that the addView below controls attachment;
    // attachToParent true with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.dialog_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpgradeBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block is the single exit for failures: every lookup stores its ID in id first,
    // so a break leaves id pointing at the view that was missing.
    missingId: {
      id = R.id.bottom_barrier;
      Barrier bottomBarrier = ViewBindings.findChildViewById(rootView, id);
      if (bottomBarrier == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      TextButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.close_button;
      IconButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.end_guideline;
      Guideline endGuideline = ViewBindings.findChildViewById(rootView, id);
      if (endGuideline == null) {
        break missingId;
      }

      id = R.id.pages_recycler_view;
      RecyclerView pagesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (pagesRecyclerView == null) {
        break missingId;
      }

      id = R.id.slides_recycler_view;
      RecyclerView slidesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (slidesRecyclerView == null) {
        break missingId;
      }

      id = R.id.start_guideline;
      Guideline startGuideline = ViewBindings.findChildViewById(rootView, id);
      if (startGuideline == null) {
        break missingId;
      }

      id = R.id.success_button;
      TextButton successButton = ViewBindings.findChildViewById(rootView, id);
      if (successButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast only after all nine children are found, so a root of another type shows
      // up as ClassCastException rather than as the missing-view message.
      return new DialogUpgradeBinding((ConstraintLayout) rootView, bottomBarrier, cancelButton,
          closeButton, endGuideline, pagesRecyclerView, slidesRecyclerView, startGuideline,
          successButton, title);
    }
    // Example: with cancel_button absent, bottom_barrier passes, id becomes R.id.cancel_button and
    // the block breaks. The NullPointerException message then ends with that ID's full resource
    // name, ending in id/cancel_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
